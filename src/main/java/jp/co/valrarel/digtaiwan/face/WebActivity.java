/*
 * Shows one web page in a WebView under a navigation bar, taking its title and URL either from the
 * launch extras or, on a recovery launch, from saved preferences. onCreate picks the source, and
 * initView builds the view and a WebViewClient that sends tel, http(s) and digtaiwan links to
 * other screens. onResume records a recovery code that matches mFrom in "APP_SETTINGS". onPause
 * saves the current title and URL under "APP_RECOVERY", and a later recovery launch reads them
 * back through setRecovery. The actLock flag is shared by the back key, the bar's back button,
 * link handling and onActivityResult: once set, further taps are dropped until something clears
 * it.
 */
package jp.co.valrarel.digtaiwan.face;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Article;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.NavigationBar;
import jp.co.valrarel.digtaiwan.view.Progress;

/**
 * ＷＥＢ画面<br>
 * 
 */
public class WebActivity extends Activity {
	
	private final String TAG                       = "Web";
	/**
	 * Keys in the "APP_RECOVERY" preferences; onPause writes them and setRecovery reads them back.
	 */
	private final String APP_RECOVERY_WEB_TITLE    = "web_title";
	private final String APP_RECOVERY_WEB_URL      =  "web_url";

	/**
	 * Values for mFrom; onResume maps 1, 2 and 3 to the recovery codes 4, 19 and 6 stored in
	 * "APP_SETTINGS".
	 */
	public static final int FROM_HOME              = 1;
	public static final int FROM_USER              = 2;
	public static final int FROM_TRAVEL_INFO       = 3;
	
	//	ＩＮＴＥＮＴのリクエストコード
	private final int REQUEST_DIAL_ACTIVITY        = 2561;
	
	// プログレス
	private Progress   mProgress;
	
	// ＷＥＢのタイトル
	private String      mTitle;
	// ＷＥＢのＵＲＬ
	private String        mUrl;
	// ＷＥＢからの種類
	private int          mFrom;
	// 動作の機能をロックする
	private boolean    actLock  = false;
	
