/*
 * Runs the splash screen and drives app startup through one main-thread Handler: it starts and
 * binds DigService, then steps through the service's replies for database info, media cache info,
 * home data and an optional statistics upload, and finally opens one of five tab activities for a
 * result. Media files download on a background thread while a repeating progress message polls
 * their status and the database progress to update the bar. The handler must exist before the
 * service connects, because the connection callback and every service request post to it. Result
 * codes from the tab screens restore, reset, exit or switch tabs, and each path re-enters the same
 * chain or the launcher.
 */
package jp.co.valrarel.digtaiwan;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.data.model.DownloadInfo;
import jp.co.valrarel.digtaiwan.data.model.InfoButton;
import jp.co.valrarel.digtaiwan.data.model.InfoCarousel;
import jp.co.valrarel.digtaiwan.data.model.Progress;
import jp.co.valrarel.digtaiwan.face.explore.ExploreActivity;
import jp.co.valrarel.digtaiwan.face.home.HomeActivity;
import jp.co.valrarel.digtaiwan.face.shop.ShopActivity;
import jp.co.valrarel.digtaiwan.face.traffic.TrafficActivity;
import jp.co.valrarel.digtaiwan.face.user.UserActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Version;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.DownloadProgress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen of the entire application, the main purpose is to display the start screen, and it is 
 * responsible for all the key work of the entire application operation, download files, loading data tables, 
 * start time statistics and other functions
 */
public class Manager extends Activity {

    /**
     * Tag passed to every log call in this activity.
     */
    private final String TAG = "Manager";

    /**
     * Message "what" codes handled in initHandler; these two end the activity or cancel a pending
     * end.
     */
    private final int MESSAGE_FINISH = 0x0901;
    private final int MESSAGE_CANCEL_FINISH = 0x0902;

    /**
     * Each GOT/FAILED pair is handed, with mHandler, to one DigService request method, and
     * handleMessage branches on whichever arrives.
     */
    private final int MESSAGE_GOT_DB_INFO = 0x0903;
    private final int MESSAGE_GET_DB_INFO_FAILED = 0x0904;

    private final int MESSAGE_GOT_CACHE_INFO = 0x0905;
    private final int MESSAGE_GET_CACHE_INFO_FAILED = 0x0906;

    private final int MESSAGE_GOT_HOME_INFO = 0x0907;
    private final int MESSAGE_GET_HOME_INFO_FAILED = 0x0908;

    /**
     * Result of the statistics upload; both codes lead to the next activity.
     */
    private final int MESSAGE_UPLOADED_STATISTICS = 0x0909;
    private final int MESSAGE_UPLOAD_STATISTICS_FAILED = 0x090A;

    /**
     * Repeating poll of download progress; arg1 carries the total item count across repeats.
     */
    private final int MESSAGE_DOWNLOADING_PROGRESS = 0x090B;

    /**
     * Opens the selected tab with fade animations.
     */
    private final int MESSAGE_NEXT_ACTIVITY = 0x090C;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; handler cases call it
     * without a null check.
     */
    private DigService mDigService;
    private ServiceConnection mDigServiceConnection;

    private Dialog mDialog;
    private DownloadProgress mProgress;
    /**
     * Created in initHandler on the main thread and set to null in onDestroy.
     */
    private Handler mHandler = null;
    private TextView mTextViewDownloading;
    private TextView mTextViewProgress;
    /**
     * Databases reported by the service; an entry whose path is non-null counts as finished in the
     * progress count.
     */
    private HashMap<String, Database> mDatabaseMap;

    /**
     * List of downloaded files
     */
    List<DownloadInfo> mDownloadList = null;
    /**
     * Save the system default language
     */
    private Locale mSystemLocale = null;
    /**
     * Restore value
     */
    private int mRecovery = 0;
    /**
     * Selected TAB (2708 is the home tab)
     */
    private int mSelectedTab = 2708;
    /**
     * Set once a tab screen has been started, so a new intent during the splash lets it carry on
     */
    private boolean mStarted = false;

