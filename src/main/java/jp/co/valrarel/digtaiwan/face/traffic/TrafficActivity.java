/*
 * Shows a transit schedule or map page in a WebView, chosen from a horizontal row of five label
 * buttons. onCreate restores the saved index when the launching intent carries recovery code 15,
 * builds the handler and views, then starts and binds DigService. onServiceConnected adds the
 * service language to the two schedule URLs, fills the label-to-URL map, loads the page at the
 * current index and clears actLock. Button taps change the URL and index, and each finished page
 * load posts a delayed message that swaps the progress view for the WebView. onPause saves the
 * index, and the bottom tabs or a double back press close the activity with distinct result codes.
 */
package jp.co.valrarel.digtaiwan.face.traffic;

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
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

public class TrafficActivity extends Activity implements View.OnClickListener {

    private final String TAG = "Traffic";
    /**
     * Key in the "APP_RECOVERY" preferences where onPause saves mPosition and setRecovery reads it
     * back.
     */
    private final String APP_RECOVERY_TRAFFIC_POSITION = "traffic_position";
    /**
     * Both message codes are handled by the callback built in initHandler.
     */
    private final int MESSAGE_SHOW_VIEW = 2305;
    private final int MESSAGE_CANCEL_FINISHING = 2306;

    private DigService mDigService;
    private ServiceConnection mDigServiceConnection;
    /**
     * Maps a label string resource id to its URL; SparseArray keeps keys sorted, so adapter
     * positions follow ascending id order, not the order of the puts.
     */
    private SparseArray<String> mTrafficInfo;
    private RecyclerView mButtons;
    private WebView mWebView;
    /**
     * The first two entries end in "lang=" and are completed with the service's language code in
     * onServiceConnected.
     */
    private String[] mUrls = {BuildConfig.SCHEDULE_URL + "high_speed_rail.html?lang=",
            BuildConfig.SCHEDULE_URL + "tra.html?lang=",
            BuildConfig.IMAGE_URL + "traffic/mrt_taipei.png",
            BuildConfig.IMAGE_URL + "traffic/mrt_taoyuan.png",
            BuildConfig.IMAGE_URL + "traffic/mrt_kaohsiung.png"};
    /**
     * URL now shown; a tapped tag equal to it does not reload the page.
     */
    private String mUrl;
    private Progress mProgress;
    private Handler mHandler;
    /**
     * Index into mTrafficInfo of the selected button, restored by setRecovery and persisted by
     * onPause.
     */
    private int mPosition = 0;
    /**
     * True during the two seconds after a first back press, until MESSAGE_CANCEL_FINISHING clears
     * it.
     */
    private boolean isFinishing = false;
    /**
     * Set before binding and cleared once URLs are loaded; while set, button taps and the
     * back-press exit are ignored.
     */
    private boolean actLock = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // On Android P and later the language is applied by wrapping the base context, falling
        // back to the plain one when initLanguage returns null; older versions do this in initView
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context context = Utilities.initLanguage(newBase);
            if (context != null) {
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

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Only the value 15 restores the saved index; with no extras or any other value
            // mPosition stays 0.
            int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            if (15 == recovery) {
                setRecovery();
            }
        }

        // InfoAdapter keeps this same instance, so the entries added later in onServiceConnected
        // are what it shows.
        mTrafficInfo = new SparseArray<>();

