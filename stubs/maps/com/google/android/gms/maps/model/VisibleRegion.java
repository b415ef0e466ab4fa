/*
 * Stand-in for the Google Maps class VisibleRegion (com.google.android.gms.maps.model), kept to
 * the members the app calls. The real library needs Google Play services, which is not available
 * here.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the map inside the map padding, as the rectangle that holds it.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