    /**
     * Be sure to obtain access right when MARSHMALLOW or above since there's return code check
     */
    public static boolean isLaterCheckingPermission = false;

    /**
     * Error dialog interface event
     */
    private Dialog.DialogEvent mErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // The only button on the error dialogs ends the activity, and onDestroy then ends the
            // process.
            mHandler.sendEmptyMessage(MESSAGE_FINISH);
        }

        // Right button does nothing for error dialogs.
        @Override
        public void RightButtonClick() {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * Reset the data, when MARSHMALLOW or above, if the access right is not set, then when back from
         * Permission Settings, it cannot obtain required access right
         */
        isLaterCheckingPermission = false;
        // Order matters: the handler must exist before the connection posts to it, and the splash
        // views must exist before any handler case touches them.
        initHandler();
        initSplashView();
        initServiceConnection();
        Intent i = new Intent(this, DigService.class);
        // startService keeps the service alive after onPause unbinds; bindService with flags 0
        // does not create it by itself, and onServiceConnected starts the data chain.
        startService(i);
        bindService(i, mDigServiceConnection, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-reads the recovery value each time the activity is brought back; if the read throws,
        // the previous value stays.
        super.onNewIntent(intent);
        try {
            mRecovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        }
        catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        /**
         * Start Up in second time
         */
        if (DigService.isRunning()) {
            // If the service runs but no tab has been launched yet, nothing is done and the
            // running chain carries on.
            if (mStarted) {
                startNextActivity(0, 0);
            }
        }
        // Slow network, not yet connected
        else {
            // Service not running: show the splash without progress widgets and restart the
            // service so the whole chain runs again.
            findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
            mTextViewDownloading.setVisibility(View.INVISIBLE);
            mTextViewProgress.setVisibility(View.INVISIBLE);
            Intent i = new Intent(this, DigService.class);
            startService(i);
            bindService(i, mDigServiceConnection, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unbinds on every pause; unbinding when not bound throws, which is caught here.
        // mDigService is not cleared here.
        try {
            // Disconnect service
            unbindService(mDigServiceConnection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending finish, cancel and progress messages so none run after this point; other
        // message codes are not removed.
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_FINISH);
            mHandler.removeMessages(MESSAGE_CANCEL_FINISH);
            mHandler.removeMessages(MESSAGE_DOWNLOADING_PROGRESS);
            mHandler = null;
        }
        // Ends the whole process, so the next launch starts with fresh static state such as
        // isLaterCheckingPermission and the shop data.
        Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is used; every tab is launched with request code 0.
        switch (resultCode) {
            // Restore from suspended state to destroyed state
            case 2705:
                // Service has been unbinded
                if (null == mDigService || !DigService.isRunning()) {
                    // Service gone: show the splash again and restart the service, which reruns
                    // the startup chain from database info; if starting fails, the activity
                    // closes.
                    findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.INVISIBLE);
                    mTextViewDownloading.setVisibility(View.INVISIBLE);
                    mTextViewProgress.setVisibility(View.INVISIBLE);
                    try {
                        Intent service = new Intent(this, DigService.class);
                        startService(service);
                        bindService(service, mDigServiceConnection, 0);
                    }
                    catch (Exception e) {
                        Log.w(TAG, "ACTIVITY_RESULT_RESTORE start service exception message = " + e.getMessage());
                        this.finish();
                    }
                } else {
                    // Service still running: reopen the current tab with no animation.
                    startNextActivity(0, 0);
                }
                break;
            // Exit
            case 2706:
                // Exit: ends the activity, and onDestroy then ends the process.
                mHandler.sendEmptyMessage(MESSAGE_FINISH);
                break;
            // Reset
            case 2707: {
                // Reset: back to the home tab and a rebuilt splash screen, then a new bind that
                // reruns the full chain.
                mSelectedTab = 2708;

                // setContentView runs again, so the progress and text view fields now point to the
                // new views.
                initSplashView();

                Intent service = new Intent(this, DigService.class);
                startService(service);
                bindService(service, mDigServiceConnection, 0);

                ShopActivity.clearData();
                break;
            }
            // Tab selected: home, explore, shop, traffic, user
            case 2708:
            case 2709:
            case 2710:
            case 2711:
            case 2712:
                // The result code itself is the tab id; for example 2709 picks ExploreActivity,
                // and the region id passed on defaults to -1 when no data or extra is present.
                mSelectedTab = resultCode;
                int regionid = -1;
                if (null != data) {
                    regionid = data.getIntExtra("com.cctips.digtaiwan.extra.ID", -1);
                }
                findViewById(R.id.splash_layout).setVisibility(View.GONE);
                // Animations 0 and 0 pass the -1 check in startNextActivity, so the switch happens
                // with no animation.
                startNextActivity(0, 0, regionid);
                break;
            default:
                // Any other result, such as a plain back press, ends the activity after 1000 ms
                // unless a MESSAGE_CANCEL_FINISH removes it first.
                mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH, 1000);
                findViewById(R.id.splash_layout).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 28 the app language is applied here by wrapping the base context; lower
        // versions apply it in initSplashView instead.
        if (Build.VERSION.SDK_INT >= 28) {
            Context context = Utilities.initLanguage(newBase);
            if (null != context) {
                // The system locale is kept only on this path, so mSystemLocale stays null below
                // API 28 or when initLanguage returns null.
                mSystemLocale = newBase.getResources().getConfiguration().getLocales().get(0);
                super.attachBaseContext(new ContextWrapper(context));
            } else {
                super.attachBaseContext(newBase);
            }
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission in the result is checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                // A location denial on M or later is stored once as denied_location, so
                // checkPermission stops asking afterwards.
                if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean denied = false;
                        try {
                            denied = Utilities.getBooleanFromSharedPreferences(
                                    getApplicationContext(),
                                    "APP_SETTINGS",
                                    "denied_location");
                        }
                        catch (Exception e) {
                            Log.w(TAG, "Exception message = " + e.getMessage());
                        }
                        if (!denied) {
                            Utilities.setValueToSharedPreferences(getApplicationContext(),
                                    "APP_SETTINGS",
                                    "denied_location",
                                    true);
                        }
                    }
                }
            }
        }
        // Always retries the launch; with the flag set or permission granted, checkPermission now
        // returns true, while an empty result leaves the flag unset, so the next pass asks again.
        mHandler.sendEmptyMessage(MESSAGE_NEXT_ACTIVITY);
    }

    /**
     * Display start screen
     */
    private void initSplashView() {
        // Below API 28 the language is applied here, because attachBaseContext only handles API 28
        // and later.
        if (Build.VERSION.SDK_INT < 28) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Utilities.initLanguage(this, metrics);
        }

        // Replaces the whole content view, so the view fields below must be looked up again on
        // every call.
        setContentView(R.layout.splash);

        mProgress = findViewById(R.id.splash_progress);
        mTextViewDownloading = findViewById(R.id.splash_downloading);
        mTextViewProgress = findViewById(R.id.splash_progress_value);

        // Fallback shown if the package version name cannot be read.
        String versionStr = "0.0.0";
        try {
            versionStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            Log.w(TAG, "Get version name exception message = " + e.getMessage());
        }
        // Footer text: the company name string, a separator, then the version formatted into the
        // version string.
        String info = getString(R.string.splash_company_name_text) + " | " + String.format(getString(R.string.splash_version_text), versionStr);
        TextView textView = findViewById(R.id.splash_info);
        textView.setText(info);
    }

    private void initHandler() {
        // Built without a Looper argument, so it uses the thread that calls initHandler (the main
        // thread from onCreate), and every case may touch views.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every case ends by returning true, so no message reaches a default handler.
                switch (msg.what) {
                    // Completed and end all processing
                    case MESSAGE_FINISH: {
                        finish();
                        break;
                    }
                    // Cancel end state
                    case MESSAGE_CANCEL_FINISH: {
                        mHandler.removeMessages(MESSAGE_FINISH);
                        break;
                    }
                    // Got database, processing database download
                    case MESSAGE_GOT_DB_INFO: {
                            // Database info received: next request the media cache list.
                            mDigService.getCacheInfo(mHandler,
                                    MESSAGE_GOT_CACHE_INFO,
                                    MESSAGE_GET_CACHE_INFO_FAILED);
                        break;
                    }
                    // Get database failed
                    case MESSAGE_GET_DB_INFO_FAILED: {
                        // arg1 -1 with existing home data skips the media download and goes
                        // straight to home info; -1 without it shows DG002, -2 shows DG001, and
                        // any other value does nothing.
                        switch (msg.arg1) {
                            // Success
                            case -1: {
                                if (DigService.HOME_DATA_EXISTED == msg.arg2) {
                                    mDigService.getHomeInfo(mHandler,
                                            MESSAGE_GOT_HOME_INFO,
                                            MESSAGE_GET_HOME_INFO_FAILED);
                                }
                                else {
                                    showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                                }
                            }
                            break;
                            // Failure
                            case -2: {
                                showDialog(Dialog.DIALOG_TYPE.DG001, mErrorDialogEvent);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    // Get multimedia file information
                    case MESSAGE_GOT_CACHE_INFO: {
                        try {
                            // msg.obj must be a list of DownloadInfo; a null list makes size()
                            // throw, which shows DG001 and starts no download thread.
                            mDownloadList = (List<DownloadInfo>) msg.obj;
                            mProgress.setVisibility(View.VISIBLE);
                            mProgress.setColor(getColor(R.color.wt01));
                            mTextViewDownloading.setVisibility(View.VISIBLE);
                            mTextViewProgress.setVisibility(View.VISIBLE);

                            mDatabaseMap = DigService.getDBInfo();
                            // Total progress items = databases + files; for example 2 databases
                            // and 30 files give 32.
                            int max = mDatabaseMap.size() + mDownloadList.size();
                            mProgress.setProgress(0, max);

                            // First poll after 500 ms, carrying the total in arg1 so each repeat
                            // compares against the same number.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DOWNLOADING_PROGRESS, max, 0), 500);
                        } catch (Exception e) {
                            Log.w(TAG, "Handle got cache exception message = " + e.getMessage());
                            showDialog(Dialog.DIALOG_TYPE.DG001, mErrorDialogEvent);
                            break;
                        }
                        // Downloads run one after another off the main thread; each entry's status
                        // is what the progress poll on the main thread counts.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Multimedia files need to be downloaded
                                    if (null != mDownloadList) {
                                        String urlPath;
                                        for (DownloadInfo download : mDownloadList) {
                                            try {
                                                // If it is URL
                                                urlPath = download.getURL();
                                                // Full URLs are saved under the "others" folder; any
                                                // other path is treated as relative to the image
                                                // server.
                                                if (urlPath.startsWith("http")) {
                                                    File folder = new File(getFilesDir(), "others");
                                                    if (!folder.exists()) {
                                                        folder.mkdirs();
                                                    }
                                                    URL fileURL = new URL(urlPath);
                                                    Utilities.downloadFile(fileURL, download.getFile());
                                                    download.setStatus(DownloadInfo.DOWNLOAD_STATE.DOWNLOADED);
                                                }
                                                // Server images
                                                else {
                                                    // The server path keeps only the folder part, so
                                                    // "a/b/c.png" creates the folder "a/b" under the
                                                    // files directory; a path with no "/" keeps none.
                                                    urlPath = urlPath.substring(0, Math.max(0, urlPath.lastIndexOf("/")));
                                                    File folder = new File(getFilesDir(), urlPath);
                                                    if (!folder.exists()) {
                                                        folder.mkdirs();
                                                    }
                                                    // Full address = BuildConfig.IMAGE_URL followed by
                                                    // the stored relative path.
                                                    URL fileURL = new URL(BuildConfig.IMAGE_URL + download.getURL());
                                                    Utilities.downloadFile(fileURL, download.getFile());
                                                    // Drop files that are not valid images
                                                    if (null == BitmapFactory.decodeFile(download.getFile().getPath())) {
                                                        download.getFile().delete();
                                                    }
                                                    // Marked done even when an invalid file was just
                                                    // deleted, so the progress count still reaches the
                                                    // total.
                                                    download.setStatus(DownloadInfo.DOWNLOAD_STATE.DOWNLOADED);
                                                }
                                            } catch (Exception e) {
                                                // A failed entry counts as done, so the entries
                                                // after it are still fetched and the progress ends.
                                                Log.w(TAG, "Download cache file exception message = " + e.getMessage());
                                                download.setStatus(DownloadInfo.DOWNLOAD_STATE.DOWNLOADED);
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    // Catches anything thrown outside a single entry's try, ending
                                    // the loop early; entries not reached keep their status.
                                    Log.w(TAG, "Download cache files exception message = " + e.getMessage());
                                }
                            }
                        };
                        thread.start();
                    }
                    break;
                    // Get multimedia files failed
                    case MESSAGE_GET_CACHE_INFO_FAILED: {
                        // Same arg1 and arg2 rules as the database failure, except that the
                        // "success" case re-posts msg.obj as MESSAGE_GOT_CACHE_INFO and so still
                        // runs the download.
                        switch (msg.arg1) {
                            // Success
                            case -1: {
                                if (DigService.HOME_DATA_EXISTED == msg.arg2) {
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GOT_CACHE_INFO, msg.obj));
                                }
                                else {
                                    showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                                }
                            }
                            break;
                            // Failure
                            case -2: {
                                showDialog(Dialog.DIALOG_TYPE.DG001, mErrorDialogEvent);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    // Get home page data information
                    case MESSAGE_GOT_HOME_INFO: {
                        // Wait for all multimedia file information to be obtained
                        List<InfoCarousel> carousels = DigService.getHomeCarousels();
                        // Empty lists count as complete; only a null picture holds the start back.
                        List<InfoButton> homeExplores = DigService.getHomeExplores();
                        List<InfoButton> homeButtons = DigService.getHomeButtons();
                        boolean isCompleted = true;

                        // do-while(false) lets each break skip the remaining checks once one
                        // missing picture is found.
                        do {
                            for (InfoCarousel carousel : carousels) {
                                if (null == carousel.getPicture()) {
                                    isCompleted = false;
                                    break;
                                }
                            }
                            if (!isCompleted) {
                                break;
                            }
                            for (InfoButton button : homeExplores) {
                                if (null == button.getPicture()) {
                                    isCompleted = false;
                                    break;
                                }
                            }
                            if (!isCompleted) {
                                break;
                            }
                            for (InfoButton button : homeButtons) {
                                if (null == button.getPicture()) {
                                    isCompleted = false;
                                    break;
                                }
                            }
                            if (!isCompleted) {
                                break;
                            }
                            if (null == DigService.getTravelPicture()) {
                                isCompleted = false;
                            }
                        }
                        while (false);

                        if (!isCompleted) {
                            // Checks again every 500 ms until every carousel, explore button and
                            // home button has a picture and the travel picture is set.
                            mHandler.sendEmptyMessageDelayed(MESSAGE_GOT_HOME_INFO, 500);
                            return true;
                        }

                        try {
                            // Statistics are sent only when a non-empty behavior log is stored;
                            // otherwise control falls to the next activity.
                            String userBehavior = Utilities.getStringFromSharedPreferences(
                                    getApplicationContext(),
                                    "APP_STATISTICS",
                                    "user_behavior");
                            if (null != userBehavior && !"".equals(userBehavior)) {
                                String deviceVer = Build.MANUFACTURER + " " + Build.MODEL;
                                String osLanguage;
                                // Below Android 9 the system locale is not saved
                                if (null == mSystemLocale) {
                                    // Uses the service's language map on the current default
                                    // locale; when the mapped value is "zh", the lowercase country
                                    // is appended, for example "zh" with "TW" gives "zhtw".
                                    osLanguage = mDigService.getLanguageMap().get(Locale.getDefault().getLanguage());
                                    if (Locale.CHINESE.getLanguage().equals(osLanguage)) {
                                        osLanguage += Locale.getDefault().getCountry().toLowerCase();
                                    }
                                }
                                else {
                                    // Same mapping on the system locale saved in
                                    // attachBaseContext.
                                    osLanguage = mDigService.getLanguageMap().get(mSystemLocale.getLanguage());
                                    if (Locale.CHINESE.getLanguage().equals(osLanguage)) {
                                        osLanguage += mSystemLocale.getCountry().toLowerCase();
                                    }
                                }
                                HashMap<String, Database> map = DigService.getDBInfo();
                                Database dbInfo;
                                Version version = null;
                                if (null != map && map.size() > 0) {
                                    dbInfo = map.get("main");
                                    if (null != dbInfo) {
                                        version = dbInfo.getDB(getApplicationContext()).getVersion("main");
                                    }
                                }
                                // Without a version for the "main" database the upload is skipped;
                                // the catch below sends control on to the next activity and the
                                // log is kept.
                                if (null == version) {
                                    throw new IllegalArgumentException();
                                }
                                String appVersion = "0.0.0";
                                try {
                                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                }
                                catch (Exception e) {
                                    Log.w(TAG, "Get version name exception message = " + e.getMessage());
                                }

                                // The stored log must parse as a JSON array, or JSONException
                                // takes the same skip path.
                                JSONArray behavior = new JSONArray(userBehavior);
                                JSONObject feedback = new JSONObject();
                                // Report time in whole seconds since the epoch.
                                feedback.put("date", System.currentTimeMillis() / 1000);
                                feedback.put("device", deviceVer);
                                feedback.put("eventLog", behavior);
                                // The service's current language passed back through its own
                                // getLanguage lookup.
                                feedback.put("appLanguage", mDigService.getLanguage(mDigService.getLanguage()));
                                feedback.put("systemLanguage", osLanguage);
                                feedback.put("platform", "Android");
                                feedback.put("uid", Utilities.getUniqueID(getApplicationContext()));
                                feedback.put("appVersion", appVersion);
                                feedback.put("dbVersion", version.getValue());
                                feedback.put("deviceVersion", Build.VERSION.RELEASE);

                                File jsonFile = new File(getFilesDir(), "report.json");
                                // The report is written to report.json in the files directory
                                // before the service uploads that file.
                                Utilities.saveStringToFile(jsonFile, feedback.toString());

                                mDigService.uploadFeedback(mHandler,
                                        jsonFile,
                                        MESSAGE_UPLOADED_STATISTICS,
                                        MESSAGE_UPLOAD_STATISTICS_FAILED);
                                // Returns here so the next step waits for the upload result
                                // message instead of opening the tab now.
                                return true;
                            }
                        }
                        catch (Exception e) {
                            Log.w(TAG, "Read user behavior list exception message = " + e.getMessage());
                        }
                        // Reached when no log is stored or any step above threw.
                        mHandler.sendEmptyMessage(MESSAGE_NEXT_ACTIVITY);
                    }
                    break;
                    // Get home page data failed
                    case MESSAGE_GET_HOME_INFO_FAILED: {
                        // arg1 -1 with existing home data falls back to the picture polling in
                        // MESSAGE_GOT_HOME_INFO; -1 without it shows DG002, -2 shows DG001.
                        switch (msg.arg1) {
                            // Success
                            case -1: {
                                if (DigService.HOME_DATA_EXISTED == msg.arg2) {
                                    mHandler.sendEmptyMessage(MESSAGE_GOT_HOME_INFO);
                                }
                                else {
                                    showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                                }

                            }
                            break;
                            // Failure
                            case -2: {
                                showDialog(Dialog.DIALOG_TYPE.DG001, mErrorDialogEvent);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    // Result uploading user behavior logs
                    case MESSAGE_UPLOADED_STATISTICS: {
                        // Clears the uploaded log; with no break, control falls into the failure
                        // case, so both results go on to the next activity, and a failed upload
                        // keeps the log for the next launch.
                        Utilities.setValueToSharedPreferences(getApplicationContext(),
                                "APP_STATISTICS",
                                "user_behavior",
                                "");
                    }
                    // Skip uploading result
                    case MESSAGE_UPLOAD_STATISTICS_FAILED: {
                        mHandler.sendEmptyMessage(MESSAGE_NEXT_ACTIVITY);
                    }
                    break;
                    // Download progress
                    case MESSAGE_DOWNLOADING_PROGRESS: {
                        // Counts are rebuilt from scratch on each poll rather than kept between
                        // polls.
                        int current = 0;
                        int progress;
                        String text = null;
                        boolean isDownloading = false;
                        // Caculate files
                        for (DownloadInfo download : mDownloadList) {
                            if (DownloadInfo.DOWNLOAD_STATE.DOWNLOADED == download.getStatus()) {
                                ++current;
                            }
                        }
                        // Caculate db
                        for (Map.Entry<String, Database> entry : mDatabaseMap.entrySet()) {
                            if (null != entry.getValue().getPath()) {
                                ++current;
                            }
                            else {
                                // A database still downloading drives the bar with its own value
                                // and max; for example 30 of 120 gives (int)(0.25 * 100) = 25,
                                // shown as "25%". With several, the last one iterated wins.
                                Progress pro = entry.getValue().getProgress();
                                progress = (int) ((float) pro.getValue() / pro.getMax() * 100);
                                text = progress + "%";
                                isDownloading = true;
                                mProgress.setProgress(pro.getValue(), pro.getMax());
                            }
                        }
                        if (!isDownloading) {
                            // With no database in progress, the bar shows finished items out of
                            // the total.
                            mProgress.setProgress(current, msg.arg1);
                        }
                        // Display all information that being downloaded
                        mTextViewProgress.setText(String.format(getString(R.string.splash_progress_text),
                                current,
                                msg.arg1,
                                null == text ? (int) ((float) current / msg.arg1 * 100) + "%" : text));
                        // A total of 0 passes at once, since current 0 >= 0.
                        if (current >= msg.arg1) {
                            mDigService.getHomeInfo(mHandler,
                                    MESSAGE_GOT_HOME_INFO,
                                    MESSAGE_GET_HOME_INFO_FAILED);
                        }
                        else {
                            // Not done: poll again in 200 ms, passing the same total along.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DOWNLOADING_PROGRESS, msg.arg1, 0), 200);
                        }
                    }
                    break;
                    // Next pages, start fadein and fadeout
                    case MESSAGE_NEXT_ACTIVITY: {
                        // Permission check and tab launch happen inside startNextActivity.
                        startNextActivity(R.anim.fadein_left, R.anim.fadeout_left);
                    }
                    break;
                }
                return true;
            }
        });
    }

    /**
     * Initialize service connection
     */
    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only works for a binder from DigService in this process; the cast fails for any
                // other binder.
                DigService.ServiceBinder binder = (DigService.ServiceBinder) service;
                mDigService = binder.getService();
                // Each connection, including rebinds after restore or reset, restarts the chain
                // from database info.
                mDigService.getDBInfo(mHandler,
                        MESSAGE_GOT_DB_INFO,
                        MESSAGE_GET_DB_INFO_FAILED);
                if (null != Manager.this.mHandler) {
                    // Removes any pending MESSAGE_FINISH, such as the 1000 ms one from an unknown
                    // result code.
                    Manager.this.mHandler.sendEmptyMessage(MESSAGE_CANCEL_FINISH);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the reference so later code sees the service as gone.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    /**
     * Display the dialog box
     *
     * @param dialogType Dialog type
     * @param event      Event
     */
    private void showDialog(Dialog.DIALOG_TYPE dialogType, Dialog.DialogEvent event) {
        if (null != mDialog) {
            // Once a DG001 dialog exists, even if dismissed, every later dialog request is
            // dropped.
            if ((Dialog.DIALOG_TYPE.DG001 == mDialog.getDialogType())) {
                return;
            }
            // Any other dialog is dismissed and replaced by the new one.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        // No dialog is created once the activity is destroyed, since it could not attach to a
        // window.
        if (!isDestroyed()) {
            mDialog = new Dialog(this);
            mDialog.setDialog(dialogType, event);
            mDialog.show();
        }
    }

    private void startNextActivity(int enterAnim, int exitAnim) {
        // -1 means no region is passed to Explore.
        startNextActivity(enterAnim, exitAnim, -1);
    }

    /**
     * Open next activity
     *
     * @param enterAnim  Next activity open animation
     * @param exitAnim   Current activity open animation
     * @param regionId   Region ID that will display in Explore page
     */
    private void startNextActivity(int enterAnim, int exitAnim, int regionId) {
        // Removes a pending MESSAGE_FINISH after 500 ms so a just-opened tab does not end the
        // splash activity.
        mHandler.sendEmptyMessageDelayed(MESSAGE_CANCEL_FINISH, 500);
        // When the permission request is shown instead, nothing launches and mRecovery is kept;
        // onRequestPermissionsResult posts MESSAGE_NEXT_ACTIVITY to try again.
        if (checkPermission()) {
            Intent intent = null;
            // Map the recovery value to the tab to return to
            switch (mRecovery) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    mSelectedTab = 2708;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    mSelectedTab = 2709;
                    break;
                case 13:
                case 14:
                    mSelectedTab = 2710;
                    break;
                case 15:
                    mSelectedTab = 2711;
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    mSelectedTab = 2712;
                    break;
            }

            switch (mSelectedTab) {
                // Home
                case 2708:
                    intent = new Intent(this, HomeActivity.class);
                    break;
                // Explore
                case 2709:
                    intent = new Intent(this, ExploreActivity.class);
                    // Region id is passed only to Explore and only when one was given.
                    if (-1 != regionId) {
                        intent.putExtra("com.cctips.digtaiwan.extra.ID", regionId);
                    }
                    break;
                // Shop
                case 2710:
                    intent = new Intent(this, ShopActivity.class);
                    break;
                // Traffic
                case 2711:
                    intent = new Intent(this, TrafficActivity.class);
                    break;
                // User
                case 2712:
                    intent = new Intent(this, UserActivity.class);
                    break;
            }
            if (null != intent) {
                // The recovery value goes to the tab only when non-zero and is reset to 0 below,
                // so it applies to one launch until onNewIntent reads it again.
                if (0 != mRecovery) {
                    intent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", mRecovery);
                }
                // Request code 0; the tab's result code arrives in onActivityResult.
                startActivityForResult(intent, 0);
                // Lets onNewIntent reopen the tab directly while the service is running.
                mStarted = true;
                // -1 in either value keeps the default transition; the 0 and 0 passed from result
                // handling turn it off.
                if (-1 != enterAnim && -1 != exitAnim) {
                    overridePendingTransition(enterAnim, exitAnim);
                }
            }
            mRecovery = 0;
        }
    }

    /**
     * Access Permission Settings to MARSHMALLOW
     */
    private boolean checkPermission() {
        // Check for permission
        if (!(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If reading the flag throws, it counts as not denied, so permission is requested.
            boolean ignore = false;
            try {
                ignore = Utilities.getBooleanFromSharedPreferences(
                        getApplicationContext(),
                        "APP_SETTINGS",
                        "denied_location");
            }
            catch (Exception e) {
                Log.w(TAG, "Exception message = " + e.getMessage());
            }
            if (!ignore) {
                // Asks once and returns false; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return false;
            }
        }
        // True when location is granted, below Android M, or after an earlier denial was stored.
        return true;
    }
}
