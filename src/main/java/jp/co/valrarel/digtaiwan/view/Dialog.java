/*
 * A fixed-layout dialog with no title bar, a transparent background and no cancel-on-back. A
 * DIALOG_TYPE selects the string resources for its title, text and buttons, and an optional icon.
 * Any part left blank is hidden. It keeps at most one listener, which is notified once when a
 * button is clicked; the dialog then dismisses itself. An optional progress section appears on the
 * first setProgress call.
 */
package jp.co.valrarel.digtaiwan.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;

public class Dialog extends android.app.Dialog {

    /**
     * Callbacks for the left and right buttons; each fires at most once per registration.
     */
    public interface DialogEvent {

        void LeftButtonClick();

        void RightButtonClick();
    }

    /**
     * Each constant selects a fixed set of resources in setDialog(DIALOG_TYPE, DialogEvent,
     * String).
     */
    public enum DIALOG_TYPE {

        DG001,
        DG002,
        DG003,
        DG004,
        DG005,
        DG201,
        DG202,
        DG203,
    }

    /**
     * Made visible, and the bar colored, on the first setProgress call.
     */
    private ConstraintLayout mProgressLayout;

    private DownloadProgress mProgress;

    private TextView mTextViewTitle = null;

    private TextView mTextViewDescription = null;

    private TextView mTextViewPercentage;

    private TextView mTextViewFraction;

    private ImageView mImageViewIcon = null;

    private Button mButtonLeft = null;

    private Button mButtonRight = null;

    private View mViewGap = null;

    /**
     * Null until setDialog is called.
     */
    private DIALOG_TYPE mType = null;

    private Context mContext;

    /**
     * Shared by both buttons. It notifies the listener first and then dismisses, so every button
     * click closes the dialog.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.dialog_button_left:

                    notifyLeftClickEvent();
                    dismiss();
                    break;

                case R.id.dialog_button_right:

                    notifyRightClickEvent();
                    dismiss();
                    break;
            }
        }
    };

    public Dialog(Context context) {

        super(context);

        // Android requires window feature requests before content is added, so this must precede
        // setContentView in init().
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back presses and outside touches do not close the dialog; only a button click or the
        // caller does.
        this.setCancelable(false);

        mContext = context;

        init();
    }

    private void init() {

        setContentView(R.layout.dialog);

        mProgressLayout = findViewById(R.id.dialog_progress_layout);
        mProgress = findViewById(R.id.dialog_progress);
        mTextViewTitle = findViewById(R.id.dialog_title);
        mTextViewDescription = findViewById(R.id.dialog_text);
        mTextViewPercentage = findViewById(R.id.dialog_percentage_value);
        mTextViewFraction = findViewById(R.id.dialog_fraction_value);
        mImageViewIcon = findViewById(R.id.dialog_icon);
        mButtonLeft = findViewById(R.id.dialog_button_left);
        mButtonRight = findViewById(R.id.dialog_button_right);
        mViewGap = findViewById(R.id.dialog_button_gap);

        mButtonLeft.setOnClickListener(mClickListener);
        mButtonRight.setOnClickListener(mClickListener);
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when init()
     * and setDialog use it.
     */
    private ArrayList<DialogEvent> mListenerArray = new ArrayList<>();

    private void notifyLeftClickEvent() {

        for (DialogEvent dialogEvent : mListenerArray) {

            dialogEvent.LeftButtonClick();
        }

        // Cleared after notifying, so a listener fires only once and must be added again if the
        // dialog is reused.
        mListenerArray.clear();
    }

    private void notifyRightClickEvent() {

        for (DialogEvent dialogEvent : mListenerArray) {

            dialogEvent.RightButtonClick();
        }

        mListenerArray.clear();
    }

    /**
     * Replaces rather than appends, so at most one listener is held. Passing null still drops the
     * current listener.
     */
    public void addListener(DialogEvent listener) {

        if (null != mListenerArray && 0 < mListenerArray.size()) {

            mListenerArray.clear();
        }

        if (null != listener && null != mListenerArray) {

            mListenerArray.add(listener);
        }
    }

    public void removeListener(DialogEvent dialogEvent) {

        if (dialogEvent != null) {

            mListenerArray.remove(dialogEvent);
        }
    }

    public DIALOG_TYPE getDialogType() {
        return mType;
    }

    /**
     * Delegates to the three-argument overload with an empty title.
     */
    public void setDialog(DIALOG_TYPE type, DialogEvent dialogEvent) {

        setDialog(type, dialogEvent, "");
    }

