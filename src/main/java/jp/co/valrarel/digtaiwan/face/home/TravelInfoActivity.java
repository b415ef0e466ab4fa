/*
 * Shows travel information as a row of category buttons, an optional row of subcategory buttons
 * for the chosen category, and a vertical list of cards for the chosen subcategory or, when none
 * is chosen, for the category. onCreate gets the main database helper from DigService and may
 * restore saved ids. initHandler must run before initView, because initView's first
 * setContentCards posts a load message to mHandler. Scrolling and each new card list post
 * MESSAGE_LOAD_PICTURES, which frees pictures far from the visible rows and loads nearby ones on a
 * background thread; a DOWNLOADED broadcast posts MESSAGE_PICTURE_READY to redraw. Tapping a card
 * posts MESSAGE_LAUNCH_WEB, guarded by actLock, and onPause saves the current ids for recovery.
 */
package jp.co.valrarel.digtaiwan.face.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Card;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.DatabaseHelper;
import jp.co.valrarel.digtaiwan.sqlite.model.Category;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.RecyclableImage;

public class TravelInfoActivity extends Activity {
    private final String TAG = "Travel Information";

    /**
     * Keys inside the "APP_RECOVERY" preferences. onPause writes the current category and
     * subcategory ids under them, and setRecovery reads them back.
     */
    private final String APP_RECOVERY_TRAVEL_INFO_CATEGORY_ID = "travel_info_category_id";
    private final String APP_RECOVERY_TRAVEL_INFO_SUBCATEGORY_ID = "travel_info_subcategory_id";

    /**
     * Message codes handled by the callback built in initHandler; onDestroy removes pending load
     * and ready messages.
     */
    private final int MESSAGE_LOAD_PICTURES     = 0x0901;
    private final int MESSAGE_PICTURE_READY     = 0x0902;
    private final int MESSAGE_LAUNCH_WEB        = 0x0903;

    private LocalBroadcastManager mLocalBroadcastManager;
    private PictureReadyBroadcastReceiver mPictureReadyBroadcastReceiver;

    private Handler mHandler;

    private DatabaseHelper mDatabaseMainHelper;

    private RecyclerView mSubcategoryButtons;
    private CategoryAdapter mCategoryAdapter;
    private SubcategoryAdapter mSubcategoryAdapter;
    private ContentAdapter mContentAdapter;

    /**
     * Card list for the current category or subcategory. It is read on the UI thread and by the
     * picture loader thread. It is passed back into getTravelInfo on each reload and stays null
     * until the first successful load.
     */
    List<Card> mCardList = null;

    /**
     * 0 means no category chosen yet, and initView then picks the first category. For
     * mSubcategoryId, 0 means no subcategory is selected: cards come from the category, and the
     * category button is the highlighted one.
     */
    private int mCategoryId = 0;
    private int mSubcategoryId;

    /**
     * First and last visible card positions, updated by the scroll listener. Before any scroll, 0
     * and 3 make the first load cover positions 0 to 3 and the first release keep 0 to 5.
     */
    int mListVisiblePositionStart = 0;
    int mListVisiblePositionEnd = 3;

    /**
     * Blocks a second back, navigation or card action while one is in progress. It is cleared only
     * by a cancelled child result or after launching, or failing to launch, an external viewer.
     */
    private boolean actLock = false;

    /**
     * Left button of the navigation bar, handled the same way as the back key in onKeyDown.
     */
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onLeftPressed() {
            if (actLock) {
                return;
            }

            // Set before finish so that repeated taps during the closing animation are ignored.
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
     * Collapses bursts of DOWNLOADED broadcasts. Each one drops the pending ready message and
     * reposts it 200 ms later, so five downloads arriving within 200 ms trigger one redraw.
     */
    private class PictureReadyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.cctips.digtaiwan.action.DOWNLOADED".equals(intent.getAction())) {
                try {
                    mHandler.removeMessages(MESSAGE_PICTURE_READY);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_PICTURE_READY, 200L);
                } catch (Exception e) {
                    Log.w(TAG, "Received picture ready broadcast exception message = " + e.getMessage());

                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context = Utilities.initLanguage(newBase);
            if (null != context) {
                super.attachBaseContext(new ContextWrapper(context));
                return;
            }
        }

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen needs the "main" entry of the service's database map. If the map is null or
        // empty, or the entry or its helper is missing, the activity finishes before any view is
        // built or receiver registered.
        HashMap<String, Database> map = DigService.getDBInfo();

