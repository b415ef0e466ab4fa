/*
 * Shows a scrollable list of the currencies returned by DigService, marks the row whose code
 * equals mCheckedCode, and hands the tapped code back to the caller as a RESULT_OK extra. The
 * starting selection comes from the launching intent, or, when its recovery extra is 8, from the
 * "APP_RECOVERY" shared preferences that onPause writes. A row tap updates mCheckedCode, redraws
 * the list and posts a message; the handler then sets the result and finishes. The actLock flag
 * lets only the first of back key, navigation-bar back or row tap take effect.
 */
package jp.co.valrarel.digtaiwan.face.home;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Currency;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;

public class CurrencyListActivity extends Activity {

    private final String TAG = "Currency Exchange";
    /**
     * Key under the "APP_RECOVERY" preferences where onPause saves the current selection and
     * setRecovery reads it back.
     */
    private final String APP_RECOVERY_CURRENCY_LIST_CODE = "currency_list_code";
    private final int MESSAGE_SET_CURRENCY = 0x901;

    private Handler mHandler;
    /**
     * Starts empty, so no row is checked unless the intent or the saved preferences supply a code.
     */
    private String mCheckedCode = "";
    private ArrayList<Currency> mCurrencyInfo;
    /**
     * Set by the first back, navigation or row action and never cleared, so any later action is
     * ignored while the activity finishes.
     */
    private boolean actLock = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context;
        // From API 28 the language is applied by wrapping the base context; if initLanguage
        // returns null the plain base context is used. Older versions apply it in initView
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context = Utilities.initLanguage(newBase);
            if (context != null) {
                super.attachBaseContext(new ContextWrapper(context));
                return;
            }
        }

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrencyInfo = DigService.getCurrencies();

        // finish() only schedules closing, so the rest of onCreate still runs.
        if (mCurrencyInfo == null || mCurrencyInfo.size() == 0) {
            finish();
        }

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            final int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
            // A recovery value of 8 restores the selection from preferences instead of reading the
            // code extra.
            if (8 == recovery) {
                setRecovery();
            } else {
                mCheckedCode = bundle.getString("com.cctips.digtaiwan.extra.CODE", "");
            }
        }

        initView();
        initHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the service has stopped, the activity closes with result code 2705 and no animation,
        // skipping the recovery flag write below.
        if(!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        int recovery = 0;
        try {
            // If reading throws, recovery stays 0, which differs from 8, so the flag is written
            // anyway.
            recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }

        // Writes only when the stored flag differs from 8, avoiding a needless preference write on
        // every resume.
        if(8 != recovery) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 8);
        }
    }

    @Override
    protected void onPause() {
        String code = "";
        try {
            // If reading throws, code stays "" and is then compared like any stored value.
            code = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_LIST_CODE);
        } catch (Exception e) {
            Log.w(TAG, "Exception message = " + e.getMessage());
        }
        // A null stored value is replaced with "" even when a code is selected, so the selection
        // is only saved on the next pause. For example, stored "" and a tapped code X saves X,
        // while stored X and selection X writes nothing.
        if(code == null) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_LIST_CODE, "");
        } else if(!code.equals(mCheckedCode)) {
            Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_LIST_CODE, mCheckedCode);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is consumed even when locked, so the system does not finish the
            // activity a second time.
            if (actLock) return true;
            actLock = true;
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * init current view
     */
    private void initView() {

        // Before API 28 the language is applied here from the display metrics, before the layout
        // is inflated, so the layout's strings use it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utilities.initLanguage(this, dm);
        }

        setContentView(R.layout.activity_currency_list);

        final NavigationBar navBar = findViewById(R.id.navigation_bar);
        navBar.setTitleText(R.string.change_currency_title);
        navBar.setLeftButtonResource(R.drawable.icon_back);
        navBar.setLeftButtonVisible(true);
        navBar.addListener(mNavigationBarListener);

        // The adapter uses the same list object that onCreate fetched.
        final CurrencyAdapter adapter = new CurrencyAdapter(mCurrencyInfo);
        final LinearLayoutManager manager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        final RecyclerView list = findViewById(R.id.currency_list);
        list.setAdapter(adapter);
        list.setLayoutManager(manager);
    }

    /**
     * listener of navigation bar
     */
    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onLeftPressed() {
            // Shares actLock with the back key and row taps, so pressing back during a row
            // selection does nothing.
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
     * init current handler
     */
    private void initHandler() {
        // Created in onCreate on the main thread, so the callback runs on the main looper after
        // the click listener has returned.
        mHandler = new Handler(msg -> {
            switch (msg.what) {
                case MESSAGE_SET_CURRENCY:
                    final Intent intent = new Intent();
                    // The result carries the code the row listener stored just before sending this
                    // message.
                    intent.putExtra("com.cctips.digtaiwan.extra.CODE", mCheckedCode);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    /**
     * set RECOVERY Data
     */
    private void setRecovery() {
        // Stays "" if reading the preference throws; this runs from onCreate before initView, so
        // the list is bound with the restored code.
        String code = "";
        try {
            code = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_CURRENCY_LIST_CODE);
        } catch (Exception e) {
            Log.w(TAG, "setRecovery exception message = " + e.getMessage());
        }

        mCheckedCode = code;
    }

    /**
     * currency adapter
     */
    private class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.CurrencyHolder> {

        private List<Currency> mData;

        class CurrencyHolder extends RecyclerView.ViewHolder {

            private ConstraintLayout view;
            private ImageView flag;
            private ImageView check;
            private TextView display;
            private TextView area;

            CurrencyHolder(ConstraintLayout itemView) {
                super(itemView);
                view = itemView;
                flag = view.findViewById(R.id.currency_flag);
                check = view.findViewById(R.id.currency_check);
                display = view.findViewById(R.id.currency_display);
                area = view.findViewById(R.id.currency_area);
            }
        }

        /**
         * Keeps the list reference without copying, so getItemCount and binding read the
         * activity's list directly.
         */
        CurrencyAdapter(List<Currency> data) {
            mData = data;
        }

        @Override
        public CurrencyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_currency, parent, false);
            return new CurrencyHolder(view);
        }

        @Override
        public void onBindViewHolder(CurrencyHolder holder, int position) {
            final Currency data = mData.get(position);
            final Bitmap flag = data.getIcon();
            if(flag != null) {
                holder.flag.setImageBitmap(flag);
            }

            // Both texts come from format strings in resources, filled with the currency's display
            // value and its name.
            holder.display.setText(String.format(getString(R.string.change_currency_display_text), data.getDisplay()));

            holder.area.setText(String.format(getString(R.string.change_currency_area_text), data.getName()));

            // The else branch resets the check mark and background because recycled holders may
            // still show a previous row's selected state.
            if(mCheckedCode.equals(data.getCode())) {
                holder.check.setVisibility(View.VISIBLE);
                holder.view.setBackgroundResource(R.drawable.bg_gray_underline_list);
            } else {
                holder.check.setVisibility(View.GONE);
                holder.view.setBackgroundResource(R.drawable.bg_underline_list);
            }

            // The tag holds this row's code, so the listener reads the code from the clicked view
            // instead of from the bound position.
            holder.view.setTag(data.getCode());
            holder.view.setOnClickListener(v -> {
                if (actLock) return;
                actLock = true;
                mCheckedCode = (String) v.getTag();
                // Every row is rebound so the check mark moves from the old selection to the new
                // one before the handler finishes the activity.
                notifyDataSetChanged();
                mHandler.sendEmptyMessage(MESSAGE_SET_CURRENCY);
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

}
