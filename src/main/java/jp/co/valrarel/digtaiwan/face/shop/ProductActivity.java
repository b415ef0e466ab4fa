/*
 * Shows one product page in a WebView with buy, share and favourite controls, and sends links
 * tapped in the page to other apps or screens instead of loading them in place. The product id,
 * title, page URL and buy URL come from the launching intent's extras or, when the recovery extra
 * is 14, from the "APP_RECOVERY" preferences that onPause writes, so a relaunched activity can
 * restore the last product. onCreate builds the views, then starts and binds DigService. The
 * service holds the favourites as a JSON array of product ids, which is scanned again on
 * connection and after each returning child activity. The actLock flag is shared by the back key,
 * navigation bar, buttons and link handling so that only one launch or close starts per visible
 * period, and onResume clears it.
 */
package jp.co.valrarel.digtaiwan.face.shop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Set;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Article;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

import org.json.JSONArray;

/**
 * The activity is its own click listener, so the buy, share and favourite buttons all reach
 * onClick and are told apart by view id.
 */
public class ProductActivity extends Activity implements View.OnClickListener {

    private final String TAG = "Product";
    /**
     * Keys inside the "APP_RECOVERY" preferences file; onPause writes each field under its key and
     * setRecovery reads each back with the same key.
     */
    private final String APP_RECOVERY_PRODUCT_ID = "product_id";
    private final String APP_RECOVERY_PRODUCT_TITLE = "product_title";
    private final String APP_RECOVERY_PRODUCT_URL = "product_url";
    private final String APP_RECOVERY_PRODUCT_URL_BUY = "product_url_buy";

    /**
     * onCreate finishes the activity unless the id and both URLs are non-null once the extras or
     * the recovery values have been read.
     */
    private String mId = null, mTitle = null, mUrl = null, mBuyUrl = null;
    /**
     * Set when a launch or close has been started and checked first by every user action, so a
     * second tap cannot start another screen; only onResume clears it.
     */
    private boolean actLock = false;
    private DigService mDigService = null;
    private ServiceConnection mDigServiceConnection;
    private Progress mProgress = null;
    /**
     * Position of mId in the service's favourite array, or -1 when the product is not a favourite;
     * the favourite button uses it to choose between adding and removing.
     */
    private int mFavoredIndex = -1;
    private ImageButton mImageButtonFavor = null;

