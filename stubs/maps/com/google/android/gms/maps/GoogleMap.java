/*
 * Stand-in for the Google Maps class GoogleMap (com.google.android.gms.maps), kept to the members
 * the app calls. The real library needs Google Play services, which is not available here, so its
 * map never becomes ready; this one works the camera, markers and gestures out for real and draws
 * nothing.
 */
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapFragment: a camera (target and zoom), the map padding, the markers and the
 * listeners.
 *
 * <p>Camera moves take effect at once; the camera-idle listener is then called from a message
 * posted to the main looper (several moves before it runs give one call).
 *
 * <p>Touches on the map view: a press that moves no further than the touch slop and is released
 * is a tap, and calls the marker-click listener for the visible marker under it. A marker is
 * under a tap when the tap is at most 24 dp left or right of the marker's pixel position and
 * between 48 dp above and 12 dp below it (the pin stands above its point); of several, the one
 * whose point is nearest wins, and on a tie the one added last. Moving further is a drag: the
 * move-started listener is called with REASON_GESTURE, the camera follows the finger from where
 * it went down, and on release the camera-idle listener is called (posted).
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private static final float MARKER_HIT_HALF_WIDTH_DP = 24.0f;
    private static final float MARKER_HIT_ABOVE_DP = 48.0f;
    private static final float MARKER_HIT_BELOW_DP = 12.0f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCameraIdle = this::notifyCameraIdle;
    private final List<Marker> mMarkers = new ArrayList<>();

    private View mView = null;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private int mPaddingLeft = 0;
    private int mPaddingTop = 0;
    private int mPaddingRight = 0;
    private int mPaddingBottom = 0;
    private boolean mMyLocationEnabled = false;

    private OnCameraIdleListener mOnCameraIdleListener = null;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener = null;
    private OnMarkerClickListener mOnMarkerClickListener = null;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging = false;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true when the click was handled; false lets the map show the marker's info
         *         window and centre the camera on it
         */
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap() {
    }

    /**
     * The view whose size and touches the map uses; MapFragment calls it when it makes its view.
     */
    void setView(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, getWidth(), getHeight(), mPaddingLeft, mPaddingTop,
                mPaddingRight, mPaddingBottom);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = resolve(update);
        postCameraIdle();
    }

    /**
     * Same as moveCamera: the camera jumps to its end position.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Sets the map padding in pixels. The camera target stays the same point and is shown at the
     * centre of the new padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);

        mMarkers.add(marker);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * Handles a touch on the map view (coordinates relative to it): taps on markers and drags.
     */
    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > getTouchSlop()) {
                    mDragging = true;
                    mLastX = mDownX;
                    mLastY = mDownY;

                    if (mOnCameraMoveStartedListener != null) {
                        mOnCameraMoveStartedListener.onCameraMoveStarted(
                                OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                }

                if (mDragging) {
                    pan(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    postCameraIdle();
                } else {
                    clickMarkerAt(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    postCameraIdle();
                }
                break;
        }
        return true;
    }

    /**
     * The camera a move leads to. Fitting bounds needs the view's size, less the map padding and
     * the move's padding on each side; the zoom is the greatest at which the bounds fit both ways.
     */
    private CameraPosition resolve(CameraUpdate update) {
        if (update.mBounds == null) {
            return new CameraPosition(update.mTarget, clampZoom(update.mZoom));
        }

        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            throw new IllegalStateException("The map view has no size yet, so bounds cannot be fitted");
        }

        LatLngBounds bounds = update.mBounds;
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);

        // Bounds across the 180th meridian have their east edge one world further on.
        if (east < west) {
            east += 1.0;
        }

        double spanX = (east - west) * Projection.TILE_SIZE;
        double spanY = (south - north) * Projection.TILE_SIZE;
        double availableX = Math.max(1, width - mPaddingLeft - mPaddingRight - 2 * update.mPadding);
        double availableY = Math.max(1, height - mPaddingTop - mPaddingBottom - 2 * update.mPadding);
        double zoom = MAX_ZOOM;

        if (spanX > 0) {
            zoom = Math.min(zoom, Math.log(availableX / spanX) / Math.log(2.0));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, Math.log(availableY / spanY) / Math.log(2.0));
        }

        LatLng target = new LatLng(Projection.latitude((north + south) / 2.0),
                Projection.longitude((west + east) / 2.0));

        return new CameraPosition(target, clampZoom((float) zoom));
    }

    /**
     * Moves the map content by (dx, dy) pixels, so the point that was under the finger stays
     * under it.
     */
    private void pan(float dx, float dy) {
        Projection projection = getProjection();
        PointF center = projection.toScreen(mCameraPosition.target);
        LatLng target = projection.fromScreen(center.x - dx, center.y - dy);

        mCameraPosition = new CameraPosition(target, mCameraPosition.zoom);
    }

    private void clickMarkerAt(float x, float y) {
        Projection projection = getProjection();
        float density = mView == null ? 1.0f : mView.getResources().getDisplayMetrics().density;
        Marker clicked = null;
        double nearest = Double.MAX_VALUE;

        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);

            if (!marker.isVisible()) {
                continue;
            }

            PointF point = projection.toScreen(marker.getPosition());
            float dx = x - point.x;
            float dy = y - point.y;

            if (Math.abs(dx) <= MARKER_HIT_HALF_WIDTH_DP * density
                    && -MARKER_HIT_ABOVE_DP * density <= dy && dy <= MARKER_HIT_BELOW_DP * density
                    && Math.hypot(dx, dy) < nearest) {
                nearest = Math.hypot(dx, dy);
                clicked = marker;
            }
        }

        if (clicked == null) {
            return;
        }

        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(clicked)) {
            clicked.showInfoWindow();
            moveCamera(CameraUpdateFactory.newLatLngZoom(clicked.getPosition(), mCameraPosition.zoom));
        }
    }

    private void postCameraIdle() {
        mHandler.removeCallbacks(mCameraIdle);
        mHandler.post(mCameraIdle);
    }

    private void notifyCameraIdle() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    private float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private int getTouchSlop() {
        return mView == null ? 0 : ViewConfiguration.get(mView.getContext()).getScaledTouchSlop();
    }

    private int getWidth() {
        return mView == null ? 0 : mView.getWidth();
    }

    private int getHeight() {
        return mView == null ? 0 : mView.getHeight();
    }
}
