/*
 * Lets the user choose an explore sort order (1 for the popularity button, 2 for the distance
 * button) and choose which categories show on the map. Nothing is written to preferences until the
 * right navigation button is pressed. onCreate loads the categories from the service's "chain"
 * database entry and the stored sort value, then initView builds the navigation bar, the sort
 * buttons and a RecyclerView list. Checkbox clicks in FilterAdapter change the Category objects in
 * mFilterList directly. onRightPressed compares each change with its stored preference, writes
 * only the differences and returns RESULT_OK. The back key and the left button finish without
 * writing anything, and actLock lets only one finish path run.
 */
package jp.co.valrarel.digtaiwan.face.explore;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Category;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;

public class FilterActivity extends Activity implements View.OnClickListener {


    /**
     * Log Tag
     */
    private final String TAG = "Explore Filter";


    private Button mButtonPopularity;

    private Button mButtonDistance;

    /**
     * Unsaved sort choice: 1 means popularity and 2 means distance. It goes to "explore_filter"
     * only in onRightPressed.
     */
    private int mSortBy;

    /**
     * Stays null when the service has no database map, the map is empty, or it has no "chain"
     * entry; initView then hides the whole "show on map" section.
     */
    private List<Category> mFilterList = null;


    /**
     * variable for finish act
     */
    private boolean actLock = false;


