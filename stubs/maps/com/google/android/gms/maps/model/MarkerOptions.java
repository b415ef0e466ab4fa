/*
 * Stand-in for the Google Maps class MarkerOptions (com.google.android.gms.maps.model), kept to
 * the members the app calls. The real library needs Google Play services, which is not available
 * here.
 */
package com.google.android.gms.maps.model;

/**
 * Describes a marker to add to a map. Each setter returns this options object.
 */
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng latlng) {
        mPosition = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        mIcon = iconDescriptor;
        return this;
    }
}
