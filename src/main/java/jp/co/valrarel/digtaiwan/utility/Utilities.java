package jp.co.valrarel.digtaiwan.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for HTTP, files, preferences and the app language.
 */
public class Utilities {
    private static final String TAG = "Utilities";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final String SP_APP_SETTINGS = "APP_SETTINGS";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_UNIQUE_ID = "unique_id";

    /**
     * Sends a request and returns the response body, or null on any failure (no connection, a
     * status other than 2xx, an exception). For POST, params go in the body form-url-encoded in
     * UTF-8; GET requests carry their query in the url already.
     */
    public static String requestHttp(String url, List<NameValuePair> params, String method) {
        try {
            byte[] body = null;
            if (params != null && !"GET".equals(method)) {
                StringBuilder form = new StringBuilder();
                for (NameValuePair param : params) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(param.getName(), "UTF-8"));
                    form.append('=');
                    form.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                body = form.toString().getBytes(StandardCharsets.UTF_8);
            }
            return request(url, method, body, "application/x-www-form-urlencoded; charset=UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "Request exception message = " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the file's content as the request body (Content-Type application/json) and returns
     * the response body, or null on any failure.
     */
    public static String requestHttp(String url, List<NameValuePair> params, File file, String method) {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                copy(in, content);
            }
            return request(url, method, content.toByteArray(), "application/json; charset=UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "Request with file exception message = " + e.getMessage());
            return null;
        }
    }

    /**
     * Downloads url into file, through a temporary file that replaces it only when the download
     * is complete. Returns the number of bytes, or -1 on failure.
     */
    public static int downloadFile(URL url, File file) {
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() / 100 != 2) {
                return -1;
            }
            int length;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                length = copy(in, out);
            }
            if (!temp.renameTo(file)) {
                return -1;
            }
            return length;
        } catch (Exception e) {
            Log.w(TAG, "Download file exception message = " + e.getMessage());
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Downloads and decodes a picture. Returns null on failure.
     */
    public static Bitmap getBitmapFromURL(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Get bitmap exception message = " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Throws when the key is absent, so callers can tell "not stored" from a stored value.
     */
    public static String getStringFromSharedPreferences(Context context, String name, String key) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (!preferences.contains(key)) {
            throw new Exception("No value for " + name + "/" + key);
        }
        return preferences.getString(key, null);
    }

    /**
     * Throws when the key is absent, so callers can tell "not stored" from a stored value.
     */
    public static int getIntFromSharedPreferences(Context context, String name, String key) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (!preferences.contains(key)) {
            throw new Exception("No value for " + name + "/" + key);
        }
        return preferences.getInt(key, 0);
    }

    /**
     * Throws when the key is absent, so callers can tell "not stored" from a stored value.
     */
    public static boolean getBooleanFromSharedPreferences(Context context, String name, String key) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (!preferences.contains(key)) {
            throw new Exception("No value for " + name + "/" + key);
        }
        return preferences.getBoolean(key, false);
    }

    /**
     * Returns whether the value was written.
     */
    public static boolean setValueToSharedPreferences(Context context, String name, String key, String value) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Returns whether the value was written.
     */
    public static boolean setValueToSharedPreferences(Context context, String name, String key, int value) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /**
     * Returns whether the value was written.
     */
    public static boolean setValueToSharedPreferences(Context context, String name, String key, boolean value) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns a context whose configuration carries the app language, built on a copy of the
     * given context's configuration, which stays unchanged. Returns null on failure.
     */
    public static Context initLanguage(Context context) {
        try {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(getAppLocale(context));
            return context.createConfigurationContext(configuration);
        } catch (Exception e) {
            Log.w(TAG, "Init language exception message = " + e.getMessage());
            return null;
        }
    }

    /**
     * Applies the app language to the context's resources. The default locale is left alone,
     * because it still stands for the system language.
     */
    public static void initLanguage(Context context, DisplayMetrics metrics) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(getAppLocale(context));
        resources.updateConfiguration(configuration, metrics);
    }

    /**
     * A random UUID made on first use and kept in the preferences, so it is stable for the
     * install and safe to put in a URL as it is.
     */
    public static synchronized String getUniqueID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_APP_SETTINGS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UNIQUE_ID, id).commit();
        }
        return id;
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Writes the bitmap as JPEG when the file name ends in .jpg or .jpeg, else as PNG. Returns
     * false for a null bitmap or on failure.
     */
    public static boolean saveBitmapToFile(File file, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = (name.endsWith(".jpg") || name.endsWith(".jpeg"))
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            Log.w(TAG, "Save bitmap exception message = " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes content to file in UTF-8, replacing what was there.
     */
    public static void saveStringToFile(File file, String content) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    /**
     * Packs 4 bytes, big-endian [A, R, G, B], into an ARGB colour.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }

    /**
     * The app language from APP_SETTINGS, with the rules of DigService.getLanguage() and
     * getCountryCode(): no stored language means the device language, anything but ja, ko, zh and
     * en becomes en, and Chinese is simplified for CN and traditional otherwise.
     */
    private static Locale getAppLocale(Context context) {
        String language = null;
        try {
            language = getStringFromSharedPreferences(context, SP_APP_SETTINGS, KEY_LANGUAGE);
        } catch (Exception e) {
            Log.w(TAG, "get language exception message = " + e.getMessage());
        }
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }

        if (Locale.CHINESE.getLanguage().equals(language)) {
            String country = null;
            try {
                country = getStringFromSharedPreferences(context, SP_APP_SETTINGS, KEY_COUNTRY);
            } catch (Exception e) {
                Log.w(TAG, "get country code exception message = " + e.getMessage());
            }
            if (country == null) {
                country = Locale.getDefault().getCountry();
            }
            return Locale.CHINA.getCountry().equals(country) ? Locale.SIMPLIFIED_CHINESE : Locale.TRADITIONAL_CHINESE;
        }
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            return Locale.JAPANESE;
        }
        if (Locale.KOREAN.getLanguage().equals(language)) {
            return Locale.KOREAN;
        }
        return Locale.ENGLISH;
    }

    /**
     * The callers build query strings by hand, so characters not allowed in a URL are
     * percent-encoded (UTF-8) here. A URL that is already valid (a search keyword comes encoded)
     * keeps its escapes.
     */
    private static URL toURL(String url) throws Exception {
        URL raw = new URL(url);
        try {
            return new URL(raw.toURI().toASCIIString());
        } catch (URISyntaxException e) {
            URI uri = new URI(raw.getProtocol(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getRef());
            return new URL(uri.toASCIIString());
        }
    }

    private static String request(String url, String method, byte[] body, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) toURL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                Log.w(TAG, "Request " + url + " response code = " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, response);
            }
            return new String(response.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
            total += length;
        }
        return total;
    }
}
