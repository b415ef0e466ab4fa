/*
 * Shows the user screen with its settings rows, version label and bottom tabs, and routes each tap
 * to a child screen or back to the caller with a result code. onCreate may relaunch a child screen
 * saved for recovery, then starts and binds DigService. The actLock flag blocks further taps while
 * a child screen is open or the service is not yet bound. It is cleared when the service connects
 * or when a child returns RESULT_CANCELED. Any other child result is passed straight up to this
 * activity's caller and ends it. A Handler message clears isFinishing, so the back key exits only
 * on a second press within two seconds.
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
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.NavigationBar;

/**
 * Listens for clicks on all of its rows and tabs itself, so onClick tells them apart by view id.
 */
public class UserActivity extends Activity implements View.OnClickListener {

    private final String TAG = "User";

    /**
     * Built in initServiceConnection before onCreate binds with it; onDestroy unbinds with the
     * same instance.
     */
    private ServiceConnection mDigServiceConnection;
    /**
     * Set only by onServiceConnected and cleared on disconnect, so it stays null until the bind
     * completes; the help row checks for that.
     */
    private DigService mDigService;
    /**
     * Created in initHandler and set to null in onDestroy, so onKeyDown relies on it being
     * non-null between those two calls.
     */
    private Handler mHandler;

    /**
     * The message id the back-key logic posts with a delay to reset isFinishing.
     */
    private final int MESSAGE_CANCEL_FINISHING = 2305;

    /**
     * True for two seconds after a first back press; a second press in that window exits.
     */
    private boolean isFinishing = false;
    /**
     * Starts true in onCreate so taps and the back-exit are ignored until the service binds; each
     * navigation sets it again to stop double launches.
     */
    private boolean actLock = false;
    /**
     * The dialog showDialog last created, kept so a later call can check its type or dismiss it.
     */
    private Dialog mDialog;
    private Dialog.DialogEvent mUnknownErrorDialogEvent;

    public UserActivity() {
        super();

        // Built here so showDialog can be handed the same handler whenever the service is missing.
        mUnknownErrorDialogEvent = new Dialog.DialogEvent() {
            @Override
            public void LeftButtonClick() {
                // The left button ends this screen with result code 2706 and no transition
                // animation.
                setResult(2706);
                UserActivity.this.finish();
                overridePendingTransition(
                        0,
                        0
                );
            }

            @Override
            public void RightButtonClick() {
                // The right button does nothing, so the dialog is only dismissed.
                return;
            }
        };
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 28 the locale is applied by wrapping the base context here. Older versions
        // apply it in initView instead, so each API level takes exactly one of the two paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context newContext = Utilities.initLanguage(newBase);
            // If initLanguage returns null, the original context is attached unchanged.
            if (newContext != null) {
                newBase = new ContextWrapper(newContext);
            }
        }

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        int recovery = 0;
        if (null != extras) {
            // Defaults to 0 when the extra is absent, and 0 matches no case below.
            recovery = extras.getInt("com.cctips.digtaiwan.extra.RECOVERY", recovery);

            // Reopen the sub screen that was showing when the app was recovered.
            switch (recovery) {
                case 17: {
                    Intent intent = new Intent(
                            this,
                            FavoriteActivity.class
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.RECOVERY",
                            recovery
                    );
                    startActivityForResult(
                            intent,
                            0
                    );
                }
                break;

                case 18: {
                    Intent intent = new Intent(
                            this,
                            LanguageActivity.class
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.RECOVERY",
                            recovery
                    );
                    startActivityForResult(
                            intent,
                            0
                    );
                }
                break;

                case 19: {
                    Intent intent = new Intent(
                            this,
                            WebActivity.class
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.RECOVERY",
                            recovery
                    );
                    startActivityForResult(
                            intent,
                            0
                    );
                }
                break;

                case 20: {
                    Intent intent = new Intent(
                            this,
                            FeedbackActivity.class
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.RECOVERY",
                            recovery
                    );
                    startActivityForResult(
                            intent,
                            0
                    );
                }
                break;
            }
        }

