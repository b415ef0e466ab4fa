/*
 * Checks the traffic screen, opened from Home's tab bar with the stored app language set to
 * Japanese. Its web view must first load the high-speed rail timetable with lang=jp. The next four
 * category buttons, tapped in order, must load the railway timetable and then the three metro map
 * images.
 */
package jp.co.valrarel.digtaiwan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valrarel.digtaiwan.face.traffic.TrafficActivity;
import jp.co.valrarel.digtaiwan.utility.Utilities;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @Test
    public void theFiveButtonsLoadTimetablesInTheAppLanguageAndTheMetroMaps() throws Exception {
        // The app was set to Japanese earlier.
        Utilities.setValueToSharedPreferences(RuntimeEnvironment.getApplication(), "APP_SETTINGS", "language", "ja");
        AppHost.Started s = AppHost.startToHome();
        s.home.findViewById(R.id.tab_traffic_layout).performClick();
        // Home's result goes back to the splash Manager, and the traffic screen is the next Intent
        // that Manager starts.
        AppHost.returnResult(s.manager, s.homeIntent, s.home);
        TrafficActivity traffic = AppHost.open(AppHost.nextStarted(s.manager, 10000), TrafficActivity.class).get();
        WebView web = traffic.findViewById(R.id.traffic_web);
        AppHost.waitFor("the first page", 10000, () -> null != shadowOf(web).getLastLoadedUrl());
        // The stored language "ja" appears as lang=jp in the timetable query string.
        String base = "https://content.example/digtw6/";
        assertEquals(base + "schedule/high_speed_rail.html?lang=jp", shadowOf(web).getLastLoadedUrl());

        String[] urls = {base + "schedule/tra.html?lang=jp", base + "content/images/traffic/mrt_taipei.png",
                base + "content/images/traffic/mrt_taoyuan.png", base + "content/images/traffic/mrt_kaohsiung.png"};
        RecyclerView buttons = traffic.findViewById(R.id.traffic_category_buttons);
        for (int i = 1; i <= 4; i++) {
            // Each row is scrolled into view and given time to bind first, because
            // findViewHolderForAdapterPosition returns null for rows that are not laid out. Button
            // i then loads urls[i - 1], so i = 1 gives the railway timetable and i = 4 the last
            // metro map.
            buttons.scrollToPosition(i);
            AppHost.pass(100);
            Button button = buttons.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.travel_info_button);
            button.performClick();
            assertEquals(urls[i - 1], shadowOf(web).getLastLoadedUrl());
        }
        // The web view is also set to use a wide viewport.
        assertEquals(true, web.getSettings().getUseWideViewPort());
    }
}
