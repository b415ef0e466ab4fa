/*
 * Stand-in for the Google Maps interface OnMapReadyCallback (com.google.android.gms.maps), kept to
 * the members the app calls. The real library needs Google Play services, which is not available
 * here.
 */
package com.google.android.gms.maps;

/**
 * Receives the map of a MapFragment once it can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
