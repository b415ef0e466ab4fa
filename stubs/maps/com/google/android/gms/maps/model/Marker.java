/*
 * Stand-in for the Google Maps class Marker (com.google.android.gms.maps.model), kept to the
 * members the app calls. The real library needs Google Play services, which is not available here.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. It keeps its position, title, icon, tag and visibility, and whether its info
 * window has been shown. Nothing is drawn; the map uses the position and visibility to find the
 * marker under a tap.
 */
public final class Marker {

    private final List<Marker> mMarkers;
    private final LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;
    private Object mTag = null;
    private boolean mVisible = true;
    private boolean mInfoWindowShown = false;

    /**
     * @param options what the marker shows
     * @param markers the markers of the map it is added to; remove() takes it out of this list
     */
    public Marker(MarkerOptions options, List<Marker> markers) {
        mMarkers = markers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        mIcon = iconDescriptor;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void remove() {
        mMarkers.remove(this);
    }
}
