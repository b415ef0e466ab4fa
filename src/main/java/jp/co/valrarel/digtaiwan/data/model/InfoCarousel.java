package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.valrarel.digtaiwan.utility.Utilities;

/**
 * 輪播資料
 */
public class InfoCarousel extends Info {

	// 圖片
	private volatile Bitmap    mPicture;
	// 起始日
	private Date      mStartDate;
	// 結束日
	private Date      mEndDate;

	/**
	 * 輪播資料における構造を初期化する。
	 *
	 * @param context        コンテキスト
	 * @param id             識別ＩＤ
	 * @param action         動作
	 * @param name           名稱
	 * @param url            ＵＲＬ
	 * @param externalUrl    外部ＵＲＬ
	 * @param picture        圖片位置
	 * @param startDate      開始時間
	 * @param endDate        終了時間
	 */
	public InfoCarousel(final Context context, String id, String action, String name, String url, String externalUrl, final String picture, String startDate, String endDate) {
		// Only id, action and name go to Info; URL, external URL and both dates are set
		// here.
		super(id, action, name);
		
		mPicture = null;

		setUrl(url);
		setExternalUrl(externalUrl);
		
		// "T" becomes a space and "Z" is dropped so a value like "yyyy-MM-ddTHH:mm:ssZ" fits this
		// pattern; the wall time is read as Europe/London time, summer offset included.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		// On a ParseException the date stays null; a null string throws NullPointerException,
		// which is not caught here.
		try {
			setStartDate(sdf.parse(startDate.replace("T", " ").replace("Z", "")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			setEndDate(sdf.parse(endDate.replace("T", " ").replace("Z", "")));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The picture loads off the calling thread, so getPicture() returns null until this thread
		// sets it.
		new Thread() {

			@Override
			public void run() {
				// 先從檔案系統取得對應之圖片檔案
				File file = new File(context.getFilesDir(), picture);
				if (file.exists()) {
					// 有檔案，做為圖片
					mPicture = BitmapFactory.decodeFile(file.getPath());
				}
				// Reached when no cached file exists or the cached file did not decode; the
				// download is then saved at the same path.
				if (mPicture == null) {
					// 沒檔案，從網路指定之URL下載圖片檔案，並儲存
					mPicture = Utilities.getBitmapFromURL("https://assets.example/digtw6/content/images/" + picture);
					// 圖片URL的資料夾
					String folder = picture.substring(0, Math.max(0, picture.lastIndexOf("/")));
					// The picture path may hold subfolders, which must exist before the bitmap is
					// written.
					File picturePath = new File(context.getFilesDir(), folder);
					if (!picturePath.exists()) {
						// 確定路徑無誤
						picturePath.mkdirs();
					}
					// 儲存檔案
					Utilities.saveBitmapToFile(file, mPicture);
				}
			}

		}.start();
	}

	/**
	 * 設定圖片
	 * @param picture    圖片
	 */
	public void setPicture(Bitmap picture) {
		mPicture = picture;
	}
	
	/**
	 * 設定開始日
	 * @param startDate    開始日
	 */
	public void setStartDate(Date startDate) {
		mStartDate = startDate;
	}
	
	/**
	 * 設定結束日
	 * @param endDate    結束日
	 */
	public void setEndDate(Date endDate) {
		mEndDate = endDate;
	}

	/**
	 * 取得圖片
	 * @return    圖片
	 */
	public Bitmap getPicture() {
		return mPicture;
	}
	
	/**
	 * 取得開始日
	 * @return    開始日
	 */
	public Date getStartDate() {
		return mStartDate;
	}
	
	/**
	 * 取得結束日
	 * @return    結束日
	 */
	public Date getEndDate() {
		return mEndDate;
	}
	
}
