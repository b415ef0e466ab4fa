package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 貨幣資料
 */
public class Currency {

	// 識別ＩＤ
	private String    mId;
	// 國家代碼
	private String    mCode;
	// 國家名稱
	private String    mName;
	// 國家名稱 (中文)
	private String    mNameLocal;
	// 貨幣代碼
	private String    mDisplay;
	// 貨幣代碼 (中文)
	private String    mDisplayLocal;
	// 匯率
	private double    mExchangeRate;
	// シークエンス
	private int       mSequence;
	// 國旗圖片
	private volatile Bitmap    mIcon;

	/**
	 * 貨幣資料における構造を初期化する。
	 *
	 * @param context              コンテキスト
	 * @param id                   識別ＩＤ
	 * @param countryCode          國家代碼
	 * @param countryName          國家名稱
	 * @param countryNameLocal     國家名稱 (中文)
	 * @param currencyCode         貨幣代碼
	 * @param currencyCodeLocal    貨幣代碼 (中文)
	 * @param picture              圖片位置
	 * @param exchangeRate         匯率
	 * @param sequence             シークエンス
	 */
	public Currency(final Context context, String id, String countryCode, String countryName, String countryNameLocal, String currencyCode,
			String currencyCodeLocal, final String picture, double exchangeRate, int sequence) {
		mId = id;
		mCode = countryCode;
		mName = countryName;
		mNameLocal = countryNameLocal;
		mDisplay = currencyCode;
		mDisplayLocal = currencyCodeLocal;
		mExchangeRate = exchangeRate;
		mSequence = sequence;

		mIcon = null;

		// The currency list listens for no download broadcast, so the flag starts loading as soon
		// as the currency exists.
		new Thread() {

			@Override
			public void run() {
				mIcon = Card.readPicture(context, picture);
			}

		}.start();
	}

	/**
	 * 取得識別ＩＤ
	 * @return    識別ＩＤ
	 */
	public String getId() {
		return mId;
	}

	/**
	 * 取得國家代碼
	 * @return    國家代碼
	 */
	public String getCode() {
		return mCode;
	}

	/**
	 * 取得國家名稱
	 * @return    國家名稱
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 取得國家名稱 (中文)
	 * @return    國家名稱 (中文)
	 */
	public String getNameLocal() {
		return mNameLocal;
	}

	/**
	 * 取得貨幣代碼
	 * @return    貨幣代碼
	 */
	public String getDisplay() {
		return mDisplay;
	}

	/**
	 * 取得貨幣代碼 (中文)
	 * @return    貨幣代碼 (中文)
	 */
	public String getDisplayLocal() {
		return mDisplayLocal;
	}

	/**
	 * 取得匯率
	 * @return    匯率
	 */
	public double getExchangeRate() {
		return mExchangeRate;
	}

	/**
	 * 取得國旗圖片
	 * @return    國旗圖片, or null while loading or when it could not be loaded
	 */
	public Bitmap getIcon() {
		return mIcon;
	}

}
