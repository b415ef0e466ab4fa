/*
 * Collects a feedback email and comment, builds a JSON report and hands it to the bound DigService
 * for upload, then shows progress and closes on success or shows an error dialog on failure.
 * onCreate builds the views, the main-thread Handler and the service connection, then starts and
 * binds DigService. The click listener, the Handler and the service callbacks share mHandler,
 * mDigService and the actLock flag. onPause saves the typed text under "APP_RECOVERY", and
 * onCreate refills the fields only when the launching intent's recovery extra is 20, the same
 * value onResume writes to "APP_SETTINGS".
 */
package jp.co.valrarel.digtaiwan.face.user;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Version;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

import org.json.JSONObject;

public class FeedbackActivity extends Activity implements TextWatcher
{
    /**
     * Log tag passed to the project's Log wrapper.
     */
    private final String TAG = "Feedback";

    /**
     * SharedPreferences keys in the "APP_RECOVERY" file, written by onPause and read back by
     * setRecovery.
     */
    private final String APP_RECOVERY_FEEDBACK_EMAIL = "feedback_email";
    private final String APP_RECOVERY_FEEDBACK_COMMENT = "feedback_comment";

    /**
     * Message codes handled by the Handler built in initHandler; the first two are also passed to
     * DigService.uploadFeedback as the success and failure codes.
     */
    private final int MESSAGE_SENT_FEEDBACK = 0x901;
    private final int MESSAGE_SEND_FEEDBACK_FAILED = 0x902;
    private final int MESSAGE_DISMISS_PROGRESS = 0x903;

    /**
     * Locale of the incoming base context, captured before it is wrapped; stays null below API 28
     * or when Utilities.initLanguage returns null, and the send handler then falls back to
     * Locale.getDefault().
     */
    private Locale mSystemLocale = null;
    private Progress mProgress;

    private EditText    mEditTextEmail;
    private EditText    mEditTextComment;
    private Button      mButtonSend;

    private Handler mHandler;
    private ServiceConnection mDigServiceConnection;

    private DigService mDigService;

    /**
     * Set by the first back press, navigation back or send tap, and not cleared anywhere in this
     * class, so every later one of these actions is ignored.
     */
    private boolean actLock = false;

    private Dialog mDialog;


    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onLeftPressed() {
            // Same guard as the back key, so a back tap and a back key press cannot both finish
            // the activity.
            if(actLock)  return;
            else         actLock = true;
            FeedbackActivity.this.finish();
            FeedbackActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void onRightPressed() {

        }

        @Override
        public void onMenuPressed() {

        }
    };

    @Override
    public void afterTextChanged(Editable s)
    {
        // Re-checks the send button after every edit of either field, including setText calls made
        // by setRecovery.
        checkButtonEnabledStatus();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }


    protected void attachBaseContext(Context newBase)
    {
        // From API 28 on, the language is applied by wrapping the base context here; below that,
        // initView applies it with display metrics instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Context ctx = Utilities.initLanguage(newBase);
            if(ctx != null)
            {
                // Read from newBase rather than ctx, so it holds the incoming locale and not the
                // one initLanguage applied.
                mSystemLocale = newBase.getResources().getConfiguration().getLocales().get(0);
                super.attachBaseContext(new ContextWrapper(ctx));
            }
            else
            {
                super.attachBaseContext(newBase);
            }
        }
        else
        {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initView must run first: setRecovery writes into the EditTexts it looks up.
        initView();
        initHandler();
        initServiceConnection();

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);

