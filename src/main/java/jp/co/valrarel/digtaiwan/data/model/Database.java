package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.sqlite.DatabaseHelper;
import jp.co.valrarel.digtaiwan.sqlite.model.Version;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;

/**
 * 資料庫資料
 */
public class Database {
	private static final String TAG = "Database";

	// 重試間隔 (ms)
	private static final long RETRY_INTERVAL = 3000;

	// 檔案鎖 (one per file name). The service rebuilds its map of databases on every parse, so
	// two objects may stand for the same file; the lock keeps them from writing it at once.
	private static final HashMap<String, Object> sFileLocks = new HashMap<String, Object>();

	/**
	 * 分割檔案
	 */
	public static class SplitFile {

		// 檔案名稱
		private String    mFileName;
		// ＭＤ５
		private String    mMd5;
		// シークエンス
		private int       mSequence;
		// 大小
		private int       mSize;
		// 總數
		private int       mTotalCount;

		/**
		 * 分割檔案における構造を初期化する。
		 *
		 * @param fileName      檔案名稱
		 * @param md5           ＭＤ５ (hex)
		 * @param sequence      シークエンス
		 * @param size          大小
		 * @param totalCount    總數
		 */
		public SplitFile(String fileName, String md5, int sequence, int size, int totalCount) {
			mFileName = fileName;
			mMd5 = md5;
			mSequence = sequence;
			mSize = size;
			mTotalCount = totalCount;
		}

	}

	// コンテキスト
	private Context            mContext;
	// 檔案名稱
	private String             mFileName;
	// 分割檔案
	private List<SplitFile>    mSplitFiles;
	// 語言
	private String             mLanguage;
	// 版本
	private int                mVersion;
	// 進度 (parts joined / all parts)
	private Progress           mProgress;
	// 檔案路徑, null until the file is ready
	private volatile String    mPath;
	// 準備中
	private boolean            mLoading;
	// 資料庫
	private DatabaseHelper     mHelper;

	/**
	 * 資料庫における構造を初期化する。
	 *
	 * @param context       コンテキスト
	 * @param fileName      檔案名稱
	 * @param splitFiles    分割檔案
	 * @param language      語言
	 * @param version       版本
	 */
	public Database(Context context, String fileName, ArrayList<SplitFile> splitFiles, String language, int version) {
		mContext = context;
		mFileName = fileName;
		mSplitFiles = splitFiles;
		mLanguage = language;
		mVersion = version;

		mProgress = new Progress();
		mProgress.setValue(0);
		mProgress.setMax(splitFiles.size());

		mPath = null;
		mLoading = false;
		mHelper = null;

		// Nobody else starts the download: the splash only polls getPath() and getProgress().
		startLoading();
	}

	/**
	 * 取得檔案路徑
	 * @return    absolute path of the database file, or null while it is not ready
	 */
	public String getPath() {
		String path = mPath;
		// DatabaseHelper deletes the file when a query fails; fetch it again then.
		if (path != null && !new File(path).exists()) {
			path = null;
			startLoading();
		}
		return path;
	}

	/**
	 * 取得進度
	 * @return    進度
	 */
	public Progress getProgress() {
		return mProgress;
	}

	/**
	 * 取得資料庫
	 * @param context    コンテキスト
	 * @return    資料庫, or null while the file is not ready
	 */
	public DatabaseHelper getDB(Context context) {
		String path = getPath();
		if (path == null) {
			return null;
		}
		synchronized (this) {
			if (mHelper == null) {
				mHelper = new DatabaseHelper(context, path, mVersion);
			}
			return mHelper;
		}
	}

	private synchronized void startLoading() {
		if (mLoading) {
			return;
		}
		mLoading = true;
		mPath = null;

		new Thread() {

			@Override
			public void run() {
				File file = new File(mContext.getFilesDir(), mFileName);
				boolean ready = false;
				while (!ready) {
					synchronized (getFileLock(mFileName)) {
						// A file of this version may already be here, from an earlier start or
						// from another object for the same file that held the lock before us.
						ready = isCurrentFile(file) || downloadFile(file);
					}
					if (!ready) {
						// Retry until the server answers, so a splash waiting on getPath() ends
						// once it is back.
						try {
							Thread.sleep(RETRY_INTERVAL);
						} catch (InterruptedException e) {
							Log.w(TAG, "Retry wait exception message = " + e.getMessage());
						}
					}
				}
				synchronized (Database.this) {
					mPath = file.getAbsolutePath();
					mLoading = false;
				}
			}

		}.start();
	}

	private static Object getFileLock(String fileName) {
		synchronized (sFileLocks) {
			Object lock = sFileLocks.get(fileName);
			if (lock == null) {
				lock = new Object();
				sFileLocks.put(fileName, lock);
			}
			return lock;
		}
	}

	/**
	 * The file is current when its app6_version row for this file name holds this version.
	 */
	private boolean isCurrentFile(File file) {
		if (!file.exists()) {
			return false;
		}
		DatabaseHelper helper = new DatabaseHelper(mContext, file.getAbsolutePath(), mVersion);
		try {
			for (Version version : helper.getVersions()) {
				if (mFileName.equals(version.getFileName())) {
					return version.getValue() == mVersion;
				}
			}
		} catch (Exception e) {
			// Not a readable database, or one with a newer user_version than ours.
			Log.w(TAG, "Check version exception message = " + e.getMessage());
		} finally {
			helper.close();
		}
		return false;
	}

	/**
	 * Fetches every part in sequence order, checks each md5 and joins them into a temporary file,
	 * which replaces the database file only when every part was right.
	 */
	private boolean downloadFile(File file) {
		List<SplitFile> parts = new ArrayList<SplitFile>(mSplitFiles);
		Collections.sort(parts, (t0, t1) -> Integer.compare(t0.mSequence, t1.mSequence));

		mProgress.setValue(0);
		mProgress.setMax(parts.size());

		if (parts.isEmpty() || parts.size() != parts.get(0).mTotalCount) {
			Log.w(TAG, "Split files of " + mFileName + " are incomplete");
			return false;
		}

		File temp = new File(file.getPath() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(temp)) {
				for (int i = 0; i < parts.size(); i++) {
					if (!appendPart(parts.get(i), out)) {
						return false;
					}
					mProgress.setValue(i + 1);
				}
			}
			// Journals left by the replaced file must not be applied to the new one.
			for (String suffix : new String[] { "-journal", "-wal", "-shm" }) {
				new File(file.getPath() + suffix).delete();
			}
			return temp.renameTo(file);
		} catch (Exception e) {
			Log.w(TAG, "Download database exception message = " + e.getMessage());
			return false;
		} finally {
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	/**
	 * Writes one part to out and reports whether its md5 matched.
	 */
	private boolean appendPart(SplitFile part, OutputStream out) throws IOException, NoSuchAlgorithmException {
		File partFile = new File(mContext.getFilesDir(), part.mFileName);
		try {
			if (Utilities.downloadFile(new URL(BuildConfig.DB_URL + part.mFileName), partFile) == -1) {
				Log.w(TAG, "Download " + part.mFileName + " failed");
				return false;
			}
			byte[] bytes = Files.readAllBytes(partFile.toPath());
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				md5.append(String.format("%02x", b & 0xff));
			}
			if (!md5.toString().equalsIgnoreCase(part.mMd5)) {
				Log.w(TAG, "Md5 of " + part.mFileName + " does not match");
				return false;
			}
			out.write(bytes);
			return true;
		} finally {
			partFile.delete();
		}
	}

}
