/*
 * Shows a fixed list of five languages, marks the one DigService currently uses once the service
 * is bound, and lets the user pick another after confirming in a dialog. onCreate builds the list
 * before initView hands it to a RecyclerView adapter, then starts and binds DigService. Tapping an
 * unmarked row moves the check mark and opens dialog DG004: the left button restores the previous
 * mark, the right button writes the new language, and for Chinese also the country, to the service
 * and finishes with result code 2707. The actLock flag blocks further taps and back presses while
 * a choice is pending, and onResume records 18 as the recovery marker.
 */
package jp.co.valrarel.digtaiwan.face.user;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;

public class LanguageActivity extends Activity
{
    /**
     * Log tag passed to the project's Log wrapper.
     */
    private final String TAG = "Language";

    private DigService mDigService;

    private List<Language> mLanguageList;

    private ServiceConnection mDigServiceConnection;

    private LanguageAdapter mLanguageAdapter;

    /**
     * Entry that was marked before the current tap; the cancel button restores it. Stays null when
     * no entry matched the service's language.
     */
    private Language mOriginallySelectedLanguage;

    /**
     * Language code and country of the tapped entry, written to DigService on confirmation.
     */
    private String mLanguage;
    private String mCountryCode;

    /**
     * Set by a row tap or navigation back; only the dialog's cancel button clears it.
     */
    private boolean actLock = false;

    private Dialog mDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    protected void attachBaseContext(Context newBase)
    {
        // From API 28 on, the language is applied by wrapping the base context; below that,
        // initView applies it with display metrics.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Context ctx = Utilities.initLanguage(newBase);
            if(ctx != null)
            {
                super.attachBaseContext(new ContextWrapper(ctx));
            }
            else
            {
                super.attachBaseContext(newBase);
            }
        }
        else
        {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before initView because the adapter keeps this same list instance, so later
        // setChecked calls on its entries show up on the next notifyDataSetChanged.
        mLanguageList = new ArrayList<>();

        mLanguageList.add(new Language(Locale.TRADITIONAL_CHINESE, R.string.change_language_traditional_chinese));
        mLanguageList.add(new Language(Locale.SIMPLIFIED_CHINESE, R.string.change_language_simplified_chinese));
        mLanguageList.add(new Language(Locale.ENGLISH, R.string.change_language_english));
        mLanguageList.add(new Language(Locale.JAPANESE, R.string.change_language_japanese));
        mLanguageList.add(new Language(Locale.KOREAN, R.string.change_language_korean));

        initServiceConnection();
        initView();

        // startService creates the service, because bindService is called with flags 0 and so does
        // not create it.
        Intent service = new Intent(this, DigService.class);
        startService(service);
        bindService(service, mDigServiceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a running DigService the screen closes with result code 2705 and no transition
        // animation.
        if(!DigService.isRunning()){
            setResult(2705);
            finish();
            overridePendingTransition(0, 0);
        }else{

            int intRecovery = 0;

            try{
                intRecovery = Utilities.getIntFromSharedPreferences(getApplicationContext(),
                        "APP_SETTINGS", "recovery");
            }catch (Exception e){
                Log.w(TAG, "Exception message = " + e.getMessage());
            }

            // Records 18 as the current recovery marker, writing only when the stored value
            // differs.
            if (18 != intRecovery){
                Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS",
                        "recovery", 18);
            }
        }

    }

    protected void onPause(){

        super.onPause();

    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Unbinding a connection that is no longer bound throws IllegalArgumentException;
            // onServiceDisconnected already unbinds, which this catch tolerates.
            unbindService(mDigServiceConnection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Consumes the back key in both branches; while actLock is set it is ignored instead
            // of closing the screen.
            if(actLock)  {
                return true;
            }else {
                LanguageActivity.this.finish();
                LanguageActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initView()
    {
        // Below API 28 the language is applied through display metrics before the layout is
        // inflated.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Utilities.initLanguage(this, metrics);
        }

        setContentView(R.layout.activity_language);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.change_language_title);
        navigationBar.setLeftButtonResource(R.drawable.icon_back);
        navigationBar.setLeftButtonVisible(true);
        navigationBar.addListener(mNavigationBarListener);

        mLanguageAdapter = new LanguageAdapter(mLanguageList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerViewLanguage = findViewById(R.id.language);
        recyclerViewLanguage.setAdapter(mLanguageAdapter);
        recyclerViewLanguage.setLayoutManager(layoutManager);
    }

    private void initServiceConnection()
    {
        mDigServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                DigService.ServiceBinder serviceBinder = (DigService.ServiceBinder)binder;
                mDigService = serviceBinder.getService();

                String strDigServiceCurrentLanguage = mDigService.getLanguage();

                String strDigServiceCurrentCountry = mDigService.getCountryCode();

                // Marks the first entry whose language matches, ignoring case. Both Chinese
                // entries share "zh", so for them the country must also match: with language "zh"
                // and country "CN", the TW entry is skipped and the CN entry is marked. With no
                // match nothing is checked.
                for(Language l: mLanguageList)
                {
                    Locale locale = l.getLocale();

                    if(locale.getLanguage().equalsIgnoreCase(strDigServiceCurrentLanguage))
                    {
                        if(!Locale.CHINESE.getLanguage().equals(locale.getLanguage()))
                        {
                            mOriginallySelectedLanguage = l;
                            l.setChecked(true);
                            break;
                        }
                        else
                        {
                            if(locale.getCountry().equalsIgnoreCase(strDigServiceCurrentCountry))
                            {
                                mOriginallySelectedLanguage = l;
                                l.setChecked(true);
                                break;
                            }
                        }
                    }
                }

                // The list starts unmarked, so it is redrawn once the service's current language
                // is known.
                mLanguageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                unbindService(this);
                mDigService = null;
            }
        };

    }

