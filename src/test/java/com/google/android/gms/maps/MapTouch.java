package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;

/** Test helper: reaches the map behind a MapFragment of the Maps stand-in, and touches its view. */
public final class MapTouch {

    private MapTouch() {
    }

    public static GoogleMap map(MapFragment fragment) {
        return (GoogleMap) read(fragment, MapFragment.class, "mMap");
    }

    /** Every marker on the map, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static List<Marker> markers(GoogleMap map) {
        return (List<Marker>) read(map, GoogleMap.class, "mMarkers");
    }

    /** Taps the map view where the position is drawn. */
    public static void tap(GoogleMap map, View view, LatLng position) {
        PointF at = map.getProjection().toScreen(position);
        touch(view, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(view, MotionEvent.ACTION_UP, at.x, at.y);
    }

    /** Drags the map so that the position comes under the camera target. */
    public static void drag(GoogleMap map, View view, LatLng position) {
        PointF from = map.getProjection().toScreen(position);
        PointF to = map.getProjection().toScreen(map.getCameraPosition().target);
        touch(view, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(view, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(view, MotionEvent.ACTION_UP, to.x, to.y);
    }

    /** Sends one touch event straight to the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Object read(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
