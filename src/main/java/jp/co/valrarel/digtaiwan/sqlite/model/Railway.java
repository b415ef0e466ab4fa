/*
 * Holds one railway entry's id, name, address, distance text and coordinates, plus a nearby-guide
 * list and an offline map bitmap built from JSON strings. The full constructor parses both JSON
 * arrays at once. The guides are filled in on the caller's thread, but the map is loaded on a
 * background thread. That thread reads the image from the app's files directory, or downloads it
 * from BuildConfig.IMAGE_URL and caches it there. It then sends a local broadcast, so
 * getOfflineMap() stays null until that broadcast arrives.
 */
package jp.co.valrarel.digtaiwan.sqlite.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.utility.Log;
import jp.co.valrarel.digtaiwan.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class Railway {

    /**
     * Tag passed with the warnings logged when JSON parsing fails.
     */
    private final String TAG = "Railway";

    private int id;
    private String name;
    /**
     * Stays null when the lightweight constructor is used.
     */
    private String address = null;
    private String distance;
    private float latitude;
    private float longitude;
    /**
     * Assigned by the loader thread started in setOfflineMap(Context, String); null until that
     * thread sets it.
     */
    private Bitmap offlineMap = null;
    /**
     * Null until a non-empty guide array is parsed; later parses clear and refill this same list
     * instead of replacing it.
     */
    private List<Guide> nearbyGuides = null;

    /**
     * Leaves address, offline map and nearby guides unset, so their getters return null.
     */
    public Railway(int id, String name, float latitude, float longitude,
                   String distance) {
        setId(id);
        setName(name);
        setDistance(distance);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * The map and nearbyGuides arguments are JSON array strings. The constructor returns before
     * the map bitmap has loaded.
     */
    public Railway(Context context, int id, String name, String address, float latitude, float longitude,
                   String map, String nearbyGuides, String distance) {
        setId(id);
        setName(name);
        setAddress(address);
        setDistance(distance);
        setLatitude(latitude);
        setLongitude(longitude);
        setOfflineMap(context, map);
        setNearbyGuides(context, nearbyGuides);
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setAddress(String address) {

        this.address = address;
    }

    public void setDistance(String distance) {

        this.distance = distance;
    }

    public void setLatitude(float latitude) {

        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {

        this.longitude = longitude;
    }

    /**
     * Expects an array of objects whose id, name, desc, distance, rating and pic_filename are all
     * read as strings. Any parse error is logged and swallowed. Because the list is cleared before
     * the loop, an error partway through leaves only the guides parsed before it.
     */
    public void setNearbyGuides(Context context, String data) {

        try {

            JSONArray guidesArray = new JSONArray(data);
            int length = guidesArray.length();

            // An empty array leaves the existing list untouched, whether that is null or earlier
            // contents.
            if (length > 0) {

                // Generate Guide list
                if (nearbyGuides == null) {

                    nearbyGuides = new ArrayList<>();

                } else {

                    nearbyGuides.clear();
                }

                for (int i = 0; i < length; i++) {

                    // A non-object element throws ClassCastException, which the catch below
                    // handles.
                    JSONObject object = (JSONObject) guidesArray.get(i);

                    // id and rating are parsed from strings, e.g. "12" gives 12 and "4.5" gives
                    // 4.5f. A non-numeric value throws NumberFormatException and stops the
                    // remaining entries.
                    Guide guide = new Guide(context,
                            Integer.valueOf(object.getString("id")),
                            object.getString("name"),
                            object.getString("desc"),
                            object.getString("distance"),
                            Float.valueOf(object.getString("rating")),
                            object.getString("pic_filename"));

                    nearbyGuides.add(guide);
                }
            }

        } catch (Exception exception) {

            Log.w(TAG, "Generate nearby guide exception message = " + exception.getMessage());
        }
    }

    /**
     * Only the first array element's map_file is used; any further entries are ignored. An empty
     * array starts no thread and sends no broadcast.
     */
    public void setOfflineMap(Context context, String data) {

        try {

            JSONArray mapsArray = new JSONArray(data);

            if (mapsArray.length() > 0) {

                JSONObject object = (JSONObject) mapsArray.get(0);
                String mapPath = object.getString("map_file");

                // Obtained on the calling thread so the worker can broadcast when it finishes.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

                // Keeps the file and network I/O off the caller's thread. The thread is not kept,
                // so it cannot be joined or cancelled.
                new Thread() {

                    @Override
                    public void run() {

                        Bitmap bitmap = null;

                        // mapPath is relative to the files directory, e.g. "maps/a.png" resolves
                        // to filesDir/maps/a.png.
                        File file = new File(context.getFilesDir(), mapPath);

                        if (file.exists()) {
                            // If the file exists but cannot be decoded, bitmap stays null and the
                            // download branch runs.
                            bitmap = BitmapFactory.decodeFile(file.getPath());
                        }

                        if (bitmap != null) {

                            setOfflineMap(bitmap);

                        } else {

                            // The same relative path is appended to the remote base and used for
                            // the local cache.
                            String path = BuildConfig.IMAGE_URL + mapPath;
                            bitmap = Utilities.getBitmapFromURL(path);
                            setOfflineMap(bitmap);

                            // A mapPath without '/' lies directly in the files directory.
                            String directoryName = mapPath.substring(0, Math.max(0, mapPath.lastIndexOf("/")));

                            // For "maps/a.png", lastIndexOf gives 4, so directoryName is "maps".
                            // For "a.png", -1 is clamped to 0, giving "", which is the files
                            // directory itself.
                            File directory = new File(context.getFilesDir(), directoryName);

                            if (!directory.exists()) {

                                // Parent directories must exist before the cache file can be
                                // written.
                                directory.mkdirs();
                            }

                            // Stores the download at the same path, so the next load takes the
                            // local branch.
                            Utilities.saveBitmapToFile(file, getOfflineMap());
                        }

                        // Sent after either branch, telling receivers that getOfflineMap() now
                        // holds whatever was loaded.
                        localBroadcastManager.sendBroadcast(new Intent("com.cctips.digtaiwan.action.DOWNLOADED"));
                    }
                }.start();
            }

        } catch (Exception exception) {

            // Catches JSON errors only; exceptions thrown inside the worker thread are not caught
            // here.
            Log.w(TAG, "Generate product exception message = " + exception.getMessage());
        }
    }

    /**
     * Private overload used by the worker thread.
     */
    private void setOfflineMap(Bitmap bitmap) {

        this.offlineMap = bitmap;
    }

    public int getId() {

        return this.id;
    }

    public String getName() {

        return this.name;
    }

    public String getAddress() {

        return this.address;
    }

    public String getDistance() {

        return this.distance;
    }

    public float getLatitude() {

        return this.latitude;
    }

    public float getLongitude() {

        return this.longitude;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this object.
     */
    public List<Guide> getNearbyGuides() {

        return this.nearbyGuides;
    }

    public Bitmap getOfflineMap() {

        return this.offlineMap;
    }
}
