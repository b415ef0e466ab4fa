/*
 * Stand-in for the Google Maps class CameraUpdate (com.google.android.gms.maps), kept to the
 * members the app calls. The real library needs Google Play services, which is not available here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory: either a target and zoom, or bounds to fit with an
 * edge padding in pixels. GoogleMap works out the resulting camera when it applies the move.
 */
public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