            // Restores the saved text only for this recovery value; setText fires
            // afterTextChanged, so the send button state follows the restored text.
            if (recovery == 20){
                setRecovery();
            }
        }

        // startService creates the service, because bindService is called with flags 0 and so does
        // not create it.
        Intent service = new Intent(this, DigService.class);
        startService(service);
        bindService(service, mDigServiceConnection, 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Without a running DigService the screen closes at once with result code 2705 and no
        // transition animation.
        if(!DigService.isRunning()){
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
        }else{
            int intRecovery = 0;

            try{
                intRecovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
            }catch (Exception e){
                Log.w(TAG, "Exception message = " + e.getMessage());
            }

            // Records 20 as the current recovery marker, writing only when the stored value
            // differs.
            if (20 != intRecovery){
                Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 20);
            }
        }

    }

    protected void onPause(){

        // Each field is compared with its stored copy and written only when it changed; a failed
        // read leaves the empty string, so any non-empty text is then written.
        String strEmail = "";
        String strComment = "";

        try{
            strEmail =  Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_FEEDBACK_EMAIL);
        }catch (Exception e){
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if (mEditTextEmail != null &&
                !mEditTextEmail.getText().toString().equals(strEmail)){
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_FEEDBACK_EMAIL, mEditTextEmail.getText().toString());
        }

        try{
            strComment =  Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_FEEDBACK_COMMENT);
        }catch (Exception e){
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if (mEditTextComment != null &&
                !mEditTextComment.getText().toString().equals(strComment)){
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_FEEDBACK_COMMENT, mEditTextComment.getText().toString());
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding a connection that is no longer bound throws IllegalArgumentException;
        // onServiceDisconnected already unbinds, which this catch tolerates.
        try
        {
            unbindService(mDigServiceConnection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Drops pending success and dismiss messages so a delayed MESSAGE_DISMISS_PROGRESS cannot
        // finish or touch views after destruction.
        if(mHandler != null)
        {
            mHandler.removeMessages(MESSAGE_SENT_FEEDBACK);
            mHandler.removeMessages(MESSAGE_DISMISS_PROGRESS);
            mHandler = null;
        }

        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Consumes the back key in both branches so the default handling never runs.
            if(actLock)  return true;
            else         actLock = true;
            FeedbackActivity.this.finish();
            FeedbackActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initView()
    {
        // Below API 28 the language is applied to this activity through display metrics, before
        // the layout is inflated so its strings use it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Utilities.initLanguage(this, metrics);
        }

        setContentView(R.layout.activity_feedback);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.feedback_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_back);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        mProgress = findViewById(R.id.progress);

        mEditTextEmail = findViewById(R.id.feedback_email_edit);
        mEditTextEmail.addTextChangedListener(this);

        mEditTextComment = findViewById(R.id.feedback_comment_edit);
        mEditTextComment.addTextChangedListener(this);

        mButtonSend = findViewById(R.id.feedback_send);
        mButtonSend.setOnClickListener(v ->
        {
            // Blocks repeat taps while a send is in flight; the fields are also disabled so the
            // submitted text cannot change.
            if(actLock){
                return;
            }else {
                actLock = true;
            }

            mEditTextEmail.setEnabled(false);
            mEditTextComment.setEnabled(false);

            try
            {
                String strSystemLanguage;

                // Maps the language code through the service's language map; when the mapped value
                // is "zh", the lower-cased country is appended, so a zh_TW locale gives "zhtw".
                if(mSystemLocale == null)
                {
                    // If mDigService is still null because binding has not finished, this throws
                    // and the catch below reports failure.
                    strSystemLanguage = mDigService.getLanguageMap().get(Locale.getDefault().getLanguage());
                    if(Locale.CHINESE.getLanguage().equals(strSystemLanguage))
                    {
                        strSystemLanguage += Locale.getDefault().getCountry().toLowerCase();
                    }
                }
                else
                {
                    strSystemLanguage = mDigService.getLanguageMap().get(mSystemLocale.getLanguage());
                    if(Locale.CHINESE.getLanguage().equals(strSystemLanguage))
                    {
                        strSystemLanguage += mSystemLocale.getCountry().toLowerCase();
                    }
                }

                Version version = null;

                HashMap<String, Database> dbInfo = DigService.getDBInfo();

                // The database version is read from the "main" entry only; with no DB info, no
                // entry, or a null version, the IllegalArgumentException below routes to the
                // failure path.
                if(dbInfo != null && dbInfo.size() > 0)
                {
                    Database database = dbInfo.get("main");
                    if(database != null) version = database.getDB(getApplicationContext()).getVersion("main");
                }

                if(version == null) throw new IllegalArgumentException();

                String strDevice = Build.MANUFACTURER + " " + Build.MODEL;
                // Fallback reported if the package lookup throws.
                String strAppVersion = "0.0.0";

                try
                {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    strAppVersion = pi.versionName;
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Get version name exception message = " + e.getMessage());
                }

                JSONObject jo = new JSONObject();
                // Seconds since the epoch; integer division drops the milliseconds, so
                // 1700000000999 becomes 1700000000.
                jo.put("date", (System.currentTimeMillis() / 1000));
                jo.put("device", strDevice);
                jo.put("email", mEditTextEmail.getText().toString());
                jo.put("appLanguage", mDigService.getLanguage(mDigService.getLanguage()));
                jo.put("systemLanguage", strSystemLanguage);
                jo.put("message",  mEditTextComment.getText().toString());
                jo.put("platform", "Android");
                jo.put("source", "feedback");
                jo.put("appVersion", strAppVersion);
                jo.put("dbVersion", version.getValue());
                jo.put("deviceVersion", Build.VERSION.RELEASE);

                // Written to the app's internal files directory as report.json, replacing the file
                // from any earlier send.
                File report = new File(getFilesDir(), "report.json");
                Utilities.saveStringToFile(report, jo.toString());

                // The service receives mHandler together with the success and failure codes that
                // the Handler from initHandler handles.
                mDigService.uploadFeedback(mHandler, report, MESSAGE_SENT_FEEDBACK, MESSAGE_SEND_FEEDBACK_FAILED);

                mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
                mProgress.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "Send feedback exception message = " + e.getMessage());
                // Any failure in building or handing off the report ends in the same error dialog
                // as a failed upload.
                mHandler.sendEmptyMessage(MESSAGE_SEND_FEEDBACK_FAILED);
            }

        });
    }

    private void initHandler()
    {
        // Created on the thread running onCreate, so messages are handled on the main thread;
        // returning true marks each message handled.
        mHandler = new Handler(msg ->
        {
            switch(msg.what)
            {
                case MESSAGE_SENT_FEEDBACK:
                    mProgress.setProgressType(Progress.TYPE_PROGRESS_SUCCESS);
                    try {
                        // Leaves the success state visible for 2000 ms before
                        // MESSAGE_DISMISS_PROGRESS hides it and closes the screen.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_PROGRESS, 2000);
                    }catch (Exception e){
                        Log.w(TAG, "Received MESSAGE_SENT_FEEDBACK exception message = " + e.getMessage());
                    }
                    break;

                case MESSAGE_SEND_FEEDBACK_FAILED:
                    mProgress.setVisibility(View.GONE);
                    // Error dialog DG002; its left button closes this screen.
                    showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                    break;

                case MESSAGE_DISMISS_PROGRESS:
                    mProgress.setVisibility(View.GONE);
                    FeedbackActivity.this.finish();
                    FeedbackActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                    break;

                default:
                    break;
            }

            return true;
        });
    }

    private void initServiceConnection()
    {
        mDigServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                DigService.ServiceBinder serviceBinder = (DigService.ServiceBinder)binder;
                mDigService = serviceBinder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Also unbinds here, so the unbindService in onDestroy then throws and is caught.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    private void checkButtonEnabledStatus()
    {
        // Send is enabled only when both fields contain at least one character.
        if(mEditTextEmail.getText().toString().length() > 0 && mEditTextComment.getText().toString().length() > 0)
        {
            mButtonSend.setEnabled(true);
        }
        else
        {
            mButtonSend.setEnabled(false);
        }
    }

    /**
     * Each field is read in its own try, so a failed email read still lets the comment be
     * restored.
     */
    private void setRecovery(){
        try{
            mEditTextEmail.setText(Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_FEEDBACK_EMAIL));
        }catch (Exception e){
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }

        try{
            mEditTextComment.setText(Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_FEEDBACK_COMMENT));
        }catch (Exception e){
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }
    }

    private void showDialog(Dialog.DIALOG_TYPE type, Dialog.DialogEvent event){

        // Only one dialog is kept: a showing one is dismissed before a new one is created.
        if(null != mDialog && mDialog.isShowing()){
            mDialog.dismiss();
        }

        // Skips showing when the Handler delivers a failure after the activity is destroyed.
        if(this.isDestroyed()){
            return;
        }else{
            mDialog = new Dialog(this);
            mDialog.setDialog(type, event);
            mDialog.show();
        }

    }

    /* DIALOG LISTENER */
    private Dialog.DialogEvent mErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // The left button of the error dialog closes the feedback screen; the right button
            // does nothing.
            FeedbackActivity.this.finish();
            FeedbackActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void RightButtonClick() {

        }
    };
}