        if (null == map || map.size() <= 0) {
            finish();
            return;
        }

        Database dbMain = map.get("main");

        if (null == dbMain) {
            finish();
            return;
        }

        mDatabaseMainHelper = dbMain.getDB(getApplicationContext());
        if (null == mDatabaseMainHelper) {
            finish();
            return;
        }

        // Recovery value 5 restores the saved ids. Value 6 also starts WebActivity for a result,
        // passing the value on, and then restores the ids. Other values are ignored. setRecovery
        // has to run before initView, which reads mCategoryId and mSubcategoryId.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            int recovery = extras.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            switch (recovery) {
                case 5:     //  Travel info screen
                    setRecovery();
                    break;

                case 6:     //  Web screen opened from travel info
                    Intent intent = new Intent(TravelInfoActivity.this, WebActivity.class);

                    intent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);
                    startActivityForResult(intent, 0);

                    setRecovery();
                    break;
            }
        }

        // initHandler comes first: initView ends in setContentCards, which sends a message through
        // mHandler.
        initHandler();
        initView();

        mPictureReadyBroadcastReceiver = new PictureReadyBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cctips.digtaiwan.action.DOWNLOADED");

        // Registered on the application context's local broadcast manager and unregistered in
        // onDestroy.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mLocalBroadcastManager.registerReceiver(mPictureReadyBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //  This activity should not be resumed when the service doesn't exist
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);

            return;
        }

        // If reading fails, recovery stays 0 and the value 5 is written anyway; the write is
        // skipped only when 5 is already stored.
        int recovery = 0;
        try {
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }

        if (5 != recovery) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 5);
        }
    }

    @Override
    protected void onPause() {
        // Save stop position for recovery
        int savedValue = -1;
        try {
            savedValue = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAVEL_INFO_CATEGORY_ID);
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if (mCategoryId != savedValue) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAVEL_INFO_CATEGORY_ID, mCategoryId);
        }

        savedValue = -1;
        try {
            savedValue = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAVEL_INFO_SUBCATEGORY_ID);
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        if (mSubcategoryId != savedValue) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAVEL_INFO_SUBCATEGORY_ID, mSubcategoryId);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // If onCreate finished early, mLocalBroadcastManager is still null. The call then
            // throws, and the catch below logs it.
            mLocalBroadcastManager.unregisterReceiver(mPictureReadyBroadcastReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Unregister picture ready receiver exception message = " + e.getMessage());
        }

        // The handler is nulled after its picture messages are removed. A picture loader thread
        // already started keeps running on its own.
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
            mHandler.removeMessages(MESSAGE_PICTURE_READY);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled child unlocks this screen so the user can act again. Any other result is
        // handed up unchanged and this screen closes as well, so the result passes back through
        // every screen on the way.
        if (RESULT_CANCELED == resultCode) {
            actLock = false;
        } else {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed even while locked, so the system never finishes the activity on
        // its own here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (actLock) {
                return true;
            }

            actLock = true;

            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds all views from the database. It needs mDatabaseMainHelper and mHandler, and it uses
     * the ids set by setRecovery, if any.
     */
    private void initView() {

        //  Language
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Before Android P the language is set here from the display metrics, before the
            // layout is inflated.
            DisplayMetrics metrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Utilities.initLanguage(TravelInfoActivity.this, metrics);
        }

        setContentView(R.layout.activity_travel_info);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);

        navigationBar.setTitleText(R.string.travel_info_title);

        navigationBar.setLeftButtonResource(R.drawable.icon_back);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        // Finding the saved category: a match at position i scrolls there. A missing id leaves
        // position 0, and mCategoryId becomes the first category's id. For example, a saved id 7
        // absent from the list falls back to the first category. A match at position 0 takes the
        // same branch, which is harmless because the ids are equal.
        List<Category> categoryList = mDatabaseMainHelper.getTravelInfoCategories();
        int categoryCount = categoryList.size();

        int targetCategoryPosition = 0;

        if (categoryCount > 0) {

            if (0 != mCategoryId) {
                for (int i = 0; i < categoryCount; i++) {
                    if (categoryList.get(i).getId() == mCategoryId) {
                        targetCategoryPosition = i;
                        break;
                    }
                }

                if (0 == targetCategoryPosition) {
                    mCategoryId = categoryList.get(0).getId();
                }
            } else {
                mCategoryId = categoryList.get(0).getId();
            }

            mCategoryAdapter = new CategoryAdapter(categoryList);

            List<Category> subcategoryList = mDatabaseMainHelper.getTravelInfoSubcategories(mCategoryId);
            int subcategoryCount = subcategoryList.size();
            int targetSubcategoryPosition = 0;

            // A saved subcategory id that is not found falls back to the first subcategory. A
            // subcategory id of 0 stays 0, so cards come from the category even when subcategories
            // exist.
            if (subcategoryCount > 0) {

                if (0 != mSubcategoryId) {

                    for (int i = 0; i < subcategoryCount; i++) {
                        if (subcategoryList.get(i).getId() == mSubcategoryId) {
                            targetSubcategoryPosition = i;
                            break;
                        }
                    }

                    if (0 == targetSubcategoryPosition) {
                        mSubcategoryId = subcategoryList.get(0).getId();
                    }
                }
            } else {
                // With no subcategories the id is forced to 0, so content falls back to the
                // category and the row is hidden below.
                mSubcategoryId = 0;
            }

            mSubcategoryAdapter = new SubcategoryAdapter(subcategoryList);

            RecyclerView categoryButtons = findViewById(R.id.travel_info_category_buttons);
            categoryButtons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            categoryButtons.setAdapter(mCategoryAdapter);

            // If scrolling to a restored position throws, the screen closes with result 2705 and
            // no animation.
            try {
                categoryButtons.scrollToPosition(targetCategoryPosition);
            } catch (Exception e) {
                setResult(2705);
                finish();
                overridePendingTransition(0, 0);
                return;
            }

            mSubcategoryButtons = findViewById(R.id.travel_info_subcategory_buttons);
            mSubcategoryButtons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mSubcategoryButtons.setAdapter(mSubcategoryAdapter);

            if (0 == subcategoryCount) {
                mSubcategoryButtons.setVisibility(View.GONE);
            } else {
                // Position 0 is where the row starts already, so the scroll is needed only for
                // later positions.
                if (targetSubcategoryPosition > 0) {
                    try {
                        mSubcategoryButtons.scrollToPosition(targetSubcategoryPosition);
                    } catch (Exception e) {
                        setResult(2705);
                        finish();
                        overridePendingTransition(0, 0);
                        return;
                    }
                }
            }

            mContentAdapter = new ContentAdapter();

            RecyclerView content = findViewById(R.id.travel_info_content);
            content.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            content.setAdapter(mContentAdapter);
            // Debounces picture loading: each scroll event replaces the pending load message, so
            // the load runs 200 ms after scrolling pauses.
            content.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    mListVisiblePositionStart = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    mListVisiblePositionEnd = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                    mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_PICTURES, 200L);
                }
            });

            // A selected subcategory wins over its category as the source of cards.
            if (0 != mSubcategoryId) {
                setContentCards(mSubcategoryId);
            } else {
                setContentCards(mCategoryId);
            }
        } else {    //  Cannot find data for this kind of info.
            //  Just go back to the previous screen.
            finish();
        }
    }

    private void initHandler() {
        // The handler uses the looper of the thread that created it, here the UI thread. Returning
        // true marks every message as handled.
        mHandler = new Handler(message -> {
            switch (message.what) {
                case MESSAGE_LOAD_PICTURES:
                    try {
                        mHandler.removeMessages(MESSAGE_LOAD_PICTURES);

                        // The release window reaches three rows before the first visible row and
                        // two rows after the last, with end exclusive. For example, with rows 10
                        // to 13 visible and 20 cards, rows 7 to 15 are kept, and rows 0 to 6 and
                        // 16 to 19 are released when recyclePicture returns true.
                        int start = mListVisiblePositionStart - 3;
                        int end = mListVisiblePositionEnd + 3;

                        if (start < 0) {
                            start = 0;
                        }
                        if (mCardList.size() < end) {
                            end = mCardList.size();
                        }

                        //  Release pictures far outside the visible range (status 0: not loaded)
                        for (int i = 0; i < start; i++) {
                            Card card = mCardList.get(i);
                            if (card.recyclePicture()) {
                                card.setPicture(null);
                                card.setPictureStatus(0);
                            }
                        }

                        for (int i = end; i < mCardList.size(); i++)  {
                            Card card = mCardList.get(i);
                            if (card.recyclePicture()) {
                                card.setPicture(null);
                                card.setPictureStatus(0);
                            }
                        }

                        // Loading runs off the UI thread and covers one row before the first
                        // visible row up to the last, with end exclusive. For rows 10 to 13
                        // visible it loads 9 to 13. It reads the position fields and mCardList
                        // when it runs, not when it was started.
                        new Thread() {
                            public void run() {
                                try {
                                    int start = mListVisiblePositionStart - 1;
                                    int end = mListVisiblePositionEnd + 1;

                                    if (start < 0) {
                                        start = 0;
                                    }
                                    if (mCardList.size() < end) {
                                        end = mCardList.size();
                                    }

                                    //  Load pictures not loaded yet (0) or loaded (2) but already released
                                    Card card;
                                    for (int i = start; i < end; i++) {
                                        card = mCardList.get(i);
                                        // Cards in any other status are skipped. Redrawing is
                                        // driven by the DOWNLOADED broadcast, not by this thread.
                                        if (0 == card.getPictureStatus()
                                                || (2 == card.getPictureStatus() && null == card.getPicture())) {
                                            card.loadPicture(getApplicationContext());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "Load travel info picture thread exception message = " + e.getMessage());
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        Log.w(TAG, "Load pictures exception message = " + e.getMessage());
                    }

                    break;

                case MESSAGE_PICTURE_READY:
                    // initView leaves no adapter when there are no categories
                    if (null != mContentAdapter) {
                        mContentAdapter.notifyDataSetChanged();
                    }
                    break;

                case MESSAGE_LAUNCH_WEB:
                    // The card comes from the tapped view's tag. A null or empty external URL
                    // opens the in-app WebActivity with the card's title and URL. The lock then
                    // stays set until onActivityResult sees a cancel.
                    Card card = (Card)message.obj;

                    String externalUrl = card.getExternalUrl();

                    if (null == externalUrl || "".equals(externalUrl)) {

                        Intent intent = new Intent(TravelInfoActivity.this, WebActivity.class);

                        intent.putExtra("com.cctips.digtaiwan.extra.FROM", WebActivity.FROM_TRAVEL_INFO);
                        intent.putExtra("com.cctips.digtaiwan.extra.TITLE", card.getTitle());
                        intent.putExtra("com.cctips.digtaiwan.extra.URL", card.getUrl());

                        startActivityForResult(intent, 0);
                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                        break;
                    }

                    // Any other URL goes to a system ACTION_VIEW viewer; if no app can handle it,
                    // the error is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(externalUrl));
                    try {
                        startActivity(intent);
                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Start external viewer exception message = " + e.getMessage());
                    }
                    //  No result comes back from an external viewer, or none opened, so release the
                    //  lock here
                    actLock = false;
                    break;
            }
            return true;
        });
    }

    /**
     * Each read that throws keeps the field's current value, which is 0 for both ids in a new
     * activity.
     */
    private void setRecovery() {

        try {
            mCategoryId = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAVEL_INFO_CATEGORY_ID);
        } catch (Exception e) {
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }

        try {
            mSubcategoryId = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_TRAVEL_INFO_SUBCATEGORY_ID);
        } catch (Exception e) {
            Log.w(TAG, "setRecovery Exception message = " + e.getMessage());
        }
    }

    /**
     * A null result from getTravelInfo leaves the adapter showing its previous cards and posts no
     * load. Otherwise the new list is shown, and pictures for the visible window are requested at
     * once.
     */
    private void setContentCards(int categoryId) {
        mCardList = mDatabaseMainHelper.getTravelInfo(categoryId, mCardList);

        if (null != mCardList) {
            mContentAdapter.setData(mCardList);
            mHandler.sendEmptyMessage(MESSAGE_LOAD_PICTURES);
        }
    }

    /**
     * Category row. A category is highlighted only while no subcategory is selected. The
     * highlighted button has no click listener, so tapping it again does nothing.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.InfoHolder> {
        private List<Category> mData;

        CategoryAdapter(List<Category> categoryList) {
            mData = categoryList;
        }

        class InfoHolder extends RecyclerView.ViewHolder {
            private Button button;
            private View view;

            InfoHolder(ConstraintLayout constraintLayout) {
                super(constraintLayout);

                button = constraintLayout.findViewById(R.id.travel_info_button);

                view = constraintLayout.findViewById(R.id.travel_info_left_space);
            }
        }

        @Override
        public CategoryAdapter.InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryAdapter.InfoHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_button, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryAdapter.InfoHolder holder, int position) {
            Category category = mData.get(position);

            // Only the first button shows the left spacer, which pads the start of the row.
            if (0 != position) {
                holder.view.setVisibility(View.GONE);
            } else {
                holder.view.setVisibility(View.VISIBLE);
            }

            if (0 == mSubcategoryId && category.getId() == mCategoryId) {
                holder.button.setBackgroundResource(R.drawable.bg_top_button_selected);
                holder.button.setTextColor(getColor(R.color.or01));
                holder.button.setOnClickListener(null);
            } else {
                holder.button.setBackgroundResource(R.drawable.bg_top_button);
                holder.button.setTextColor(getColor(R.color.gr02));
                // Switching category clears the subcategory and reloads the subcategory row,
                // hiding it when empty. It then loads the category's cards and rebinds this row to
                // move the highlight. The click reads the category from the button tag, which is
                // set after this branch.
                holder.button.setOnClickListener(view -> {
                    Category tappedCategory = (Category)view.getTag();

                    mCategoryId = tappedCategory.getId();
                    mSubcategoryId = 0;

                    List<Category> subcategoryList = mDatabaseMainHelper.getTravelInfoSubcategories(mCategoryId);

                    if (subcategoryList.size() > 0) {
                        mSubcategoryAdapter.setData(subcategoryList);
                        mSubcategoryButtons.setVisibility(View.VISIBLE);
                    } else {
                        mSubcategoryButtons.setVisibility(View.GONE);
                    }

                    setContentCards(mCategoryId);

                    notifyDataSetChanged();
                });
            }

            holder.button.setText(category.getName());
            holder.button.setTag(category);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Subcategory row. It highlights the selected subcategory and leaves that button without a
     * click listener.
     */
    private class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.InfoHolder> {
        private List<Category> mData;

        SubcategoryAdapter(List<Category> subcategoryList) {
            mData = subcategoryList;
        }

        class InfoHolder extends RecyclerView.ViewHolder {
            private Button button;
            private View view;

            InfoHolder(ConstraintLayout constraintLayout) {
                super(constraintLayout);

                button = constraintLayout.findViewById(R.id.travel_info_button);
                view = constraintLayout.findViewById(R.id.travel_info_left_space);
            }
        }

        @Override
        public SubcategoryAdapter.InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubcategoryAdapter.InfoHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_button, parent, false));
        }

        @Override
        public void onBindViewHolder(SubcategoryAdapter.InfoHolder holder, int position) {
            Category subcategory = mData.get(position);

            if (0 != position) {
                holder.view.setVisibility(View.GONE);
            } else {
                holder.view.setVisibility(View.VISIBLE);
            }

            if (subcategory.getId() == mSubcategoryId) {
                holder.button.setBackgroundResource(R.drawable.bg_top_button_selected);
                holder.button.setTextColor(getColor(R.color.or01));
                holder.button.setOnClickListener(null);
            } else {
                holder.button.setBackgroundResource(R.drawable.bg_top_button);
                holder.button.setTextColor(getColor(R.color.gr02));
                holder.button.setOnClickListener(view -> {
                    Category tappedSubcategory = (Category)view.getTag();

                    // Selecting a subcategory loads its cards and rebinds both rows.
                    // mSubcategoryId is then nonzero, so the category button loses its highlight.
                    mSubcategoryId = tappedSubcategory.getId();
                    setContentCards(mSubcategoryId);
                    notifyDataSetChanged();
                    mCategoryAdapter.notifyDataSetChanged();
                });
            }

            holder.button.setText(subcategory.getName());
            holder.button.setTag(subcategory);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Replaces the list when the category changes and rebinds the row.
         */
        public void setData(List<Category> subcategoryList) {
            mData = subcategoryList;
            notifyDataSetChanged();
        }
    }

    /**
     * Card list. Clicks are guarded by actLock and handed to the handler as MESSAGE_LAUNCH_WEB.
     */
    private class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentHolder> {
        private List<Card> mData = null;

        ContentAdapter() {
        }

        class ContentHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private RecyclableImage image;
            private TextView title;

            ContentHolder(CardView cardView) {
                super(cardView);

                view = cardView.findViewById(R.id.travel_info_item_layout);
                image = cardView.findViewById(R.id.travel_info_item_image);
                title = cardView.findViewById(R.id.travel_info_item_title);
            }
        }

        @Override
        public ContentAdapter.ContentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContentAdapter.ContentHolder((CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_info, parent, false));
        }

        @Override
        public void onBindViewHolder(ContentAdapter.ContentHolder holder, int position) {
            Card card = mData.get(position);
            //  Fill in image (status 2: loaded)
            Bitmap bitmap = card.getPicture();
            // A card's image is shown only when its picture is loaded (status 2) and not null.
            // Otherwise the image is cleared, so a recycled holder does not keep the previous
            // card's picture.
            if (null != bitmap && 2 == card.getPictureStatus()) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageBitmap(null);
            }

            holder.title.setText(card.getTitle());
            holder.view.setTag(card);
            holder.view.setOnClickListener(view -> {

                if (actLock) {
                    return;
                }

                // Locked here and released by onActivityResult on cancel, or right after an
                // external viewer is started or fails to start.
                actLock = true;

                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LAUNCH_WEB, view.getTag()));
            });
        }

        @Override
        public int getItemCount() {
            // Before the first setData the list is null, and the adapter reports no items.
            return null == mData ? 0 : mData.size();
        }

        /**
         * Holds the same list object as mCardList, so status and picture changes made by the
         * loader show up on the next redraw.
         */
        private void setData(List<Card> cardList) {
            mData = cardList;
            notifyDataSetChanged();
        }
    }
}
