/*
 * Shows one guide entry read from the "main" database as a vertical list: a header row with
 * pictures, ratings, contact and travel details, sub guides and nearby guides, then one row per
 * product that the bound DigService supplies. onCreate loads the guide and builds the handler
 * before the views, because initView already posts messages to it; then it starts and binds the
 * service. onServiceConnected reads the favorite list and asks for products, and these come back
 * as a handler message. The handler runs debounced work: loading pictures around the visible rows,
 * refreshing adapters after download broadcasts, and moving map cameras once a location is known.
 * A full-screen overlay shows either the guide's map or a station panel, and the actLock flag,
 * shared by clicks, the back key and dialogs, ignores input after a launch until onResume,
 * onActivityResult or a dialog button clears it.
 */
package jp.co.valrarel.digtaiwan.face.guide;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.Manager;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.data.model.Product;
import jp.co.valrarel.digtaiwan.face.shop.ProductActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.DatabaseHelper;
import jp.co.valrarel.digtaiwan.sqlite.model.Guide;
import jp.co.valrarel.digtaiwan.sqlite.model.Railway;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.DotIndicator;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.RecyclableImage;
import jp.co.valrarel.digtaiwan.view.Star;

import org.json.JSONArray;

/**
 * @brief ガイド本文表示用アクティビティ
 */
public class GuideActivity extends Activity implements View.OnClickListener, OnMapReadyCallback {

    private final String TAG = "Guide";

    //from
    public static final int FROM_HOME    = 1;
    /**
     * Values for mFrom, together with FROM_HOME above; mFrom is taken from the intent in onCreate
     * and is only passed on to ErrorReportActivity.
     */
    public static final int FROM_EXPLORE = 2;

    //handler message id
    private final int MESSAGE_GET_LOCATION = 0x901;
    /**
     * Handler message ids, all handled in initHandler. LOAD_PICTURES and PICTURE_READY are removed
     * before being sent again with a delay, so a burst of scroll or download events collapses into
     * one run.
     */
    private final int MESSAGE_LOAD_PICTURES = 0x902;
    private final int MESSAGE_PICTURE_READY = 0x903;
    private final int MESSAGE_SET_PRODUCT_HEIGHT = 0x904;
    private final int MESSAGE_HANDLE_PRODUCTS = 0x905;

    /**
     * Request codes for the dialer and the maps launches. onActivityResult treats a return
     * carrying either code as one that stays on this page and only resyncs the favorite icon.
     */
    private final int REQUEST_DIAL_ACTIVITY = 0xA01;
    private final int REQUEST_MAP_ACTIVITY = 0xA02;

    /**
     * Order matters: index i of Guide.getSupportedCreditCards() is shown with the label
     * PAYMENT_TYPE[i], so that boolean array may hold at most these six entries.
     */
    private final int[] PAYMENT_TYPE = {R.string.credit_card_ae, R.string.credit_card_diners, R.string.credit_card_jcb,
            R.string.credit_card_master, R.string.credit_card_visa, R.string.credit_card_union_pay};

    /**
     * Adapter of the main list; row 0 is the guide header and rows from 1 on are products.
     */
    private GuideAdapter mGuideAdapter;
    /**
     * The adapters below are kept in fields so MESSAGE_PICTURE_READY can refresh each one that
     * exists. Sub, nearby and picture adapters are created during the header bind and are null
     * until then.
     */
    private PictureAdapter mPictureAdapter;
    private SubGuideAdapter mSubGuideAdapter;
    private NearbyGuideAdapter mNearbyGuideAdapter;
    private StationNearbyGuideAdapter mStationNearbyGuideAdapter;
    private RecyclerView mGuideContent;
    /**
     * Registered in onCreate only after the guide has loaded, and unregistered in onDestroy.
     */
    private PictureReadyBroadcastReceiver mPictureReadyBroadcastReceiver = null;
    private ServiceConnection mDigServiceConnection;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the favorite toggle, the
     * share link and onActivityResult read it.
     */
    private DigService mDigService;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Created in initHandler and set to null in onDestroy after its pending messages are removed.
     */
    private Handler mHandler;
    /**
     * Null until onMapReady delivers the map of the location overlay; onClick calls getMapAsync
     * only while it is still null, and otherwise just moves the camera.
     */
    private GoogleMap mMap = null;
    /**
     * Same as mMap, for the map in the station panel; onMapReady tells the two apart by which
     * layout is visible.
     */
    private GoogleMap mStationMap = null;
    /**
     * The guide's coordinates. Both maps are centered here, and MESSAGE_GET_LOCATION measures the
     * user's distance from this point.
     */
    private LatLng mLatLng;
    /**
     * Screen height and status bar height in pixels, set in onCreate and read by
     * dispatchTouchEvent to decide which touches the overlay swallows.
     */
    private int mScreenHeight;
    private int mStatusBarHeight;
    /**
     * 10 dp in pixels, set in initView and used as the gap above the station map in
     * dispatchTouchEvent.
     */
    private int mMarginHeight;
    /**
     * Height of the header's picture strip. It stays 0 until the strip has been measured during a
     * bind, and while it is 0 the navigation bar does not fade.
     */
    private int mPictureHeight = 0;
    /**
     * Running sum of dy from onScrolled, which gives the list's offset from the top that drives
     * the bar's alpha.
     */
    private int mGuideScrollY = 0;
    /**
     * Vertical scroll of the station information view. It is subtracted from the station map's
     * bottom edge when forwarding touches.
     */
    private int mStationScrollY;
    /**
     * Holds one of four like icons. The white pair is used while the bar is mostly transparent and
     * the dark pair once it is mostly opaque; within each pair, line or filled follows
     * mFavoredIndex.
     */
    private int mFavoriteResource;
    /**
     * -1 when this guide is not in the favorite list; otherwise its position in the service's
     * JSONArray, which onRightPressed passes to remove().
     */
    private int mFavoredIndex = -1;
    private int mFrom = FROM_HOME;
    /**
     * First and last visible rows of mGuideContent, updated on every scroll. The picture loader
     * reads them on the handler and again on its background thread.
     */
    int mListVisiblePositionStart = 0;
    int mListVisiblePositionEnd = 0;
    /**
     * The guide being shown. It also carries the product list, the picture list and the map
     * markers created here.
     */
    private Guide mGuide;
    private NavigationBar mNavigation;
    private ImageView mImageMap;
    private ConstraintLayout mLocationLayout;
    private ConstraintLayout mStationLayout;
    private ConstraintLayout mMapLocation;
    private ImageView mImageStationMap;
    private DotIndicator mDotIndicator;
    /**
     * The five ranking star buttons of the header that is currently bound; the list is refilled on
     * every header bind.
     */
    private List<ImageButton> mRankingStarList;
    private DatabaseHelper mDatabaseMain;
    private TextView mTextStationTitle;
    /**
     * The dialog shown most recently; showDialog checks it before replacing it.
     */
    private Dialog mDialog;

    /**
     * Input lock. It is set before launching another screen or showing a location dialog, and is
     * checked by onClick, the back key, the back button and the phone row.
     */
    private boolean actLock = false;

    /**
     * Handles the navigation bar: the left button leaves with the right-side animation, and the
     * right button toggles the favorite.
     */
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onLeftPressed() {
            if (actLock) {
                return;
            }

            actLock = true;

            GuideActivity.this.finish();
            GuideActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void onMenuPressed() {

        }

        // Toggles the favorite by editing the service's JSONArray and writing it back with
        // setFavoriteSpot, then swaps the icon within its current light or dark pair.
        @Override
        public void onRightPressed() {
            JSONArray favorites = mDigService.getFavoriteSpot();
            if (-1 == mFavoredIndex) {
                // The id is appended and then searched for, so mFavoredIndex becomes the first
                // position that holds it. Example: [5, 9] with id 7 becomes [5, 9, 7] and the
                // index is 2; if 7 were already listed earlier, that earlier index would be found.
                favorites.put(mGuide.getId());

                final int LENGTH = favorites.length();
                for (int i = 0; i < LENGTH; i++) {
                    try {
                        if (favorites.getInt(i) == mGuide.getId()) {
                            mFavoredIndex = i;
                            break;
                        }
                    } catch (Exception exception) {
                        Log.w(TAG, "Set favorite data exception message = " + exception.getMessage());
                    }
                }

                // Only the outline icons change, each to the filled icon of the same pair (line to
                // orange, white line to white), so the icon keeps matching the bar background; any
                // other value stays as it is.
                switch (mFavoriteResource) {
                    case R.drawable.icon_like_line:
                        mFavoriteResource = R.drawable.icon_like_orange;
                        break;
                    case R.drawable.icon_like_white_line:
                        mFavoriteResource = R.drawable.icon_like_white;
                        break;
                    default:
                        break;
                }
            } else {
                // remove() shifts later entries down by one, so the stored index is dropped to -1
                // rather than kept.
                favorites.remove(mFavoredIndex);
                mFavoredIndex = -1;

                switch (mFavoriteResource) {
                    case R.drawable.icon_like_orange:
                        mFavoriteResource = R.drawable.icon_like_line;
                        break;
                    case R.drawable.icon_like_white:
                        mFavoriteResource = R.drawable.icon_like_white_line;
                        break;
                    default:
                        break;
                }
            }

            // The edited array is written back so that the service holds the new list; a parent
            // page resyncs from it in its own onActivityResult.
            mDigService.setFavoriteSpot(favorites);

            mNavigation.setRightButtonResource(mFavoriteResource);
        }
    };


