/*
 * Android service that fetches per-language content (database versions, lists of content files,
 * home screen items, currency rates, questionnaires and shop pages) from a REST API, parses the
 * JSON into static lists and maps, and keeps the last good response of each kind in the APP_DATA
 * shared preferences. Each public fetch method runs on its own thread and reports back by posting
 * a message to the caller's Handler. When the request or the parse fails, it re-parses the stored
 * copy and tells the caller through arg2 whether usable data remains. Bound clients reach the
 * instance through ServiceBinder and read results through the static getters. Every URL and
 * preference key carries the server language code from getLanguage(getLanguage()), built from the
 * APP_SETTINGS language and country and the map filled in onCreate.
 */
package jp.co.valrarel.digtaiwan.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.valrarel.digtaiwan.data.model.Currency;
import jp.co.valrarel.digtaiwan.data.model.Database;
import jp.co.valrarel.digtaiwan.data.model.DownloadInfo;
import jp.co.valrarel.digtaiwan.data.model.InfoButton;
import jp.co.valrarel.digtaiwan.data.model.InfoCarousel;
import jp.co.valrarel.digtaiwan.data.model.Questionnaire;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.NameValuePair;
import jp.co.valrarel.digtaiwan.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor builds the binder; onCreate must run before any fetch or getLanguage(String)
 * call, because it fills mLanguageMap and the static collections that those calls use.
 */
public class DigService extends Service {

	/**
	 * Passed as arg2 of every error message, not only those from home fetches: HOME_DATA_EXISTED
	 * means the stored copy of that response re-parsed successfully, so the static data can still
	 * be shown; HOME_DATA_NOT_EXIST means it did not.
	 */
	public static final int HOME_DATA_NOT_EXIST = 0;
	public static final int HOME_DATA_EXISTED = 1;

	private static final String TAG = "DigService";

	/**
	 * Set in onStartCommand and cleared in onDestroy, so it stays false while the service is only
	 * bound and never started.
	 */
	private static boolean isRunning;

	/**
	 * Static so that screens can read the last parsed data through static getters without holding
	 * the binder. onCreate assigns new objects to these, so a reference taken before the service
	 * was recreated points at a collection that is no longer updated.
	 */
	private static HashMap<String, Database> mDatabaseMap;
	private static ArrayList<InfoCarousel> mHomeCarouselList;
	private static ArrayList<InfoButton> mHomeExploreList;
	private static ArrayList<InfoButton> mHomeButtonList;
	private static ArrayList<Currency> mCurrencyList;
	private static HashMap<String, List<Questionnaire>> mQuestionnaireListMap;
	/**
	 * Assigned by a background thread started from parseHomeInfo; isExistedTravelPicture can
	 * already be true while this is still null, because the flag is set before the decode or
	 * download finishes.
	 */
	private static Bitmap mTravelPicture;
	private static boolean isExistedTravelPicture;
	/**
	 * Last successfully parsed data_date of the currency response; if that date fails to parse,
	 * the previous value stays.
	 */
	private static Date mCurrencyDate;
	/**
	 * Id chosen by parseCurrencyInfo, either the currency matching the stored preference or a
	 * server default; getSelectedCurrency looks it up in mCurrencyList.
	 */
	private static String mCurrencySelectedId;
	/**
	 * Set before the questionnaire options are checked, so it changes even when
	 * parseQuestionnaireInfo then returns false.
	 */
	private static String mQuestionnaireId;

	/**
	 * Maps a Locale language code to the server's language path segment, e.g. ja to jp and ko to
	 * kr; filled in onCreate and read by getLanguage(String).
	 */
	private HashMap<String, String> mLanguageMap;

	private final String METHOD_GET = "GET";
	private final String METHOD_POST = "POST";
	/**
	 * Path segments appended to the versioned API base URL; most are followed by the server
	 * language code.
	 */
	private final String API_CACHE = "cachedata/";
	private final String API_CURR = "curr/";
	private final String API_DB_VERSION = "dbversion/";
	private final String API_FEEDBACK = "feedback";
	private final String API_HOME = "home/";
	private final String API_OFFLINE = "offlinemode_areas/";
	private final String API_ONLINE_GUIDE = "online/guide/";
	private final String API_ONLINE_SHOP = "online/shop/";
	private final String API_QUESTIONNAIRE = "qnr/";
	private final String API_SYSTEM_REPORT = "systemreport";
	/**
	 * Query parameter names used when building request URLs or POST parameters.
	 */
	private final String SERVICE_COMMAND_FIELD_CATEGORY = "cate";
	private final String SERVICE_COMMAND_FIELD_DATA = "data";
	private final String SERVICE_COMMAND_FIELD_LIMIT = "limit";
	private final String SERVICE_COMMAND_FIELD_OFFSET = "offset";
	private final String SERVICE_COMMAND_FIELD_QUERY = "query";
	private final String SERVICE_COMMAND_FIELD_UID = "uid";
	/**
	 * JSON field names read from API responses by the parse methods.
	 */
	private final String SERVICE_RESPONSE_FIELD_ACTION = "action";
	private final String SERVICE_RESPONSE_FIELD_BUTTONS = "buttons";
	private final String SERVICE_RESPONSE_FIELD_CAROUSELS = "carousels";
	private final String SERVICE_RESPONSE_FIELD_CODE = "code";
	private final String SERVICE_RESPONSE_FIELD_COUNTRY_CODE = "country_code";
	private final String SERVICE_RESPONSE_FIELD_COUNTRY_NAME = "country_name_ml";
	private final String SERVICE_RESPONSE_FIELD_COUNTRY_NAME_ZHTW = "country_name_zhtw";
	private final String SERVICE_RESPONSE_FIELD_CURRENCIES = "currencies";
	private final String SERVICE_RESPONSE_FIELD_CURRENCY_CODE = "currency_code_ml";
	private final String SERVICE_RESPONSE_FIELD_CURRENCY_CODE_ZHTW = "currency_code_zhtw";
	private final String SERVICE_RESPONSE_FIELD_DATA_DATE = "data_date";
	private final String SERVICE_RESPONSE_FIELD_DEFAULTS = "defaults";
	private final String SERVICE_RESPONSE_FIELD_DESCRIPTION = "desc";
	private final String SERVICE_RESPONSE_FIELD_END_DATE = "edate";
	private final String SERVICE_RESPONSE_FIELD_EXCHANGE_RATE = "exchange_value";
	private final String SERVICE_RESPONSE_FIELD_EXPLORES = "explores";
	private final String SERVICE_RESPONSE_FIELD_FILE_NAME = "filename";
	private final String SERVICE_RESPONSE_FIELD_ID = "id";
	private final String SERVICE_RESPONSE_FIELD_LANGUAGE = "lang";
	private final String SERVICE_RESPONSE_FIELD_MD5 = "md5";
	private final String SERVICE_RESPONSE_FIELD_NAME = "name";
	private final String SERVICE_RESPONSE_FIELD_OPTIONS = "options";
	private final String SERVICE_RESPONSE_FIELD_PICTURE = "pic_filename";
	private final String SERVICE_RESPONSE_FIELD_START_DATE = "sdate";
	private final String SERVICE_RESPONSE_FIELD_SEQUENCE = "seq";
	private final String SERVICE_RESPONSE_FIELD_SIZE = "size";
	private final String SERVICE_RESPONSE_FIELD_SPLITFILES = "splitfiles";
	private final String SERVICE_RESPONSE_FIELD_STATUS = "status";
	private final String SERVICE_RESPONSE_FIELD_TOTAL_COUNT = "totalcount";
	private final String SERVICE_RESPONSE_FIELD_TRAVEL_INFO_PICTURE = "travelinfo_pic_filename";
	private final String SERVICE_RESPONSE_FIELD_TRAVEL_INFOS = "travelinfos";
	private final String SERVICE_RESPONSE_FIELD_URL = "url";
	private final String SERVICE_RESPONSE_FIELD_URL_EXTERNAL = "url_external";
	private final String SERVICE_RESPONSE_FIELD_VERSION = "version";
	private final String SERVICE_RESPONSE_FIELD_VERSIONS = "versions";
	/**
	 * Name of the shared preferences file holding cached responses, the currency preference and
	 * favorites.
	 */
	private final String SP_APP_DATA = "APP_DATA";
	/**
	 * Response cache keys get the server language code appended, e.g. home plus jp gives homejp,
	 * so each language keeps its own copy; curr_pref and the favorite keys are stored without a
	 * suffix.
	 */
	private final String APP_DATA_DB = "db";
	private final String APP_DATA_CACHE = "cache";
	private final String APP_DATA_HOME = "home";
	private final String APP_DATA_CURR = "curr";
	private final String APP_DATA_CURR_PREF = "curr_pref";
	private final String APP_DATA_QUESTIONNAIRE = "questionnaire";
	private final String APP_DATA_FAVORITE_SPOT = "favorite_spot";
	private final String APP_DATA_FAVORITE_PRODUCT = "favorite_product";

