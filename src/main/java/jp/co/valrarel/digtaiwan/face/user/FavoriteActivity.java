/*
 * Shows the user's favorite spots and favorite products in one RecyclerView, with two tab buttons
 * switching between two adapters. onCreate opens the "main" database, registers a local receiver
 * for download broadcasts, and binds DigService. Once the service connects, its JSON id arrays are
 * resolved into Guide and Product rows and handed to the adapters. Tapping a row opens
 * GuideActivity or ProductActivity, and tapping a favor button asks for confirmation in a Dialog
 * before the id is removed from both the JSON array and the row list and the array is written back
 * to the service. A Handler batches picture loading near the visible rows and redraws the lists
 * when downloads finish, while actLock blocks further input until the current action ends.
 */
package jp.co.valrarel.digtaiwan.face.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.data.model.Product;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.face.shop.ProductActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.DatabaseHelper;
import jp.co.valrarel.digtaiwan.sqlite.model.Guide;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.RecyclableImage;
import jp.co.valrarel.digtaiwan.view.Star;

import org.json.JSONArray;

/**
 * Acts as the click listener for the tab buttons and for every row and favor button bound by both
 * adapters, so onClick dispatches on the view id.
 */
public class FavoriteActivity extends Activity implements View.OnClickListener
{
    private final String TAG = "Explore Filter";
    /**
     * Key under the APP_RECOVERY preferences where onPause saves the selected tab and setRecovery
     * reads it back.
     */
    private final String APP_RECOVERY_FAVORITE_SELECTED_TAB = "favorite_selected_tab";

    /**
     * What codes for mHandler: picture loads are queued by tab switches and scrolling, and
     * picture-ready refreshes are queued by the download receiver.
     */
    private final int MESSAGE_LOAD_PICTURES = 0x0901;
    private final int MESSAGE_PICTURE_READY = 0x0902;
    /**
     * Request codes for the child screens; onActivityResult refreshes favorites on a cancelled
     * result only for these two.
     */
    private final int REQUEST_GUIDE_ACTIVITY = 0x0A01;
    private final int REQUEST_PRODUCT_ACTIVITY = 0x0A02;
    /**
     * Tab values held in mSelectedTab and saved as plain ints; setSelected acts only on these two
     * values.
     */
    private final int FAVORITE_SPOT = 1;
    private final int FAVORITE_PRODUCT = 2;

    private Button mButtonSpot;
    private Button mButtonProduct;
    private RecyclerView mFavoriteList;

    private PictureReadyBroadcastReceiver mPictureReadyBroadcastReceiver = null;
    private LocalBroadcastManager mLocalBroadcastManager;

    private Handler mHandler;
    private DigService mDigService;
    /**
     * Favorite spot ids as returned by DigService. Removals are written back from this array, and
     * onActivityResult compares its string form with the service's array to spot outside changes.
     */
    private JSONArray mJSONArraySpot;
    /**
     * Guide rows resolved from mJSONArraySpot by the database helper. The SpotAdapter holds this
     * same list, so removing an entry here changes what is shown after notifyDataSetChanged.
     */
    private List<Guide> mFavoriteSpotList;
    /**
     * Product counterparts of the two spot fields above, with String ids and the ProductAdapter
     * sharing the list.
     */
    private JSONArray mJSONArrayProduct;
    List<Product> mFavoriteProductList;
    /**
     * Id picked for removal while the confirmation dialog is open. null for products and -1 for
     * spots mean nothing is pending, and both dialog buttons reset them.
     */
    private String mSelectedProductId = null;
    private int mSelectedSpotId = -1;

    private int mSelectedTab = FAVORITE_SPOT;
    /**
     * Range of visible rows last reported by the scroll listener and read by the picture thread;
     * the defaults cover the first rows before any scroll.
     */
    int mListVisiblePositionStart = 0;
    int mListVisiblePositionEnd = 3;

    private SpotAdapter mSpotAdapter;
    private ProductAdapter mProductAdapter;

    private DatabaseHelper mDatabaseMain;
    private Dialog mDialog;
    private ServiceConnection mDigServiceConnection;
    /**
     * Set when a row opens a screen, a dialog opens, or the activity is closing. It is cleared by
     * the removal dialogs and by onActivityResult, so repeated taps cannot start a second action
     * meanwhile.
     */
    private boolean actLock = false;

    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onMenuPressed() {
        }

        @Override
        public void onRightPressed() {
        }