    /**
     * Loads the guide named by the ID extra and builds the page. Every failure path ends in the
     * DG001 dialog at the bottom; these are a missing bundle, an id of -1, an empty or missing
     * database map or "main" entry, a thrown exception, or getGuide returning null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (null != bundle) {
            // Recovery values 2 or 3 force FROM_HOME and 11 or 12 force FROM_EXPLORE. Any other
            // value, including the default 0 when the extra is absent, uses the FROM extra, which
            // defaults to FROM_HOME.
            int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            if (2 == recovery || 3 == recovery) {
                mFrom = FROM_HOME;
            } else if (11 == recovery || 12 == recovery) {
                mFrom = FROM_EXPLORE;
            } else {
                mFrom = bundle.getInt("com.cctips.digtaiwan.extra.FROM", FROM_HOME);
            }

            // -1 is the default when no ID extra is present; it skips the load and leads to the
            // error dialog.
            int id = bundle.getInt("com.cctips.digtaiwan.extra.ID", -1);
            if (-1 != id) {
                HashMap<String, Database> databaseMap;
                databaseMap = DigService.getDBInfo();
                if (null != databaseMap && databaseMap.size() > 0) {
                    Database database = databaseMap.get("main");
                    if (null != database) {
                        try {
                            mDatabaseMain = database.getDB(getApplicationContext());
                            mGuide = mDatabaseMain.getGuide(id);
                            if (null != mGuide) {
                                mRankingStarList = new ArrayList<>();

                                // Order matters: initView posts SET_PRODUCT_HEIGHT and
                                // LOAD_PICTURES to mHandler, so the handler must exist first.
                                // initServiceConnection must run before bindService below, which
                                // needs the connection object.
                                initHandler();
                                initView();
                                initServiceConnection();

                                //download complete receiver
                                mPictureReadyBroadcastReceiver = new PictureReadyBroadcastReceiver();
                                // PictureReadyBroadcastReceiver listens for the downloaded action
                                // through the local broadcast manager and turns it into a delayed
                                // MESSAGE_PICTURE_READY.
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("com.cctips.digtaiwan.action.DOWNLOADED");
                                mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                                mLocalBroadcastManager.registerReceiver(mPictureReadyBroadcastReceiver, filter);

                                // The screen height and status bar height feed dispatchTouchEvent.
                                // The status bar height stays 0 when the system dimension is not
                                // found.
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                mScreenHeight = metrics.heightPixels;

                                int resourceId;
                                mStatusBarHeight = 0;
                                resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                                if (resourceId > 0) {
                                    mStatusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
                                }

                                mLatLng = new LatLng(mGuide.getLatitude(), mGuide.getLongitude());

                                // The service is started and then bound with flags 0. Without
                                // BIND_AUTO_CREATE the binding does not create the service itself,
                                // so startService is what keeps it running; onServiceConnected
                                // then completes the setup.
                                Intent intent = new Intent(GuideActivity.this, DigService.class);
                                startService(intent);
                                bindService(intent, mDigServiceConnection, 0);

                                // Success leaves here, so only the failure paths reach the error
                                // dialog.
                                return;
                            }
                        } catch (Exception exception) {
                            Log.w(TAG, "Explore prepare database exception message = " + exception.getMessage());
                        }
                    }
                }
            }
        }

        // The DG001 event finishes this page with result code 2706 when its left button is
        // pressed.
        showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
    }

    /**
     * Leaves with result code 2705 when the service is not running. A parent GuideActivity
     * receives that as a result that is not canceled and passes it on up through onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Returning with the overlay still open, for example from location settings or the
        // permission prompt, runs the location lookup again.
        if (null != mMapLocation) {
            if (mMapLocation.getVisibility() == View.VISIBLE) {
                mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
            }
        }

        // Clears the lock set before another screen was launched, so the page takes taps again.
        actLock = false;
    }

    /**
     * Each teardown step has its own try, so a failure in one step, as when onCreate stopped
     * before the receiver or the connection was set up, does not skip the rest.
     */
    @Override
    protected void onDestroy() {
        try {
            mLocalBroadcastManager.unregisterReceiver(mPictureReadyBroadcastReceiver);
        } catch (Exception exception) {
            Log.w(TAG, "Unregister picture ready receiver exception message = " + exception.getMessage());
        }
        try {
            unbindService(mDigServiceConnection);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Pending messages are removed before the handler is dropped, so delayed work does not run
        // against a destroyed page.
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_GET_LOCATION);
            mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
            mHandler.removeMessages(MESSAGE_PICTURE_READY);
            mHandler.removeMessages(MESSAGE_SET_PRODUCT_HEIGHT);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * A return from the dialer or maps, or any canceled result (back from a child guide, product
     * or report page), keeps this page and rereads the favorite list, since a child page may have
     * changed it in the service. Any other result is handed to this page's caller and the page
     * finishes, so the result moves down the stack.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_DIAL_ACTIVITY == requestCode
                || REQUEST_MAP_ACTIVITY == requestCode
                || Activity.RESULT_CANCELED == resultCode) {
            if (null != mDigService) {
                JSONArray favorites = mDigService.getFavoriteSpot();

                final int LENGTH = favorites.length();
                boolean found = false;

                for (int i = 0; i < LENGTH; i++) {
                    try {
                        if (favorites.getInt(i) == mGuide.getId()) {
                            found = true;
                            // Found: the outline icon becomes the filled icon of the same pair,
                            // and the index is refreshed because entries may have shifted while
                            // the child page was open.
                            switch (mFavoriteResource) {
                                case R.drawable.icon_like_line:
                                    mFavoriteResource = R.drawable.icon_like_orange;
                                    mNavigation.setRightButtonResource(mFavoriteResource);
                                    break;
                                case R.drawable.icon_like_white_line:
                                    mFavoriteResource = R.drawable.icon_like_white;
                                    mNavigation.setRightButtonResource(mFavoriteResource);
                                    break;
                                default:
                                    break;
                            }
                            mFavoredIndex = i;
                            break;
                        }
                    } catch (Exception exception) {
                        Log.w(TAG, "Check favorite exception message = " + exception.getMessage());
                    }
                }

                // Not found: a filled icon becomes the outline of its pair and the index is
                // cleared. When the icon was already an outline, mFavoredIndex is left untouched
                // here.
                if (!found) {
                    switch (mFavoriteResource) {
                        case R.drawable.icon_like_orange:
                            mFavoriteResource = R.drawable.icon_like_line;
                            mNavigation.setRightButtonResource(mFavoriteResource);
                            mFavoredIndex = -1;
                            break;
                        case R.drawable.icon_like_white:
                            mFavoriteResource = R.drawable.icon_like_white_line;
                            mNavigation.setRightButtonResource(mFavoriteResource);
                            mFavoredIndex = -1;
                            break;
                        default:
                            break;
                    }
                }
            }

            // The lock is cleared even when the service is gone and no resync took place.
            actLock = false;
            return;
        }

