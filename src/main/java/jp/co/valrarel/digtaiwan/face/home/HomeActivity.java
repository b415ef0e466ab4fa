/*
 * Builds the home screen and routes the user's taps to other screens, or back to the caller
 * through result codes. onCreate first stops with result 2705 if DigService is not running, then
 * may reopen a child screen named by a recovery extra, loads the saved user-behavior list, and
 * calls initHandler before initView. initView fills a paging carousel, four helper buttons and tab
 * bars from DigService data, and then posts handler messages that auto-advance the carousel and
 * fill the explore list once it has a height. Every tap goes through onClick, which is guarded by
 * actLock and records its action through addUserBehavior.
 */
package jp.co.valrarel.digtaiwan.face.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.InfoButton;
import jp.co.valrarel.digtaiwan.data.model.InfoCarousel;
import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.DotIndicator;
import jp.co.valrarel.digtaiwan.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener {
    private final String TAG = "Home";

    /**
     * Codes stored in the "ac" field of each user-behavior record; each one marks which kind of
     * target a tap opened.
     */
    private final String USER_BEHAVIOR_ACTION_ARTICLE = "arti";
    private final String USER_BEHAVIOR_ACTION_CATEGORY = "cate";
    private final String USER_BEHAVIOR_ACTION_GUIDE = "guid";
    private final String USER_BEHAVIOR_ACTION_OTHER = "oth";
    private final String USER_BEHAVIOR_ACTION_PRODUCT = "prod";

    /**
     * Content value paired with USER_BEHAVIOR_ACTION_OTHER when the currency exchange screen is
     * opened.
     */
    private final String OTHER_CURRENCY = "curr";

    /**
     * Message codes handled by the callback in initHandler; onDestroy removes all three so no
     * delayed message runs after the screen is gone.
     */
    private final int MESSAGE_SHOW_EXPLORE = 0x0901;
    private final int MESSAGE_CANCEL_FINISHING = 0x0902;
    private final int MESSAGE_NEXT_CAROUSEL = 0x0903;

    // View members
    private RecyclerView mCarouselContent;
    private RecyclerView mExploreContent;

    // Functional members
    private boolean isFinishing = false;
    /**
     * Set by every tap that opens a screen or finishes this one, so a quick second tap can't start
     * a second screen; cleared in onResume and when an outside link finds no app to open it.
     */
    private boolean actLock = false;

    /**
     * Start and end margin of the page sections, also used as the first explore card's start
     * margin and in the explore card spacing.
     */
    private int mOutsideMargin;
    private int mScreenWidth;

    /**
     * Created in initHandler before initView posts to it; stays null if onCreate returns early,
     * and is set back to null in onDestroy.
     */
    private Handler mHandler;

    /**
     * Shared by CarouselAdapter and the MESSAGE_NEXT_CAROUSEL wrap-around check, so both see the
     * same item count.
     */
    private ArrayList<InfoCarousel> mCarousels;

    /**
     * Read from preferences in onCreate and stays null if that fails; addUserBehavior creates an
     * empty array in that case.
     */
    private JSONArray mUserBehaviorList;

    /**
     * From Android P on, the language is applied by wrapping the context that
     * Utilities.initLanguage returns; if that returns null the plain context is kept. Older
     * versions get the language in initView instead.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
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

        // Without the running service there is no data to show, so the screen closes at once with
        // result 2705 and no animation. Returning here skips initHandler, which is why onDestroy
        // checks mHandler for null.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);

            return;
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Recovery values 2 to 8 reopen one child screen, and the value is passed on so that
            // screen can restore itself; 0, the default, and any other value open nothing. The
            // home views are still built below.
            int recovery = extras.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);

            switch (recovery) {
                case 2: // To guide activity
                case 3:
                    Intent guideIntent = new Intent(this, GuideActivity.class);

                    guideIntent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);

                    startActivityForResult(guideIntent, 0);

                    break;

                case 4: // To web activity

                    Intent webIntent = new Intent(this, WebActivity.class);

                    webIntent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);

                    startActivityForResult(webIntent, 0);

                    break;

                case 5:
                case 6:

                    Intent travelInfoIntent = new Intent(this, TravelInfoActivity.class);

                    travelInfoIntent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);

                    startActivityForResult(travelInfoIntent, 0);

                    break;

                case 7: // To currency exchange activity
                case 8:
                    Intent currencyExchangeIntent = new Intent(this, CurrencyExchangeActivity.class);

                    currencyExchangeIntent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);

                    startActivityForResult(currencyExchangeIntent, 0);

                    break;

                default:
                    break;
            }
        }

        try {
            // A missing or malformed stored string makes the JSONArray constructor throw; the
            // exception is logged and the list stays null.
            mUserBehaviorList = new JSONArray(Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_STATISTICS", "user_behavior"));
        } catch (Exception e) {
            Log.w(TAG, "Read user behavior list exception message = " + e.getMessage());
        }


        // Order matters: initView sends messages to mHandler, so the handler must exist first.
        initHandler();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service check is repeated on every resume, for example when coming back from a child
        // screen after the service has stopped.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);

            return;
        }

        int recovery = 0;

        try {
            // A read failure leaves recovery at 0; the setting is then written as 1, and it is
            // written only when it is not already 1.
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }

        if (1 != recovery) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 1);
        }

        // Coming back to this screen accepts taps again after actLock was set by the tap that left
        // it.
        actLock = false;
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels a pending first back press, so the next back press starts the
        // two-press sequence again.
        isFinishing = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early finish in onCreate, where the handler was never created.
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_SHOW_EXPLORE);
            mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
            mHandler.removeMessages(MESSAGE_NEXT_CAROUSEL);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child is started with request code 0. A nonzero result is handed on unchanged to
        // this activity's caller and home closes too; 0, which is Activity.RESULT_CANCELED, keeps
        // home open.
        if (0 != resultCode) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses: the first sets isFinishing, shows a toast and schedules
        // MESSAGE_CANCEL_FINISHING after 2000 ms; a second press within that window finishes with
        // result 2706. Returning true stops the default back handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isFinishing) {
                setResult(2706);
                finish();
                overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            } else {
                isFinishing = true;

                // Removing before sending makes each first press restart the two-second window
                // instead of stacking timers.
                mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CANCEL_FINISHING, 2000);

                Toast.makeText(this, getString(R.string.dg204_text), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (actLock) {
            return;
        }

        // Views are told apart by id; the helper buttons, explore cards and carousel images carry
        // their data object in the view tag.
        switch (v.getId()) {
            case R.id.home_travel_info_check:
            case R.id.home_travel_info_text:
            case R.id.home_travel_helper_info:
                actLock = true;

                startActivityForResult(new Intent(this, TravelInfoActivity.class), 0);

                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                break;

            case R.id.home_explore_item_button:
            case R.id.home_travel_helper_button_1:
            case R.id.home_travel_helper_button_2:
            case R.id.home_travel_helper_button_3:
            case R.id.home_travel_helper_button_4:
                actLock = true;

                // The tag was set in initView for helper buttons and in
                // ExploreAdapter.onBindViewHolder for explore cards.
                InfoButton infoButton = (InfoButton) v.getTag();

                int action = -1;
                // The action string maps to 0 to 3; any other string leaves -1, which matches no
                // case below, so nothing opens.
                switch (infoButton.getAction()) {
                    case "app":

                        action = 0;

                        break;

                    case "article":

                        action = 1;

                        break;

                    case "category":

                        action = 2;

                        break;

                    case "guide":

                        action = 3;

                        break;

                    default:
                        break;
                }

                switch (action) {
                    case 0: // To currency exchange activity

                        startActivityForResult(new Intent(this, CurrencyExchangeActivity.class), 0);

                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                        // Add user behavior
                        addUserBehavior(USER_BEHAVIOR_ACTION_OTHER, OTHER_CURRENCY);
                        break;

                    case 1: // To web activity

                        String url = infoButton.getExternalUrl();

                        Intent articleIntent;
                        // A non-empty external URL is opened through ACTION_VIEW by whatever app
                        // handles it; otherwise the built-in WebActivity shows a page whose name
                        // from getUrl is appended to a fixed base address.
                        if (url != null && !"".equals(url)) {
                            articleIntent = new Intent(Intent.ACTION_VIEW);
                            articleIntent.setData(Uri.parse(url));
                        } else {
                            articleIntent = new Intent(this, WebActivity.class);

                            articleIntent.putExtra("com.cctips.digtaiwan.extra.FROM", WebActivity.FROM_HOME);
                            articleIntent.putExtra("com.cctips.digtaiwan.extra.TITLE", infoButton.getName());

                            articleIntent.putExtra("com.cctips.digtaiwan.extra.URL", "https://pages.content-host.example/digtw6/content/html/" + infoButton.getUrl());
                        }

                        try {
                            startActivityForResult(articleIntent, 0);

                            overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                            // Add user behavior
                            addUserBehavior(USER_BEHAVIOR_ACTION_ARTICLE, infoButton.getId());
                        } catch (ActivityNotFoundException e) {
                            // No app takes the outside link: nothing opens, so taps are taken again.
                            actLock = false;
                            Log.w(TAG, "start article exception message = " + e.getMessage());
                        }
                        break;

                    case 2: // To explore activity
                        try {
                            // The category id must parse as an int; if it doesn't, the exception
                            // is caught below and logged, and no result is set.
                            int categoryId = Integer.valueOf(infoButton.getId());

                            Intent categoryIntent = new Intent();

                            categoryIntent.putExtra("com.cctips.digtaiwan.extra.ID", categoryId);

                            // Result 2709 with the ID extra asks the caller to show the explore
                            // tab at that category; the explore tab press sends the same code with
                            // no extra.
                            setResult(2709, categoryIntent);
                            finish();

                            overridePendingTransition(0, 0);

                            // Add user behavior
                            addUserBehavior(USER_BEHAVIOR_ACTION_CATEGORY, infoButton.getId());
                        } catch (Exception e) {
                            Log.w(TAG, "start explore exception message = " + e.getMessage());
                        }

                        break;

                    case 3: // To guide activity

                        Intent guideIntent = new Intent(this, GuideActivity.class);

                        // GuideActivity reads the ID extra as an int, as the carousel guide path
                        // puts it.
                        guideIntent.putExtra("com.cctips.digtaiwan.extra.ID", Integer.valueOf(infoButton.getId()));
                        guideIntent.putExtra("com.cctips.digtaiwan.extra.FROM", GuideActivity.FROM_HOME);

                        startActivityForResult(guideIntent, 0);

                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                        // Add user behavior
                        addUserBehavior(USER_BEHAVIOR_ACTION_GUIDE, infoButton.getId());
                        break;

                    default:
                        break;
                }

                break;

            // Each tab finishes home with its own result code (explore 2709, traffic 2711, user
            // 2712, shop 2710) and no animation, so the caller can show that tab.
            case R.id.tab_explore_layout:
                actLock = true;

                setResult(2709);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.tab_traffic_layout:
                actLock = true;

                setResult(2711);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.tab_user_layout:
                actLock = true;

                setResult(2712);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.tab_shop_layout:
                actLock = true;

                setResult(2710);
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.picture_image:
                actLock = true;

                // The tag was set in CarouselAdapter.onBindViewHolder; the string is mapped to an
                // action exactly as for the buttons above.
                InfoCarousel ic = (InfoCarousel) v.getTag();

                int carouselAction = -1;
                switch (ic.getAction()) {
                    case "app":

                        carouselAction = 0;

                        break;

                    case "article":

                        carouselAction = 1;

                        break;

                    case "category":

                        carouselAction = 2;

                        break;

                    case "guide":

                        carouselAction = 3;

                        break;

                    default:
                        break;
                }

                switch (carouselAction) {
                    case 0: // To currency exchange activity

                        startActivityForResult(new Intent(this, CurrencyExchangeActivity.class), 0);

                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                        // Add user behavior
                        addUserBehavior(USER_BEHAVIOR_ACTION_OTHER, OTHER_CURRENCY);
                        break;

                    case 1: // To web activity
                        String url = ic.getExternalUrl();

                        Intent articleIntent;
                        if (url != null && !"".equals(url)) {
                            articleIntent = new Intent(Intent.ACTION_VIEW);
                            articleIntent.setData(Uri.parse(url));
                        } else {
                            articleIntent = new Intent(this, WebActivity.class);

                            articleIntent.putExtra("com.cctips.digtaiwan.extra.FROM", WebActivity.FROM_HOME);
                            articleIntent.putExtra("com.cctips.digtaiwan.extra.TITLE", ic.getName());

                            articleIntent.putExtra("com.cctips.digtaiwan.extra.URL", "https://pages.content-host.example/digtw6/content/html/" + ic.getUrl());
                        }

                        try {
                            startActivityForResult(articleIntent, 0);

                            overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                            // Add user behavior
                            addUserBehavior(USER_BEHAVIOR_ACTION_ARTICLE, ic.getId());
                        } catch (ActivityNotFoundException e) {
                            // No app takes the outside link: nothing opens, so taps are taken again.
                            actLock = false;
                            Log.w(TAG, "start article exception message = " + e.getMessage());
                        }

                        break;

                    case 2: // To explore activity, as the category buttons do
                        try {
                            int categoryId = Integer.valueOf(ic.getId());

                            Intent categoryIntent = new Intent();

                            categoryIntent.putExtra("com.cctips.digtaiwan.extra.ID", categoryId);

                            setResult(2709, categoryIntent);
                            finish();

                            overridePendingTransition(0, 0);

                            // Add user behavior
                            addUserBehavior(USER_BEHAVIOR_ACTION_CATEGORY, ic.getId());
                        } catch (Exception e) {
                            Log.w(TAG, "start explore exception message = " + e.getMessage());
                        }

                        break;

                    case 3: // To guide activity
                        try {
                            // Here a guide id that can't be parsed is caught and logged, and no
                            // guide screen opens.
                            int guideId = Integer.valueOf(ic.getId());

                            Intent guideIntent = new Intent(this, GuideActivity.class);

                            guideIntent.putExtra("com.cctips.digtaiwan.extra.ID", guideId);
                            guideIntent.putExtra("com.cctips.digtaiwan.extra.FROM", GuideActivity.FROM_HOME);

                            startActivityForResult(guideIntent, 0);

                            overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                            // Add user behavior
                            addUserBehavior(USER_BEHAVIOR_ACTION_GUIDE, ic.getId());
                        } catch (Exception e) {
                            Log.w(TAG, "start guide activity exception message = " + e.getMessage());
                        }

                        break;
                }

                break;
        }
    }

    /**
     * Sizes and wires every view, starts the carousel timer, and then posts MESSAGE_SHOW_EXPLORE
     * so the explore list is filled later by the handler.
     */
    private void initView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Before Android P, attachBaseContext does not apply the language, so it is applied here
        // with the display metrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Utilities.initLanguage(this, displayMetrics);
        }

        mScreenWidth = displayMetrics.widthPixels;
        // Example: a screen 1080 px wide gives 1080 * 0.048 = 51.84, cast down to 51 px.
        mOutsideMargin = (int) (mScreenWidth * 0.048f);

        setContentView(R.layout.activity_home);

        NavigationBar navBar = findViewById(R.id.navigation_bar);

        navBar.setTitleText(R.string.home_title);

        mCarouselContent = findViewById(R.id.home_carousel);

        ImageButton helperButton1 = findViewById(R.id.home_travel_helper_button_1);
        ImageButton helperButton2 = findViewById(R.id.home_travel_helper_button_2);
        ImageButton helperButton3 = findViewById(R.id.home_travel_helper_button_3);
        ImageButton helperButton4 = findViewById(R.id.home_travel_helper_button_4);

        ImageView helperInfo = findViewById(R.id.home_travel_helper_info);
        final DotIndicator dotIndicator = findViewById(R.id.home_carousel_indicator);

        TextView helperButtonText1 = findViewById(R.id.home_travel_helper_button_text_1);
        TextView helperButtonText2 = findViewById(R.id.home_travel_helper_button_text_2);
        TextView helperButtonText3 = findViewById(R.id.home_travel_helper_button_text_3);
        TextView helperButtonText4 = findViewById(R.id.home_travel_helper_button_text_4);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.home_explore_title).getLayoutParams();
        params.setMarginStart(mOutsideMargin);

        // Section titles get only a start margin; the travel info block and the helper button row
        // get the margin on both sides.
        params = (ConstraintLayout.LayoutParams) findViewById(R.id.home_travel_helper_title).getLayoutParams();
        params.setMarginStart(mOutsideMargin);

        params = (ConstraintLayout.LayoutParams) findViewById(R.id.home_travel_info).getLayoutParams();
        params.setMarginStart(mOutsideMargin);
        params.setMarginEnd(mOutsideMargin);

        params = (ConstraintLayout.LayoutParams) findViewById(R.id.home_travel_helper_buttons).getLayoutParams();
        params.setMarginStart(mOutsideMargin);
        params.setMarginEnd(mOutsideMargin);

        // The layout's own image stays unless the service has a travel picture.
        Bitmap pic = DigService.getTravelPicture();
        if (null != pic) {
            helperInfo.setImageBitmap(pic);
        }

        helperInfo.setOnClickListener(this);
        findViewById(R.id.home_travel_info_check).setOnClickListener(this);
        findViewById(R.id.home_travel_info_text).setOnClickListener(this);

        // Both lists come from DigService; mCarousels is kept because the handler reads its size
        // on every auto-advance.
        mCarousels = DigService.getHomeCarousels();
        ArrayList<InfoButton> buttons = DigService.getHomeButtons();

        // Init indicator
        dotIndicator.setItemCount(mCarousels.size());
        // The indicator starts with one dot per carousel item, with the first one marked.
        dotIndicator.setIndicatedPosition(0);

        // Init carousel
        CarouselAdapter carouselAdapter = new CarouselAdapter(mCarousels);
        LinearLayoutManager carouselManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        mCarouselContent.setAdapter(carouselAdapter);
        mCarouselContent.setLayoutManager(carouselManager);
        mCarouselContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The callback runs only when scrolling stops, whether after a swipe or an
                // auto-advance; restarting the 5000 ms timer there means a manual swipe pushes the
                // next auto-advance back.
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    try {
                        // The last visible item is taken as the current page for the indicator.
                        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                        dotIndicator.setIndicatedPosition(position);
                        mHandler.removeMessages(MESSAGE_NEXT_CAROUSEL);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_NEXT_CAROUSEL, 5000);
                    } catch (Exception e) {
                        Log.w(TAG, "Carousel scroll exception message = " + e.getMessage());
                    }
                }
            }
        });

        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper makes each fling settle on a single item.
        snapHelper.attachToRecyclerView(mCarouselContent);

        // The first auto-advance comes 5000 ms after the screen is built; each advance after that
        // is scheduled from the scroll listener.
        mHandler.sendEmptyMessageDelayed(MESSAGE_NEXT_CAROUSEL, 5000);

        // Must be assigned before MESSAGE_SHOW_EXPLORE is handled, since the handler reads its
        // height.
        mExploreContent = findViewById(R.id.home_explore);

        // Init buttons
        try {
            // Four buttons are expected at indexes 0 to 3. With fewer, get throws when it reaches
            // the missing index; buttons filled before that keep their data and the rest stay as
            // inflated.
            helperButton1.setImageBitmap(buttons.get(0).getPicture());
            helperButton1.setTag(buttons.get(0));
            helperButton1.setOnClickListener(this);
            helperButtonText1.setText(buttons.get(0).getName());

            helperButton2.setImageBitmap(buttons.get(1).getPicture());
            helperButton2.setTag(buttons.get(1));
            helperButton2.setOnClickListener(this);
            helperButtonText2.setText(buttons.get(1).getName());

            helperButton3.setImageBitmap(buttons.get(2).getPicture());
            helperButton3.setTag(buttons.get(2));
            helperButton3.setOnClickListener(this);
            helperButtonText3.setText(buttons.get(2).getName());

            helperButton4.setImageBitmap(buttons.get(3).getPicture());
            helperButton4.setTag(buttons.get(3));
            helperButton4.setOnClickListener(this);
            helperButtonText4.setText(buttons.get(3).getName());
        } catch (Exception e) {
            Log.w(TAG, "Set home travel buttons exception message = " + e.getMessage());
        }

        findViewById(R.id.tab_explore_layout).setOnClickListener(this);
        findViewById(R.id.tab_shop_layout).setOnClickListener(this);
        findViewById(R.id.tab_traffic_layout).setOnClickListener(this);
        findViewById(R.id.tab_user_layout).setOnClickListener(this);

        // The explore list is filled through the handler instead of directly, because its height
        // is still 0 before the first layout.
        mHandler.sendEmptyMessage(MESSAGE_SHOW_EXPLORE);
    }

    /**
     * Creates mHandler on the calling thread's looper with one callback for all three messages;
     * the callback returns true, so each message counts as handled.
     */
    private void initHandler() {
        mHandler = new Handler(msg -> {
            switch (msg.what) {
                case MESSAGE_SHOW_EXPLORE: {
                    // Wait until the explore list has been laid out, its height sizes the items
                    if (0 != mExploreContent.getHeight()) {
                        ArrayList<InfoButton> explore = DigService.getHomeExplores();

                        ExploreAdapter exploreAdapter = new ExploreAdapter(explore);
                        LinearLayoutManager exploreManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

                        mExploreContent.setAdapter(exploreAdapter);
                        mExploreContent.setLayoutManager(exploreManager);
                    } else {
                        // While the list is still unlaid out, the check is repeated every 200 ms;
                        // building the adapter at height 0 would give zero-sized cards.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_EXPLORE, 200);
                    }

                    break;
                }

                case MESSAGE_CANCEL_FINISHING:
                    isFinishing = false;

                    break;

                case MESSAGE_NEXT_CAROUSEL: {
                    if (null != mCarouselContent) {
                        LinearLayoutManager carouselManager = (LinearLayoutManager) mCarouselContent.getLayoutManager();

                        // Example: with 3 items and item 2 last visible, position becomes 3,
                        // equals the size, and wraps to 0, so the carousel scrolls back to the
                        // first item.
                        int position = carouselManager.findLastVisibleItemPosition();
                        ++position;

                        if (position == mCarousels.size()) {
                            position = 0;
                        }

                        // The smooth scroll ends in the idle state, which moves the indicator and
                        // schedules the next advance through the scroll listener.
                        mCarouselContent.smoothScrollToPosition(position);
                    }

                    break;
                }

                default:
                    break;
            }

            return true;
        });
    }

    /**
     * Appends one record with the current time in seconds, "Home" as the source, and the given
     * action and content, then saves the whole array to preferences. The array keeps growing with
     * each call.
     */
    private void addUserBehavior(String action, String content) {
        if (null == mUserBehaviorList) {
            mUserBehaviorList = new JSONArray();
        }

        JSONObject userJson = new JSONObject();

        try {
            long currentSeconds = System.currentTimeMillis() / 1000;

            userJson.put("date", currentSeconds);
            userJson.put("from", "Home");
            userJson.put("ac", action);
            userJson.put("ct", content);

            mUserBehaviorList.put(userJson);
        } catch (Exception e) {
            Log.w(TAG, "Add user behavior exception message = " + e.getMessage());
        }

        // The list is saved even when building the record failed, so the stored value always
        // matches the array in memory.
        Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_STATISTICS",
                "user_behavior", mUserBehaviorList.toString());
    }

    /**
     * Lays out explore cards so three of them fit across the screen; it reads the list height in
     * its constructor, so it is only created after that height is nonzero.
     */
    private class ExploreAdapter extends RecyclerView.Adapter<ExploreAdapter.ExploreHolder> {
        private List<InfoButton> mData;
        private int mMargin;
        private int mHeight;
        private int mWidth;

        ExploreAdapter(List<InfoButton> infoButtons) {
            mData = infoButtons;
            mHeight = mExploreContent.getHeight();
            // Width is three quarters of the height, with the division done first: a height of 402
            // gives 402 / 4 = 100, then 100 * 3 = 300.
            mWidth = mHeight / 4 * 3;

            // The space left after both outer margins and three card widths is split into two
            // gaps. Example: 1080 px wide, margin 51, width 300 gives (1080 - 102 - 900) / 2 = 39.
            mMargin = (mScreenWidth - mOutsideMargin * 2 - mWidth * 3) / 2;
        }

        @NonNull
        @Override
        public ExploreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_explore_home, parent, false);

            // The inflated size is replaced so each card is mWidth by mHeight, whatever the layout
            // file says.
            cardView.getLayoutParams().width = mWidth;
            cardView.getLayoutParams().height = mHeight;

            ((RecyclerView.LayoutParams) cardView.getLayoutParams()).setMarginEnd(mMargin);

            return new ExploreHolder(cardView);
        }

        @Override
        public void onBindViewHolder(@NonNull ExploreHolder holder, int position) {
            // Holders are recycled, so the start margin is set on every bind: the outer margin for
            // the first card and 0 for the others.
            if (0 == position) {
                ((RecyclerView.LayoutParams) holder.layout.getLayoutParams()).setMarginStart(mOutsideMargin);
            } else {
                ((RecyclerView.LayoutParams) holder.layout.getLayoutParams()).setMarginStart(0);
            }

            InfoButton ib = mData.get(position);

            Bitmap icon = ib.getPicture();

            // A null picture clears the image so a recycled holder doesn't keep the previous
            // item's picture.
            if (null != icon) {
                holder.button.setImageBitmap(icon);
            } else {
                holder.button.setImageDrawable(null);
            }

            holder.button.setTag(ib);
            // A tap reaches onClick as home_explore_item_button and uses the tagged InfoButton.
            holder.button.setOnClickListener(HomeActivity.this);

            holder.text.setText(ib.getName());
        }

        @Override
        public int getItemCount() {
            // A null list shows no cards.
            return null == mData ? 0 : mData.size();
        }

        /**
         * Holds the card together with its image button and text, which are found once when the
         * holder is created.
         */
        class ExploreHolder extends RecyclerView.ViewHolder {
            private CardView layout;
            private TextView text;
            private ImageButton button;

            ExploreHolder(@NonNull CardView itemView) {
                super(itemView);

                this.layout = itemView;

                this.button = itemView.findViewById(R.id.home_explore_item_button);
                this.text = itemView.findViewById(R.id.home_explore_item_text);
            }
        }
    }

    /**
     * Shows one InfoCarousel picture per item; paging and auto-advance are set up in initView and
     * initHandler.
     */
    private class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselHolder> {
        private List<InfoCarousel> mData;

        CarouselAdapter(List<InfoCarousel> carousels) {
            this.mData = carousels;
        }

        @NonNull
        @Override
        public CarouselHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            ConstraintLayout carouselLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.item_picture, parent, false);

            return new CarouselHolder(carouselLayout);
        }

        @Override
        public void onBindViewHolder(@NonNull CarouselHolder holder, int position) {
            InfoCarousel ic = mData.get(position);

            Bitmap bmp = ic.getPicture();

            // Clearing on null keeps a recycled holder from showing the picture of another item.
            if (null != bmp) {
                holder.carousel.setImageBitmap(bmp);
            } else {
                holder.carousel.setImageDrawable(null);
            }

            holder.carousel.setTag(ic);
            // A tap reaches onClick as picture_image, which reads the InfoCarousel tagged just
            // above.
            holder.carousel.setOnClickListener(HomeActivity.this);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class CarouselHolder extends RecyclerView.ViewHolder {
            private ImageView carousel;

            CarouselHolder(@NonNull ConstraintLayout itemView) {
                super(itemView);

                // The id picture_image is also the case that onClick uses to handle carousel taps.
                carousel = itemView.findViewById(R.id.picture_image);
            }
        }
    }
}
