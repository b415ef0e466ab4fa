package jp.co.valrarel.digtaiwan.data.model;

/**
 * 進度資料
 */
public class Progress {

	// 目前值 (written by a worker thread, read by the main thread)
	private volatile int    mValue;
	// 最大值
	private volatile int    mMax;

	/**
	 * 設定目前值
	 * @param value    目前值
	 */
	public void setValue(int value) {
		mValue = value;
	}

	/**
	 * 設定最大值
	 * @param max    最大值
	 */
	public void setMax(int max) {
		mMax = max;
	}

	/**
	 * 取得目前值
	 * @return    目前值
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * 取得最大值
	 * @return    最大值
	 */
	public int getMax() {
		return mMax;
	}

}
