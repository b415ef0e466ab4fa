/*
 * Shows a shop screen with a row of main category buttons, a row of subcategory buttons for the
 * chosen main category, a paged product list and a search overlay. Requests go to a bound
 * DigService. Replies come back as messages on mHandler, which parses their JSON into static lists
 * that outlive the activity until clearData runs. Scrolling tracks the visible range, asks for the
 * next page near the end and loads pictures around the visible rows on a background thread. Tab
 * taps, back presses and product page results end the page with a result code for the caller.
 */
package jp.co.valrarel.digtaiwan.face.shop;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Product;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Category;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;
import jp.co.valrarel.digtaiwan.view.RecyclableImage;
import jp.co.valrarel.digtaiwan.view.Star;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shop page
 * Show products of each category
 */
public class ShopActivity extends Activity implements View.OnClickListener, TextWatcher {
    /**
     * Log tag for the warnings written when preference reads, JSON parsing, receiver cleanup or
     * picture loading fail.
     */
    private final String TAG = "Shop";

    /**
     * Key under the "APP_RECOVERY" preferences for the first visible product row. onPause writes
     * it and setRecovery scrolls back to it.
     */
    private final String APP_RECOVERY_SHOP_POSITION = "shop_position";

    /*** 訊息 ***/
    private final int MESSAGE_GOT_SHOP            = 0x901;
    /**
     * Each failure of the whole shop load makes the handler ask the service for the whole shop
     * again, using the same pair of message codes.
     */
    private final int MESSAGE_GET_SHOP_FAILED     = 0x902;
    /**
     * Product page replies and failures pass through tagReplies, so these arrive with the
     * requested category id in arg1.
     */
    private final int MESSAGE_GOT_PRODUCT         = 0x903;
    private final int MESSAGE_GET_PRODUCT_FAILED  = 0x904;
    /**
     * Search replies also pass through tagReplies, carrying the search number in arg1 so that
     * stale replies can be told apart.
     */
    private final int MESSAGE_GOT_SEARCH_RESULT   = 0x905;

    /**
     * Switches the product list to the selected category. A cached list is shown at once;
     * otherwise the first page is requested.
     */
    private final int MESSAGE_SET_PRODUCT_DATA = 0x906;
    /**
     * Frees pictures far from the visible rows and starts a thread that loads pictures near them.
     * Scrolling delays it by 200 ms.
     */
    private final int MESSAGE_LOAD_PICTURES    = 0x907;
    /**
     * Sent 200 ms after the last picture download broadcast, so a burst of downloads rebinds the
     * list only once.
     */
    private final int MESSAGE_PICTURE_READY    = 0x908;

    /**
     * Carries the search keyword in obj. afterTextChanged sends it 1000 ms after the last edit.
     */
    private final int MESSAGE_SEARCH_KEYWORD = 0x909;

    /**
     * Restores the saved scroll row. While the product adapter still has no data, it resends
     * itself every 500 ms.
     */
    private final int MESSAGE_RECOVER_POSITION  = 0x90a;
    /**
     * Hides the progress view. MESSAGE_GET_PRODUCT_FAILED falls through into this case as well.
     */
    private final int MESSAGE_DISMISS_PROGRESS  = 0x90b;
    /**
     * Carries the tapped Product in obj and opens the product page for it.
     */
    private final int MESSAGE_LAUNCH_PRODUCT    = 0x90c;
    /**
     * Sent 2000 ms after the first back press to clear isFinishing, so the second press must come
     * within that time.
     */
    private final int MESSAGE_CANCEL_FINISHING  = 0x90d;

    /**
     * Page size for product requests. Each page is requested at an offset equal to the rows
     * already held, so after two pages the next call asks for 30 rows from offset 60.
     */
    private final int ROWS_PER_TIME = 30;