	/**
	 * One binder per instance; bound clients call getService on it to reach this instance's
	 * non-static methods.
	 */
	private IBinder mBinder;

	public DigService() {
		super();
		mBinder = new ServiceBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The parse methods later clear and refill these same instances rather than replacing
		// them.
		mHomeCarouselList = new ArrayList<InfoCarousel>();

		mHomeExploreList = new ArrayList<InfoButton>();

		mHomeButtonList = new ArrayList<InfoButton>();

		mCurrencyList = new ArrayList<Currency>();

		mDatabaseMap = new HashMap<String, Database>();

		// Only these four languages are mapped; getLanguage() narrows any other device language to
		// English, so the lookup in getLanguage(String) finds a value for it.
		mLanguageMap = new HashMap<String, String>();
		mLanguageMap.put(Locale.CHINESE.getLanguage(), "zh");
		mLanguageMap.put(Locale.ENGLISH.getLanguage(), "en");
		mLanguageMap.put(Locale.JAPANESE.getLanguage(), "jp");
		mLanguageMap.put(Locale.KOREAN.getLanguage(), "kr");

		mQuestionnaireListMap = new HashMap<String, List<Questionnaire>>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system does not recreate the service by itself after killing it.
		// The start intent carries no work here; all work comes from explicit method calls.
		isRunning = true;

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;

		super.onDestroy();
	}

	/**
	 * Local binder that hands back the service object itself, so it only works for clients in the
	 * same process.
	 */
	public class ServiceBinder extends Binder {

		public DigService getService() {
			return DigService.this;
		}
	}

	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * These getters return the live static collections, not copies; later parses clear and refill
	 * them in place, so callers see the contents change after each refresh.
	 */
	public static HashMap<String, Database> getDBInfo() {
		return mDatabaseMap;
	}

	public static ArrayList<InfoCarousel> getHomeCarousels() {
		return mHomeCarouselList;
	}

	public static ArrayList<InfoButton> getHomeExplores() {
		return mHomeExploreList;
	}

	public static ArrayList<InfoButton> getHomeButtons() {
		return mHomeButtonList;
	}

	public static ArrayList<Currency> getCurrencies() {
		return mCurrencyList;
	}
	
	/**
	 * Questionnaires are stored per server language code, so this returns null until a
	 * questionnaire has been parsed for the current language.
	 */
	public List<Questionnaire> getQuestionnaires() {
		return mQuestionnaireListMap.get(getLanguage(getLanguage()));
	}

	/**
	 * Linear search by id. With no selection, mCurrencySelectedId is null, equals never matches
	 * and null is returned; an item with a null id throws inside the try, is logged and skipped.
	 */
	public static Currency getSelectedCurrency() {
		Currency currency = null;

		if (mCurrencyList != null) {
			for (Currency item : mCurrencyList) {
				try {
					if (item.getId().equals(mCurrencySelectedId)) {
						currency = item;
						break;
					}
				} catch (Exception e) {
					Log.w(TAG, "get default currency exception message = " + e.getMessage());
				}
			}
		}

		return currency;
	}

	public static boolean isTravelPictureExisted() {
		return isExistedTravelPicture;
	}

	public static Bitmap getTravelPicture() {
		return mTravelPicture;
	}

	public static Date getCurrencyDate() {
		return mCurrencyDate;
	}

