package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 按鈕資料
 */
public class InfoButton extends Info {

	// 圖片
	private volatile Bitmap    mPicture;

	/**
	 * 按鈕資料における構造を初期化する。
	 *
	 * @param context    コンテキスト
	 * @param id         識別ＩＤ
	 * @param action     動作
	 * @param name       名稱
	 * @param picture    圖片位置
	 */
	public InfoButton(final Context context, String id, String action, String name, final String picture) {
		super(id, action, name);

		mPicture = null;

		// The picture loads off the calling thread, so getPicture() returns null until this thread
		// sets it.
		new Thread() {

			@Override
			public void run() {
				mPicture = Card.readPicture(context, picture);
			}

		}.start();
	}

	/**
	 * 按鈕資料における構造を初期化する。
	 *
	 * @param context        コンテキスト
	 * @param id             識別ＩＤ
	 * @param action         動作
	 * @param name           名稱
	 * @param url            ＵＲＬ
	 * @param externalUrl    外部ＵＲＬ
	 * @param picture        圖片位置
	 */
	public InfoButton(Context context, String id, String action, String name, String url, String externalUrl, String picture) {
		this(context, id, action, name, picture);

		setUrl(url);
		setExternalUrl(externalUrl);
	}

	/**
	 * 取得圖片
	 * @return    圖片
	 */
	public Bitmap getPicture() {
		return mPicture;
	}

}