    private class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder>
    {

        /**
         * Same list object as mLanguageList, not a copy.
         */
        private List<Language> mData;

        LanguageAdapter(List<Language> data)
        {
            this.mData = data;
        }

        @Override
        public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
            return new LanguageHolder((ConstraintLayout)view);
        }

        @Override
        public void onBindViewHolder(LanguageHolder holder, int position)
        {
            Language language = mData.get(position);

            holder.text.setText(getString(language.getResource()));

            // ViewHolders are recycled, so each bind sets both branches fully: a marked row gets
            // no click listener, so tapping the current language does nothing.
            if(language.isChecked())
            {
                holder.check.setVisibility(View.VISIBLE);
                holder.view.setBackgroundColor(getColor(R.color.gr07));
                holder.view.setOnClickListener(null);
            }
            else
            {
                holder.check.setVisibility(View.GONE);
                holder.view.setBackgroundColor(getColor(R.color.wt01));

                // The tag carries the Language so the shared-style listener can find which entry
                // was tapped.
                holder.view.setTag(language);

                holder.view.setOnClickListener(v ->
                {
                    if(actLock){
                        return;
                    }else {
                        actLock = true;
                    }

                    // Remembers the entry that was marked before this tap, then marks only the
                    // tapped one; Language does not override equals, so this compares references
                    // with the tagged object.
                    for(Language l : mData)
                    {
                        if(l.isChecked())
                        {
                            mOriginallySelectedLanguage = l;
                        }

                        if(l.equals(v.getTag()))
                        {
                            l.setChecked(true);

                            mLanguage = l.getLocale().getLanguage();

                            mCountryCode = l.getLocale().getCountry();
                        }
                        else
                        {
                            l.setChecked(false);
                        }
                    }

                    notifyDataSetChanged();

                    // Dialog DG004 decides the change; the tap lock stays set until its left
                    // button clears it.
                    showDialog(Dialog.DIALOG_TYPE.DG004, mChangeLanguageDialogEvent);

                });
            }
        }

        @Override
        public int getItemCount()
        {
            return mData.size();
        }

        class LanguageHolder extends RecyclerView.ViewHolder
        {
            private ConstraintLayout view;
            private TextView text;
            private ImageView check;

            LanguageHolder(ConstraintLayout itemView)
            {
                super(itemView);
                view = itemView.findViewById(R.id.language_item);
                text = itemView.findViewById(R.id.language_item_text);
                check = itemView.findViewById(R.id.language_item_check);
            }
        }
    }

    /**
     * Holds a locale, a string resource id for its display name and a mutable check flag; equality
     * stays reference identity.
     */
    class Language
    {
        private Locale locale;

        private int res;

        private boolean checked = false;

        Language(Locale locale, int res)
        {
            this.locale = locale;
            this.res = res;
        }

        Locale getLocale()
        {
            return locale;
        }

        int getResource()
        {
            return res;
        }

        boolean isChecked()
        {
            return checked;
        }

        void setChecked(boolean checked)
        {
            this.checked = checked;
        }
    }

    private NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
        @Override
        public void onLeftPressed() {
            if(actLock)  return;
            else         actLock = true;
            LanguageActivity.this.finish();
            LanguageActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }

        @Override
        public void onRightPressed() {

        }

        @Override
        public void onMenuPressed() {

        }
    };

    private void showDialog(Dialog.DIALOG_TYPE type, Dialog.DialogEvent event){

        if(null != mDialog && mDialog.isShowing()){
            mDialog.dismiss();
        }

        if(this.isDestroyed()){
            return;
        }else{
            mDialog = new Dialog(this);
            mDialog.setDialog(type, event);
            mDialog.show();
        }

    }

    /* DIALOG LISTENER */
    private Dialog.DialogEvent mChangeLanguageDialogEvent = new Dialog.DialogEvent() {
        @Override
        public void LeftButtonClick() {
            // Restores the mark taken before the tap; if mOriginallySelectedLanguage is null,
            // every entry ends unchecked.
            for(Language l : mLanguageList)
            {
                if(l.equals(mOriginallySelectedLanguage))
                {
                    l.setChecked(true);
                }
                else
                {
                    l.setChecked(false);
                }
            }

            mLanguageAdapter.notifyDataSetChanged();
            // Unlocks taps and the back key only after the list has been redrawn.
            actLock = false;
        }

        @Override
        public void RightButtonClick() {
            mDigService.setLanguage(mLanguage);

            // The country is written only for Chinese, where it tells the traditional and
            // simplified entries apart.
            if(Locale.CHINESE.getLanguage().equalsIgnoreCase(mLanguage))
            {
                mDigService.setCountryCode(mCountryCode);
            }

            // Result code 2707 is returned to the caller only after the new language has been
            // written.
            LanguageActivity.this.setResult(2707);
            LanguageActivity.this.finish();
            LanguageActivity.this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        }
    };
}