	/**
	 * ＷＥＢ画面の構造を初期化する。ただし、初期化変数とリスナー変数設定のみ<br>
	 * リスナー：　<br>　
	 * １．onLeftPressed：　左ボタン・動作機能ロック処理
	 * 
	 */
	public WebActivity() {
		// Both start null so onCreate can tell whether the extras or the saved recovery values
		// supplied them; mFrom defaults to FROM_HOME.
		mTitle = null;
		mUrl = null;
		mFrom = FROM_HOME;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// From Android P the language is applied by wrapping the base context here; on older
		// versions initView applies it to the display metrics instead. A null result from
		// initLanguage falls back to the plain base context.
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
		
		// 回復起動かどうかを判断する
		Bundle bundle = getIntent().getExtras();
		// With no extras at all, mTitle and mUrl stay null and the check below finishes the
		// activity.
		if (bundle != null) {
			// Codes 4, 19 and 6 match what onResume stores for FROM_HOME, FROM_USER and
			// FROM_TRAVEL_INFO; for example, 19 restores the saved title and URL and sets mFrom to
			// FROM_USER. Any other value, including the default 0, means a normal launch from the
			// extras.
			int recovery = bundle.getInt("com.cctips.digtaiwan.extra.RECOVERY", 0);
			switch (recovery) {
			case 4:
				setRecovery();
				mFrom = WebActivity.FROM_HOME;
				break;
			case 19:
				setRecovery();
				mFrom = WebActivity.FROM_USER;
				break;
			case 6:
				setRecovery();
				mFrom = WebActivity.FROM_TRAVEL_INFO;
				break;
			default:
				mTitle = bundle.getString("com.cctips.digtaiwan.extra.TITLE", null);
				mUrl = bundle.getString("com.cctips.digtaiwan.extra.URL", null);
				mFrom = bundle.getInt("com.cctips.digtaiwan.extra.FROM", WebActivity.FROM_HOME);
				break;
			}
		}

		// finish() only marks the activity to close, so execution still continues into initView
		// with whatever mTitle and mUrl hold.
		if (mTitle == null || mUrl == null) {
			finish();
		}
		
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// If the background service is not running, result code 2705 tells the caller to close as
		// well, the zero animations make the exit immediate, and return skips recording the
		// recovery code.
		if (!DigService.isRunning()) {
			// 呼び出し元に終了を通知する
			setResult(2705);
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		// A failed read leaves recovery at 0, which differs from every code below, so the current
		// code is written.
		int recovery = 0;
		try {
			recovery = Utilities.getIntFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery");
		} catch (Exception e) {
			Log.w(TAG, "Exception message = " + e.getMessage());
		}
		
		// Each case writes only when the stored code differs, avoiding a redundant write; any
		// other mFrom value stores nothing.
		switch (mFrom) {
		case WebActivity.FROM_HOME:
			if (4 != recovery) {
				// 紀錄回復
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 4);
			}
			break;
		case WebActivity.FROM_USER:
			if (19 != recovery) {
				// 紀錄回復
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 19);
			}
			break;
		case WebActivity.FROM_TRAVEL_INFO:
			if (6 != recovery) {
				// 紀錄回復
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "recovery", 6);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		// The stored title is read first so it is rewritten only when it changes; a null mTitle
		// stores an empty string.
		String title = "";
		try {
			title = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_TITLE);
		} catch (Exception e) {
			Log.w(TAG, "Exception message = " + e.getMessage());
		}
		if (mTitle == null) {
			Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_TITLE, "");
		} else {
			if (!mTitle.equals(title)) {
				// 紀錄回復
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_TITLE, mTitle);
			}
		}

		// Same pattern for the URL: a null mUrl clears the stored value, otherwise it is written
		// only when it differs.
		String url = "";
		try {
			url = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_URL);
		} catch (Exception e) {
			Log.w(TAG, "Exception message = " + e.getMessage());
		}
		if (mUrl == null) {
			Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_URL, "");
		} else {
			if (!mUrl.equals(url)) {
				// 紀錄回復
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_URL, mUrl);
			}
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * ＩＮＴＥＮＴが終わったの制御をする<br>
	 * ＩＮＴＥＮＴが終わったの制御：<br>
	 * １．以下のとき、動作機能をアンロックを行う。<br>
	 * 　　∀　REQUEST_DIAL_ACTIVITYが戻そうと、またはＣＡＮＣＥＬのとき<br><br>
	 * ２．上記すること以外:<br>
	 * 　　ＲＥＳＵＬＴのコーとを戻そうとし、このアクティビティを終わらせる。
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return from the dialer, or any cancelled activity, only unlocks the screen so the page
		// takes taps again. Any other result, for example 2705 from a nested WebActivity whose
		// service check failed, is passed up and this screen closes too, so a chain of screens
		// unwinds.
		if (REQUEST_DIAL_ACTIVITY == requestCode || 
				Activity.RESULT_CANCELED == resultCode) {
			// 動作機能をアンロックする
			actLock = false;
		} else {
			setResult(resultCode, data);
			// 自分を終わらす
			finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed either way; while locked it is ignored, so a second press during an
		// exit or while another screen is starting does nothing.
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
	
	private void initView() {
		
		// Before Android P the language is applied to this activity's display metrics, because
		// attachBaseContext only does it from P on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			DisplayMetrics dm = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			Utilities.initLanguage(this, dm);
		}

		// 設定畫面
		setContentView(R.layout.activity_web);

		// 設定面
		NavigationBar navigationBar = findViewById(R.id.navigation_bar); 
		navigationBar.setTitleText(mTitle);
		navigationBar.setLeftButtonResource(R.drawable.icon_back);
		navigationBar.setLeftButtonVisible(true);
		navigationBar.addListener(mNavigationBarListener);
		
		// 預設使用中間形式並顯示
		mProgress = findViewById(R.id.progress);
		mProgress.setProgressType(Progress.TYPE_PROGRESS_GOING);
		// The progress overlay stays visible until onPageFinished hides it.
		mProgress.setVisibility(View.VISIBLE);

		// ＷＥＢビューの設定
		WebView webView = this.findViewById(R.id.web);
		// 設定執行Js
		webView.getSettings().setJavaScriptEnabled(true);
		// 設定可放大縮小
		webView.getSettings().setBuiltInZoomControls(true);
		// 設定隱藏螢幕放大縮小符號
		webView.getSettings().setDisplayZoomControls(false);
		
		// 設定ＵＲＬ
		webView.loadUrl(mUrl);
		// Returning true from shouldOverrideUrlLoading stops the WebView from loading the link
		// itself; returning super's result lets it load normally.
		webView.setWebViewClient(new WebViewClient() {
	    	
			@Override
	    	public void onPageFinished(WebView view, String url) {
	    		// 載入畫面結束，關閉進度畫面
				mProgress.setVisibility(View.GONE);
	    	}
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
	            Uri uri = req.getUrl();
	            String scheme = uri.getScheme();
	            String url = uri.toString();
	            
	            // tel links open the dialer with REQUEST_DIAL_ACTIVITY, so onActivityResult
	            // unlocks on return whatever the result code is.
	            if ("tel".equalsIgnoreCase(scheme)) {
	            	if (actLock) {
	            		return true;
	            	}

	            	actLock = true;

	        		Intent intent = new Intent(Intent.ACTION_DIAL);
	        		intent.setData(Uri.parse(url));
	        		try {
		            	startActivityForResult(intent, REQUEST_DIAL_ACTIVITY);
		        		overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
	        		} catch (ActivityNotFoundException e) {
	        			// No dialer: nothing opens, so taps are taken again.
	        			actLock = false;
	        			Log.w(TAG, "Start dial activity exception message = " + e.getMessage());
	        		}

	            	return true;
	            }
	            // Web links open outside the WebView through an ACTION_VIEW intent instead of
	            // loading in place; with request code 0, only a cancelled result unlocks on
	            // return.
	            if ("https".equalsIgnoreCase(scheme) || 
	            		"http".equalsIgnoreCase(scheme)) {
	            	// URL選択制御
	            	if (actLock) {
	            		return true;
	            	}

	            	actLock = true;

	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setData(Uri.parse(url));
	            	try {
		            	startActivityForResult(intent, 0);
		        		overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
	            	} catch (ActivityNotFoundException e) {
	            		// No browser: nothing opens, so taps are taken again.
	            		actLock = false;
	            		Log.w(TAG, "Start view activity exception message = " + e.getMessage());
	            	}
	            	
	            	return true;
	            }
	            // Only the first query parameter named article_id or guide_id (in any case) is
	            // acted on, because each branch returns. A digtaiwan link with neither is
	            // swallowed by the final return true. Here the lock is set only after the launch
	            // succeeds.
	            if ("digtaiwan".equalsIgnoreCase(scheme)) {
	            	// 應用程式內跳轉
	            	if (actLock) {
	            		return true;
	            	}
	            	
	            	for (String param : uri.getQueryParameterNames()) {
	            		if ("article_id".equalsIgnoreCase(param)) {
	            			// 查文章
	            			String value = uri.getQueryParameter(param);
	            			if (value == null) {
		            			return super.shouldOverrideUrlLoading(view, req);
	            			}

	            			// Each missing piece (no value, an empty database map, or no "main"
	            			// entry) falls back to the default handling.
	            			HashMap<String, Database> databaseMap = DigService.getDBInfo();
	            			if (databaseMap == null || databaseMap.size() <= 0) {
		            			return super.shouldOverrideUrlLoading(view, req);
	            			}
	            			Database database = databaseMap.get("main");
	            			if (database == null) {
	                			return super.shouldOverrideUrlLoading(view, req);
	            			}

	            			Intent intent = null;
	    	            	try {
		    	            	// A non-numeric id makes Integer.valueOf throw, and the catch
		    	            	// below sends the link to the default handling. External articles
		    	            	// open their URL through ACTION_VIEW; all others open a new
		    	            	// WebActivity on the article page under the content html base.
		    	            	Article article = database.getDB(getApplicationContext()).getArticle(Integer.valueOf(value));
		    	            	if (article.isExternal()) {
		    	            		// 外部文章
		    	            		intent = new Intent(Intent.ACTION_VIEW);
		    	            		intent.setData(Uri.parse(article.getUrl()));
		    	            	} else {
		    	            		intent = new Intent(WebActivity.this, WebActivity.class);
		    	            		intent.putExtra("com.cctips.digtaiwan.extra.FROM", WebActivity.FROM_HOME);
		    	            		intent.putExtra("com.cctips.digtaiwan.extra.TITLE", article.getTitle());
		    	            		intent.putExtra("com.cctips.digtaiwan.extra.URL", "https://assets.example/digtw6/content/html/" + article.getUrl());
		    	            	}
		            			// 啟動
		        	            startActivityForResult(intent, 0);
		        	    		overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
		            			// 狀態設為繁忙
		            			actLock = true;
		        	            
		        	            return true;
	    	            	} catch (Exception e) {
		            			Log.w(TAG, "Query article exception message = " + e.getMessage());
	            			}
	    	            	return super.shouldOverrideUrlLoading(view, req);
	            		} else if ("guide_id".equalsIgnoreCase(param)) {
	            			// 查導遊資訊
	            			String value = uri.getQueryParameter(param);
	            			if (value == null) {
		            			return super.shouldOverrideUrlLoading(view, req);
	            			}
		            		
	            			// A non-numeric guide_id makes Integer.valueOf throw before anything
	            			// starts, so the lock stays clear.
	            			try {
	                			Intent intent = new Intent(WebActivity.this, GuideActivity.class);
	                			intent.putExtra("com.cctips.digtaiwan.extra.ID", Integer.valueOf(value));
	                			intent.putExtra("com.cctips.digtaiwan.extra.FROM", GuideActivity.FROM_HOME);
	        	            	// 啟動
	        	            	startActivityForResult(intent, 0);
	        	    			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
	                			// 狀態設為繁忙
	                			actLock = true;
	                			
	        	            	return true;
	            			} catch (Exception e) {
		                        Log.w(TAG, "Start guide activity exception message = " + e.getMessage());
	            			}
	            			return super.shouldOverrideUrlLoading(view, req);
	            		}
	            	}
	            	
	                return true;
	            }
	            
	            // Any other scheme gets the default WebViewClient handling.
	            return super.shouldOverrideUrlLoading(view, req);
	        }
	    });
	}

	/**
	 * The navigation bar's back button behaves like the back key: it is ignored while locked,
	 * otherwise it locks the screen and closes it with the rightward fade.
	 */
	private NavigationBar.NavigationBarListener    mNavigationBarListener    = new NavigationBar.NavigationBarListener() {
		@Override
		public void onLeftPressed() {
			if (actLock) {
				return;
			}

			actLock = true;
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
		}

		@Override
		public void onMenuPressed() {
		}

		@Override
		public void onRightPressed() {
		}
	};
	
	/**
	 * Each value is read separately, so a failure on one still lets the other load. A failed read
	 * keeps the field's previous value, which is null from the constructor, and onCreate then
	 * finishes.
	 */
	private void setRecovery() {
		String title = "";
		try {
			title = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_TITLE);
			mTitle = title;
		} catch (Exception e) {
			Log.w(TAG, "setRecovery title exception message = " + e.getMessage());
		}
		
		String url = "";
		try {
			url = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_RECOVERY", APP_RECOVERY_WEB_URL);
			mUrl = url;
		} catch (Exception e) {
			Log.w(TAG, "setRecovery url exception message = " + e.getMessage());
		}
	}

	
}
