/*
 * Shows a checklist of questionnaire items and a free-text comment, and uploads the selection as a
 * JSON error report through a bound DigService. onCreate gets the guide id from the intent extras
 * or, after a recovery, from shared preferences, then builds the views, the handler and the
 * service connection before starting and binding the service. Once connected, the service supplies
 * the questionnaire list, either cached (with its checks cleared) or fetched asynchronously, with
 * the result posted back to the handler. The send button writes the report to a file and hands it
 * to the service, whose reply either shows success and closes the screen two seconds later or
 * shows an error dialog. One actLock flag, checked by the back key, navigation bar, send button
 * and list rows, ignores further input once one of those actions has started.
 */
package jp.co.valrarel.digtaiwan.face.guide;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.data.model.Questionnaire;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Version;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own TextWatcher on the comment field, so every edit re-evaluates whether
 * sending is allowed.
 */
public class ErrorReportActivity extends Activity implements TextWatcher {
    private final String TAG = "Error Report";
    private static final String APP_RECOVERY_ERROR_REPORT_GUIDE_ID = "error_report_guide_id";
    private final int MESSAGE_GOT_QUESTIONNAIRES = 2305;
    private final int MESSAGE_GET_QUESTIONNAIRES_FAILED = 2306;
    private final int MESSAGE_SENT_REPORT = 2307;
    private final int MESSAGE_SEND_REPORT_FAILED = 2308;
    private final int MESSAGE_DISMISS_PROGRESS = 2309;
    /**
     * Holds the locale of the original base context, captured before it is swapped for the one
     * from Utilities.initLanguage; stays null below API 28 or when no language context is
     * returned, and the send handler then falls back to Locale.getDefault().
     */
    private Locale mSystemLocale = null;
    private Progress mProgress = null;
    private QuestionnaireAdapter mQuestionnaireAdapter;
    private EditText mEditTextComment;
    private Button mButtonSend;
    private List<Questionnaire> mQuestionnaireList;
    public static final int FROM_HOME = 1;
    public static final int FROM_EXPLORE = 2;
    private int mFrom = FROM_HOME;
    /**
     * -1 means no guide id is known; onCreate finishes the activity if it is still -1 after
     * reading the extras or preferences.
     */
    private int mId = -1;
    private Handler mHandler;
    private DigService mDigService;
    private ServiceConnection mDigServiceConnection;
    private Dialog mDialog;
    /**
     * Set by the first back, navigation or send action so repeated taps are ignored while
     * finishing or uploading; row taps check it too, and it is cleared only when the service
     * connects with a cached list.
     */
    private boolean actLock = false;

