/*
 * Checks that launching Manager, with DigService's binder registered, shows the splash layout and
 * its company and version line.
 */
package jp.co.valrarel.digtaiwan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    @Test
    public void launchShowsTheSplashWithCompanyAndVersion() {
        // Registers DigService's binder before the launch so that any bind made at launch gets it;
        // no server is started here.
        AppHost.startService();
        Manager manager = AppHost.launch().get();

        assertEquals(View.VISIBLE, manager.findViewById(R.id.splash_layout).getVisibility());
        TextView info = manager.findViewById(R.id.splash_info);
        assertEquals("Valrarel Co., Ltd. | Version 6.1.18", info.getText().toString());
    }
}
