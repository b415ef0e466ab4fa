/*
 * Shows guide spots on a map with a sliding list sheet below it. The spots are filtered by area,
 * main category and subcategory, and the screen also offers a keyword search panel and chain-store
 * markers at close zoom. onCreate reads categories, areas and the sort order from the main
 * database and, when present, the chain database, then builds the views. Later work is posted as
 * messages to one main-thread Handler: a list refresh (MESSAGE_SET_GUIDE_LIST) queries the
 * database and, 200 ms later, triggers a marker update (MESSAGE_UPDATE_MAP_MARKER). The sheet
 * state in mListStatus decides the sheet height, the map padding, which markers are visible and
 * whether rows load in pages. Location checks on resume may open dialogs whose buttons re-post
 * MESSAGE_GET_LOCATION; selections are saved in onPause and restored by setRecovery.
 */
package jp.co.valrarel.digtaiwan.face.explore;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.valrarel.digtaiwan.Manager;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.DatabaseHelper;
import jp.co.valrarel.digtaiwan.sqlite.model.Area;
import jp.co.valrarel.digtaiwan.sqlite.model.Category;
import jp.co.valrarel.digtaiwan.sqlite.model.Chain;
import jp.co.valrarel.digtaiwan.sqlite.model.Guide;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Picker;
import jp.co.valrarel.digtaiwan.view.Star;

/**
 * 探索畫面 Activity
 * */