    public void setDialog(DIALOG_TYPE type, DialogEvent dialogEvent, String dialogTitle) {

        // Empty strings and a zero icon id mean "hide this part" in the private setDialog.
        String title = "";
        String desc = "";
        String btn1 = "";
        String btn2 = "";
        int iconID = 0;

        mType = type;

        // A null event keeps whatever listener is already registered.
        if (dialogEvent != null) {

            addListener(dialogEvent);
        }

        switch (type) {

            case DG001:

                desc = mContext.getString(R.string.dg01_text);
                btn1 = mContext.getString(R.string.dg01_button);
                break;

            case DG002:

                title = mContext.getString(R.string.dg02_title);
                desc = mContext.getString(R.string.dg02_text);
                btn1 = mContext.getString(R.string.dg02_button);
                break;

            // No description, but a download icon; this type is the one that pairs with
            // setProgress's fraction text.
            case DG003:

                title = mContext.getString(R.string.dg03_title);
                btn1 = mContext.getString(R.string.dg03_button);
                iconID = R.drawable.download;
                break;

            case DG004:

                title = mContext.getString(R.string.dg04_title);
                desc = mContext.getString(R.string.dg04_text);
                btn1 = mContext.getString(R.string.dg04_button_1);
                btn2 = mContext.getString(R.string.dg04_button_2);
                break;

            case DG005:

                title = mContext.getString(R.string.dg05_title);
                desc = mContext.getString(R.string.dg05_text);
                btn1 = mContext.getString(R.string.dg05_button_1);
                btn2 = mContext.getString(R.string.dg05_button_2);
                break;

            case DG201:

                desc = mContext.getString(R.string.dg201_text);
                btn1 = mContext.getString(R.string.dg201_button_1);
                btn2 = mContext.getString(R.string.dg201_button_2);
                break;

            case DG202:

                desc = mContext.getString(R.string.dg202_text);
                btn1 = mContext.getString(R.string.dg202_button_1);
                btn2 = mContext.getString(R.string.dg202_button_2);
                break;

            case DG203:

                desc = mContext.getString(R.string.dg203_text);
                btn1 = mContext.getString(R.string.dg203_button_1);
                btn2 = mContext.getString(R.string.dg203_button_2);
                break;
        }

        setDialog(title, desc, btn1, btn2, iconID);
    }

    /**
     * Whitespace-only strings count as empty. Views are set to GONE here and never back to
     * VISIBLE, so reusing the dialog with a richer type leaves earlier-hidden parts hidden.
     */
    private void setDialog(String title, String desc, String btn1, String btn2, int iconID) {

        if (0 == title.trim().length()) {

            mTextViewTitle.setVisibility(View.GONE);

        } else {

            mTextViewTitle.setText(title);
        }

        if (0 == desc.trim().length()) {

            mTextViewDescription.setVisibility(View.GONE);

        } else {

            mTextViewDescription.setText(desc);
        }

        // The gap separates the two buttons, so it is hidden when either one is missing. For
        // example, DG001 shows only the left button.
        if (0 == btn1.trim().length()) {

            mButtonLeft.setVisibility(View.GONE);
            mViewGap.setVisibility(View.GONE);

        } else {

            mButtonLeft.setText(btn1);
        }

        if (0 == btn2.trim().length()) {

            mButtonRight.setVisibility(View.GONE);
            mViewGap.setVisibility(View.GONE);

        } else {

            mButtonRight.setText(btn2);
        }

        if (iconID == 0) {

            mImageViewIcon.setVisibility(View.GONE);

        } else {

            mImageViewIcon.setImageResource(iconID);
        }
    }

    /**
     * Integer-truncated percentage, e.g. now 3 and total 8 gives 37.5, shown as "37%". With total
     * 0 and now 0 the float result is NaN, which casts to 0.
     */
    public void setProgress(int now, int total) {

        if (mProgressLayout.getVisibility() != View.VISIBLE) {

            mProgressLayout.setVisibility(View.VISIBLE);
            mProgress.setColor(mContext.getColor(R.color.or01));
        }

        int percentage = (int) (((float) now / total) * 100);

        String progressPercent = percentage + "%";

        mTextViewPercentage.setText(progressPercent);

        // The dg03_progress format receives now first, then total.
        String progressText = String.format(Locale.getDefault(), mContext.getString(R.string.dg03_progress), now, total);
        mTextViewFraction.setText(progressText);

        mProgress.setProgress(now, total);
    }
}
