package jp.co.valrarel.digtaiwan.data.model;

import android.content.Context;

/**
 * 商品資料
 */
public class Product extends Card {

	// 説明
	private String    description;
	// 価格
	private String        price;
	// 推薦度
	private float        rating;

	/**
	 * 商品における構造を初期化する。
	 *
	 * @param context        コンテキスト
	 * @param id             識別ＩＤ
	 * @param title          タイトル
	 * @param description    説明
	 * @param price          価格
	 * @param url            ＵＲＬ
	 * @param externalUrl    外部ＵＲＬ
	 * @param picture        圖片位置
	 * @param rating         推薦度
	 * @param enabled        有効である
	 */
	public Product(Context context, String id, String title, String description, String price, String url, String externalUrl, String picture, float rating, boolean enabled) {
		// Card takes the shared fields; this class adds only description, price and rating.
		super(context, id, title, url, externalUrl, picture, enabled);

		// The setters turn a null description or price into "", so the getters never return null
		// for them.
		setDescription(description);
		setPrice(price);
		setRating(rating);
	}

	/**
	 * 設定説明
	 * @param description    説明
	 */
	public void setDescription(String description) {
		// 空を許可しないため
		this.description = description == null ? "" : description;
	}

	/**
	 * 設定価格
	 * @param price    価格
	 */
	public void setPrice(String price) {
		// 空を許可しないため
		this.price = price == null ? "" : price;
	}
	
	/**
	 * Stored as given, with no range check.
	 */
	public void setRating(float rating) {
		this.rating = rating;
	}

	/**
	 * 取得説明
	 * @return    説明
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 取得価格
	 * @return    価格
	 */
	public String getPrice() {
		return price;
	}
	
	public float getRating() {
		return rating;
	}
}
