/*
 * Lets the user pick map areas and fetch their image files for offline use, then records each
 * finished area in shared preferences under the current language. onCreate loads the areas from
 * the "main" database, builds the list, and starts and binds DigService. The download button sends
 * the selected ids, comma-joined, to the service, and mHandler receives the JSON reply. The
 * handler turns each "pic" group into DownloadInfo entries for files not yet on disk and starts
 * one worker thread per area; each worker spawns one thread per file, capped by a slot counter
 * shared under lockObject. Progress and finished areas come back through mHandler on the main
 * thread, actLock blocks back navigation and repeat taps while a request or run is active, and
 * clearing isAllowDownloading stops every thread.
 */
package jp.co.valrarel.digtaiwan.face.user;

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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.data.model.DownloadInfo;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Area;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineDownloadActivity extends Activity {
    private final String TAG = "Language";

    /**
     * The first two codes are passed to DigService.getOfflineInfo as its success and failure
     * replies; the last two are sent from the download threads and area workers. The handler
     * switches on all four.
     */
    private final int MESSAGE_GOT_OFFLINE_INFO = 2305;
    private final int MESSAGE_GET_OFFLINE_INFO_FAILED = 2306;
    private final int MESSAGE_OFFLINE_DATA_DOWNLOADING_PROGRESS = 2307;
    private final int MESSAGE_OFFLINE_DATA_DOWNLOADED = 2308;


    /**
     * Stays null until onServiceConnected, and is set back to null on disconnect, so each use
     * checks it first.
     */
    private ServiceConnection mDigServiceConnection;
    private DigService mDigService;

    /**
     * Created on the main thread in initHandler, so its callback runs there. onDestroy sets it to
     * null, so background sends are wrapped in try blocks.
     */
    Handler mHandler;
    /**
     * The adapter keeps this same list, so the rows are exactly the areas read in onCreate.
     */
    private List<Area> mAreaList;
    /**
     * Area ids as strings, toggled by row taps and removed when an area completes. Only the main
     * thread touches it.
     */
    private List<String> mSelectedList;
    private AreaAdapter mAreaAdapter;
    private Progress mProgress;
    /**
     * Guards mDownloadingNumbers, mCount and each DownloadInfo status, which download threads,
     * area workers and the main thread all share.
     */
    final Object lockObject = new Object();
    /**
     * mCount is the number of files written so far in the current run; it rises only under
     * lockObject.
     */
    int mCount = 0;
    /**
     * mAmount is the number of missing files counted across all areas of one reply; the run is
     * complete when mCount reaches it.
     */
    int mAmount = 0;
    /**
     * The number of download threads holding a slot; changed only under lockObject.
     */
    volatile int mDownloadingNumbers = 0;
    /**
     * Volatile so that a cancel or onDestroy on the main thread is seen at once by every loop in
     * the worker and download threads.
     */
    volatile boolean isAllowDownloading = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // On Android 9 and later the language context from Utilities.initLanguage is applied here,
        // wrapped in a ContextWrapper, and a null result falls back to the given context. Older
        // versions apply the language in initView instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context context = Utilities.initLanguage(newBase);
            if(context != null)
                super.attachBaseContext(new ContextWrapper(context));
            else
                super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        boolean isOK = true;
        // A null or empty map, or one without a "main" entry, leaves isOK false, and the screen
        // finishes without being built.
        HashMap<String, Database> dbInfo = DigService.getDBInfo();
        if(dbInfo != null && dbInfo.size() > 0) {
            Database db = dbInfo.get("main");
            if(db != null) {
                try {
                    // The catch covers the whole setup, so a failure while reading areas, building
                    // the view or binding the service also finishes the screen.
                    mAreaList = db.getDB(getApplicationContext()).getAreas();
                    mSelectedList = new ArrayList<>();

                    // initServiceConnection must run before bindService, which is passed
                    // mDigServiceConnection. initView needs mAreaList, which is loaded above.
                    initServiceConnection();
                    initHandler();
                    initView();
                    Intent intent = new Intent(OfflineDownloadActivity.this, DigService.class);
                    // The service is started before binding, and binding uses flag 0 (no
                    // auto-create), so the binding only attaches to the started service.
                    startService(intent);
                    bindService(intent, mDigServiceConnection, 0);
                } catch (Exception e) {
                    isOK = false;
                    Log.w(TAG, "Explore prepare database exception message = " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                isOK = false;
            }
        } else {
            isOK = false;
        }


        // Any failed step closes the screen straight away.
        if (!isOK) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a running service there is no database or language to work with, so the screen
        // returns result 2705 and closes without animation.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        int recovery = 0;
        try {
            // If the read fails, recovery stays 0 and the value 16 is written below.
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }

        // This screen has no recovery value of its own; 16 returns to the User page (18 is the
        // language screen's).
        if (16 != recovery) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 16);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped in try because setup can fail before binding, and then there is no bound
            // connection to release.
            unbindService(mDigServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the area workers and the download retries, which would otherwise outlive the screen.
        isAllowDownloading = false;
        // After this, sends from download threads or workers that are still running throw, and
        // those exceptions are only logged.
        mHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While actLock is set, back is consumed and does nothing; otherwise the screen closes
        // with the slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (actLock) return true;
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Holds the one dialog on screen; showDialog replaces it, and progress messages update it.
     */
    private Dialog mDialog;
    /**
     * Set when an info request is sent or the back arrow is pressed. It is cleared by the failure
     * dialog, a cancel, a reply with no missing files, or the end of the whole run.
     */
    private boolean actLock = false;

    private void initView() {

        // Before Android 9 the language is applied here through the display metrics, before
        // setContentView, so the layout inflates with it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            Utilities.initLanguage(this,dm);
        }

        setContentView(R.layout.activity_offline_download);
        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.offline_download_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_back);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);


        mAreaAdapter = new AreaAdapter(mAreaList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // The list shows each area as a row that can be selected, or a check icon once it has been
        // downloaded.
        RecyclerView recyclerViewArea = findViewById(R.id.offline_part);
        recyclerViewArea.setAdapter(mAreaAdapter);
        recyclerViewArea.setLayoutManager(linearLayoutManager);

        mProgress = findViewById(R.id.progress);

        View offlineDownload = findViewById(R.id.offline_download_button);
        // A tap is ignored while actLock is set, when nothing is selected, or before the service
        // is bound.
        offlineDownload.setOnClickListener(v -> {
            if (actLock) return;
            if (mSelectedList.size() > 0) {
                if (mDigService != null) {
                    // The ids are joined in selection order, e.g. ["3","7"] becomes "3,7".
                    StringBuilder buildString = new StringBuilder();
                    for(String id : mSelectedList) {
                        buildString.append(id).append(",");
                    }
                    // 末尾のカンマを削除
                    if(buildString.length() > 0) {
                        buildString.setLength(buildString.length() - 1);
                    }
                    // The spinner stays visible until the handler gets either the success or the
                    // failure reply.
                    mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
                    mProgress.setVisibility(View.VISIBLE);
                    mDigService.getOfflineInfo(mHandler, buildString.toString(), MESSAGE_GOT_OFFLINE_INFO, MESSAGE_GET_OFFLINE_INFO_FAILED);
                    // Locks the screen until the reply is handled; every reply path later releases
                    // it or closes the screen.
                    actLock = true;
                }
            }
        });
    }

    private void initHandler() {
        // Returns true for every message, so each message is fully handled here.
        mHandler = new Handler(msg -> {
            switch (msg.what) {
                case MESSAGE_GOT_OFFLINE_INFO:
                    String json = (String) msg.obj;
                    try {
                        // Counts restart for each reply, so a new run is measured only by the
                        // files it is still missing.
                        mAmount = 0;
                        mCount = 0;
                        HashMap<String, List<DownloadInfo>> map = new HashMap<>();
                        JSONObject js = new JSONObject(json);
                        // A missing "areas", "area_id", "area_groups", "type", "basepath" or
                        // "items" key throws. The outer catch then shows the DG001 dialog.
                        JSONArray areas = js.getJSONArray("areas");
                        int areaNum = areas.length();
                        for (int i = 0; i < areaNum; i++) {
                            List<DownloadInfo> list = new ArrayList<>();
                            String areaId = areas.getJSONObject(i).getString("area_id");
                            JSONArray areaGroups = areas.getJSONObject(i).getJSONArray("area_groups");
                            int groupNum = areaGroups.length();
                            for (int j = 0; j < groupNum; j++) {
                                JSONObject group = areaGroups.getJSONObject(j);
                                String type = group.getString("type");
                                // Only "pic" groups produce downloads; groups of any other type
                                // are skipped.
                                if ("pic".equals(type)) {
                                    String basePath = group.getString("basepath");
                                    // Removing the image base prefix makes the path relative, e.g.
                                    // a basepath of that prefix plus "a/" with item "b.jpg" gives
                                    // url "a/b.jpg", saved as files/a/b.jpg and fetched later as
                                    // the prefix plus "a/b.jpg".
                                    if (basePath.contains("https://content.example/images/")) {
                                        basePath = basePath.replace("https://content.example/images/", "");
                                    }
                                    JSONArray items = group.getJSONArray("items");
                                    int itemsNum = items.length();
                                    for (int k = 0; k < itemsNum; k++) {
                                        String url = basePath + items.getString(k);
                                        File file;
                                        File baseDir;
                                        // Other http base paths stay absolute, and their files go
                                        // under files/others, named by the item name alone.
                                        if(basePath.startsWith("http")) {
                                            baseDir = new File(getFilesDir(), "others");
                                            file = new File(getFilesDir(), "others/" + items.getString(k));
                                        } else {
                                            baseDir = getFilesDir();
                                            file = new File(getFilesDir(), url);
                                        }
                                        // Items whose path resolves outside their base directory,
                                        // e.g. through "..", are neither queued nor counted in
                                        // mAmount. An IOException from resolving the path ends the
                                        // whole parse in the outer catch.
                                        if (!isInsideDirectory(baseDir, file)) {
                                            Log.w(TAG, "Skip offline item outside of files directory: " + items.getString(k));
                                            continue;
                                        }
                                        // Files already on disk are skipped and not counted, so a
                                        // repeated run fetches only what is still missing.
                                        if (!file.exists()) {
                                            DownloadInfo downloadInfo = new DownloadInfo(file, url);
                                            list.add(downloadInfo);
                                            mAmount++;
                                        }
                                    }
                                }

                            }
                            // Every area in the reply gets an entry, even with an empty list, so
                            // it can still be reported as done.
                            map.put(areaId, list);
                        }
                        mProgress.setVisibility(View.GONE);
                        if (mAmount != 0) {
                            if (map.size() > 0) {
                                // A previous run's end or cancel left this false, so it must be
                                // set again before any thread starts.
                                isAllowDownloading = true;
                                mCount = 0;
                                // DG003 is the progress dialog; its left button cancels the run
                                // through mOfflineDownloadDialogEvent.
                                showDialog(Dialog.DIALOG_TYPE.DG003, mOfflineDownloadDialogEvent);
                                // Starts at 0 of mAmount, e.g. 0/12, and download threads advance
                                // it.
                                mDialog.setProgress(mCount, mAmount);

                                for (Map.Entry<String, List<DownloadInfo>> entry : map.entrySet()) {
                                    String areaId = entry.getKey();
                                    List<DownloadInfo> downloadInfoList = entry.getValue();
                                    // Only areas with missing files get a worker thread. Each
                                    // worker walks its own list and reports its area when done;
                                    // an area with nothing missing is reported at once.
                                    if (downloadInfoList.size() > 0) {
                                        // 最多5スレッド（Final固定）
                                        final int MAX_THREADS = 5;
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // One worker loops over its area's items in order.
                                                // The slot check makes it start at most MAX_THREADS
                                                // downloads at once across all areas.
                                                int size = downloadInfoList.size();
                                                for (int i = 0; i < size; i++) {
                                                    if (isAllowDownloading) {
                                                        // mDownloadingNumbers counts live download threads
                                                        // across all areas. A slot is checked and taken
                                                        // together under lockObject before its thread
                                                        // starts, so no more than MAX_THREADS run. At the
                                                        // cap, i-- with continue retries the same item
                                                        // until a thread finishes.
                                                        boolean isSlotTaken;
                                                        synchronized (lockObject) {
                                                            isSlotTaken = MAX_THREADS > mDownloadingNumbers;
                                                            if (isSlotTaken) {
                                                                mDownloadingNumbers++;
                                                            }
                                                        }
                                                        if (isSlotTaken) {
                                                            DownloadInfo info = downloadInfoList.get(i);
                                                            try {
                                                                String url = info.getURL();
                                                                // 外部URLの画像か、システムの画像かを判断する
                                                                if (url.startsWith("http")) {
                                                                    // Files from external URLs are all saved directly in
                                                                    // files/others, so only that one directory is
                                                                    // needed.
                                                                    File file = new File(getFilesDir(), "others");
                                                                    if (!file.exists()) {
                                                                        file.mkdirs();
                                                                    }
                                                                    // The slot taken above is given back under
                                                                    // lockObject when the loop ends.
                                                                    new Thread() {
                                                                        public void run() {
                                                                            int result = -1;
                                                                            // Only a result of -1, or an exception (which leaves
                                                                            // result at -1), repeats the attempt, a second later so
                                                                            // that an outage does not spin. Clearing
                                                                            // isAllowDownloading ends the loop after the current
                                                                            // attempt.
                                                                            while (isAllowDownloading && result == -1) {
                                                                                try {
                                                                                    // The absolute URL is fetched as is into the file
                                                                                    // chosen while parsing. Utilities.downloadFile
                                                                                    // reports failure by returning -1, and any other
                                                                                    // value counts as written.
                                                                                    result = Utilities.downloadFile(new URL(url), info.getFile());
                                                                                    if (result == -1) {
                                                                                        Thread.sleep(1000);
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Log.w(TAG, "Download URL exception message = " + e.getMessage());
                                                                                }
                                                                            }
                                                                            synchronized (lockObject) {
                                                                                mDownloadingNumbers--;
                                                                                // mCount rises when a file is written, so progress
                                                                                // and the final mCount == mAmount check follow the
                                                                                // downloads. mHandler is set to null in onDestroy,
                                                                                // so sends after that throw and are only logged.
                                                                                if (-1 != result) {
                                                                                    mCount++;
                                                                                    info.setStatus(DownloadInfo.DOWNLOAD_STATE.DOWNLOADED);
                                                                                    try {
                                                                                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_OFFLINE_DATA_DOWNLOADING_PROGRESS, mCount, mAmount));
                                                                                    } catch (Exception e) {
                                                                                        Log.w(TAG, "Handler is null when sending MESSAGE_OFFLINE_DATA_DOWNLOADING_PROGRESS exception message = " + e.getMessage());
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }.start();
                                                                }else {
                                                                    // Creates the parent directories of the relative
                                                                    // path, e.g. "a/b/c.jpg" creates "a/b". A path
                                                                    // without "/" lies in the files directory itself.
                                                                    String subUrl = url.substring(0, Math.max(0, url.lastIndexOf("/")));
                                                                    File file = new File(getFilesDir(), subUrl);
                                                                    if (!file.exists()) {
                                                                        file.mkdirs();
                                                                    }
                                                                    new Thread() {
                                                                        public void run() {
                                                                            int result = -1;
                                                                            while (isAllowDownloading && result == -1) {
                                                                                try {
                                                                                    // Relative paths get the image base prefix back for
                                                                                    // the request, e.g. "a/b.jpg" becomes the prefix
                                                                                    // plus "a/b.jpg", and the result is written to
                                                                                    // files/a/b.jpg.
                                                                                    result = Utilities.downloadFile(new URL("https://content.example/images/" + url), info.getFile());
                                                                                    if (result == -1) {
                                                                                        Thread.sleep(1000);
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Log.w(TAG, "Download URL exception message = " + e.getMessage());
                                                                                }
                                                                            }
                                                                            synchronized (lockObject) {
                                                                                mDownloadingNumbers--;
                                                                                // The accounting here is the same as in the
                                                                                // external-URL branch: the slot is given back in
                                                                                // every case, and progress is counted only for a
                                                                                // written file.
                                                                                if (-1 != result) {
                                                                                    mCount++;
                                                                                    info.setStatus(DownloadInfo.DOWNLOAD_STATE.DOWNLOADED);
                                                                                    try {
                                                                                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_OFFLINE_DATA_DOWNLOADING_PROGRESS, mCount, mAmount));
                                                                                    } catch (Exception e) {
                                                                                        Log.w(TAG, "Handler is null when sending MESSAGE_OFFLINE_DATA_DOWNLOADING_PROGRESS exception message = " + e.getMessage());
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }.start();
                                                                }
                                                            } catch (Exception e) {
                                                                Log.w(TAG, "Download offline files exception message = " + e.getMessage());
                                                                // No thread started, so the slot is given back.
                                                                synchronized (lockObject) {
                                                                    mDownloadingNumbers--;
                                                                }
                                                            }
                                                        } else {
                                                            i--;
                                                            continue;
                                                        }
                                                    } else {
                                                        // After a cancel, items not yet started are dropped,
                                                        // and the wait below ends at once.
                                                        break;
                                                    }
                                                }
                                                // The area is reported only once all its files are
                                                // written. A cancel ends the wait, and a file left
                                                // unwritten then keeps the area unmarked and
                                                // selectable. Each status is read under lockObject,
                                                // so the count of a written file is already in mCount.
                                                boolean isWritten = true;
                                                for (DownloadInfo info : downloadInfoList) {
                                                    while (isAllowDownloading && DownloadInfo.DOWNLOAD_STATE.DOWNLOADED != info.getStatus()) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                            Log.w(TAG, "Wait for downloads exception message = " + e.getMessage());
                                                        }
                                                    }
                                                    synchronized (lockObject) {
                                                        isWritten = isWritten && DownloadInfo.DOWNLOAD_STATE.DOWNLOADED == info.getStatus();
                                                    }
                                                }
                                                if (isWritten) {
                                                    try {
                                                        // The area id travels in obj, and the main thread
                                                        // uses it to record the area and update the list.
                                                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_OFFLINE_DATA_DOWNLOADED, areaId));
                                                    } catch (Exception e) {
                                                        Log.w(TAG, "Handler is null when sending MESSAGE_OFFLINE_DATA_DOWNLOADED exception message = " + e.getMessage());
                                                    }
                                                }
                                            }
                                        }.start();
                                    } else {
                                        // Sent from the main thread while mHandler is still set.
                                        // Because mAmount is above zero here, this completion only
                                        // marks the area unless every file has already been
                                        // counted.
                                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_OFFLINE_DATA_DOWNLOADED, areaId));
                                    }
                                }
                            } else {
                                actLock = false;
                            }
                        } else {
                            // Nothing is fetched, so the run ends here; a reply without areas sends
                            // no completion below.
                            actLock = false;
                            for (Map.Entry<String, List<DownloadInfo>> entry : map.entrySet()) {
                                try {
                                    // Every area in the reply already has all its files, so each
                                    // one is recorded as downloaded.
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_OFFLINE_DATA_DOWNLOADED, entry.getKey()));
                                } catch (Exception e) {
                                    Log.w(TAG, "Handler is null when sending MESSAGE_OFFLINE_DATA_DOWNLOADED exception message = " + e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or setting up the run ends in DG001, whose
                        // left button closes the screen with result 2706.
                        Log.w(TAG, "Parse offline json exception message = " + e.getMessage());
                        mProgress.setVisibility(View.GONE);
                        showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
                    }
                    break;
                case MESSAGE_GET_OFFLINE_INFO_FAILED:
                    mProgress.setVisibility(View.GONE);
                    // DG002 reports a failed request; its left button only releases actLock, so
                    // the user can try again.
                    showDialog(Dialog.DIALOG_TYPE.DG002, mErrorDialogEvent);
                    break;
                case MESSAGE_OFFLINE_DATA_DOWNLOADING_PROGRESS:
                    if (mDialog != null) {
                        // arg1 carries mCount and arg2 mAmount, as sent by the download threads.
                        mDialog.setProgress(msg.arg1, msg.arg2);
                    }
                    break;
                case MESSAGE_OFFLINE_DATA_DOWNLOADED:
                    if (mDigService != null) {
                        String id = (String)msg.obj;
                        if(id  != null) {
                            // Builds the same key that onBindViewHolder reads, e.g.
                            // "offline_area_" + language + "_12", so the two formats must stay the
                            // same. The flag is stored per language.
                            String offlineKey = "offline_area_" + mDigService.getLanguage(mDigService.getLanguage()) + "_" + id;
                            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", offlineKey, true);

                            // Removes by value, because id is a String. Rebinding then shows the
                            // area with its check icon and without a tap listener.
                            mSelectedList.remove(id);
                            mAreaAdapter.notifyDataSetChanged();
                        }

                        // The dialog closes and actLock is released only once every counted file
                        // has been written. Earlier per-area completions only update the list.
                        if(mCount == mAmount) {
                            if(mDialog != null)
                                mDialog.dismiss();

                            // Clearing the flag also ends the waits of any workers that are still
                            // waiting.
                            isAllowDownloading = false;
                            actLock = false;
                        }
                    } else {
                        // Without the service no language key can be built, so all threads are
                        // stopped and DG001 then leads to closing the screen.
                        isAllowDownloading = false;
                        mProgress.setVisibility(View.GONE);
                        showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
                    }
                    break;
            }
            return true;
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * keeps a sibling such as files2 from matching the base files.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast only works for a binder from DigService in the same process, which the
                // bindService call in onCreate targets.
                DigService.ServiceBinder binder = (DigService.ServiceBinder) service;
                mDigService = binder.getService();

                // Rows bound before the service arrived show only their names, so the list is
                // rebound to show selection and check icons.
                if (mAreaAdapter != null) {
                    mAreaAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Releases the binding, and the null check in each use then treats the service as
                // gone.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {

        @Override
        public void onLeftPressed() {
            // Sets actLock before finishing, so a second tap during the exit animation cannot
            // finish the screen again.
            if (actLock) return;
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
     * Used for DG001. Closing the screen with result 2706 is the only way out of an unknown error.
     */
    private Dialog.DialogEvent mUnknownErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            setResult(2706);
            finish();
            overridePendingTransition(0, 0);
        }

        @Override
        public void RightButtonClick() {

        }
    };

    private Dialog.DialogEvent mErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // Allows a new download attempt after a failed info request.
            actLock = false;
        }

        @Override
        public void RightButtonClick() {

        }
    };

    private Dialog.DialogEvent mOfflineDownloadDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // Stops every worker and download thread after its current attempt. An area with files
            // left unwritten stays selectable for the next run.
            isAllowDownloading = false;
            actLock = false;
        }

        @Override
        public void RightButtonClick() {

        }
    };

    /**
     * Once a DG001 dialog has been created, every later call returns early, even if that dialog
     * was dismissed. Any other dialog on screen is dismissed and replaced.
     */
    private void showDialog(Dialog.DIALOG_TYPE type, Dialog.DialogEvent de) {

        if (mDialog != null) {
            if(Dialog.DIALOG_TYPE.DG001 == mDialog.getDialogType()) {
                return;
            } else {
                if (mDialog.isShowing())
                    mDialog.dismiss();
            }

        }

        // Skips creating a window for a destroyed activity, for example when a late handler
        // message arrives after onDestroy.
        if(!isDestroyed()) {
            mDialog = new Dialog(this);
            mDialog.setDialog(type, de);
            mDialog.show();
        }
    }

    /**
     * Binds the area rows. Selection lives in mSelectedList and completion lives in shared
     * preferences, so rebinding always reflects both.
     */
    private class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.AreaHolder> {
        private List<Area> mData;

        AreaAdapter(List<Area> data) {
            mData = data;
        }

        @Override
        public AreaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offline_area, parent, false);
            return new AreaHolder(view);
        }

        @Override
        public void onBindViewHolder(AreaHolder holder, int position) {

            Area area = mData.get(position);
            // Without the service the language key cannot be built, so only the name is set.
            // onServiceConnected rebinds the rows once it is available.
            if(mDigService != null) {
                boolean isDone = false;
                try {
                    String offlineKey = "offline_area_" + mDigService.getLanguage(mDigService.getLanguage()) + "_" + area.getId();
                    // If the read fails, isDone stays false and the area stays selectable.
                    isDone = Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", offlineKey);

                } catch (Exception e) {
                    Log.w(TAG, "Read whether offline area downloaded exception message = " + e.getMessage());
                }

                if (isDone) {
                    // A finished area shows a check icon, and its click listener is removed so it
                    // cannot be selected again.
                    holder.check.setImageResource(R.drawable.icon_check);
                    holder.view.setOnClickListener(null);
                } else {
                    if (mSelectedList.contains(String.valueOf(area.getId()))) {
                        holder.check.setImageResource(R.drawable.radiobutton_full);
                    } else {
                        holder.check.setImageResource(R.drawable.radiobutton_line);
                    }
                    // The tag carries the id string to the listener, which toggles it in
                    // mSelectedList and swaps the radio icon in place without rebinding.
                    holder.view.setTag(String.valueOf(area.getId()));
                    holder.view.setOnClickListener(view -> {
                        String areaId = (String) view.getTag();
                        if (mSelectedList.contains(areaId)) {
                            mSelectedList.remove(areaId);
                            holder.check.setImageResource(R.drawable.radiobutton_line);
                        } else {
                            mSelectedList.add(areaId);
                            holder.check.setImageResource(R.drawable.radiobutton_full);
                        }
                    });
                }
            }

            holder.text.setText(area.getName());
        }

        @Override
        public int getItemCount() {
            // Equal to the number of areas read in onCreate; the list never changes size.
            return mData.size();
        }

        class AreaHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private TextView text;
            private ImageView check;

            /**
             * Looks up the row's container, label and check icon inside the inflated item layout.
             */
            AreaHolder(ConstraintLayout v) {
                super(v);
                view = v.findViewById(R.id.offline_item);
                text = v.findViewById(R.id.offline_item_text);
                check = v.findViewById(R.id.offline_item_check);
            }
        }
    }

}
