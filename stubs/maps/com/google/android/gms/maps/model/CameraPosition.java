/*
 * Stand-in for the Google Maps class CameraPosition (com.google.android.gms.maps.model), kept to
 * the members the app calls. The real library needs Google Play services, which is not available
 * here.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: the point at the centre of the padded map area and the zoom level
 * (at zoom z the whole world is 256 * 2^z pixels wide).
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
