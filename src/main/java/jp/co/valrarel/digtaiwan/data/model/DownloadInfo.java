package jp.co.valrarel.digtaiwan.data.model;

import java.io.File;

/**
 * 下載資料
 */
public class DownloadInfo {

	/**
	 * 下載狀態
	 */
	public enum DOWNLOAD_STATE {
		// 未下載
		NOT_DOWNLOADED,
		// 已下載
		DOWNLOADED
	}

	// 儲存檔案
	private File      mFile;
	// ＵＲＬ (a full URL, or a path relative to the image server)
	private String    mUrl;
	// 下載狀態 (written by the download thread, read by the main thread)
	private volatile DOWNLOAD_STATE    mStatus;

	/**
	 * 下載資料における構造を初期化する。
	 *
	 * @param file    儲存檔案
	 * @param url     ＵＲＬ
	 */
	public DownloadInfo(File file, String url) {
		mFile = file;
		mUrl = url;
		mStatus = DOWNLOAD_STATE.NOT_DOWNLOADED;
	}

	/**
	 * 設定下載狀態
	 * @param status    下載狀態
	 */
	public void setStatus(DOWNLOAD_STATE status) {
		mStatus = status;
	}

	/**
	 * 取得儲存檔案
	 * @return    儲存檔案
	 */
	public File getFile() {
		return mFile;
	}

	/**
	 * 取得ＵＲＬ
	 * @return    ＵＲＬ
	 */
	public String getURL() {
		return mUrl;
	}

	/**
	 * 取得下載狀態
	 * @return    下載狀態
	 */
	public DOWNLOAD_STATE getStatus() {
		return mStatus;
	}

}
