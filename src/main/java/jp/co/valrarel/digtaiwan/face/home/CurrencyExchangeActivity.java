/*
 * Converts an amount typed in either of two linked fields into the other currency, using a rate
 * that DigService fetches and reports back through Handler messages. onResume starts and binds the
 * service, and the connection callback asks it for currency info unless no refresh is flagged. A
 * success message fills the labels and the two rates, and the TextWatcher then recomputes the
 * unfocused field on each edit. onPause saves the focused field's text and which field had focus
 * to shared preferences. When the screen is launched with a recovery extra, a delayed message
 * restores those values once loading has finished. The actLock flag blocks repeated navigation
 * until the service reconnects or data arrives.
 */
package jp.co.valrarel.digtaiwan.face.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Currency;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

/**
 * Acts as the click listener for the two bottom currency labels and both clear buttons, and as the
 * one TextWatcher shared by both amount fields.
 */
public class CurrencyExchangeActivity extends Activity implements
        View.OnClickListener, TextWatcher {
    // ====================================================================================================================
    // CLASS
    // ====================================================================================================================
    // LOG TAG
    private final String TAG = "Currency Exchange";

    // COMMON
    private final String APP_RECOVERY_CURRENCY_FOCUS = "currency_focus";
    /**
     * Keys in the APP_RECOVERY preferences file. The focus key holds 1 or 2 (the RECOVERY_FOCUS
     * constants), and only the amount key of the focused field is written on pause.
     */
    private final String APP_RECOVERY_CURRENCY_AMOUNT_TOP = "currency_amount_top";
    private final String APP_RECOVERY_CURRENCY_AMOUNT_BOTTOM = "currency_amount_bottom";

    // UI
    private TextView mTextViewUpdateDate, mTextViewTopUnit, mTextViewTopArea,
            mTextViewBottomUnit, mTextViewBottomArea, mTextViewInfo1,
            mTextViewInfo2;
    /**
     * Text in the top field is multiplied by mRate2 to fill the bottom field, and text in the
     * bottom field is multiplied by mRate1 to fill the top field.
     */
    private EditText mEditTopValue, mEditBottomValue;
    private ImageButton mButtonTopClear, mButtonBottomClear;
    /**
     * Visible from initView until currency info arrives or fails; the recovery message keeps
     * re-posting itself while this is visible.
     */
    private Progress mProgress;
    private Dialog mDialog;

    // Service
    private DigService mDigService;
    /**
     * Created once in onCreate and reused for every bindService in onResume and unbindService in
     * onPause.
     */
    private ServiceConnection mDigServiceConnection;

    // MESSAGE
    private final int MESSAGE_GOT_CURRENCY_INFO = 0x0901;
    /**
     * Both codes are handed to the service in onServiceConnected; failure messages are read with
     * arg1 as a result code and arg2 as a data state.
     */
    private final int MESSAGE_GET_CURRENCY_INFO_FAILED = 0x0902;
    private final int MESSAGE_SET_RECOVERY_VALUE = 0x0903;
    /**
     * Set to null in onDestroy, after its pending recovery messages are removed.
     */
    private Handler mHandler;

    // Value
    private double mRate1;
    /**
     * mRate1 comes from the selected currency and mRate2 is its reciprocal. For example, mRate1 =
     * 4.0 gives mRate2 = 0.25, so 100 typed on top shows 25 below, and 25 typed below shows 100 on
     * top.
     */
    private double mRate2;
    /**
     * Null until the first load or until a code comes back from the currency list; it is passed to
     * the list and pushed to the service before each fetch.
     */
    private String mTargetCode;
    /**
     * Taken from the launch extra: 7 restores saved amounts after loading, 8 opens the currency
     * list at once. onPause skips saving while it is 8.
     */
    private int mRecovery;
    /**
     * True at start so the first bind fetches data; cleared after a fetch is requested, and set
     * again when the list returns a different code.
     */
    private boolean isNeedToRefresh = true;
    /**
     * Snapshots taken before each text change, used to skip no-op changes and to roll back input
     * that is too long.
     */
    private String mOriTopValue;
    private String mOriBottomValue;

    // CONST
    private final int RECOVERY_FOCUS_ON_TOP = 1;
    /**
     * A stored focus of 0, or any other value, means neither field is restored.
     */
    private final int RECOVERY_FOCUS_ON_BOTTOM = 2;

    // ANTI TOUCH
    private boolean actLock;

    // ====================================================================================================================
    // OVERRIDE METHOD
    // ====================================================================================================================
    @Override
    protected void attachBaseContext(Context newBase) {
        // From SDK 28 upward the language is applied by wrapping the base context, falling back to
        // the plain context when initLanguage returns null. Older SDKs get it in initView instead,
        // so the two branches together cover every version.
        if (27 < Build.VERSION.SDK_INT) {
            Context context = Utilities.initLanguage(newBase);
            if (null != context) {
                super.attachBaseContext(new ContextWrapper(context));
            } else {
                super.attachBaseContext(newBase);
            }
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come first because the handler, the watchers and the recovery message all
        // read the view fields it assigns; the handler must exist before the delayed message below
        // is sent.
        initView();
        initHandler();
        initServiceConnection();
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // Defaults to 0 when the extra is absent, and neither case below then applies.
            mRecovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            switch (mRecovery) {
                case 7:
                    // Delayed by 200 ms; the handler keeps re-posting this while the progress view
                    // shows, so saved amounts are restored only after the rates are loaded and the
                    // watcher can convert them.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SET_RECOVERY_VALUE, 200L);
                    break;
                case 8:
                    // recovery to currency list.
                    Intent intent = new Intent(this, CurrencyListActivity.class);
                    // set recovery state to next activity.
                    intent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", mRecovery);
                    // The result comes back in onActivityResult; a cancel there while mRecovery is
                    // 8 switches to 7 and restores the saved amounts.
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the service is not running, the screen finishes with result code 2705 and no
        // animation. Otherwise startService makes sure the service exists, which the bind needs
        // because it passes flag 0 rather than BIND_AUTO_CREATE.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
        } else {
            // get service
            Intent intent = new Intent(this, DigService.class);
            // auto start service if it didn't running by another activity or local activity.
            startService(intent);
            // bind service
            bindService(intent, mDigServiceConnection, 0);

            int recoveryState = 0;
            try {
                // A failed read leaves recoveryState at 0, so the value 7 is then written; it is
                // written only when it differs from the stored one.
                recoveryState = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
            } catch (Exception e) {
                Log.w(TAG, "Exception message = " + e.getMessage());
            }
            if (7 != recoveryState) {
                Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 7);
            }
        }
    }

    @Override
    protected void onPause() {
        // when recovery state is currency list, no need to save currency exchange view's value.
        if (8 != mRecovery) {
            // Reads the stored focus first so the preference is rewritten only when it changes; a
            // failed read counts as 0 and forces a write.
            int currencyFocus = 0;
            try {
                currencyFocus = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_FOCUS);
            } catch (Exception e) {
                Log.w(TAG, "Exception message = " + e.getMessage());
            }
            String value = "";
            // Only the focused field's text is saved, because on restore the watcher rebuilds the
            // other field from it. When neither field has focus, the bottom branch runs.
            if (mEditTopValue.isFocused()) {
                // focus on top.
                if (RECOVERY_FOCUS_ON_TOP != currencyFocus) {
                    Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_FOCUS, RECOVERY_FOCUS_ON_TOP);
                }
                try {
                    value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_AMOUNT_TOP);
                } catch (Exception e) {
                    Log.w(TAG, "Exception message = " + e.getMessage());
                }
                // The stored amount is rewritten only when the field text differs from it; a
                // failed read leaves value empty, so any non-empty text is written.
                if (null != mEditTopValue && !mEditTopValue.getText().toString().equals(value)) {
                    Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_AMOUNT_TOP, mEditTopValue.getText().toString());
                }
            } else {
                // focus on bottom.
                if (RECOVERY_FOCUS_ON_BOTTOM != currencyFocus) {
                    Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_FOCUS, RECOVERY_FOCUS_ON_BOTTOM);
                }
                try {
                    value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_AMOUNT_BOTTOM);
                } catch (Exception e) {
                    Log.w(TAG, "Exception message = " + e.getMessage());
                }
                if (null != mEditBottomValue && !mEditBottomValue.getText().toString().equals(value)) {
                    Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_AMOUNT_BOTTOM, mEditBottomValue.getText().toString());
                }
            }
        }

        // release service
        try {
            // Wrapped in try because unbindService throws when the connection is not bound, which
            // happens when onResume finished early or onServiceDisconnected already unbound it.
            unbindService(mDigServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The next onResume binds again, and onServiceConnected then sets this field once more.
        mDigService = null;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != mHandler) {
            // Removing the pending message stops the 200 ms self-reposting loop from touching
            // views after destruction.
            mHandler.removeMessages(MESSAGE_SET_RECOVERY_VALUE);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results come from CurrencyListActivity. Because onResume runs after this method, the
        // rebind there sees any refresh flag set here.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (null != intent) {
                    String code = intent.getStringExtra("com.cctips.digtaiwan.extra.CODE");
                    // A new or null code sets the refresh flag, stores the code, shows the
                    // progress view and clears the focused field. The fetch itself happens in
                    // onServiceConnected on the following rebind, and in every case mRecovery
                    // becomes 7 so onPause saves amounts again.
                    if (null != mTargetCode && mTargetCode.equals(code)) {
                        // no need to refresh if code not changed.
                    } else {
                        // refresh when the service is bound again.
                        isNeedToRefresh = true;
                        mTargetCode = code;
                        // show progress when change currency.
                        mProgress.setVisibility(View.VISIBLE);
                        // Passing the clear button clears the focused field, and the watcher then
                        // empties the other field.
                        onClick(mButtonTopClear);
                    }
                }
                // back from currency list, start for currency exchange next time must start from recovery.
                mRecovery = 7;
                break;
            case Activity.RESULT_CANCELED:
                if (8 == mRecovery) {
                    // back from currency list, start for currency exchange next time must start from recovery.
                    mRecovery = 7;
                    // The list was dismissed without a choice after a recovery launch, so the
                    // saved amounts are restored once loading ends.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SET_RECOVERY_VALUE, 200L);
                }
                break;
            default:
                // Any other code, for example 2705 passed up from the list, is forwarded to this
                // screen's caller and the screen closes.
                setResult(resultCode, intent);
                finish();
                break;
        }
    }

    // ====================================================================================================================
    // BACK KEY PRESS
    // ====================================================================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back press while locked is consumed without effect, so a second press during
                // the closing animation cannot call finish again.
                if (actLock) {
                    return true;
                }
                actLock = true;
                finish();
                overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ====================================================================================================================
    // CLICK EVENT FOR TEXTVIEWS / BUTTONS
    // ====================================================================================================================
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Either bottom label opens the list with the current code. actLock stays set until
            // onServiceConnected or a success message clears it on return.
            case R.id.currency_exchange_bottom_unit:
            case R.id.currency_exchange_bottom_area:
                if (actLock) {
                    return;
                }
                actLock = true;
                Intent intent = new Intent(CurrencyExchangeActivity.this, CurrencyListActivity.class);
                intent.putExtra("com.cctips.digtaiwan.extra.CODE", mTargetCode);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;
            case R.id.currency_exchange_top_clear:
            case R.id.currency_exchange_bottom_clear:
                // Only the focused field is cleared, and the watcher empties the other. When the
                // top field lacks focus, the bottom field is cleared.
                if (mEditTopValue.isFocused()) {
                    mEditTopValue.setText("");
                } else {
                    mEditBottomValue.setText("");
                }
                // Both buttons are hidden together, matching the watcher, which always shows or
                // hides them as a pair.
                mButtonTopClear.setVisibility(View.INVISIBLE);
                mButtonBottomClear.setVisibility(View.INVISIBLE);
                break;
        }
    }

    // ====================================================================================================================
    // TEXT WATCHER
    // ====================================================================================================================
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs for edits in either field, including setText calls made by this class, so both
        // snapshots always hold the text from just before the latest change.
        mOriTopValue = mEditTopValue.getText().toString();
        mOriBottomValue = mEditBottomValue.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Both fields share this one watcher. s is the changed field's own Editable, so comparing it
     * with the top field's Editable tells which field changed, even when both show the same text.
     * Only the focused field drives a conversion, so writing the result into the other field fires
     * this method again and it returns without doing anything.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String topText = mEditTopValue.getText().toString();
        String bottomText = mEditBottomValue.getText().toString();
        // set the actual count to text view.

        // top count to bottom count
        if (s == mEditTopValue.getText()) {
            if (mEditTopValue.isFocused()) {

                // Nothing to convert when the text equals the snapshot.
                if (mOriTopValue.equals(topText)) {
                    // finish for nothing to recount.
                    return;
                }

                int oriCount = topText.length();
                // Input is capped at 10 characters. An 11th is undone by restoring the snapshot
                // and moving the caret back by the added length: a caret at 11 after one digit is
                // typed onto a 10-digit value gives 11 - (11 - 10) = 10.
                if (10 < oriCount) {
                    int newSelectionStart = mEditTopValue.getSelectionStart() - (oriCount - mOriTopValue.length());
                    mEditTopValue.setText(mOriTopValue);
                    mEditTopValue.setSelection(newSelectionStart);
                } else if (0 < oriCount) {
                    // At most 10 digits always fit in a long. Casting to long drops the fraction,
                    // so 7 * 0.25 = 1.75 shows as 1.
                    double newCount = Long.valueOf(topText) * mRate2;
                    String bottomCount = String.valueOf((long) newCount);
                    // check the count is valid.
                    if (10 < bottomCount.length()) {
                        // A result longer than 10 digits also undoes the input, so neither field
                        // ever holds more than 10 characters.
                        int newSelectionStart = mEditTopValue.getSelectionStart() - (oriCount - mOriTopValue.length());
                        mEditTopValue.setText(mOriTopValue);
                        mEditTopValue.setSelection(newSelectionStart);
                        return;
                    }

                    // Writing into the unfocused bottom field fires this watcher again, and that
                    // call does nothing because the bottom field is not focused.
                    mEditBottomValue.setText(bottomCount);
                    mButtonTopClear.setVisibility(View.VISIBLE);
                    mButtonBottomClear.setVisibility(View.VISIBLE);

                } else {
                    // An emptied field empties its partner and hides both clear buttons.
                    mEditBottomValue.setText("");
                    mButtonTopClear.setVisibility(View.INVISIBLE);
                    mButtonBottomClear.setVisibility(View.INVISIBLE);
                }
            }

        } else { // bottom count to top count
            if (mEditBottomValue.isFocused()) {

                // Mirrors the top branch for edits made in the focused bottom field.
                if (mOriBottomValue.equals(bottomText)) {
                    return;
                }

                // Same 10-character cap and caret rollback as the top field.
                int oriCount = bottomText.length();
                if (10 < oriCount) {
                    int newSelectionStart = mEditBottomValue.getSelectionStart() - (oriCount - mOriBottomValue.length());
                    mEditBottomValue.setText(mOriBottomValue);
                    mEditBottomValue.setSelection(newSelectionStart);
                } else if (0 < oriCount) {
                    // The reverse direction multiplies by mRate1, truncating the result to a whole
                    // number the same way.
                    double newCount = Long.valueOf(bottomText) * mRate1;
                    String topCount = String.valueOf((long) newCount);
                    // check the count is valid.
                    if (10 < topCount.length()) {
                        int newSelectionStart = mEditBottomValue.getSelectionStart() - (oriCount - mOriBottomValue.length());
                        mEditBottomValue.setText(mOriBottomValue);
                        mEditBottomValue.setSelection(newSelectionStart);
                        return;
                    }

                    // The top field is not focused here, so the watcher call this triggers returns
                    // at once.
                    mEditTopValue.setText(topCount);
                    mButtonTopClear.setVisibility(View.VISIBLE);
                    mButtonBottomClear.setVisibility(View.VISIBLE);
                } else {
                    mEditTopValue.setText("");
                    mButtonTopClear.setVisibility(View.INVISIBLE);
                    mButtonBottomClear.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // ====================================================================================================================
    // LISTENER
    // ====================================================================================================================
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onMenuPressed() {

        }

        @Override
        public void onLeftPressed() {
            // The navigation bar's left button follows the same locked close path as the back key.
            if (actLock) {
                return;
            }
            actLock = true;
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void onRightPressed() {

        }
    };

    // ====================================================================================================================
    // DIALOG EVENT LISTENER
    // ====================================================================================================================
    private Dialog.DialogEvent mErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // Every error dialog shown here uses this event, so its left button closes the screen.
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void RightButtonClick() {

        }
    };

    // ====================================================================================================================
    // HANDLER
    // ====================================================================================================================
    private void initHandler() {
        // The Handler is created in onCreate on the main thread, so the service's messages are
        // handled where views may be changed; returning true marks each message as handled.
        mHandler = new Handler(msg -> {
            switch (msg.what) {
                case MESSAGE_GOT_CURRENCY_INFO:
                    // Loading is over, so the progress view is hidden and navigation is unlocked
                    // before the data is read, even if reading then fails.
                    mProgress.setVisibility(View.GONE);
                    actLock = false;
                    try {
                        // The currency is read from DigService's static accessors, not from the
                        // message; a null currency leaves the labels unchanged.
                        Currency currency = DigService.getSelectedCurrency();
                        if (null == currency) {
                            return true;
                        }
                        // get the info needed.
                        String targetDisplayLocal = currency.getDisplayLocal();
                        String targetNameLocal = currency.getNameLocal();
                        String targetDisplay = currency.getDisplay();
                        String targetName = currency.getName();
                        mTargetCode = currency.getCode();
                        mRate1 = currency.getExchangeRate();
                        // Reciprocal of the fetched rate, used for top-to-bottom conversion and
                        // for the first info line.
                        mRate2 = 1 / mRate1;

                        // format date.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                        // The service's currency date is formatted as year/month/day in the device
                        // locale and placed into the update-text resource.
                        mTextViewUpdateDate.setText(String.format(getString(R.string.currency_exchange_update_text), dateFormat.format(DigService.getCurrencyDate())));

                        // set data to view.
                        mTextViewTopUnit.setText(targetDisplayLocal);
                        mTextViewTopArea.setText(targetNameLocal);

                        mTextViewBottomUnit.setText(targetDisplay);
                        mTextViewBottomArea.setText(targetName);

                        // The top labels show the local names and the bottom labels the target
                        // names. The first info line pairs local, mRate2 and target, and the
                        // second pairs target, mRate1 and local, both rates to four decimal
                        // places.
                        mTextViewInfo1.setText(String.format(getString(R.string.currency_exchange_info), targetDisplayLocal, String.format(Locale.getDefault(), "%.4f", mRate2), targetDisplay));
                        mTextViewInfo2.setText(String.format(getString(R.string.currency_exchange_info), targetDisplay, String.format(Locale.getDefault(), "%.4f", mRate1), targetDisplayLocal));

                    } catch (Exception e) {
                        Log.w(TAG, "set currency info to views exception message = " + e.getMessage());
                        e.printStackTrace();
                        // show dialog to tell user get info failed.
                        showDialog(Dialog.DIALOG_TYPE.DG001, mErrorDialogEvent);
                    }
                    break;
                case MESSAGE_GET_CURRENCY_INFO_FAILED:
                    switch (msg.arg1) {
                        case Activity.RESULT_OK:
                            // A failure reported with RESULT_OK and HOME_DATA_EXISTED is handled
                            // as a success by re-posting the success message, which then reads the
                            // data the service already has.
                            if (DigService.HOME_DATA_EXISTED == msg.arg2) {
                                try {
                                    // handle as got currency info.
                                    mHandler.sendEmptyMessage(MESSAGE_GOT_CURRENCY_INFO);
                                } catch (Exception e) {
                                    Log.w(TAG, "Received MESSAGE_GET_CURRENCY_INFO_FAILED exception message = " + e.getMessage());
                                }
                            } else {
                                // Any other data state hides the progress view and shows DG002.
                                mProgress.setVisibility(View.GONE);
                                // show dialog to tell user get info failed.
                                showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                            }
                            break;
                        // Result -2 shows DG001. Other arg1 values are ignored and leave the
                        // progress view showing.
                        case -2:
                            mProgress.setVisibility(View.GONE);
                            // show dialog to tell user get info failed.
                            showDialog(Dialog.DIALOG_TYPE.DG001, mErrorDialogEvent);
                            break;
                    }
                    break;

                case MESSAGE_SET_RECOVERY_VALUE:
                    // Polls every 200 ms while loading is in progress, so restore runs only after
                    // the success or failure handling has hidden the progress view.
                    if (mProgress.getVisibility() == View.VISIBLE) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_SET_RECOVERY_VALUE, 200L);
                        break;
                    }
                    // setRecovery writes into the focused field, and the watcher converts it with
                    // the rates just loaded.
                    setRecovery();
                    break;
            }
            return true;
        }
    );
    }

    // ====================================================================================================================
    // FUNCTION
    // ====================================================================================================================
    private void initView() {
        // Below SDK 28 (Build.VERSION_CODES.P) the language is set here with the display metrics,
        // since attachBaseContext only handles SDK 28 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Utilities.initLanguage(this, displayMetrics);
        }
        setContentView(R.layout.activity_currency_exchange);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.currency_exchange_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_close);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        mTextViewUpdateDate = findViewById(R.id.currency_exchange_update_date);
        mTextViewTopUnit = findViewById(R.id.currency_exchange_top_unit);
        mTextViewTopArea = findViewById(R.id.currency_exchange_top_area);
        mTextViewBottomUnit = findViewById(R.id.currency_exchange_bottom_unit);
        mTextViewBottomArea = findViewById(R.id.currency_exchange_bottom_area);
        mTextViewInfo1 = findViewById(R.id.currency_exchange_info_1);
        mTextViewInfo2 = findViewById(R.id.currency_exchange_info_2);
        mEditTopValue = findViewById(R.id.currency_exchange_top_value);
        mEditBottomValue = findViewById(R.id.currency_exchange_bottom_value);
        mButtonTopClear = findViewById(R.id.currency_exchange_top_clear);
        mButtonBottomClear = findViewById(R.id.currency_exchange_bottom_clear);
        mProgress = findViewById(R.id.progress);
        mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);

        // Shown from the start; it is hidden only by the handler's success or failure paths.
        mProgress.setVisibility(View.VISIBLE);

        mTextViewBottomUnit.setOnClickListener(this);
        mTextViewBottomArea.setOnClickListener(this);
        // The top field gets focus first, so initial typing converts top to bottom and onPause
        // records top focus.
        mEditTopValue.requestFocus();
        // The same watcher serves both fields; afterTextChanged tells them apart by their
        // Editable.
        mEditTopValue.addTextChangedListener(this);
        mEditBottomValue.addTextChangedListener(this);
        mButtonTopClear.setOnClickListener(this);
        mButtonBottomClear.setOnClickListener(this);
    }

    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DigService.ServiceBinder binder = (DigService.ServiceBinder) service;
                mDigService = binder.getService();
                // A fetch is requested only when flagged. Otherwise, for example after returning
                // from the list with the same code, only the navigation lock is released.
                if (isNeedToRefresh) {
                    if (null != mTargetCode) {
                        // The chosen code is pushed before the fetch so the service returns that
                        // currency; while it is null, no code is pushed.
                        mDigService.setSelectedCurrencyCode(mTargetCode);
                    }
                    mDigService.getCurrencyExchangeInfo(mHandler, MESSAGE_GOT_CURRENCY_INFO, MESSAGE_GET_CURRENCY_INFO_FAILED);
                    isNeedToRefresh = false;
                } else {
                    // reset anti touch flag.
                    actLock = false;
                }
            }

            // Unbinds this connection and drops the service reference; the unbind in onPause is
            // wrapped in try because this may already have run.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // release service
                unbindService(this);
                mDigService = null;
            }
        };
    }

    private void setRecovery() {
        try {
            // Returns 0 when no recovery data exists, and 0 falls through to the default case.
            int currencyFocus = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_FOCUS);
            // if no recovery data exist, actual value of currencyFocus is 0, it focus on none.
            switch (currencyFocus) {
                // requestFocus comes before setText, because the watcher converts only for the
                // focused field. The snapshot taken just before still holds the old text, so the
                // change is not skipped.
                case RECOVERY_FOCUS_ON_TOP:
                    String value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_AMOUNT_TOP);
                    mEditTopValue.requestFocus();
                    mEditTopValue.setText(value);
                    mEditTopValue.setSelection(value.length());
                    break;
                case RECOVERY_FOCUS_ON_BOTTOM:
                    value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_AMOUNT_BOTTOM);
                    mEditBottomValue.requestFocus();
                    mEditBottomValue.setText(value);
                    mEditBottomValue.setSelection(value.length());
                    break;
                // With no recorded focus the fields stay as they are.
                default:
                    break;
            }
        } catch (Exception e) {
            // Any read or view failure is only logged, and the fields keep their current text.
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }
    }

    private void showDialog(Dialog.DIALOG_TYPE type, Dialog.DialogEvent event) {
        // Dismisses a dialog that is still showing, so only one dialog is on screen at a time.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // A late service message can arrive after the activity is destroyed, and a dialog cannot
        // be shown for a destroyed activity's window, so none is created then.
        if (!isDestroyed()) {
            mDialog = new Dialog(this);
            mDialog.setDialog(type, event);
            mDialog.show();
        }
    }
}
