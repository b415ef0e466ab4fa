/*
 * Stand-in for the Google Maps class BitmapDescriptor (com.google.android.gms.maps.model), kept to
 * the members the app calls. The real library needs Google Play services, which is not available
 * here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon. It remembers where it came from: a drawable resource id (mResourceId, 0 for none)
 * or a bitmap (mBitmap, null for none). Nothing is drawn.
 */
public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }
}
