/*
 * Stand-in for the Google Maps class MapFragment (com.google.android.gms.maps), kept to the members
 * the app calls. The real library needs Google Play services, which is not available here, so its
 * map never becomes ready; this one hands out a working map that draws nothing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A framework fragment, declared in layouts as
 * {@code <fragment class="com.google.android.gms.maps.MapFragment" android:id="@+id/map" .../>}.
 * Its view is an empty FrameLayout (it takes the fragment's id) that passes its touches to the map.
 */
public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapLayout view = new MapLayout(inflater.getContext(), mMap);

        mMap.setView(view);
        return view;
    }

    /**
     * Calls callback.onMapReady from a message posted to the main looper, never from within this
     * call.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mHandler.post(() -> callback.onMapReady(mMap));
    }

    /**
     * The view carrying the map.
     */
    private static class MapLayout extends FrameLayout {

        private final GoogleMap mMap;

        MapLayout(Context context, GoogleMap map) {
            super(context);
            mMap = map;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mMap.onTouchEvent(event);
        }
    }
}
