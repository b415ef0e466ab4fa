/*
 * Application subclass whose startup builds and discards one WebView using the application
 * context.
 */
package jp.co.valrarel.digtaiwan;

import android.app.Application;
import android.webkit.WebView;

/**
 * アプリ実行の制御
 *
 * <application> タグで宣言。すべてのアクティビティのonCreate()より先に実行される。
 */
public class DigApplication extends Application {

	@Override
	public void onCreate() {
		// Base Application setup runs first, before this context is used to construct the WebView.
		super.onCreate();

		// 起動時にWebViewを一度生成してすぐ破棄する
		new WebView(this).destroy();
	}
}