    @Override
    protected void attachBaseContext(Context base) {

        // On Android 9 and later the language is applied by wrapping the base context here, while
        // older versions apply it in initView through display metrics. If initLanguage returns
        // null, the unchanged base is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context ctx = Utilities.initLanguage(base);
            if(ctx != null) {
                super.attachBaseContext(new ContextWrapper(ctx));
                return;
            }
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Recovery value 14 ignores the other extras and reloads the last saved product. With
            // no extras at all, every field stays null and the check below closes the activity.
            if(14 == extras.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0)) {
                setRecovery();
            } else {
                mId = extras.getString("com.cctips.digtaiwan.extra.ID", null);
                mTitle = extras.getString("com.cctips.digtaiwan.extra.TITLE", null);
                mUrl = extras.getString("com.cctips.digtaiwan.extra.URL", null);
                mBuyUrl = extras.getString("com.cctips.digtaiwan.extra.URL_EXTERNAL", null);
            }
        }

        // Without a product id and both URLs there is nothing to show, so the activity is closed
        // before any view is built or the service is bound.
        if (mUrl == null || mBuyUrl == null || mId == null) {
            finish();
            return;
        }

        initView();

        initServiceConnection();

        // The service is started before it is bound, and flag 0 omits BIND_AUTO_CREATE, so the
        // binding depends on the started service and does not keep it alive by itself.
        Intent intent = new Intent(ProductActivity.this, DigService.class);
        startService(intent);
        bindService(intent, mDigServiceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the service is no longer running, the caller gets result code 2705 and the activity
        // closes without animation, before the recovery marker is touched.
        if(!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Save to shared preference
        int recovery = 0;
        // The marker 14 is written to "APP_SETTINGS" only when another value is stored; a failed
        // read leaves 0 and so causes a write.
        try {
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch(Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if(14 != recovery) {
            Utilities.setValueToSharedPreferences(
                    getApplicationContext(), "APP_SETTINGS",
                    "recovery", 14);
        }

        // Returning to the foreground means any screen opened earlier has come back, so actions
        // are allowed again.
        actLock = false;
    }

    @Override
    protected void onPause() {
        // Save to shared preference
        String value = "";
        // Each of the four fields is compared with its stored value and written only when they
        // differ, and a null field is stored as an empty string. Example: mId "42" with "42"
        // stored skips the write, but "7" stored is overwritten with "42". A failed read leaves
        // value empty, so a non-empty field is written.
        try {
            value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_ID);
        } catch(Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if(mId == null) {
            Utilities.setValueToSharedPreferences(
                    getApplicationContext(), "APP_RECOVERY",
                    APP_RECOVERY_PRODUCT_ID, "");
        } else {
            if(!mId.equals(value)) {
                Utilities.setValueToSharedPreferences(
                        getApplicationContext(), "APP_RECOVERY",
                        APP_RECOVERY_PRODUCT_ID, mId);
            }
        }
        value = "";
        try {
            value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_TITLE);
        } catch(Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if(mTitle == null) {
            Utilities.setValueToSharedPreferences(
                    getApplicationContext(), "APP_RECOVERY",
                    APP_RECOVERY_PRODUCT_TITLE, "");
        } else {
            if(!mTitle.equals(value)) {
                Utilities.setValueToSharedPreferences(
                        getApplicationContext(), "APP_RECOVERY",
                        APP_RECOVERY_PRODUCT_TITLE, mTitle);
            }
        }
        value = "";
        try {
            value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_URL);
        } catch(Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if(mUrl == null) {
            Utilities.setValueToSharedPreferences(
                    getApplicationContext(), "APP_RECOVERY",
                    APP_RECOVERY_PRODUCT_URL, "");
        } else {
            if(!mUrl.equals(value)) {
                Utilities.setValueToSharedPreferences(
                        getApplicationContext(), "APP_RECOVERY",
                        APP_RECOVERY_PRODUCT_URL, mUrl);
            }
        }
        value = "";
        try {
            value = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_URL_BUY);
        } catch(Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if(mBuyUrl == null) {
            Utilities.setValueToSharedPreferences(
                    getApplicationContext(), "APP_RECOVERY",
                    APP_RECOVERY_PRODUCT_URL_BUY, "");
        } else {
            if(!mBuyUrl.equals(value)) {
                Utilities.setValueToSharedPreferences(
                        getApplicationContext(), "APP_RECOVERY",
                        APP_RECOVERY_PRODUCT_URL_BUY, mBuyUrl);
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // unbindService throws when the connection is not registered, for example after
        // onServiceDisconnected has already unbound it, so the error is caught and only printed.
        try {
            unbindService(mDigServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A child screen may have changed favourites in the service, so on each return the array
        // is scanned again for mId and the index and icon are reset. The request and result codes
        // are not looked at. While the service is unbound, nothing changes.
        if(mDigService != null) {
            JSONArray favorites = mDigService.getFavoriteProduct();
            int size = favorites.length();
            for(int i = 0; i < size; ++i) {
                try {
                    if(favorites.getString(i).equals(mId)) {
                        mFavoredIndex = i;
                        mImageButtonFavor.setImageResource(R.drawable.icon_like_orange);
                        return;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Check favorite exception message = " + e.getMessage());
                }
            }

            // Reached only when no entry equals mId, so the button shows the unliked icon.
            mFavoredIndex = -1;
            mImageButtonFavor.setImageResource(R.drawable.icon_like_line);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back uses the same lock as the navigation bar's left button and closes with the
        // right-hand fades, the reverse of the left-hand fades used when screens are opened.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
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
    public void onClick(View v) {
        if(actLock) {
            return;
        }

        Intent intent;
        JSONArray favorites;
        int size;
        switch (v.getId()) {
            case R.id.product_buy:
                try {
                    // If no app handles the buy URL, startActivity throws before actLock is set,
                    // so the error is logged and the user can tap again.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mBuyUrl));
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                    actLock = true;
                } catch (Exception e) {
                    Log.e(TAG, "Buy button exception message = " + e.getMessage());
                }
                break;
            case R.id.product_share:
                // Shares the title as the subject and the page URL, not the buy URL, as plain text
                // through a chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                intent.putExtra(Intent.EXTRA_TEXT, mUrl);
                startActivity(Intent.createChooser(intent, getString(R.string.shop_content_share_text)));
                actLock = true;
                break;

            case R.id.product_favor:
                // The favourites live in the service, so the tap does nothing until it is bound.
                if(mDigService == null) {
                    break;
                }
                favorites = mDigService.getFavoriteProduct();
                // With no stored index the id is appended and the array is then searched to record
                // its position; otherwise the entry at the stored index is removed. In both cases
                // the array is passed back to the service at the end.
                if(-1 == mFavoredIndex) {
                    favorites.put(mId);
                    size = favorites.length();
                    for(int i = 0; i < size; ++i) {
                        try {
                            if(favorites.getString(i) == mId) {
                                mFavoredIndex = i;
                                break;
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Set favorite data exception message = " + e.getMessage());
                        }
                    }
                    mImageButtonFavor.setImageResource(R.drawable.icon_like_orange);
                } else {
                    // JSONArray.remove shifts the later entries down, so the index is reset to -1
                    // instead of being kept.
                    favorites.remove(mFavoredIndex);
                    mFavoredIndex = -1;
                    mImageButtonFavor.setImageResource(R.drawable.icon_like_line);
                }
                mDigService.setFavoriteProduct(favorites);
                break;
        }
    }

    private void initView() {

        // Before Android 9 the language is applied here, before setContentView, so the layout is
        // inflated with the chosen locale's resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utilities.initLanguage(this, dm);
        }

        setContentView(R.layout.activity_product);

        NavigationBar contentNavigationBar = findViewById(R.id.navigation_bar);
        contentNavigationBar.setLeftButtonResource(R.drawable.icon_back);
        contentNavigationBar.setLeftButtonVisible(true);
        contentNavigationBar.addListener(mNavigationBarListener);

        // The progress indicator stays visible until the WebView reports its first finished page.
        mProgress = findViewById(R.id.progress);
        mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
        mProgress.setVisibility(View.VISIBLE);

        WebView webView = findViewById(R.id.product_web);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(mUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // http and https links are never loaded in this WebView: they open in an outside
                // viewer, and returning true stops the WebView from navigating. The digtaiwan
                // scheme opens an article or guide screen in the app, and any other scheme falls
                // back to the default handling.
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                String url = uri.toString();

                if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                    if(actLock) {
                        return true;
                    }

                    actLock = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                    return true;
                } else if ("digtaiwan".equalsIgnoreCase(scheme)) {
                    if(actLock) {
                        return true;
                    }

                    Set<String> keys = uri.getQueryParameterNames();
                    for (String key : keys) {
                        if("article_id".equalsIgnoreCase(key)) {
                            String value = uri.getQueryParameter(key);
                            if(value != null) {
                                // Article lookup needs the service's "main" database; if the map
                                // is missing or empty, or has no such entry, the link falls back
                                // to default handling.
                                HashMap<String, Database> dbInfo = DigService.getDBInfo();
                                if(dbInfo == null || dbInfo.size() <= 0) {
                                    return super.shouldOverrideUrlLoading(view, request);
                                }
                                Database database = dbInfo.get("main");
                                if(database == null) {
                                    return super.shouldOverrideUrlLoading(view, request);
                                }

                                try {
                                    // A non-numeric id makes Integer.valueOf throw, and a failed
                                    // query lands in the same catch, so the link falls back to
                                    // default handling without setting actLock.
                                    Article article = database.getDB(ProductActivity.this.getApplicationContext()).getArticle(Integer.valueOf(value));

                                    Intent intent;
                                    // External articles open their own URL in another app. Other
                                    // articles open in WebActivity, with their URL appended to
                                    // BuildConfig.HTML_URL.
                                    if (article.isExternal()) {
                                        intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(article.getUrl()));
                                    } else {
                                        intent = new Intent(ProductActivity.this, WebActivity.class);
                                        intent.putExtra("com.cctips.digtaiwan.extra.FROM", WebActivity.FROM_HOME);
                                        intent.putExtra("com.cctips.digtaiwan.extra.TITLE", article.getTitle());
                                        intent.putExtra("com.cctips.digtaiwan.extra.URL",
                                                BuildConfig.HTML_URL + article.getUrl());
                                    }
                                    startActivityForResult(intent, 0);
                                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                                    actLock = true;
                                    return true;
                                } catch (Exception e) {
                                    Log.w(TAG, "Query article exception message = " + e.getMessage());
                                }
                            }
                            return super.shouldOverrideUrlLoading(view, request);
                        } else if("guide_id".equalsIgnoreCase(key)) {
                            String value = uri.getQueryParameter(key);
                            if(value != null) {
                                try {
                                    // A non-numeric guide_id throws in Integer.valueOf before any
                                    // launch, and the link then falls back to default handling.
                                    Intent intent = new Intent(ProductActivity.this, GuideActivity.class);
                                    intent.putExtra("com.cctips.digtaiwan.extra.ID", Integer.valueOf(value));
                                    intent.putExtra("com.cctips.digtaiwan.extra.FROM", GuideActivity.FROM_HOME);
                                    startActivityForResult(intent, 0);
                                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                                    actLock = true;
                                    return true;
                                } catch (Exception e) {
                                    Log.w(TAG, "Start guide activity exception message = " + e.getMessage());
                                }
                            }
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        Button buyButton = findViewById(R.id.product_buy);
        // The buy button keeps its space in the layout but is hidden without a buy URL; since
        // onCreate already requires a non-null buy URL, only an empty string takes the else
        // branch.
        if(mBuyUrl != null && !"".equals(mBuyUrl)) {
            buyButton.setOnClickListener(this);
        } else {
            buyButton.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.product_share).setOnClickListener(this);

        mImageButtonFavor = findViewById(R.id.product_favor);
        mImageButtonFavor.setOnClickListener(this);
    }

    private void initServiceConnection() {

        // The connection must exist before onCreate calls bindService, which uses this field.
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DigService.ServiceBinder binder = (DigService.ServiceBinder) service;
                // The cast to DigService.ServiceBinder assumes the bound service returns its local
                // binder, which gives direct access to the service object.
                mDigService = binder.getService();

                // Update favorite status
                JSONArray favorites = mDigService.getFavoriteProduct();
                // Unlike onActivityResult, a failed match changes neither the index nor the icon,
                // so both keep their starting values.
                int size = favorites.length();
                for(int i = 0; i < size; ++i) {
                    try {
                        if(favorites.getString(i).equals(mId)) {
                            mFavoredIndex = i;
                            mImageButtonFavor.setImageResource(R.drawable.icon_like_orange);
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Check favorite exception message = " + e.getMessage());
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After unbinding and dropping the reference, favourite taps do nothing, and
                // onDestroy's later unbind throws and is caught.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    /**
     * Each field is read separately, so one failed read, which is logged, does not stop the
     * others. An empty string stored by onPause for a null field reads back non-null and passes
     * the check in onCreate.
     */
    private void setRecovery() {
        try {
            mId = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_ID);
        } catch(Exception e) {
            Log.w(TAG, "setRecovery id exception message = " + e.getMessage());
        }
        try {
            mTitle = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_TITLE);
        } catch(Exception e) {
            Log.w(TAG, "setRecovery title exception message = " + e.getMessage());
        }
        try {
            mUrl = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_URL);
        } catch(Exception e) {
            Log.w(TAG, "setRecovery url exception message = " + e.getMessage());
        }
        try {
            mBuyUrl = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_PRODUCT_URL_BUY);
        } catch(Exception e) {
            Log.w(TAG, "setRecovery buy url exception message = " + e.getMessage());
        }
    }

    /**
     * The left button does the same as the back key: the same lock check, close and right-hand
     * fade animation.
     */
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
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
}