    /**
     * Set to null in onDestroy. Sends made after that point throw, which is why several sends in
     * this class sit inside try blocks.
     */
    private Handler                    mHandler;
    private ServiceConnection          mDigServiceConnection;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every request path
     * checks it first and skips the request when it is null.
     */
    private DigService                 mDigService;
    /**
     * Only the left button, the search icon set in initView, does anything. The menu and right
     * callbacks are empty.
     */
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onLeftPressed() {
            // Show search layout and keyboard
            mSearchLayout.setVisibility(View.VISIBLE);
            // The field takes focus before showSoftInput, so the keyboard opens attached to the
            // search field.
            mEditTextSearch.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditTextSearch, 0);
        }

        @Override
        public void onMenuPressed() {
        }

        @Override
        public void onRightPressed() {
        }
    };

    /**
     * These lists are static, so a recreated activity reuses the loaded shop. All three are null
     * before the first connection and after clearData, and onServiceConnected checks for that to
     * choose between a full fetch and a restore.
     */
    private static List<Category>               mCategoryList;        // Main category list
    /**
     * Keyed by parent category id. A main category with no subcategories has no entry, so get
     * returns null and the subcategory adapter shows zero buttons.
     */
    private static SparseArray<List<Category>>  mSubcategoryLists;    // Sub-category lists
    /**
     * Keyed by category id, for main and subcategories alike. Each entry holds the pages loaded so
     * far and whether more may be requested.
     */
    private static SparseArray<ProductList>     mProductLists;        // Product lists

    /**
     * mSelectedMainId picks which subcategory row is shown, and mSelectedId picks whose products
     * are listed. The two are equal when a main category itself is chosen. For example, main 5
     * with subcategory 12 chosen gives 5 and 12, so subcategory 12 is highlighted and no main
     * button is.
     */
    private static int          mSelectedMainId = 0;
    private static int          mSelectedId = 0;

    /**
     * The four adapters are rebuilt on each onCreate. The main category, subcategory and product
     * adapters are refilled from the static lists when the service connects.
     */
    private CategoryAdapter 	        mCategoryAdapter;
    private SubcategoryAdapter 	        mSubcategoryAdapter;
    private ProductAdapter 				mProductAdapter;
    private SearchResultAdapter         mSearchResultAdapter;

    /**
     * Horizontal row of main category buttons. It is scrolled so that the selected category is on
     * screen.
     */
    private RecyclerView 				mCategoryButtons; // Category buttons
    private RecyclerView				mSubcategoryButtons;
    private RecyclerView				mProductList;
    private RecyclerView                mSearchResultList;

    /**
     * Shown from initView until the shop or a product page arrives, and flashed briefly when a
     * cached category is shown.
     */
    private Progress                    mProgress;
    private EditText                    mEditTextSearch;
    private ConstraintLayout            mSearchLayout;
    /**
     * The search adapter is built on this object's inner list, so results are cleared and refilled
     * in place and then shown with notifyDataSetChanged.
     */
    private static ProductList                  mSearchedProductList;
    /**
     * This is the keyword of the shown results, kept by MESSAGE_SEARCH_KEYWORD. It decides whether
     * a longer keyword can be filtered locally. It is static like the results it names.
     */
    private static String               mOriKeyword = "";
    /**
     * The number of the latest search request. Only the reply tagged with it is shown.
     */
    private static int                  mSearchNumber = 0;

    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy.
     */
    private PictureReadyBroadcastReceiver mPictureReadyBroadcastReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * First and last visible product rows, updated on every scroll. They feed paging, picture
     * loading and the saved recovery row. The starting 0 and 3 let the first picture load cover
     * the top rows before any scroll.
     */
    int mListVisiblePositionStart = 0;
    int mListVisiblePositionEnd   = 3;

    /**
     * isFinishing is true for 2 s after a first back press, and clicks and pausing clear it.
     * actLock is set when a product is tapped and cleared when the product page returns result 0;
     * while set, it blocks further taps and the exit by back.
     */
    private boolean isFinishing = false;
    private boolean actLock = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 28 the language is applied by wrapping the base context here. Below that,
        // initView applies it through display metrics. If initLanguage returns null, the plain
        // context is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context context = Utilities.initLanguage(newBase);
            if (null != context) {
                super.attachBaseContext(new ContextWrapper(context));
                return;
            }
        }
        super.attachBaseContext(newBase);
    }

    /**
     * When this activity will be created.
     *
     * @param savedInstanceState State of this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The handler must exist first, because the view listeners and service replies send to it.
        // The views must exist before the service connects, because onServiceConnected fills their
        // adapters.
        super.onCreate(savedInstanceState);

        initHandler();
        initView();
        initServiceConnection();

        // Listens only for the download action added to the filter, and is local to this app
        // through LocalBroadcastManager.
        mPictureReadyBroadcastReceiver = new PictureReadyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cctips.digtaiwan.action.DOWNLOADED");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mLocalBroadcastManager.registerReceiver(mPictureReadyBroadcastReceiver, intentFilter);

        // Starting the service keeps it running apart from this binding. Binding with flags 0 does
        // not create it, so the started service is what the binding connects to.
        Intent bindIntent = new Intent(this, DigService.class);
        startService(bindIntent);
        bindService(bindIntent, mDigServiceConnection, 0);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle)
        {
            // The extra defaults to 0, which matches neither case, so a normal launch restores
            // nothing.
            int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            switch (recovery)
            {
                // There is no break here. Recovery 14 also falls through to case 13, so the shop
                // scroll position is restored beneath the relaunched product page, once the
                // products are shown.
                case 14: // Recover product page
                    Intent intent = new Intent(this, ProductActivity.class);
                    intent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);
                    startActivityForResult(intent, 0);
                case 13: // Recover shop page
                    mHandler.sendEmptyMessage(MESSAGE_RECOVER_POSITION);
                    break;
            }
        }
    }

    /**
     * When this activity will be resumed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // When the service is no longer running, the page closes at once with result 2705 and no
        // animation, skipping the recovery write.
        if (!DigService.isRunning())
        {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // The "recovery" setting is set to 13 while this page is in front, and written only when
        // it differs. A failed read leaves 0, which always causes the write.
        int recovery = 0;
        try
        {
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        }
        catch (Exception exception)
        {
            Log.w(TAG, "Exception message = " + exception.getMessage());
        }
        if (13 != recovery)
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 13);
    }

    /**
     * When this activity will be paused.
     */
    @Override
    protected void onPause()
    {
        int savedPosition = -1;
        try
        {
            // If this read fails, savedPosition stays -1, so the position is written unless it is
            // also -1.
            savedPosition = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_SHOP_POSITION);
        }
        catch (Exception exception)
        {
            Log.w(TAG, "Exception message = " + exception.getMessage());
        }
        // Writing only on change avoids a preference write on every pause when the user has not
        // scrolled.
        if (mListVisiblePositionStart != savedPosition)
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_SHOP_POSITION, mListVisiblePositionStart);
        // Pausing cancels a pending back-to-exit, so returning later needs two presses again.
        isFinishing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Unregistering is inside try, so a failure here is only logged and does not stop the
            // unbind and handler cleanup below.
            mLocalBroadcastManager.unregisterReceiver(mPictureReadyBroadcastReceiver);
        }
        catch (Exception exception)
        {
            Log.w(TAG, "Unregister picture ready receiver exception message = " + exception.getMessage());
        }

        try
        {
            // onServiceDisconnected already unbinds. unbindService then throws
            // IllegalArgumentException for the connection that is no longer registered, which is
            // caught here.
            unbindService(mDigServiceConnection); // Unbind dig service
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        if (null != mHandler)
        {
            // Only the delayed or self-repeating messages are removed before the handler is
            // dropped. Messages already queued on the same looper can still arrive.
            mHandler.removeMessages(MESSAGE_GET_SHOP_FAILED);
            mHandler.removeMessages(MESSAGE_GET_PRODUCT_FAILED);
            mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
            mHandler.removeMessages(MESSAGE_PICTURE_READY);

            mHandler.removeMessages(MESSAGE_RECOVER_POSITION);
            mHandler.removeMessages(MESSAGE_DISMISS_PROGRESS);
            mHandler.removeMessages(MESSAGE_SEARCH_KEYWORD);
            mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);

            mHandler = null; // Destroy handler
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result 0 (Activity.RESULT_CANCELED) means the product page closed on its own, so taps
        // are unlocked. Any other code is passed up through setResult and this page closes too.
        if (0 == resultCode)
            actLock = false;
        else
        {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (this.isFinishing) {
                    if (this.actLock)
                        return true;

                    this.setResult(2706);
                    this.finish();
                    this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                } else {
                    this.isFinishing = true;
                    this.mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
                    this.mHandler.sendEmptyMessageDelayed(MESSAGE_CANCEL_FINISHING, 2000);

                    Toast.makeText(this, this.getString(R.string.dg204_text), Toast.LENGTH_SHORT).show();
                }

                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When one of views will be clicked.
     * <p>
     * Do the actions of user interface.
     *
     * @param view View which triggered action
     */
    @Override
    public void	onClick(View view) {
        switch (view.getId()) {
            // search_close has no break and falls into search_clear. Because the overlay is hidden
            // first, the setText call below leads afterTextChanged to drop any pending search and
            // schedule none.
            case R.id.search_close:

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);

                mSearchLayout.setVisibility(View.GONE);
                mSearchResultList.setVisibility(View.GONE);
                mSearchedProductList.getList().clear();
                mSearchedProductList.setStatus(ProductList.STATE_NONE);
                mSearchResultAdapter.notifyDataSetChanged();

                isFinishing = false;
            // On its own, clearing sets the text to "" while the overlay is visible.
            // afterTextChanged then schedules an empty keyword, which clears the results if the
            // result list is showing.
            case R.id.search_clear:

                mEditTextSearch.setText("");

                isFinishing = false;

                break;

            // Each tab closes this page with its own result code and no transition animation,
            // leaving the caller to act on the code.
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

            case R.id.tab_traffic_layout:

                setResult(2711);
                finish();
                overridePendingTransition(0, 0);

                break;

            case R.id.tab_user_layout:

                setResult(2712);
                finish();
                overridePendingTransition(0, 0);

                break;

            default: // Don't do any actions
                break; // Break to nothing
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each edit cancels the pending search and schedules a new one 1000 ms later. Typing "a",
        // "ab" and "abc" half a second apart therefore sends only "abc". Edits while the overlay
        // is hidden only cancel.
        mHandler.removeMessages(MESSAGE_SEARCH_KEYWORD);
        if (View.VISIBLE == mSearchLayout.getVisibility())
        {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_SEARCH_KEYWORD, s.toString()), 1000);
        }
    }

    /**
     * Initialize user interface
     * Bind listeners for handling user actions
     * Change style of text and switching buttons
     */
    private void initView() {
        // Below API 28 the language is set here, before setContentView inflates the layout, so the
        // layout's strings use it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Utilities.initLanguage(this, metrics);
        }
        setContentView(R.layout.activity_shop);

        // Initialize navigation bar
        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.shop_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_search);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        mSearchLayout = findViewById(R.id.search_layout);
        mEditTextSearch = findViewById(R.id.search_text);
        // This activity is the text watcher. Only afterTextChanged does any work; the other two
        // callbacks are empty.
        mEditTextSearch.addTextChangedListener(this);
        findViewById(R.id.search_close).setOnClickListener(this);
        findViewById(R.id.search_clear).setOnClickListener(this);

        // Created once and kept static, so search results survive recreation of the activity.
        if (mSearchedProductList == null)
            mSearchedProductList = new ProductList(new ArrayList<>());

        mSearchResultAdapter = new SearchResultAdapter(mSearchedProductList.getList());
        mSearchResultList = findViewById(R.id.shop_search_list);
        mSearchResultList.setAdapter(mSearchResultAdapter);
        mSearchResultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // When results survive from an earlier instance, the search overlay, keyboard and result
        // list are reopened to show them.
        if (0 < mSearchedProductList.getList().size())
        {
            mNavigationBarListener.onLeftPressed();
            mSearchResultList.setVisibility(View.VISIBLE);
        }

        // 建立主分類按鈕
        mCategoryAdapter = new CategoryAdapter();
        // Both button rows share the item_top_button layout and scroll horizontally.
        mCategoryButtons = findViewById(R.id.shop_category_buttons);
        mCategoryButtons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mCategoryButtons.setAdapter(mCategoryAdapter);
        // 建立子分類按鈕
        mSubcategoryAdapter = new SubcategoryAdapter();
        mSubcategoryButtons = findViewById(R.id.shop_subcategory_buttons);
        mSubcategoryButtons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mSubcategoryButtons.setAdapter(mSubcategoryAdapter);
        // 建立商品清單
        mProductAdapter = new ProductAdapter();
        mProductList = findViewById(R.id.shop_content);
        mProductList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mProductList.setAdapter(mProductAdapter);
        // Every scroll refreshes the visible range, restarts the 200 ms picture timer and checks
        // whether another page is needed.
        mProductList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // The cast holds because a LinearLayoutManager is set on this list just above.
                mListVisiblePositionStart = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                mListVisiblePositionEnd = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
                mHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_PICTURES, 200);

                // Before the shop arrives, or when the selected category has no list yet, the
                // lookup yields null. The following call then throws and is only logged.
                try
                {
                    ProductList productList = mProductLists.get(mSelectedId);
                    // Fewer than 5 products left below the visible ones: request the next batch
                    if (null != mDigService && ProductList.STATE_NONE == productList.getStatus() && 5 > (productList.getList().size() - mListVisiblePositionEnd))
                    {
                        // For example, with 30 rows held and row 26 last visible, 30 − 26 = 4 < 5,
                        // so 30 rows are requested from offset 30. STATE_LOADING blocks repeat
                        // requests until the reply or failure resets it.
                        productList.setStatus(ProductList.STATE_LOADING);
                        mDigService.getProductInfo(tagReplies(mSelectedId), mSelectedId, ROWS_PER_TIME, productList.getList().size(), MESSAGE_GOT_PRODUCT, MESSAGE_GET_PRODUCT_FAILED);
                    }
                }
                catch (Exception exception)
                {
                    Log.w(TAG, "Load next batch exception message = " + exception.getMessage());
                }
            }
        });

        // Tabs buttons
        findViewById(R.id.tab_home_layout).setOnClickListener(this);
        findViewById(R.id.tab_explore_layout).setOnClickListener(this);
        findViewById(R.id.tab_traffic_layout).setOnClickListener(this);
        findViewById(R.id.tab_user_layout).setOnClickListener(this);

        mProgress = findViewById(R.id.progress);
        // The progress view starts visible and is hidden when the first data arrives.
        mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Initialize handler of parent and send specific messages.
     * <p>
     * Receive specific messages from messages and do with them.
     */
    private void initHandler() {
        // Created on the main thread in onCreate, so every case below runs on the UI thread. The
        // callback returns true for every message.
        mHandler = new Handler(message -> {
            switch (message.what) {
                case MESSAGE_GOT_SHOP:
                    // A null reply is skipped without a retry, which leaves the progress view
                    // showing.
                    String shopString = (String) message.obj;
                    if (shopString != null) {
                        try {
                            // Entries are added to the static lists as they are parsed, so an
                            // exception partway through keeps the entries already added and is
                            // only logged.
                            JSONObject jsonObject = new JSONObject(shopString);
                            JSONArray jsonArray = jsonObject.getJSONArray("cate_list");
                            int length = jsonArray.length();
                            // Scroll targets for the selected buttons. Position 0 is never
                            // scrolled to, since both rows already start there.
                            int scrollCategoryBy = 0;
                            int scrollSubcategoryBy = 0;
                            int categoryId;
                            // Entries with parent_id 0 are main categories. Every other entry is
                            // grouped under its parent id. The last enabled entry in array order
                            // wins the selection: an enabled main category selects itself alone,
                            // and an enabled subcategory also selects its parent. If none is
                            // enabled, the static selection keeps its earlier values.
                            for (int i = 0; i < length; i++) {
                                JSONObject categoryObject = jsonArray.getJSONObject(i);
                                categoryId = categoryObject.getInt("category_id");
                                int parentId = categoryObject.getInt("parent_id");
                                if (parentId == 0) {
                                    Category mainCategory = new Category(categoryId, parentId, categoryObject.getString("name_ml"), categoryObject.getString("display_status"));
                                    mCategoryList.add(mainCategory); // 僅主分類放入清單
                                    if (mainCategory.isEnabled()) {
                                        mSelectedId = mSelectedMainId = categoryId;
                                        scrollCategoryBy = mCategoryList.indexOf(mainCategory);
                                    }
                                } else {
                                    // A negative indexOfKey means this parent has no list yet, so
                                    // one is created before the entry is added.
                                    if (mSubcategoryLists.indexOfKey(parentId) < 0)
                                        mSubcategoryLists.put(parentId, new ArrayList<>()); // 子分類放入哈希表
                                    Category subcategory = new Category(categoryId, parentId, categoryObject.getString("name_ml"), categoryObject.getString("display_status"));
                                    mSubcategoryLists.get(parentId).add(subcategory); // 子分類放入所屬主分類的清單
                                    if (subcategory.isEnabled()) {
                                        mSelectedMainId = parentId;
                                        mSelectedId = categoryId;
                                        scrollSubcategoryBy = mSubcategoryLists.get(parentId).indexOf(subcategory);
                                    }
                                }
                            }
                            // 產生分類按鈕
                            mCategoryAdapter.setData(mCategoryList);
                            // If the selected main category has no subcategories, get returns null
                            // and the subcategory row shows no buttons.
                            mSubcategoryAdapter.setData(mSubcategoryLists.get(mSelectedMainId));
                            if (0 != scrollCategoryBy)
                                mCategoryButtons.scrollToPosition(scrollCategoryBy);
                            if (0 != scrollSubcategoryBy)
                                mSubcategoryButtons.scrollToPosition(scrollSubcategoryBy);

                            // 產生商品清單 ////////////////////////////////////////////////////////////////////////////
                            mProductLists.put(mSelectedId, new ProductList(new ArrayList<>()));
                            JSONArray productsArray = jsonObject.getJSONArray("prod_list");
                            int productsLength = productsArray.length();
                            for (int i = 0; i < productsLength; i++) {
                                JSONObject productObject = productsArray.getJSONObject(i);
                                mProductLists.get(mSelectedId).getList().add(new Product(getApplicationContext(), productObject.getString("id"), productObject.getString("name"), productObject.getString("desc"), productObject.getString("price_info"),
                                        productObject.getString("url"), productObject.getString("url_external"), productObject.getString("pic_filename"), (float) productObject.getDouble("rating"), false));
                            }
                            // The adapter shares this list object, so pages appended later appear
                            // after a notify.
                            mProductAdapter.setData(mProductLists.get(mSelectedId).getList());
                            mProgress.setVisibility(View.GONE);
                            try
                            {
                                // SET_PRODUCT_DATA finds the same list object just shown, so
                                // List.equals keeps its pictures from being recycled, and it then
                                // starts the first picture load.
                                mHandler.sendEmptyMessage(MESSAGE_SET_PRODUCT_DATA);
                            }
                            catch (Exception exception)
                            {
                                Log.w(TAG, "User has left shop page exception message = " + exception.getMessage());
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Log.w(TAG, "Parse shop JSON exception message = " + exception.getMessage());
                        }
                    }

                    break;

                // Each batch is appended to the list of the category it was requested for, which
                // arg1 holds, and is shown only while that category is still selected. An empty
                // batch sets STATE_END, which stops scroll paging for that list.
                case MESSAGE_GOT_PRODUCT:
                    String productString = (String) message.obj;
                    int productLength;
                    // arg1 is the category id added by tagReplies, so a reply that arrives after
                    // the user switches category still lands in its own list.
                    ProductList productList = mProductLists.get(message.arg1);
                    // The list may be gone, for example when a failure removed an empty list, so a
                    // new one is created to hold this page.
                    if (productList == null)
                    {
                        productList = new ProductList(new ArrayList<>());
                        mProductLists.put(message.arg1, productList);
                    }

                    try
                    {
                        // A null reply makes the JSONObject constructor throw. The exception is
                        // only logged and the list's status is left unchanged.
                        JSONObject jsonObject = new JSONObject(productString);
                        JSONArray jsonArray = jsonObject.getJSONArray("prod_list");
                        productLength = jsonArray.length();
                        if (0 != productLength)
                        {
                            for (int i = 0; i < productLength; i++)
                            {
                                JSONObject productObject = jsonArray.getJSONObject(i);
                                productList.getList().add(
                                        new Product(getApplicationContext(),
                                                productObject.getString("id"),
                                                productObject.getString("name"),
                                                productObject.getString("desc"),
                                                productObject.getString("price_info"),
                                                productObject.getString("url"),
                                                productObject.getString("url_external"),
                                                productObject.getString("pic_filename"),
                                                (float) productObject.getDouble("rating"),
                                                false)
                                );
                            }
                            if (mSelectedId == message.arg1)
                                mProductAdapter.setData(productList.getList());
                            productList.setStatus(ProductList.STATE_NONE);
                        }
                        else
                        {
                            productList.setStatus(ProductList.STATE_END);
                        }
                        // The progress view is hidden for any parsed reply, including one for a
                        // category that is no longer selected.
                        mProgress.setVisibility(View.GONE);
                    }
                    catch (Exception exception)
                    {
                        Log.w(TAG, "parse product JSON exception message = " + exception.getMessage());
                    }

                    break;

                // Replies to earlier searches, whose number in arg1 is no longer the latest, are
                // dropped.
                case MESSAGE_GOT_SEARCH_RESULT:
                    if (null != mSearchedProductList && mSearchNumber == message.arg1)
                    {
                        String searchResultString = (String) message.obj;
                        if (null != searchResultString && ProductList.STATE_LOADING == mSearchedProductList.getStatus())
                        {
                            try
                            {
                                // Results are replaced, not appended, because each search asks for
                                // a single reply.
                                mSearchedProductList.getList().clear();
                                JSONObject jsonObject = new JSONObject(searchResultString);
                                JSONArray jsonArray = jsonObject.getJSONArray("prod_list");
                                productLength = jsonArray.length();
                                if (0 != productLength)
                                {
                                    for (int i = 0; i < productLength; i++)
                                    {
                                        JSONObject productObject = jsonArray.getJSONObject(i);
                                        mSearchedProductList.getList().add(
                                                new Product(getApplicationContext(),
                                                        productObject.getString("id"),
                                                        productObject.getString("name"),
                                                        productObject.getString("desc"),
                                                        productObject.getString("price_info"),
                                                        productObject.getString("url"),
                                                        productObject.getString("url_external"),
                                                        productObject.getString("pic_filename"),
                                                        (float) productObject.getDouble("rating"),
                                                        false)
                                        );
                                    }
                                    mSearchedProductList.setStatus(ProductList.STATE_NONE);
                                }
                                else
                                {
                                    mSearchedProductList.setStatus(ProductList.STATE_END);
                                }
                                mSearchResultAdapter.notifyDataSetChanged();
                                mProgress.setVisibility(View.GONE);
                            }
                            catch (Exception exception)
                            {
                                Log.w(TAG, "parse search result JSON exception message = " + exception.getMessage());
                            }
                        }
                        // This runs after every reply to the latest search, including an empty
                        // one, so the status never stays STATE_END.
                        mSearchedProductList.setStatus(ProductList.STATE_NONE);
                    }

                    break;

                case MESSAGE_PICTURE_READY:
                    // Rebinding every row lets onBindViewHolder draw pictures whose status has
                    // become ready.
                    mProductAdapter.notifyDataSetChanged();

                    break;

                case MESSAGE_SET_PRODUCT_DATA:
                    // The shown list is kept before it is replaced, so its pictures can be released.
                    List<Product> previousProducts = mProductAdapter.getData();
                    productList = mProductLists.get(mSelectedId);
                    if (productList != null)
                    {
                        // A cached list is shown at once. The progress view shows for 200 ms, and
                        // any earlier dismiss timer is replaced.
                        mProgress.setVisibility(View.VISIBLE);
                        mProductAdapter.setData(productList.getList());
                        mHandler.removeMessages(MESSAGE_DISMISS_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_PROGRESS, 200);
                        try
                        {
                            mHandler.sendEmptyMessage(MESSAGE_LOAD_PICTURES);
                        }
                        catch (Exception exception)
                        {
                            Log.w(TAG, "Cannot load pictures exception message = " + exception.getMessage());
                        }
                    }
                    else
                    {
                        // With no cached list, the product list is cleared. A first page at offset
                        // 0 is requested only if the service is bound; otherwise nothing is
                        // requested and the list stays empty.
                        mProductAdapter.setData(null);
                        if (null != mDigService) {
                            // The list is kept, loading, until its first page comes, so a tap on
                            // the category meanwhile asks for no second copy of that page.
                            productList = new ProductList(new ArrayList<>());
                            productList.setStatus(ProductList.STATE_LOADING);
                            mProductLists.put(mSelectedId, productList);
                            mDigService.getProductInfo(tagReplies(mSelectedId), mSelectedId, ROWS_PER_TIME, 0, MESSAGE_GOT_PRODUCT, MESSAGE_GET_PRODUCT_FAILED);
                            mProgress.setVisibility(View.VISIBLE);
                        }
                    }

                    // List.equals compares elements in order. Showing the same list object again
                    // keeps its pictures, while switching categories frees the old list's bitmaps.
                    // If no list is found, every previous picture is freed.
                    if (previousProducts != null && (productList == null || !previousProducts.equals(productList.getList())))
                    {
                        for (Product previousProduct : previousProducts) // 更新商品列表時，清空所有相片位元圖來回收
                        {
                            if (previousProduct.recyclePicture())
                            {
                                previousProduct.setPicture(null);
                                previousProduct.setPictureStatus(0);
                            }
                        }
                    }

                    break;

                case MESSAGE_LOAD_PICTURES:
                    try
                    {
                        // Removing queued duplicates means a burst of scroll and data messages
                        // starts only one loading thread.
                        mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
                        // With no list for the selected id this throws, and the exception is only
                        // logged below.
                        final List<Product> list = new ArrayList<>(mProductLists.get(mSelectedId).getList());

                        // Pictures stay loaded within 3 rows of the visible range and are freed
                        // outside it. With rows 10 to 14 visible, start is 7 and end is 17, so
                        // rows 0 to 6 and 17 onward are freed.
                        int start = mListVisiblePositionStart - 3;
                        int end = mListVisiblePositionEnd + 3;

                        // The bounds are clamped to the list. With 8 rows and rows 0 to 4 visible,
                        // start becomes 0 and end becomes 7, capped by size 8.
                        if (0 > start) start = 0;
                        if (list.size() < end) end = list.size();

                        Product product;
                        for (int i = 0; i < start; i++) // 開始前方之前的商品清空相片
                        {
                            product = list.get(i);
                            if (product.recyclePicture())
                            {
                                product.setPicture(null);
                                product.setPictureStatus(0);
                            }
                        }
                        for (int i = end; i < list.size(); i++) // 回收部分從結束後方開始之後的商品清空相片
                        {
                            product = list.get(i);
                            if (product.recyclePicture())
                            {
                                product.setPicture(null);
                                product.setPictureStatus(0);
                            }
                        }

                        // The loading thread reads the visible range when it runs, not when this
                        // message was sent. It walks the copy taken above, so batches appended on
                        // the main thread meanwhile do not disturb it, and it may no longer be the
                        // list on screen after a category switch.
                        new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    // The loading range is narrower than the kept range. With rows
                                    // 10 to 14 visible, start is 9 and end is 15, exclusive, so
                                    // rows 9 to 14 load.
                                    int start = mListVisiblePositionStart - 1;
                                    int end = mListVisiblePositionEnd + 1;

                                    if (0 > start) start = 0;
                                    if (list.size() < end) end = list.size();

                                    for (int i = start; i < end; i++) // 載入可見範圍附近的商品相片
                                    {
                                        Product product = list.get(i);
                                        // Status 0 is what freeing sets. Status 2 with a bitmap is
                                        // what the adapter draws, so status 2 without a bitmap is
                                        // loaded again.
                                        if (0 == product.getPictureStatus() ||
                                                2 == product.getPictureStatus() && null == product.getPicture())
                                        {
                                            product.loadPicture(getApplicationContext());
                                        }
                                    }
                                }
                                catch (Exception exception)
                                {
                                    Log.w(TAG, "Load shop picture thread exception message = " + exception.getMessage());
                                }
                            }
                        }.start();
                    }
                    catch (Exception exception)
                    {
                        Log.w(TAG, "Load pictures exception message = " + exception.getMessage());
                    }

                    break;

                case MESSAGE_SEARCH_KEYWORD:
                    mHandler.removeMessages(MESSAGE_SEARCH_KEYWORD);
                    String keyword = (String) message.obj;
                    // An empty keyword clears the results only when the result list is showing,
                    // and leaves that list visible.
                    if (null == keyword || "".equals(keyword))
                    {
                        if (View.VISIBLE != mSearchResultList.getVisibility())
                            break;
                        mSearchedProductList.getList().clear();
                        mSearchedProductList.setStatus(ProductList.STATE_NONE);
                        mSearchResultAdapter.notifyDataSetChanged();
                        break;
                    }
                    else if (2 > keyword.length())
                    {
                        break;
                    }

                    // If results exist, no search is in flight (so the results are those of
                    // mOriKeyword) and the new keyword contains mOriKeyword, the current results
                    // are filtered locally instead of asking the service again. Typing "ab" to
                    // "abc" filters. Deleting "abc" to "ab" fails the check and falls through to a
                    // new request, which is made even while an earlier one is in flight.
                    if (ProductList.STATE_NONE == mSearchedProductList.getStatus() && 0 < mSearchedProductList.getList().size() && keyword.contains(mOriKeyword))
                    {
                        mOriKeyword = keyword;
                        List<Product> productRemoveList = mSearchedProductList.getList();
                        Product productRemove;
                        // remove shifts later rows down one place, so i is moved back to check the
                        // row that took the freed index. For example, removing B from [A, B, C] at
                        // i=1 sets i back to 0, and the loop then checks C at 1.
                        for (int i = 0; i < productRemoveList.size(); i++)
                        {
                            productRemove = productRemoveList.get(i);
                            // contains is case-sensitive, so "Tea" does not match a title that has
                            // only "tea".
                            if (!productRemove.getTitle().contains(keyword) && !productRemove.getDescription().contains(keyword))
                            {
                                productRemoveList.remove(productRemove);
                                i--;
                            }
                        }

                        mSearchResultAdapter.notifyDataSetChanged();
                        break;
                    }
                    else if (null != mDigService)
                    {
                        // The keyword is recorded before the reply arrives. Incrementing the
                        // search number makes any earlier reply still on its way fail the number
                        // check when it arrives.
                        mOriKeyword = keyword;
                        mSearchedProductList.setStatus(ProductList.STATE_LOADING);
                        mDigService.getProductInfo(tagReplies(++mSearchNumber), keyword, 0, 0, MESSAGE_GOT_SEARCH_RESULT);
                    }

                    // The result list is made visible whenever a request is sent and also when
                    // mDigService is null and no request goes out.
                    mSearchResultList.setVisibility(View.VISIBLE);

                    break;

                case MESSAGE_RECOVER_POSITION:

                    // Until the product adapter has data, this message resends itself every 500
                    // ms. onDestroy removes it, which ends the loop.
                    if (null != mProductAdapter.getData())
                        setRecovery();
                    else
                        mHandler.sendEmptyMessageDelayed(MESSAGE_RECOVER_POSITION, 500);

                    break;

                // A failed page sets its list, which arg1 names, back from loading, so the next
                // scroll asks for it again; a failed first page drops the list, so the next tap
                // on the category does. Then both cases hide the progress view.
                case MESSAGE_GET_PRODUCT_FAILED:
                    productList = mProductLists.get(message.arg1);
                    if (null != productList && ProductList.STATE_LOADING == productList.getStatus())
                        productList.setStatus(ProductList.STATE_NONE);
                    if (null != productList && productList.getList().isEmpty())
                        mProductLists.remove(message.arg1);
                case MESSAGE_DISMISS_PROGRESS:

                    mProgress.setVisibility(View.GONE);

                    break;

                case MESSAGE_GET_SHOP_FAILED:
                    // Shop replies are not tagged, because they fill the selection themselves
                    // instead of one category's list. A null service means no retry.
                    if (null != mDigService)
                        mDigService.getProductInfo(mHandler, 0, 0, 0, MESSAGE_GOT_SHOP, MESSAGE_GET_SHOP_FAILED);

                    break;

                case MESSAGE_LAUNCH_PRODUCT:
                    // Only the id, title and URLs are passed. The product page returns through
                    // onActivityResult with request code 0, which releases actLock on result 0.
                    Intent intent = new Intent(this, ProductActivity.class);
                    Product product = (Product) message.obj;
                    intent.putExtra("com.cctips.digtaiwan.extra.ID", product.getId());
                    intent.putExtra("com.cctips.digtaiwan.extra.TITLE", product.getTitle());
                    intent.putExtra("com.cctips.digtaiwan.extra.URL", product.getUrl());
                    intent.putExtra("com.cctips.digtaiwan.extra.URL_EXTERNAL", product.getExternalUrl());

                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                    break;

                case MESSAGE_CANCEL_FINISHING:

                    isFinishing = false;

                    break;
            }

            return true;
        });
    }

    /**
     * Initialize service connection.
     * <p>
     * Binds this activity to dig service and loads or restores shop data on connected, unbinds on disconnected.
     */
    private void initServiceConnection() {
        // The connection carries the only entry point from which data first flows into the
        // adapters.
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                DigService.ServiceBinder serviceBinder = (DigService.ServiceBinder) binder;
                mDigService = serviceBinder.getService();
                // Any null static list means the data was never loaded or was cleared. All three
                // are then recreated together and the whole shop is requested, with no tag on the
                // handler.
                if (null == mCategoryList || null == mProductLists || null == mSubcategoryLists) {
                    mCategoryList = new ArrayList<>();
                    mProductLists = new SparseArray<>();
                    mSubcategoryLists = new SparseArray<>();
                    mDigService.getProductInfo(mHandler, 0, 0, 0, MESSAGE_GOT_SHOP, MESSAGE_GET_SHOP_FAILED);
                } else {
                    // Restore path: the adapters are refilled from the static lists and the
                    // selected button is scrolled into view, in the main row when the ids match
                    // and in the subcategory row otherwise.
                    mCategoryAdapter.setData(mCategoryList);
                    mSubcategoryAdapter.setData(mSubcategoryLists.get(mSelectedMainId));
                    if (mSelectedMainId == mSelectedId) {
                        for (Category category : mCategoryList) {
                            if (category.getId() == mSelectedId) {
                                if (mCategoryButtons != null)
                                    mCategoryButtons.scrollToPosition(mCategoryList.indexOf(category));
                                break;
                            }
                        }
                    } else {
                        List<Category> subcategoryList = mSubcategoryLists.get(mSelectedMainId);
                        for (Category subcategory : subcategoryList) {
                            if (subcategory.getId() == mSelectedId) {
                                if (mSubcategoryButtons != null)
                                    mSubcategoryButtons.scrollToPosition(subcategoryList.indexOf(subcategory));
                                break;
                            }
                        }
                    }

                    // SET_PRODUCT_DATA then shows the cached list for mSelectedId, or requests its
                    // first page.
                    mHandler.sendEmptyMessage(MESSAGE_SET_PRODUCT_DATA);

                    mProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The connection unbinds itself and clears mDigService, so later requests are
                // skipped until a new bind.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    /**
     * Set recovered parameters to layout data.
     */
    private void setRecovery()
    {
        try
        {
            // Any exception from the read, such as a missing value, is logged and no scroll
            // happens.
            int savedPosition = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_SHOP_POSITION);
            if (null != mProductList)
                mProductList.scrollToPosition(savedPosition);
        }
        catch (Exception exception)
        {
            Log.w(TAG, "setRecovery Exception message = " + exception.getMessage());
        }
    }

    /**
     * The service's product and search replies do not say which request they answer. Each request
     * therefore gets its own handler, which passes the reply on to mHandler, as it was when asking,
     * with the tag in arg1: the category id of a product page, or the number of a search.
     */
    private Handler tagReplies(final int tag)
    {
        // A new handler is made per request on the calling thread's looper, and that is the main
        // thread for every caller here.
        final Handler handler = mHandler;
        return new Handler(message -> {
            // The message code and obj are kept, arg1 becomes the tag and arg2 becomes 0.
            // tagReplies(12) turns a product reply into MESSAGE_GOT_PRODUCT with arg1 12.
            handler.sendMessage(handler.obtainMessage(message.what, tag, 0, message.obj));
            return true;
        });
    }

    /**
     * Empties and nulls all static lists, so the next service connection fetches the whole shop
     * again. The selected ids, mOriKeyword and mSearchNumber keep their values.
     */
    public static void clearData()
    {
        if (null != mCategoryList)
        {
            mCategoryList.clear();
            mCategoryList = null;
        }

        if (null != mSubcategoryLists)
        {
            mSubcategoryLists.clear();
            mSubcategoryLists = null;
        }

        if (null != mSearchedProductList)
        {
            mSearchedProductList.getList().clear();
            mSearchedProductList = null;
        }

        if (null != mProductLists)
        {
            mProductLists.clear();
            mProductLists = null;
        }
    }

    /**
     * Loaded rows of one category or of the search, plus a paging state. STATE_NONE allows another
     * request, STATE_LOADING marks one in flight, and STATE_END means the last page came back
     * empty.
     */
    private static class ProductList
    {
        private static final int STATE_NONE = 0;
        private static final int STATE_LOADING = 1;
        private static final int STATE_END = 2;
        int status = STATE_NONE;
        /**
         * The same list object is handed to the adapters, so rows are appended or removed in place
         * and never copied.
         */
        List<Product> list;

        ProductList(List<Product> items)
        {
            list = items;
        }

        private List<Product> getList()
        {
            return list;
        }

        private int getStatus()
        {
            return status;
        }

        private void setStatus(int status)
        {
            this.status = status;
        }
    }

    /**
     * Turns picture download broadcasts into a delayed MESSAGE_PICTURE_READY, and a new broadcast
     * restarts the 200 ms wait.
     */
    private class PictureReadyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.cctips.digtaiwan.action.DOWNLOADED".equals(intent.getAction()))
            {
                try
                {
                    mHandler.removeMessages(MESSAGE_PICTURE_READY);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_PICTURE_READY, 200);
                }
                catch (Exception exception)
                {
                    Log.w(TAG, "Received picture ready broadcast exception message = " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Container adapter for product search result list
     * Export search results of product into view
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> {
        /**
         * This is the inner list of mSearchedProductList, so edits made through that object show
         * here after notifyDataSetChanged.
         */
        private List<Product> mData;

        SearchResultAdapter(List<Product> data) {
            this.mData = data;
        }

        /**
         * Holder of specific product search result view
         */
        class SearchResultHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private TextView title, description;

            SearchResultHolder(ConstraintLayout layout) {
                super(layout);

                view = layout;
                title = view.findViewById(R.id.product_search_result_item_title);
                description = view.findViewById(R.id.product_search_result_item_description);
            }
        }

        @Override
        public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cast holds only while the item_product_search_result layout's root is a
            // ConstraintLayout.
            return new SearchResultHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_search_result, parent, false));
        }

        /**
         * Load data of products and set related content into view
         *
         * @param holder   Specific product search result view
         * @param position Index of each specific product search result
         */
        @Override
        public void onBindViewHolder(SearchResultHolder holder, int position) {
            Product product = mData.get(position);

            holder.title.setText(product.getTitle());
            holder.description.setText(product.getDescription());

            // The tag carries the product to the click listener. actLock lets the first tap
            // through and drops later ones until the product page returns result 0.
            holder.view.setTag(product);
            holder.view.setOnClickListener(view -> {
                if (actLock)
                    return;
                else
                    actLock = true;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LAUNCH_PRODUCT, view.getTag()));
            });
        }

        /**
         * Get the count of search result list
         *
         * @return Count of search result list
         */
        @Override
        public int getItemCount() {
            return (mData == null) ? 0 : mData.size();
        }
    }

    /**
     * Container adapter for product list
     * Export data of products into view
     */
    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {
        /**
         * Holds the list object of a ProductList, or null when no list is cached for the selected
         * category. getItemCount treats null as zero rows.
         */
        private List<Product> mData = null;

        /**
         * Holder of specific product view
         */
        class ProductHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout	view;
            private RecyclableImage     image;
            private TextView 			    title,
                    description,
                    price;
            private Star star;

            ProductHolder(CardView cardView) {
                super(cardView);

                view = cardView.findViewById(R.id.product_item_layout);
                image = cardView.findViewById(R.id.product_item_image);
                title = cardView.findViewById(R.id.product_item_title);
                description = cardView.findViewById(R.id.product_item_description);
                price = cardView.findViewById(R.id.product_item_price);
                star = cardView.findViewById(R.id.product_item_star);
            }
        }

        @Override
        public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductHolder((CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
        }

        /**
         * Load data of products and set related content into view
         *
         * @param holder 		Specific product view
         * @param position 	Index of each specific product
         */
        @Override
        public void onBindViewHolder(ProductHolder holder, int position) {
            Product item = mData.get(position);

            // A picture is drawn only when its status is 2 and the bitmap is present. Otherwise
            // the image is cleared, so a reused holder does not keep showing another product's
            // picture.
            Bitmap picture = item.getPicture();
            if (picture != null && 2 == item.getPictureStatus())
                holder.image.setImageBitmap(picture);
            else
                holder.image.setImageBitmap(null);

            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());
            holder.star.setRating(item.getRating());
            holder.price.setText(item.getPrice());

            // The tap path matches the search results: the tag supplies the product and actLock
            // allows one launch at a time.
            holder.view.setTag(item);
            holder.view.setOnClickListener(view -> { // Bind listener to views
                if (actLock)
                    return;
                else
                    actLock = true;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LAUNCH_PRODUCT, view.getTag()));
            });
        }

        /**
         * Get the count of product list
         *
         * @return Count of listed products
         */
        @Override
        public int getItemCount() {
            return (mData == null) ? 0 : mData.size();
        }

        /**
         * Setting data always redraws every row, so appending a page is also shown by calling this
         * again with the same list.
         */
        private void setData(List<Product> products) {
            mData = products;
            notifyDataSetChanged();
        }

        private List<Product> getData() {
            return mData;
        }
    }

    /**
     * Container adapter for a specific category set of subcategory
     * Export data of categories into buttons in view
     */
    private class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.SubcategoryHolder> {
        private List<Category> mData = null;

        /**
         * Holder of specific category view
         */
        class SubcategoryHolder extends RecyclerView.ViewHolder {
            /**
             * Left spacer view, visible only before the first button so the row starts with a gap.
             */
            private View view;
            private Button button;

            SubcategoryHolder(ConstraintLayout layout) {
                super(layout);

                button = layout.findViewById(R.id.travel_info_button);
                view = layout.findViewById(R.id.travel_info_left_space);
            }
        }

        @Override
        public SubcategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubcategoryHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_button, parent, false));
        }

        /**
         * Load data of categories and set related content into buttons
         *
         * @param holder 		Specific category view
         * @param position 	Index of each category set
         */
        @Override
        public void onBindViewHolder(SubcategoryHolder holder, int position) {
            Category category = mData.get(position);
            if (position != 0) {
                holder.view.setVisibility(View.GONE);
            } else
                holder.view.setVisibility(View.VISIBLE);

            holder.button.setText(category.getName());
            // The id in the tag is read back by the click listener. A subcategory is highlighted
            // only when the selection is not its main category and the ids match.
            holder.button.setTag(category.getId());
            // 標註選取主題
            if (mSelectedId != mSelectedMainId && category.getId() == mSelectedId) {
                // 更換為選取背景
                holder.button.setBackgroundResource(R.drawable.bg_top_button_selected);
                holder.button.setTextColor(getColor(R.color.or01));
                // The selected button gets no listener, so tapping it again does not reload its
                // list.
                holder.button.setOnClickListener(null);
            } else {
                holder.button.setBackgroundResource(R.drawable.bg_top_button);
                holder.button.setTextColor(getColor(R.color.gr02));
                holder.button.setOnClickListener(view -> {
                    // A pending product launch blocks category changes as well as product taps.
                    if (actLock)
                        return;
                    // Only mSelectedId changes, so the ids now differ. Refreshing the main adapter
                    // removes its highlight, and refreshing this one moves the subcategory
                    // highlight.
                    mSelectedId = (int) view.getTag();
                    mHandler.sendEmptyMessage(MESSAGE_SET_PRODUCT_DATA);
                    mCategoryAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                    isFinishing = false;
                });
            }
        }

        /**
         * Get the count of category list
         *
         * @return Count of listed category
         */
        @Override
        public int getItemCount() {
            return (mData == null) ? 0 : mData.size();
        }

        /**
         * Set category data into adapter
         *
         * @param data Category data of a specific main category
         */
        public void setData(List<Category> data) {
            mData = data;
            // Accepts null, which leaves the row empty for a main category without subcategories.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Container adapter for product main category list
     * Export data of categories into buttons in view
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {
        private List<Category> mData = null;

        /**
         * Holder of specific category view
         */
        class CategoryHolder extends RecyclerView.ViewHolder {
            private View view;
            private Button button;

            CategoryHolder(ConstraintLayout layout) {
                super(layout);

                button = layout.findViewById(R.id.travel_info_button);
                view = layout.findViewById(R.id.travel_info_left_space);
            }
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_button, parent, false));
        }

        /**
         * Load data of categories and set related content into buttons
         *
         * @param holder 		Specific category view
         * @param position 	Index of each category set
         */
        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            // Main buttons use the same item layout and spacer rule as the subcategory row, with
            // the highlight rule inverted.
            Category category = mData.get(position);
            if (position != 0) {
                holder.view.setVisibility(View.GONE);
            } else
                holder.view.setVisibility(View.VISIBLE);

            holder.button.setText(category.getName());
            holder.button.setTag(category.getId());
            // 標註選取主題
            if (mSelectedId == mSelectedMainId && category.getId() == mSelectedId) {
                // 更換為選取背景
                holder.button.setBackgroundResource(R.drawable.bg_top_button_selected);
                holder.button.setTextColor(getColor(R.color.or01));
                // The selected main button has no listener, so tapping it again does nothing.
                holder.button.setOnClickListener(null);
            } else {
                holder.button.setBackgroundResource(R.drawable.bg_top_button);
                holder.button.setTextColor(getColor(R.color.gr02));
                holder.button.setOnClickListener(view -> {
                    if (actLock)
                        return;
                    // Tapping a main category sets both ids to it. No subcategory is then
                    // highlighted, and the new subcategory row starts at its first button.
                    mSelectedId = mSelectedMainId = (int) view.getTag();
                    // For a main category with no subcategories this passes null, and the row
                    // shows nothing.
                    mSubcategoryAdapter.setData(mSubcategoryLists.get(mSelectedMainId));
                    mSubcategoryButtons.scrollToPosition(0);
                    mHandler.sendEmptyMessage(MESSAGE_SET_PRODUCT_DATA);
                    notifyDataSetChanged();
                    isFinishing = false;
                });

            }
        }

        /**
         * Get the count of category list
         *
         * @return Count of listed category
         */
        @Override
        public int getItemCount() {
            return (mData == null) ? 0 : mData.size();
        }

        /**
         * Set category data into adapter
         *
         * @param data Category data
         */
        public void setData(List<Category> data) {
            // Called with the static main category list both after the shop parse and on restore.
            mData = data;
            this.notifyDataSetChanged();
        }
    }
}