public class ExploreActivity
        extends Activity
        implements View.OnClickListener,
        View.OnTouchListener,
        OnMapReadyCallback,
        TextWatcher
{
    private NavigationBar mNavigation;
    private Picker mPicker;
    private Button mSearchArea;
    private RecyclerView mMainCategory;
    private RecyclerView mSubcategory;
    private ConstraintLayout mListLayout;

    /**
     * Subcategory chip adapter, created empty in initView and given the current main category's
     * list whenever that list has more than one entry.
     */
    private SubcategoryAdapter mSubAdapter;
    private ExploreListAdapter mExploreListAdapter;

    /**
     * Local broadcast receiver registered in onCreate on the application context and unregistered
     * in onDestroy; it only reacts to the picture-downloaded action.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private PictureReadyBroadcastReceiver mPictureReadyBroadcastReceiver;

    /**
     * Helper for the main guide database, used for categories, areas, guide queries, keyword
     * search and the Taiwan and nearest-area checks.
     */
    private DatabaseHelper mDatabaseMainHelper;
    /**
     * Stays null when DigService reports no chain database; chain marker messages are only posted
     * from the camera idle listener when this is set.
     */
    private DatabaseHelper mDatabaseChainHelper;

    /**
     * Created in initHandler before any view listener can post to it, and set to null in onDestroy
     * after pending messages are removed.
     */
    private Handler mHandler;
    /**
     * Main categories from the database, with a synthetic all entry whose id is CATEGORY_ALL_ID
     * inserted at index 0 in onCreate; MainCategoryAdapter holds this same list object.
     */
    private List<Category> mCategoryList;
    /**
     * Keyed by main category id; each list starts with an all entry whose id is CATEGORY_ALL_ID,
     * followed by the subcategories whose parent is that key. Stays null when the database returns
     * no subcategories.
     */
    private SparseArray<List<Category>> mSubcategoryLists;
    /**
     * Selected subcategory id for each main category id, initialised to CATEGORY_ALL_ID; null in
     * the same case as mSubcategoryLists. A missing key reads as 0, the SparseIntArray default.
     */
    private SparseIntArray mSubcategoriesSelectedId;
    /**
     * Areas from the main database; index 0 becomes the default selection and the capital
     * reference point in onCreate.
     */
    private List<Area> mAreaList;
    /**
     * Picker entries keyed by id: LOCATION_NEARBY_ID, LOCATION_ALL_ID, then one per area id.
     * SparseArray keeps keys in ascending order, so the two negative entries come first.
     */
    private SparseArray<String> mLocationList;
    /**
     * Rows shown in the list and on the map, each Guide holding its own map marker. A refresh with
     * offset 0 removes the markers and clears this list in place; a later page is appended to the
     * same object, which the list adapter also holds.
     */
    private List<Guide> mGuideList;
    /**
     * Chain results for the last camera position; their markers are removed at the start of each
     * chain refresh.
     */
    private List<Chain> mChainList;
    /**
     * Chain categories with their marker icons, which load on threads. They are kept between
     * chain refreshes, so the icons are there when getChains copies them.
     */
    private List<Category> mChainCategories;
    /**
     * Guide picked by a marker tap, drawn with the big pin and a grey row background; every list
     * refresh clears it.
     */
    private Guide mSelectedGuide;
    private EditText mEditTextSearch;
    private ConstraintLayout mSearchLayout;
    private RecyclerView mSearchResultList;
    private SearchResultAdapter mSearchResultAdapter;
    private ConstraintLayout mNoNetworkHintLayout;
    private ImageView mPullBar;
    private TextView mListHint;
    private TextView mListShow;
    private RecyclerView mExploreList;
    private TextView mTextLoading;

    /**
     * Starts EXPANDED, so the first query uses the 30-row limit and the sheet opens at its maximum
     * height.
     */
    private LIST_STATE mListStatus = LIST_STATE.EXPANDED;
    /**
     * Last dialog shown; showDialog reads it to keep an error dialog on screen and to dismiss any
     * other dialog before a new one.
     */
    private Dialog mDialog;

    /**
     * Coordinates of the first area in mAreaList, used as the query reference point when all areas
     * are listed with sort value 2.
     */
    private double mCapitalLatitude;
    private double mCapitalLongitude;
    /**
     * Camera target saved on each camera idle event; used as the query centre in
     * MAP_MARK_KEEP_CAMERA mode and for chain queries.
     */
    private double mMapCenterLatitude;
    private double mMapCenterLongitude;
    /**
     * Size of the visible map in degrees, passed as the range to guide and chain queries. The
     * search-area button and each chain refresh overwrite it; 0.0 until one of them runs.
     */
    private double mLargerMapEdgeDistance = 0.0;

    /**
     * 0 means no area chosen yet, and onCreate then takes the first area's id. Negative values are
     * the LOCATION_* sentinels; other values are area ids.
     */
    private int mSelectedAreaId = 0;
    /**
     * Starts as CATEGORY_ALL_ID (-1), which getGuideList queries without any subcategory.
     */
    private int mSelectedMainId = -1;
    /**
     * Sort value from the explore_filter preference (1 when it cannot be read). The code handles 1
     * and 2; with 2 the query gets a reference point instead of 0,0.
     */
    private int mSortBy;
    /**
     * 20 dp converted to pixels in initView, for example 60 px at density 3.0. Used in the offline
     * height sum and as the top margin of the search-area button.
     */
    private int mMarginHeight;
    /**
     * Height of the root explore layout, cached the first time it reads as non-zero.
     */
    private int mHeight = 0;
    /**
     * Sheet height when the pull bar was pressed; each drag movement is measured from it.
     */
    private int mListLayoutHeight = 0;
    /**
     * Sheet height when offline: the root height minus the navigation bar, the main category row,
     * the explore tab, the margin and the no-network hint. Computed once.
     */
    private int mListLayoutOfflineHeight = 0;
    /**
     * Offline height minus the subcategory row, used when that row is visible. Computed once the
     * row has a height.
     */
    private int mListLayoutOfflineWithSubcategoryHeight = 0;
    /**
     * 70 % of the offline height, for example 994 px for an offline height of 1420 px; this is the
     * EXPANDED height and the drag maximum.
     */
    private int mListLayoutMaxHeight = 0;
    /**
     * Read from the pull bar's layout height in initView; this is the COLLAPSED height and the
     * drag minimum.
     */
    private int mListLayoutMinHeight;
    /**
     * Height of one list row, taken from the first row bound after layout has given it a non-zero
     * height. SINGLE shows this much of the list above the pull bar.
     */
    private int mListLayoutSingleHeight = 0;
    /**
     * First and last visible list positions, updated on each scroll. Both start at 0, so before
     * any scroll only row 0 gets its picture loaded and its marker shown in visible-rows mode.
     */
    private int mListVisiblePositionStart = 0;
    private int mListVisiblePositionEnd = 0;
    /**
     * List index of the guide whose marker was tapped; SINGLE scrolls to it. It keeps its old
     * value when the tapped guide is not in mGuideList.
     */
    private int mListSelectedPosition = 0;
    /**
     * Counts marker updates that ran before the map was ready, capped by RETRY_LIMIT.
     */
    private int mLoadMapFailedCount = 0;

    /**
     * Raw screen Y of the finger when the pull bar was pressed.
     */
    private float mFirstPosition;

    /**
     * Set once a location lookup has passed its checks or skipped them; after that, resuming does
     * not post another MESSAGE_GET_LOCATION.
     */
    private boolean isLoadedLocation;
    /**
     * Set by setRecovery when a saved area id matches an area; the next MESSAGE_GET_LOCATION then
     * skips the location lookup once and clears it.
     */
    private boolean isRecovering = false;
    /**
     * Armed by the first back press; a second back press while it is set finishes the screen. The
     * cancel message after 2 s, list refreshes, camera idle events, taps and onPause clear it.
     */
    private boolean isFinishing = false;
    /**
     * Set while a child activity, the picker or a location dialog is up; taps that would open a
     * screen return early while it is set.
     */
    private boolean actLock = false;

    // <editor-fold desc ="Private Constants">
    private final String TAG = "Explore";
    /**
     * Keys in the APP_RECOVERY preferences, written in onPause and read by setRecovery.
     */
    private final String APP_RECOVERY_EXPLORE_AREA = "explore_area_id";
    private final String APP_RECOVERY_EXPLORE_MAIN_CATEGORY = "explore_main_category_id";
    private final String APP_RECOVERY_EXPLORE_SUB_CATEGORY = "explore_sub_category_id";

    /**
     * Request code for FilterActivity. Guide screens are started with request code 0.
     */
    private final int REQUEST_FILTER_ACTIVITY = 2561;
    /**
     * Message codes handled in initHandler. For MESSAGE_SET_GUIDE_LIST, arg1 is a marker mode and
     * arg2 a row offset; for MESSAGE_UPDATE_MAP_MARKER, arg2 is the marker mode.
     */
    private final int MESSAGE_SET_GUIDE_LIST = 2305;
    private final int MESSAGE_GET_LOCATION = 2306;
    private final int MESSAGE_UPDATE_MAP_MARKER = 2307;
    private final int MESSAGE_UPDATE_CHAIN_MARKER = 2308;
    private final int MESSAGE_PICTURE_READY = 2309;
    private final int MESSAGE_SEARCH_KEYWORD = 2310;
    private final int MESSAGE_CANCEL_FINISHING = 2311;

    /**
     * Id of the synthetic all entry, used for both main categories and subcategories.
     */
    private final int CATEGORY_ALL_ID = -1;
    /**
     * Stored in mSelectedAreaId after the search-area button is tapped; the query then covers all
     * areas around the map centre.
     */
    private final int LOCATION_EXPLORE_ID = -3;
    private final int LOCATION_NEARBY_ID = -2;
    private final int LOCATION_ALL_ID = -1;
    /**
     * Marker mode that shows every loaded guide's marker and fits the camera to all of them.
     */
    private final int MAP_MARK_ALL = 1;
    /**
     * Marker mode that queries around the map centre and updates markers without moving the
     * camera.
     */
    private final int MAP_MARK_KEEP_CAMERA = 2;
    /**
     * Marker mode that leaves markers and the camera untouched.
     */
    private final int MAP_MARK_KEEP_CURRENT = 3;
    /**
     * Maximum number of 1-second retries of a marker update while the map is not ready.
     */
    private final int RETRY_LIMIT = 3;
    // </editor-fold>

    //<editor-fold desc="Private - enum LIST_STATE">
    private enum LIST_STATE
    {
        /**
         * The network is unavailable: the map is hidden and the list fills the offline height.
         */
        OFFLINE,
        /**
         * The sheet is at 70 % of the offline height and loads rows in pages of 30.
         */
        EXPANDED,
        /**
         * One row is shown above the pull bar after a marker tap, scrolled to the tapped guide.
         */
        SINGLE,
        /**
         * Only the pull bar is shown, and every marker is visible on the map.
         */
        COLLAPSED,
    }
    //</editor-fold>

    //<editor-fold desc="Private - class SubcategoryAdapter">
    private class SubcategoryAdapter
            extends RecyclerView.Adapter<SubcategoryAdapter.CategoryHolder>
    {
        /**
         * Subcategories of the current main category, starting with its all entry; null until
         * setData is called.
         */
        private List<Category> mData = null;

        SubcategoryAdapter() { }

        /**
         * Uses the same item layout as the main categories; CategoryHolder hides the icon.
         */
        @NonNull
        @Override
        public CategoryHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            final ConstraintLayout item = (ConstraintLayout) inflater.inflate(R.layout.item_category, parent, false);

            return new CategoryHolder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull final CategoryHolder holder, final int position)
        {
            // With no data set, getItemCount returns 0, so this guard only matters for binds
            // already in progress.
            if(this.mData == null)
                return;

            final Category category = this.mData.get(position);
            // The selection is looked up by the chip's parent id, which is the selected main
            // category, because every list passed to setData comes from mSubcategoryLists under
            // mSelectedMainId.
            final int selectedId = mSubcategoriesSelectedId.get(category.getParent());

            // Only the first chip shows the left spacer, giving the row its leading gap.
            if(position != 0)
                holder.leftSpace.setVisibility(View.GONE);
            else
                holder.leftSpace.setVisibility(View.VISIBLE);

            final GradientDrawable gradientDrawable = (GradientDrawable) holder.layout.getBackground();
            // One density unit in pixels, so the outline is 1 dp wide: 3 px at density 3.0, and 2
            // px at density 2.75 after the int cast.
            final int width = (int) getResources().getDisplayMetrics().density;
            final int color = category.getColor();

            gradientDrawable.setStroke(width, color);

            // The selected chip is filled with its category colour and uses R.color.wt01 text; the
            // others get the R.color.wt01 fill and R.color.gr01 text.
            if(category.getId() == selectedId)
            {
                //noinspection deprecation
                ((GradientDrawable) holder.layout.getBackground()).setColor(category.getColor());
                holder.text.setTextColor(getColor(R.color.wt01));
            }
            else
            {
                //noinspection deprecation
                ((GradientDrawable) holder.layout.getBackground()).setColor(getColor(R.color.wt01));
                holder.text.setTextColor(getColor(R.color.gr01));
            }

            holder.text.setText(category.getName());
            // The tag carries the Category object to the click listener.
            holder.layout.setTag(category);

            holder.layout.setOnClickListener(v ->
            {
                final Category tappedCategory = (Category) v.getTag();

                // Tapping the chip that is already selected starts no query.
                if(mSubcategoriesSelectedId.get(mSelectedMainId) == tappedCategory.getId())
                    return;

                // Stored under mSelectedMainId; this key equals the tapped chip's parent, as noted
                // in onBindViewHolder.
                mSubcategoriesSelectedId.put(mSelectedMainId, tappedCategory.getId());
                SubcategoryAdapter.this.notifyDataSetChanged();

                // A SINGLE sheet drops back to COLLAPSED and clears the selection, because the new
                // result set may not contain the selected guide.
                if(LIST_STATE.SINGLE == mListStatus)
                {
                    mListStatus = LIST_STATE.COLLAPSED;
                    mSelectedGuide = null;
                }

                // The refresh runs later on the same thread, after notifyDataSetChanged has
                // scheduled the chips to rebind.
                mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
            });
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 until setData is called with a list.
            return this.mData == null ? 0 : this.mData.size();
        }

        public void setData(final List<Category> data)
        {
            // The list is kept as given, not copied.
            this.mData = data;
            this.notifyDataSetChanged();
        }

        //<editor-fold desc="Private - class CategoryHolder">
        class CategoryHolder
                extends RecyclerView.ViewHolder
        {
            private ConstraintLayout layout;
            private TextView text;
            private View leftSpace;

            CategoryHolder(@NonNull final ConstraintLayout v)
            {
                super(v);

                this.layout = v.findViewById(R.id.category_layout);
                this.text = v.findViewById(R.id.category_text);
                this.leftSpace = v.findViewById(R.id.category_left_space);

                // Subcategory chips show no icon, so the icon view in the shared layout is removed
                // from the chip.
                v.findViewById(R.id.category_icon).setVisibility(View.GONE);
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="Private - class MainCategoryAdapter">
    private class MainCategoryAdapter
            extends RecyclerView.Adapter<MainCategoryAdapter.CategoryHolder>
    {
        /**
         * The same list object as mCategoryList, so its first entry is the synthetic all category.
         */
        private List<Category> mData;

        MainCategoryAdapter(final List<Category> data)
        {
            this.mData = data;
        }

        @NonNull
        @Override
        public CategoryHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            final ConstraintLayout item = (ConstraintLayout) inflater.inflate(R.layout.item_category, parent, false);

            return new CategoryHolder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull final CategoryHolder holder, final int position)
        {
            // No null guard is needed here: the constructor always receives mCategoryList.
            final Category category = this.mData.get(position);

            if(position != 0)
                holder.leftSpace.setVisibility(View.GONE);
            else
                holder.leftSpace.setVisibility(View.VISIBLE);

            // The selected main category uses its selected icon bitmap and colour fill; the others
            // use the plain icon on the R.color.wt01 fill.
            if(category.getId() == mSelectedMainId)
            {
                //noinspection deprecation
                ((GradientDrawable) holder.layout.getBackground()).setColor(category.getColor());
                holder.text.setTextColor(getColor(R.color.wt01));
                holder.icon.setImageBitmap(category.getIconSelected());
            }
            else
            {
                //noinspection deprecation
                ((GradientDrawable) holder.layout.getBackground()).setColor(getColor(R.color.wt01));
                holder.text.setTextColor(getColor(R.color.gr01));
                holder.icon.setImageBitmap(category.getIcon());
            }

            //noinspection deprecation
            ((GradientDrawable) holder.layout.getBackground()).setStroke((int)getResources().getDisplayMetrics().density, category.getColor());

            holder.text.setText(category.getName());
            // The tag is the boxed category id, cast back to int in the click listener.
            holder.layout.setTag(category.getId());
            holder.layout.setOnClickListener(view ->
            {
                final int categoryId = (int) view.getTag();

                if(mSelectedMainId == categoryId)
                    return;

                mSelectedMainId = categoryId;

                // The subcategory row is shown only when the list has more than its all entry. For
                // example, a category with one real subcategory has size 2 and shows the row,
                // while a size of 1 or no list hides it.
                List<Category> subcategories = mSubcategoryLists == null ? null : mSubcategoryLists.get(mSelectedMainId);

                if(subcategories != null && 1 < subcategories.size())
                {
                    mSubcategory.setVisibility(View.VISIBLE);
                    mSubAdapter.setData(subcategories);
                }
                else
                {
                    mSubcategory.setVisibility(View.GONE);
                }

                // Leaves SINGLE for the same reason as the subcategory click.
                if(LIST_STATE.SINGLE == mListStatus)
                {
                    mListStatus = LIST_STATE.COLLAPSED;
                    mSelectedGuide = null;
                }

                // Hides the search-area button, because the new query uses the picked area instead
                // of the visible map.
                if(mSearchArea.getVisibility() == View.VISIBLE)
                    mSearchArea.setVisibility(View.GONE);

                // The query waits until this callback returns, so the row change and rebinding
                // happen first.
                mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);

                // Rebinds every chip so that the old selection loses its highlight.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount()
        {
            return this.mData.size();
        }

        //<editor-fold desc="Private - class CategoryHolder">
        class CategoryHolder
                extends RecyclerView.ViewHolder
        {
            private ConstraintLayout layout;
            private ImageView icon;
            private TextView text;
            private View leftSpace;

            CategoryHolder(@NonNull final ConstraintLayout v)
            {
                super(v);

                this.layout = v.findViewById(R.id.category_layout);
                this.icon = v.findViewById(R.id.category_icon);
                this.text = v.findViewById(R.id.category_text);
                this.leftSpace = v.findViewById(R.id.category_left_space);
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="Private - class ExploreListAdapter">
    private class ExploreListAdapter
            extends RecyclerView.Adapter<ExploreListAdapter.ExploreHolder>
    {
        /**
         * The same list object as mGuideList once the first refresh has run; null until then.
         */
        private List<Guide> mData = null;

        ExploreListAdapter() { }

        @NonNull
        @Override
        public ExploreHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            // Search results use this same brief item layout.
            final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_brief, parent, false);

            return new ExploreHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull final ExploreHolder holder, final int position)
        {
            float distance;
            final Guide guide = this.mData.get(position);
            final Bitmap picture = guide.getPicture();

            // Rows without a picture show a placeholder. Downloads start in the scroll listener
            // and the list refresh, and MESSAGE_PICTURE_READY rebinds the rows once a picture
            // arrives.
            if(picture == null)
            {
                holder.image.setImageResource(R.drawable.icon_no_photo);
            }
            else
            {
                holder.image.setImageBitmap(picture);
            }

            holder.title.setText(guide.getName());
            holder.description.setText(guide.getDescription());
            // The rating is shown with one decimal in the default locale, for example 4.25 as
            // "4.3" in English.
            holder.rating.setText(String.format(Locale.getDefault(), "%.1f", guide.getRating()));
            holder.star.setRating(guide.getRating());

            // The distance is shown only when both coordinates of the reference point are
            // positive. That point is the device fix in nearby mode and otherwise the area centre.
            // When the test fails, a recycled row keeps its previous distance text.
            if(0.0 < mLatitude && 0.0 < mLongitude)
            {
                final Location current = new Location("current");
                current.setLatitude(mLatitude);
                current.setLongitude(mLongitude);

                final Location target = new Location("target");
                target.setLatitude(guide.getLatitude());
                target.setLongitude(guide.getLongitude());

                // Straight-line distance in metres from android.location.Location.
                distance = current.distanceTo(target);

                // Above 1000 m the text is kilometres with two decimals, for example 1534.6 m as
                // "1.53 km"; 1000 m and below is whole metres, so 850.9 m becomes "850 m" and
                // exactly 1000 m becomes "1000 m".
                if(1000.0f < distance)
                    holder.distance.setText(String.format(Locale.getDefault(), "%.2f km", distance / 1000.0f));
                else
                    holder.distance.setText(String.format(Locale.getDefault(), "%d m", (int) distance));
            }

            // The tag is the guide id passed to GuideActivity.
            holder.layout.setTag(guide.getId());

            // Guide.equals decides the highlight; after a refresh mSelectedGuide is null and every
            // row is white.
            if(guide.equals(mSelectedGuide))
                holder.layout.setBackgroundResource(R.drawable.bg_underline_list_solid_gray);
            else
                holder.layout.setBackgroundResource(R.drawable.bg_underline_list_solid_white);

            // Rows bound before layout report height 0, so the first non-zero height is kept and
            // reused for SINGLE.
            if(mListLayoutSingleHeight == 0)
                mListLayoutSingleHeight = holder.layout.getHeight();

            holder.layout.setOnClickListener(v ->
            {
                // actLock stops a second tap from opening another guide screen; onActivityResult
                // clears it when the result is RESULT_CANCELED.
                if(actLock)
                    return;

                actLock = true;

                final Intent intent = new Intent(ExploreActivity.this, GuideActivity.class);

                // The guide id travels in the extra that GuideActivity reads.
                intent.putExtra("com.cctips.digtaiwan.extra.ID",(int)v.getTag());

                // Request code 0. A result code other than OK or CANCELED is passed on to this
                // screen's caller in onActivityResult.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
            });
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 until the first refresh hands over a list.
            return this.mData == null ? 0 : this.mData.size();
        }

        public void setData(final List<Guide> data)
        {
            // Keeps the reference, so later in-place changes to mGuideList only need
            // notifyDataSetChanged.
            this.mData = data;
            this.notifyDataSetChanged();
        }

        //<editor-fold desc="Private - class ExploreHolder">
        class ExploreHolder
                extends RecyclerView.ViewHolder
        {
            private ConstraintLayout layout;
            private ImageView image;
            private TextView title;
            private TextView description;
            private TextView distance;
            private TextView rating;
            private Star star;

            ExploreHolder(@NonNull final ConstraintLayout v)
            {
                super(v);

                this.layout = v.findViewById(R.id.guide_brief_item);
                this.image = v.findViewById(R.id.guide_brief_item_image);
                this.title = v.findViewById(R.id.guide_brief_item_title);
                this.description = v.findViewById(R.id.guide_brief_item_description);
                this.distance = v.findViewById(R.id.guide_brief_item_distance);
                this.rating = v.findViewById(R.id.guide_brief_item_rating);
                this.star = v.findViewById(R.id.guide_brief_item_star);
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="Private - class SearchResultAdapter">
    private class SearchResultAdapter
            extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder>
    {
        /**
         * Keyword search results; setData(null) empties the list.
         */
        private List<Guide> mData;

        SearchResultAdapter() { }

        @NonNull
        @Override
        public SearchResultHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            // The distance view in the shared layout is never bound for search results.
            return new SearchResultHolder((ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_guide_brief, parent, false));
        }

        @Override
        public void onBindViewHolder(final SearchResultHolder holder, final int position)
        {
            // Pictures come from the same Guide objects, so MESSAGE_PICTURE_READY also rebinds
            // this list.
            final Guide guide = this.mData.get(position);
            final Bitmap picture = guide.getPicture();

            if(picture == null)
            {
                holder.image.setImageResource(R.drawable.icon_no_photo);
            }
            else
            {
                holder.image.setImageBitmap(picture);
            }

            holder.title.setText(guide.getName());
            holder.description.setText(guide.getDescription());
            holder.rating.setText(String.format(Locale.getDefault(), "%.1f", guide.getRating()));
            holder.star.setRating(guide.getRating());
            // The tag holds the guide id for GuideActivity, the same as in the explore list.
            holder.layout.setTag(guide.getId());
            holder.layout.setOnClickListener(view ->
            {
                // Shares actLock with the explore list, the filter button and the picker.
                if(actLock)
                    return;

                actLock = true;

                final Intent intent = new Intent(ExploreActivity.this, GuideActivity.class);

                intent.putExtra("com.cctips.digtaiwan.extra.ID",(int)view.getTag());

                startActivityForResult(intent, 0);

                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
            });
        }

        @Override
        public int getItemCount()
        {
            return this.mData == null ? 0 : this.mData.size();
        }

        public void setData(List<Guide> guides)
        {
            // A null list gives zero rows.
            this.mData = guides;
            this.notifyDataSetChanged();
        }

        //<editor-fold desc="Private - class SearchResultHolder">
        class SearchResultHolder
                extends RecyclerView.ViewHolder
        {
            private ConstraintLayout layout;
            private ImageView image;
            private TextView title;
            private TextView description;
            private TextView rating;
            private Star star;

            SearchResultHolder(@NonNull final ConstraintLayout v)
            {
                super(v);

                this.layout = v.findViewById(R.id.guide_brief_item);
                this.image = v.findViewById(R.id.guide_brief_item_image);
                this.title = v.findViewById(R.id.guide_brief_item_title);
                this.description = v.findViewById(R.id.guide_brief_item_description);
                this.rating = v.findViewById(R.id.guide_brief_item_rating);
                this.star = v.findViewById(R.id.guide_brief_item_star);
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="Private - class PictureReadyBroadcastReceiver">
    private class PictureReadyBroadcastReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the downloaded action is handled, and that is the one action registered in
            // onCreate.
            final String action = intent.getAction();

            // Each broadcast restarts a 500 ms timer, so a burst of downloads leads to one rebind
            // 500 ms after the last one.
            if("com.cctips.digtaiwan.action.DOWNLOADED".equals(action))
            {
                mHandler.removeMessages(MESSAGE_PICTURE_READY);
                mHandler.sendEmptyMessageDelayed(MESSAGE_PICTURE_READY,500);
            }
        }
    }
    //</editor-fold>

    // <editor-fold desc="Public Override Function">
    //<editor-fold desc="Public Override Function - attachBaseContext">
    @Override
    protected void attachBaseContext(Context baseContext)
    {
        // From Android P on, the language is applied by wrapping the base context; earlier
        // versions apply it in initView instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // A null context from initLanguage falls through to the unwrapped base context.
            final Context context = Utilities.initLanguage(baseContext);

            if(context != null)
            {
                super.attachBaseContext(new ContextWrapper(context));
                return;
            }
        }
        super.attachBaseContext(baseContext);
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onCreate">
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without database information from DigService the screen shows the error dialog and skips
        // setup; its left button finishes with result 2706.
        HashMap<String, Database> databaseMap = DigService.getDBInfo();

        if(databaseMap == null || databaseMap.size() <= 0)
        {
            showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
            return;
        }

        // The main database is required; the chain database is optional.
        final Database mainDatabase = databaseMap.get("main");

        if(mainDatabase == null)
        {
            showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
            return;
        }

        try
        {
            // Any failure from here on lands in the catch below and shows the same error dialog.
            this.mDatabaseMainHelper = mainDatabase.getDB(getApplicationContext());

            final Database chainDatabase = databaseMap.get("chain");

            if(chainDatabase != null)
            {
                this.mDatabaseChainHelper = chainDatabase.getDB(getApplicationContext());
                // Chain categories are loaded once here and reloaded only after the filter screen
                // returns OK.
                this.mChainCategories = this.mDatabaseChainHelper.getFilterCategories();
            }

            this.mCategoryList = this.mDatabaseMainHelper.getExploreCategories();

            // The all category is added to the list returned by the database, using drawable icons
            // and the R.color.explore_category_all colour.
            this.mCategoryList.add(0, new Category(this.getApplicationContext(),
                    CATEGORY_ALL_ID, 0, 0,
                    this.getString(R.string.explore_category_all),
                    R.drawable.icon_all_color,
                    R.drawable.icon_all_white,
                    this.getColor(R.color.explore_category_all)));

            List<Category> subCategories = this.mDatabaseMainHelper.getExploreSubcategories();

            // One list is built for every main category, including the all entry, and each starts
            // with an all subcategory in its parent's colour.
            if(subCategories.size() > 0)
            {
                this.mSubcategoryLists = new SparseArray<>();
                this.mSubcategoriesSelectedId = new SparseIntArray();

                for(Category category : this.mCategoryList)
                {
                    List<Category> categories = new ArrayList<>();

                    // This all subcategory has id CATEGORY_ALL_ID, and getGuideList turns that
                    // into a query by the main category id.
                    categories.add(new Category(CATEGORY_ALL_ID, category.getId(), 0, this.getString(R.string.explore_category_all), category.getColor()));

                    this.mSubcategoryLists.put(category.getId(), categories);
                    this.mSubcategoriesSelectedId.put(category.getId(), CATEGORY_ALL_ID);
                }
            }

            // Subcategories are added under their parent in database order; those whose parent has
            // no list are skipped.
            for(Category category : subCategories)
            {
                if(this.mSubcategoryLists.indexOfKey(category.getParent()) >= 0)
                    this.mSubcategoryLists.get(category.getParent()).add(category);
            }

            this.mAreaList = this.mDatabaseMainHelper.getAreas();
            // Picker entries: two fixed choices and then one per area, keyed by id.
            this.mLocationList = new SparseArray<>();
            this.mLocationList.put(LOCATION_NEARBY_ID, this.getString(R.string.explore_location_near_by_text));
            this.mLocationList.put(LOCATION_ALL_ID, this.getString(R.string.explore_location_all_text));

            for(Area area : this.mAreaList)
            {
                this.mLocationList.put(area.getId(), area.getName());
            }

            // A sort value that cannot be read is reset to 1 and written back, so later reads
            // succeed.
            try
            {
                this.mSortBy = Utilities.getIntFromSharedPreferences(
                        this.getApplicationContext(), "APP_SETTINGS", "explore_filter");
            }
            catch(Exception e)
            {
                this.mSortBy = 1;
                Utilities.setValueToSharedPreferences(
                        this.getApplicationContext(), "APP_SETTINGS", "explore_filter", this.mSortBy);
            }

            // Launch extras decide whether this is a fresh start or a restore through the recovery
            // code.
            final Bundle bundle = this.getIntent().getExtras();

            if(bundle != null)
            {
                // Recovery code 9 does nothing; 10 reopens the filter screen; 11 and 12 reopen the
                // guide screen and restore the saved selections. Any other value, including a
                // missing extra, reads the initial main category from the ID extra.
                int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);

                switch(recovery)
                {
                    case 9:
                        break;
                    case 10:
                        final Intent intent = new Intent(this, FilterActivity.class);

                        intent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);

                        startActivityForResult(intent, REQUEST_FILTER_ACTIVITY);
                        break;
                    case 11:
                    case 12:
                        final Intent guideIntent = new Intent(this, GuideActivity.class);

                        guideIntent.putExtra("com.cctips.digtaiwan.extra.RECOVERY", recovery);

                        startActivityForResult(guideIntent, 0);
                        // setRecovery runs before initView, so the view work it does inside its
                        // try blocks happens before the views exist.
                        this.setRecovery();
                        break;
                    // A missing ID extra leaves the all category selected.
                    default:
                        this.mSelectedMainId = bundle.getInt("com.cctips.digtaiwan.extra.ID", CATEGORY_ALL_ID);
                }
            }

            // Area id 0 means nothing was restored. The first area then becomes the selection, the
            // capital reference point and the starting map centre.
            if(this.mSelectedAreaId == 0)
            {
                this.mSelectedAreaId = this.mAreaList.get(0).getId();
                this.mCapitalLatitude = this.mAreaList.get(0).getLatitude();
                this.mCapitalLongitude = this.mAreaList.get(0).getLongitude();
                this.mLatitude = this.mCapitalLatitude;
                this.mLongitude = this.mCapitalLongitude;
            }

            // The handler is built before initView so that listeners registered there can post to
            // it.
            this.initHandler();
            this.initView();

            // The receiver is registered last, so an exception earlier in setup leaves it
            // unregistered.
            this.mPictureReadyBroadcastReceiver = new PictureReadyBroadcastReceiver();

            final IntentFilter filter = new IntentFilter();

            filter.addAction("com.cctips.digtaiwan.action.DOWNLOADED");

            // onDestroy unregisters through this same manager instance.
            this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            this.mLocalBroadcastManager.registerReceiver(this.mPictureReadyBroadcastReceiver, filter);
        }
        catch (Exception e)
        {
            // Any setup exception is logged and replaced by the error dialog, whose left button
            // finishes with result 2706.
            Log.w(TAG,"Explore prepare database exception message = " + e.getMessage());
            e.printStackTrace();
            showDialog(Dialog.DIALOG_TYPE.DG001, mUnknownErrorDialogEvent);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onResume">
    @Override
    protected void onResume()
    {
        super.onResume();

        // If DigService is not running, the screen closes at once with result 2705 and no
        // transition animation.
        if(!DigService.isRunning())
        {
            this.setResult(2705);
            this.finish();
            overridePendingTransition(0, 0);
            return;
        }

        int recovery;

        try
        {
            // An unreadable recovery value counts as 0, which also makes it be rewritten as 9.
            recovery = Utilities.getIntFromSharedPreferences(this.getApplicationContext(), "APP_SETTINGS", "recovery");
        }
        catch (Exception e)
        {
            Log.w(TAG,"Exception message = " + e.getMessage());
            recovery = 0;
        }

        // The recovery preference is written only when it differs from 9.
        if(9 != recovery)
            Utilities.setValueToSharedPreferences(this.getApplicationContext(), "APP_SETTINGS", "recovery", 9);

        try
        {
            // Losing the network switches to OFFLINE once. The list is reloaded only when a
            // location was already loaded, because otherwise the location path posts the refresh
            // itself.
            if(!Utilities.isNetworkConnected(this.getApplicationContext()))
            {
                if(LIST_STATE.OFFLINE != this.mListStatus)
                {
                    // setCategoryListHeight, called from the refresh, hides the map and shows the
                    // no-network hint for this state.
                    this.mListStatus = LIST_STATE.OFFLINE;

                    if(this.isLoadedLocation)
                        this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);

                    mListHint.setVisibility(View.VISIBLE);
                    mListShow.setVisibility(View.GONE);
                }
            }
            else if(LIST_STATE.OFFLINE == this.mListStatus)
            {
                // Coming back online returns to EXPANDED and reloads, and the reload restores the
                // sheet height.
                this.mListStatus = LIST_STATE.EXPANDED;
                this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
            }

            // Unless the user chose to be asked later, GPS and permission are checked on every
            // resume, and a failure stops resume here with taps locked.
            if(!Manager.isLaterCheckingPermission)
            {
                final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                // Checked only from Android M on; the dialog's left button sets the ask-later flag
                // and the right button opens location settings.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && manager != null
                        && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    this.actLock = true;
                    this.showDialog(Dialog.DIALOG_TYPE.DG203, mLocationDisabledDialogEvent);
                    return;
                }

                // checkPermission requests the permission or shows a dialog, so nothing more
                // happens until the user answers.
                if(!this.checkPermission())
                {
                    this.actLock = true;
                    return;
                }

                // A location lookup is posted only once per screen instance.
                if(!this.isLoadedLocation)
                    this.mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
            }
            else
            {
                // In ask-later mode every resume posts a lookup; getLastKnownLocation then skips
                // the checks and only posts a list refresh.
                this.mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
            }
        }
        catch (Exception e)
        {
            // Any failure while resuming finishes with result 2706.
            Log.w(TAG, "Explore activity resume exception message = " + e.getMessage());
            this.setResult(2706);
            this.finish();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onPause">
    @Override
    protected void onPause()
    {
        int recovery;

        try
        {
            // Saves the area, main category and subcategory selections, each written only when it
            // differs from the stored value.
            recovery = Utilities.getIntFromSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_AREA);
        }
        catch (Exception e)
        {
            Log.w(TAG,"Exception message = " + e.getMessage());
            // A read failure is treated as -1, which equals CATEGORY_ALL_ID and LOCATION_ALL_ID,
            // so a selection of -1 is then not written.
            recovery = -1;
        }

        // The LOCATION_EXPLORE_ID sentinel is saved as is; setRecovery restores negative ids
        // without coordinates.
        if(this.mSelectedAreaId != recovery)
            Utilities.setValueToSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_AREA, this.mSelectedAreaId);

        try
        {
            recovery = Utilities.getIntFromSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_MAIN_CATEGORY);
        }
        catch (Exception e)
        {
            Log.w(TAG,"Exception message = " + e.getMessage());
            recovery = -1;
        }

        if(this.mSelectedMainId != recovery)
            Utilities.setValueToSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_MAIN_CATEGORY, this.mSelectedMainId);

        try
        {
            recovery = Utilities.getIntFromSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_SUB_CATEGORY);
        }
        catch (Exception e)
        {
            Log.w(TAG,"Exception message = " + e.getMessage());
            recovery = -1;
        }

        // Only the subcategory chosen for the current main category is saved, and nothing is saved
        // when no subcategory data exists.
        if(this.mSubcategoriesSelectedId != null && this.mSubcategoriesSelectedId.get(this.mSelectedMainId) != recovery)
            Utilities.setValueToSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",
                    APP_RECOVERY_EXPLORE_SUB_CATEGORY, this.mSubcategoriesSelectedId.get(this.mSelectedMainId));

        // Leaving the screen cancels a pending double-back exit.
        this.isFinishing = false;
        super.onPause();
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onDestroy">
    @Override
    protected void onDestroy()
    {
        try
        {
            // The manager is null when onCreate returned early, and the resulting exception is
            // caught and logged here.
            this.mLocalBroadcastManager.unregisterReceiver(this.mPictureReadyBroadcastReceiver);
        }
        catch (Exception e)
        {
            Log.w(TAG,"Unregister picture ready receiver exception message = " + e.getMessage());
        }

        // The listed pending messages are removed before the handler reference is dropped.
        if(this.mHandler != null)
        {
            this.mHandler.removeMessages(MESSAGE_GET_LOCATION);
            this.mHandler.removeMessages(MESSAGE_SET_GUIDE_LIST);
            this.mHandler.removeMessages(MESSAGE_UPDATE_MAP_MARKER);
            this.mHandler.removeMessages(MESSAGE_PICTURE_READY);
            this.mHandler.removeMessages(MESSAGE_SEARCH_KEYWORD);
            this.mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);

            // With the handler null, nothing else in this class can post through it.
            this.mHandler = null;
        }

        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onKeyDown">
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Back with the picker open only closes it, sets the picker back to the current area
            // id and unlocks taps.
            if(this.mPicker.getVisibility() == View.VISIBLE)
            {
                this.mPicker.setVisibility(View.GONE);
                this.mPicker.setSelectionIndex(mSelectedAreaId);
                this.actLock = false;
            }
            else if(this.isFinishing)
            {
                // While another screen or dialog holds actLock, a second back press is consumed
                // without finishing.
                if(this.actLock)
                    return true;

                // Second press within the window: finish with result 2706 and the right-slide
                // animation.
                this.setResult(2706);
                this.finish();
                overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            }
            else
            {
                // First press arms the exit and schedules its cancel in 2000 ms, replacing any
                // earlier cancel. For example, presses at 0 s and 1.5 s exit, while a press at 2.5
                // s only arms it again.
                this.isFinishing = true;
                this.mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
                // The cancel message clears isFinishing in the handler.
                this.mHandler.sendEmptyMessageDelayed(MESSAGE_CANCEL_FINISHING, 2000);
                Toast.makeText(this ,getString(R.string.dg204_text), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onActivityResult">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                // Only a filter result is handled for RESULT_OK; the sort value is reread because
                // the filter screen changed the preference.
                if(REQUEST_FILTER_ACTIVITY == requestCode)
                {
                    try
                    {
                        mSortBy = Utilities.getIntFromSharedPreferences(
                                getApplicationContext(), "APP_SETTINGS", "explore_filter");
                    }
                    catch(Exception e)
                    {
                        Log.w(TAG, "Get sort by exception on activity result message = " + e.getMessage());
                    }

                    // The filter may have changed which chain categories are shown.
                    if(this.mDatabaseChainHelper != null)
                        this.mChainCategories = this.mDatabaseChainHelper.getFilterCategories();

                    // A SINGLE sheet drops back to COLLAPSED, because the reloaded list may not
                    // contain the selected guide.
                    if(LIST_STATE.SINGLE == mListStatus)
                    {
                        mListStatus = LIST_STATE.COLLAPSED;
                        mSelectedGuide = null;
                    }

                    // The hint is updated before the refresh so it matches the new sort value.
                    this.setListSortByHintText();
                    this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
                    this.actLock = false;
                }
                break;
            // A cancelled child screen only unlocks taps.
            case Activity.RESULT_CANCELED:
                this.actLock = false;
                break;
            // Any other result code is handed on to this screen's caller with the same data, and
            // this screen closes.
            default:
                this.setResult(resultCode, data);
                this.finish();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Public Override Function - onRequestPermissionsResult">
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission in the result is checked; a denial of fine location is
        // recorded.
        if(permissions.length > 0 && grantResults.length > 0
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) && grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            // The denial is stored only from Android O on; checkPermission reads the flag and
            // shows a dialog instead of requesting again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                boolean preference;

                try
                {
                    preference = Utilities.getBooleanFromSharedPreferences(
                            getApplicationContext(), "APP_SETTINGS", "denied_location");
                }
                catch (Exception e)
                {
                    Log.w(TAG,"Exception message = " + e.getMessage());
                    preference = false;
                }

                // The flag is written only while it is still false.
                if (!preference)
                    Utilities.setValueToSharedPreferences(
                            this.getApplicationContext(), "APP_SETTINGS", "denied_location", true);
            }
        }
    }
    //</editor-fold>
    // </editor-fold>

    //<editor-fold desc="Private Function - getLastKnownLocation">
    private Location getLastKnownLocation()
    {
        // Returns null when the checks fail, after showing the GPS dialog or a permission request
        // or dialog, with taps locked until that is resolved.
        if(!Manager.isLaterCheckingPermission)
        {
            LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // Same GPS check as in onResume; it matters here because MESSAGE_GET_LOCATION can also
            // come from the picker or a dialog button.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && manager != null
                    && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                this.actLock = true;
                this.showDialog(Dialog.DIALOG_TYPE.DG203, mLocationDisabledDialogEvent);
                return null;
            }

            if(!this.checkPermission())
            {
                this.actLock = true;
                return null;
            }

            // Passing both checks clears any lock left by an earlier failed check.
            this.actLock = false;

            // The best enabled provider is chosen for fine accuracy with no cost allowed; its last
            // known fix is tried first.
            final Criteria criteria = new Criteria();

            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setCostAllowed(false);

            // The second argument true limits the choice to enabled providers; null means none
            // match.
            final String bestProvider = manager.getBestProvider(criteria, true);
            Location location = null;

            if(bestProvider != null)
                location = manager.getLastKnownLocation(bestProvider);

            // Without a fix from the best provider, every enabled provider is scanned. For
            // example, network at 30 m and gps at 12 m gives the gps fix; on equal accuracy the
            // earlier provider is kept.
            if(location == null)
            {
                final List<String> providers = manager.getProviders(true);
                Location providerLocation;

                for(final String provider : providers)
                {
                    providerLocation = manager.getLastKnownLocation(provider);

                    if(providerLocation == null)
                        continue;

                    // Keep the most accurate location found so far
                    if(location != null && !(providerLocation.getAccuracy() < location.getAccuracy()))
                        continue;

                    location = providerLocation;
                }
            }

            // The my-location layer is turned on only when the map is already ready at this point.
            if(this.mMap != null)
                this.mMap.setMyLocationEnabled(true);

            // Marked loaded even when no provider had a fix.
            this.isLoadedLocation = true;

            return location;
        }

        // Ask-later path: no fix, just a refresh. The caller's null branch posts another refresh,
        // and the handler removes the queued duplicate when it runs the first one.
        this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
        this.isLoadedLocation = true;

        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - getGuideList">
    private List<Guide> getGuideList(final int offset, final int marker, final double range)
    {
        int categoryId;
        final double latitude;
        final double longitude;
        int locationId;
        int method;

        // The all main category queries every category.
        if(CATEGORY_ALL_ID == this.mSelectedMainId)
        {
            categoryId = CATEGORY_ALL_ID;
        }
        else
        {
            // Without subcategories (null maps) the main category is queried as for "all".
            categoryId = this.mSubcategoriesSelectedId == null ? CATEGORY_ALL_ID : this.mSubcategoriesSelectedId.get(this.mSelectedMainId);

            // A negative subcategory id is the all chip, so the main category id is queried
            // instead. For example, main 5 with the all chip gives 5, and chip 12 gives 12.
            if(categoryId < 0)
            {
                List<Category> subcategories = this.mSubcategoryLists == null ? null : this.mSubcategoryLists.get(this.mSelectedMainId);

                // A restored main category may not have its subcategory row shown yet, so it is
                // shown here once.
                if(subcategories != null && 1 < subcategories.size() && this.mSubcategory.getVisibility() != View.VISIBLE)
                {
                    this.mSubcategory.setVisibility(View.VISIBLE);
                    this.mSubAdapter.setData(subcategories);
                }

                categoryId = this.mSelectedMainId;
            }
        }

        // The area selection sets the location filter, the reference point and the marker mode
        // passed to the query.
        switch(this.mSelectedAreaId)
        {
            // Explore mode uses the map centre, set below, instead of these zeros.
            case LOCATION_EXPLORE_ID:
                locationId = LOCATION_ALL_ID;
                latitude = 0.0;
                longitude = 0.0;
                method = MAP_MARK_KEEP_CAMERA;
                break;
            // Nearby mode uses the current reference point over all areas and always fits the
            // camera to every marker.
            case LOCATION_NEARBY_ID:
                latitude = this.mLatitude;
                longitude = this.mLongitude;
                locationId = LOCATION_ALL_ID;
                method = MAP_MARK_ALL;
                break;
            // With sort value 2 all areas are listed relative to the capital point; otherwise 0,0
            // is passed and the caller's marker mode is kept.
            case LOCATION_ALL_ID:
                // Sort value 2 is the case that passes a real reference point.
                if(2 != this.mSortBy)
                {
                    latitude = 0.0;
                    longitude = 0.0;
                    locationId = LOCATION_ALL_ID;
                    method = marker;
                }
                else
                {
                    latitude = this.mCapitalLatitude;
                    longitude = this.mCapitalLongitude;
                    locationId = LOCATION_ALL_ID;
                    method = marker;
                }
                break;
            // A specific area: sort value 2 uses mLatitude and mLongitude, which hold the area
            // centre or a fix set in the location handler.
            default:
                if(2 != this.mSortBy)
                {
                    latitude = 0.0;
                    longitude = 0.0;
                    method = marker;
                }
                else
                {
                    latitude = this.mLatitude;
                    longitude = this.mLongitude;
                    method = marker;
                }
                locationId = this.mSelectedAreaId;
        }

        // 30 rows per page only when EXPANDED; -1 is passed for the other states.
        final int limit = LIST_STATE.EXPANDED == this.mListStatus ? 30 : -1;

        // Keep-camera mode searches all areas around the map centre within the given range.
        if(MAP_MARK_KEEP_CAMERA == method)
        {
            locationId = LOCATION_ALL_ID;
            return this.mDatabaseMainHelper.getGuides(this.mSortBy, locationId, categoryId, offset,
                    limit, this.mMapCenterLatitude, this.mMapCenterLongitude, method, range);
        }

        // offset is the number of rows already loaded, taken from arg2 of the refresh message.
        return this.mDatabaseMainHelper.getGuides(this.mSortBy,
                locationId, categoryId, offset, limit, latitude, longitude, method, range);
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - showDialog">
    private void showDialog(final Dialog.DIALOG_TYPE type, final Dialog.DialogEvent event)
    {
        // An open error dialog is never replaced, so later requests to show a dialog are ignored.
        if(this.mDialog !=null)
        {
            if(Dialog.DIALOG_TYPE.DG001 == this.mDialog.getDialogType())
                return;

            // Any other dialog still showing is dismissed before the new one is built.
            if(this.mDialog.isShowing())
                this.mDialog.dismiss();
        }

        // No dialog is built once the activity has been destroyed.
        if(isDestroyed())
            return;

        this.mDialog = new Dialog(this);
        this.mDialog.setDialog(type, event);
        this.mDialog.show();
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - setCategoryListHeight">
    private void setCategoryListHeight()
    {
        // Heights are measured lazily, because views have no size until laid out, and each is kept
        // once non-zero. For example, 2000 − 150 − 120 − 160 − 60 − 90 gives an offline height of
        // 1420 px.
        if(this.mHeight == 0)
            this.mHeight = findViewById(R.id.explore_layout).getHeight();

        // Computed only once, on the first call, from the measured heights.
        if(this.mListLayoutOfflineHeight == 0)
            this.mListLayoutOfflineHeight = this.mHeight - this.mNavigation.getHeight()
                    - this.mMainCategory.getHeight()
                    - findViewById(R.id.tab_explore_layout).getHeight()
                    - this.mMarginHeight
                    - this.mNoNetworkHintLayout.getHeight();

        // With a 110 px subcategory row this gives 1420 − 110 = 1310 px.
        if(this.mSubcategory.getHeight() != 0 && this.mListLayoutOfflineWithSubcategoryHeight == 0)
            this.mListLayoutOfflineWithSubcategoryHeight = this.mListLayoutOfflineHeight - this.mSubcategory.getHeight();

        // 70 % of 1420 px gives 994 px.
        if(this.mListLayoutMaxHeight == 0)
            this.mListLayoutMaxHeight = (int)(this.mListLayoutOfflineHeight * 0.7);

        // The height set here is applied at once, without animation.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.mListLayout.getLayoutParams();

        // The state decides the sheet height, its background, the hint and pull bar visibility,
        // and whether the map shows.
        switch(this.mListStatus)
        {
            // One row above the pull bar; the list itself is disabled when the animation ends.
            case SINGLE:
                if(this.mListLayoutSingleHeight != params.height)
                    params.height = this.mListLayoutSingleHeight;

                this.mListLayout.setBackgroundResource(R.drawable.bg_rounded_upper_corners_with_shadow);
                this.mNoNetworkHintLayout.setVisibility(View.INVISIBLE);
                this.mPullBar.setVisibility(View.VISIBLE);
                findViewById(R.id.map).setVisibility(View.VISIBLE);
                break;
            // Only the pull bar height remains.
            case COLLAPSED:
                if(this.mListLayoutMinHeight != params.height)
                    params.height = this.mListLayoutMinHeight;

                this.mListLayout.setBackgroundResource(R.drawable.bg_rounded_upper_corners_with_shadow);
                this.mNoNetworkHintLayout.setVisibility(View.INVISIBLE);
                this.mPullBar.setVisibility(View.VISIBLE);
                findViewById(R.id.map).setVisibility(View.VISIBLE);
                break;
            // The sort hint is shown only in this state.
            case EXPANDED:
                if(this.mListLayoutMaxHeight != params.height)
                    params.height = this.mListLayoutMaxHeight;

                this.mListLayout.setBackgroundResource(R.drawable.bg_rounded_upper_corners_with_shadow);
                this.mNoNetworkHintLayout.setVisibility(View.INVISIBLE);
                this.mPullBar.setVisibility(View.VISIBLE);
                this.mListHint.setVisibility(View.VISIBLE);
                findViewById(R.id.map).setVisibility(View.VISIBLE);
                break;
            // The map is hidden and the list takes its place with a flat background, without the
            // pull bar or hint.
            case OFFLINE:
                if(this.mSubcategory.getVisibility() == View.VISIBLE)
                {
                    if(this.mListLayoutOfflineWithSubcategoryHeight != params.height)
                        params.height = this.mListLayoutOfflineWithSubcategoryHeight;
                }
                else
                {
                    if(this.mListLayoutOfflineHeight != params.height)
                        params.height = this.mListLayoutOfflineHeight;
                }

                //noinspection deprecation
                this.mListLayout.setBackgroundColor(getColor(R.color.wt01));
                this.mNoNetworkHintLayout.setVisibility(View.VISIBLE);
                this.mPullBar.setVisibility(View.INVISIBLE);
                this.mListHint.setVisibility(View.INVISIBLE);
                findViewById(R.id.map).setVisibility(View.INVISIBLE);
                break;
        }

        // Reassigning the params makes the layout apply the new height.
        this.mListLayout.setLayoutParams(params);
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - setListSortByHintText">
    private void setListSortByHintText()
    {
        // Sort values other than 1 and 2 leave the hint text unchanged.
        switch(this.mSortBy)
        {
            case 1:
                this.mListHint.setText(String.format(this.getString(R.string.explore_sort_by_text), this.getString(R.string.filter_popularity_text)));
                break;
            case 2:
                this.mListHint.setText(String.format(this.getString(R.string.explore_sort_by_text), this.getString(R.string.filter_distance_text)));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - setRecovery">
    private void setRecovery()
    {
        // Restores saved selections. Each step has its own try, so a failure in one still lets the
        // next run.
        int recovery;

        try
        {
            // Area ids above 0 are looked up for their centre and set isRecovering; negative
            // sentinels are applied without coordinates.
            recovery = Utilities.getIntFromSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_AREA);

            this.mSelectedAreaId = recovery;

            // A saved id that matches no area keeps the id but changes neither the coordinates nor
            // isRecovering.
            if(this.mSelectedAreaId > 0)
            {
                for (Area area : this.mAreaList)
                {
                    if(area.getId() == this.mSelectedAreaId)
                    {
                        this.mLatitude = area.getLatitude();
                        this.mLongitude = area.getLongitude();
                        this.isRecovering = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.w(TAG,"setRecovery area exception message = " + e.getMessage());
        }

        List<Category> subCategories;

        try
        {
            recovery = Utilities.getIntFromSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_MAIN_CATEGORY);

            this.mSelectedMainId = recovery;
            // A missing subcategory map throws here, and the exception is logged by the catch
            // below.
            subCategories = this.mSubcategoryLists.get(this.mSelectedMainId);

            if(subCategories != null && 1 < subCategories.size())
            {
                this.mSubcategory.setVisibility(View.VISIBLE);
                this.mSubAdapter.setData(subCategories);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG,"setRecovery main category exception message = " + e.getMessage());
        }

        try
        {
            recovery = Utilities.getIntFromSharedPreferences(
                    this.getApplicationContext(), "APP_RECOVERY",  APP_RECOVERY_EXPLORE_SUB_CATEGORY);

            // The saved subcategory is stored under the restored main id.
            this.mSubcategoriesSelectedId.put(this.mSelectedMainId, recovery);
        }
        catch (Exception e)
        {
            Log.w(TAG,"setRecovery sub category exception message = " + e.getMessage());
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - startListAnimation">
    private void startListAnimation(int start, int end)
    {
        // Callers set mListStatus before starting this animation, and onAnimationEnd acts on that
        // state.
        final ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(valueAnimator ->
        {
            final int value = (int) valueAnimator.getAnimatedValue();
            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.mListLayout.getLayoutParams();

            params.height = value;
            this.mListLayout.setLayoutParams(params);
        });

        // When the 200 ms height animation ends, the views are adjusted to the new state.
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // OFFLINE has no case here; that state is laid out by setCategoryListHeight
                // instead.
                switch(ExploreActivity.this.mListStatus)
                {
                    // In SINGLE the list is disabled and scrolled so the tapped guide's row is the
                    // one on screen.
                    case SINGLE:
                        ExploreActivity.this.mListShow.setVisibility(View.VISIBLE);
                        ExploreActivity.this.mExploreList.setEnabled(false);
                        ExploreActivity.this.mExploreList.scrollToPosition(ExploreActivity.this.mListSelectedPosition);
                        break;
                    // Collapsing resets the selected marker to the small pin and clears the
                    // selection and the row highlight.
                    case COLLAPSED:
                        if(ExploreActivity.this.mSelectedGuide != null)
                        {
                            Marker marker = ExploreActivity.this.mSelectedGuide.getMarkerMap();

                            if(marker != null)
                                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));

                            ExploreActivity.this.mSelectedGuide = null;
                            ExploreActivity.this.mExploreListAdapter.notifyDataSetChanged();
                        }
                        ExploreActivity.this.mListShow.setVisibility(View.VISIBLE);
                        break;
                    // Expanding re-enables the list and posts a marker update with arg2 0, which
                    // shows only the rows in view.
                    case EXPANDED:
                        ExploreActivity.this.mListHint.setVisibility(View.VISIBLE);
                        ExploreActivity.this.mExploreList.setEnabled(true);
                        ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_UPDATE_MAP_MARKER);
                        break;
                }
            }
        });
        // 200 ms, the same as the delay between a list refresh and its marker update.
        animator.setDuration(200);
        animator.start();
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - checkPermission">
    private boolean checkPermission()
    {
        // Returns true when the permission is granted or the device is below Android M.
        if(ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean preference;

            try
            {
                preference = Utilities.getBooleanFromSharedPreferences(
                        this.getApplicationContext(), "APP_SETTINGS", "denied_location");
            }
            catch (Exception e)
            {
                Log.w(TAG,"Exception message = " + e.getMessage());
                preference = false;
            }

            // After a recorded denial, DG201 is shown when the system says a rationale should be
            // shown and DG202 otherwise; DG202's right button opens the app settings.
            if(preference)
            {
                // shouldShowRequestPermissionRationale is false when further requests would not
                // show a prompt.
                if(this.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))
                    this.showDialog(Dialog.DIALOG_TYPE.DG201, this.mNoLocationPermissionDialogEvent);
                else
                    this.showDialog(Dialog.DIALOG_TYPE.DG202, this.mDeniedLocationPermissionDialogEvent);
            }
            else
            {
                // First attempt: the system prompt with request code 0, whose result
                // onRequestPermissionsResult records.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }

            // False in all three cases, so callers lock taps and wait.
            return false;
        }

        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - initHandler">
    private void initHandler()
    {
        // Every message runs on the main thread. The handler returns true, so the Handler's own
        // handleMessage is never called.
        this.mHandler = new Handler(msg ->
        {
            switch(msg.what)
            {
                case MESSAGE_GET_LOCATION:
                    // Right after a restore, the restored area and coordinates are used and the
                    // lookup is skipped once.
                    if(isRecovering)
                    {
                        this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
                        isRecovering = false;
                        return true;
                    }

                    Location location = null;

                    // A fix is looked up only with a network; offline, the selected area centre is
                    // used.
                    if(Utilities.isNetworkConnected(this.getApplicationContext()))
                        location = this.getLastKnownLocation();

                    // No fix: the selected area's centre becomes the reference point. A negative
                    // area id matches no area and leaves the coordinates as they were.
                    if(location == null)
                    {
                        for(Area area : this.mAreaList)
                        {
                            if(area.getId() == this.mSelectedAreaId)
                            {
                                this.mLatitude = area.getLatitude();
                                this.mLongitude = area.getLongitude();
                                break;
                            }
                        }

                        this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
                        return true;
                    }

                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();

                    // A fix outside the region checked by isInTaiwan falls back to the selected
                    // area centre.
                    if(!this.mDatabaseMainHelper.isInTaiwan(latitude, longitude))
                    {
                        for(Area area : this.mAreaList)
                        {
                            if(area.getId() == this.mSelectedAreaId)
                            {
                                this.mLatitude = area.getLatitude();
                                this.mLongitude = area.getLongitude();
                                break;
                            }
                        }
                    }
                    else if(LOCATION_NEARBY_ID != this.mSelectedAreaId)
                    {
                        // A fix inside the region, when not in nearby mode, switches the selection
                        // to the nearest area, updating the title and picker; the area centre, not
                        // the fix, becomes the reference point.
                        final int areaId = this.mDatabaseMainHelper.getNearestArea(latitude, longitude);

                        for(Area area : this.mAreaList)
                        {
                            if(area.getId() == areaId)
                            {
                                this.mLatitude = area.getLatitude();
                                this.mLongitude = area.getLongitude();
                                this.mSelectedAreaId = areaId;
                                this.mNavigation.setTitleText(this.mLocationList.get(this.mSelectedAreaId));
                                this.mPicker.setSelectionIndex(this.mSelectedAreaId);
                                break;
                            }
                        }
                    }
                    else
                    {
                        // In nearby mode the exact fix is the reference point.
                        this.mLatitude = latitude;
                        this.mLongitude = longitude;
                        this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
                    }

                    // Every path through the lookup ends with a refresh; the extra one from the
                    // nearby branch is removed when the first runs.
                    this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
                    break;
                // arg1 is the marker mode (MAP_MARK_KEEP_CAMERA or 0) and arg2 the row offset, 0
                // for a new query.
                case MESSAGE_SET_GUIDE_LIST:
                    // Queued duplicate refreshes are removed, so bursts of requests run one query.
                    this.mHandler.removeMessages(MESSAGE_SET_GUIDE_LIST);

                    this.isFinishing = false;

                    // The loading text shows while the map is the main view; it is hidden at the
                    // end of the marker update.
                    if(LIST_STATE.COLLAPSED == this.mListStatus || LIST_STATE.SINGLE == this.mListStatus)
                        this.mTextLoading.setVisibility(View.VISIBLE);

                    // Any refresh hides the search-area button until the next map gesture.
                    if(this.mSearchArea.getVisibility() == View.VISIBLE)
                        this.mSearchArea.setVisibility(View.GONE);

                    this.setCategoryListHeight();
                    // The previous selection is cleared before new rows arrive.
                    this.mSelectedGuide = null;

                    int method;

                    // Keep-camera requests keep their mode; otherwise COLLAPSED shows all markers
                    // and fits the camera, and other states use mode 0, which shows the visible
                    // rows.
                    if(MAP_MARK_KEEP_CAMERA == msg.arg1)
                        method = MAP_MARK_KEEP_CAMERA;
                    else if(LIST_STATE.COLLAPSED == this.mListStatus)
                        method = MAP_MARK_ALL;
                    else
                        method = 0;

                    // Offset 0 starts over: old markers are removed from the map and the list is
                    // cleared in place, because the adapter holds the same object.
                    if(this.mGuideList != null && msg.arg2 == 0)
                    {
                        Marker marker;

                        for(Guide guide : this.mGuideList)
                        {
                            marker = guide.getMarkerMap();

                            if(marker != null)
                                marker.remove();
                        }

                        // Later pages skip this step and are appended below.
                        this.mGuideList.clear();
                    }

                    // The range is the map size last stored by the search-area button or a chain
                    // refresh.
                    List<Guide> guides = this.getGuideList(msg.arg2, msg.arg1, this.mLargerMapEdgeDistance);

                    // A null result leaves the list as it was.
                    if(guides != null)
                    {
                        if(this.mGuideList == null)
                            this.mGuideList = guides;
                        else
                            this.mGuideList.addAll(guides);
                    }

                    // The adapter receives the same list object each time, and setData rebinds
                    // every row.
                    this.mExploreListAdapter.setData(this.mGuideList);

                    Guide guide;
                    Bitmap picture;

                    if(this.mGuideList != null)
                    {
                        // Pictures are requested for the rows on screen that have none and are not
                        // already downloading.
                        for(int i = this.mListVisiblePositionStart; i <= this.mListVisiblePositionEnd; i++)
                        {
                            try
                            {
                                guide = this.mGuideList.get(i);
                                picture = guide.getPicture();

                                if(picture != null || guide.isDownloading())
                                    continue;

                                guide.setPicture(this.getApplicationContext(), guide.getUrl());
                            }
                            catch (Exception e)
                            {
                                // An index outside the list ends the loop quietly.
                                break;
                            }
                        }
                    }

                    // The marker mode goes in arg2 with arg1 0; the 200 ms delay lets the list lay
                    // out first.
                    this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MESSAGE_UPDATE_MAP_MARKER, 0 , method), 200);
                    break;
                // arg2 selects the marker mode: MAP_MARK_ALL, MAP_MARK_KEEP_CAMERA,
                // MAP_MARK_KEEP_CURRENT, or 0 for the visible rows only.
                case MESSAGE_UPDATE_MAP_MARKER:
                    // A queued update is replaced by this one.
                    this.mHandler.removeMessages(MESSAGE_UPDATE_MAP_MARKER);

                    // Offline the map is hidden, so markers are left alone and only the loading
                    // text is hidden.
                    if(LIST_STATE.OFFLINE != this.mListStatus)
                    {
                        if(this.mMap != null)
                        {
                            // The update runs only when the visible range is in order.
                            if(this.mListVisiblePositionStart <= this.mListVisiblePositionEnd)
                            {
                                // Map padding keeps fitted markers out from under the subcategory
                                // row at the top and the sheet at the bottom.
                                switch(this.mListStatus)
                                {
                                    case SINGLE:
                                        this.mMap.setPadding(0, this.mSubcategory.getVisibility() == View.VISIBLE ? this.mSubcategory.getHeight() : 0,
                                                0, this.mListLayoutMinHeight + this.mListLayoutSingleHeight);
                                        break;
                                    case COLLAPSED:
                                        this.mMap.setPadding(0, this.mSubcategory.getVisibility() == View.VISIBLE ? this.mSubcategory.getHeight() : 0,
                                                0, this.mListLayoutMinHeight);
                                        break;
                                    case EXPANDED:
                                        this.mMap.setPadding(0, this.mSubcategory.getVisibility() == View.VISIBLE ? this.mSubcategory.getHeight() : 0,
                                                0, this.mListLayoutMinHeight + this.mListLayoutMaxHeight);
                                        break;
                                }

                                // Keep-current mode changes neither markers nor the camera.
                                if(MAP_MARK_KEEP_CURRENT != msg.arg2)
                                {
                                    final int count = this.mGuideList.size();
                                    Marker marker;

                                    // Both MAP_MARK_ALL and mode 0 move the camera to fit the
                                    // markers they include.
                                    if(MAP_MARK_KEEP_CAMERA != msg.arg2)
                                    {
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                                        for (int i = 0; i < count; i++)
                                        {
                                            try
                                            {
                                                guide = this.mGuideList.get(i);
                                                marker = guide.getMarkerMap();

                                                // Markers are created lazily on first use, with the
                                                // Guide as tag so marker taps can find it.
                                                if (marker == null)
                                                {
                                                    final LatLng latLng = new LatLng(guide.getLatitude(), guide.getLongitude());

                                                    guide.setMarkerMap(this.mMap.addMarker(new MarkerOptions().position(latLng)));
                                                    guide.getMarkerMap().setTag(guide);
                                                }

                                                // All mode shows every marker as a small pin and
                                                // fits all of them.
                                                if(MAP_MARK_ALL == msg.arg2)
                                                {
                                                    guide.getMarkerMap().setVisible(true);
                                                    guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
                                                    builder.include(guide.getMarkerMap().getPosition());
                                                    continue;
                                                }

                                                // Mode 0 shows and fits only the rows on screen and
                                                // hides the rest; the selected guide gets the big
                                                // pin.
                                                if (i >= this.mListVisiblePositionStart
                                                        && i <= this.mListVisiblePositionEnd)
                                                {
                                                    guide.getMarkerMap().setVisible(true);

                                                    if(guide.equals(this.mSelectedGuide))
                                                        guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_big));
                                                    else
                                                        guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));

                                                    builder.include(guide.getMarkerMap().getPosition());
                                                }
                                                else
                                                {
                                                    guide.getMarkerMap().setVisible(false);
                                                }
                                            }
                                            catch(Exception e)
                                            {
                                                Log.w(TAG,"Update map marker exception message = " + e.getMessage());
                                            }
                                        }

                                        // build throws when no marker was included, for example
                                        // with an empty list; the exception is caught and the
                                        // camera stays put.
                                        try
                                        {
                                            LatLngBounds bounds = builder.build();

                                            // 150 px of padding inside the map padding set above.
                                            this.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                                        }
                                        catch(Exception e)
                                        {
                                            Log.w(TAG,"Build LatLngBounds exception message = " + e.getMessage());
                                        }
                                    }
                                    else
                                    {
                                        // Keep-camera mode updates markers without moving the
                                        // camera.
                                        for (int i = 0; i < count; i++)
                                        {
                                            try
                                            {
                                                guide = this.mGuideList.get(i);
                                                marker = guide.getMarkerMap();

                                                if (marker == null)
                                                {
                                                    final LatLng latLng = new LatLng(guide.getLatitude(), guide.getLongitude());

                                                    guide.setMarkerMap(this.mMap.addMarker(new MarkerOptions().position(latLng)));
                                                    guide.getMarkerMap().setTag(guide);
                                                }

                                                // COLLAPSED and SINGLE show every marker; EXPANDED
                                                // shows only rows on screen, as mode 0 does.
                                                switch(this.mListStatus)
                                                {
                                                    case SINGLE:
                                                    case COLLAPSED:
                                                        guide.getMarkerMap().setVisible(true);

                                                        if(guide.equals(this.mSelectedGuide))
                                                            guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_big));
                                                        else
                                                            guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
                                                        break;
                                                    case EXPANDED:
                                                        if (i >= this.mListVisiblePositionStart
                                                                && i <= this.mListVisiblePositionEnd)
                                                        {
                                                            guide.getMarkerMap().setVisible(true);

                                                            if(guide.equals(this.mSelectedGuide))
                                                                guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_big));
                                                            else
                                                                guide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
                                                        }
                                                        else
                                                        {
                                                            guide.getMarkerMap().setVisible(false);
                                                        }
                                                        break;
                                                }
                                            }
                                            catch(Exception e)
                                            {
                                                Log.w(TAG,"Update map marker exception message = " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if(RETRY_LIMIT > this.mLoadMapFailedCount)
                        {
                            // Map not ready: retry the same message after 1 s. With RETRY_LIMIT 3
                            // there are up to 3 retries, after which the count is reset and the
                            // loading text is hidden.
                            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MESSAGE_UPDATE_MAP_MARKER, msg.arg1 , msg.arg2), 1000);
                            this.mLoadMapFailedCount++;
                            break;
                        }

                        // Reached after a successful update or once retries run out; both reset
                        // the retry count.
                        this.mLoadMapFailedCount = 0;
                    }

                    // Skipped when a retry is scheduled, so the loading text stays until the retry
                    // ends.
                    this.mTextLoading.setVisibility(View.GONE);
                    break;
                // Posted only by the camera idle listener when a chain database exists, so mMap
                // and the chain helper are set here.
                case MESSAGE_UPDATE_CHAIN_MARKER:
                    if(this.mChainList != null)
                    {
                        for(Chain chain : this.mChainList)
                        {
                            try
                            {
                                Marker marker = chain.getMarker();

                                if(marker != null)
                                    marker.remove();
                            }
                            catch (Exception e)
                            {
                                Log.w(TAG, "Remove chain marker exception message = " + e.getMessage());
                            }
                        }
                    }

                    // Old chain markers are always removed, but new ones are loaded only above
                    // zoom 16.5.
                    if(16.5f < this.mMap.getCameraPosition().zoom)
                    {
                        // The categories may be replaced after a filter result, but this list
                        // keeps the loaded icons between refreshes.
                        List<Category> categories = this.mChainCategories;
                        VisibleRegion region = this.mMap.getProjection().getVisibleRegion();

                        // The range is the latitude span for a short sheet and the longitude span
                        // when EXPANDED; this also changes the range used by the next guide query.
                        switch(this.mListStatus)
                        {
                            case SINGLE:
                            case COLLAPSED:
                                this.mLargerMapEdgeDistance = Math.abs(region.latLngBounds.northeast.latitude - region.latLngBounds.southwest.latitude);
                                break;
                            case EXPANDED:
                                this.mLargerMapEdgeDistance = Math.abs(region.latLngBounds.southwest.longitude - region.latLngBounds.northeast.longitude);
                                break;
                        }

                        try
                        {
                            // Chains are queried around the camera centre saved at idle.
                            this.mChainList = this.mDatabaseChainHelper.getChains(categories, this.mMapCenterLatitude, this.mMapCenterLongitude, this.mLargerMapEdgeDistance);

                            for(Chain chain : this.mChainList)
                            {
                                final Bitmap bitmap = chain.getIcon();

                                // Chains without an icon bitmap get no marker; they stay in
                                // mChainList, and their removal is skipped because they have no
                                // marker.
                                if(bitmap == null)
                                    continue;

                                final LatLng latLng = new LatLng(chain.getLatitude(), chain.getLongitude());

                                chain.setMarker(this.mMap.addMarker(new MarkerOptions().position(latLng).title(chain.getName()).icon(BitmapDescriptorFactory.fromBitmap(bitmap))));
                            }
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, "Update chain markers exception message = " + e.getMessage());
                        }
                    }
                    break;
                // Rebinds both lists so that new pictures replace the placeholders.
                case MESSAGE_PICTURE_READY:
                    this.mSearchResultAdapter.notifyDataSetChanged();
                    this.mExploreListAdapter.notifyDataSetChanged();
                    break;
                // msg.obj is the search text, posted 500 ms after the last edit.
                case MESSAGE_SEARCH_KEYWORD:
                    this.mHandler.removeMessages(MESSAGE_SEARCH_KEYWORD);

                    String keyword = (String) msg.obj;

                    // Empty text clears the results only when the result list is showing;
                    // otherwise nothing happens.
                    if("".equals(keyword))
                    {
                        if(this.mSearchResultList.getVisibility() != View.VISIBLE)
                            break;

                        this.mSearchResultAdapter.setData(null);
                    }
                    else
                    {
                        // Searches the main database by keyword, with 0 as the second argument.
                        this.mSearchResultAdapter.setData(this.mDatabaseMainHelper.searchGuides(keyword,0));
                    }

                    // Any non-empty search shows the result list.
                    if(this.mSearchResultList.getVisibility() != View.VISIBLE)
                        this.mSearchResultList.setVisibility(View.VISIBLE);
                    break;
                // The 2 s window for a second back press has passed.
                case MESSAGE_CANCEL_FINISHING:
                    this.isFinishing = false;
                    break;
            }

            // Returning true marks every message as handled.
            return true;
        });
    }
    //</editor-fold>

    //<editor-fold desc="Private Function - initView">
    private void initView()
    {
        // Display metrics supply the density for the margin and, below Android P, the language
        // setup.
        final DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Below Android P the language is applied here instead of in attachBaseContext.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            Utilities.initLanguage(this, metrics);

        // 20 dp in pixels: 55 px at density 2.75.
        this.mMarginHeight = (int)(20 * metrics.density);

        this.setContentView(R.layout.activity_explore);

        this.mNavigation = findViewById(R.id.navigation_bar);
        // The title is the picker label for the current area id.
        this.mNavigation.setTitleText(this.mLocationList.get(this.mSelectedAreaId));
        this.mNavigation.setTitleMenuVisible(true);
        this.mNavigation.setLeftButtonResource(R.drawable.icon_search);
        this.mNavigation.setLeftButtonVisible(true);
        this.mNavigation.setRightButtonResource(R.drawable.icon_filter);
        this.mNavigation.setRightButtonVisible(true);
        this.mNavigation.addListener(this.mNavigationBarListener);

        // The map loads asynchronously and onMapReady receives it, so mMap is null until then.
        final MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        map.getMapAsync(this);

        this.mSearchLayout = findViewById(R.id.search_layout);
        // onTouch returns true for every view, so touches on the search panel are consumed and do
        // not reach the map beneath.
        this.mSearchLayout.setOnTouchListener(this);

        this.mEditTextSearch = findViewById(R.id.search_text);
        // Each edit posts a delayed search through afterTextChanged.
        this.mEditTextSearch.addTextChangedListener(this);

        findViewById(R.id.search_close).setOnClickListener(this);
        findViewById(R.id.search_clear).setOnClickListener(this);

        this.mSearchResultAdapter = new SearchResultAdapter();
        this.mSearchResultList = findViewById(R.id.explore_search_list);
        // Search results use a vertical list.
        this.mSearchResultList.setAdapter(this.mSearchResultAdapter);
        this.mSearchResultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        this.mSearchArea = findViewById(R.id.explore_search_area);
        // The search-area button starts hidden and is shown by a map drag gesture.
        this.mSearchArea.setOnClickListener(this);

        // Main categories are fixed for the screen's lifetime; only their selection changes.
        final MainCategoryAdapter mainCategoryAdapter = new MainCategoryAdapter(this.mCategoryList);

        this.mMainCategory = findViewById(R.id.explore_categories);
        this.mMainCategory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.mMainCategory.setAdapter(mainCategoryAdapter);

        this.mSubAdapter = new SubcategoryAdapter();

        this.mSubcategory = findViewById(R.id.explore_sub_categories);
        this.mSubcategory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.mSubcategory.setAdapter(this.mSubAdapter);

        this.mNoNetworkHintLayout = findViewById(R.id.explore_no_network);

        this.mTextLoading = findViewById(R.id.explore_loading);

        this.mListLayout = findViewById(R.id.explore_list_layout);
        // The sheet consumes touches so they do not reach the map; only the pull bar drags it.
        this.mListLayout.setOnTouchListener(this);

        this.mPullBar = findViewById(R.id.explore_list_pull_bar);
        this.mPullBar.setOnTouchListener(this);

        // The pull bar's layout height is the COLLAPSED sheet height.
        this.mListLayoutMinHeight = ((ConstraintLayout.LayoutParams) this.mPullBar.getLayoutParams()).height;
        this.mListHint = findViewById(R.id.explore_list_hint);
        this.setListSortByHintText();
        this.mListShow = findViewById(R.id.explore_show_list);
        this.mListShow.setOnClickListener(this);

        findViewById(R.id.tab_home_layout).setOnClickListener(this);
        // The explore tab gets the touch listener, which consumes taps on it without doing
        // anything, since this screen is already showing.
        findViewById(R.id.tab_explore_layout).setOnTouchListener(this);
        findViewById(R.id.tab_shop_layout).setOnClickListener(this);
        findViewById(R.id.tab_traffic_layout).setOnClickListener(this);
        findViewById(R.id.tab_user_layout).setOnClickListener(this);

        // The explore list adapter has no data until the first refresh.
        this.mExploreListAdapter = new ExploreListAdapter();
        this.mExploreList = findViewById(R.id.explore_list);
        this.mExploreList.setAdapter(this.mExploreListAdapter);
        this.mExploreList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Scrolling tracks the visible rows for picture loading, paging and marker updates.
        this.mExploreList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                switch(newState)
                {
                    // Has stopped scrolling
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Reaching the end of the loaded rows loads the next page; otherwise only
                        // the markers are updated for the new visible range.
                        try
                        {
                            // The next page loads once the last visible row is within 10 of the
                            // end. With 30 rows and row 21 visible, 21 > 20 requests offset 30;
                            // arg1 0 lets the marker mode follow the sheet state. Only an expanded
                            // sheet loads in pages; the other states already hold every row.
                            if(LIST_STATE.EXPANDED == ExploreActivity.this.mListStatus && ExploreActivity.this.mGuideList != null && ExploreActivity.this.mListVisiblePositionEnd > mGuideList.size() - 10)
                            {
                                // arg1 0, arg2 the current row count as the offset.
                                ExploreActivity.this.mHandler.sendMessage(ExploreActivity.this.mHandler.obtainMessage(MESSAGE_SET_GUIDE_LIST,
                                        0, ExploreActivity.this.mGuideList.size()));
                            }
                            else
                            {
                                // A plain marker update with arg2 0 shows only the rows now on
                                // screen.
                                ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_UPDATE_MAP_MARKER);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG,"onScrollStateChanged to send handler message exception message = " + e.getMessage());
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy)
            {
                Guide guide;
                Bitmap picture;

                // Both positions are -1 when the list has no rows.
                mListVisiblePositionStart = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                mListVisiblePositionEnd = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Pictures start downloading for newly visible rows without a picture.
                if(mGuideList != null)
                {
                    for(int i = mListVisiblePositionStart; i <= mListVisiblePositionEnd; i++)
                    {
                        try
                        {
                            guide = mGuideList.get(i);
                            picture = guide.getPicture();

                            if(picture != null || guide.isDownloading())
                                continue;

                            guide.setPicture(getApplicationContext(), guide.getUrl());
                        }
                        catch (Exception e)
                        {
                            // An index outside the list, such as -1, ends the loop.
                            return;
                        }
                    }
                }
            }
        });

        // The picker lists mLocationList; its selection index is an area id, not a position.
        this.mPicker = findViewById(R.id.explore_location_picker);
        this.mPicker.setData(this.mLocationList);
        // Starts at the area chosen in onCreate.
        this.mPicker.setSelectionIndex(this.mSelectedAreaId);
        this.mPicker.registerListener(this.mPickerListener);
    }
    //</editor-fold>

    // <editor-fold desc="Public Override Function - OnClickListener">
    @Override
    public void onClick(View v)
    {
        // Search close runs on into search clear on purpose.
        switch (v.getId())
        {
            // The show-list button expands the sheet from its current height to the maximum.
            case R.id.explore_show_list:
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.mListLayout.getLayoutParams();

                this.mListStatus = LIST_STATE.EXPANDED;
                this.mListShow.setVisibility(View.GONE);
                // onAnimationEnd re-enables the list and shows only the visible rows' markers.
                startListAnimation(params.height, this.mListLayoutMaxHeight);
                this.isFinishing = false;
                break;
            // Searches the visible map area. The range is a share of the visible span: for
            // example, a latitude span of 0.04° gives 0.022 when collapsed, and a longitude span
            // of 0.05° gives 0.015 when expanded.
            case R.id.explore_search_area:
                if(this.mMap != null)
                {
                    final VisibleRegion region = this.mMap.getProjection().getVisibleRegion();

                    switch (this.mListStatus)
                    {
                        // SINGLE first animates to COLLAPSED and then runs on to use the COLLAPSED
                        // range.
                        case SINGLE:
                            ConstraintLayout.LayoutParams single = (ConstraintLayout.LayoutParams) this.mListLayout.getLayoutParams();

                            this.mListStatus = LIST_STATE.COLLAPSED;
                            startListAnimation(single.height, this.mListLayoutMinHeight);
                        // The 0.55 factor applies to the latitude span.
                        case COLLAPSED:
                            this.mLargerMapEdgeDistance = Math.abs(region.latLngBounds.northeast.latitude - region.latLngBounds.southwest.latitude) * 0.55;
                            break;
                        case EXPANDED:
                            // The 0.3 factor applies to the longitude span.
                            this.mLargerMapEdgeDistance = Math.abs(region.latLngBounds.southwest.longitude - region.latLngBounds.northeast.longitude) * 0.3;
                            break;
                        // OFFLINE gives range 0.0; the button is only shown by a map gesture, and
                        // the map is hidden offline.
                        default:
                            this.mLargerMapEdgeDistance = 0.0;
                            break;
                    }

                    // arg1 MAP_MARK_KEEP_CAMERA keeps the camera and arg2 0 starts a new list; the
                    // message runs after this click returns, so the area id set below is already
                    // in place.
                    this.mHandler.sendMessage(this.mHandler.obtainMessage(MESSAGE_SET_GUIDE_LIST, MAP_MARK_KEEP_CAMERA, 0));

                    this.mNavigation.setTitleText(R.string.explore_title);
                    v.setVisibility(View.GONE);

                    // Makes getGuideList query by the map centre; onPause saves this sentinel as
                    // the area.
                    this.mSelectedAreaId = LOCATION_EXPLORE_ID;
                }
                break;
            // Tab taps close this screen with a result code for the caller and no animation.
            case R.id.tab_home_layout:
                this.setResult(2708);
                this.finish();
                overridePendingTransition(0, 0);
                break;
            // Closing hides the keyboard and the results, then runs on into clear, which empties
            // the text.
            case R.id.search_close:
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(this.mEditTextSearch.getWindowToken(), 0);
                this.mSearchLayout.setVisibility(View.GONE);
                this.mSearchResultList.setVisibility(View.GONE);
                this.mSearchResultAdapter.setData(null);
                this.isFinishing = false;
            // Clearing the text triggers afterTextChanged; once closed, the search panel is hidden
            // and no search is posted.
            case R.id.search_clear:
                this.mEditTextSearch.setText("");
                this.isFinishing = false;
                break;
            case R.id.tab_shop_layout:
                this.setResult(2710);
                this.finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.tab_traffic_layout:
                this.setResult(2711);
                this.finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.tab_user_layout:
                this.setResult(2712);
                this.finish();
                overridePendingTransition(0, 0);
                break;
        }
    }
    // </editor-fold>

    // <editor-fold desc="Public Override Function - OnTouchListener">
    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        // Only the pull bar drags the sheet; every touch on a registered view is consumed.
        if(R.id.explore_list_pull_bar == v.getId())
        {
            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.mListLayout.getLayoutParams();
            int height;

            switch(event.getAction())
            {
                // Records the start point and height unless offline.
                case MotionEvent.ACTION_DOWN:
                    if(LIST_STATE.OFFLINE != this.mListStatus)
                    {
                        this.mFirstPosition = event.getRawY();
                        this.mListLayoutHeight = params.height;
                    }
                    break;
                // The height grows as the finger moves up: starting at 300 px with the finger down
                // at Y 1500, a move to Y 1300 gives 500 px.
                case MotionEvent.ACTION_MOVE:
                    if(LIST_STATE.OFFLINE == this.mListStatus)
                        break;

                    height = this.mListLayoutHeight + (int)(this.mFirstPosition - event.getRawY());

                    // Movements that would leave the range from the minimum to the maximum height
                    // are ignored, so the sheet stops at the last valid height.
                    if(height > this.mListLayoutMaxHeight || height < this.mListLayoutMinHeight)
                        return true;

                    params.height = height;

                    this.mListLayout.setLayoutParams(params);
                    break;
                // On release the sheet snaps to a state; OFFLINE has no case and does nothing.
                case MotionEvent.ACTION_UP:
                    switch(this.mListStatus)
                    {
                        // From SINGLE, release below one row's height collapses; otherwise the
                        // sheet expands.
                        case SINGLE:
                            if(params.height < this.mListLayoutSingleHeight)
                            {
                                this.mListStatus = LIST_STATE.COLLAPSED;
                                startListAnimation(params.height, this.mListLayoutMinHeight);
                            }
                            else
                            {
                                this.mListStatus = LIST_STATE.EXPANDED;
                                this.mListShow.setVisibility(View.GONE);
                                startListAnimation(params.height, this.mListLayoutMaxHeight);
                            }
                            break;
                        // From COLLAPSED, release below 30 % of the maximum snaps back down. With
                        // a 994 px maximum, 250 px snaps back and 400 px expands.
                        case COLLAPSED:
                            // 30 % of 994 px is 298.2 px.
                            if(params.height < this.mListLayoutMaxHeight * 0.3)
                            {
                                startListAnimation(params.height, this.mListLayoutMinHeight);
                            }
                            else
                            {
                                this.mListStatus = LIST_STATE.EXPANDED;
                                this.mListShow.setVisibility(View.GONE);
                                startListAnimation(params.height, this.mListLayoutMaxHeight);
                            }
                            break;
                        // From EXPANDED, release below 80 % of the maximum collapses. With a 994
                        // px maximum, 780 px collapses and 900 px stays expanded.
                        case EXPANDED:
                            if(params.height < this.mListLayoutMaxHeight * 0.8)
                            {
                                this.mListStatus = LIST_STATE.COLLAPSED;
                                this.mListHint.setVisibility(View.GONE);
                                startListAnimation(params.height, this.mListLayoutMinHeight);
                            }
                            else
                            {
                                startListAnimation(params.height, this.mListLayoutMaxHeight);
                            }
                            break;
                    }
                    break;
            }

            // Redraws the sheet after the height change.
            this.mListLayout.invalidate();
        }
        // Returning true consumes touches on every view this listener is attached to.
        return true;
    }
    // </editor-fold>

    // <editor-fold desc="Public Override Function - OnMapReadyCallback">
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Stores the map for the handler and click code, which check for null before this runs.
        this.mMap = googleMap;

        // Without a loaded location the camera starts on the selected area's centre at zoom 10; a
        // negative area id matches no area and keeps the current coordinates.
        if(!this.isLoadedLocation)
        {
            for (Area area : this.mAreaList)
            {
                if (area.getId() == this.mSelectedAreaId)
                {
                    this.mLatitude = area.getLatitude();
                    this.mLongitude = area.getLongitude();
                    break;
                }
            }

            // moveCamera jumps without animation.
            this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.mLatitude, this.mLongitude), 10));
        }

        // Each time the camera settles, the padding is refreshed, the centre is saved and a chain
        // refresh is scheduled.
        this.mMap.setOnCameraIdleListener(() ->
        {
            // The same padding rules as the marker update, so later camera fits use the current
            // sheet height.
            switch(this.mListStatus)
            {
                case SINGLE:
                    this.mMap.setPadding(0, this.mSubcategory.getVisibility() == View.VISIBLE ? this.mSubcategory.getHeight() : 0,
                            0, this.mListLayoutMinHeight + this.mListLayoutSingleHeight);
                    break;
                case COLLAPSED:
                    this.mMap.setPadding(0, this.mSubcategory.getVisibility() == View.VISIBLE ? this.mSubcategory.getHeight() : 0,
                            0, this.mListLayoutMinHeight);
                    break;
                case EXPANDED:
                    this.mMap.setPadding(0, this.mSubcategory.getVisibility() == View.VISIBLE ? this.mSubcategory.getHeight() : 0,
                            0, this.mListLayoutMinHeight + this.mListLayoutMaxHeight);
                    break;
            }

            // This centre is used by keep-camera guide queries and chain queries.
            this.mMapCenterLatitude = this.mMap.getCameraPosition().target.latitude;
            this.mMapCenterLongitude = this.mMap.getCameraPosition().target.longitude;

            // Chain refresh is delayed 500 ms and replaces any queued one, so a series of camera
            // moves leads to one chain query.
            if(this.mDatabaseChainHelper != null)
            {
                this.mHandler.removeMessages(MESSAGE_UPDATE_CHAIN_MARKER);
                this.mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_CHAIN_MARKER, 500);
            }

            // Moving the map cancels a pending double-back exit.
            this.isFinishing = false;
        });

        // Only user drags show the search-area button; camera moves from code do not.
        this.mMap.setOnCameraMoveStartedListener(reason ->
        {
            switch(reason)
            {
                // Already visible: no constraint change is needed.
                case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:
                    if(this.mSearchArea.getVisibility() == View.VISIBLE)
                        break;

                    this.mSearchArea.setVisibility(View.VISIBLE);

                    // The button is placed below the subcategory row when that row is visible,
                    // otherwise at the top of the map, with a 20 dp margin.
                    ConstraintLayout layout = findViewById(R.id.explore_layout);
                    ConstraintSet constraintSet = new ConstraintSet();

                    constraintSet.clone(layout);

                    // The constraint is set on each show because the subcategory row may have
                    // appeared or disappeared since.
                    if(this.mSubcategory.getVisibility() == View.VISIBLE)
                        constraintSet.connect(R.id.explore_search_area, ConstraintSet.TOP, R.id.explore_sub_categories, ConstraintSet.BOTTOM, this.mMarginHeight);
                    else
                        constraintSet.connect(R.id.explore_search_area, ConstraintSet.TOP, R.id.map, ConstraintSet.TOP, this.mMarginHeight);

                    constraintSet.applyTo(layout);
                    break;
            }
        });

        // Returning true stops the map's default marker-tap behaviour.
        this.mMap.setOnMarkerClickListener(marker ->
        {
            ConstraintLayout.LayoutParams params;
            int i;
            int count;

            // Chain markers have no tag and only open their title window.
            if(marker.getTag() == null)
            {
                marker.showInfoWindow();
                return true;
            }

            // The tapped guide marker becomes the big pin even when it was already selected.
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_big));

            // A new selection finds the guide's list index, rebinds the rows and resets the
            // previous marker to the small pin.
            if(!marker.getTag().equals(this.mSelectedGuide))
            {
                count = this.mGuideList.size();

                for(i = 0; i < count; i++)
                {
                    if(this.mGuideList.get(i).equals(marker.getTag()))
                    {
                        this.mExploreListAdapter.notifyDataSetChanged();
                        this.mListSelectedPosition = i;
                        break;
                    }
                }

                // The old selection's marker is reset before the new guide is stored.
                if(this.mSelectedGuide != null)
                    this.mSelectedGuide.getMarkerMap().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));

                this.mSelectedGuide = (Guide)marker.getTag();
            }

            // SINGLE just scrolls to the row; COLLAPSED grows to one row; EXPANDED keeps its
            // height and the row highlight changes.
            switch(this.mListStatus)
            {
                case SINGLE:
                    this.mExploreList.scrollToPosition(this.mListSelectedPosition);
                    break;
                // Target height is the pull bar plus one row; the scroll to the row happens when
                // the animation ends.
                case COLLAPSED:
                    params = (ConstraintLayout.LayoutParams) this.mListLayout.getLayoutParams();
                    this.mListStatus = LIST_STATE.SINGLE;
                    startListAnimation(params.height, this.mListLayoutMinHeight + this.mListLayoutSingleHeight);
                    break;
            }

            return true;
        });
    }
    // </editor-fold>

    // <editor-fold desc="Public Override Function - TextWatcher">
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each edit cancels the pending search so that only the last text, 500 ms after typing
        // stops, is searched.
        this.mHandler.removeMessages(MESSAGE_SEARCH_KEYWORD);

        // Edits while the search panel is hidden, such as the clear on close, post no search.
        if(this.mSearchLayout.getVisibility() == View.VISIBLE)
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MESSAGE_SEARCH_KEYWORD, s.toString()), 500);
    }
    // </editor-fold>

    // <editor-fold desc="Private Section">
    private double mLatitude;
    /**
     * With mLatitude above: the reference point for distances and queries, either an area centre
     * or a device fix.
     */
    private double mLongitude;
    /**
     * Null until onMapReady; code that uses it checks for null or runs only after the map exists.
     */
    private GoogleMap mMap = null;

    // <editor-fold desc="Private Function - overrideNavigationBarListener">
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener()
    {
        // The left button opens the search panel and shows the keyboard on the text field.
        @Override
        public void onLeftPressed()
        {
            // The panel consumes touches until it is closed with the close button.
            ExploreActivity.this.mSearchLayout.setVisibility(View.VISIBLE);
            ExploreActivity.this.mEditTextSearch.requestFocus();
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .showSoftInput(ExploreActivity.this.mEditTextSearch, 0);
        }

        // The right button opens the filter screen, which returns through onActivityResult with
        // REQUEST_FILTER_ACTIVITY.
        @Override
        public void onRightPressed()
        {
            // Ignored while another screen or dialog holds the lock.
            if(actLock)
                return;

            actLock = true;

            final Intent intent = new Intent(ExploreActivity.this, FilterActivity.class);
            startActivityForResult(intent, REQUEST_FILTER_ACTIVITY);
            overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
        }

        // The title menu opens the area picker; back or a picker callback closes it and unlocks.
        @Override
        public void onMenuPressed()
        {
            // Locked while the picker is open.
            actLock = true;
            ExploreActivity.this.mPicker.setVisibility(View.VISIBLE);
        }
    };
    // </editor-fold>

    private Picker.OnPickerListener mPickerListener = new Picker.OnPickerListener()
    {
        // index is an area id or sentinel, because the picker is keyed the same way as
        // mLocationList.
        @Override
        public void onSelected(int index)
        {
            // Choosing the current area only closes the picker.
            if(index != ExploreActivity.this.mSelectedAreaId)
            {
                ExploreActivity.this.mSelectedAreaId = index;
                ExploreActivity.this.mNavigation.setTitleText(ExploreActivity.this.mLocationList.get(ExploreActivity.this.mSelectedAreaId));

                if(LIST_STATE.SINGLE == ExploreActivity.this.mListStatus)
                {
                    ExploreActivity.this.mListStatus = LIST_STATE.COLLAPSED;
                    ExploreActivity.this.mSelectedGuide = null;
                }

                // Nearby needs a fresh location first, and the location handler posts the refresh;
                // other areas refresh at once.
                if(LOCATION_NEARBY_ID == ExploreActivity.this.mSelectedAreaId)
                    ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
                else
                    ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_SET_GUIDE_LIST);
            }
            // Every selection closes the picker and unlocks taps.
            ExploreActivity.this.mPicker.setVisibility(View.GONE);
            ExploreActivity.this.actLock = false;
        }

        // Closing without a choice puts the picker back on the current area.
        @Override
        public void onClosed()
        {
            ExploreActivity.this.mPicker.setVisibility(View.GONE);
            ExploreActivity.this.mPicker.setSelectionIndex(ExploreActivity.this.mSelectedAreaId);
            ExploreActivity.this.actLock = false;
        }
    };

    // <editor-fold desc="Private Function - overrideUnknownErrorDialogListener">
    private Dialog.DialogEvent mUnknownErrorDialogEvent = new Dialog.DialogEvent()
    {
        // The left button of the setup error dialog closes the screen with result 2706.
        @Override
        public void LeftButtonClick()
        {
            ExploreActivity.this.setResult(2706);
            ExploreActivity.this.finish();
            overridePendingTransition(0, 0);
        }

        // The right button of the error dialog does nothing.
        @Override
        public void RightButtonClick()
        {

        }
    };
    // </editor-fold>

    // <editor-fold desc="Private Function - overrideLocationDisableDialogListener">
    private Dialog.DialogEvent mLocationDisabledDialogEvent = new Dialog.DialogEvent()
    {
        // Left button: stop checking GPS and permission for now, then look up again, which skips
        // the checks and refreshes the list.
        @Override
        public void LeftButtonClick()
        {
            // Manager.isLaterCheckingPermission is a static flag read by onResume and
            // getLastKnownLocation.
            Manager.isLaterCheckingPermission = true;
            ExploreActivity.this.actLock = false;
            ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
        }

        // Right button: opens the system location settings; onResume checks again on return.
        @Override
        public void RightButtonClick()
        {
            ExploreActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            ExploreActivity.this.overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
        }
    };
    // </editor-fold>

    // <editor-fold desc="Private Function - overrideNoLocationPermissionDialogListener">
    private Dialog.DialogEvent mNoLocationPermissionDialogEvent = new Dialog.DialogEvent()
    {
        // The ask-later button behaves like the one in the GPS dialog.
        @Override
        public void LeftButtonClick()
        {
            Manager.isLaterCheckingPermission = true;
            ExploreActivity.this.actLock = false;
            ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
        }

        // Requests the permission again; the result is handled in onRequestPermissionsResult.
        @Override
        public void RightButtonClick()
        {
            ActivityCompat.requestPermissions(ExploreActivity.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    };
    // </editor-fold>

    // <editor-fold desc="Private Function - overrideDeniedLocationPermissionDialogListener">
    private Dialog.DialogEvent mDeniedLocationPermissionDialogEvent = new Dialog.DialogEvent()
    {
        // The ask-later button behaves like the one in the GPS dialog.
        @Override
        public void LeftButtonClick()
        {
            Manager.isLaterCheckingPermission = true;
            ExploreActivity.this.actLock = false;
            ExploreActivity.this.mHandler.sendEmptyMessage(MESSAGE_GET_LOCATION);
        }

        // Opens this app's system settings page, where the permission can be granted by hand;
        // onResume checks again on return.
        @Override
        public void RightButtonClick()
        {
            final Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ExploreActivity.this.getPackageName(), null));

            ExploreActivity.this.startActivity(settings);
            ExploreActivity.this.overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
        }
    };
    // </editor-fold>
    // </editor-fold>
}