        setResult (resultCode, data);
        finish();
    }

    /**
     * Handles the answer to the location request made in checkPermission or by the DG201 dialog's
     * right button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);

        boolean result;

        // Records the first refusal so that checkPermission shows a dialog next time instead of
        // requesting again. A value already stored is not rewritten. An interrupted request
        // delivers empty arrays and records nothing.
        if (0 < grantResults.length && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        result = Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "denied_location");
                    } catch (Exception exception) {
                        result = false;
                        Log.w(TAG, "Exception message = " + exception.getMessage());
                    }
                    if (!result) {
                        Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "denied_location", true);
                    }
                }
            }
        }
    }

    /**
     * While the lock is set, back is consumed and does nothing. With the overlay open, the first
     * back only closes the overlay; the next one leaves the page with the right-side animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (actLock) {
                return true;
            }

            if (null != mMapLocation && mMapLocation.getVisibility() == View.VISIBLE) {
                mMapLocation.setVisibility(View.GONE);
            } else {
                actLock = true;

                finish();
                overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While the overlay is open, touches in the band between the status bar and the top of the
     * visible bottom panel are swallowed. For the station panel, touches over its map are rerouted
     * to the map. Anything else is dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (mMapLocation.getVisibility() == View.VISIBLE) {
            final float Y = motionEvent.getY();

            if (mLocationLayout.getVisibility() == View.VISIBLE) {
                // Example: screen 1920 px, panel 800 px, status bar 60 px: a touch at y = 500 lies
                // in (60, 1120) and is swallowed; one at y = 1300 reaches the panel.
                if (Y < (mScreenHeight - mLocationLayout.getHeight()) && Y > mStatusBarHeight) {
                    return true;
                }
            } else if (mStationLayout.getVisibility() == View.VISIBLE) {
                if (Y < (mScreenHeight - mStationLayout.getHeight()) && Y > mStatusBarHeight) {
                    return true;
                }
                // top of the station map on screen
                final int MAP_TOP = mStatusBarHeight + mNavigation.getHeight() + mTextStationTitle.getHeight() + mMarginHeight;
                // Only touches that got past the band check come here. Example: status 60, bar
                // 150, title 90 and margin 30 give MAP_TOP 330; with a 600 px map scrolled by 100,
                // y in (330, 830) is forwarded, and y = 400 arrives at the map as 70.
                if (Y > MAP_TOP && Y < (MAP_TOP + findViewById(R.id.station_map).getHeight() - mStationScrollY)) {
                    motionEvent.setLocation(motionEvent.getX(), motionEvent.getY() - MAP_TOP);
                    return findViewById(R.id.station_map).dispatchTouchEvent(motionEvent);
                }
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Error dialog shown by onCreate. The left button finishes with 2706 and no animation; the
     * right button does nothing.
     */
    private Dialog.DialogEvent mUnknownErrorDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            GuideActivity.this.setResult(2706);
            GuideActivity.this.finish();
            GuideActivity.this.overridePendingTransition(0, 0);
        }

        @Override
        public void RightButtonClick() {}
    };

    /**
     * Shown when the GPS provider is off. The left button sets Manager.isLaterCheckingPermission,
     * after which MESSAGE_GET_LOCATION and getLastKnownLocation skip all location work. The right
     * button opens location settings, and onResume retries while the overlay is open.
     */
    private Dialog.DialogEvent mLocationDisabledDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            Manager.isLaterCheckingPermission = true;

            actLock = false;
        }

        @Override
        public void RightButtonClick() {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            GuideActivity.this.overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
        }
    };

    /**
     * Shown by checkPermission after an earlier refusal, when the system still allows asking. The
     * right button requests the permission again; the left button works as in the dialog above.
     */
    private Dialog.DialogEvent mNoLocationPermissionDialogEvent =  new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            Manager.isLaterCheckingPermission = true;

            actLock = false;
        }

        @Override
        public void RightButtonClick() {
            ActivityCompat.requestPermissions(GuideActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    };

    /**
     * Shown by checkPermission after an earlier refusal, when the system no longer shows the
     * request. The right button opens this app's details page in system settings.
     */
    private Dialog.DialogEvent mDeniedLocationPermissionDialogEvent =  new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            Manager.isLaterCheckingPermission = true;

            actLock = false;
        }

        @Override
        public void RightButtonClick() {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", GuideActivity.this.getPackageName(), null)));
            GuideActivity.this.overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
        }
    };

    /**
     * Central click handler, dispatched on view id; tags set during binding carry the Guide,
     * Product or Railway the click is about. While actLock is set, every click is ignored.
     */
    @Override
    public void onClick(View view) {
        if (actLock) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            // Sub-guide and nearby rows open another GuideActivity with request code 0, so its
            // result comes back through onActivityResult.
            case R.id.guide_brief_item:
            case R.id.guide_nearby_item:
                actLock = true;

                Guide guide = (Guide) view.getTag();
                intent = new Intent(GuideActivity.this, GuideActivity.class);
                intent.putExtra("com.cctips.digtaiwan.extra.ID", guide.getId());
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;
            // A product row opens ProductActivity with the product's id, title and both URLs taken
            // from the row's tag.
            case R.id.guide_item_product:
                actLock = true;

                Product product = (Product) view.getTag();
                intent = new Intent(GuideActivity.this, ProductActivity.class);
                intent.putExtra("com.cctips.digtaiwan.extra.ID", product.getId());
                intent.putExtra("com.cctips.digtaiwan.extra.TITLE", product.getTitle());
                intent.putExtra("com.cctips.digtaiwan.extra.URL", product.getUrl());
                intent.putExtra("com.cctips.digtaiwan.extra.URL_EXTERNAL", product.getExternalUrl());
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;
            // The star buttons only repaint the stars through setRankingStars; nothing is stored
            // or sent.
            case R.id.guide_item_ranking_star_button_1:
                setRankingStars(1);
                break;
            case R.id.guide_item_ranking_star_button_2:
                setRankingStars(2);
                break;
            case R.id.guide_item_ranking_star_button_3:
                setRankingStars(3);
                break;
            case R.id.guide_item_ranking_star_button_4:
                setRankingStars(4);
                break;
            case R.id.guide_item_ranking_star_button_5:
                setRankingStars(5);
                break;
            // The report page gets the guide id and mFrom. The lock is set after the launch, as in
            // the other branches.
            case R.id.guide_item_report_button:
                intent = new Intent(GuideActivity.this, ErrorReportActivity.class);
                intent.putExtra("com.cctips.digtaiwan.extra.ID", mGuide.getId());
                intent.putExtra("com.cctips.digtaiwan.extra.FROM", mFrom);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                actLock = true;
                break;
            // Plain-text share through the system chooser; the lock keeps a second tap from
            // opening another chooser before onResume.
            case R.id.guide_item_share_button:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, mGuide.getName());
                // The link is built from the service's language value, passed through its
                // getLanguage overload, and from the guide id.
                intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "https://share.digtaiwan.example/digtaiwan/%1$s/taiwan/detail/%2$d",
                        mDigService.getLanguage(mDigService.getLanguage()), mGuide.getId()));
                startActivity(Intent.createChooser(intent, getString(R.string.explore_info_rating_share_text)));
                actLock = true;
                break;
            // Both close buttons only hide the overlay. A delayed MESSAGE_GET_LOCATION may still
            // run, but it touches only the map whose layout is visible.
            case R.id.guide_map_location_close:
                mMapLocation.setVisibility(View.GONE);
                break;
            case R.id.guide_station_close:
                mMapLocation.setVisibility(View.GONE);
                break;
            case R.id.guide_travel_info:
                // The row's tag is a Railway; getRailway loads the full station record, including
                // its address and nearby guides.
                Railway station = (Railway) view.getTag();
                Railway railway = mDatabaseMain.getRailway(station.getId(), station);

                mTextStationTitle.setText(railway.getName());

                // The station layout is made visible before getMapAsync, because onMapReady uses
                // visibility to decide which map it was handed.
                mMapLocation.setVisibility(View.VISIBLE);
                mLocationLayout.setVisibility(View.GONE);
                mStationLayout.setVisibility(View.VISIBLE);

                // Online, the live station map is used and is centered on the guide's coordinates,
                // and a location pass follows 200 ms later. Offline, the guide's stored offline
                // map is shown instead; if that bitmap is null, the image view keeps whatever it
                // showed before.
                if (Utilities.isNetworkConnected(getApplicationContext())) {
                    if (null == mStationMap) {
                        ((MapFragment) getFragmentManager().findFragmentById(R.id.station_map)).getMapAsync(this);
                    } else {
                        mStationMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
                    }
                    mHandler.sendEmptyMessageDelayed(MESSAGE_GET_LOCATION, 200);
                    mImageStationMap.setVisibility(View.GONE);
                } else {
                    Bitmap offlineMap = mGuide.getOfflineMap();
                    if (null != offlineMap) {
                        mImageStationMap.setImageBitmap(offlineMap);
                    }
                    mImageStationMap.setVisibility(View.VISIBLE);
                }

                String address = railway.getAddress();

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View travelInfo;
                ImageView icon;
                TextView information;

                ((ViewGroup) findViewById(R.id.guide_station_address)).removeAllViews();
                // The address container is emptied first, so reopening the panel for another
                // station does not stack rows. Inflating with the container as root attaches the
                // new row to it.
                travelInfo = inflater.inflate(R.layout.item_guide_travel_info, findViewById(R.id.guide_station_address));
                icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                icon.setImageResource(R.drawable.icon_location);
                information = travelInfo.findViewById(R.id.guide_travel_info_content);
                // A null or empty address shows the fallback string instead.
                if (null == address || "".equals(address)) {
                    information.setText(R.string.explore_info_go_now_text);
                } else {
                    information.setText(address);
                }
                ImageButton button;
                button = travelInfo.findViewById(R.id.guide_travel_info_google_map);
                // The maps button carries the Railway and is handled by the
                // guide_travel_info_google_map case below.
                button.setTag(railway);
                button.setOnClickListener(this);
                button.setVisibility(View.VISIBLE);
                travelInfo.setVisibility(View.VISIBLE);

                // setData replaces the horizontal list with this station's nearby guides and
                // redraws it.
                mStationNearbyGuideAdapter.setData(railway.getNearbyGuides());

                break;
            // Opens the overlay on the guide's own map panel. Online and offline handling is the
            // same as for the station panel above.
            case R.id.guide_travel_info_show_map_button:
                mMapLocation.setVisibility(View.VISIBLE);
                mLocationLayout.setVisibility(View.VISIBLE);
                mStationLayout.setVisibility(View.GONE);
                if (Utilities.isNetworkConnected(getApplicationContext())) {
                    if (null == mMap) {
                        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
                    } else {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
                    }
                    mHandler.sendEmptyMessageDelayed(MESSAGE_GET_LOCATION, 200);
                    mImageMap.setVisibility(View.GONE);
                } else {
                    Bitmap mapImage = mGuide.getOfflineMap();
                    if (null != mapImage) {
                        mImageMap.setImageBitmap(mapImage);
                    }
                    mImageMap.setVisibility(View.VISIBLE);
                }
                break;
            // Starts navigation to the guide's coordinates in the maps app. If that launch throws,
            // the same point is opened as a web map URL instead.
            case R.id.guide_travel_info_go_now_button:
                Guide targetGuide = (Guide) view.getTag();
                try {
                    // A google.navigation URI with latitude,longitude and transit mode, limited to
                    // the maps app package. When that package cannot handle it,
                    // startActivityForResult throws and the catch below runs.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + targetGuide.getLatitude() + "," + targetGuide.getLongitude() + "&mode=transit"));
                    intent.setPackage("com.google.android.apps.maps");
                    startActivityForResult(intent, REQUEST_MAP_ACTIVITY);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                } catch (Exception exception) {
                    Log.w(TAG, "Launch Google map exception message = " + exception.getMessage());
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.google.com/maps/search/?api=1&query=" + targetGuide.getLatitude() + "," + targetGuide.getLongitude()));
                    try {
                        startActivityForResult(intent, REQUEST_MAP_ACTIVITY);
                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                    } catch (ActivityNotFoundException notFound) {
                        // No browser either: nothing opens, so taps are taken again.
                        Log.w(TAG, "Launch browser exception message = " + notFound.getMessage());
                        break;
                    }
                }

                // The lock is set after either launch, so taps are ignored until onResume or
                // onActivityResult clears it; when neither opens, the break above leaves it off.
                actLock = true;
                break;
            // The same launch and fallback as the go-now case, aimed at the station's coordinates.
            case R.id.guide_travel_info_google_map:
                Railway targetStation = (Railway) view.getTag();
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" +
                            targetStation.getLatitude() + "," + targetStation.getLongitude() + "&mode=transit"));
                    intent.setPackage("com.google.android.apps.maps");
                    startActivityForResult(intent, REQUEST_MAP_ACTIVITY);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                } catch (Exception exception) {
                    Log.w(TAG, "Launch Google map exception message = " + exception.getMessage());
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.google.com/maps/search/?api=1&query=" +
                            targetStation.getLatitude() + "," + targetStation.getLongitude()));
                    try {
                        startActivityForResult(intent, REQUEST_MAP_ACTIVITY);
                        overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                    } catch (ActivityNotFoundException notFound) {
                        // No browser either: nothing opens, so taps are taken again.
                        Log.w(TAG, "Launch browser exception message = " + notFound.getMessage());
                        break;
                    }
                }

                actLock = true;
                break;
            default:
                break;
        }
    }

    /**
     * Both map fragments use this one callback. The visible layout decides whether the map is
     * stored as mMap or mStationMap; if neither layout is visible, the map is not kept.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (mLocationLayout.getVisibility() == View.VISIBLE) {
            try {
                mMap = googleMap;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
                // The marker is stored on mGuide and added only while none is stored, so reopening
                // the overlay does not add a second pin.
                if (null == mGuide.getMarkerMap()) {
                    mGuide.setMarkerMap(mMap.addMarker((new MarkerOptions()).position(mLatLng)));
                }
            } catch (Exception exception) {
                Log.w(TAG, "Set map exception message = " + exception.getMessage());
            }
        } else if (mStationLayout.getVisibility() == View.VISIBLE) {
            try {
                mStationMap = googleMap;
                mStationMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
                if (null == mGuide.getMarkerStation()) {
                    mGuide.setMarkerStation(mStationMap.addMarker((new MarkerOptions()).position(mLatLng)));
                }
            } catch (Exception exception) {
                Log.w(TAG, "Set station map exception message = " + exception.getMessage());
            }
        }
    }

    /**
     * From Android P on, the language-adjusted context from Utilities.initLanguage wraps the base
     * context; a null result keeps the plain context. Older versions apply the language in
     * initView instead.
     */
    @Override
    protected void attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context contextWrapped = Utilities.initLanguage(context);
            if (null != contextWrapped) {
                super.attachBaseContext(new ContextWrapper(contextWrapped));
            } else {
                super.attachBaseContext(context);
            }
        } else {
            super.attachBaseContext(context);
        }
    }

    /**
     * Inflates the layout and wires the navigation bar, the main list, the overlay and the station
     * panel, then posts the first height change and picture load. mGuide and mHandler must already
     * be set.
     */
    private void initView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Below P, the language is applied here, before setContentView, so the layout is inflated
        // with the chosen language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Utilities.initLanguage(this, metrics);
        }

        setContentView(R.layout.activity_guide);

        // Example: density 3.0 gives 30 px.
        mMarginHeight = (int) (metrics.density * 10.0F);
        // The page starts at the top under a transparent bar, so it uses the white outline;
        // onServiceConnected switches to the filled icon if the guide is a favorite.
        mFavoriteResource = R.drawable.icon_like_white_line;

        mNavigation = findViewById(R.id.navigation_bar);
        mNavigation.setLeftButtonResource(R.drawable.icon_back_white);
        mNavigation.setLeftButtonVisible(true);
        mNavigation.setRightButtonResource(mFavoriteResource);
        mNavigation.setRightButtonVisible(true);
        mNavigation.addListener(mNavigationBarListener);

        mGuideAdapter = new GuideAdapter();
        mGuideContent = findViewById(R.id.guide_content);
        mGuideContent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mGuideContent.setAdapter(mGuideAdapter);
        mGuideContent.setNestedScrollingEnabled(false);
        // Each scroll records the visible rows and pushes the picture load 200 ms further out, so
        // it runs only after scrolling pauses; it also fades the bar.
        mGuideContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mListVisiblePositionStart = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                mListVisiblePositionEnd = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                mHandler.removeMessages(MESSAGE_LOAD_PICTURES);
                mHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_PICTURES, 200);

                // Example: picture height 600 gives a step of 0.425. An offset of 300 gives alpha
                // 127 and keeps the white icons with no title; 302 gives 128 and switches to dark
                // icons and the guide name; 700 gives 297, which is clamped to 255.
                mGuideScrollY += dy;
                if (0 < mPictureHeight) {
                    // ARGB bytes: white, with alpha following the scroll offset
                    byte[] argb = {0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff};
                    float alphaStep = 255/(float) mPictureHeight;
                    int alpha = (int) (mGuideScrollY * alphaStep);
                    // When alpha is clamped, at zero or above 255, only the background color is
                    // updated, and the icons keep the pair set last.
                    if (0 >= alpha) {
                        alpha = 0;
                    } else if (255 < alpha) {
                        alpha = 255;
                    } else if (127 < alpha) {
                        if (-1 == mFavoredIndex) {
                            mFavoriteResource = R.drawable.icon_like_line;
                        } else {
                            mFavoriteResource = R.drawable.icon_like_orange;
                        }
                        mNavigation.setRightButtonResource(mFavoriteResource);
                        mNavigation.setLeftButtonResource(R.drawable.icon_back);
                        mNavigation.setTitleText(mGuide.getName());
                    } else {
                        if (-1 == mFavoredIndex) {
                            mFavoriteResource = R.drawable.icon_like_white_line;
                        } else {
                            mFavoriteResource = R.drawable.icon_like_white;
                        }
                        mNavigation.setRightButtonResource(mFavoriteResource);
                        mNavigation.setLeftButtonResource(R.drawable.icon_back_white);
                        mNavigation.setTitleText("");
                    }
                    // Alpha replaces the first byte, so the bar becomes white with the computed
                    // opacity.
                    argb[0] = (byte) alpha;

                    mNavigation.setBackgroundColor(Utilities.byteArrayToInt(argb));
                }
            }
        });

        mMapLocation = findViewById(R.id.guide_map_location);
        // Returning true keeps touches on the open overlay from falling through to the list
        // beneath it.
        mMapLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mLocationLayout = findViewById(R.id.guide_map_location_layout);
        mStationLayout = findViewById(R.id.guide_station_layout);
        mImageMap = findViewById(R.id.guide_map_location_offline_map);
        ((TextView) findViewById(R.id.guide_map_location_title)).setText(mGuide.getName());
        mImageStationMap = findViewById(R.id.guide_station_offline_map);
        mTextStationTitle = findViewById(R.id.guide_station_title);
        findViewById(R.id.guide_map_location_close).setOnClickListener(this);
        findViewById(R.id.guide_station_close).setOnClickListener(this);

        RecyclerView nearbyStation;
        nearbyStation = findViewById(R.id.guide_station_nearby);
        mStationNearbyGuideAdapter = new StationNearbyGuideAdapter();
        nearbyStation.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        nearbyStation.setAdapter(mStationNearbyGuideAdapter);

        // The station information view reports its scroll here; dispatchTouchEvent subtracts it
        // from the station map's bottom edge.
        findViewById(R.id.guide_station_information).setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mStationScrollY = scrollY;
            }
        });

        // The height change waits 200 ms; the first picture load is queued at once.
        mHandler.sendEmptyMessageDelayed(MESSAGE_SET_PRODUCT_HEIGHT, 200);
        mHandler.sendEmptyMessage(MESSAGE_LOAD_PICTURES);
    }

    /**
     * One callback serves every message id; it returns true so that each message counts as
     * handled.
     */
    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MESSAGE_GET_LOCATION:
                        // Skipped entirely once a dialog's "later" button has set
                        // Manager.isLaterCheckingPermission.
                        if (!Manager.isLaterCheckingPermission) {
                            Location location = null;
                            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (null != locationManager) {
                                    // From Android M on, a disabled GPS provider shows the
                                    // settings dialog and locks input until one of its buttons is
                                    // pressed.
                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        actLock = true;

                                        showDialog(Dialog.DIALOG_TYPE.DG203, mLocationDisabledDialogEvent);
                                        break;
                                    }
                                }
                            }

                            // checkPermission shows a dialog or requests the permission itself
                            // when it returns false; the lock then holds until a dialog button or
                            // onResume clears it.
                            if (!checkPermission()) {
                                actLock = true;
                                break;
                            }

                            location = getLastKnownLocation();

                            if (null != location) {
                                Location poiLocation = new Location("");
                                poiLocation.setLatitude(mLatLng.latitude);
                                poiLocation.setLongitude(mLatLng.longitude);

                                // zoom to both points only within 80 km
                                float meter = poiLocation.distanceTo(location);
                                // Example: a user 120 km away stops here, and the camera stays at
                                // zoom 15 on the guide; one 5 km away gets both points framed.
                                if (80000.0F < meter) {
                                    break;
                                }

                                // The bounds hold the guide and the user, with 150 px padding,
                                // applied to whichever map is visible. A map that has not been
                                // delivered yet throws, and the error is only logged.
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(mLatLng);
                                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                                LatLngBounds bounds = builder.build();

                                try {
                                    if (mLocationLayout.getVisibility() == View.VISIBLE) {
                                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                                    } else if (mStationLayout.getVisibility() == View.VISIBLE){
                                        mStationMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                                    }

                                } catch (Exception exception) {
                                    Log.w(TAG, "Google map animate camera exception message = " + exception.getMessage());
                                }
                            }
                        }
                        break;
                    case MESSAGE_LOAD_PICTURES:
                        try {
                            // Drops any queued duplicate, so a direct send and a scroll-driven
                            // send do not both run.
                            mHandler.removeMessages(MESSAGE_LOAD_PICTURES);

                            final List<Product> products = mGuide.getProducts();

                            // Example: with visible rows 5 to 8 and 10 products, pictures are kept
                            // for indexes 2 to 9 and all others are recycled; the thread below
                            // loads indexes 4 to 9.
                            int start = mListVisiblePositionStart - 3;
                            int end = mListVisiblePositionEnd + 3;
                            if (0 > start) {
                                start = 0;
                            }
                            if (products.size() < end) {
                                end = products.size();
                            }

                            Product product;
                            // Products outside the wider window release their bitmap when
                            // recyclePicture reports success, and go back to status 0 so they load
                            // again when scrolled back into range.
                            for (int i = 0; i < start; i++) {
                                product = products.get(i);
                                if (product.recyclePicture()) {
                                    product.setPicture(null);
                                    product.setPictureStatus(0);
                                }
                            }
                            for (int i = end; i < products.size(); i++) {
                                product = products.get(i);
                                if (product.recyclePicture()) {
                                    product.setPicture(null);
                                    product.setPictureStatus(0);
                                }
                            }

                            // Loading runs off the main thread, on the narrower window of one row
                            // each side. It rereads the visible positions, which may have moved
                            // since the message was posted.
                            new Thread(){
                                public void run(){
                                    try {
                                        int start = mListVisiblePositionStart - 1;
                                        int end = mListVisiblePositionEnd + 1;
                                        if (0 > start) {
                                            start = 0;
                                        }
                                        if (products.size() < end) {
                                            end = products.size();
                                        }

                                        Product product;
                                        for (int i = start; i < end; i++) {
                                            product = products.get(i);
                                            // Loads products that have never loaded (status 0) or
                                            // that are at status 2 but have lost their bitmap;
                                            // other statuses are left alone.
                                            if (0 == product.getPictureStatus()
                                                    || (2 == product.getPictureStatus()
                                                        && null == product.getPicture())) {
                                                product.loadPicture(getApplicationContext());
                                            }
                                        }
                                    } catch (Exception exception) {
                                        Log.w(TAG, "Load shop picture thread exception message = " + exception.getMessage());
                                    }
                                }
                            }.start();
                        } catch (Exception exception) {
                            Log.w(TAG, "Load pictures exception message = " + exception.getMessage());
                        }
                        break;
                    case MESSAGE_PICTURE_READY:
                        // Sent 500 ms after the last download broadcast. Every existing adapter is
                        // redrawn so that newly arrived bitmaps show up.
                        if (null != mPictureAdapter) {
                            mPictureAdapter.notifyDataSetChanged();
                        }
                        if (null != mSubGuideAdapter) {
                            mSubGuideAdapter.notifyDataSetChanged();
                        }
                        if (null != mNearbyGuideAdapter) {
                            mNearbyGuideAdapter.notifyDataSetChanged();
                        }
                        if (null != mGuideAdapter) {
                            mGuideAdapter.notifyDataSetChanged();
                        }
                        if (null != mStationNearbyGuideAdapter) {
                            mStationNearbyGuideAdapter.notifyDataSetChanged();
                        }

                        break;
                    case MESSAGE_SET_PRODUCT_HEIGHT:
                        // Doubles the list's layout height once, 200 ms after initView posted this
                        // message.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGuideContent.getLayoutParams();
                        layoutParams.height *= 2;
                        mGuideContent.setLayoutParams(layoutParams);
                        break;
                    case MESSAGE_HANDLE_PRODUCTS:
                        // The service sends the products JSON as message.obj. It is parsed into
                        // mGuide, and the list is reset so that product rows follow the header; a
                        // null string leaves the list as it was.
                        String json = (String) message.obj;
                        if (null != json) {
                            mGuide.setProducts(getApplicationContext(), json);
                            mGuideAdapter.setData(mGuide.getProducts());
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Builds the connection used by bindService in onCreate. Connecting reads the favorite state
     * and asks for products; disconnecting drops the service reference.
     */
    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mDigService = ((DigService.ServiceBinder) service).getService();

                JSONArray favorites = mDigService.getFavoriteSpot();
                final int LENGTH = favorites.length();
                for (int i = 0; i < LENGTH; i++) {
                    try {
                        // The first matching entry sets the filled white icon, the variant for the
                        // top of the page, and records its index for later removal.
                        if (favorites.getInt(i) == mGuide.getId()) {
                            mFavoriteResource = R.drawable.icon_like_white;
                            mNavigation.setRightButtonResource(mFavoriteResource);

                            mFavoredIndex = i;
                            break;
                        }
                    } catch (Exception exception) {
                        Log.w(TAG, "Check favorite exception message = " + exception.getMessage());
                    }
                }

                // Products are fetched by the service and delivered to mHandler as
                // MESSAGE_HANDLE_PRODUCTS.
                mDigService.getProductInfo(mHandler, mGuide.getId(), MESSAGE_HANDLE_PRODUCTS);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unbinds and clears the reference; code that reads mDigService afterwards sees
                // null.
                unbindService(mDigServiceConnection);
                mDigService = null;
            }
        };
    }

    /**
     * Returns the best last known fix, or null when location work is deferred, GPS is off (Android
     * M and later), the permission is missing, or no provider has a fix. The first two cases also
     * show a dialog and set the lock.
     */
    private Location getLastKnownLocation() {
        Location location = null;

        if (!Manager.isLaterCheckingPermission) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (null != locationManager) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        actLock = true;

                        showDialog(Dialog.DIALOG_TYPE.DG203, mLocationDisabledDialogEvent);
                        return location;
                    }
                }
            }

            if (!checkPermission()) {
                actLock = true;
                return location;
            }

            // Permission and provider checks passed, so the lock is released here.
            actLock = false;

            // Asks for the best enabled provider with fine accuracy and no cost.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setCostAllowed(false);
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                location = locationManager.getLastKnownLocation(provider);
            }

            // Without a fix from that provider, every enabled provider is tried and the smallest
            // accuracy radius wins. Example: fixes of 30 m and 8 m give the 8 m fix.
            if (null == location) {
                List<String> providers = locationManager.getProviders(true);
                for (String pro : providers) {
                    Location loc = locationManager.getLastKnownLocation(pro);
                    if (loc != null){
                        if(location == null) {
                            location = loc;
                        } else {
                            if (loc.getAccuracy() < location.getAccuracy()) {
                                location = loc;
                            }
                        }
                    }
                }
            }
            // Turns on the my-location layer of whichever map is visible; the permission was
            // confirmed above.
            if (mLocationLayout.getVisibility() == View.VISIBLE && null != mMap) {
                mMap.setMyLocationEnabled(true);
            } else if (mStationLayout.getVisibility() == View.VISIBLE){
                if (null != mStationMap) {
                    mStationMap.setMyLocationEnabled(true);
                }
            }
        }

        return location;
    }

    /**
     * Colors the first index stars and whites out the rest. Example: 3 colors buttons 1 to 3 and
     * clears 4 and 5.
     */
    private void setRankingStars(int index) {
        int size = mRankingStarList.size();
        for (int i = 0; i < size; i++) {
            if (i < index) {
                mRankingStarList.get(i).setImageResource(R.drawable.icon_bigstar_color);
            } else {
                mRankingStarList.get(i).setImageResource(R.drawable.icon_bigstar_white);
            }
        }
    }

    /**
     * Once a DG001 error dialog has been created, no other dialog replaces it. Any other dialog
     * that is showing is dismissed before the new one. Nothing is shown after the activity is
     * destroyed.
     */
    private void showDialog(Dialog.DIALOG_TYPE type, Dialog.DialogEvent event) {
        if (null != mDialog) {
            if (Dialog.DIALOG_TYPE.DG001 == mDialog.getDialogType()) {
                return;
            } else if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        if (isDestroyed()) {
            return;
        }
        mDialog = new Dialog(GuideActivity.this);
        mDialog.setDialog(type, event);
        mDialog.show();
    }

    /**
     * Returns true when fine location is granted, or on versions before M. Otherwise it returns
     * false after starting the next step: a direct request on first use, or one of two dialogs
     * once onRequestPermissionsResult has recorded a refusal.
     */
    private boolean checkPermission() {
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean alreadyDenied;

            try {
                alreadyDenied = Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "denied_location");
            } catch (Exception exception) {
                alreadyDenied = false;
                Log.w(TAG, "Exception message = " + exception.getMessage());
            }
            if (alreadyDenied) {
                // While the system still allows asking, DG201 offers to request again; otherwise
                // DG202 sends the user to app settings.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDialog(Dialog.DIALOG_TYPE.DG201, mNoLocationPermissionDialogEvent);
                } else {
                    showDialog(Dialog.DIALOG_TYPE.DG202, mDeniedLocationPermissionDialogEvent);
                }
            } else {
                ActivityCompat.requestPermissions(GuideActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }

            return false;
        }

        return true;
    }

    /**
     * Feeds the main list: position 0 is the guide header and each later position p is product p −
     * 1.
     */
    private class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.GuideHolder> {
        private List<Product> mData;

        GuideAdapter() {}

        @Override
        public GuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GuideHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide, parent, false));
        }

        /**
         * Binds either the header or a product row into the same holder; each holder has both
         * parts and shows only one.
         */
        @Override
        public void onBindViewHolder(GuideHolder holder, int position) {
            if (0 == position) {
                holder.content.setVisibility(View.VISIBLE);
                holder.view.setVisibility(View.GONE);
                holder.section.setVisibility(View.GONE);

                // mDotIndicator always refers to the header currently bound. The picture list is
                // set up only when this header view does not already show mPictureAdapter, so a
                // rebind (after a picture download, say) keeps the picture shown and its dot.
                mDotIndicator = holder.content.findViewById(R.id.guide_item_picture_indicator);
                RecyclerView pictures = holder.content.findViewById(R.id.guide_item_pictures);
                if (null == mPictureAdapter || pictures.getAdapter() != mPictureAdapter) {
                    mDotIndicator.setItemCount(mGuide.getPictureListSize());
                    mDotIndicator.setIndicatedPosition(0);

                    mPictureAdapter = new PictureAdapter (mGuide.getPictureList());
                    LinearLayoutManager pictureLayoutManager = new LinearLayoutManager(GuideActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    pictures.setAdapter(mPictureAdapter);
                    pictures.setLayoutManager(pictureLayoutManager);

                    pictures.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                                mDotIndicator.setIndicatedPosition(((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition());
                            }
                        }
                    });
                }

                // Measured on the first bind where the strip has a height; until then it stays 0
                // and the bar fade stays off.
                if (0 == mPictureHeight) {
                    mPictureHeight = pictures.getHeight();
                }

                // Attaching a snap helper to a RecyclerView that already has one throws
                // IllegalStateException, which happens on rebinds; that error is caught here.
                try {
                    (new PagerSnapHelper()).attachToRecyclerView(pictures);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                ((TextView) holder.content.findViewById(R.id.guide_item_name)).setText(mGuide.getName());
                ((TextView) holder.content.findViewById(R.id.guide_item_rating)).setText(String.valueOf(mGuide.getRating()));
                ((TextView) holder.content.findViewById(R.id.guide_item_ranking_rating)).setText(String.valueOf(mGuide.getRating()));
                ((TextView) holder.content.findViewById(R.id.guide_item_description)).setText(mGuide.getDescription());
                ((Star) holder.content.findViewById(R.id.guide_item_star)).setRating(mGuide.getRating());
                ((Star) holder.content.findViewById(R.id.guide_item_ranking_star)).setRating(mGuide.getRating());
                // The list is cleared and refilled, so it always points at the buttons of the
                // header bound last.
                mRankingStarList.clear();
                mRankingStarList.add(holder.content.findViewById(R.id.guide_item_ranking_star_button_1));
                mRankingStarList.add(holder.content.findViewById(R.id.guide_item_ranking_star_button_2));
                mRankingStarList.add(holder.content.findViewById(R.id.guide_item_ranking_star_button_3));
                mRankingStarList.add(holder.content.findViewById(R.id.guide_item_ranking_star_button_4));
                mRankingStarList.add(holder.content.findViewById(R.id.guide_item_ranking_star_button_5));
                for (ImageButton button: mRankingStarList) {
                    button.setOnClickListener(GuideActivity.this);
                }
                holder.content.findViewById(R.id.guide_item_report_button).setOnClickListener(GuideActivity.this);
                holder.content.findViewById(R.id.guide_item_share_button).setOnClickListener(GuideActivity.this);

                ConstraintLayout travelInformationName;
                ConstraintLayout travelInformationHour;
                ConstraintLayout travelInformationTelephone;
                ConstraintLayout travelInformationAddress;
                ConstraintLayout travelInformationUrl;
                ConstraintLayout travelInformationCreditCard;
                ConstraintLayout travelInformationPrice;
                ConstraintLayout travelInformationRoute;
                ConstraintLayout travelInformationCopyright;
                RecyclerView travelInformationRailway;
                RecyclerView subGuide;
                RecyclerView nearbyGuide;

                travelInformationName = holder.content.findViewById(R.id.guide_item_travel_information_name);
                travelInformationHour = holder.content.findViewById(R.id.guide_item_travel_information_hour);
                travelInformationTelephone = holder.content.findViewById(R.id.guide_item_travel_information_telephone);
                travelInformationAddress = holder.content.findViewById(R.id.guide_item_travel_information_address);
                travelInformationUrl = holder.content.findViewById(R.id.guide_item_travel_information_url);
                travelInformationCreditCard = holder.content.findViewById(R.id.guide_item_travel_information_credit_card);
                travelInformationPrice = holder.content.findViewById(R.id.guide_item_travel_information_price);
                travelInformationRoute = holder.content.findViewById(R.id.guide_item_travel_information_route);
                travelInformationCopyright = holder.content.findViewById(R.id.guide_item_travel_information_copyright);

                travelInformationRailway = holder.content.findViewById(R.id.guide_item_railway_information_railway);
                subGuide = holder.content.findViewById(R.id.guide_item_sub_guide);
                nearbyGuide = holder.content.findViewById(R.id.guide_item_nearby);

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View travelInfo;
                ImageView icon;
                TextView information;
                TextView text;

                // Each section is inflated only while its container is not yet VISIBLE, and
                // becomes visible once filled; so rebinds do not append duplicate rows. An empty
                // value leaves the section hidden.
                if (!"".equals(mGuide.getName())) {
                    if (View.VISIBLE != travelInformationName.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationName);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_target);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getNameLocal());
                        travelInformationName.setVisibility(View.VISIBLE);
                    }
                }

                if (!"".equals(mGuide.getHour())) {
                    if (View.VISIBLE != travelInformationHour.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationHour);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.clock);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getHour());
                        travelInformationHour.setVisibility(View.VISIBLE);
                    }
                }

                // Example: telephones "12-34" and "56-78" show as "12-34, 56-78"; if only the
                // second one is set, only it is shown.
                if (!"".equals(mGuide.getTelephone1()) || !"".equals(mGuide.getTelephone2())) {
                    if (View.VISIBLE != travelInformationTelephone.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationTelephone);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_phone);
                        String telephones = "";
                        if ("".equals(mGuide.getTelephone1())) {
                            telephones += mGuide.getTelephone2();
                        } else {
                            telephones += mGuide.getTelephone1();
                            telephones += "".equals(mGuide.getTelephone2())?"":(", " + mGuide.getTelephone2());
                        }
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(telephones);
                        text = travelInfo.findViewById(R.id.guide_travel_info_action);
                        text.setText(R.string.explore_info_phone_call_text);
                        text.setVisibility(View.VISIBLE);
                        travelInfo.findViewById(R.id.guide_travel_info_action_button).setVisibility(View.VISIBLE);
                        ConstraintLayout travelInfoItem = travelInfo.findViewById(R.id.guide_travel_info);
                        travelInfoItem.setTag(telephones);
                        // Locks before dialing; onResume or onActivityResult clears the lock after
                        // the dialer returns.
                        travelInfoItem.setOnClickListener(view -> {
                            if (actLock) {
                                return;
                            }

                            actLock = true;

                            // dial the first number only, without hyphens
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // Example: a tag of "12-34, 56-78" dials tel:1234.
                            final String phone = (String) view.getTag();
                            intent.setData(Uri.parse("tel:" + (phone.contains(",")?
                                    phone.substring(0, phone.indexOf(",")).replace("-", ""):phone.replace("-", ""))));
                            try {
                                startActivityForResult(intent, REQUEST_DIAL_ACTIVITY);
                                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                            } catch (ActivityNotFoundException exception) {
                                // No dialer: nothing opens, so taps are taken again.
                                actLock = false;
                                Log.w(TAG, "Launch dialer exception message = " + exception.getMessage());
                            }
                        });

                        travelInformationTelephone.setVisibility(View.VISIBLE);
                    }
                }

                // The address row also gets the show-map and go-now buttons, both tagged with
                // mGuide and handled in onClick.
                if (!"".equals(mGuide.getAddress())) {
                    if (View.VISIBLE != travelInformationAddress.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationAddress);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_location);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getAddress());

                        Button showMapButton;
                        showMapButton = travelInfo.findViewById(R.id.guide_travel_info_show_map_button);
                        showMapButton.setVisibility(View.VISIBLE);
                        showMapButton.setTag(mGuide);
                        showMapButton.setOnClickListener(GuideActivity.this);

                        Button goNowButton;
                        goNowButton = travelInfo.findViewById(R.id.guide_travel_info_go_now_button);
                        goNowButton.setVisibility(View.VISIBLE);
                        goNowButton.setTag(mGuide);
                        goNowButton.setOnClickListener(GuideActivity.this);

                        travelInformationAddress.setVisibility(View.VISIBLE);
                    }
                }

                // Station rows are set up once per header view, like the other sections, and each
                // row opens the station panel when tapped.
                List<Railway> railways = mGuide.getRailways();
                if (null != railways && 0 < railways.size()) {
                    if (View.VISIBLE != travelInformationRailway.getVisibility()) {
                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(GuideActivity.this, LinearLayoutManager.VERTICAL, false);

                        StationAdapter stationAdapter = new StationAdapter(railways);
                        travelInformationRailway.setLayoutManager(layoutManager);
                        travelInformationRailway.setAdapter(stationAdapter);
                        travelInformationRailway.setNestedScrollingEnabled(false);

                        travelInformationRailway.setVisibility(View.VISIBLE);
                        holder.content.findViewById(R.id.guide_item_railway_information_title).setVisibility(View.VISIBLE);
                    }
                }

                // Tapping the URL row opens it with ACTION_VIEW; this row does not use the lock.
                if (!"".equals(mGuide.getUrl())) {
                    if (View.VISIBLE != travelInformationUrl.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationUrl);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_website);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getUrl());

                        ConstraintLayout travelInfoItem = travelInfo.findViewById(R.id.guide_travel_info);
                        travelInfoItem.setTag(mGuide.getUrl());
                        travelInfoItem.setOnClickListener(view -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse((String) view.getTag()));
                            try {
                                GuideActivity.this.startActivity(intent);
                                GuideActivity.this.overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                            } catch (ActivityNotFoundException exception) {
                                // No browser: nothing opens.
                                Log.w(TAG, "Launch browser exception message = " + exception.getMessage());
                            }
                        });

                        travelInformationUrl.setVisibility(View.VISIBLE);
                    }
                }

                // Unlike the other sections, this row is shown even when there is no data: guides
                // without card support show a fixed string.
                if (View.VISIBLE != travelInformationCreditCard.getVisibility() ) {
                    travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationCreditCard);
                    icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                    icon.setImageResource(R.drawable.icon_card);
                    if (mGuide.isCreditCard()) {
                        boolean[] supportedCreditCards = mGuide.getSupportedCreditCards();
                        StringBuilder builder = new StringBuilder();
                        if (null != supportedCreditCards) {
                            // Example: [true, false, true] shows the labels of PAYMENT_TYPE[0] and
                            // PAYMENT_TYPE[2] joined with ", ". A null array leaves the row with
                            // only its icon.
                            for (int i = 0; i < supportedCreditCards.length; i++ ) {
                                if (supportedCreditCards[i]) {
                                    builder.append(getString(PAYMENT_TYPE[i])).append(", ");
                                }
                            }
                            String cards = builder.toString();
                            // Removes the separator left after the last label.
                            if (cards.endsWith(", ")) {
                                cards = cards.substring(0, cards.lastIndexOf(", "));
                            }
                            information = travelInfo.findViewById(R.id.guide_travel_info_content);
                            information.setText(cards);
                        }
                    } else {
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(R.string.explore_info_credit_card_text);
                    }
                    travelInformationCreditCard.setVisibility(View.VISIBLE);
                }


                if (!"".equals(mGuide.getPrice())) {
                    if (View.VISIBLE != travelInformationPrice.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationPrice);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_dollor);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getPrice());
                        travelInformationPrice.setVisibility(View.VISIBLE);
                    }
                }

                if (!"".equals(mGuide.getAccess())) {
                    if (View.VISIBLE != travelInformationRoute.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationRoute);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_route);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getAccess());
                        travelInformationRoute.setVisibility(View.VISIBLE);
                    }
                }

                if (!"".equals(mGuide.getSource())) {
                    if (View.VISIBLE != travelInformationCopyright.getVisibility()) {
                        travelInfo = inflater.inflate(R.layout.item_guide_travel_info, travelInformationCopyright);
                        icon = travelInfo.findViewById(R.id.guide_travel_info_icon);
                        icon.setImageResource(R.drawable.icon_copyright);
                        information = travelInfo.findViewById(R.id.guide_travel_info_content);
                        information.setText(mGuide.getSource());
                        travelInformationCopyright.setVisibility(View.VISIBLE);
                    }
                }

                // A new sub-guide adapter is made on every header bind and becomes the one that
                // PICTURE_READY refreshes; an empty or null list hides both the title and the
                // list.
                List<Guide> subGuides = mGuide.getSubGuides();
                if (null != subGuides && 0 < subGuides.size()) {
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(GuideActivity.this, LinearLayoutManager.VERTICAL, false);

                    mSubGuideAdapter = new SubGuideAdapter(subGuides);
                    subGuide.setLayoutManager(layoutManager);
                    subGuide.setAdapter(mSubGuideAdapter);
                    subGuide.setNestedScrollingEnabled(false);
                } else {
                    holder.content.findViewById(R.id.guide_item_sub_guide_title).setVisibility(View.GONE);
                    subGuide.setVisibility(View.GONE);
                }

                // Same for nearby guides, in a horizontal list.
                List<Guide> nearbyGuides = mGuide.getNearbyGuides();
                if (null != nearbyGuides && 0 < nearbyGuides.size()) {
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(GuideActivity.this, LinearLayoutManager.HORIZONTAL, false);

                    mNearbyGuideAdapter = new NearbyGuideAdapter(nearbyGuides);
                    nearbyGuide.setLayoutManager(layoutManager);
                    nearbyGuide.setAdapter(mNearbyGuideAdapter);
                } else {
                    holder.content.findViewById(R.id.guide_item_nearby_title).setVisibility(View.GONE);
                    nearbyGuide.setVisibility(View.GONE);
                }
            } else {
                // Product rows: the product view is shown and the header is hidden.
                holder.content.setVisibility(View.GONE);
                holder.view.setVisibility(View.VISIBLE);

                // The products section title appears only above the first product.
                if (1 == position) {
                    holder.section.setVisibility(View.VISIBLE);
                } else {
                    holder.section.setVisibility(View.GONE);
                }

                Product product = mData.get(position - 1);
                Bitmap image;
                image = product.getPicture();

                // A bitmap is drawn only when status is 2; anything else clears the image, so a
                // recycled holder never shows another product's picture.
                if (null != image && 2 == product.getPictureStatus()) {
                    holder.picture.setImageBitmap(image);
                } else {
                    holder.picture.setImageBitmap(null);
                }
                holder.title.setText(product.getTitle());
                holder.description.setText(product.getDescription());
                holder.price.setText(product.getPrice());
                holder.star.setRating(product.getRating());
                holder.view.setTag(product);
                holder.view.setOnClickListener(GuideActivity.this);
            }
        }

        /**
         * Counts one for the header even before products arrive, so the page shows the guide alone
         * while mData is null.
         */
        @Override
        public int getItemCount() {
            return (null != mData ? 1 + mData.size() : 1);
        }

        /**
         * Called from MESSAGE_HANDLE_PRODUCTS; the list is kept by reference and the whole list
         * redraws.
         */
        public void setData(List<Product> data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * Holds both the header content and an inflated product view, so one view type serves
         * every row.
         */
        class GuideHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout content;
            private ConstraintLayout view;
            private TextView section;
            private RecyclableImage picture;
            private TextView title;
            private TextView description;
            private Star star;
            private TextView price;

            GuideHolder(ConstraintLayout itemView) {
                super(itemView);

                content = itemView.findViewById(R.id.guide_item_content);
                view = itemView.findViewById(R.id.guide_item_product);
                section = itemView.findViewById(R.id.guide_item_product_title);

                // The product layout is inflated into the product container and attached to it.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View productView = inflater.inflate(R.layout.item_product, view);
                picture = productView.findViewById(R.id.product_item_image);
                title = productView.findViewById(R.id.product_item_title);
                description = productView.findViewById(R.id.product_item_description);
                star = productView.findViewById(R.id.product_item_star);
                price = productView.findViewById(R.id.product_item_price);
            }
        }
    }

    /**
     * Horizontal picture strip of the header, one page per guide picture, snapped by
     * PagerSnapHelper.
     */
    private class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureHolder> {
        private List<Guide.Picture> mData;

        PictureAdapter(List<Guide.Picture> data) {
            this.mData = data;
        }

        @Override
        public PictureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PictureHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false));
        }

        /**
         * A missing picture or bitmap clears the image; an index error while pictures are still
         * changing is only logged.
         */
        @Override
        public void onBindViewHolder(PictureHolder holder, int position) {
            try {
                Guide.Picture picture = mData.get(position);
                if (null != picture && null != picture.getPicture()) {
                    holder.guide.setImageBitmap(picture.getPicture());
                } else {
                    holder.guide.setImageBitmap(null);
                }
            } catch (Exception exception) {
                Log.w(TAG, "Picture is not ready exception message = " + exception.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return (null != mData ? mData.size() : 0);
        }

        class PictureHolder extends RecyclerView.ViewHolder {
            private ImageView guide;

            PictureHolder (ConstraintLayout itemView) {
                super(itemView);
                guide = itemView.findViewById(R.id.picture_image);
            }
        }
    }

    /**
     * Vertical list of sub guides; each row is tagged with its Guide and opens it through
     * onClick's guide_brief_item case.
     */
    private class SubGuideAdapter extends RecyclerView.Adapter<SubGuideAdapter.SubGuideHolder> {
        private List<Guide> mData;

        SubGuideAdapter(List<Guide> data) {
            this.mData = data;
        }

        @Override
        public SubGuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubGuideHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_brief, parent, false));
        }

        @Override
        public void onBindViewHolder(SubGuideHolder holder, int position) {
            Bitmap image;
            Guide subGuide = mData.get(position);

            image = subGuide.getPicture();
            if (null != image) {
                holder.picture.setImageBitmap(image);
            } else {
                holder.picture.setImageBitmap(null);
            }

            holder.title.setText(subGuide.getName());

            holder.description.setText(subGuide.getDescription());

            // Example: 3.75 shows as "3.8", using the device locale's decimal mark.
            holder.rating.setText(String.format(Locale.getDefault(), "%.1f", subGuide.getRating()));
            holder.star.setRating(subGuide.getRating());

            holder.distance.setText(subGuide.getDistance());
            holder.view.setTag(subGuide);
            holder.view.setOnClickListener(GuideActivity.this);
        }

        /**
         * Only built from a non-empty list in the header bind, so mData is never null here.
         */
        @Override
        public int getItemCount() {
            return mData.size();
        }

        class SubGuideHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private ImageView picture;
            private TextView title;
            private TextView description;
            private TextView rating;
            private TextView distance;
            private Star star;

            SubGuideHolder (ConstraintLayout itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.guide_brief_item);
                picture = itemView.findViewById(R.id.guide_brief_item_image);
                title = itemView.findViewById(R.id.guide_brief_item_title);
                description = itemView.findViewById(R.id.guide_brief_item_description);
                rating = itemView.findViewById(R.id.guide_brief_item_rating);
                distance = itemView.findViewById(R.id.guide_brief_item_distance);
                star = itemView.findViewById(R.id.guide_brief_item_star);
            }
        }
    }

    /**
     * Horizontal list of nearby guides; each card opens its guide through onClick's
     * guide_nearby_item case.
     */
    private class NearbyGuideAdapter extends RecyclerView.Adapter<NearbyGuideAdapter.NearbyGuideHolder> {
        private List<Guide> mData;

        NearbyGuideAdapter(List<Guide> data) {
            this.mData = data;
        }

        @Override
        public NearbyGuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NearbyGuideHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_nearby, parent, false));
        }

        /**
         * The first card shows a left spacer and the last a right spacer; a single card shows
         * both.
         */
        @Override
        public void onBindViewHolder(NearbyGuideHolder holder, int position) {
            if (0 == position) {
                holder.left.setVisibility(View.VISIBLE);
            } else {
                holder.left.setVisibility(View.GONE);
            }
            if (mData.size() - 1 == position) {
                holder.right.setVisibility(View.VISIBLE);
            } else {
                holder.right.setVisibility(View.GONE);
            }

            Bitmap image;
            Guide nearbyGuide = mData.get(position);

            image = nearbyGuide.getPicture();
            if (null != image) {
                holder.picture.setImageBitmap(image);
            } else {
                holder.picture.setImageBitmap(null);
            }
            holder.title.setText(nearbyGuide.getName());
            holder.distance.setText(nearbyGuide.getDistance());
            holder.view.setTag(nearbyGuide);
            holder.view.setOnClickListener(GuideActivity.this);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class NearbyGuideHolder extends RecyclerView.ViewHolder {
            private CardView view;
            private ImageView picture;
            private TextView title;
            private TextView distance;
            private View left;
            private View right;

            NearbyGuideHolder(ConstraintLayout itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.guide_nearby_item);
                picture = itemView.findViewById(R.id.guide_nearby_item_image);
                title = itemView.findViewById(R.id.guide_nearby_item_name);
                distance = itemView.findViewById(R.id.guide_nearby_item_distance);
                left = itemView.findViewById(R.id.guide_nearby_item_left_space);
                right = itemView.findViewById(R.id.guide_nearby_item_right_space);
            }
        }
    }

    /**
     * Nearby guides of the station in the station panel; the data is replaced on each station tap.
     */
    private class StationNearbyGuideAdapter extends RecyclerView.Adapter<StationNearbyGuideAdapter.StationNearbyGuideHolder> {
        private List<Guide> mData;

        StationNearbyGuideAdapter() {}

        @Override
        public StationNearbyGuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StationNearbyGuideHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_nearby, parent, false));
        }

        @Override
        public void onBindViewHolder(StationNearbyGuideHolder holder, int position) {
            if (0 == position) {
                holder.left.setVisibility(View.VISIBLE);
            } else {
                holder.left.setVisibility(View.GONE);
            }
            if (mData.size() - 1 == position) {
                holder.right.setVisibility(View.VISIBLE);
            } else {
                holder.right.setVisibility(View.GONE);
            }

            Bitmap image;
            Guide nearbyGuide = mData.get(position);

            image = nearbyGuide.getPicture();
            if (null != image) {
                holder.picture.setImageBitmap(image);
            } else {
                holder.picture.setImageBitmap(null);
            }
            holder.title.setText(nearbyGuide.getName());
            holder.distance.setText(nearbyGuide.getDistance());
            holder.view.setTag(nearbyGuide);
            holder.view.setOnClickListener(GuideActivity.this);
        }

        /**
         * Counts 0 until setData has run.
         */
        @Override
        public int getItemCount() {
            return (null != mData ? mData.size() : 0);
        }

        public void setData(List<Guide> data) {
            mData = data;
            notifyDataSetChanged();
        }

        class StationNearbyGuideHolder extends RecyclerView.ViewHolder {
            private CardView view;
            private ImageView picture;
            private TextView title;
            private TextView distance;
            private View left;
            private View right;

            StationNearbyGuideHolder(ConstraintLayout itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.guide_nearby_item);
                picture = itemView.findViewById(R.id.guide_nearby_item_image);
                title = itemView.findViewById(R.id.guide_nearby_item_name);
                distance = itemView.findViewById(R.id.guide_nearby_item_distance);
                left = itemView.findViewById(R.id.guide_nearby_item_left_space);
                right = itemView.findViewById(R.id.guide_nearby_item_right_space);
            }
        }
    }

    /**
     * Rows of nearby stations in the header; each row is tagged with its Railway and opens the
     * station panel through guide_travel_info.
     */
    private class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationHolder> {
        private List<Railway> mData;

        StationAdapter(List<Railway> data) {
            this.mData = data;
        }

        @Override
        public StationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StationHolder((ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_travel_info, parent, false));
        }

        @Override
        public void onBindViewHolder(StationHolder holder, int position) {
            Railway station = mData.get(position);

            holder.name.setText(station.getName());
            holder.distance.setText(station.getDistance());
            holder.view.setTag(station);
            holder.view.setOnClickListener(GuideActivity.this);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Sets the parts shared by every row once, at creation: the station icon and the visible
         * "see" action.
         */
        class StationHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout view;
            private TextView name;
            private TextView distance;

            StationHolder(ConstraintLayout itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.guide_travel_info);
                name = itemView.findViewById(R.id.guide_travel_info_content);
                distance = itemView.findViewById(R.id.guide_travel_info_distance);

                ImageView icon = itemView.findViewById(R.id.guide_travel_info_icon);
                icon.setImageResource(R.drawable.icon_station);
                itemView.findViewById(R.id.guide_travel_info_action_button).setVisibility(View.VISIBLE);
                TextView text = itemView.findViewById(R.id.guide_travel_info_action);
                text.setText(R.string.explore_info_see_text);
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collapses bursts of downloaded broadcasts into one refresh. Example: broadcasts at 0, 200
     * and 400 ms lead to a single MESSAGE_PICTURE_READY at about 900 ms.
     */
    private class PictureReadyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.cctips.digtaiwan.action.DOWNLOADED".equals(intent.getAction())) {
                mHandler.removeMessages(MESSAGE_PICTURE_READY);
                mHandler.sendEmptyMessageDelayed(MESSAGE_PICTURE_READY, 500);
            }
        }
    }
}
