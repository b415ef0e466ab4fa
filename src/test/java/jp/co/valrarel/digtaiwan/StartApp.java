/*
 * Runs one whole start on Robolectric, with shadows doing the system's part: the permission prompt
 * is answered from inside the wait condition, and the activity that Manager starts next is opened
 * as Home. Home is then read two ways, from its views and from DigService's static data. The
 * server runs for the whole method, and the finally block stops it even when a wait times out and
 * fails. Apart from those timeouts and the class check in AppHost.open, nothing is asserted; the
 * results go to standard output and to a PNG.
 */
package jp.co.valrarel.digtaiwan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valrarel.digtaiwan.data.model.InfoButton;
import jp.co.valrarel.digtaiwan.data.model.InfoCarousel;
import jp.co.valrarel.digtaiwan.face.home.HomeActivity;
import jp.co.valrarel.digtaiwan.service.DigService;

/**
 * The start command (README): starts the stand-in server, launches Manager as the launcher does,
 * lets the start run to its end (allowing location when asked), prints what Home shows, writes
 * target/home.png and stops the server. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        try {
            AppHost.startService();
            Manager manager = AppHost.launch().get();
            // The flag is a one-element array so the lambda can set it, because the condition runs
            // on every poll but the permission must be answered only once.
            boolean[] answered = {false};
            AppHost.waitFor("Home", 300000, () -> {
                // Granting the permission does not reach the activity by itself, so the grant is
                // followed by a direct call to onRequestPermissionsResult with request code 0.
                if (!answered[0] && null != shadowOf(manager).getLastRequestedPermission()) {
                    answered[0] = true;
                    String[] asked = shadowOf(manager).getLastRequestedPermission().requestedPermissions;
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                    // Activities started before the answer are dropped, so the wait ends only on a
                    // start made after location was allowed.
                    shadowOf(manager).clearNextStartedActivities();
                    manager.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
                }
                // A peek leaves the intent queued, so getNextStartedActivity below can still take
                // it.
                return null != shadowOf(manager).peekNextStartedActivity();
            });
            System.out.println("Splash: " + ((TextView) manager.findViewById(R.id.splash_progress_value)).getText());
            Intent next = shadowOf(manager).getNextStartedActivity();
            HomeActivity home = AppHost.open(next, HomeActivity.class).get();
            // Runs the main looper for one second so Home can fill its views before they are read.
            AppHost.pass(1000);

            System.out.println("Home: " + ((TextView) home.findViewById(R.id.navigation_title)).getText());
            // The carousels and the buttons below come from DigService's static data, not from
            // Home's views.
            for (InfoCarousel carousel : DigService.getHomeCarousels()) {
                System.out.println("  carousel: " + carousel.getName() + " (" + carousel.getAction() + ")");
            }
            ViewGroup explores = home.findViewById(R.id.home_explore);
            for (int i = 0; i < explores.getChildCount(); i++) {
                System.out.println("  explore card: " + ((TextView) explores.getChildAt(i).findViewById(R.id.home_explore_item_text)).getText());
            }
            int[] buttons = {R.id.home_travel_helper_button_text_1, R.id.home_travel_helper_button_text_2,
                    R.id.home_travel_helper_button_text_3, R.id.home_travel_helper_button_text_4};
            for (int id : buttons) {
                System.out.println("  travel helper button: " + ((TextView) home.findViewById(id)).getText());
            }
            for (InfoButton button : DigService.getHomeButtons()) {
                System.out.println("    " + button.getName() + " opens " + button.getAction() + " " + button.getId());
            }

            // Draws the whole window, decor included, into an ARGB_8888 bitmap of the decor view's
            // laid-out size.
            View screen = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and PNG ignores the quality value of
            // 100 because it is lossless.
            try (OutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/home.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            AppHost.stopServer();
        }
    }
}
