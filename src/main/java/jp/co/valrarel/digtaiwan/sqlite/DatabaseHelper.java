/*
 * Reads an existing SQLite database file at a caller-given path and turns its rows into the app's
 * model objects: areas, articles, categories, chain store markers, guides, railways, products and
 * version records. Each query method builds its SQL as a string, opens the helper's readable
 * connection, walks the cursor and constructs models. All but getFilterCategories, getChains and
 * searchGuides handle a failure by closing the connection, deleting the database file and
 * rethrowing. getFilterCategories yields categories with an enabled flag from shared preferences
 * and a marker URL, and getChains takes that list to pick which chains to query and which icon
 * each gets. getTravelInfoCategories, getTravelInfoSubcategories and getTravelInfo link up the
 * same way by category id.
 */
package jp.co.valrarel.digtaiwan.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.valrarel.digtaiwan.data.model.Card;
import jp.co.valrarel.digtaiwan.data.model.Product;
import jp.co.valrarel.digtaiwan.sqlite.model.Area;
import jp.co.valrarel.digtaiwan.sqlite.model.Article;
import jp.co.valrarel.digtaiwan.sqlite.model.Category;
import jp.co.valrarel.digtaiwan.sqlite.model.Chain;
import jp.co.valrarel.digtaiwan.sqlite.model.Guide;
import jp.co.valrarel.digtaiwan.sqlite.model.Railway;
import jp.co.valrarel.digtaiwan.sqlite.model.Version;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper caches the connection returned by getReadableDatabase, so each method fetches
 * it per call and leaves it open on success; only the failure paths close it, just before removing
 * the file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Log tag for the warnings written when a row, preference or JSON value can't be read and the
     * method carries on with what it has.
     */
    private static final String TAG = DatabaseHelper.class.getName();

    /**
     * Rows per page in searchGuides: LIMIT offset, 30 with offset 60 returns the 61st to 90th
     * matching rows.
     */
    public static final int PAGE_SIZE = 30;
    /**
     * Sentinel for "no condition": as areaId or categoryId in getGuides it drops that filter, as
     * count it drops the LIMIT, and getNearestArea returns it when app6_area has no rows.
     */
    public static final int QUERY_CONDITION_NONE = -1;

    /**
     * Table and column names below are pasted straight into SQL text, so each must match the
     * schema of the file at mPath exactly; a wrong name only shows up as an SQL exception at query
     * time, which in most methods also deletes the file.
     */
    private final String TABLE_AREA = "app6_area";
    private final String TABLE_ARTICLE = "article";
    private final String TABLE_CATEGORY = "app6_category";
    private final String TABLE_CHAIN_MAIN = "app6_chain_main";
    private final String TABLE_CHAIN_STORE = "app6_chain_store";
    private final String TABLE_GUIDE_AREA_RELATION = "guide_area_relation";
    private final String TABLE_GUIDE_CATEGORY_RELATION = "app6_guide_category_relation";
    private final String TABLE_GUIDE = "app6_guide";
    private final String TABLE_GUIDE_LIST = "app6_guide_list";
    private final String TABLE_JSON_DATA = "app6_json_data";
    private final String TABLE_PRODUCT_CATEGORY_RELATION = "app6_prod_category_relation";
    private final String TABLE_PRODUCT_LIST = "app6_prod_list";
    private final String TABLE_RAILWAY = "app6_railway";
    private final String TABLE_VERSION = "app6_version";

    /**
     * Several constants share one column name across tables (name_ml, lat, lng); values are looked
     * up by name through getColumnIndex, so in a join the selected columns decide which table's
     * value such a constant reads.
     */
    private final String KEY_AREA_ID = "area_id";
    private final String KEY_AREA_PUBLIC = "public";
    private final String KEY_AREA_NAME = "name_ml";
    private final String KEY_AREA_LATITUDE = "lat";
    private final String KEY_AREA_LONGITUDE = "lng";

    private final String KEY_ARTICLE_ID = "article_id";
    private final String KEY_ARTICLE_TITLE = "title";
    private final String KEY_ARTICLE_EXTERNAL = "external";
    private final String KEY_ARTICLE_URL = "html_file";

    private final String KEY_CATEGORY_ID = "category_id";
    private final String KEY_CATEGORY_PARENT_ID = "parent_id";
    private final String KEY_CATEGORY_TYPE = "type";
    private final String KEY_CATEGORY_NAME = "name_ml";
    private final String KEY_CATEGORY_ICON = "pic1_filename";
    private final String KEY_CATEGORY_ICON_SELECTED = "pic2_filename";
    private final String KEY_CATEGORY_COLOR = "button_color";
    private final String KEY_CATEGORY_START_DATE = "start_date";
    private final String KEY_CATEGORY_END_DATE = "end_date";
    private final String KEY_CATEGORY_POSITION = "position";

    private final String KEY_CHAIN_ID = "chain_id";
    private final String KEY_CHAIN_MARKER = "marker_file";
    private final String KEY_CHAIN_MARKER_3X = "marker_file3x";
    private final String KEY_CHAIN_NAME = "chain_name_ml";
    private final String KEY_CHAIN_LATITUDE = "lat";
    private final String KEY_CHAIN_LONGITUDE = "lng";

    private final String KEY_GUIDE_ID = "guide_id";
    private final String KEY_GUIDE_NAME = "name_ml";
    private final String KEY_GUIDE_NAME_LOCAL = "name_zhtw";
    private final String KEY_GUIDE_DESCRIPTION = "desc";
    private final String KEY_GUIDE_DETAIL = "lead_ml";
    private final String KEY_GUIDE_HOUR = "hour_ml";
    private final String KEY_GUIDE_HOLIDAY = "holiday_ml";
    private final String KEY_GUIDE_TELEPHONE_1 = "tel1";
    private final String KEY_GUIDE_TELEPHONE_2 = "tel2";
    private final String KEY_GUIDE_ADDRESS = "address_zhtw";
    private final String KEY_GUIDE_URL = "url_ml";
    private final String KEY_GUIDE_PRICE = "cost_ml";
    private final String KEY_GUIDE_ACCESS = "access_ml";
    private final String KEY_GUIDE_SOURCE = "source_ml";
    private final String KEY_GUIDE_CREDIT_CARD_ENABLED = "credit_available";
    private final String KEY_GUIDE_SUPPORTED_CREDIT_CARDS = "credit_list";
    private final String KEY_GUIDE_PICTURE = "pic_filename";
    private final String KEY_GUIDE_PICTURE_LIST = "pic_filelist";
    private final String KEY_GUIDE_POPULARITY = "popularity";
    private final String KEY_GUIDE_RATING = "rating";
    private final String KEY_GUIDE_LATITUDE = "lat";
    private final String KEY_GUIDE_LONGITUDE = "lng";
    private final String KEY_GUIDE_RAILWAY_LIST = "nearby_railway_list_brief";
    private final String KEY_GUIDE_SUB_GUIDE_LIST = "sub_guide_list";
    private final String KEY_GUIDE_NEARBY_GUIDE_LIST = "nearby_guide_list";
    private final String KEY_GUIDE_PRODUCT_LIST = "prod_list";
    private final String KEY_GUIDE_OFFLINE_MAP_LIST = "pic_filelist_offlinemap";

    /**
     * In app6_json_data, key1 holds the category id that getTravelInfo matches, type is compared
     * with 'article_list', and json holds a JSON array of card objects.
     */
    private final String KEY_JSON_DATA = "json";
    private final String KEY_JSON_KEY = "key1";
    private final String KEY_JSON_TYPE = "type";
    private final String KEY_JSON_START_DATE = "start_date";
    private final String KEY_JSON_END_DATE = "end_date";

    private final String KEY_PRODUCT_ID = "prod_id";
    private final String KEY_PRODUCT_TITLE = "title";
    private final String KEY_PRODUCT_DESCRIPTION = "desc";
    private final String KEY_PRODUCT_PICTURE = "pic_filename";
    private final String KEY_PRODUCT_PRICE = "price";
    private final String KEY_PRODUCT_RATING = "rating";
    private final String KEY_PRODUCT_URL = "url";
    private final String KEY_PRODUCT_URL_EXTERNAL = "url_external";

    /**
     * app6_railway keeps one JSON object text per guide_id, which getRailway parses instead of
     * reading separate columns.
     */
    private final String KEY_RAILWAY_JSON = "json_data";

    private final String KEY_VERSION_ID = "version_id";
    private final String KEY_VERSION_NAME = "name";
    private final String KEY_VERSION_FILE_NAME = "filename";
    private final String KEY_VERSION_VALUE = "value";
    private final String KEY_VERSION_UPDATE_DATE = "update_date";

    /**
     * Handed to the model constructors that take a context and used for the shared preferences
     * read in getFilterCategories.
     */
    private Context mContext;
    /**
     * Same path given to SQLiteOpenHelper; the failure handlers delete the file found here, so the
     * next getReadableDatabase call opens whatever is at this path then, or creates an empty file.
     */
    private String mPath;

    /**
     * path goes to SQLiteOpenHelper as the database name with a null factory, so the default
     * cursor factory is used; nothing is opened until the first getReadableDatabase call.
     */
    public DatabaseHelper(Context context, String path, int version) {
        super(context, path, null, version);
        mContext = context;
        mPath = path;
    }

    /**
     * Left empty, so a newly created file gets no tables; queries only work against a file whose
     * tables already exist at mPath.
     */
    public void onCreate(SQLiteDatabase database) {
        // keep empty
    }

    /**
     * Left empty, so a version change alters no table; SQLiteOpenHelper still records the new
     * version number in the file.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // keep empty
    }

    /**
     * Returns true when at least one country_map row's bounding box holds the point. country_id is
     * selected but never compared, so the answer is only whether any box matches. Bounds are
     * inclusive, so a point lying exactly on min_lat or max_lng counts as inside.
     */
    public boolean isInTaiwan(double latitude, double longitude) {
        boolean inTaiwan = false;
        String query = "SELECT country_id FROM country_map WHERE " + latitude + " >= min_lat AND "
                + latitude + " <= max_lat AND " + longitude + " >= min_lng AND " + longitude
                + " <= max_lng";

        // Opened outside the try block, so a failure to open the database itself propagates
        // without deleting the file.
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            // Only the presence of a first row matters; further matching boxes are not read.
            if (cursor.moveToFirst()) {
                inTaiwan = true;
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return inTaiwan;
    }

    /**
     * Picks the area, public or not, whose stored point has the smallest sum of absolute degree
     * differences from the given point; for the point (25.1, 121.4), an area at (25.0, 121.5)
     * scores 0.1 + 0.1 = 0.2.
     */
    public int getNearestArea(double latitude, double longitude) {
        int areaId = QUERY_CONDITION_NONE;
        // LIMIT 0, 1 means offset 0 and one row; when two areas tie on distance, SQLite's row
        // order decides which one comes first.
        String query = "SELECT " + KEY_AREA_ID + ", ABS(" + KEY_AREA_LATITUDE + " - " + latitude
                + ") + ABS(" + KEY_AREA_LONGITUDE + " - " + longitude
                + ") as distance FROM app6_area ORDER BY distance ASC LIMIT 0, 1";

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // areaId stays QUERY_CONDITION_NONE when app6_area is empty.
                areaId = cursor.getInt(cursor.getColumnIndex(KEY_AREA_ID));
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return areaId;        
    }

    /**
     * Unlike getNearestArea, only rows with public = 1 are returned, in position order; an empty
     * result gives an empty list, never null.
     */
    public List<Area> getAreas() {
        List<Area> areas = new ArrayList<Area>();
        String query = "SELECT * FROM app6_area WHERE public = 1 ORDER BY position ASC";

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // Coordinates are read with getFloat, so the model holds them at float
                    // precision.
                    areas.add(new Area(cursor.getInt(cursor.getColumnIndex(KEY_AREA_ID)),
                            cursor.getString(cursor.getColumnIndex(KEY_AREA_NAME)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_AREA_LATITUDE)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_AREA_LONGITUDE))));
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return areas;
    }

    /**
     * Returns null when no article row has this id; if several rows share it, only the first is
     * read.
     */
    public Article getArticle(int articleId) {
        Article article = null;
        String query = "SELECT " + KEY_ARTICLE_ID + ", " + KEY_ARTICLE_TITLE + ", "
                + KEY_ARTICLE_URL + ", " + KEY_ARTICLE_EXTERNAL + " FROM " + TABLE_ARTICLE
                + " WHERE " + KEY_ARTICLE_ID + " = " + articleId;

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // The external column is passed through as its raw int, not mapped to a boolean
                // here.
                article = new Article(cursor.getInt(cursor.getColumnIndex(KEY_ARTICLE_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_ARTICLE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(KEY_ARTICLE_URL)),
                        cursor.getInt(cursor.getColumnIndex(KEY_ARTICLE_EXTERNAL)));
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return article;
    }

    /**
     * Top-level categories of type 1 (parent_id = 0), in position order.
     */
    public List<Category> getExploreCategories() {
        List<Category> categories = new ArrayList<Category>();
        String query = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + KEY_CATEGORY_PARENT_ID
                + " = 0 and " + KEY_CATEGORY_TYPE + " = 1 ORDER BY " + KEY_CATEGORY_POSITION
                + " ASC";

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // This constructor takes the context and both icon file names, while the
                    // subcategory and travel info methods pass only id, parent, type, name and
                    // color.
                    categories.add(new Category(mContext,
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_PARENT_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_ICON)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_ICON_SELECTED)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_COLOR))));
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return categories;
    }

    /**
     * Type-1 categories with any non-zero parent_id, children of all parents together in one list
     * ordered by position, not grouped by parent.
     */
    public List<Category> getExploreSubcategories() {
        List<Category> categories = new ArrayList<Category>();
        String query = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + KEY_CATEGORY_PARENT_ID
                + " <> 0 and " + KEY_CATEGORY_TYPE + " = 1 ORDER BY " + KEY_CATEGORY_POSITION
                + " ASC";

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    categories.add(new Category(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_PARENT_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_COLOR))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return categories;
    }

    /**
     * Top-level type-8 categories whose date window is open at query time, ordered by position.
     */
    public List<Category> getTravelInfoCategories() {
        List<Category> categories = new ArrayList<Category>();
        // date('now') is SQLite's current UTC date, and both comparisons are strict text
        // comparisons, so a row whose start_date equals today's date string is not yet included.
        String query = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + KEY_CATEGORY_TYPE
                + " = 8 and " + KEY_CATEGORY_PARENT_ID + " = 0 and " + KEY_CATEGORY_START_DATE
                + " < date('now') and " + KEY_CATEGORY_END_DATE + " > date('now') ORDER BY "
                + KEY_CATEGORY_POSITION;

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    categories.add(new Category(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_PARENT_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_COLOR))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return categories;
    }

    /**
     * Type-8 children of parentId whose own date window is open now. The self-join with pct keeps
     * only children whose parent row exists in the table; the parent's own type and dates are not
     * checked.
     */
    public List<Category> getTravelInfoSubcategories(int parentId) {
        List<Category> categories = new ArrayList<Category>();
        String query = "SELECT ct.* FROM " + TABLE_CATEGORY + " ct, " + TABLE_CATEGORY + " pct WHERE ct."
                + KEY_CATEGORY_PARENT_ID + " = pct." + KEY_CATEGORY_ID + " and ct."
                + KEY_CATEGORY_START_DATE + " < date('now') and ct." + KEY_CATEGORY_END_DATE
                + " > date('now') and ct." + KEY_CATEGORY_TYPE + " = 8 and ct."
                + KEY_CATEGORY_PARENT_ID + " = " + parentId + " ORDER BY ct." + KEY_CATEGORY_POSITION;

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    categories.add(new Category(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_PARENT_ID)),
                            cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_TYPE)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_COLOR))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return categories;
    }

    /**
     * Clears and refills tableData in place when it is given, and returns it; a null tableData
     * gets a new list. When no row matches, tableData comes back empty, or null when none was
     * given. Only the first matching row is read.
     */
    public List<Card> getTravelInfo(int categoryId, List<Card> tableData) {
        // Emptied up front so a caller's list holds no stale cards, even when no row matches.
        if (tableData != null) {
            tableData.clear();
        }
        // Both dates are compared strictly with SQLite's current UTC date, as in the category
        // queries. If several rows match, only the first is read below.
        String query = "SELECT " + KEY_JSON_DATA + " FROM " + TABLE_JSON_DATA + " WHERE "
                + KEY_JSON_TYPE + " = 'article_list' and " + KEY_JSON_START_DATE + " < date('now') and "
                + KEY_JSON_END_DATE + " > date('now') and " + KEY_JSON_KEY + " = " + categoryId;

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // Per-card dates inside the JSON have second precision and are checked against the
                // device clock, on top of the row-level date filter in SQL.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault());
                // Card dates are parsed as GMT, so a card's window starts and ends at the same
                // instant whatever the device's zone.
                format.setTimeZone(TimeZone.getTimeZone("GMT00:00"));

                JSONArray array;
                try {
                    array = new JSONArray(cursor.getString(cursor.getColumnIndex(KEY_JSON_DATA)));
                    // A null argument is swapped for a new list only once the JSON array has
                    // parsed; if parsing fails, null is returned.
                    if (tableData == null) {
                        tableData = new ArrayList<Card>();
                    } else {
                        tableData.clear();
                    }

                    for (int i = 0, length = array.length(); i < length; i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Starts true, so a card whose dates are missing or unparsable is still
                        // shown; only a parsed window that excludes the current time hides it.
                        boolean valid = true;

                        try {
                            Date startDate = format.parse(object.getString("start_date"));
                            Date endDate = format.parse(object.getString("end_date"));

                            long currentDate = System.currentTimeMillis();
                            // Both ends are inclusive: a card whose end_date equals the current
                            // millisecond still shows.
                            if (currentDate < startDate.getTime() || currentDate > endDate.getTime()) {
                                valid = false;
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Parse travel info date exception message = "
                                    + e.getMessage());
                        }

                        if (valid) {
                            // A missing id, name, url, url_external or pic_filename throws a
                            // JSONException that the catch below takes, ending the loop; cards
                            // added before it stay in the list.
                            tableData.add(new Card(null, object.getString("id"),
                                    object.getString("name"), object.getString("url"),
                                    object.getString("url_external"), object.getString("pic_filename"),
                                    false));
                        }
                    }
                } catch (Exception e) {
                    // JSON problems are logged, not rethrown, so they never reach the outer
                    // handler that deletes the database file.
                    Log.w(TAG, "Get travel info json exception message = " + e.getMessage());
                }
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return tableData;
    }

    /**
     * Builds filter entries for type-2 categories that have at least one row in app6_chain_main.
     * DISTINCT covers the id, name and marker together, so a category whose chains use two
     * different marker files appears twice. Errors here are not followed by deleting the database
     * file.
     */
    public List<Category> getFilterCategories() {
        List<Category> categories = new ArrayList<Category>();        
        String query = "SELECT DISTINCT " + TABLE_CATEGORY + "." + KEY_CATEGORY_ID + ", name_ml, "
                + KEY_CHAIN_MARKER_3X + " FROM " + TABLE_CATEGORY + ", " + TABLE_CHAIN_MAIN
                + " WHERE " + KEY_CATEGORY_TYPE + " = 2 AND " + TABLE_CATEGORY + "."
                + KEY_CATEGORY_ID + " = " + TABLE_CHAIN_MAIN + "." + KEY_CATEGORY_ID;

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        try {
            // The first attempt selects marker_file3x; a file lacking that column makes rawQuery
            // throw.
            cursor = database.rawQuery(query, null);
        } catch (Exception e) {
            // Fall back to the standard marker column when the 3x one is missing
            Log.w(TAG, "Get filter query exception message = " + e.getMessage());
            // If this retry also fails, its exception propagates straight to the caller.
            cursor = database.rawQuery(query.replace(KEY_CHAIN_MARKER_3X, KEY_CHAIN_MARKER), null);
        }

        if (cursor.moveToFirst()) {
            do {
                int categoryId = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID));

                boolean enabled = true;
                try {
                    // Filter state comes from the APP_FILTER preferences under the key filter
                    // followed by the id, e.g. filter12 for category 12; enabled stays true if the
                    // read throws.
                    enabled = Utilities.getBooleanFromSharedPreferences(mContext,
                            "APP_FILTER", "filter" + categoryId);
                } catch (Exception e) {
                    Log.w(TAG, "Read filter enabled setting exception message = " + e.getMessage());
                }

                String url;
                try {
                    // After the retry query, getColumnIndex gives -1 for marker_file3x and
                    // getString(-1) throws, which switches to the marker_file column.
                    url = cursor.getString(cursor.getColumnIndex(KEY_CHAIN_MARKER_3X));
                } catch (Exception e) {
                    Log.w(TAG, "Get 3x marker exception message = " + e.getMessage());
                    url = cursor.getString(cursor.getColumnIndex(KEY_CHAIN_MARKER));
                }

                // The marker file name becomes the category's url; getChains compares each chain's
                // marker with category.getUrl() to pick its icon, so the two must agree.
                categories.add(new Category(mContext, categoryId, cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)),
                        url, enabled));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return categories;
    }

    /**
     * Returns chain stores within distance, measured as the sum of absolute degree differences, of
     * the point, limited to the enabled categories in the list. With no enabled category no query
     * runs and an empty list comes back.
     */
    public List<Chain> getChains(List<Category> categories, double latitude, double longitude, double distance) {
        List<Chain> chains = new ArrayList<Chain>();
        // SQLite lets WHERE use the distance alias from the select list. DISTINCT applies to
        // coordinates, distance, name and marker together, so two rows of one chain at the same
        // point with the same marker collapse into one entry.
        StringBuilder query = new StringBuilder("SELECT DISTINCT cs." + KEY_CHAIN_LATITUDE + ", cs."
                + KEY_CHAIN_LONGITUDE + ", ABS(cs." + KEY_CHAIN_LATITUDE + " - " + latitude
                + ") + ABS(cs." + KEY_CHAIN_LONGITUDE + " - " + longitude + ") as " + "distance, cm."
                + KEY_CHAIN_NAME + ", cm." + KEY_CHAIN_MARKER_3X + " FROM " + TABLE_CHAIN_MAIN
                + " cm, " + TABLE_CHAIN_STORE + " cs WHERE  cm." + KEY_CHAIN_ID + " = cs."
                + KEY_CHAIN_ID + " AND distance < " + distance);
        // Enabled categories become one parenthesised OR group, e.g. ids 3 and 7 give " AND
        // (cm.category_id = 3 OR cm.category_id = 7)". AND binds tighter than OR, so without the
        // parentheses the second id would match stores at any distance.
        boolean filterEnabled = false;
        for (Category category : categories) {
            if (category.isEnabled()) {
                if (filterEnabled) {
                    query.append(" OR cm.").append(KEY_CATEGORY_ID).append(" = ").append(category.getId());
                } else {
                    filterEnabled = true;
                    query.append(" AND (cm.").append(KEY_CATEGORY_ID).append(" = ").append(category.getId());
                }
            }
        }
        // The closing parenthesis is added only when an opening one was, and that is also the only
        // case that runs a query.
        if (filterEnabled) {
            query.append(")");

            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor;
            try {
                cursor = database.rawQuery(query.toString(), null);
            } catch (Exception e) {
                // Fall back to the standard marker column when the 3x one is missing
                Log.w(TAG, "Get chain query exception message = " + e.getMessage());
                // Same marker_file retry as in getFilterCategories; a failing retry likewise
                // propagates to the caller.
                cursor = database.rawQuery(query.toString().replace(KEY_CHAIN_MARKER_3X, KEY_CHAIN_MARKER), null);
            }

            if (cursor.moveToFirst()) {
                do {
                    String url;
                    try {
                        url = cursor.getString(cursor.getColumnIndex(KEY_CHAIN_MARKER_3X));
                    } catch (Exception e) {
                        Log.w(TAG, "Get 3x marker exception message = " + e.getMessage());
                        url = cursor.getString(cursor.getColumnIndex(KEY_CHAIN_MARKER));
                    }

                    Bitmap icon = null;
                    // Every category is scanned, so if several share this marker URL the last
                    // one's icon wins, and with no match the icon stays null. isEnabled is not
                    // checked here, so a disabled category with the same URL can still lend its
                    // icon.
                    for(Category category : categories) {
                        if (url.equals(category.getUrl())) {
                            icon = category.getIcon();
                        }
                    }

                    chains.add(new Chain(cursor.getString(cursor.getColumnIndex(KEY_CHAIN_NAME)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_CHAIN_LATITUDE)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_CHAIN_LONGITUDE)),
                            icon));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Never null: empty when no category is enabled or no store lies close enough.
        return chains;
    }

    /**
     * Pages through guide list rows with optional area, category, range and sort filters spliced
     * into one SQL string. Range 1 keeps distance < 0.1; range 2 keeps distance below both the
     * distance argument and 0.8, so 1.5 acts as 0.8 while 0.3 stays 0.3. sortMode 1 orders by
     * popularity descending, 2 by distance then popularity, and any other value leaves order to
     * SQLite.
     */
    public List<Guide> getGuides(int sortMode, int areaId, int categoryId, int offset, int count,
            double latitude, double longitude, int range, double distance) {
        List<Guide> tableData = new ArrayList<Guide>();

        // distance is selected only when latitude and longitude are both non-zero. Example: areaId
        // 5, categoryId -1, range 0, sortMode 1, offset 0, count 30 yields "FROM app6_guide_list
        // gl, app6_guide_category_relation gcr, guide_area_relation gar WHERE gl.guide_id =
        // gcr.guide_id AND gl.guide_id = gar.guide_id AND gar.area_id = 5 ORDER BY gl.popularity
        // DESC LIMIT 0, 30". The gcr join is always present, so guides without a category relation
        // never appear, and DISTINCT folds the duplicates from several relations.
        String query = "SELECT DISTINCT gl.*" + ((0.0 == latitude || 0.0 == longitude) ? "" : ", ABS(gl."
                + KEY_GUIDE_LATITUDE + " - " + latitude + ") + ABS(gl." + KEY_GUIDE_LONGITUDE + " - " + longitude
                + ") as distance") + " FROM " + TABLE_GUIDE_LIST + " gl, " + TABLE_GUIDE_CATEGORY_RELATION
                + " gcr" + ((QUERY_CONDITION_NONE == areaId) ? "" : ", " + TABLE_GUIDE_AREA_RELATION + " gar")
                + " WHERE gl." + KEY_GUIDE_ID + " = gcr." + KEY_GUIDE_ID + ((QUERY_CONDITION_NONE == areaId) ?
                        "" : " AND gl." + KEY_GUIDE_ID + " = gar." + KEY_GUIDE_ID) + ((QUERY_CONDITION_NONE == areaId) ?
                                "" : " AND gar.area_id = " + areaId) + ((QUERY_CONDITION_NONE == categoryId) ?
                                        "" : " AND gcr.category_id = " + categoryId) + ((1 == range) ?
                                                " AND distance < 0.1" : "") + ((2 == range) ? " AND distance < "
                                                        + distance + " AND distance < 0.8" : "") + ((1 == sortMode) ?
                                                        " ORDER BY gl." + KEY_GUIDE_POPULARITY + " DESC" : "") + ((2 == sortMode) ?
                                                                " ORDER BY distance, gl." + KEY_GUIDE_POPULARITY + " DESC" : "") + ((QUERY_CONDITION_NONE == count) ?
                                                                        "" : (" LIMIT " + offset + ", " + count));

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // Only list-level fields are read; the detail columns come from getGuide. This
                    // constructor takes no context, unlike the one used by getFavoriteGuides and
                    // searchGuides.
                    tableData.add(new Guide(cursor.getInt(cursor.getColumnIndex(KEY_GUIDE_ID)),
                            cursor.getString(cursor.getColumnIndex(KEY_GUIDE_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_GUIDE_DESCRIPTION)),
                            cursor.getString(cursor.getColumnIndex(KEY_GUIDE_PICTURE)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_POPULARITY)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_RATING)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LATITUDE)),
                            cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LONGITUDE))));
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return tableData;
    }

    /**
     * Reads the full detail row for one guide from app6_guide; returns null when the id is absent.
     * The list columns (pictures, railways, sub and nearby guides, offline maps) go to the Guide
     * constructor as their stored strings.
     */
    public Guide getGuide(int guideId) {
        Guide guide = null;
        String query = "SELECT " + KEY_GUIDE_ID + ", " + KEY_GUIDE_NAME + ", " + KEY_GUIDE_NAME_LOCAL + ", "
                + KEY_GUIDE_DETAIL + ", " + KEY_GUIDE_HOUR + ", " + KEY_GUIDE_HOLIDAY + ", " + KEY_GUIDE_TELEPHONE_1
                + ", " + KEY_GUIDE_TELEPHONE_2 + ", " + KEY_GUIDE_ADDRESS + ", " + KEY_GUIDE_PICTURE_LIST + ", "
                + KEY_GUIDE_URL + ", " + KEY_GUIDE_PRICE + ", " + KEY_GUIDE_ACCESS + ", " + KEY_GUIDE_SOURCE + ", "
                + KEY_GUIDE_RATING + ", " + KEY_GUIDE_LATITUDE + ", " + KEY_GUIDE_LONGITUDE + ", "
                + KEY_GUIDE_CREDIT_CARD_ENABLED + ", " + KEY_GUIDE_SUPPORTED_CREDIT_CARDS + ", " + KEY_GUIDE_RAILWAY_LIST
                + ", " + KEY_GUIDE_SUB_GUIDE_LIST + ", " + KEY_GUIDE_NEARBY_GUIDE_LIST + ", " + KEY_GUIDE_OFFLINE_MAP_LIST
                + " FROM " + TABLE_GUIDE + " WHERE " + KEY_GUIDE_ID + " = " + guideId;

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // credit_available maps to true only when it reads as exactly 1; 0, 2 or any other
                // value gives false.
                guide = new Guide(mContext,
                        cursor.getInt(cursor.getColumnIndex(KEY_GUIDE_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_NAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_NAME_LOCAL)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_DETAIL)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_HOUR)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_HOLIDAY)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_TELEPHONE_1)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_TELEPHONE_2)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_ADDRESS)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_PICTURE_LIST)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_URL)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_PRICE)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_ACCESS)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_SOURCE)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_RATING)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LATITUDE)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LONGITUDE)),
                        (1 == cursor.getInt(cursor.getColumnIndex(KEY_GUIDE_CREDIT_CARD_ENABLED))),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_SUPPORTED_CREDIT_CARDS)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_RAILWAY_LIST)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_SUB_GUIDE_LIST)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_NEARBY_GUIDE_LIST)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_OFFLINE_MAP_LIST)));
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return guide;
    }

    /**
     * Returns null, not an empty list, when favoriteList is null or has no elements. Otherwise the
     * list holds a guide for each id found in the table; ids missing there are skipped, and with
     * no ORDER BY the rows follow SQLite's order, not favoriteList's.
     */
    public List<Guide> getFavoriteGuides(JSONArray favoriteList) {
        if (null != favoriteList) {
            int count = favoriteList.length();
            if (count > 0) {
                List<Guide> guides = new ArrayList<Guide>();
                StringBuilder query = new StringBuilder("SELECT * FROM " + TABLE_GUIDE_LIST + " WHERE " + KEY_GUIDE_ID + " IN (");
                try {
                    // Ids are read as ints, e.g. [4, 9, 15] gives IN (4,9,15); an element that
                    // can't be read as an int ends the loop, keeping the ids appended before it.
                    query.append(favoriteList.getInt(0));
                    for (int i = 1; i < count; i++) {
                        query.append(",").append(favoriteList.getInt(i));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Get favorite guides exception message = " + e.getMessage());
                }
                // Appended however far the loop got, so the IN list is always closed.
                query.append(")");

                SQLiteDatabase database = getReadableDatabase();
                try {
                    Cursor cursor = database.rawQuery(query.toString(), null);
                    if (cursor.moveToFirst()) {
                        do {
                            guides.add(new Guide(mContext, cursor.getInt(cursor.getColumnIndex(KEY_GUIDE_ID)),
                                    cursor.getString(cursor.getColumnIndex(KEY_GUIDE_NAME)),
                                    cursor.getString(cursor.getColumnIndex(KEY_GUIDE_DESCRIPTION)),
                                    cursor.getString(cursor.getColumnIndex(KEY_GUIDE_PICTURE)),
                                    cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_POPULARITY)),
                                    cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_RATING)),
                                    cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LATITUDE)),
                                    cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LONGITUDE))));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    database.close();

                    File file = new File(mPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    throw e;
                }

                return guides;
            }
        }

        return null;
    }

    /**
     * Substring search over guide name and description, PAGE_SIZE rows from offset; SQLite's LIKE
     * ignores case for ASCII letters only. Errors here propagate without closing the connection or
     * deleting the file.
     */
    public List<Guide> searchGuides(String keyword, int offset) {
        List<Guide> tableData = new ArrayList<Guide>();

         /*
          * Sql injection protection
          */
        if (null == keyword) {
            // A null keyword becomes an empty pattern, so LIKE '%%' matches every row whose name
            // or description is non-null.
            keyword = "";
        } else {
            // Both quote kinds are stripped rather than escaped, so a search for it's runs as its;
            // % and _ are left in and act as LIKE wildcards.
            keyword = keyword.replace("'", "").replace("\"", "");
        }
        // LIMIT applies to the combined OR result, so name and description matches share one page.
        String query = "SELECT DISTINCT * FROM " + TABLE_GUIDE_LIST + " WHERE " + KEY_GUIDE_NAME + " LIKE '%"
                + keyword + "%' OR " + KEY_GUIDE_DESCRIPTION + " LIKE '%" + keyword + "%' LIMIT " + offset
                + ", " + PAGE_SIZE;

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                tableData.add(new Guide(mContext, cursor.getInt(cursor.getColumnIndex(KEY_GUIDE_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_NAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_DESCRIPTION)),
                        cursor.getString(cursor.getColumnIndex(KEY_GUIDE_PICTURE)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_POPULARITY)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_RATING)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LATITUDE)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_GUIDE_LONGITUDE))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return tableData;
    }

    /**
     * Fills or creates a Railway from the JSON stored for guideId. A null railway gets a new
     * object built from every field; a given one only has its address, nearby guides and offline
     * map set and is returned as the same instance. With no row the argument comes back as passed,
     * null included, and a JSON failure part-way keeps any setters already called.
     */
    public Railway getRailway(int guideId, Railway railway) {
        String query = "SELECT " + KEY_RAILWAY_JSON + " FROM " + TABLE_RAILWAY + " WHERE guide_id = " + guideId;
        SQLiteDatabase database = getReadableDatabase();

        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                try {
                    JSONObject object = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_RAILWAY_JSON)));
                    if (null == railway) {
                        // id, lat and lng are read as JSON strings and converted with
                        // Integer.valueOf and Float.valueOf; a non-numeric value throws
                        // NumberFormatException, which the catch below logs, leaving railway null.
                        railway = new Railway(mContext, Integer.valueOf(object.getString("id")), object.getString("name_ml"),
                                object.getString("address_zhtw"), Float.valueOf(object.getString("lat")), Float.valueOf(object.getString("lng")),
                                object.getString("pic_filelist_offlinemap"), object.getString("nearby_guide_list"), object.getString("distance"));
                    } else {
                        railway.setAddress(object.getString("address_zhtw"));
                        railway.setNearbyGuides(mContext, object.getString("nearby_guide_list"));
                        railway.setOfflineMap(mContext, object.getString("pic_filelist_offlinemap"));
                    }
                } catch (Exception e) {
                    // Logged only, so a malformed railway record never reaches the handler that
                    // deletes the file.
                    Log.w(TAG, "Get railway json exception message = " + e.getMessage());
                }
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return railway;
    }

    /**
     * Works like getFavoriteGuides, but product ids are strings: each is wrapped in single quotes
     * with inner quotes doubled, so ["p1", "a'b"] becomes IN ('p1','a''b'). Returns null for a
     * null or empty list.
     */
    public List<Product> getFavoriteProducts(JSONArray favoriteList) {
        if (null != favoriteList) {
            int count = favoriteList.length();
            if (count > 0) {
                List<Product> products = new ArrayList<Product>();
                StringBuilder query = new StringBuilder("SELECT * FROM " + TABLE_PRODUCT_LIST + " WHERE " + KEY_PRODUCT_ID + " IN (");
                try {
                    query.append("'");
                    // Doubling a single quote is how SQL writes one inside a string literal; an
                    // element that can't be read as a string ends the list there, keeping the ids
                    // added before it.
                    query.append(favoriteList.getString(0).replace("'", "''"));
                    query.append("'");
                    for (int i = 1; i < count; i++) {
                        query.append(",'").append(favoriteList.getString(i).replace("'", "''")).append("'");
                    }
                } catch(Exception e) {
                    Log.w(TAG, "Get favorite products exception message = " + e.getMessage());
                }
                query.append(")");

                SQLiteDatabase database = getReadableDatabase();
                try {
                    Cursor cursor = database.rawQuery(query.toString(), null);
                    if (cursor.moveToFirst()) {
                        do {
                            // Price is read as a string and rating as a float, and the last
                            // argument is false for every product loaded here.
                            products.add(new Product(mContext, cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_ID)),
                                    cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_TITLE)),
                                    cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_DESCRIPTION)),
                                    cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_PRICE)),
                                    cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_URL)),
                                    cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_URL_EXTERNAL)),
                                    cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_PICTURE)),
                                    cursor.getFloat(cursor.getColumnIndex(KEY_PRODUCT_RATING)),
                                    false));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    database.close();

                    File file = new File(mPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    throw e;
                }

                return products;
            }
        }

        // Reached only for a null or empty favoriteList; a non-empty one always returns a list,
        // possibly empty.
        return null;
    }

    /**
     * Every row of app6_version, with no ORDER BY, so the order is whatever SQLite returns.
     */
    public List<Version> getVersions() {
        List<Version> versions = new ArrayList<Version>();
        String query = "SELECT * FROM " + TABLE_VERSION;

        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    versions.add(new Version(cursor.getInt(cursor.getColumnIndex(KEY_VERSION_ID)),
                            cursor.getString(cursor.getColumnIndex(KEY_VERSION_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_VERSION_FILE_NAME)),
                            cursor.getInt(cursor.getColumnIndex(KEY_VERSION_VALUE)),
                            cursor.getString(cursor.getColumnIndex(KEY_VERSION_UPDATE_DATE))));
                } while(cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return versions;
    }

    /**
     * Looks up one version row by name through a bound argument; returns null when none matches,
     * and reads only the first if names repeat.
     */
    public Version getVersion(String name) {
        Version version = null;
        String query = "SELECT * FROM " + TABLE_VERSION + " WHERE " + KEY_VERSION_NAME + " = ?";

        SQLiteDatabase database = getReadableDatabase();
        try {
            // String.valueOf turns a null name into the text "null", so a null argument matches
            // only a row literally named that.
            Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(name) });
            if (cursor.moveToFirst()) {
                version = new Version(cursor.getInt(cursor.getColumnIndex(KEY_VERSION_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_VERSION_NAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_VERSION_FILE_NAME)),
                        cursor.getInt(cursor.getColumnIndex(KEY_VERSION_VALUE)),
                        cursor.getString(cursor.getColumnIndex(KEY_VERSION_UPDATE_DATE)));
            }
            cursor.close();
        } catch (Exception e) {
            database.close();

            File file = new File(mPath);
            if (file.exists()) {
                file.delete();
            }

            throw e;
        }

        return version;
    }
}