        // Behaves like the back key in onKeyDown: finishes once and ignores presses while another
        // action holds the lock.
        @Override
        public void onLeftPressed() {
            if (actLock)
                return;
            actLock = true;
            FavoriteActivity.this.finish();
            FavoriteActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }
    };

    /**
     * Shown when the database cannot be prepared; the left button ends the activity with result
     * code 2706 and no transition, and the right button does nothing.
     */
    private Dialog.DialogEvent mUnknownErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            FavoriteActivity.this.setResult(2706);
            FavoriteActivity.this.finish();
            FavoriteActivity.this.overridePendingTransition(0, 0);
        }

        @Override
        public void RightButtonClick() {
        }
    };

    private Dialog.DialogEvent mRemoveFavoriteSpotDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // Cancel only clears the pending id and releases the lock; no data is touched.
            FavoriteActivity.this.mSelectedSpotId = -1;
            FavoriteActivity.this.actLock = false;
        }

        @Override
        public void RightButtonClick() {
            // Looks up the selected id in the JSON array, drops the matching Guide row, then
            // removes the JSON entry and pushes the shortened array to the service. Example: array
            // [3, 7, 9] with id 7 matches at i = 1, leaving [3, 9].
            if (-1 != FavoriteActivity.this.mSelectedSpotId) {
                int nLength = FavoriteActivity.this.mJSONArraySpot.length();
                int i, j, nSize;
                for (i = 0; i < nLength; ++i) {
                    try {
                        int nId = FavoriteActivity.this.mJSONArraySpot.getInt(i);
                        if (nId == FavoriteActivity.this.mSelectedSpotId) {
                            // The row is found by comparing ids rather than by reusing index i, so
                            // the step does not depend on the two lists having the same order.
                            nSize = FavoriteActivity.this.mFavoriteSpotList.size();
                            for (j = 0; j < nSize; ++j) {
                                if (nId == FavoriteActivity.this.mFavoriteSpotList.get(j).getId()) {
                                    FavoriteActivity.this.mFavoriteSpotList.remove(j);
                                    break;
                                }
                            }
                            // The break right after this removal stops the loop before it reads
                            // the shortened array against the old nLength.
                            FavoriteActivity.this.mJSONArraySpot.remove(i);
                            // Writes the shortened array back to DigService before the list is
                            // redrawn from the shared row list.
                            FavoriteActivity.this.mDigService.setFavoriteSpot(FavoriteActivity.this.mJSONArraySpot);
                            FavoriteActivity.this.mSpotAdapter.notifyDataSetChanged();
                            break;
                        }
                    } catch (Exception ex) {
                        // A failing element is logged and the scan moves on to the next index.
                        Log.w(TAG, "Remove favorite spot exception message = " + ex.getMessage());
                    }
                }
                // The pending id and the lock are cleared whether or not a match was found.
                FavoriteActivity.this.mSelectedSpotId = -1;
            }
            FavoriteActivity.this.actLock = false;
        }
    };

    /**
     * Same confirm-and-remove flow as for spots, but ids are Strings compared with equals, and the
     * array and list are the product ones.
     */
    private Dialog.DialogEvent mRemoveFavoriteProductDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            FavoriteActivity.this.mSelectedProductId = null;
            FavoriteActivity.this.actLock = false;
        }

        @Override
        public void RightButtonClick() {
            if (null != FavoriteActivity.this.mSelectedProductId) {
                int nLength = FavoriteActivity.this.mJSONArrayProduct.length();
                int i, j, nSize;
                for (i = 0; i < nLength; ++i) {
                    try {
                        String szId = FavoriteActivity.this.mJSONArrayProduct.getString(i);
                        if (szId.equals(FavoriteActivity.this.mSelectedProductId)) {
                            nSize = FavoriteActivity.this.mFavoriteProductList.size();
                            for (j = 0; j < nSize; ++j) {
                                if (szId.equals(FavoriteActivity.this.mFavoriteProductList.get(j).getId())) {
                                    FavoriteActivity.this.mFavoriteProductList.remove(j);
                                    break;
                                }
                            }
                            FavoriteActivity.this.mJSONArrayProduct.remove(i);
                            FavoriteActivity.this.mDigService.setFavoriteProduct(FavoriteActivity.this.mJSONArrayProduct);
                            FavoriteActivity.this.mProductAdapter.notifyDataSetChanged();
                            break;
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Remove favorite product exception message = " + ex.getMessage());
                    }
                }
                FavoriteActivity.this.mSelectedProductId = null;
            }
            FavoriteActivity.this.actLock = false;
        }
    };

    /**
     * From Android P on, the language is applied by wrapping the context returned by
     * Utilities.initLanguage. If that is null, or on older versions, the base context is used as
     * is, and initView applies the language instead.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context context = Utilities.initLanguage(newBase);
            if (null != context) {
                super.attachBaseContext(new ContextWrapper(context));
                return;
            }
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A recovery extra of 17 restores the last saved tab before the views are built, so the
        // first setSelected after the service connects shows that tab.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            if (17 == bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0)) {
                setRecovery();
            }
        }

        // Everything below needs the main database; a null map, an empty map, a missing entry or
        // an exception all end at the DG001 error dialog.
        HashMap<String, Database> dbInfos = DigService.getDBInfo();
        if (null != dbInfos) {
            if (0 < dbInfos.size()) {
                Database dbInfo = dbInfos.get("main");
                if (null != dbInfo) {
                    try {
                        mDatabaseMain = dbInfo.getDB(this.getApplicationContext());

                        // The receiver is registered through LocalBroadcastManager, so it only
                        // hears broadcasts sent locally within this app process.
                        mPictureReadyBroadcastReceiver = new PictureReadyBroadcastReceiver();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.cctips.digtaiwan.action.DOWNLOADED");
                        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
                        mLocalBroadcastManager.registerReceiver(mPictureReadyBroadcastReceiver, intentFilter);

                        // Order matters: the views and adapters must exist before the service
                        // callback fills them, and the handler must exist before setSelected or a
                        // scroll posts messages to it.
                        initView();
                        initHandler();
                        initServiceConnection();

                        // The service is started as well as bound; binding with flags 0 does not
                        // create the service, so startService is what keeps it running.
                        Intent serviceIntent = new Intent(FavoriteActivity.this, DigService.class);
                        startService(serviceIntent);
                        bindService(serviceIntent, mDigServiceConnection, 0);
                        // Returning here skips the error dialog on the success path.
                        return;
                    } catch (Exception ex) {
                        Log.w(TAG, "Explore prepare database exception message = " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }
        showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If DigService is not running, the activity closes with result code 2705. Otherwise the
        // recovery preference is set to 17, and it is written only when the stored value differs;
        // a failed read leaves 0, which forces a write.
        if (DigService.isRunning()) {
            int recovery = 0;
            try {
                recovery = Utilities.getIntFromSharedPreferences(this.getApplicationContext(),
                        "APP_SETTINGS", "recovery");
            } catch (Exception ex) {
                Log.w(TAG, "Exception message = " + ex.getMessage());
            }
            if (17 != recovery){
                Utilities.setValueToSharedPreferences(this.getApplicationContext(),
                        "APP_SETTINGS", "recovery", 17);
            }
        } else {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onPause() {
        // Saves the selected tab for setRecovery, reading first so the preference is written only
        // on change. A failed read leaves -1, which matches neither tab, so a write follows.
        int nSelectedTab = -1;
        try {
            nSelectedTab = Utilities.getIntFromSharedPreferences(this.getApplicationContext(),
                    "APP_RECOVERY", APP_RECOVERY_FAVORITE_SELECTED_TAB);
        } catch (Exception ex) {
            Log.w(TAG, "Exception message = " + ex.getMessage());
        }
        if (mSelectedTab != nSelectedTab) {
            Utilities.setValueToSharedPreferences(this.getApplicationContext(),
                    "APP_RECOVERY", APP_RECOVERY_FAVORITE_SELECTED_TAB, mSelectedTab);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Drops queued picture loads and clears the handler reference before the activity goes
        // away.
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
            mHandler = null;
        }

        // Unregistering and unbinding are each guarded on their own, so a failure in one, for
        // example after onCreate stopped before registering, does not skip the other or
        // super.onDestroy.
        try {
            mLocalBroadcastManager.unregisterReceiver(mPictureReadyBroadcastReceiver);
        } catch (Exception ex) {
            Log.w(TAG, "Unregister picture ready receiver exception message = " + ex.getMessage());
        }

        try {
            unbindService(mDigServiceConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result means control came back here. Favorites are re-read from the service,
        // and a list is reloaded from the database only when its JSON string changed. Any other
        // result is passed on to this activity's caller, and the activity finishes.
        if (RESULT_CANCELED == resultCode) {
            if ((REQUEST_GUIDE_ACTIVITY == requestCode) ||
                    (REQUEST_PRODUCT_ACTIVITY == requestCode)) {
                if (null != mDigService) {
                    JSONArray jsonArraySpot = mDigService.getFavoriteSpot();
                    // Example: stored [3, 9] against service [3, 9, 12] differ as strings, so the
                    // spot rows are queried again and set on the adapter, which redraws.
                    if (!jsonArraySpot.toString().equals(mJSONArraySpot.toString())) {
                        mJSONArraySpot = jsonArraySpot;
                        mFavoriteSpotList = mDatabaseMain.getFavoriteGuides(mJSONArraySpot);
                        mSpotAdapter.setData(mFavoriteSpotList);
                    }
                    JSONArray jsonArrayProduct = mDigService.getFavoriteProduct();
                    if (!jsonArrayProduct.toString().equals(mJSONArrayProduct.toString())) {
                        mJSONArrayProduct = jsonArrayProduct;
                        mFavoriteProductList = mDatabaseMain.getFavoriteProducts(mJSONArrayProduct);
                        mProductAdapter.setData(mFavoriteProductList);
                    }
                }
            }
            // The lock taken when the child screen was opened is released only on this cancelled
            // path.
            actLock = false;
        } else {
            this.setResult(resultCode, data);
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed in all cases; while locked it does nothing, otherwise it locks
                // and finishes with the right-hand fade.
                if (actLock)
                    return true;
                actLock = true;
                FavoriteActivity.this.finish();
                FavoriteActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Every tap, including tab switches, is ignored while actLock is held.
        if (actLock)
            return;
        switch (view.getId()) {
            case R.id.favorite_spot:
                // Re-selecting the current tab does nothing, so the adapter is not reattached
                // needlessly.
                if (FAVORITE_SPOT != mSelectedTab) {
                    mSelectedTab = FAVORITE_SPOT;
                    setSelected(mSelectedTab);
                }
                break;
            case R.id.favorite_product:
                if (FAVORITE_PRODUCT != mSelectedTab){
                    mSelectedTab = FAVORITE_PRODUCT;
                    setSelected(mSelectedTab);
                }
                break;
            // The casts below rely on the tags set in the adapters: a spot row and its favor
            // button carry the Integer guide id, a product row carries the Product itself, and its
            // favor button carries the String id.
            case R.id.guide_brief_item:
                actLock = true;
                Intent guideIntent = new Intent(FavoriteActivity.this, GuideActivity.class);
                guideIntent.putExtra("com.cctips.digtaiwan.extra.ID", ((Integer) view.getTag()).intValue());
                startActivityForResult(guideIntent, REQUEST_GUIDE_ACTIVITY);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;
            case R.id.guide_brief_item_favor:
                actLock = true;
                // Only stores the id; the dialog's confirm button does the actual removal.
                mSelectedSpotId = ((Integer) view.getTag()).intValue();
                showDialog(Dialog.DIALOG_TYPE.DG005, mRemoveFavoriteSpotDialogEvent);
                break;
            case R.id.product_item_layout:
                actLock = true;
                Intent productIntent = new Intent(FavoriteActivity.this, ProductActivity.class);
                // The whole Product is read from the tag so its id, title and both URLs can be
                // passed to ProductActivity without a lookup.
                Product product = (Product)view.getTag();
                productIntent.putExtra("com.cctips.digtaiwan.extra.ID", product.getId());
                productIntent.putExtra("com.cctips.digtaiwan.extra.TITLE", product.getTitle());
                productIntent.putExtra("com.cctips.digtaiwan.extra.URL", product.getUrl());
                productIntent.putExtra("com.cctips.digtaiwan.extra.URL_EXTERNAL", product.getExternalUrl());
                startActivityForResult(productIntent, REQUEST_PRODUCT_ACTIVITY);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;
            case R.id.product_item_favor:
                actLock = true;
                mSelectedProductId = ((String) view.getTag());
                showDialog(Dialog.DIALOG_TYPE.DG005, mRemoveFavoriteProductDialogEvent);
                break;
        }
    }

    private void initView() {
        // Before P, the language is applied here from the display metrics, standing in for the
        // context wrapping done in attachBaseContext, and it runs before setContentView inflates
        // the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utilities.initLanguage(this, dm);
        }
        setContentView(R.layout.activity_favorite);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.favorite_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_back);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        // initialize spot button
        mButtonSpot = findViewById(R.id.favorite_spot);
        mButtonSpot.setOnClickListener(this);

        // initialize product button
        mButtonProduct = findViewById(R.id.favorite_product);
        mButtonProduct.setOnClickListener(this);

        // Both adapters are created once; setSelected swaps which one the RecyclerView shows.
        mSpotAdapter = new SpotAdapter();

        mProductAdapter = new ProductAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(FavoriteActivity.this,
                RecyclerView.VERTICAL, false);
        mFavoriteList = findViewById(R.id.favorite_list);
        mFavoriteList.setLayoutManager(layoutManager);
        mFavoriteList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll event records the visible range and queues a load 200 ms later. When
                // one load runs it removes the other queued copies, so during a long scroll loads
                // happen about every 200 ms rather than once per event.
                mListVisiblePositionStart = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                mListVisiblePositionEnd = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                mHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_PICTURES, 200);
            }
        });
    }

    private void initHandler() {
        // Created without a Looper on the thread running onCreate, so both messages are handled on
        // the main thread, where the adapters may be notified.
        mHandler = new Handler(message -> {
            switch(message.what) {
                case MESSAGE_LOAD_PICTURES:
                    try {
                        // Removes duplicates still queued from rapid scrolling, so only this run
                        // uses the current range.
                        mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
                        // Only the product tab loads pictures here; spot rows show whatever
                        // Guide.getPicture already holds.
                        if (FAVORITE_PRODUCT == mSelectedTab) {
                            // The thread walks a copy, so removals on the main thread meanwhile do
                            // not shift its indices.
                            final List<Product> favoriteProductList = new ArrayList<>(mFavoriteProductList);
                            // Load pictures near the visible range and release the ones far from it
                            Thread getPictureThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The window spans 5 rows above and 8 rows below the
                                        // visible range, clamped to the list. Example: visible
                                        // 10..13 in a list of 30 gives nStart 5 and nEnd 21, so
                                        // rows 0..4 and 21..29 release their pictures and rows
                                        // 5..20 load. With only 12 rows, nEnd becomes 12.
                                        int nStart = mListVisiblePositionStart - 5;
                                        int nEnd = mListVisiblePositionEnd + 8;
                                        if (0 > nStart)
                                            nStart = 0;
                                        if (favoriteProductList.size() < nEnd)
                                            nEnd = favoriteProductList.size();

                                        int i;
                                        // A picture is cleared and its status reset to 0 only when
                                        // recyclePicture returns true; otherwise the product is
                                        // left untouched.
                                        for (i = 0; i < nStart; ++i) {
                                            Product product = favoriteProductList.get(i);
                                            if (product.recyclePicture()) {
                                                product.setPicture(null);
                                                product.setPictureStatus(0);
                                            }
                                        }
                                        for (i = nEnd; i < favoriteProductList.size(); ++i) {
                                            Product product = favoriteProductList.get(i);
                                            if (product.recyclePicture()) {
                                                product.setPicture(null);
                                                product.setPictureStatus(0);
                                            }
                                        }

                                        // Loads when the status is 0, or when it is 2 but the
                                        // bitmap is gone; products with any other status are
                                        // skipped.
                                        for (i = nStart; i < nEnd; ++i) {
                                            Product product = favoriteProductList.get(i);
                                            if ((0 == product.getPictureStatus()) ||
                                                    ((2 == product.getPictureStatus()) &&
                                                            (null == product.getPicture()))) {
                                                product.loadPicture(FavoriteActivity.this.getApplicationContext());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.w(TAG, "Load favorite picture thread exception message = " + ex.getMessage());
                                    }
                                }
                            };
                            // The thread touches no views; redraws come later through
                            // MESSAGE_PICTURE_READY when the download broadcast arrives.
                            getPictureThread.start();
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Load pictures exception message = " + ex.getMessage());
                    }
                    break;
                case MESSAGE_PICTURE_READY:
                    // Both adapters are refreshed whichever tab is showing, since either list may
                    // hold the finished picture.
                    mSpotAdapter.notifyDataSetChanged();
                    mProductAdapter.notifyDataSetChanged();
                    break;
            }
            return true;
        });
    }

    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                DigService.ServiceBinder serviceBinder = (DigService.ServiceBinder) binder;
                mDigService = serviceBinder.getService();
                // Runs once bindService connects, which is the first point where favorites are
                // available; until then both adapters hold no data and report zero items.
                mJSONArraySpot = mDigService.getFavoriteSpot();
                mJSONArrayProduct = mDigService.getFavoriteProduct();
                mFavoriteSpotList = mDatabaseMain.getFavoriteGuides(mJSONArraySpot);
                mFavoriteProductList = mDatabaseMain.getFavoriteProducts(mJSONArrayProduct);
                mSpotAdapter.setData(mFavoriteSpotList);
                mProductAdapter.setData(mFavoriteProductList);
                // Attaches the adapter for the current tab, which may have been restored by
                // setRecovery, and starts picture loading if that tab is products.
                FavoriteActivity.this.setSelected(mSelectedTab);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unbinds and drops the reference, so onActivityResult skips its refresh while no
                // service is connected.
                FavoriteActivity.this.unbindService(this);
                mDigService = null;
            }
        };
    }

    private void showDialog(Dialog.DIALOG_TYPE dialogType, Dialog.DialogEvent dialogEvent) {
        if (null != mDialog) {
            // Once a DG001 dialog has been created, no later dialog replaces it, so the user can
            // only leave through it. Any other open dialog is dismissed before the new one is
            // shown.
            if (Dialog.DIALOG_TYPE.DG001 == mDialog.getDialogType())
                return;
            if (mDialog.isShowing())
                mDialog.dismiss();
        }

        // No dialog is created once the activity is destroyed, since a window cannot be shown for
        // it then.
        if (!this.isDestroyed()) {
            mDialog = new Dialog(this);
            mDialog.setDialog(dialogType, dialogEvent);
            mDialog.show();
        }
        return;
    }

    private void setRecovery() {
        try {
            // Only an exception keeps the default FAVORITE_SPOT; otherwise whatever int is stored
            // becomes the tab.
            mSelectedTab = Utilities.getIntFromSharedPreferences(this.getApplicationContext(),
                    "APP_RECOVERY", APP_RECOVERY_FAVORITE_SELECTED_TAB);
        } catch (Exception ex) {
            Log.w(TAG, "setRecovery Exception message = " + ex.getMessage());
        }
    }

    private void setSelected(int nSelected) {
        switch (nSelected) {
            case FAVORITE_SPOT:
                mButtonSpot.setBackgroundResource(R.drawable.bg_rounded_left_corners_orange_selected);
                mButtonSpot.setTextColor(getColor(R.color.wt01));
                mButtonProduct.setBackgroundResource(R.drawable.bg_rounded_right_corners_orange);
                mButtonProduct.setTextColor(getColor(R.color.or01));
                // The RecyclerView shows whichever adapter is attached, so switching tabs means
                // setting the other adapter, which rebinds from its own list.
                mFavoriteList.setAdapter(mSpotAdapter);
                mFavoriteList.setBackgroundColor(getColor(R.color.wt01));
                break;
            case FAVORITE_PRODUCT:
                mButtonSpot.setBackgroundResource(R.drawable.bg_rounded_left_corners_orange);
                mButtonSpot.setTextColor(getColor(R.color.or01));
                mButtonProduct.setBackgroundResource(R.drawable.bg_rounded_right_corners_orange_selected);
                mButtonProduct.setTextColor(getColor(R.color.wt01));
                mFavoriteList.setAdapter(mProductAdapter);
                mFavoriteList.setBackgroundColor(getColor(R.color.gr07));
                // A picture load is queued right away because the list may not scroll after the
                // switch, and scrolling is the only other trigger.
                mHandler.sendEmptyMessage(MESSAGE_LOAD_PICTURES);
                break;
        }
    }

    /**
     * Binds Guide rows from the list given by setData and reports zero items while that list is
     * null.
     */
    private class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.SpotHolder> {
        private List<Guide> mData;

        SpotAdapter() {
        }

        class SpotHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout layout;
            private ImageView image;
            private TextView title;
            private TextView description;
            private TextView rating;
            private Star star;
            private ImageButton favor;
            SpotHolder(ConstraintLayout cl) {
                super(cl);
                layout = cl.findViewById(R.id.guide_brief_item);
                image = cl.findViewById(R.id.guide_brief_item_image);
                title = cl.findViewById(R.id.guide_brief_item_title);
                description = cl.findViewById(R.id.guide_brief_item_description);
                rating = cl.findViewById(R.id.guide_brief_item_rating);
                star = cl.findViewById(R.id.guide_brief_item_star);
                favor = cl.findViewById(R.id.guide_brief_item_favor);
                // The favor button is forced visible, since every row on this screen is a favorite
                // that can be removed.
                favor.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public SpotHolder onCreateViewHolder(ViewGroup parent, int type) {
            ConstraintLayout cl = (ConstraintLayout) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_guide_brief, parent, false);
            return new SpotHolder(cl);
        }

        @Override
        public void onBindViewHolder(SpotAdapter.SpotHolder holder, int position) {
            Guide guide = mData.get(position);
            Bitmap picture = guide.getPicture();
            // A null picture shows the no-photo icon, so a reused holder never keeps another
            // guide's image.
            if (null == picture) {
                holder.image.setImageResource(R.drawable.icon_no_photo);
            } else {
                holder.image.setImageBitmap(picture);
            }
            holder.title.setText(guide.getName());
            holder.description.setText(guide.getDescription());
            // The rating is shown with one decimal in the default locale; for example, 4.25 shows
            // as 4.3, or as 4,3 where commas mark decimals.
            holder.rating.setText(String.format(Locale.getDefault(), "%.1f", guide.getRating()));
            holder.star.setRating(guide.getRating());
            // Both tags hold the guide id as an Integer, which onClick casts back for
            // GuideActivity or for the removal dialog.
            holder.layout.setTag(Integer.valueOf(guide.getId()));
            holder.layout.setOnClickListener(FavoriteActivity.this);
            holder.favor.setTag(Integer.valueOf(guide.getId()));
            holder.favor.setOnClickListener(FavoriteActivity.this);
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Keeps the caller's list, not a copy, so later removals made on that list appear after
         * notifyDataSetChanged.
         */
        public void setData(List<Guide> data) {
            mData = data;
            SpotAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Binds Product rows from the shared favorite list and reports zero items while that list is
     * null.
     */
    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {
        private List<Product> mData;

        ProductAdapter() {
        }

        class ProductHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private RecyclableImage image;
            private TextView title;
            private TextView description;
            private TextView price;
            private Star rating;
            private ImageButton favor;
            ProductHolder(CardView cv) {
                super(cv);
                view = cv.findViewById(R.id.product_item_layout);
                image = cv.findViewById(R.id.product_item_image);
                title = cv.findViewById(R.id.product_item_title);
                description = cv.findViewById(R.id.product_item_description);
                price = cv.findViewById(R.id.product_item_price);
                rating = cv.findViewById(R.id.product_item_star);
                favor = cv.findViewById(R.id.product_item_favor);
                favor.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ProductHolder onCreateViewHolder(ViewGroup parent, int type) {
            CardView cv = (CardView)LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_product, parent, false);
            return new ProductHolder(cv);
        }

        @Override
        public void onBindViewHolder(ProductAdapter.ProductHolder holder, int position) {
            Product product = mData.get(position);
            Bitmap picture = product.getPicture();
            // A missing picture clears the image instead of showing a placeholder, so a reused
            // holder does not show a bitmap from another product.
            if (null != picture) {
                holder.image.setImageBitmap(picture);
            } else {
                holder.image.setImageBitmap(null);
            }
            holder.title.setText(product.getTitle());
            holder.description.setText(product.getDescription());
            holder.rating.setRating(product.getRating());
            holder.price.setText(product.getPrice());
            // The row is tagged with the Product and the favor button with its id, matching the
            // casts onClick makes for these two view ids.
            holder.view.setTag(product);
            holder.view.setOnClickListener(FavoriteActivity.this);
            holder.favor.setTag(product.getId());
            holder.favor.setOnClickListener(FavoriteActivity.this);
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Like SpotAdapter.setData, this stores the reference and redraws at once.
         */
        private void setData(List<Product> data) {
            mData = data;
            ProductAdapter.this.notifyDataSetChanged();
        }
    }

    private class PictureReadyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String intentAction = intent.getAction();
            // Each download broadcast replaces any pending refresh with one 200 ms later, so a
            // burst of downloads leads to a single redraw of both lists.
            if("com.cctips.digtaiwan.action.DOWNLOADED".equals(intentAction)){
                mHandler.removeMessages(MESSAGE_PICTURE_READY);
                mHandler.sendEmptyMessageDelayed(MESSAGE_PICTURE_READY, 200);
            }
        }
    }
}
