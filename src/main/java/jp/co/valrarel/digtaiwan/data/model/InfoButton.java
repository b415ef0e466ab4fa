package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.utility.Utilities;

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
				// 先從檔案系統取得對應之圖片檔案
				File file = new File(context.getFilesDir(), picture);
				// The name comes from the server; a path outside the files dir is neither read nor
				// written.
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
						// 確定路徑無誤
						file.getParentFile().mkdirs();
						// 儲存檔案
						Utilities.saveBitmapToFile(file, bitmap);
					}
				}
				mPicture = bitmap;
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

	private static boolean isInFilesDir(Context context, File file) {
		try {
			String base = context.getFilesDir().getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

}