        initHandler();
        initView();
        initServiceConnection();
        // Locks input before binding so nothing acts on the still-empty map.
        actLock = true;
        Intent newIntent = new Intent(this, DigService.class);
        startService(newIntent);
        // Flag 0 does not create the service on bind, so startService comes first to make sure it
        // exists.
        bindService(newIntent, mDigServiceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the service has stopped, closes at once with result 2705 and no animation.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        int recovery;
        try {
            // A read failure counts as 0, which forces the write below.
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
            recovery = 0;
        }
        // Stores recovery code 15 under "APP_SETTINGS", writing only when the stored value
        // differs.
        if (15 != recovery) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 15);
        }

        // Positions above 1 load in overview mode with a wide viewport so the page fits the screen
        // width; positions 0 and 1 use normal scale, the same rule the button listener applies.
        if (1 < mPosition) {
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
        } else {
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setUseWideViewPort(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onPause() {
        int lastTrafficPosition;
        try {
            lastTrafficPosition = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAFFIC_POSITION);
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
            // -1 is never a valid index, so a failed read always leads to a write.
            lastTrafficPosition = -1;
        }
        if (mPosition != lastTrafficPosition) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAFFIC_POSITION, mPosition);
        }

        // Drops a pending back-press arm so it does not carry over after the pause.
        isFinishing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears queued messages and the handler itself; a page finishing later then fails in
        // onPageFinished and is caught there.
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_SHOW_VIEW);
            mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
            mHandler = null;
        }

        try {
            // unbindService throws if the connection is no longer bound, as after
            // onServiceDisconnected, hence the catch.
            unbindService(mDigServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // First press arms the exit for two seconds, a second press leaves
            if (!isFinishing) {
                isFinishing = true;
                mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CANCEL_FINISHING, 2000);
                Toast.makeText(this, getString(R.string.dg204_text), Toast.LENGTH_SHORT).show();
            } else if (!actLock) {
                setResult(2706);
                finish();
                overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            }
            // Back is always consumed here, so the default finish never runs.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each bottom tab closes this screen with its own result code and no transition.
        switch (v.getId()) {
            case R.id.tab_home_layout:
                setResult(2708);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.tab_explore_layout:
                setResult(2709);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.tab_shop_layout:
                setResult(2710);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.tab_user_layout:
                setResult(2712);
                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }

    private void initView() {
        // Before Android P the language is applied with the display metrics, ahead of
        // setContentView so inflated strings use it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utilities.initLanguage(this, dm);
        }

        setContentView(R.layout.activity_traffic);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.traffic_title);

        InfoAdapter infoAdapter = new InfoAdapter(mTrafficInfo);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mButtons = findViewById(R.id.traffic_category_buttons);
        mButtons.setLayoutManager(layoutManager);
        mButtons.setAdapter(infoAdapter);

        mProgress = findViewById(R.id.progress);
        mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
        mProgress.setVisibility(View.VISIBLE);
        mWebView = findViewById(R.id.traffic_web);
        // JavaScript on, pinch zoom without on-screen controls, and no caching, so every load
        // fetches the page again.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Waits 200 ms before revealing the WebView; after onDestroy mHandler is null
                    // and the resulting exception is logged.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_VIEW, 200);
                } catch (Exception e) {
                    Log.w(TAG, "Traffic is already left exception message = " + e.getMessage());
                }
            }
        });

        findViewById(R.id.tab_home_layout).setOnClickListener(this);
        findViewById(R.id.tab_explore_layout).setOnClickListener(this);
        findViewById(R.id.tab_shop_layout).setOnClickListener(this);
        findViewById(R.id.tab_user_layout).setOnClickListener(this);
    }

    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_SHOW_VIEW:
                        // Drops duplicates when several page loads finished close together.
                        mHandler.removeMessages(MESSAGE_SHOW_VIEW);
                        mProgress.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                        break;

                    case MESSAGE_CANCEL_FINISHING:
                        isFinishing = false;
                        break;
                }

                return true;
            }
        });
    }

    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DigService.ServiceBinder binder = (DigService.ServiceBinder) service;
                mDigService = binder.getService();

                // The two-step lookup turns the service's language into the value appended after
                // "lang=".
                String langType = mDigService.getLanguage();
                String lang = mDigService.getLanguage(langType);
                mUrls[0] += lang;
                mUrls[1] += lang;

                // Clearing first keeps exactly the five entries if the service connects again.
                mTrafficInfo.clear();
                mTrafficInfo.put(R.string.traffic_button1, mUrls[0]);
                mTrafficInfo.put(R.string.traffic_button2, mUrls[1]);
                mTrafficInfo.put(R.string.traffic_button3, mUrls[2]);
                mTrafficInfo.put(R.string.traffic_button4, mUrls[3]);
                mTrafficInfo.put(R.string.traffic_button5, mUrls[4]);

                // keyAt maps the index to its label id in sorted order; mPosition 3, for example,
                // loads the fourth key's URL.
                mUrl = mTrafficInfo.get(mTrafficInfo.keyAt(mPosition));
                mWebView.loadUrl(mUrl);
                // Brings a restored selection into view in the horizontal list.
                mButtons.scrollToPosition(mPosition);
                // From here on taps and the back-press exit are accepted.
                actLock = false;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unbinds on disconnect, which is why onDestroy must tolerate an unbind failure.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    private void setRecovery() {
        try {
            // If the read fails, mPosition keeps its value of 0.
            mPosition = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAFFIC_POSITION);
        } catch (Exception e) {
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }
    }

    /**
     * Draws one button per map entry, highlighting the one at mPosition and reading the outer
     * activity's fields directly.
     */
    private class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoHolder> {

        private SparseArray<String> mData;

        InfoAdapter(SparseArray<String> data) {
            mData = data;
        }

        @Override
        public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.item_top_button, parent, false);
            return new InfoHolder(layout);
        }

        @Override
        public void onBindViewHolder(InfoHolder holder, int position) {
            // The left spacer shows only before the first button, giving the row a leading gap.
            if (0 != position) {
                holder.view.setVisibility(View.GONE);
            } else holder.view.setVisibility(View.VISIBLE);

            int labelId = mData.keyAt(position);
            // The selected button gets no listener, so tapping it does nothing.
            if (position == mPosition) {
                holder.button.setBackgroundResource(R.drawable.bg_top_button_selected);
                holder.button.setTextColor(getColor(R.color.or01));
                holder.button.setOnClickListener(null);
            } else {
                holder.button.setBackgroundResource(R.drawable.bg_top_button);
                holder.button.setTextColor(getColor(R.color.gr02));
                // The tag carries that entry's URL, which the listener reads back.
                holder.button.setTag(mData.get(labelId));
                holder.button.setOnClickListener((View view) -> {
                    if (actLock) return;

                    String tag = (String) view.getTag();
                    if (!tag.equals(mUrl)) {
                        mUrl = tag;
                        mWebView.loadUrl(mUrl);
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    // Finds the new index by URL; the five URLs differ, so the match is unique.
                    mPosition = mData.indexOfValue(tag);

                    if (1 < mPosition) {
                        mWebView.getSettings().setLoadWithOverviewMode(true);
                        mWebView.getSettings().setUseWideViewPort(true);
                    } else {
                        mWebView.getSettings().setLoadWithOverviewMode(false);
                        mWebView.getSettings().setUseWideViewPort(false);
                    }
                    // Rebinds every row so the highlight moves to the new selection.
                    notifyDataSetChanged();
                });
            }
            holder.button.setText(getString(labelId));
        }

        @Override
        public int getItemCount() {
            // Zero until onServiceConnected fills the shared map.
            return mData.size();
        }

        /**
         * Holds the button and the left spacer from item_top_button.
         */
        class InfoHolder extends RecyclerView.ViewHolder {
            private Button button;
            private View view;

            InfoHolder(ConstraintLayout layout) {
                super(layout);
                button = layout.findViewById(R.id.travel_info_button);
                view = layout.findViewById(R.id.travel_info_left_space);
            }
        }
    }
}