	/**
	 * Stores the code under curr_pref, which parseCurrencyInfo compares against each currency's
	 * country_code; the current selection changes only on the next currency parse.
	 */
	public void setSelectedCurrencyCode(String selectedCurrencyCode) {
		Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CURR_PREF, selectedCurrencyCode);
	}

	public static String getQuestionnaireId() {
		return mQuestionnaireId;
	}

	public HashMap<String, String> getLanguageMap() {
		return mLanguageMap;
	}

	/**
	 * A missing, empty or malformed stored value ends in the second catch and yields a new empty
	 * array, so this method never returns null.
	 */
	public JSONArray getFavoriteSpot() {
		String favoriteSpotString = null;
		try {
			favoriteSpotString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_FAVORITE_SPOT);
		} catch (Exception e) {
			Log.w(TAG, "Read favorite spot data exception message = " + e.getMessage());
		}

		try {
			return new JSONArray(favoriteSpotString);
		} catch (Exception e) {
			Log.w(TAG, "Get favorite spot data exception message = " + e.getMessage());
			return new JSONArray();
		}
	}

	/**
	 * Null clears the entry by storing an empty string, which getFavoriteSpot turns back into an
	 * empty array.
	 */
	public void setFavoriteSpot(JSONArray favoriteSpot) {
		if (favoriteSpot != null) {
			String favoriteSpotString = favoriteSpot.toString();
			Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_FAVORITE_SPOT, favoriteSpotString);
		} else {
			Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_FAVORITE_SPOT, "");
		}
	}

	/**
	 * Same read path as getFavoriteSpot, under the favorite_product key.
	 */
	public JSONArray getFavoriteProduct() {
		String favoriteProductString = null;
		try {
			favoriteProductString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_FAVORITE_PRODUCT);
		} catch (Exception e) {
			Log.w(TAG, "Read favorite spot data exception message = " + e.getMessage());
		}

		try {
			return new JSONArray(favoriteProductString);
		} catch (Exception e) {
			Log.w(TAG, "Get favorite product data exception message = " + e.getMessage());
			return new JSONArray();
		}
	}

	/**
	 * Same as setFavoriteSpot for products; null stores an empty string.
	 */
	public void setFavoriteProduct(JSONArray favoriteProduct) {
		if (favoriteProduct != null) {
			String favoriteProductString = favoriteProduct.toString();
			Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_FAVORITE_PRODUCT, favoriteProductString);
		} else {
			Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_FAVORITE_PRODUCT, "");
		}
	}

	/**
	 * Fetches the database version list on a worker thread. On success it posts successMessage;
	 * otherwise it posts errorMessage with arg1 -1 for no HTTP response or -2 for an unparsable
	 * one, and arg2 saying whether the stored copy parsed instead. If sending inside the fallback
	 * throws, the exception is only logged and no message reaches the caller.
	 */
	public void getDBInfo(final Handler handler, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;
				String dbString = null;
				// Device identifier sent as the uid query parameter.
				String uniqueId = SERVICE_COMMAND_FIELD_UID + "=" + Utilities.getUniqueID(getApplicationContext());
				// Server language code, e.g. jp, or zhtw for Chinese with Taiwan's country code.
				String language = getLanguage(getLanguage());
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_DB_VERSION + language + "?" + uniqueId;
				final int HTTP_ERROR = -1;
				final int VERIFY_ERROR = -2;
				int status = 0;

				// Blocking request on this worker thread; a null result is treated as a network
				// failure.
				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				if (responseData != null) {
					if (parseDBInfo(responseData)) {
						try {
							dbString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_DB + language);
						} catch (Exception e) {
							Log.w(TAG, "Read db data exception message = " + e.getMessage());
						}

						// Writes only when the text changed, so an identical response causes no
						// preferences write.
						if (!responseData.equals(dbString)) {
							Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_DB + language, responseData);
						}

						handler.sendEmptyMessage(successMessage);
					} else {
						status = VERIFY_ERROR;
						try {
							dbString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_DB + language);
						} catch (Exception e) {
							Log.w(TAG, "Read db data exception message = " + e.getMessage());
						}

						// Re-parsing the stored copy clears mDatabaseMap again, replacing whatever
						// the failed parse of the new response left in it.
						try {
							if (parseDBInfo(dbString)) {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
							} else {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
							}
						} catch (Exception e) {
							Log.w(TAG, "getDBInfo exception message = " + e.getMessage());
						}
					}
				} else {
					try {
						status = HTTP_ERROR;
						dbString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_DB + language);
					} catch (Exception e) {
						Log.w(TAG, "Read db data exception message = " + e.getMessage());
					}

					try {
						if (parseDBInfo(dbString)) {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
						} else {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
						}
					} catch (Exception e) {
						Log.w(TAG, "getDBInfo exception message = " + e.getMessage());
					}
				}
			}
		}.start();
	}

	/**
	 * Clears mDatabaseMap, then adds one Database per entry of versions, keyed by its name, with
	 * its split files in response order. Any missing field or wrong type aborts with false,
	 * leaving only the entries parsed before the failure; a duplicate name keeps the later entry.
	 * A null argument also ends in the catch and returns false.
	 */
	private boolean parseDBInfo(String responseData) {
		try {
			JSONObject responseDataObj = null;
			JSONArray versionsArray = null;
			JSONArray splitFilesArray = null;
			JSONObject versionObj = null;
			JSONObject splitFilesObj = null;
			int versionsLength = 0;
			int splitFilesLength = 0;
			ArrayList<Database.SplitFile> splitFileList = null;

			mDatabaseMap.clear();

			responseDataObj = new JSONObject(responseData);
			versionsArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_VERSIONS);

			versionsLength = versionsArray.length();

			for (int i = 0; i < versionsLength; i++) {
				versionObj = (JSONObject) versionsArray.get(i);
				splitFilesArray = versionObj.getJSONArray(SERVICE_RESPONSE_FIELD_SPLITFILES);
				splitFileList = new ArrayList<Database.SplitFile>();

				for (int j = 0; j < splitFilesArray.length(); j++) {
					splitFilesObj = splitFilesArray.getJSONObject(j);
					splitFileList.add(new Database.SplitFile(splitFilesObj.getString(SERVICE_RESPONSE_FIELD_FILE_NAME), splitFilesObj.getString(SERVICE_RESPONSE_FIELD_MD5),
							splitFilesObj.getInt(SERVICE_RESPONSE_FIELD_SEQUENCE), splitFilesObj.getInt(SERVICE_RESPONSE_FIELD_SIZE), splitFilesObj
									.getInt(SERVICE_RESPONSE_FIELD_TOTAL_COUNT)));
				}

				mDatabaseMap.put(versionObj.getString(SERVICE_RESPONSE_FIELD_NAME), new Database(getApplicationContext(), versionObj.getString(SERVICE_RESPONSE_FIELD_FILE_NAME),
						splitFileList, versionObj.getString(SERVICE_RESPONSE_FIELD_LANGUAGE), versionObj.getInt(SERVICE_RESPONSE_FIELD_VERSION)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "parse db info exception message = " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Requests the list of content files and, on success, posts the files still missing locally as
	 * the message object. Error paths mirror getDBInfo, except that after an HTTP failure with a
	 * usable stored copy the missing-file list from that copy is attached as the message object,
	 * while after a parse failure no list is attached.
	 */
	public void getCacheInfo(final Handler handler, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String language = getLanguage(getLanguage());
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_CACHE + language;
				String responseData = null;
				List<DownloadInfo> downloadFileList = null;
				String cacheString = null;
				final int HTTP_ERROR = -1;
				final int VERIFY_ERROR = -2;
				int status = 0;

				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				if (responseData != null) {
					downloadFileList = parseCacheInfo(responseData);

					if (downloadFileList != null) {
						try {
							cacheString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CACHE + language);
						} catch (Exception e) {
							Log.w(TAG, "Read cache data exception message = " + e.getMessage());
						}

						// When it succeeds, parseCacheInfo has already stored responseData under
						// this same key, so this comparison is made against that value.
						if (!responseData.equals(cacheString)) {
							Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CACHE + language, responseData);
						}

						// The message object is the list of DownloadInfo entries the caller still
						// has to download.
						handler.sendMessage(handler.obtainMessage(successMessage, downloadFileList));
					} else {
						status = VERIFY_ERROR;
						try {
							cacheString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CACHE + language);
						} catch (Exception e) {
							Log.w(TAG, "Read cache data exception message = " + e.getMessage());
						}

						try {
							downloadFileList = parseCacheInfo(cacheString);
							if (downloadFileList != null) {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
							} else {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
							}
						} catch (Exception e) {
							Log.w(TAG, "getCacheInfo exception message = " + e.getMessage());
						}
					}

				} else {

					try {
						status = HTTP_ERROR;
						cacheString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CACHE + language);
					} catch (Exception e) {
						Log.w(TAG, "Read cache data exception message = " + e.getMessage());
					}

					try {
						downloadFileList = parseCacheInfo(cacheString);
						if (downloadFileList != null) {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED, downloadFileList));
						} else {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
						}
					} catch (Exception e) {
						Log.w(TAG, "getCacheInfo exception message = " + e.getMessage());
					}

				}
			}
		}.start();
	}

	/**
	 * Walks groups, each with a basepath and an items array of file names, and collects the files
	 * absent under the app's files directory, each paired with the name to download. On success it
	 * also stores the response under the cache key; any exception, including one from the path
	 * check, returns null for the whole response.
	 */
	private List<DownloadInfo> parseCacheInfo(String responseData) {
		try {
			JSONArray groupsArray = null;
			JSONObject groupObj = null;
			JSONArray itemsArray = null;
			int groupsLength = 0;
			int itemsLength = 0;
			String baseDirUrl = null;
			String downloadFileName = null;
			String itemsString = null;
			File file = null;
			List<DownloadInfo> downloadFileList = new ArrayList<DownloadInfo>();

			JSONObject responseDataObj = new JSONObject(responseData);

			groupsArray = responseDataObj.getJSONArray("groups");

			groupsLength = groupsArray.length();

			for (int i = 0; i < groupsLength; i++) {
				groupObj = groupsArray.getJSONObject(i);
				baseDirUrl = groupObj.getString("basepath");
				itemsArray = groupObj.getJSONArray("items");
				itemsLength = itemsArray.length();

				for (int j = 0; j < itemsLength; j++) {
					itemsString = itemsArray.getString(j);
					// For pic groups the image host prefix is stripped so the base path becomes
					// relative; repeating the replace for later items finds nothing more to strip.
					if ("pic".equals(groupObj.getString("type"))) {
						baseDirUrl = baseDirUrl.replace("https://images.digtw.example/digtw6/content/images/", "");
					}
					downloadFileName = baseDirUrl + itemsString;

					// A base path still starting with http keeps its files flat under others/ by
					// item name; otherwise the local path is basepath plus item, e.g. basepath
					// a/b/ and item c.png give a/b/c.png inside the files directory.
					if (baseDirUrl.startsWith("http")) {
						file = new File(getFilesDir(), "others/" + itemsArray.getString(j));
					} else {
						file = new File(getFilesDir(), downloadFileName);
					}

					// Segments such as .. in basepath or an item can resolve outside the files
					// directory; such entries are skipped and never queued.
					if (!isInsideFilesDir(file)) {
						Log.w(TAG, "parse cache info skipped item outside files dir = " + downloadFileName);
						continue;
					}

					// Only absent files are queued, so a file whose name already exists locally is
					// not fetched again even if the server content changed.
					if (!file.exists()) {
						downloadFileList.add(new DownloadInfo(file, downloadFileName));
					}
				}
			}

			Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CACHE + getLanguage(getLanguage()), responseData);
			return downloadFileList;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "parse cache info exception message = " + e.getMessage());
			return null;
		}
	}

	/**
	 * Same fetch, cache and fallback flow as getDBInfo, for the home screen carousel, explore and
	 * button lists and the travel picture.
	 */
	public void getHomeInfo(final Handler handler, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;
				String uniqueId = SERVICE_COMMAND_FIELD_UID + "=" + Utilities.getUniqueID(getApplicationContext());
				String language = getLanguage(getLanguage());
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_HOME + language + "?" + uniqueId;
				String homeString = null;
				final int HTTP_ERROR = -1;
				final int VERIFY_ERROR = -2;
				int status = 0;

				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				if (responseData != null) {
					// parseHomeInfo returns true even when some sections failed, so success here
					// does not mean every list was filled.
					if (parseHomeInfo(responseData)) {
						try {
							homeString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_HOME + language);
						} catch (Exception e) {
							Log.w(TAG, "Read home data exception message = " + e.getMessage());
						}

						if (!responseData.equals(homeString)) {
							Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_HOME + language, responseData);
						}

						handler.sendEmptyMessage(successMessage);
					} else {
						status = VERIFY_ERROR;
						try {
							homeString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_HOME + language);
						} catch (Exception e) {
							Log.w(TAG, "Read home data exception message = " + e.getMessage());
						}

						try {
							if (parseHomeInfo(homeString)) {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
							} else {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
							}
						} catch (Exception e) {
							Log.w(TAG, "getHomeInfo exception message = " + e.getMessage());
						}
					}
				} else {
					try {
						status = HTTP_ERROR;
						homeString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_HOME + language);
					} catch (Exception e) {
						Log.w(TAG, "Read home data exception message = " + e.getMessage());
					}

					try {
						if (parseHomeInfo(homeString)) {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
						} else {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
						}
					} catch (Exception e) {
						Log.w(TAG, "getHomeInfo exception message = " + e.getMessage());
					}
				}

			}
		}.start();
	}

	/**
	 * Each list is cleared and filled in its own try, so a missing or malformed section leaves
	 * that list empty or partly filled while the other sections still load and the method still
	 * returns true. Only unparsable top-level JSON or an exception from the final preferences
	 * write returns false.
	 */
	private boolean parseHomeInfo(String responseData) {
		try {
			JSONObject responseDataObj = new JSONObject(responseData);

			try {
				JSONArray carouselsArray = null;
				JSONObject carouselObj = null;
				int carouselsLength = 0;

				mHomeCarouselList.clear();

				carouselsArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_CAROUSELS);
				carouselsLength = carouselsArray.length();

				for (int i = 0; i < carouselsLength; i++) {
					carouselObj = (JSONObject) carouselsArray.get(i);
					mHomeCarouselList.add(new InfoCarousel(getApplicationContext(), carouselObj.getString(SERVICE_RESPONSE_FIELD_ID), carouselObj.getString(SERVICE_RESPONSE_FIELD_ACTION),
							carouselObj.getString(SERVICE_RESPONSE_FIELD_NAME), carouselObj.getString(SERVICE_RESPONSE_FIELD_URL), carouselObj
									.getString(SERVICE_RESPONSE_FIELD_URL_EXTERNAL), carouselObj.getString(SERVICE_RESPONSE_FIELD_PICTURE), carouselObj
									.getString(SERVICE_RESPONSE_FIELD_START_DATE), carouselObj.getString(SERVICE_RESPONSE_FIELD_END_DATE)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONArray exploresArray = null;
				JSONObject exploreObj = null;
				int exploresLength = 0;

				mHomeExploreList.clear();

				exploresArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_EXPLORES);
				exploresLength = exploresArray.length();

				for (int i = 0; i < exploresLength; i++) {
					exploreObj = (JSONObject) exploresArray.get(i);
					mHomeExploreList.add(new InfoButton(getApplicationContext(), exploreObj.getString(SERVICE_RESPONSE_FIELD_ID),
							exploreObj.getString(SERVICE_RESPONSE_FIELD_ACTION), exploreObj.getString(SERVICE_RESPONSE_FIELD_NAME),
							exploreObj.getString(SERVICE_RESPONSE_FIELD_PICTURE)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONArray buttonsArray = null;
				JSONObject buttonObj = null;
				int buttonsLength = 0;

				mHomeButtonList.clear();

				buttonsArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_BUTTONS);
				buttonsLength = buttonsArray.length();

				for (int i = 0; i < buttonsLength; i++) {
					buttonObj = (JSONObject) buttonsArray.get(i);
					mHomeButtonList.add(new InfoButton(getApplicationContext(), buttonObj.getString(SERVICE_RESPONSE_FIELD_ID),
							buttonObj.getString(SERVICE_RESPONSE_FIELD_ACTION), buttonObj.getString(SERVICE_RESPONSE_FIELD_NAME),
							buttonObj.getString(SERVICE_RESPONSE_FIELD_URL), buttonObj.getString(SERVICE_RESPONSE_FIELD_URL_EXTERNAL), buttonObj
									.getString(SERVICE_RESPONSE_FIELD_PICTURE)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Travel picture, loaded from local storage or downloaded in the background
			try {
				// Cleared before the new path is read, so getTravelPicture returns null until the
				// thread below assigns the new bitmap, and stays null if this step fails.
				mTravelPicture = null;
				final String travelPictureUrl = responseDataObj.getString(SERVICE_RESPONSE_FIELD_TRAVEL_INFO_PICTURE);
				final File travelFile = new File(getApplication().getFilesDir(), travelPictureUrl);
				// A path resolving outside the files directory is rejected through the catch
				// below, which sets isExistedTravelPicture to false.
				if (!isInsideFilesDir(travelFile)) {
					throw new IllegalArgumentException("travel picture path outside files dir: " + travelPictureUrl);
				}
				// Set before the bitmap exists; callers seeing true must still handle
				// getTravelPicture returning null for a while.
				isExistedTravelPicture = true;

				// The decode or download runs on its own thread so parseHomeInfo returns without
				// waiting; its outcome does not change the return value.
				new Thread() {
					@Override
					public void run() {
						if (travelFile.exists()) {
							mTravelPicture = BitmapFactory.decodeFile(travelFile.getPath());
						} else {
							mTravelPicture = Utilities.getBitmapFromURL("https://images.digtw.example/digtw6/content/images/" + travelPictureUrl);

							// Parent folder of the relative path, e.g. a/b/c.png gives a/b; with
							// no slash lastIndexOf returns -1, Math.max turns it into 0 and the
							// folder is the files directory itself.
							String travelParentFolder = travelPictureUrl.substring(0, Math.max(0, travelPictureUrl.lastIndexOf("/")));

							File folder = new File(getApplication().getFilesDir(), travelParentFolder);
							// mkdirs returns false when the folder already exists, hence the
							// isDirectory check before saving the downloaded bitmap.
							if (folder.mkdirs() || folder.isDirectory()) {
								Utilities.saveBitmapToFile(travelFile, mTravelPicture);
							}
						}
					}
				}.start();

			} catch (Exception e) {
				e.printStackTrace();
				isExistedTravelPicture = false;
				Log.w(TAG, "get travel picture exception message = " + e.getMessage());
			}
			// Stores the parsed text under the home key, including when that text came from the
			// stored copy itself.
			Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_HOME + getLanguage(getLanguage()), responseData);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "parse home info exception message = " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
	 * appended so a sibling with the same prefix fails: with base /x/files, /x/files/a passes but
	 * /x/files2/a does not. An IOException from canonicalization propagates to each caller's
	 * catch.
	 */
	private boolean isInsideFilesDir(File file) throws IOException {
		String basePath = getFilesDir().getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Same fetch, cache and fallback flow as getDBInfo, for the currency list and exchange rates.
	 */
	public void getCurrencyExchangeInfo(final Handler handler, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;
				String uniqueId = SERVICE_COMMAND_FIELD_UID + "=" + Utilities.getUniqueID(getApplicationContext());
				String language = getLanguage(getLanguage());
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_CURR + language + "?" + uniqueId;
				String currencyString = null;
				final int HTTP_ERROR = -1;
				final int VERIFY_ERROR = -2;
				int status = 0;
				
				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				if (responseData != null) {
					// A response with an empty currencies or defaults array counts as a verify
					// failure and falls back to the stored copy.
					if (parseCurrencyInfo(responseData)) {
						try {
							currencyString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CURR + language);
						} catch (Exception e) {
							Log.w(TAG, "Read currency data exception message = " + e.getMessage());
						}

						if (!responseData.equals(currencyString)) {
							Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CURR + language, responseData);
						}

						handler.sendEmptyMessage(successMessage);
					} else {
						status = VERIFY_ERROR;
						try {
							currencyString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CURR + language);
						} catch (Exception e) {
							Log.w(TAG, "Read currency data exception message = " + e.getMessage());
						}

						try {
							if (parseCurrencyInfo(currencyString)) {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
							} else {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
							}
						} catch (Exception e) {
							Log.w(TAG, "getCurrencyExchangeInfo exception message = " + e.getMessage());
						}
					}
				} else {
					try {
						status = HTTP_ERROR;
						currencyString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CURR + language);
					} catch (Exception e) {
						Log.w(TAG, "Read currency data exception message = " + e.getMessage());
					}

					try {
						if (parseCurrencyInfo(currencyString)) {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
						} else {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
						}
					} catch (Exception e) {
						Log.w(TAG, "getCurrencyExchangeInfo exception message = " + e.getMessage());
					}
				}

			}
		}.start();
	}

	/**
	 * Returns false without touching the current list when currencies is empty. Otherwise it
	 * rebuilds mCurrencyList and selects the first currency whose country_code equals the stored
	 * curr_pref value, then reads data_date and the per-language defaults. An empty defaults array
	 * returns false even though the list has already been refilled.
	 */
	private boolean parseCurrencyInfo(String responseData) {
		try {
			JSONObject responseDataObj = new JSONObject(responseData);
			JSONArray currenciesArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_CURRENCIES);
			int currenciesLength = currenciesArray.length();

			if (currenciesLength <= 0) {
				return false;
			}

			String userCountry = null;

			try {
				userCountry = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_CURR_PREF);
			} catch (Exception e) {
				Log.w(TAG, "Read currency data exception message = " + e.getMessage());
			}

			String id = null;
			String countryCode = null;
			JSONObject currencyObj = null;

			// Reset so a selection from an earlier response cannot survive when the stored
			// preference matches nothing in this one.
			mCurrencySelectedId = null;

			mCurrencyList.clear();
			for (int i = 0; i < currenciesLength; i++) {
				currencyObj = (JSONObject) currenciesArray.get(i);
				id = currencyObj.getString(SERVICE_RESPONSE_FIELD_ID);
				countryCode = currencyObj.getString(SERVICE_RESPONSE_FIELD_COUNTRY_CODE);
				mCurrencyList.add(new Currency(getApplicationContext(), id, countryCode, currencyObj.getString(SERVICE_RESPONSE_FIELD_COUNTRY_NAME), currencyObj
						.getString(SERVICE_RESPONSE_FIELD_COUNTRY_NAME_ZHTW), currencyObj
						.getString(SERVICE_RESPONSE_FIELD_CURRENCY_CODE), currencyObj.getString(SERVICE_RESPONSE_FIELD_CURRENCY_CODE_ZHTW), currencyObj
						.getString(SERVICE_RESPONSE_FIELD_PICTURE), currencyObj.getDouble(SERVICE_RESPONSE_FIELD_EXCHANGE_RATE), currencyObj
						.getInt(SERVICE_RESPONSE_FIELD_SEQUENCE)));

				// Only the first match is taken; later currencies with the same country code do
				// not override it.
				if ((mCurrencySelectedId == null) && (userCountry != null) && (userCountry.equals(countryCode))) {
					mCurrencySelectedId = id;
				}
			}

			// The date text is read with a fixed pattern in the London time zone. T is replaced by
			// a space and only the first 19 characters are kept, which drops any fractional
			// seconds or zone suffix; shorter text throws outside the inner catch and makes the
			// whole parse return false.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));

			String currencyDate = responseDataObj.getString(SERVICE_RESPONSE_FIELD_DATA_DATE);
			try {
				mCurrencyDate = dateFormat.parse(currencyDate.replace("T", " ").substring(0, 19));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			String defaultLanguage = responseDataObj.getString(SERVICE_RESPONSE_FIELD_LANGUAGE);
			JSONArray defaultsArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_DEFAULTS);
			int defaultsLength = defaultsArray.length();

			if (defaultsLength <= 0) {
				return false;
			}

			// Fallback when the preference matched no currency: use the default whose lang equals
			// the response's top-level lang. The loop stops at the first match only when no
			// preference is stored; otherwise the last matching default wins, e.g. matching
			// defaults with ids 5 then 7 give 5 without a preference and 7 with an unmatched one.
			if (mCurrencySelectedId == null) {
				for (int i = 0; i < defaultsLength; i++) {
					JSONObject defaultObj = (JSONObject) defaultsArray.get(i);
					if (defaultLanguage.equals(defaultObj.getString(SERVICE_RESPONSE_FIELD_LANGUAGE))) {
						mCurrencySelectedId = defaultObj.getString(SERVICE_RESPONSE_FIELD_ID);
						if (userCountry == null) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "parse currency info exception message = " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Same fetch, cache and fallback flow as getDBInfo, for the questionnaire, without the uid
	 * parameter.
	 */
	public void getQuestionnaireInfo(final Handler handler, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;
				String language = getLanguage(getLanguage());
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_QUESTIONNAIRE + language;
				String questionnaireString = null;
				final int HTTP_ERROR = -1;
				final int VERIFY_ERROR = -2;
				int status = 0;

				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				if (responseData != null) {
					// An empty options array counts as a verify failure and falls back to the
					// stored copy.
					if (parseQuestionnaireInfo(responseData)) {
						try {
							questionnaireString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_QUESTIONNAIRE + language);
						} catch (Exception e) {
							Log.w(TAG, "Read questionnaire data exception message = " + e.getMessage());
						}

						if (!responseData.equals(questionnaireString)) {
							Utilities.setValueToSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_QUESTIONNAIRE + language, responseData);
						}

						handler.sendEmptyMessage(successMessage);
					} else {
						status = VERIFY_ERROR;
						try {
							questionnaireString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_QUESTIONNAIRE + language);
						} catch (Exception e) {
							Log.w(TAG, "Read home data exception message = " + e.getMessage());
						}

						try {
							if (parseQuestionnaireInfo(questionnaireString)) {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
							} else {
								handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
							}
						} catch (Exception e) {
							Log.w(TAG, "getQuestionnaireInfo exception message = " + e.getMessage());
						}
					}
				} else {
					try {
						status = HTTP_ERROR;
						questionnaireString = Utilities.getStringFromSharedPreferences(getApplicationContext(), SP_APP_DATA, APP_DATA_QUESTIONNAIRE + language);
					} catch (Exception e) {
						Log.w(TAG, "Read home data exception message = " + e.getMessage());
					}

					try {
						if (parseQuestionnaireInfo(questionnaireString)) {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_EXISTED));
						} else {
							handler.sendMessage(handler.obtainMessage(errorMessage, status, HOME_DATA_NOT_EXIST));
						}
					} catch (Exception e) {
						Log.w(TAG, "getQuestionnaireInfo exception message = " + e.getMessage());
					}
				}

			}
		}.start();
	}

	/**
	 * Reuses the list already stored for the language and clears it in place, so a list obtained
	 * earlier from getQuestionnaires changes too. An exception midway leaves that reused list
	 * partly filled in the map; a newly created list is put into the map only after all options
	 * parse. An empty options array returns false before any list is touched.
	 */
	private boolean parseQuestionnaireInfo(String responseData) {
		try {
			JSONObject responseDataObj = new JSONObject(responseData);

			mQuestionnaireId = responseDataObj.getString(SERVICE_RESPONSE_FIELD_ID);
			JSONArray questionnairesArray = responseDataObj.getJSONArray(SERVICE_RESPONSE_FIELD_OPTIONS);
			JSONObject questionnaireObj = null;
			int questionnairesLength = questionnairesArray.length();

			if (questionnairesLength <= 0) {
				return false;
			}

			String language = getLanguage(getLanguage());
			List<Questionnaire> questionnaires = mQuestionnaireListMap.get(language);
			if (questionnaires == null) {
				questionnaires = new ArrayList<Questionnaire>();
			} else {
				questionnaires.clear();
			}

			for (int i = 0; i < questionnairesLength; i++) {
				questionnaireObj = (JSONObject) questionnairesArray.get(i);
				questionnaires.add(new Questionnaire(questionnaireObj.getString(SERVICE_RESPONSE_FIELD_CODE), questionnaireObj.getString(SERVICE_RESPONSE_FIELD_DESCRIPTION),
						questionnaireObj.getInt(SERVICE_RESPONSE_FIELD_SEQUENCE)));
			}
			mQuestionnaireListMap.put(language, questionnaires);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "parse questionnaire info exception message = " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Posts the file and reports success only when the reply's status is ok; a null reply,
	 * unparsable JSON or any other status posts errorMessage with arg1 -1 and arg2 0. Nothing is
	 * cached or re-parsed.
	 */
	public void uploadFeedback(final Handler handler, final File backupFile, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_FEEDBACK;
				String responseData = Utilities.requestHttp(apiUrl, null, backupFile, METHOD_POST);

				if (responseData != null) {
					try {
						JSONObject responseDataObj = new JSONObject(responseData);
						if ("ok".equals(responseDataObj.getString(SERVICE_RESPONSE_FIELD_STATUS))) {
							handler.sendEmptyMessage(successMessage);
							return;
						}
					} catch (Exception e) {
						Log.w(TAG, "uploadFeedback exception message = " + e.getMessage());
					}
				}

				try {
					handler.sendMessage(handler.obtainMessage(errorMessage, -1, 0));
				} catch (Exception e) {
					Log.w(TAG, "uploadFeedback exception message = " + e.getMessage());
				}

			}
		}.start();
	}

	/**
	 * dbKeys goes into the URL path as given, without encoding; the raw response text is the
	 * message object, with no parsing or caching here.
	 */
	public void getOfflineInfo(final Handler handler, final String dbKeys, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_OFFLINE + getLanguage(getLanguage()) + "/" + dbKeys;

				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				try {
					if (responseData != null) {
						handler.sendMessage(handler.obtainMessage(successMessage, responseData));
					} else {
						handler.sendEmptyMessage(errorMessage);
					}
				} catch (Exception e) {
					Log.w(TAG, "getOfflineInfo exception message = " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Posts successMessage even when the request returns null, so the receiver gets a null message
	 * object on failure; this variant has no error message.
	 */
	public void getProductInfo(final Handler handler, final int guideId, final int successMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_ONLINE_GUIDE + getLanguage(getLanguage()) + "/" + guideId;

				try {
					responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

					handler.sendMessage(handler.obtainMessage(successMessage, responseData));
				} catch (Exception e) {
					Log.w(TAG, "getProductInfo guide id " + guideId + " exception message = " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Builds the shop listing query: cate is left out when categoryId is 0 and limit when limit is
	 * 0, while offset is always sent. For example categoryId 3, limit 0 and offset 20 give
	 * uid=ID&cate=3&offset=20.
	 */
	public void getProductInfo(final Handler handler, final int categoryId, final int limit, final int offset, final int successMessage, final int errorMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;

				String category = null;
				String language = getLanguage(getLanguage());
				String uniqueId = SERVICE_COMMAND_FIELD_UID + "=" + Utilities.getUniqueID(getApplicationContext());
				String pageLimit = null;
				String pageOffset = "";

				if (categoryId != 0) {
					category = SERVICE_COMMAND_FIELD_CATEGORY + "=" + categoryId;
				}

				if (limit != 0) {
					pageLimit = SERVICE_COMMAND_FIELD_LIMIT + "=" + limit;
				}

				pageOffset = SERVICE_COMMAND_FIELD_OFFSET + "=" + offset;

				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_ONLINE_SHOP + language + "?" + uniqueId + "&" + (category == null ? "" : category + "&") + (pageLimit == null ? ""
						: pageLimit + "&") + pageOffset;

				responseData = Utilities.requestHttp(apiUrl, null, METHOD_GET);

				try {
					if (responseData != null) {
						handler.sendMessage(handler.obtainMessage(successMessage, responseData));
					} else {
						// A failed request reports errorMessage two seconds later rather than at
						// once.
						handler.sendEmptyMessageDelayed(errorMessage, 2 * 1000);
					}
				} catch (Exception e) {
					Log.w(TAG, "getProductInfo category id " + categoryId + " exception message = " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Search variant: the query is percent-encoded with Uri.encode and left out when null; like
	 * the guide variant it always posts successMessage, with a null object when the request fails.
	 */
	public void getProductInfo(final Handler handler, final String query, final int limit, final int offset, final int successMessage) {
		new Thread() {

			@Override
			public void run() {
				String responseData = null;

				String searchContent = null;
				String language = getLanguage(getLanguage());
				String uniqueId = SERVICE_COMMAND_FIELD_UID + "=" + Utilities.getUniqueID(getApplicationContext());
				String pageLimit = null;
				String pageOffset = "";

				if (query != null) {
					searchContent = SERVICE_COMMAND_FIELD_QUERY + "=" + Uri.encode(query);
				}

				if (limit != 0) {
					pageLimit = SERVICE_COMMAND_FIELD_LIMIT + "=" + limit;
				}

				pageOffset = SERVICE_COMMAND_FIELD_OFFSET + "=" + offset;

				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_ONLINE_SHOP + language + "?" + uniqueId + "&" + (searchContent == null ? "" : searchContent + "&")
						+ (pageLimit == null ? "" : pageLimit + "&") + pageOffset;
				
				try {
					handler.sendMessage(handler.obtainMessage(successMessage, Utilities.requestHttp(apiUrl, null, METHOD_GET)));
				} catch (Exception e) {
					Log.w(TAG, "getProductInfo query " + query + " exception message = " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * One-way POST of the device uid and the report text; the response is discarded and no handler
	 * is notified.
	 */
	public void uploadSystemReport(final String data) {
		new Thread() {

			@Override
			public void run() {
				String apiUrl = "https://api.digtw.example/ap/v1/digtw/6/" + API_SYSTEM_REPORT;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new NameValuePair(SERVICE_COMMAND_FIELD_UID, Utilities.getUniqueID(getApplicationContext())));
				params.add(new NameValuePair(SERVICE_COMMAND_FIELD_DATA, data));
				Utilities.requestHttp(apiUrl, params, METHOD_POST);
			}
		}.start();
	}

	/**
	 * Accepts only two-character codes and writes only when the value differs; returns the write
	 * result, or true when nothing changed.
	 */
	public boolean setCountryCode(String countryCode) {
		if ((countryCode == null) || (2 != countryCode.length())) {
			return false;
		}

		String originalCountryCode = null;
		try {
			// Country and language live in the separate APP_SETTINGS preferences file, not in
			// APP_DATA.
			originalCountryCode = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "country");
		} catch (Exception e) {
			Log.w(TAG, "set country code exception message = " + e.getMessage());
		}

		if (!countryCode.equals(originalCountryCode)) {
			return Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "country", countryCode);
		}

		return true;
	}

	/**
	 * Falls back to the device locale's country when nothing is stored, then maps every value
	 * other than China's code to Taiwan's, so the result is always one of those two.
	 */
	public String getCountryCode() {
		String countryCode = null;
		try {
			countryCode = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "country");
		} catch (Exception e) {
			Log.w(TAG, "get country code exception message = " + e.getMessage());
		}

		if (countryCode == null) {
			countryCode = Locale.getDefault().getCountry();
		}

		if (!Locale.CHINA.getCountry().equals(countryCode)) {
			countryCode = Locale.TAIWAN.getCountry();
		}
		return countryCode;
	}

	/**
	 * Stores only the first two characters, e.g. zhTW stores zh, and for Chinese passes the rest
	 * to setCountryCode, so zhTW also stores TW. The full argument is compared with the stored
	 * two-letter value, so a longer argument writes again each time. A differing argument shorter
	 * than two characters throws and returns false; a differing plain zh stores zh but then
	 * returns false because setCountryCode rejects the empty rest.
	 */
	public boolean setLanguage(String language) {
		if (language == null) {
			return false;
		}

		String originalLanguage = null;

		try {
			originalLanguage = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "language");
		} catch (Exception e) {
			Log.w(TAG, "get original language exception message = " + e.getMessage());
		}

		if (!language.equals(originalLanguage)) {
			try {
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "language", language.substring(0, 2));

				if (language.startsWith(Locale.CHINESE.getLanguage())) {
					return setCountryCode(language.substring(2));
				}

			} catch (Exception e) {
				Log.w(TAG, "Set language exception message = " + e.getMessage());

				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the stored two-letter language, or the device language when none is stored, narrowed
	 * to ja, ko, zh or en; anything else becomes en.
	 */
	public String getLanguage() {
		String language = null;
		try {
			language = Utilities.getStringFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "language");
		} catch (Exception e) {
			Log.w(TAG, "get language exception message = " + e.getMessage());
		}

		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}

		if (!Locale.JAPANESE.getLanguage().equals(language) && !Locale.KOREAN.getLanguage().equals(language) && !Locale.CHINESE.getLanguage().equals(language)
				&& !Locale.ENGLISH.getLanguage().equals(language)) {
			language = Locale.ENGLISH.getLanguage();
		}
		return language;
	}

	/**
	 * Turns a Locale language into the server code used in URLs and preference keys: ja gives jp,
	 * ko gives kr, en gives en, and zh gets the lowercased country code appended, giving zhtw or
	 * zhcn. A language outside the map yields null.
	 */
	public String getLanguage(String language) {
		if (Locale.CHINESE.getLanguage().equals(language)) {
			return getLanguageMap().get(language) + getCountryCode().toLowerCase(Locale.getDefault());
		}

		return getLanguageMap().get(language);
	}
}
