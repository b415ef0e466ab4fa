/*
 * Drives the app's start-up under Robolectric, from a fresh launch through the splash screen to
 * Home. It checks the download of databases and media files, the reuse of stored copies when the
 * server is stopped, and the DG002 error when nothing is stored. It also checks that location is
 * asked for once and that the usage log is uploaded. Each path calls AppHost.startService before
 * AppHost.launch, then waits on the returned Manager for the next Intent it starts. Later starts
 * within one test depend on the files and shared preferences an earlier start left behind.
 */
package jp.co.valrarel.digtaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valrarel.digtaiwan.face.home.HomeActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Application context, used to read back what the app wrote: database versions, files under
     * the files directory and shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the server before each test, so each test begins with it up even if an earlier test
     * left it stopped.
     */
    @Before
    public void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Started again after each test, since several tests stop the server partway through and end
     * with it down.
     */
    @After
    public void serverBack() throws Exception {
        AppHost.startServer();
    }

    /**
     * Grants fine location in advance, so these tests go straight on to Home; only
     * locationIsAskedOnceAndADenialIsKept leaves it ungranted, to cover the request.
     */
    private void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the app as a new process would, and returns Manager once it opens Home. */
    private HomeActivity startToHome(Manager[] managerOut) {
        // startService has to come before launch. launch yields the splash Manager, and
        // nextStarted waits, with a timeout of 120000, for the Intent it starts; that Intent is
        // then opened as Home.
        AppHost.startService();
        Manager manager = AppHost.launch().get();
        // Callers that check the splash views pass a one-element array to receive the Manager;
        // callers that need only Home pass null.
        if (null != managerOut) {
            managerOut[0] = manager;
        }
        Intent next = AppHost.nextStarted(manager, 120000);
        return AppHost.open(next, HomeActivity.class).get();
    }

    @Test
    public void startDownloadsDatabasesAndMediaThenOpensHome() throws Exception {
        allowLocation();
        Manager[] manager = new Manager[1];
        HomeActivity home = startToHome(manager);

        // The splash shows "done / total (100%)". The regex captures both counts, so for example
        // "7 / 7 (100%)" gives groups 7 and 7. These must be equal, and the total must be above 2
        // because it counts media files as well as databases.
        String progress = ((TextView) manager[0].findViewById(R.id.splash_progress_value)).getText().toString();
        Matcher m = Pattern.compile("(\\d+) / (\\d+) \\(100%\\)").matcher(progress);
        assertTrue(progress, m.matches());
        assertEquals(m.group(1), m.group(2));
        assertTrue("databases and media files are counted", Integer.parseInt(m.group(2)) > 2);
        // the parts were joined into a database that opens at the listed version
        assertEquals(3, DigService.getDBInfo().get("main").getDB(context).getVersion("main").getValue());
        // Media files from the guide and home folders must exist under the files directory by the
        // time Home opens.
        assertTrue(new File(context.getFilesDir(), "guide/101/1.png").exists());
        assertTrue(new File(context.getFilesDir(), "home/carousel/1.png").exists());
        assertTrue(new File(context.getFilesDir(), "travelinfo.png").exists()); // listed at the top of the folder

        // Home data loaded during start-up gives three carousel entries, and the first travel
        // helper button label comes from it.
        assertEquals(3, DigService.getHomeCarousels().size());
        TextView button = home.findViewById(R.id.home_travel_helper_button_text_1);
        assertEquals("Currency", button.getText().toString());
    }

    @Test
    public void aNewLaunchDuringTheSplashLetsItFinish() {
        allowLocation();
        AppHost.startService();
        Manager manager = AppHost.launch().get();
        // A second launch Intent arrives while the splash is still working. It must not start a
        // screen by itself, and the splash then starts exactly one next screen and nothing after
        // it.
        manager.onNewIntent(new Intent(manager.getIntent()));
        assertNull(shadowOf(manager).getNextStartedActivity());
        AppHost.nextStarted(manager, 120000);
        assertEquals(3, DigService.getHomeCarousels().size());
        assertNull(shadowOf(manager).getNextStartedActivity());
    }

    @Test
    public void startAgainWithoutNetworkUsesTheStoredCopies() {
        allowLocation();
        startToHome(null);

        // The network drops after the database list arrived: the stored media list is used.
        AppHost.startService();
        Manager manager = AppHost.launch().get();
        // Stopping the server only after the database list has arrived makes the failure fall in
        // the later steps rather than in the list request.
        AppHost.poll("the database list", 30000, () -> !DigService.getDBInfo().isEmpty());
        AppHost.stopServer();
        Intent next = AppHost.nextStarted(manager, 60000);
        // Even with those later requests failing, start-up still goes on to Home.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // No network at all: the stored database list and home data are used.
        HomeActivity home = startToHome(null);
        assertEquals(3, DigService.getHomeCarousels().size());
        assertEquals("Currency", ((TextView) home.findViewById(R.id.home_travel_helper_button_text_1)).getText().toString());
    }

    @Test
    public void startWithoutNetworkAndNothingStoredShowsDg002AndQuits() {
        allowLocation();
        // The server is stopped before this test's only launch, so no list or home data has been
        // stored to fall back on.
        AppHost.stopServer();
        AppHost.startService();
        Manager manager = AppHost.launch().get();

        // The error dialog appears without any click; its left button must finish the splash, and
        // pass gives the click time to take effect before isFinishing is read.
        AppHost.waitFor("the error dialog", 30000, () -> null != ShadowDialog.getLatestDialog());
        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(Dialog.DIALOG_TYPE.DG002, dialog.getDialogType());
        ((Button) dialog.findViewById(R.id.dialog_button_left)).performClick();
        AppHost.pass(200);
        assertTrue(manager.isFinishing());
    }

    @Test
    public void locationIsAskedOnceAndADenialIsKept() throws Exception {
        AppHost.startService();
        Manager manager = AppHost.launch().get();
        // Without allowLocation the splash asks for the permission itself; the test waits for the
        // request and checks that fine location is the first permission requested.
        AppHost.waitFor("the location request", 120000, () -> null != shadowOf(manager).getLastRequestedPermission());
        String[] asked = shadowOf(manager).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Delivering a denial must still let start-up continue to Home, and must store
        // denied_location as true under APP_SETTINGS.
        manager.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        Intent next = AppHost.nextStarted(manager, 10000);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Utilities.getBooleanFromSharedPreferences(context, "APP_SETTINGS", "denied_location"));

        // A second launch in the same test must read the stored denial and finish start-up without
        // requesting the permission again.
        AppHost.startService();
        Manager again = AppHost.launch().get();
        AppHost.nextStarted(again, 120000);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void usageLogIsSentWithTheDatabaseVersionAndCleared() throws Exception {
        allowLocation();
        // Seeds one stored usage event before start-up, so the upload has something to send.
        Utilities.setValueToSharedPreferences(context, "APP_STATISTICS", "user_behavior",
                "[{\"date\":1700000000,\"from\":\"Home\",\"ac\":\"guid\",\"ct\":\"101\"}]");
        // Counts the reports already received, so the upload made by this start shows up as
        // exactly one more.
        int before = AppHost.received().length;
        startToHome(null);

        File[] received = AppHost.received();
        assertEquals(before + 1, received.length);
        // The newest received file is parsed as JSON. It must carry database version 3 and the
        // seeded event, and the stored log must read back as an empty string afterwards.
        JSONObject report = new JSONObject(new String(Files.readAllBytes(received[received.length - 1].toPath()), "UTF-8"));
        assertEquals(3, report.getInt("dbVersion"));
        assertEquals("101", report.getJSONArray("eventLog").getJSONObject(0).getString("ct"));
        assertEquals("", Utilities.getStringFromSharedPreferences(context, "APP_STATISTICS", "user_behavior"));
    }
}
