/*
 * Shows Dialog on a Robolectric activity and checks what each dialog type puts on screen. DG001
 * hides the title and the right button and shows its text with one left button. A click on that
 * button calls the left callback once and closes the dialog. DG002 shows a title, text and button,
 * and reports its type through getDialogType.
 */
package jp.co.valrarel.digtaiwan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.valrarel.digtaiwan.R;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * setup() takes the activity through creation to resumed, so a dialog can be shown on it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void errorDialogShowsItsTextAndOneButtonThatReportsOnce() {
        // A one-element array lets the anonymous callback count clicks, because it can only
        // capture effectively final locals.
        final int[] left = {0};
        Dialog dialog = new Dialog(activity);
        dialog.setDialog(Dialog.DIALOG_TYPE.DG001, new Dialog.DialogEvent() {
            @Override
            public void LeftButtonClick() {
                left[0]++;
            }

            @Override
            public void RightButtonClick() {
            }
        });
        dialog.show();

        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title).getVisibility());
        assertEquals(activity.getString(R.string.dg01_text), ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        Button button = dialog.findViewById(R.id.dialog_button_left);
        assertEquals(activity.getString(R.string.dg01_button), button.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_button_right).getVisibility());

        // performClick runs the listener at once, so the count and isShowing can be checked on the
        // next lines.
        button.performClick();
        assertEquals(1, left[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void networkDialogShowsTitleTextAndButton() {
        Dialog dialog = new Dialog(activity);
        // No event callback is given, so this case shows DG002 can be shown with a null callback
        // as long as no button is clicked.
        dialog.setDialog(Dialog.DIALOG_TYPE.DG002, null);
        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dg02_title), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.dg02_text), ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(activity.getString(R.string.dg02_button), ((Button) dialog.findViewById(R.id.dialog_button_left)).getText().toString());
        assertEquals(Dialog.DIALOG_TYPE.DG002, dialog.getDialogType());
    }
}
