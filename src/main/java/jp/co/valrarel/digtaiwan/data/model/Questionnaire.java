package jp.co.valrarel.digtaiwan.data.model;

/**
 * 問卷資料
 */
public class Questionnaire {

	// コード
	private String        mCode;
	// 説明
	private String        mDescription;
	// シークエンス
	private int        mSequence;
	// チェックされる
	private boolean mChecked;

	/**
	 * 問卷における構造を初期化する。
	 *
	 * @param code             コード
	 * @param description      説明
	 * @param sequence         シークエンス
	 */
	public Questionnaire(String code, String description, int sequence) {
		// Every item starts unchecked; only setChecked changes that.
		mChecked = false;

		// Code and description are stored as given, so the getters can return null.
		setCode(code);
		setDescription(description);
		setSequence(sequence);
	}

	/**
	 * 設定コード
	 * @param code    コード
	 */
	public void setCode(String code) {
		mCode = code;
	}

	/**
	 * 設定説明
	 * @param description    説明
	 */
	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * 設定シークエンス
	 * @param sequence    シークエンス
	 */
	public void setSequence(int sequence) {
		mSequence = sequence;
	}

	/**
	 * 設定チェックされる
	 * @param checked    チェックされる
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	/**
	 * コードを取得する
	 * @return    コード
	 */
	public String getCode() {
		return mCode;
	}

	/**
	 * 説明を取得する
	 * @return    説明
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * シークエンスを取得する
	 * @return    シークエンス
	 */
	public int getSequence() {
		return mSequence;
	}

	/**
	 * チェックされる
	 * @return    チェックされる
	 */
	public boolean isChecked() {
		return mChecked;
	}
}
