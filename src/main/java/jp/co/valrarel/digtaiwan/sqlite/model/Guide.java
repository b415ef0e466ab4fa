/*
 * Holds one guide entry: its text details, coordinates, rating and popularity, plus images and
 * nested lists that it loads itself. The full constructor parses JSON strings for railways,
 * sub-guides, nearby guides, the picture list and the offline map, and a comma-separated string
 * for credit cards. Each parser catches its own failure, so one bad field leaves only that field
 * at its default. Every image load runs on its own thread: it reads a cached file under the files
 * directory or fetches the image from the image server, stores the bitmap, and then sends the
 * local "DOWNLOADED" broadcast so a receiver can refresh. Sub-guides and nearby guides are Guides
 * built with the seven-argument constructor, so each one starts its own thumbnail thread.
 */
package jp.co.valrarel.digtaiwan.sqlite.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.data.model.Product;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class Guide {
    private final String TAG = "Guide";

    public final static int SEARCH_TYPE_NEARBY = 1;
    public final static int SEARCH_TYPE_MAP = 2;

    /**
     * A non-static inner class that pairs a zero-based position in the gallery with its bitmap.
     * The position is used only to keep the list ordered.
     */
    public class Picture{
        int sequence;
        Bitmap bitmap;

        Picture(int sequence, Bitmap bitmap) {
            this.sequence = sequence;
            this.bitmap = bitmap;
        }

        int getSequence() {
            return this.sequence;
        }

        public Bitmap getPicture() {
            return this.bitmap;
        }
    }

    /**
     * Static, so a single lock is shared by the picture threads of every Guide instance, not just
     * this one.
     */
    private static final Object lockPictureObject = new Object();

    private int id;
    private String name;
    private String nameLocal;
    private String description;
    private String distance;
    private String hour;
    private String holiday;
    private String telephone1;
    private String telephone2;
    private String address;
    private String url;
    private String price;
    private String access;
    private String source;
    /**
     * Single thumbnail, set by the thread that setPicture(Context, String) starts; it is null
     * until that thread finishes.
     */
    private Bitmap picture = null;
    private List<Picture> pictures;
    /**
     * Number of entries in the picture JSON array. It is known before any picture has loaded.
     */
    private int pictureListSize;
    private float popularity;
    private float rating;
    private float latitude;
    private float longitude;
    /**
     * The picture-loading threads set this to true while they work and back to false when they
     * finish.
     */
    private boolean isDownloading = false;
    private boolean creditCard = false;
    /**
     * One flag per comma-separated entry in the source string; null when the string was never
     * parsed or failed to parse.
     */
    private boolean[] creditCards;

    private List<Railway> railways = null;
    private List<Guide> subGuides = null;
    private List<Guide> nearbyGuides = null;
    private List<Product> products = null;
    private Bitmap offlineMap = null;
    private Marker markerMap = null;
    private Marker markerStation = null;

    /**
     * The picture argument is only stored as the url; no image is loaded, and no thread is
     * started.
     */
    public Guide(int id, String name, String description, String picture, float popularity, float rating, float latitude, float longitude){
        setId(id);
        setName(name);
        setDescription(description);
        setUrl(picture);
        setPopularity(popularity);
        setRating(rating);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * Sets the plain fields and then starts the thumbnail thread for pictureName.
     */
    public Guide(Context context, int id, String name, String description, String pictureName, float popularity, float rating, float latitude, float longitude){
        setId(id);
        setName(name);
        setDescription(description);
        setPopularity(popularity);
        setRating(rating);
        setLatitude(latitude);
        setLongitude(longitude);
        setPicture(context, pictureName);
    }

    /**
     * Used for each sub-guide and nearby-guide entry. Latitude, longitude and popularity stay 0.
     */
    public Guide(Context context, int id, String name, String description, String distance, float rating, String pictureName){
        setId(id);
        setName(name);
        setDescription(description);
        setDistance(distance);
        setRating(rating);
        setPicture(context, pictureName);
    }

    /**
     * picture, railway, subGuides, nearbyGuides and offlineMap are JSON array strings, and
     * creditCards is comma-separated. The url field comes from the url argument, while picture
     * drives the gallery threads below.
     */
    public Guide(Context context, int id, String name, String nameLocal, String description, String hour,
                 String holiday, String telephone1, String telephone2, String address,
                 String picture, String url, String price, String access, String source,
                 float rating, float latitude, float longitude, boolean creditCard,
                 String creditCards, String railway, String subGuides, String nearbyGuides, String offlineMap){
        setId(id);
        setName(name);
        setNameLocal(nameLocal);
        setDescription(description);
        setHour(hour);
        setHoliday(holiday);
        setTelephone1(telephone1);
        setTelephone2(telephone2);
        setAddress(address);
        setUrl(url);
        setPrice(price);
        setAccess(access);
        setSource(source);
        setRating(rating);
        setLatitude(latitude);
        setLongitude(longitude);
        setCreditCardEnabled(creditCard);
        setSupportedCreditCards(creditCards);
        setRailways(railway);
        setSubGuides(context, subGuides);
        setNearbyGuides(context, nearbyGuides);
        setOfflineMap(context, offlineMap);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        try {
            JSONArray jsonArray;
            // Each element is expected to carry "seq", "cache" and "pic_filename"; a missing key
            // throws and ends the loop at that element.
            jsonArray = new JSONArray(picture);
            this.setPictureListSize(jsonArray.length());
            // The number is only an initial capacity. The list starts empty and grows as threads
            // finish, so its size is below getPictureListSize until every picture has arrived. It
            // is synchronized, so the screen reads it whole while threads add and sort. A parse
            // error partway through leaves the earlier threads already running.
            this.pictures = Collections.synchronizedList(new ArrayList<>(this.getPictureListSize()));
            for (int i = 0; i < this.getPictureListSize(); i++) {
                // "seq" is one-based: seq 1 is stored as position 0.
                final int sequence = ((JSONObject) jsonArray.get(i)).getInt("seq");
                final boolean cache = "1".equals(((JSONObject) jsonArray.get(i)).getString("cache"));
                final String pictureName = ((JSONObject) jsonArray.get(i)).getString("pic_filename");
                // One thread per picture, so the pictures finish in any order and are reordered in
                // setPictureList.
                new Thread() {
                    @Override
                    public void run() {
                        isDownloading = true;
                        Bitmap tempBitmap = null;
                        File tempFile = new File(context.getFilesDir(), pictureName);
                        boolean inFilesDir = isInFilesDir(context, tempFile);
                        // An existing file is used even if decoding it gives null; in that case a
                        // Picture holding a null bitmap is added, and nothing is downloaded.
                        if (inFilesDir && tempFile.exists()) {
                            tempBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                            setPictureList(new Picture(sequence - 1, tempBitmap));
                        } else {
                            tempBitmap = Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + pictureName);
                            Picture picture = new Picture(sequence - 1, tempBitmap);
                            setPictureList(picture);
                            // A fetched picture is written to disk only when its "cache" value is
                            // exactly "1" and its path lies under the files directory.
                            if(cache && inFilesDir) {
                                String dir = pictureName.substring(0, Math.max(0, pictureName.lastIndexOf("/")));
                                File file = new File(context.getFilesDir(), dir);
                                if (file.exists() == false) {
                                    file.mkdirs();
                                }
                                Utilities.saveBitmapToFile(tempFile, picture.getPicture());
                            }
                        }
                        isDownloading = false;
                        // Sent once per picture, so a receiver hears one broadcast for each entry
                        // in the array.
                        localBroadcastManager.sendBroadcast(new Intent("com.cctips.digtaiwan.action.DOWNLOADED"));
                    }
                }.start();
            }
        } catch (Exception ex) {
            // If the picture string itself does not parse, the picture list stays null and
            // pictureListSize stays 0.
            Log.w(TAG, "Load pictures exception message = " + ex.getMessage());
        }
    }

    public void setId(int id){
        this.id = id;
    }

    public void setName(String name){
        // Most text setters turn null into "", so their getters never return null.
        this.name = name == null ? "" : name;
    }

    public void setNameLocal(String nameLocal) {
        this.nameLocal = nameLocal == null ? "" : nameLocal;
    }

    private void setDescription(String description){
        this.description = description == null ? "" : description;
    }

    private void setDistance(String distance) {
        this.distance = distance == null ? "" : distance;
    }

    private void setHour(String hour) {
        this.hour = hour == null ? "" : hour;
    }

    private void setHoliday(String holiday) {
        this.holiday = holiday == null ? "" : holiday;
    }

    private void setTelephone1(String telephone1) {
        this.telephone1 = telephone1 == null ? "" : telephone1;
    }

    private void setTelephone2(String telephone2) {
        this.telephone2 = telephone2 == null ? "" : telephone2;
    }

    private void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public void setUrl(String url){
        this.url = url == null ? "" : url;
    }

    /**
     * Unlike the text setters above, price, access and source keep null as null.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The broadcast is sent on both paths, whether the image came from the file or from the
     * network.
     */
    public void setPicture(final Context context, final String pictureName) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        new Thread() {
            @Override
            public void run() {
                Bitmap tempBitmap = null;
                File tempFile = new File(context.getFilesDir(), pictureName);
                boolean inFilesDir = isInFilesDir(context, tempFile);
                if (inFilesDir && tempFile.exists()) {
                    tempBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                }
                if ( tempBitmap != null) {
                    setPicture(tempBitmap);
                } else {
                    // Set only around the network fetch; a successful read from the cached file
                    // never touches it.
                    isDownloading = true;
                    setPicture(Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + pictureName));
                    if (inFilesDir) {
                        // For "guide/12/a.jpg" the directory created is "guide/12"; a name without
                        // "/" lies directly in the files directory.
                        String dir = pictureName.substring(0, Math.max(0, pictureName.lastIndexOf("/")));
                        File file = new File(context.getFilesDir(), dir);
                        if (file.exists() == false) {
                            file.mkdirs();
                        }
                        // getPicture returns the bitmap just stored by the fetch above.
                        Utilities.saveBitmapToFile(tempFile, getPicture());
                    }
                    isDownloading = false;
                }
                localBroadcastManager.sendBroadcast(new Intent("com.cctips.digtaiwan.action.DOWNLOADED"));
            }
        }.start();
    }

    /**
     * The private overload that only stores the bitmap; the thread above calls it for both the
     * cached and the fetched image.
     */
    private void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    private static boolean isInFilesDir(Context context, File file) {
        try {
            String base = context.getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The add and the sort run as one step under the static lock, so two threads cannot interleave
     * between them. If positions arrive in the order 2, 0, 1, the list reads [2], then [0,2], then
     * [0,1,2].
     */
    private void setPictureList(Picture picture) {
        synchronized (lockPictureObject) {
            pictures.add(picture);
            Collections.sort(pictures, (t0, t1) -> t0.getSequence() - t1.getSequence());
        }
    }

    private void setPictureListSize(int pictureListSize) {
        this.pictureListSize = pictureListSize;
    }

    private void setPopularity (float popularity){
        this.popularity = popularity;
    }

    private void setRating (float rating){
        this.rating = rating;
    }

    private void setLatitude (float latitude){
        this.latitude = latitude;
    }

    private void setLongitude (float longitude){
        this.longitude = longitude;
    }

    private void setCreditCardEnabled(boolean creditCard) {
        this.creditCard = creditCard;
    }

    /**
     * "1,0,1" gives {true,false,true}. "" gives one false flag, because splitting it yields [""].
     * "," yields no parts, so the array is not assigned and stays null. A null input throws and
     * the field is set to null.
     */
    private void setSupportedCreditCards(String creditCards) {
        try {
            String[] creditCard = creditCards.split(",");
            int length = creditCard.length;
            if (length > 0) {
                this.creditCards = new boolean[length];
                for (int index = 0; index < length; index++) {
                    this.creditCards[index] = "1".equals(creditCard[index]);
                }
            }
        } catch (Exception ex) {
            this.creditCards = null;
        }
    }

    /**
     * The list is created or cleared before parsing. A parse error therefore leaves a non-null
     * list holding only the stations read before the failure. Each numeric value is read as a
     * string and then converted.
     */
    private void setRailways(String railways) {
        try {
            if (this.railways == null) {
                this.railways = new ArrayList<>();
            } else {
                this.railways.clear();
            }
            JSONArray jsonArray = new JSONArray(railways);
            for (int index = 0, length = jsonArray.length(); index < length; index++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                this.railways.add(new Railway(Integer.valueOf(jsonObject.getString("id")), jsonObject.getString("name_ml"),
                        Float.valueOf(jsonObject.getString("lat")), Float.valueOf(jsonObject.getString("lng")),
                        jsonObject.getString("distance")));
            }
        } catch (Exception ex) {
            Log.w(TAG, "Get railway json exception message = " + ex.getMessage());
        }
    }

    /**
     * Unlike railways, the list is created only for a non-empty array, so an empty array or a
     * parse error leaves it null or untouched. Each entry's constructor starts its own thumbnail
     * thread.
     */
    private void setSubGuides(Context context, String subGuides) {
        try {
            JSONArray jsonArray = new JSONArray(subGuides);
            int length = jsonArray.length();
            if (length > 0) {
                if (this.subGuides == null) {
                    this.subGuides = new ArrayList<>();
                } else {
                    this.subGuides.clear();
                }
                for (int index = 0; index < length; index++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                    this.subGuides.add(new Guide(context, Integer.valueOf(jsonObject.getString("id")), jsonObject.getString("name"),
                                jsonObject.getString("desc"), jsonObject.getString("distance"), Float.valueOf(jsonObject.getString("rating")),
                                jsonObject.getString("pic_filename")));
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Generate sub-guide exception message = " + ex.getMessage());
        }
    }

    /**
     * Same parsing as setSubGuides, with the same null result for an empty or unparsable array.
     */
    private void setNearbyGuides(Context context, String nearbyGuides) {
        try {
            JSONArray jsonArray = new JSONArray(nearbyGuides);
            int length = jsonArray.length();
            if (length > 0) {
                if (this.nearbyGuides == null) {
                    this.nearbyGuides = new ArrayList<>();
                } else {
                    this.nearbyGuides.clear();
                }
                for (int index = 0; index < length; index++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                    this.nearbyGuides.add(new Guide(context, Integer.valueOf(jsonObject.getString("id")), jsonObject.getString("name"),
                            jsonObject.getString("desc"), jsonObject.getString("distance"), Float.valueOf(jsonObject.getString("rating")),
                            jsonObject.getString("pic_filename")));
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Generate nearby guide exception message = " + ex.getMessage());
        }
    }

    /**
     * The constructor does not call this. products is a JSON object whose "prod_list" array holds
     * the entries, and an empty array leaves the list as it was.
     */
    public void setProducts(Context context, String products) {
        try {
            JSONArray jsonArray = (new JSONObject(products)).getJSONArray("prod_list");
            int length = jsonArray.length();
            if (length > 0) {
                if (this.products == null) {
                    this.products = new ArrayList<>();
                } else {
                    this.products.clear();
                }
                for (int index = 0; index < length; index++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                    Product product = new Product(context, jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("desc"),
                            jsonObject.getString("price_info"), jsonObject.getString("url"), jsonObject.getString("url_external"),
                            jsonObject.getString("pic_filename"), Float.valueOf(jsonObject.getString("rating")), false);
                    // Load the picture only when none has been loaded yet
                    if (product.getPictureStatus() == 0) {
                        product.loadPicture(context);
                    }
                    this.products.add(product);
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Generate product exception message = " + ex.getMessage());
        }
    }

    /**
     * Only the "map_file" of the first array element is used; an empty array starts no thread and
     * leaves the map null.
     */
    private void setOfflineMap(Context context, String offlineMap){
        try {
            JSONArray jsonArray = new JSONArray(offlineMap);
            if ( jsonArray.length() > 0) {
                final String pictureName = ((JSONObject) jsonArray.get(0)).getString("map_file");
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap tempBitmap = null;
                        File tempFile = new File(context.getFilesDir(), pictureName);
                        boolean inFilesDir = isInFilesDir(context, tempFile);
                        if (inFilesDir && tempFile.exists()) {
                            tempBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                        }
                        if ( tempBitmap != null) {
                            setOfflineMap(tempBitmap);
                        } else {
                            setOfflineMap(Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + pictureName));
                            if (inFilesDir) {
                                String dir = pictureName.substring(0, Math.max(0, pictureName.lastIndexOf("/")));
                                File file = new File(context.getFilesDir(), dir);
                                if (file.exists() == false) {
                                    file.mkdirs();
                                }
                                Utilities.saveBitmapToFile(tempFile, getOfflineMap());
                            }
                        }
                        // Sent whether or not a bitmap was obtained.
                        localBroadcastManager.sendBroadcast(new Intent("com.cctips.digtaiwan.action.DOWNLOADED"));
                    }
                }.start();
            }
        } catch (Exception ex) {
            Log.w(TAG, "Generate product exception message = " + ex.getMessage());
        }
    }

    private void setOfflineMap(Bitmap offlineMap) {
        this.offlineMap = offlineMap;
    }

    /**
     * The marker is only held here for callers; nothing in this class reads it.
     */
    public void setMarkerMap(Marker markerMap) {
        this.markerMap = markerMap;
    }

    public void setMarkerStation(Marker markerStation) {
        this.markerStation = markerStation;
    }

    public int getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public String getNameLocal() {
        return nameLocal;
    }

    public String getDescription(){
        return description;
    }

    public String getDistance() {
        return distance;
    }

    public String getHour() {
        return hour;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getTelephone1() {
        return telephone1;
    }

    public String getTelephone2() {
        return telephone2;
    }

    public String getAddress() {
        return address;
    }

    public String getUrl() {
        return url;
    }

    public String getPrice() {
        return this.price;
    }

    public String getAccess() {
        return this.access;
    }

    public String getSource() {
        return this.source;
    }

    public Bitmap getPicture() {
        return picture;
    }

    /**
     * Returns the live synchronized list, which threads may still be adding to. A caller that
     * iterates it must hold the list's own monitor, as with any Collections.synchronizedList.
     */
    public List<Picture> getPictureList() {
        return pictures;
    }

    /**
     * Compare this with getPictureList().size() to tell whether every picture has arrived.
     */
    public int getPictureListSize() {
        return pictureListSize;
    }

    public float getPopularity(){
        return popularity;
    }

    public float getRating(){
        return rating;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isCreditCard() {
        return creditCard;
    }

    /**
     * May be null; see setSupportedCreditCards for the cases.
     */
    public boolean[] getSupportedCreditCards() {
        return creditCards;
    }

    /**
     * Null unless the full constructor has run.
     */
    public List<Railway> getRailways() {
        return railways;
    }

    public List<Guide> getSubGuides() {
        return subGuides;
    }

    public List<Guide> getNearbyGuides() {
        return nearbyGuides;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Bitmap getOfflineMap() {
        return offlineMap;
    }

    public Marker getMarkerMap() {
        return markerMap;
    }

    public Marker getMarkerStation() {
        return markerStation;
    }
}