        // The connection and handler must exist before the service is bound and before any key or
        // click event can use mHandler.
        initServiceConnection();

        initHandler();

        initView();

        // Locks input until onServiceConnected clears it. A child opened by recovery above is
        // unlocked the same way, or by its canceled result.
        actLock = true;
        Intent intent = new Intent(
                this,
                DigService.class
        );
        // Started as well as bound, so DigService keeps running after unbindService in onDestroy.
        // Flag 0 on bindService does not create the service by itself.
        startService(intent);
        bindService(
                intent,
                mDigServiceConnection,
                0
        );
    }

    @Override
    protected void onResume() {

        super.onResume();

        // If the service has stopped, for example while the app was in the background, this screen
        // returns result 2705 at once instead of showing with no service.
        if (!DigService.isRunning()) {
            setResult(2705);
            finish();
            overridePendingTransition(
                    0,
                    0
            );
            return;
        }

        int recovery = 0;
        // If the read throws, recovery stays 0, so the value 16 is written below anyway.
        try {
            recovery = Utilities.getIntFromSharedPreferences(
                    getApplicationContext(),
                    "APP_SETTINGS",
                    "recovery"
            );
        } catch (Exception e) {
            Log.w(
                    TAG,
                    "Exception message = " + e.getMessage()
            );
        }

        // Stores 16 as the recovery value while this screen is in front, writing only when the
        // stored value differs.
        if (16 != recovery) {
            Utilities.setValueToSharedPreferences(
                    getApplicationContext(),
                    "APP_SETTINGS",
                    "recovery",
                    16
            );
        }
    }

    @Override
    protected void onPause() {

        // Cleared so a back press made before leaving the screen cannot pair with one made after
        // returning.
        isFinishing = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Wrapped because unbindService throws if the connection is no longer bound, which can
        // happen after onServiceDisconnected has already unbound it.
        try {
            unbindService(mDigServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (null != mHandler) {
            // Removes any pending reset so the handler does not run after the activity is gone.
            mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A canceled child means the user came back here, so input is unlocked and this screen
        // stays.
        if (RESULT_CANCELED == resultCode) {
            actLock = false;
            return;
        }

        // Any other result, such as a tab code set by the child, is forwarded with its data to
        // this activity's caller. This screen then closes, so a choice made deep in a child
        // reaches the parent.
        setResult(resultCode, data);
        finish();
        overridePendingTransition(
                R.anim.fadein_right,
                R.anim.fadeout_right
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is handled here; other keys keep their default behaviour.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }

        // A second back press within the waiting time exits the app.
        if (isFinishing) {
            // A second press is swallowed while a navigation or the service bind is still pending.
            if (actLock) {
                return true;
            }

            // Second press within the window: exits with result code 2706.
            setResult(2706);
            finish();
            overridePendingTransition(
                    R.anim.fadein_right,
                    R.anim.fadeout_right
            );

        } else {
            // First press: arms the flag and restarts the two-second timer. Removing any pending
            // message first means only the latest press sets the deadline.
            isFinishing = true;

            mHandler.removeMessages(MESSAGE_CANCEL_FINISHING);
            mHandler.sendEmptyMessageDelayed(
                    MESSAGE_CANCEL_FINISHING,
                    2000L
            );

            Toast.makeText(
                    this,
                    getString(R.string.dg204_text),
                    Toast.LENGTH_SHORT
            ).show();
        }

        // The back key is always consumed, so the default finish never runs.
        return true;
    }

    @Override
    public void onClick(View view) {
        // While locked, every tap is ignored, which prevents two child screens from being started
        // by a quick double tap.
        if (actLock) {
            return;
        }
        switch (view.getId()) {

            // Each row below sets actLock before starting its child with request code 0. The lock
            // stays until that child returns a canceled result.
            case R.id.user_favorite_button:
                actLock = true;
                startActivityForResult(
                        new Intent(
                                this,
                                FavoriteActivity.class
                        ),
                        0
                );
                overridePendingTransition(
                        R.anim.fadein_left,
                        R.anim.fadeout_left
                );
                break;

            case R.id.user_offline_download_button:
                actLock = true;
                startActivityForResult(
                        new Intent(
                                this,
                                OfflineDownloadActivity.class
                        ),
                        0
                );
                overridePendingTransition(
                        R.anim.fadein_left,
                        R.anim.fadeout_left
                );
                break;

            case R.id.user_settings_language: {
                actLock = true;
                Intent intent = new Intent(
                        this,
                        LanguageActivity.class
                );
                startActivityForResult(
                        intent,
                        0
                );
                overridePendingTransition(
                        R.anim.fadein_left,
                        R.anim.fadeout_left
                );
            }
            break;

            case R.id.user_settings_service_terms: {
                actLock = true;
                Intent intent = new Intent(
                        this,
                        WebActivity.class
                );
                // Terms, privacy and help all open WebActivity with FROM_USER, a title string and
                // the page address in extras.
                intent.putExtra(
                        "com.cctips.digtaiwan.extra.FROM",
                        WebActivity.FROM_USER
                );
                intent.putExtra(
                        "com.cctips.digtaiwan.extra.TITLE",
                        getString(R.string.user_setting_service_terms_text)
                );
                intent.putExtra(
                        "com.cctips.digtaiwan.extra.URL",
                        "https://help.example/digtw6/content/html/help/terms/2.html"
                );
                startActivityForResult(
                        intent,
                        0
                );
                overridePendingTransition(
                        R.anim.fadein_left,
                        R.anim.fadeout_left
                );
            }
            break;

            case R.id.user_settings_privacy_policy: {
                actLock = true;
                Intent intent = new Intent(
                        this,
                        WebActivity.class
                );
                intent.putExtra(
                        "com.cctips.digtaiwan.extra.FROM",
                        WebActivity.FROM_USER
                );
                intent.putExtra(
                        "com.cctips.digtaiwan.extra.TITLE",
                        getString(R.string.user_setting_private_policy_text)
                );
                intent.putExtra(
                        "com.cctips.digtaiwan.extra.URL",
                        "https://help.example/digtw6/content/html/help/privacy/2.html"
                );
                startActivityForResult(
                        intent,
                        0
                );
                overridePendingTransition(
                        R.anim.fadein_left,
                        R.anim.fadeout_left
                );
            }
            break;

            case R.id.user_settings_feedback: {
                actLock = true;
                Intent intent = new Intent(
                        this,
                        FeedbackActivity.class
                );
                startActivityForResult(
                        intent,
                        0
                );
                overridePendingTransition(
                        R.anim.fadein_left,
                        R.anim.fadeout_left
                );
            }
            break;

            case R.id.user_settings_helps: {
                actLock = true;
                // The help page needs the service for the current language, which is mapped by
                // getLanguage and put into the page path.
                if (null != mDigService) {
                    String language = mDigService.getLanguage(
                            mDigService.getLanguage()
                    );
                    Intent intent = new Intent(
                            this,
                            WebActivity.class
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.FROM",
                            WebActivity.FROM_USER
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.TITLE",
                            getString(R.string.user_setting_helper_text)
                    );
                    intent.putExtra(
                            "com.cctips.digtaiwan.extra.URL",
                            String.format(
                                    Locale.getDefault(),
                                    "https://help.example/digtw6/content/html/help/manual/ios/%1$s.html",
                                    language
                            )
                    );
                    startActivityForResult(
                            intent,
                            0
                    );
                    overridePendingTransition(
                            R.anim.fadein_left,
                            R.anim.fadeout_left
                    );
                } else {
                    // Without a service, actLock is left true and the error dialog is shown; its
                    // left button closes this screen with 2706.
                    showDialog(
                            Dialog.DIALOG_TYPE.DG001,
                            mUnknownErrorDialogEvent
                    );
                }
            }
            break;

            // The four tabs return codes 2708, 2709, 2711 and 2710 for the caller to switch tabs,
            // closing without animation.
            case R.id.tab_home_layout:
                actLock = true;
                setResult(2708);
                finish();
                overridePendingTransition(
                        0,
                        0
                );
                break;

            case R.id.tab_explore_layout:
                actLock = true;
                setResult(2709);
                finish();
                overridePendingTransition(
                        0,
                        0
                );
                break;

            case R.id.tab_traffic_layout:
                actLock = true;
                setResult(2711);
                finish();
                overridePendingTransition(
                        0,
                        0
                );
                break;

            case R.id.tab_shop_layout:
                actLock = true;
                setResult(2710);
                finish();
                overridePendingTransition(
                        0,
                        0
                );
                break;
        }
    }

    private void initView() {
        // Below API 28 the language is applied to this activity using the display metrics, before
        // the layout is inflated, so the strings come out in that language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(dm);
            Utilities.initLanguage(
                    this,
                    dm
            );
        }

        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_user);

        NavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setTitleText(R.string.user_title);

        findViewById(R.id.user_favorite_button)
                .setOnClickListener(this);

        findViewById(R.id.user_offline_download_button)
                .setOnClickListener(this);

        findViewById(R.id.user_settings_language)
                .setOnClickListener(this);

        findViewById(R.id.user_settings_service_terms)
                .setOnClickListener(this);

        findViewById(R.id.user_settings_privacy_policy)
                .setOnClickListener(this);

        findViewById(R.id.user_settings_feedback)
                .setOnClickListener(this);

        findViewById(R.id.user_settings_helps)
                .setOnClickListener(this);

        String versionName;

        // The version name comes from the package manager; if the lookup throws, "0.0.0" is shown
        // instead.
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(),
                    0
            ).versionName;

        } catch (Exception e) {
            Log.w(
                    TAG,
                    "Get version name exception message = " + e.getMessage()
            );
            versionName = "0.0.0";
        }

        // The version name fills the format placeholder in user_setting_version_text.
        String versionText = String.format(
                getString(R.string.user_setting_version_text),
                versionName
        );

        ((TextView) findViewById(R.id.user_version))
                .setText(versionText);

        findViewById(R.id.user_settings_service_terms)
                .setOnClickListener(this);

        findViewById(R.id.tab_home_layout)
                .setOnClickListener(this);

        findViewById(R.id.tab_explore_layout)
                .setOnClickListener(this);

        findViewById(R.id.tab_shop_layout)
                .setOnClickListener(this);

        findViewById(R.id.tab_traffic_layout)
                .setOnClickListener(this);
    }

    private void initHandler() {
        // Runs on the thread that creates it, which is the main thread since onCreate calls it;
        // the only message handled resets the back-key window.
        mHandler = new Handler(message -> {
            switch (message.what) {
                case MESSAGE_CANCEL_FINISHING :
                    isFinishing = false;
                    break;
            }
            // Returning true marks every message as handled, including unknown ones.
            return true;
        });
    }

    private void initServiceConnection() {
        mDigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to DigService.ServiceBinder, so a binder of another type
                // would throw here.
                DigService.ServiceBinder binder = (DigService.ServiceBinder) service;
                mDigService = binder.getService();
                // The first point at which taps and back-exit are accepted after onCreate.
                actLock = false;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unbinds on disconnect and drops the reference. The help row then shows the error
                // dialog until the activity is recreated.
                unbindService(this);
                mDigService = null;
            }
        };
    }

    private void showDialog(
            Dialog.DIALOG_TYPE type,
            Dialog.DialogEvent dialogEvent
    ) {
        // An existing dialog of type DG001 stops any new dialog, so the error is not stacked. A
        // dialog of another type is dismissed and replaced.
        if (null != mDialog) {
            if (Dialog.DIALOG_TYPE.DG001 == mDialog.getDialogType()) {
                return;
            }
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        // A Dialog cannot be shown for a destroyed activity, so it returns without creating one.
        if (isDestroyed()) {
            return;
        }

        // A new Dialog is made on each call and kept in mDialog for the next check.
        mDialog = new Dialog(this);
        mDialog.setDialog(
                type,
                dialogEvent
        );
        mDialog.show();
    }
}
