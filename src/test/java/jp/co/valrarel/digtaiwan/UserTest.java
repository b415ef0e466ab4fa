/*
 * Exercises the screens reached from the User tab: the terms, privacy and help pages, the language
 * choice that restarts the app in the chosen locale, and favourites saved from a guide and a
 * product. It also covers the offline area download with its progress, retries and cancel, and the
 * feedback form. openUser takes the app to Home, taps the User tab and opens User, keeping the
 * start result, User's Intent and the User screen in fields that tap and the tests rely on.
 * Screens are opened by hand from the Intents the app starts, and their results are handed back
 * with AppHost.returnResult. requests reads the server's request log to check which paths were
 * fetched.
 */
package jp.co.valrarel.digtaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.face.home.HomeActivity;
import jp.co.valrarel.digtaiwan.face.shop.ProductActivity;
import jp.co.valrarel.digtaiwan.face.user.FavoriteActivity;
import jp.co.valrarel.digtaiwan.face.user.FeedbackActivity;
import jp.co.valrarel.digtaiwan.face.user.LanguageActivity;
import jp.co.valrarel.digtaiwan.face.user.OfflineDownloadActivity;
import jp.co.valrarel.digtaiwan.face.user.UserActivity;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the splash Manager, Home and Home's Intent from startToHome. The Manager is the screen
     * that receives results from User and starts whatever comes next.
     */
    private AppHost.Started started;
    private UserActivity user;
    /**
     * The Intent that opened User, needed later to return User's result to the Manager.
     */
    private Intent userIntent;

    @After
    public void serverBack() throws Exception {
        // Restarted after each test, because the feedback and offline download tests stop the
        // server.
        AppHost.startServer();
    }

    /** Starts the app and opens the User tab from Home's tab bar. */
    private void openUser() throws Exception {
        started = AppHost.startToHome();
        started.home.findViewById(R.id.tab_user_layout).performClick();
        // The tab click ends with Home returning to the Manager, and it is the Manager, not Home,
        // that then starts User.
        AppHost.returnResult(started.manager, started.homeIntent, started.home);
        userIntent = AppHost.nextStarted(started.manager, 10000);
        user = AppHost.open(userIntent, UserActivity.class).get();
        // pass gives the new screen time to finish setting up before its views are read.
        AppHost.pass(200);
    }

    /** Taps a User button and returns the screen it starts. */
    private Intent tap(int id) {
        user.findViewById(id).performClick();
        // Returns the Intent User starts after the click, leaving the caller to decide whether to
        // open it.
        return AppHost.nextStarted(user, 5000);
    }

    private static Dialog dialog(Dialog.DIALOG_TYPE type) {
        // Takes the most recently shown dialog and fails unless it has the expected type, so each
        // step checks the dialog it has just caused.
        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(type, dialog.getDialogType());
        return dialog;
    }

    private static void row(RecyclerView list, int position, int id) {
        // Clicks one view inside a list row, then lets the click run. The row must already be laid
        // out, or the view holder lookup returns null.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        AppHost.pass(100);
    }

    @Test
    public void termsPrivacyAndHelpOpenInWebActivityAndTheVersionShows() throws Exception {
        openUser();
        assertEquals("Version 6.1.18", ((TextView) user.findViewById(R.id.user_version)).getText().toString());

        String base = "https://help.example/digtw6/content/html/help/";
        int[] buttons = {R.id.user_settings_service_terms, R.id.user_settings_privacy_policy, R.id.user_settings_helps};
        String[] urls = {base + "terms/2.html", base + "privacy/2.html", base + "manual/ios/en.html"};
        for (int i = 0; i < 3; i++) {
            Intent intent = tap(buttons[i]);
            // Each page is started with FROM set to 2. It is then closed with back and its result
            // returned to User, so User is the active screen again before the next button is
            // tapped.
            assertEquals(2, intent.getIntExtra("com.cctips.digtaiwan.extra.FROM", 0));
            WebActivity web = AppHost.open(intent, WebActivity.class).get();
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
            web.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
            AppHost.returnResult(user, intent, web);
        }
    }

    @Test
    public void choosingALanguageAsksStoresItAndRestartsTheAppInIt() throws Exception {
        openUser();
        // As the system does, the Home left for User is destroyed, so its carousel stops turning.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(started.home, "performDestroy");
        Intent intent = tap(R.id.user_settings_language);
        LanguageActivity language = AppHost.open(intent, LanguageActivity.class).get();
        AppHost.pass(200);
        RecyclerView list = language.findViewById(R.id.language);
        // Row 2 carries the check at first, and the same row must still be checked after the
        // Korean choice at row 4 is cancelled.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.language_item_check).getVisibility());

        // Korean, then cancel: English stays checked and nothing is stored.
        row(list, 4, R.id.language_item);
        // On DG004 the left button cancels and the right button confirms.
        dialog(Dialog.DIALOG_TYPE.DG004).findViewById(R.id.dialog_button_left).performClick();
        AppHost.pass(100);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.language_item_check).getVisibility());
        assertFalse(language.isFinishing());

        // Simplified Chinese, then confirm: stored, 2707 goes up through User and Manager starts again.
        int before = requests().length();
        row(list, 1, R.id.language_item);
        dialog(Dialog.DIALOG_TYPE.DG004).findViewById(R.id.dialog_button_right).performClick();
        // Language returns to User, which must pass on result code 2707. User's result then
        // reaches the Manager, which starts Home again.
        AppHost.returnResult(user, intent, language);
        assertEquals(2707, shadowOf(user).getResultCode());
        AppHost.returnResult(started.manager, userIntent, user);
        HomeActivity home = AppHost.open(AppHost.nextStarted(started.manager, 120000), HomeActivity.class).get();
        assertEquals("zh", Utilities.getStringFromSharedPreferences(context, "APP_SETTINGS", "language"));
        assertEquals("CN", Utilities.getStringFromSharedPreferences(context, "APP_SETTINGS", "country"));
        // The new Home runs in the Simplified Chinese locale. The restart must have fetched both
        // the database version and the home data under the zhcn path.
        assertEquals(java.util.Locale.SIMPLIFIED_CHINESE, home.getResources().getConfiguration().getLocales().get(0));
        String after = requests().substring(before);
        assertTrue(after, after.contains("/dbversion/zhcn?") && after.contains("/home/zhcn?"));
    }

    @Test
    public void favouritesSavedInGuideAndProductAreListedOpenedAndRemoved() throws Exception {
        openUser();
        String extra = "com.cctips.digtaiwan.extra.";
        // Guide 101 is opened directly and saved through the right area of its navigation bar.
        // Product P100 is opened with its title and page extras and saved with its favour button.
        GuideActivity guide = AppHost.open(new Intent(context, GuideActivity.class).putExtra(extra + "ID", 101), GuideActivity.class).get();
        AppHost.pass(300);
        guide.findViewById(R.id.navigation_right_area).performClick();
        ProductActivity product = AppHost.open(new Intent(context, ProductActivity.class).putExtra(extra + "ID", "P100")
                .putExtra(extra + "TITLE", "Pineapple cake gift box").putExtra(extra + "URL", "product/P100.html")
                .putExtra(extra + "URL_EXTERNAL", ""), ProductActivity.class).get();
        AppHost.pass(300);
        product.findViewById(R.id.product_favor).performClick();

        Intent intent = tap(R.id.user_favorite_button);
        FavoriteActivity favorite = AppHost.open(intent, FavoriteActivity.class).get();
        AppHost.pass(300);
        RecyclerView list = favorite.findViewById(R.id.favorite_list);
        // The spot list shows first, with the one saved guide; its title and rating come from the
        // guide data.
        assertEquals(1, list.getAdapter().getItemCount());
        View spot = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Shilin Night Market", ((TextView) spot.findViewById(R.id.guide_brief_item_title)).getText().toString());
        assertEquals("4.5", ((TextView) spot.findViewById(R.id.guide_brief_item_rating)).getText().toString());
        spot.findViewById(R.id.guide_brief_item).performClick();
        Intent opened = AppHost.nextStarted(favorite, 5000);
        assertEquals(101, opened.getIntExtra(extra + "ID", -1));
        // Each opened screen gets a cancelled result back, so Favorite stays the screen that
        // receives the next clicks.
        shadowOf(favorite).receiveResult(opened, Activity.RESULT_CANCELED, null);

        // The product tab reuses the same list view, which now holds the one saved product.
        favorite.findViewById(R.id.favorite_product).performClick();
        AppHost.pass(200);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0, R.id.product_item_layout);
        opened = AppHost.nextStarted(favorite, 5000);
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("P100", opened.getStringExtra(extra + "ID"));
        shadowOf(favorite).receiveResult(opened, Activity.RESULT_CANCELED, null);

        // Removing asks first: keep leaves it, remove takes it out of the list and the store.
        row(list, 0, R.id.product_item_favor);
        // Keeping the item on DG005 leaves the count at 1; removing it empties both the list and
        // the stored JSON array.
        dialog(Dialog.DIALOG_TYPE.DG005).findViewById(R.id.dialog_button_left).performClick();
        AppHost.pass(100);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0, R.id.product_item_favor);
        dialog(Dialog.DIALOG_TYPE.DG005).findViewById(R.id.dialog_button_right).performClick();
        AppHost.pass(100);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("[]", Utilities.getStringFromSharedPreferences(context, "APP_DATA", "favorite_product"));

        // The spot side works the same way: removing its one entry leaves favorite_spot as an
        // empty array.
        favorite.findViewById(R.id.favorite_spot).performClick();
        AppHost.pass(200);
        row(list, 0, R.id.guide_brief_item_favor);
        dialog(Dialog.DIALOG_TYPE.DG005).findViewById(R.id.dialog_button_right).performClick();
        AppHost.pass(100);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("[]", Utilities.getStringFromSharedPreferences(context, "APP_DATA", "favorite_spot"));
    }

    /**
     * A row counts as marked when its check image was created from icon_check; the resource id is
     * compared, not the view's visibility.
     */
    private static boolean marked(RecyclerView list, int position) {
        android.widget.ImageView check = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.offline_item_check);
        return R.drawable.icon_check == shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void offlineDownloadFetchesTheChosenAreasWithProgressAndMarksThem() throws Exception {
        openUser();
        OfflineDownloadActivity offline = AppHost.open(tap(R.id.user_offline_download_button), OfflineDownloadActivity.class).get();
        AppHost.pass(200);
        // A new launch from here returns to the User page and opens none of its other screens.
        started.manager.onNewIntent(new Intent(started.manager.getIntent()));
        UserActivity userAgain = AppHost.open(AppHost.nextStarted(started.manager, 10000), UserActivity.class).get();
        AppHost.pass(200);
        // The reopened User starts nothing by itself.
        assertNull(shadowOf(userAgain).getNextStartedActivity());
        RecyclerView list = offline.findViewById(R.id.offline_part);
        String[] names = {"Taipei", "New Taipei", "Taichung", "Tainan", "Kaohsiung"};
        // Five areas in a fixed order; a row's position plus one is the area number used in the
        // request path and the stored key.
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.offline_item_text)).getText().toString());
        }

        // Taichung's files are not on the device yet, Tainan's are.
        File spot = new File(context.getFilesDir(), "guide/109/1.png");
        File map = new File(context.getFilesDir(), "offlinemap/taichung.png");
        // Both deletes must succeed, so both files have to be present beforehand. Only Taichung is
        // left incomplete.
        assertTrue(spot.delete() && map.delete());
        row(list, 2, R.id.offline_item);
        row(list, 3, R.id.offline_item);
        offline.findViewById(R.id.offline_download_button).performClick();
        // Row 2 (Taichung) has to download its files, while row 3 (Tainan) needs none. Both must
        // end up marked, with the progress dialog reading 2/2 and already closed.
        AppHost.waitFor("both areas marked", 20000, () -> marked(list, 2) && marked(list, 3));
        Dialog progress = dialog(Dialog.DIALOG_TYPE.DG003);
        assertEquals("2/2", ((TextView) progress.findViewById(R.id.dialog_fraction_value)).getText().toString());
        assertFalse(progress.isShowing());
        AppHost.poll("the files", 10000, () -> spot.exists() && map.exists());
        // Taichung at position 2 is area 3, so its stored key is offline_area_en_3.
        assertTrue(Utilities.getBooleanFromSharedPreferences(context, "APP_SETTINGS", "offline_area_en_3"));

        // An area whose files are all present is marked at once, and the screen stays usable.
        row(list, 4, R.id.offline_item);
        offline.findViewById(R.id.offline_download_button).performClick();
        AppHost.waitFor("Kaohsiung marked", 10000, () -> marked(list, 4));
        // Back finishes the screen after a run, so it stays usable once the downloads end.
        offline.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void offlineDownloadMarksAnAreaOnlyOnceItsFilesAreWritten() throws Exception {
        openUser();
        OfflineDownloadActivity offline = AppHost.open(tap(R.id.user_offline_download_button), OfflineDownloadActivity.class).get();
        AppHost.pass(200);
        RecyclerView list = offline.findViewById(R.id.offline_part);
        File spot = new File(context.getFilesDir(), "guide/109/1.png");
        File map = new File(context.getFilesDir(), "offlinemap/taichung.png");
        assertTrue(spot.delete() && map.delete());
        row(list, 2, R.id.offline_item);
        offline.findViewById(R.id.offline_download_button).performClick();
        // Row 2 is area 3. Waiting for its file list request, and then sleeping briefly, lets the
        // run reach the file downloads before the server is stopped.
        AppHost.poll("the area list", 10000, () -> requests().contains("/offlinemode_areas/en/3 "));
        Thread.sleep(300);
        AppHost.stopServer(); // the files cannot be fetched for a while
        AppHost.pass(2000);
        // With fetches failing, the area stays unmarked: the mark depends on the files being
        // written, not on the list arriving.
        assertFalse(marked(list, 2));

        // Once the server is back the downloads go through. The mark appears, both files exist,
        // and the progress dialog is closed.
        AppHost.startServer();
        AppHost.waitFor("Taichung marked", 20000, () -> marked(list, 2));
        assertTrue(spot.exists() && map.exists());
        assertFalse(dialog(Dialog.DIALOG_TYPE.DG003).isShowing());
    }

    /** The threads running the offline download's code. */
    private static long offlineThreads() {
        // Counts live threads that have any stack frame whose class name begins with
        // OfflineDownloadActivity's name, so nested and anonymous classes are counted too.
        return Thread.getAllStackTraces().values().stream().filter(
                trace -> java.util.Arrays.stream(trace).anyMatch(f -> f.getClassName().startsWith(OfflineDownloadActivity.class.getName()))).count();
    }

    @Test
    public void cancellingTheOfflineDownloadStopsIt() throws Exception {
        openUser();
        OfflineDownloadActivity offline = AppHost.open(tap(R.id.user_offline_download_button), OfflineDownloadActivity.class).get();
        AppHost.pass(200);
        RecyclerView list = offline.findViewById(R.id.offline_part);
        // None of Taipei's eight files is on the device, and they cannot be fetched: five downloads
        // keep retrying and the rest wait.
        for (String dir : new String[] {"guide", "offlinemap"}) {
            // Empties each subfolder of guide and offlinemap, deleting paths in reverse order so
            // that files go before the folders that hold them.
            for (File f : new File(context.getFilesDir(), dir).listFiles()) {
                Files.walk(f.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        row(list, 0, R.id.offline_item);
        offline.findViewById(R.id.offline_download_button).performClick();
        // Row 0 is area 1. The trailing space in the match keeps a path such as /en/10 from
        // matching.
        AppHost.poll("the area list", 10000, () -> requests().contains("/offlinemode_areas/en/1 "));
        Thread.sleep(300);
        AppHost.stopServer();
        AppHost.waitFor("the progress", 10000, () -> ShadowDialog.getLatestDialog() instanceof Dialog);
        Dialog progress = dialog(Dialog.DIALOG_TYPE.DG003);
        // Five downloads at most, beside the area's own thread.
        AppHost.pass(500);
        assertTrue(offlineThreads() <= 6);
        // Items count as done when written, which none can be now, so the run is still going
        // when the dialog is answered.
        boolean running = progress.isShowing();
        progress.findViewById(R.id.dialog_button_left).performClick();
        AppHost.pass(200);

        assertFalse(progress.isShowing());
        // Cancelling must close the dialog, and every thread running offline download code must
        // then end.
        AppHost.poll("the downloads to stop", 10000, () -> 0 == offlineThreads());
        assertFalse(running && marked(list, 0));
        offline.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void feedbackSendsOnlyWithEmailAndCommentAndAFailureShowsDg002() throws Exception {
        openUser();
        Intent intent = tap(R.id.user_settings_feedback);
        FeedbackActivity feedback = AppHost.open(intent, FeedbackActivity.class).get();
        AppHost.pass(200);
        Button send = feedback.findViewById(R.id.feedback_send);
        EditText email = feedback.findViewById(R.id.feedback_email_edit);
        EditText comment = feedback.findViewById(R.id.feedback_comment_edit);
        // Send is enabled only while both email and comment are non-empty, and clearing the email
        // disables it again.
        assertFalse(send.isEnabled());
        email.setText("traveller@example.com");
        assertFalse(send.isEnabled());
        comment.setText("The night market page is great.");
        assertTrue(send.isEnabled());
        email.setText("");
        assertFalse(send.isEnabled());
        email.setText("traveller@example.com");

        // No network: DG002, whose button closes the screen.
        AppHost.stopServer();
        send.performClick();
        AppHost.waitFor("the error dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof Dialog);
        dialog(Dialog.DIALOG_TYPE.DG002).findViewById(R.id.dialog_button_left).performClick();
        // DG002's left button finishes the feedback screen. Its result goes back to User before
        // the second, successful attempt.
        assertTrue(feedback.isFinishing());
        AppHost.returnResult(user, intent, feedback);

        AppHost.startServer();
        intent = tap(R.id.user_settings_feedback);
        feedback = AppHost.open(intent, FeedbackActivity.class).get();
        AppHost.pass(200);
        ((EditText) feedback.findViewById(R.id.feedback_email_edit)).setText("traveller@example.com");
        ((EditText) feedback.findViewById(R.id.feedback_comment_edit)).setText("The night market page is great.");
        // Count of reports received before sending, so received[before] is the report this send
        // produced.
        int before = AppHost.received().length;
        feedback.findViewById(R.id.feedback_send).performClick();
        FeedbackActivity sending = feedback;
        AppHost.waitFor("the screen to close", 15000, sending::isFinishing);
        File[] received = AppHost.received();
        assertEquals(before + 1, received.length);
        // The report identifies itself as feedback and carries the email, the message and database
        // version 3.
        JSONObject report = new JSONObject(new String(Files.readAllBytes(received[before].toPath()), "UTF-8"));
        assertEquals("feedback", report.getString("source"));
        assertEquals("traveller@example.com", report.getString("email"));
        assertEquals("The night market page is great.", report.getString("message"));
        assertEquals(3, report.getInt("dbVersion"));
    }

    /**
     * Reads the whole request log under target/stub-work.
     */
    private static String requests() {
        try {
            return new String(Files.readAllBytes(new File("target/stub-work/requests.log").toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            // An IOException is rethrown as an AssertionError, so requests can be called inside
            // the poll lambdas without a checked exception.
            throw new AssertionError(e);
        }
    }
}
