package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.utility.Utilities;

/**
 * 卡片資料
 */
public class Card {

	// 識別ＩＤ
	private String    mId;
	// タイトル
	private String    mTitle;
	// ＵＲＬ
	private String    mUrl;
	// 外部ＵＲＬ
	private String    mExternalUrl;
	// 圖片位置
	private String    mPictureName;
	// 有効である
	private boolean   mEnabled;
	// 圖片
	private Bitmap    mPicture;
	// 圖片狀態 (0: 未載入或已釋放, 1: 載入中, 2: 已載入)
	private volatile int    mPictureStatus;

	/**
	 * 卡片資料における構造を初期化する。
	 *
	 * @param context        コンテキスト (may be null; the picture is loaded by loadPicture)
	 * @param id             識別ＩＤ
	 * @param title          タイトル
	 * @param url            ＵＲＬ
	 * @param externalUrl    外部ＵＲＬ
	 * @param picture        圖片位置
	 * @param enabled        有効である
	 */
	public Card(Context context, String id, String title, String url, String externalUrl, String picture, boolean enabled) {
		mId = id;
		// 空を許可しないため
		mTitle = title == null ? "" : title;
		mUrl = url;
		mExternalUrl = externalUrl;
		mPictureName = picture;
		mEnabled = enabled;

		mPicture = null;
		mPictureStatus = 0;
	}

	/**
	 * 設定圖片
	 * @param picture    圖片
	 */
	public synchronized void setPicture(Bitmap picture) {
		mPicture = picture;
	}

	/**
	 * 設定圖片狀態
	 * @param pictureStatus    圖片狀態
	 */
	public void setPictureStatus(int pictureStatus) {
		mPictureStatus = pictureStatus;
	}

	/**
	 * 取得識別ＩＤ
	 * @return    識別ＩＤ
	 */
	public String getId() {
		return mId;
	}

	/**
	 * 取得タイトル
	 * @return    タイトル
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * 取得ＵＲＬ
	 * @return    ＵＲＬ
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * 取得外部ＵＲＬ
	 * @return    外部ＵＲＬ
	 */
	public String getExternalUrl() {
		return mExternalUrl;
	}

	/**
	 * 取得圖片
	 * @return    圖片
	 */
	public synchronized Bitmap getPicture() {
		return mPicture;
	}

	/**
	 * 取得圖片狀態
	 * @return    圖片狀態
	 */
	public int getPictureStatus() {
		return mPictureStatus;
	}

	/**
	 * 釋放圖片
	 * @return    an unrecycled picture was held and has now been recycled
	 */
	public synchronized boolean recyclePicture() {
		// Runs on the main thread while a loader thread may be setting the picture, hence the
		// lock shared with setPicture/getPicture.
		if (mPicture != null && !mPicture.isRecycled()) {
			mPicture.recycle();
			return true;
		}
		return false;
	}

	/**
	 * 載入圖片
	 * @param context    コンテキスト
	 */
	public void loadPicture(final Context context) {
		// Also called on the main thread, so only the status changes here; the file and network
		// work runs on its own thread.
		setPictureStatus(1);

		new Thread() {

			@Override
			public void run() {
				Bitmap bitmap = readPicture(context, mPictureName);
				setPicture(bitmap);
				setPictureStatus(2);
				// The list screens refresh on this action.
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.cctips.digtaiwan.action.DOWNLOADED"));
			}

		}.start();
	}

	/**
	 * Reads a picture from the files dir, or else downloads it from the image server and keeps a
	 * copy there. The name comes from the server; a path outside the files dir is neither read
	 * nor written. InfoButton and Currency load their pictures the same way.
	 */
	static Bitmap readPicture(Context context, String picture) {
		// 先從檔案系統取得對應之圖片檔案
		File file = new File(context.getFilesDir(), picture);
		boolean inFilesDir = isInFilesDir(context, file);
		Bitmap bitmap = null;
		if (inFilesDir && file.exists()) {
			// 有檔案，做為圖片
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		if (bitmap == null) {
			// 沒檔案，從網路指定之URL下載圖片檔案，並儲存
			bitmap = Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + picture);
			if (inFilesDir && bitmap != null) {
				file.getParentFile().mkdirs();
				Utilities.saveBitmapToFile(file, bitmap);
			}
		}
		return bitmap;
	}

	private static boolean isInFilesDir(Context context, File file) {
		try {
			String base = context.getFilesDir().getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

}
