/*
 * Robolectric tests of the Home screen that run through the app's real start. Each test first
 * calls start, which brings up the server and service, grants fine location, launches Manager and
 * opens Home from the intent Manager started. A tab or category tap ends Home with a result code;
 * the test hands that code back to Manager with AppHost.returnResult and then opens whatever
 * Manager starts next. Other taps are checked through the intent Home started. The manager and
 * homeIntent fields are set by start and read later in the same test, so start must run before
 * anything else.
 */
package jp.co.valrarel.digtaiwan.face.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.Manager;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.InfoCarousel;
import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.face.explore.ExploreActivity;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.face.shop.ShopActivity;
import jp.co.valrarel.digtaiwan.face.traffic.TrafficActivity;
import jp.co.valrarel.digtaiwan.face.user.UserActivity;
import jp.co.valrarel.digtaiwan.utility.Utilities;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Controller of the launched Manager, set by start. Tests return Home's results to it, and
     * give it a copy of its own intent again to act as a fresh launch of the app.
     */
    private ActivityController<Manager> manager;
    /**
     * The intent Manager used to open Home. It must go back to Manager together with Home's
     * result, or Manager cannot match the result to the screen.
     */
    private Intent homeIntent;

    /** Runs the real start and opens Home, keeping both screens' controllers. */
    private ActivityController<HomeActivity> start() throws Exception {
        AppHost.startServer();
        // Location is granted before the service and Manager start, so the start sequence finds
        // the permission already present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.startService();
        manager = AppHost.launch();
        // The first screen Manager starts is Home. The wait limit is long because the whole app
        // start happens before Home's intent appears.
        homeIntent = AppHost.nextStarted(manager.get(), 120000);
        return AppHost.open(homeIntent, HomeActivity.class);
    }

    /**
     * Blocks for up to 10 seconds until the row at that position is bound. Rows appear only after
     * the list data arrives, and findViewHolderForAdapterPosition returns null for a row that is
     * not laid out yet.
     */
    private static View item(RecyclerView list, int position) {
        AppHost.waitFor("list item " + position, 10000, () -> null != list.findViewHolderForAdapterPosition(position));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * True only when the view holds a decoded bitmap. An empty view, another drawable type, or a
     * BitmapDrawable whose bitmap is null all count as no picture.
     */
    private static boolean hasPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && null != ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Taps a view, returns what Home started, and brings Home back to the front. */
    private static Intent tap(ActivityController<HomeActivity> home, View view) {
        view.performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue. Reading it right
        // after the click makes each tap return only what that tap started.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        // Home goes through pause and resume, as it does when the opened screen closes, so Home is
        // in front again for the next tap.
        home.pause().resume();
        return started;
    }

    private static void back(Activity activity) {
        // The key goes straight to onKeyDown, where Home counts back presses; no view dispatch is
        // involved.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachTabBarReturnsItsCodeAndManagerOpensThatTab() throws Exception {
        Activity tab = start().get();
        Intent opened = homeIntent;
        // The three arrays are parallel. Tapping taps[i] must end the current screen with
        // codes[i], and Manager must then open screens[i]. For example, the first turn taps
        // explore on Home, expects 2709 and opens ExploreActivity; the last turn returns to Home.
        int[] taps = {R.id.tab_explore_layout, R.id.tab_shop_layout, R.id.tab_traffic_layout, R.id.tab_user_layout, R.id.tab_home_layout};
        int[] codes = {2709, 2710, 2711, 2712, 2708};
        Class<?>[] screens = {ExploreActivity.class, ShopActivity.class, TrafficActivity.class, UserActivity.class, HomeActivity.class};
        for (int i = 0; i < taps.length; i++) {
            tab.findViewById(taps[i]).performClick();
            // The code is read from the screen being left, which is the one opened in the previous
            // turn of the loop.
            assertEquals(codes[i], shadowOf(tab).getResultCode());
            // The result goes back with the intent that opened this screen. The next intent
            // Manager starts becomes the screen used in the next turn.
            AppHost.returnResult(manager.get(), opened, tab);
            opened = AppHost.nextStarted(manager.get(), 10000);
            tab = AppHost.open(opened, screens[i].asSubclass(Activity.class)).get();
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() throws Exception {
        HomeActivity home = start().get();
        back(home);
        // The first press only shows a warning toast; Home stays open.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back(home);
        // A second press within two seconds ends Home with 2706. Manager answers that code by
        // finishing itself.
        assertEquals(2706, shadowOf(home).getResultCode());
        AppHost.returnResult(manager.get(), homeIntent, home);
        assertTrue(manager.get().isFinishing());
    }

    @Test
    public void theFirstBackIsForgottenAfterTwoSecondsOrWhenHomeIsLeft() throws Exception {
        ActivityController<HomeActivity> home = start();
        back(home.get());
        // 2.1 seconds pass, just beyond the two-second window. The next press therefore counts as
        // a first press again and shows a new toast.
        AppHost.pass(2100);
        back(home.get());
        assertFalse(home.get().isFinishing());
        // Leaving Home through pause and resume also clears the pending press, so the press after
        // it warns again.
        home.pause().resume();
        back(home.get());
        assertFalse(home.get().isFinishing());
        // All three presses were handled as first presses, and each one showed the warning toast.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void aNewLaunchReopensTheScreenLeftWithItsInput() throws Exception {
        ActivityController<HomeActivity> home = start();
        Intent started = tap(home, home.get().findViewById(R.id.home_travel_helper_button_1));
        ActivityController<CurrencyExchangeActivity> exchange = AppHost.open(started, CurrencyExchangeActivity.class);
        // The amount can only be typed after the rates have loaded, which the progress view going
        // away shows.
        AppHost.waitFor("the rates", 30000, () -> View.GONE == exchange.get().findViewById(R.id.progress).getVisibility());
        CurrencyTest.type(exchange.get(), R.id.currency_exchange_top_value, "100");
        // The exchange screen is paused, not destroyed, before the new launch, as when the app
        // goes to the background.
        exchange.pause();

        // Giving Manager a copy of its own launch intent acts as the user opening the app again.
        manager.newIntent(new Intent(manager.getIntent()));
        Intent next = AppHost.nextStarted(manager.get(), 10000);
        // Manager puts recovery extra 7 on the Home intent it starts after the exchange screen was
        // left.
        assertEquals(7, next.getIntExtra("com.cctips.digtaiwan.extra.RECOVERY", 0));
        HomeActivity again = AppHost.open(next, HomeActivity.class).get();
        // With that extra, Home starts the exchange screen again by itself, with no tap.
        CurrencyExchangeActivity restored = AppHost.open(AppHost.nextStarted(again, 10000), CurrencyExchangeActivity.class).get();
        AppHost.waitFor("the saved amount", 30000, () -> "100".equals(CurrencyTest.text(restored, R.id.currency_exchange_top_value)));
        // The bottom value is computed from the restored 100 using the rates the test server
        // returns, so the expected 3 depends on that test data.
        assertEquals("3", CurrencyTest.text(restored, R.id.currency_exchange_bottom_value));
    }

    @Test
    public void aPageLeftOverTravelInfoReopensOverTheSubcategoryLeft() throws Exception {
        ActivityController<HomeActivity> home = start();
        Intent started = tap(home, home.get().findViewById(R.id.home_travel_helper_info));
        ActivityController<TravelInfoActivity> info = AppHost.open(started, TravelInfoActivity.class);
        // Each 300 ms pass lets the next list bind after the previous tap.
        AppHost.pass(300);
        // The path is: second category, then its second subcategory, then the first card.
        TravelInfoTest.tap(info.get().findViewById(R.id.travel_info_category_buttons), 1, R.id.travel_info_button);
        AppHost.pass(300);
        TravelInfoTest.tap(info.get().findViewById(R.id.travel_info_subcategory_buttons), 1, R.id.travel_info_button);
        AppHost.pass(300);
        TravelInfoTest.tap(info.get().findViewById(R.id.travel_info_content), 0, R.id.travel_info_item_layout);
        started = AppHost.nextStarted(info.get(), 5000);
        info.pause();
        // The web page is paused as well, so it is the top screen when the app is left.
        AppHost.open(started, WebActivity.class).pause();

        manager.newIntent(new Intent(manager.getIntent()));
        // The chain is rebuilt one screen at a time: Manager starts Home, Home starts travel info,
        // and travel info starts the page.
        HomeActivity again = AppHost.open(AppHost.nextStarted(manager.get(), 10000), HomeActivity.class).get();
        TravelInfoActivity infoAgain = AppHost.open(AppHost.nextStarted(again, 10000), TravelInfoActivity.class).get();
        WebActivity page = AppHost.open(AppHost.nextStarted(infoAgain, 10000), WebActivity.class).get();
        assertEquals("High speed rail or local trains?", ((TextView) page.findViewById(R.id.navigation_title)).getText().toString());
        // The reopened travel info shows the subcategory that was left, whose single card is the
        // page that was reopened.
        assertEquals(List.of("High speed rail or local trains?"),
                TravelInfoTest.texts(infoAgain.findViewById(R.id.travel_info_content), R.id.travel_info_item_title));
    }

    @Test
    public void aCategorySlideOpensExploreOnItsCategory() throws Exception {
        HomeActivity home = start().get();
        View slide = item(home.findViewById(R.id.home_carousel), 0).findViewById(R.id.picture_image);
        // a slide whose action is category, as the home data may hold
        slide.setTag(new InfoCarousel(home, "10", "category", "Food", "", "", "home/carousel/1.png",
                "2020-01-01T00:00:00Z", "2099-12-31T23:59:59Z"));
        // The click acts on the InfoCarousel in the view's tag, so the replaced tag decides the
        // action. A category action ends Home with the explore code 2709.
        slide.performClick();
        assertEquals(2709, shadowOf(home).getResultCode());
        AppHost.returnResult(manager.get(), homeIntent, home);
        // Manager passes the slide's id to Explore as an int extra; the slide carried it as the
        // string "10".
        assertEquals(10, AppHost.nextStarted(manager.get(), 10000).getIntExtra("com.cctips.digtaiwan.extra.ID", -1));
    }

    @Test
    public void anOutsideLinkNoInstalledAppTakesOpensNothingAndHomeStaysUsable() throws Exception {
        HomeActivity home = start().get();
        RecyclerView carousel = home.findViewById(R.id.home_carousel);
        // no browser: with checkActivities on, only the app's own screens resolve
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The third slide holds an outside link, which only a browser could resolve.
        carousel.scrollToPosition(2);
        item(carousel, 2).findViewById(R.id.picture_image).performClick();
        // No installed app takes the link, so nothing is started and Home does not crash.
        assertNull(shadowOf(home).getNextStartedActivity());
        // A screen inside the app still opens afterwards, which shows Home is still working.
        home.findViewById(R.id.home_travel_helper_button_1).performClick();
        assertEquals(CurrencyExchangeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsItsItemsAndEachTapOpensByItsAction() throws Exception {
        ActivityController<HomeActivity> home = start();
        HomeActivity activity = home.get();

        RecyclerView carousel = activity.findViewById(R.id.home_carousel);
        // These counts and texts come from the home data served by the test server.
        assertEquals(3, carousel.getAdapter().getItemCount());
        ImageView first = item(carousel, 0).findViewById(R.id.picture_image);
        assertTrue(hasPicture(first));
        RecyclerView explore = activity.findViewById(R.id.home_explore);
        View card = item(explore, 1);
        assertEquals("Sightseeing", ((TextView) card.findViewById(R.id.home_explore_item_text)).getText().toString());
        assertTrue(hasPicture(card.findViewById(R.id.home_explore_item_button)));
        assertEquals("Night market manners", ((TextView) activity.findViewById(R.id.home_travel_helper_button_text_2)).getText().toString());
        assertTrue(hasPicture(activity.findViewById(R.id.home_travel_helper_button_2)));

        // app: currency exchange
        Intent started = tap(home, activity.findViewById(R.id.home_travel_helper_button_1));
        assertEquals(CurrencyExchangeActivity.class.getName(), started.getComponent().getClassName());
        // article: an in-app page, or the browser for an outside link
        started = tap(home, activity.findViewById(R.id.home_travel_helper_button_2));
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Night market manners", started.getStringExtra("com.cctips.digtaiwan.extra.TITLE"));
        assertEquals("https://pages.content-host.example/digtw6/content/html/article/2.html",
                started.getStringExtra("com.cctips.digtaiwan.extra.URL"));
        // The third slide must be scrolled into view before item can find its row.
        carousel.scrollToPosition(2);
        started = tap(home, item(carousel, 2).findViewById(R.id.picture_image));
        // An outside link is sent as a plain VIEW intent for any browser to handle.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com/lantern-festival", started.getDataString());
        // guide: the spot opens
        started = tap(home, activity.findViewById(R.id.home_travel_helper_button_4));
        GuideActivity guide = AppHost.open(started, GuideActivity.class).get();
        assertEquals("National Palace Museum", ((TextView) guide.findViewById(R.id.guide_map_location_title)).getText().toString());
        // category: Home closes and Manager opens Explore on that category
        item(explore, 1).findViewById(R.id.home_explore_item_button).performClick();
        assertEquals(2709, shadowOf(activity).getResultCode());
        AppHost.returnResult(manager.get(), homeIntent, activity);
        Intent next = AppHost.nextStarted(manager.get(), 10000);
        assertEquals(20, next.getIntExtra("com.cctips.digtaiwan.extra.ID", -1));

        // Each tap above added an entry to the user_behavior log in shared preferences, in tap
        // order; "ac" holds the action kind and "ct" the target. For example, the carousel slide
        // at position 2 is logged as "arti 3", an article whose link leads outside the app.
        JSONArray log = new JSONArray(Utilities.getStringFromSharedPreferences(activity, "APP_STATISTICS", "user_behavior"));
        assertEquals(5, log.length());
        String[] expected = {"oth curr", "arti 2", "arti 3", "guid 103", "cate 20"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], log.getJSONObject(i).getString("ac") + " " + log.getJSONObject(i).getString("ct"));
        }
    }
}
