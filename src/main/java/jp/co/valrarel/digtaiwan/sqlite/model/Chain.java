package jp.co.valrarel.digtaiwan.sqlite.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Marker;

/**
 * Chain store shown as a map marker. The icon is null when no category matched the marker file.
 * The marker added for the store is kept here so it can be removed on the next refresh.
 */
public class Chain {

    private String name;
    private float latitude;
    private float longitude;
    private Bitmap icon;
    private Marker marker = null;

    public Chain(String name, float latitude, float longitude, Bitmap icon) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.icon = icon;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getName() {
        return name;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Marker getMarker() {
        return marker;
    }
}