    @Override
    protected void attachBaseContext(Context context) {
        // From API 28 the chosen language is applied by wrapping the base context; below that,
        // initView applies it through the display metrics instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context languageContext = Utilities.initLanguage(context);
            if (null != languageContext) {
                // Read from the incoming context before wrapping, so it reflects that context's
                // locale rather than the wrapped one.
                mSystemLocale = context.getResources().getConfiguration().getLocales().get(0);
                super.attachBaseContext(new ContextWrapper(languageContext));
                return;
            }
        }
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // A missing RECOVERY extra defaults to 0, which takes the default branch and reads the
            // id and origin from the extras.
            int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            // Restored after a recovery: the guide id comes from the saved preferences
            switch (recovery) {
                case 3: {
                    mFrom = FROM_HOME;
                    setRecovery();
                } break;
                case 12: {
                    mFrom = FROM_EXPLORE;
                    setRecovery();
                } break;
                default: {
                    mId = bundle.getInt("com.cctips.digtaiwan.extra.ID", -1);
                    mFrom = bundle.getInt("com.cctips.digtaiwan.extra.FROM", FROM_HOME);
                }
            }
        }
        // Reached with -1 when there is no bundle, no ID extra, or the recovery read failed, so
        // there is no guide to report on.
        if (-1 == mId) {
            finish();
            return;
        }
        initView();
        initHandler();
        initServiceConnection();
        // bindService with flags 0 does not create the service, so it is started first to make
        // sure the connection can be made.
        Intent intent = new Intent(this, DigService.class);
        startService(intent);
        bindService(intent, mDigServiceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the service is no longer running, the screen closes at once with result code 2705 and
        // no transition animation.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onPause() {
        int id = -1;
        // Stores the current guide id under the recovery key so setRecovery can restore it; the
        // write is skipped when the stored value already matches, and a failed read leaves id at
        // -1, so any other id gets written.
        try {
            id = Utilities.getIntFromSharedPreferences(this.getApplicationContext(),
                    "APP_RECOVERY",
                    APP_RECOVERY_ERROR_REPORT_GUIDE_ID);
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if (mId != id) {
            Utilities.setValueToSharedPreferences(this.getApplicationContext(),
                    "APP_RECOVERY",
                    APP_RECOVERY_ERROR_REPORT_GUIDE_ID,
                    mId);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // unbindService can throw, for example when onCreate finished before binding, so the
        // exception is caught and teardown continues.
        try {
            unbindService(mDigServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != mHandler) {
            // Removes a pending two-second dismiss so its finish and transition do not run against
            // a destroyed activity.
            mHandler.removeMessages(MESSAGE_DISMISS_PROGRESS);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back press is always consumed; once locked, repeated presses do nothing
                // instead of reaching the default handling.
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkButtonEnabledStatus();
    }

    private void initView() {
        // The pre-28 language setup runs before setContentView so the inflated layout and its
        // strings use the chosen language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utilities.initLanguage(this, dm);
        }
        setContentView(R.layout.activity_error_report);
        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.error_report_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_back);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        mProgress = findViewById(R.id.progress);
        // Progress starts visible in the in-progress state and stays until the questionnaire list
        // is available.
        mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
        mProgress.setVisibility(View.VISIBLE);

        mQuestionnaireAdapter = new QuestionnaireAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                this, RecyclerView.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.error_report_questionnaire);
        recyclerView.setAdapter(mQuestionnaireAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        mEditTextComment = findViewById(R.id.error_report_comment_edit);
        mEditTextComment.addTextChangedListener(this);
        mButtonSend = findViewById(R.id.error_report_send);
        // Locks the screen and the comment field, then builds the report; any missing piece (no
        // form id, no main database version) or a JSON or file error becomes
        // MESSAGE_SEND_REPORT_FAILED, the same handler path as an upload failure.
        mButtonSend.setOnClickListener(v -> {
            if (actLock) {
                return;
            }
            actLock = true;
            mEditTextComment.setEnabled(false);
            try {
                String formID = DigService.getQuestionnaireId();
                if (null == formID) {
                    throw new IllegalArgumentException();
                }
                // The language code is looked up in the service's language map; if the map returns
                // "zh", the lowercase country is appended, so a zh-TW locale becomes "zhtw". A
                // null lookup leaves systemLanguage null, and JSONObject.put with a null value
                // stores no key.
                String systemLanguage = null;
                if (null == mSystemLocale) {
                    systemLanguage = mDigService.getLanguageMap()
                            .get(Locale.getDefault().getLanguage());
                    if (Locale.CHINESE.getLanguage().equals(systemLanguage)) {
                        systemLanguage = systemLanguage + Locale.getDefault()
                                .getCountry()
                                .toLowerCase();
                    }
                } else {
                    systemLanguage = mDigService.getLanguageMap().get(mSystemLocale.getLanguage());
                    if (Locale.CHINESE.getLanguage().equals(systemLanguage)) {
                        systemLanguage = systemLanguage + mSystemLocale.getCountry().toLowerCase();
                    }
                }
                // Only the "main" database entry is consulted; a null or empty map, a missing
                // entry or a null version all abort the send.
                Version version = null;
                HashMap<String, Database> databases = DigService.getDBInfo();
                if (null != databases && databases.size() > 0) {
                    Database db = databases.get("main");
                    if (null != db) {
                        version = db.getDB(getApplicationContext())
                                .getVersion("main");
                    }
                }
                if (null == version) {
                    throw new IllegalArgumentException();
                }
                String device = Build.MANUFACTURER + " " + Build.MODEL;
                // Falls back to "0.0.0" if the package lookup throws.
                String appVersion = "0.0.0";
                try {
                    appVersion = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
                } catch (Exception e) {
                    Log.w(TAG, "Get version name exception message = " + e.getMessage());
                }
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Only checked items contribute their codes; with none checked the report carries
                // an empty codes array.
                for (Questionnaire questionnaire : mQuestionnaireList) {
                    if (questionnaire.isChecked()) {
                        jsonArray.put(questionnaire.getCode());
                    }
                }
                jsonObject.put("codes", jsonArray);
                // Whole seconds since the epoch, truncated by integer division, e.g. 12345 ms
                // becomes 12.
                jsonObject.put("date",
                        System.currentTimeMillis() / 1000);
                jsonObject.put("device", device);
                jsonObject.put("formID", formID);
                jsonObject.put("guideID",
                        mId);
                jsonObject.put("appLanguage",
                        mDigService.getLanguage(mDigService.getLanguage()));
                jsonObject.put("systemLanguage", systemLanguage);
                jsonObject.put("message",
                        mEditTextComment.getText().toString());
                jsonObject.put("platform", "Android");
                jsonObject.put("appVersion", appVersion);
                jsonObject.put("dbVersion", version.getValue());
                jsonObject.put("deviceVersion", Build.VERSION.RELEASE);
                // Written to report.json in the app's private files directory; the service uploads
                // that file and replies to mHandler with MESSAGE_SENT_REPORT or
                // MESSAGE_SEND_REPORT_FAILED.
                File file = new File(getFilesDir(), "report.json");
                Utilities.saveStringToFile(file, jsonObject.toString());
                mDigService.uploadFeedback(mHandler, file,
                        MESSAGE_SENT_REPORT,
                        MESSAGE_SEND_REPORT_FAILED);
                // Progress is shown only after the upload has been handed off, and it stays
                // visible until the reply arrives.
                mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
                mProgress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.w(TAG, "Send error report exception message = " + e.getMessage());
                mHandler.sendEmptyMessage(MESSAGE_SEND_REPORT_FAILED);
            }
        });
    }

    private void initHandler() {
        // Created on the main thread in onCreate, so service replies and the delayed dismiss are
        // all handled on the UI thread; returning true marks each message consumed.
        mHandler = new Handler(message -> {
            switch (message.what) {
                // A failed fetch falls through too: the service has then read its stored copy, if
                // there is one.
                case MESSAGE_GET_QUESTIONNAIRES_FAILED:
                case MESSAGE_GOT_QUESTIONNAIRES: {
                    // Even after a fetch the list can still be null, which leaves the adapter
                    // empty and makes the send button depend on the comment alone.
                    mQuestionnaireList = mDigService.getQuestionnaires();
                    if (null != mQuestionnaireList) {
                        mQuestionnaireAdapter.setData(mQuestionnaireList);
                    }
                    mProgress.setVisibility(View.GONE);
                } break;
                case MESSAGE_SENT_REPORT: {
                    mProgress.setProgressType(Progress.TYPE_PROGRESS_SUCCESS);
                    try {
                        // Leaves the success indicator on screen for 2000 ms before
                        // MESSAGE_DISMISS_PROGRESS closes the activity; onDestroy removes this
                        // message if the activity goes first.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_PROGRESS, 2000);
                    } catch (Exception e) {
                        Log.w(TAG, "Received MESSAGE_SENT_REPORT exception message = " + e.getMessage());
                    }
                } break;
                case MESSAGE_SEND_REPORT_FAILED: {
                    mProgress.setVisibility(View.GONE);
                    // The dialog's left button finishes the activity; its right button does
                    // nothing.
                    showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                    break;
                }
                case MESSAGE_DISMISS_PROGRESS: {
                    mProgress.setVisibility(View.GONE);
                    finish();
                    overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                } break;
            }
            return true;
        });
    }

    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast relies on DigService returning its own ServiceBinder from onBind.
                DigService.ServiceBinder binder = (DigService.ServiceBinder) iBinder;
                mDigService = binder.getService();
                mQuestionnaireList = mDigService.getQuestionnaires();
                // With no cached list, progress stays up until the handler receives
                // MESSAGE_GOT_QUESTIONNAIRES or the failure message.
                if (null == mQuestionnaireList) {
                    mDigService.getQuestionnaireInfo(mHandler,
                            MESSAGE_GOT_QUESTIONNAIRES, MESSAGE_GET_QUESTIONNAIRES_FAILED);
                } else {
                    // A cached list may still carry checks from an earlier report, so they are
                    // cleared and each report starts with nothing selected.
                    for (Questionnaire questionnaire : mQuestionnaireList) {
                        if (questionnaire.isChecked()) {
                            questionnaire.setChecked(false);
                        }
                    }
                    mQuestionnaireAdapter.setData(mQuestionnaireList);
                    mProgress.setVisibility(View.GONE);
                    actLock = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Drops the binding and clears mDigService.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    /**
     * setData receives the same list object as mQuestionnaireList, so toggling an item here
     * changes what checkButtonEnabledStatus and the send handler see.
     */
    private class QuestionnaireAdapter extends RecyclerView.Adapter<QuestionnaireAdapter.QuestionnaireHolder> {
        private List<Questionnaire> mData;

        @Override
        public QuestionnaireHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new QuestionnaireHolder(
                    (ConstraintLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_questionnaire, parent, false));
        }

        @Override
        public void onBindViewHolder(QuestionnaireHolder holder, int position) {
            Questionnaire questionnaire = mData.get(position);
            holder.text.setText(questionnaire.getDescription());
            holder.checkBox.setChecked(questionnaire.isChecked());
            // The checkbox and the whole row both carry the item as a tag and toggle it the same
            // way: the model is flipped first and notifyDataSetChanged redraws every row from it,
            // so a recycled holder always acts on the item it was last bound to.
            holder.checkBox.setTag(questionnaire);
            holder.checkBox.setOnClickListener(view -> {
                if (actLock) {
                    return;
                }
                Questionnaire tapped = (Questionnaire) view.getTag();
                tapped.setChecked(!tapped.isChecked());
                notifyDataSetChanged();
                checkButtonEnabledStatus();
            });
            holder.view.setTag(questionnaire);
            holder.view.setOnClickListener(view -> {
                if (actLock) {
                    return;
                }
                Questionnaire tapped = (Questionnaire) view.getTag();
                tapped.setChecked(!tapped.isChecked());
                notifyDataSetChanged();
                checkButtonEnabledStatus();
            });
        }

        @Override
        public int getItemCount() {
            // Zero until setData is called with a non-null list.
            return null == mData ? 0 : mData.size();
        }

        public void setData(List<Questionnaire> data) {
            mData = data;
            notifyDataSetChanged();
        }

        class QuestionnaireHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private CheckBox checkBox;
            private TextView text;

            QuestionnaireHolder(ConstraintLayout layout) {
                super(layout);
                view = layout;
                checkBox = layout.findViewById(R.id.questionnaire_item_checkbox);
                text = layout.findViewById(R.id.questionnaire_item_text);
            }
        }
    }

    /**
     * If the read throws, mId stays -1 and onCreate finishes the activity.
     */
    private void setRecovery() {
        try {
            mId = Utilities.getIntFromSharedPreferences(this.getApplicationContext(),
                    "APP_RECOVERY",
                    APP_RECOVERY_ERROR_REPORT_GUIDE_ID);
        } catch (Exception e) {
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }
    }

    /**
     * Send is enabled when the comment has any text or at least one item is checked; e.g. an empty
     * comment with one checked item enables it, and clearing that check disables it again.
     */
    private void checkButtonEnabledStatus() {
        if (mEditTextComment.getText().toString().length() > 0) {
            mButtonSend.setEnabled(true);
        } else if (null != mQuestionnaireList) {
            for (Questionnaire questionnaire : mQuestionnaireList) {
                if (questionnaire.isChecked()) {
                    mButtonSend.setEnabled(true);
                    return;
                }
            }
            mButtonSend.setEnabled(false);
        } else {
            // The questionnaire fetch failed, so only the comment counts.
            mButtonSend.setEnabled(false);
        }
    }

    /**
     * The left button behaves like the back key, including the lock; the right and menu callbacks
     * do nothing.
     */
    private NavigationBar.NavigationBarListener mNavigationBarListener =
            new NavigationBar.NavigationBarListener() {
                @Override
                public void onLeftPressed() {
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

                @Override
                public void onMenuPressed() {

                }
            };

    /**
     * Dismisses any earlier dialog that is still showing so only one is visible, and creates none
     * once the activity is destroyed, because the dialog could not attach to its window then.
     */
    private void showDialog(Dialog.DIALOG_TYPE type, Dialog.DialogEvent event) {
        if (null != mDialog) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        if (!isDestroyed()) {
            mDialog = new Dialog(this);
            mDialog.setDialog(type, event);
            mDialog.show();
        }
    }

    private Dialog.DialogEvent mErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void RightButtonClick() {

        }
    };
}