    /**
     * On Android P and later the language context is applied here, before the base context is
     * attached. If initLanguage returns null, the plain context is used. Older versions set the
     * language in initView instead.
     */
    @Override
    protected void attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context languageContext = Utilities.initLanguage(context);
            if (languageContext != null) {
                super.attachBaseContext(new ContextWrapper(languageContext));
            } else {
                super.attachBaseContext(context);
            }
        } else {
            super.attachBaseContext(context);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HashMap<String, Database> map = DigService.getDBInfo();
        if (null != map && 0 < map.size()) {
            Database db = map.get("chain");
            if (null != db) {
                mFilterList = db.getDB(getApplicationContext()).getFilterCategories();
            }
        }

        // If reading the stored sort value throws, it falls back to 1 and stores 1, so a later
        // read in onRightPressed finds a value.
        try {
            mSortBy = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "explore_filter");
        } catch (Exception e) {
            mSortBy = 1;
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "explore_filter", mSortBy);
        }

        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // If the background service has stopped, finishes with result code 2705 and no animation.
        // The return skips the recovery update below.
        if (!DigService.isRunning()) {
            // kill myself
            this.setResult(2705);
            this.finish();
            overridePendingTransition(0, 0);
            return;
        }

        int recovery = 0;
        try {
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch (Exception e) {
            Log.w(TAG, "Exception message = "+e.getMessage());
        }
        // Keeps the "recovery" preference at 10. A failed read leaves recovery at 0, so the value
        // is written in that case too.
        if (10 != recovery) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 10);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Back closes the screen with the same slide-out as the left button and discards the unsaved
     * sort choice. Repeat presses are swallowed once actLock is set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter_sort_by_popularity:
                // Repaints only when the choice actually changes; the value stays in memory until
                // confirmed.
                if (1 != mSortBy) {
                    mSortBy = 1;
                    setSortBy(mSortBy);
                }
                break;

            case R.id.filter_sort_by_distance:
                if (2 != mSortBy) {
                    mSortBy = 2;
                    setSortBy(mSortBy);
                }
                break;

        }

    }


    /**
     * Navigation Bar Events listener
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


        // Confirm path: saves the sort order and each changed category flag, then returns
        // RESULT_OK to the caller.
        @Override
        public void onRightPressed() {
            if (actLock) {
                return;
            }
            actLock = true;

            try {
                // Writes only when the stored value differs. If the read throws, the catch skips
                // the write entirely, so the new sort choice is not saved.
                int sortBy = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "explore_filter");
                if (mSortBy != sortBy) {
                    Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "explore_filter", mSortBy);
                }
            } catch (Exception e) {
                Log.w(TAG, "Save sort by settings exception message = "+e.getMessage());
            }

            if (null != mFilterList) {
                for (Category c : mFilterList) {
                    // A category whose flag cannot be read counts as enabled. For example, if
                    // category 5 is unchecked and its read throws, then true differs from false
                    // and "filter5" is written as false; a checked one is left unwritten.
                    boolean enabled = true;
                    try {
                        enabled = Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_FILTER", "filter" + c.getId());
                    } catch (Exception e) {
                        Log.w(TAG, "Read filter enabled setting exception message = "+e.getMessage());
                    }
                    if (c.isEnabled() != enabled) {
                        Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_FILTER", "filter" + c.getId(), c.isEnabled());
                    }
                }
            }

            setResult(RESULT_OK);

            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }


        @Override
        public void onMenuPressed() {
        }

    };


    private void initView() {

        // Older versions get their language set here from the display metrics. It must run before
        // setContentView so the layout is inflated after the language setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utilities.initLanguage(this, dm);
        }

        setContentView(R.layout.activity_filter);

        NavigationBar nb = findViewById(R.id.navigation_bar);
        nb.setTitleText(R.string.filter_title);

        nb.setLeftButtonResource(R.drawable.icon_close);
        nb.setLeftButtonVisible(true);
        nb.setRightButtonResource(R.drawable.icon_check);
        nb.setRightButtonVisible(true);

        nb.addListener(mNavigationBarListener);


        mButtonPopularity = findViewById(R.id.filter_sort_by_popularity);
        mButtonPopularity.setOnClickListener(this);
        mButtonDistance = findViewById(R.id.filter_sort_by_distance);
        mButtonDistance.setOnClickListener(this);
        // Must run after both buttons are found, since setSortBy styles them. It shows the value
        // loaded in onCreate.
        setSortBy(mSortBy);

        RecyclerView listView = findViewById(R.id.filter_show_on_map_list);
        // Without categories, both the section title and the list are hidden rather than showing
        // an empty list.
        if (null != mFilterList) {
            FilterAdapter adapter = new FilterAdapter(mFilterList);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            listView.setAdapter(adapter);
            listView.setLayoutManager(linearLayoutManager);
        } else {
            findViewById(R.id.filter_show_on_map_title).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }


    /**
     * Highlights the selected button with the filled background and white text, and gives the
     * other the outline style with orange text. Values other than 1 or 2 leave both buttons
     * unchanged.
     */
    private void setSortBy(int sortBy) {
        switch (sortBy) {
            case 1:
                mButtonPopularity.setBackgroundResource(R.drawable.bg_rounded_left_corners_orange_selected);
                mButtonPopularity.setTextColor(getColor(R.color.wt01));
                mButtonDistance.setBackgroundResource(R.drawable.bg_rounded_right_corners_orange);
                mButtonDistance.setTextColor(getColor(R.color.or01));
                break;

            case 2:
                mButtonPopularity.setBackgroundResource(R.drawable.bg_rounded_left_corners_orange);
                mButtonPopularity.setTextColor(getColor(R.color.or01));
                mButtonDistance.setBackgroundResource(R.drawable.bg_rounded_right_corners_orange_selected);
                mButtonDistance.setTextColor(getColor(R.color.wt01));
                break;

        }
    }


    /**
     * Class for show category titles in show marker on map section
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {

        private List<Category> mData;

        /**
         * Keeps the same list reference as mFilterList, so checkbox changes are seen by
         * onRightPressed without copying.
         */
        FilterAdapter(List<Category> data) {
            mData = data;
        }


        @Override
        public FilterHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_filter, viewGroup, false);
            return new FilterHolder(view);
        }


        @Override
        public void onBindViewHolder(FilterHolder holder, int pos) {
            Category item = mData.get(pos);

            holder.text.setText(item.getName());
            // Restores the check state from the model, because recycled holders still carry the
            // state of the item they showed before.
            holder.check.setChecked(item.isEnabled());
            // The tag points the shared holder at its current item, so the listener below updates
            // the Category now bound, not an earlier one.
            holder.check.setTag(item);
            // A click listener is used rather than a checked-change listener, so the setChecked
            // call above does not fire it while binding.
            holder.check.setOnClickListener((View v) -> {
                Category tag = (Category) v.getTag();
                tag.setEnabled(((CheckBox) v).isChecked());
            });
        }


        @Override
        public int getItemCount() {
            return mData.size();
        }


        /**
         * inner Class Holder for recycler view
         */
        class FilterHolder extends RecyclerView.ViewHolder {

            private TextView text;
            private CheckBox check;

            /**
             * Looks up the two child views once per holder so binding does not search the layout
             * again.
             */
            FilterHolder(ConstraintLayout view) {
                super(view);
                text = view.findViewById(R.id.filter_item_text);
                check = view.findViewById(R.id.filter_item_switch);
            }

        }

    }


}
