package jp.co.valrarel.digtaiwan.data.model;

/**
 * 首頁資料
 */
public class Info {

	// 識別ＩＤ
	private String    mId;
	// 動作
	private String    mAction;
	// 名稱
	private String    mName;
	// ＵＲＬ
	private String    mUrl;
	// 外部ＵＲＬ
	private String    mExternalUrl;

	/**
	 * 首頁資料における構造を初期化する。
	 *
	 * @param id        識別ＩＤ
	 * @param action    動作 ("app", "article", "category", "guide")
	 * @param name      名稱
	 */
	public Info(String id, String action, String name) {
		// URL and external URL stay null until the subclass sets them.
		mId = id;
		mAction = action;
		mName = name;
	}

	/**
	 * 設定ＵＲＬ
	 * @param url    ＵＲＬ
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * 設定外部ＵＲＬ
	 * @param externalUrl    外部ＵＲＬ
	 */
	public void setExternalUrl(String externalUrl) {
		mExternalUrl = externalUrl;
	}

	/**
	 * 取得識別ＩＤ
	 * @return    識別ＩＤ
	 */
	public String getId() {
		return mId;
	}

	/**
	 * 取得動作
	 * @return    動作
	 */
	public String getAction() {
		return mAction;
	}

	/**
	 * 取得名稱
	 * @return    名稱
	 */
	public String getName() {
		return mName;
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

}
