/*
 * Checks the preference helpers of Utilities under Robolectric. Each typed getter (int, boolean,
 * string) throws when its key has never been written. After setValueToSharedPreferences stores a
 * value, the matching getter reads that value back.
 */
package jp.co.valrarel.digtaiwan.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * The missing-key checks below rely on nothing in this test having written these keys before
     * them, so they must stay ahead of the set calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferenceGettersThrowOnAMissingKeyAndReadWhatWasSet() throws Exception {
        try {
            Utilities.getIntFromSharedPreferences(context, "APP_SETTINGS", "explore_filter");
            fail("a missing int must throw");
        } catch (Exception expected) {
            // the screens take this as "absent"
        }
        try {
            Utilities.getBooleanFromSharedPreferences(context, "APP_FILTER", "filter60");
            fail("a missing boolean must throw");
        } catch (Exception expected) {
            // DatabaseHelper enables a chain category only in this case
        }
        try {
            Utilities.getStringFromSharedPreferences(context, "APP_RECOVERY", "web_url");
            fail("a missing string must throw");
        } catch (Exception expected) {
            // WebActivity treats this as ""
        }

        // Each set call reports success with true. The stored values are zero, false and the empty
        // string, so the reads that follow show that a stored default-like value is returned
        // rather than treated like the missing key that threw above.
        assertTrue(Utilities.setValueToSharedPreferences(context, "APP_SETTINGS", "explore_filter", 0));
        assertTrue(Utilities.setValueToSharedPreferences(context, "APP_FILTER", "filter60", false));
        assertTrue(Utilities.setValueToSharedPreferences(context, "APP_RECOVERY", "web_url", ""));
        assertEquals(0, Utilities.getIntFromSharedPreferences(context, "APP_SETTINGS", "explore_filter"));
        assertEquals(false, Utilities.getBooleanFromSharedPreferences(context, "APP_FILTER", "filter60"));
        assertEquals("", Utilities.getStringFromSharedPreferences(context, "APP_RECOVERY", "web_url"));
    }
}
