/*
 * Tests Database directly. It is given the split parts that the dbversion reply lists, and its
 * path becomes non-null once the parts are joined into one file. A part with a mismatching
 * checksum must leave no file at all. With the server stopped, a file already on disk at the same
 * version must be used again.
 */
package jp.co.valrarel.digtaiwan.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.utility.Utilities;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void serverBack() throws Exception {
        AppHost.startServer();
    }

    /** The split files of one database as dbversion lists them, last part first. */
    private ArrayList<Database.SplitFile> parts(int index, String firstPartMd5) throws Exception {
        // Fetches the English database list and reads the split files of the entry at the given
        // index.
        JSONObject list = new JSONObject(Utilities.requestHttp("https://api.digtw.example/ap/v1/digtw/6/dbversion/en?uid=test", null, "GET"));
        JSONArray split = list.getJSONArray("versions").getJSONObject(index).getJSONArray("splitfiles");
        ArrayList<Database.SplitFile> parts = new ArrayList<>();
        // Parts are added from the last listed to the first, so the join is tested with its input
        // in reverse list order.
        for (int i = split.length() - 1; i >= 0; i--) {
            JSONObject part = split.getJSONObject(i);
            // When firstPartMd5 is given, it replaces the checksum of the part at index 0 only,
            // which is the last one added.
            String md5 = (null != firstPartMd5 && 0 == i) ? firstPartMd5 : part.getString("md5");
            parts.add(new Database.SplitFile(part.getString("filename"), md5, part.getInt("seq"), part.getInt("size"), part.getInt("totalcount")));
        }
        return parts;
    }

    @Test
    public void partsAreCheckedAndJoinedInOrderAndAFileAtTheSameVersionIsKept() throws Exception {
        AppHost.startServer();
        ArrayList<Database.SplitFile> main = parts(0, null);
        Database first = new Database(context, "main_en.db", main, "en", 3);
        // getPath stays null until the joined file is published, so it is polled.
        AppHost.poll("the joined file", 60000, () -> null != first.getPath());
        assertEquals(3, first.getDB(context).getVersion("main").getValue());

        // A part whose md5 does not match is refused: no file is published.
        Database bad = new Database(context, "chain_en.db", parts(1, "00000000000000000000000000000000"), "en", 2);
        // The sleep gives the refused build time to run before the checks that no path and no file
        // appeared.
        Thread.sleep(2000);
        assertNull(bad.getPath());
        assertFalse(new File(context.getFilesDir(), "chain_en.db").exists());

        // Without network, the file already on disk at the same version is used again.
        AppHost.stopServer();
        // The same parts and version 3 as the first build, but now with the server stopped.
        Database again = new Database(context, "main_en.db", main, "en", 3);
        AppHost.poll("the kept file", 10000, () -> null != again.getPath());
        assertEquals(3, again.getDB(context).getVersion("main").getValue());
    }
}
