/*
 * Tests the error report form that a spot's report button opens, from choosing options to the JSON
 * the server receives, and its failure paths. report() opens the form from the first row of a spot
 * screen and keeps the started Intent in started. Tests later pass that Intent to
 * AppHost.returnResult to hand the form's result back. Because the questionnaire is fetched,
 * report() waits until its five options are laid out.
 */
package jp.co.valrarel.digtaiwan.face.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.view.Dialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    /**
     * Intent from the last report() call, needed to return the form's result to the spot screen.
     */
    private Intent started;

    @After
    public void serverBack() throws Exception {
        AppHost.startServer();
    }

    /** Taps the spot's report button and opens the form once its options are shown. */
    private ErrorReportActivity report(GuideActivity guide) {
        GuideTest.row(guide, 0).findViewById(R.id.guide_item_report_button).performClick();
        started = AppHost.nextStarted(guide, 5000);
        ErrorReportActivity report = AppHost.open(started, ErrorReportActivity.class).get();
        AppHost.waitFor("the questionnaire", 30000, () -> 5 == options(report).getChildCount());
        return report;
    }

    private static RecyclerView options(ErrorReportActivity report) {
        return report.findViewById(R.id.error_report_questionnaire);
    }

    private static View option(ErrorReportActivity report, int position) {
        // The pass lets the list lay out first, since findViewHolderForAdapterPosition returns
        // null for a position with no view.
        AppHost.pass(100);
        return options(report).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theChosenOptionsAndCommentGoToTheServerWithTheSpotAndDatabaseVersion() throws Exception {
        GuideActivity guide = GuideTest.fromHome();
        ErrorReportActivity report = report(guide);
        assertEquals(101, started.getIntExtra(GuideTest.ID, -1));
        assertEquals("Opening hours are wrong", GuideTest.text(option(report, 1), R.id.questionnaire_item_text));
        Button send = report.findViewById(R.id.error_report_send);
        EditText comment = report.findViewById(R.id.error_report_comment_edit);

        // The send button needs a checked option or a comment: tapping a row checks it, tapping
        // its checkbox unchecks it, and a comment alone turns it on again.
        assertFalse(send.isEnabled());
        option(report, 1).performClick();
        assertTrue(send.isEnabled());
        option(report, 1).findViewById(R.id.questionnaire_item_checkbox).performClick();
        assertFalse(send.isEnabled());
        comment.setText("Now closed on Mondays");
        assertTrue(send.isEnabled());
        // Row 1 is checked again, and option 3 through its checkbox, giving the codes hours and
        // phone in that order.
        option(report, 1).performClick();
        option(report, 3).findViewById(R.id.questionnaire_item_checkbox).performClick();

        // The count taken before sending proves that exactly one new report arrived.
        int before = AppHost.received().length;
        send.performClick();
        assertFalse(comment.isEnabled());
        AppHost.waitFor("the report sent and the form closed", 30000, report::isFinishing);

        File[] received = AppHost.received();
        assertEquals(before + 1, received.length);
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(received[received.length - 1].toPath()), "UTF-8"));
        assertEquals("[\"hours\",\"phone\"]", sent.getJSONArray("codes").toString());
        assertEquals(101, sent.getInt("guideID"));
        assertEquals("form-1", sent.getString("formID"));
        // Besides the options and comment, the report carries the spot id, form id, database
        // version, app language and platform.
        assertEquals(3, sent.getInt("dbVersion"));
        assertEquals("Now closed on Mondays", sent.getString("message"));
        assertEquals("en", sent.getString("appLanguage"));
        assertEquals("Android", sent.getString("platform"));

        AppHost.returnResult(guide, started, report);
        assertFalse(guide.isFinishing());
    }

    @Test
    public void theNextReportStartsClearedAndAFailedSendShowsDg002AndCloses() throws Exception {
        GuideActivity guide = GuideTest.fromHome();
        ErrorReportActivity first = report(guide);
        option(first, 0).performClick();
        // The first form is closed unsent after checking option 0, and the second opens with that
        // option unchecked.
        first.findViewById(R.id.navigation_left_area).performClick();
        AppHost.returnResult(guide, started, first);

        ErrorReportActivity second = report(guide);
        assertFalse(((CheckBox) option(second, 0).findViewById(R.id.questionnaire_item_checkbox)).isChecked());
        Button send = second.findViewById(R.id.error_report_send);
        assertFalse(send.isEnabled());

        option(second, 0).performClick();
        // With the server stopped, the send fails with dialog DG002, and its left button closes
        // the form.
        AppHost.stopServer();
        send.performClick();
        AppHost.waitFor("the error dialog", 30000, () -> ShadowDialog.getLatestDialog() instanceof Dialog);
        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(Dialog.DIALOG_TYPE.DG002, dialog.getDialogType());
        dialog.findViewById(R.id.dialog_button_left).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void withoutNetworkANewServiceShowsTheStoredQuestionnaire() throws Exception {
        GuideActivity guide = GuideTest.fromHome();
        ErrorReportActivity first = report(guide);
        first.findViewById(R.id.navigation_left_area).performClick();
        AppHost.returnResult(guide, started, first);

        AppHost.startService(); // as in a new process
        AppHost.stopServer();
        // report() still waits for five options with no server and a new service, so they must
        // come from the first fetch's stored copy.
        report(guide);
    }

    @Test
    public void withoutTheQuestionnaireTheCommentAloneTurnsSendOnAndOff() throws Exception {
        GuideActivity guide = GuideTest.fromHome();
        // With no server from the start, no questionnaire arrives; the form is checked once its
        // progress view is gone.
        AppHost.stopServer();
        GuideTest.row(guide, 0).findViewById(R.id.guide_item_report_button).performClick();
        ErrorReportActivity report = AppHost.open(AppHost.nextStarted(guide, 5000), ErrorReportActivity.class).get();
        AppHost.waitFor("the failed fetch", 30000, () -> View.GONE == report.findViewById(R.id.progress).getVisibility());
        Button send = report.findViewById(R.id.error_report_send);
        EditText comment = report.findViewById(R.id.error_report_comment_edit);

        // With no options to check, a one-character comment turns send on, and clearing it turns
        // send off.
        comment.setText("C");
        assertTrue(send.isEnabled());
        comment.setText("");
        assertFalse(send.isEnabled());
    }
}
