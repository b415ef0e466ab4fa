/*
 * Stand-in for the Google Maps class Projection (com.google.android.gms.maps), kept to the members
 * the app calls. The real library needs Google Play services, which is not available here.
 */
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between points on the earth and pixels of the map view, for the camera, view size and
 * map padding at the time GoogleMap.getProjection was called.
 *
 * <p>Web Mercator: at zoom z the world is 256 * 2^z pixels square. A point's world coordinates in
 * 0..1 are x = (lng + 180) / 360 and y = 1/2 - ln((1 + sin lat) / (1 - sin lat)) / (4 pi). The
 * camera target sits at the centre of the padded area, ((w + left - right) / 2, (h + top -
 * bottom) / 2), and a point lies (its world coordinates - the target's) * 256 * 2^z pixels from
 * there.
 */
public final class Projection {

    /** Width of the world at zoom 0, in pixels. */
    static final double TILE_SIZE = 256.0;

    /** Latitude at the top edge of the Mercator square. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final int mPaddingLeft;
    private final int mPaddingTop;
    private final int mPaddingRight;
    private final int mPaddingBottom;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mPaddingLeft = paddingLeft;
        mPaddingTop = paddingTop;
        mPaddingRight = paddingRight;
        mPaddingBottom = paddingBottom;
    }

    /**
     * The area inside the map padding: north-east at (width - right, top), south-west at (left,
     * height - bottom).
     */
    public VisibleRegion getVisibleRegion() {
        LatLng northeast = fromScreen(mWidth - mPaddingRight, mPaddingTop);
        LatLng southwest = fromScreen(mPaddingLeft, mHeight - mPaddingBottom);

        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * Pixel position of a point in the map view; across the 180th meridian the nearer copy of the
     * point is used.
     */
    PointF toScreen(LatLng point) {
        double scale = worldSize(mCamera.zoom);
        double dx = worldX(point.longitude) - worldX(mCamera.target.longitude);
        double dy = worldY(point.latitude) - worldY(mCamera.target.latitude);

        dx = dx - Math.floor(dx + 0.5);

        return new PointF((float) (centerX() + dx * scale), (float) (centerY() + dy * scale));
    }

    /**
     * Point shown at a pixel position of the map view. Positions beyond the top or bottom of the
     * world give the northern or southern edge.
     */
    LatLng fromScreen(double x, double y) {
        double scale = worldSize(mCamera.zoom);
        double worldX = worldX(mCamera.target.longitude) + (x - centerX()) / scale;
        double worldY = worldY(mCamera.target.latitude) + (y - centerY()) / scale;

        return new LatLng(latitude(worldY), longitude(worldX));
    }

    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));

        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        double y = Math.max(0.0, Math.min(1.0, worldY));

        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    private double centerX() {
        return (mWidth + mPaddingLeft - mPaddingRight) / 2.0;
    }

    private double centerY() {
        return (mHeight + mPaddingTop - mPaddingBottom) / 2.0;
    }
}
