/*
 * Builds a NavigationBar in code on a Robolectric activity, sets its title from a string resource
 * and makes the left button visible. It then checks that a click on the left area calls
 * onLeftPressed only, and neither onRightPressed nor onMenuPressed.
 */
package jp.co.valrarel.digtaiwan.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.valrarel.digtaiwan.R;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

    @Test
    public void showsTitleAndReportsTheLeftButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null attribute set matches building the bar in code rather than inflating it from a
        // layout.
        NavigationBar bar = new NavigationBar(activity, null);
        activity.setContentView(bar);
        // The counters are indexed 0 for left, 1 for right and 2 for menu, so the asserts can show
        // that exactly one callback fired.
        final int[] pressed = new int[3];
        bar.addListener(new NavigationBar.NavigationBarListener() {
            @Override
            public void onLeftPressed() {
                pressed[0]++;
            }

            @Override
            public void onRightPressed() {
                pressed[1]++;
            }

            @Override
            public void onMenuPressed() {
                pressed[2]++;
            }
        });
        bar.setTitleText(R.string.home_title);
        bar.setLeftButtonVisible(true);

        TextView title = bar.findViewById(R.id.navigation_title);
        assertEquals(activity.getString(R.string.home_title), title.getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.navigation_left).getVisibility());

        // The click goes to navigation_left_area, not the navigation_left view checked above, so
        // that area is what reports the left press.
        bar.findViewById(R.id.navigation_left_area).performClick();
        assertEquals(1, pressed[0]);
        assertEquals(0, pressed[1]);
        assertEquals(0, pressed[2]);
    }
}
