// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk; its MapView is a native renderer): a plain view that keeps a MapboxMap and draws only a background.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map is created in onCreate (restoring the camera saved by onSaveInstanceState) and handed to
 * getMapAsync callers on the main thread; after onDestroy no callback runs.
 */
public class MapView extends FrameLayout {

    private static final String STATE_LATITUDE = "mapbox_stand_in_camera_latitude";
    private static final String STATE_LONGITUDE = "mapbox_stand_in_camera_longitude";
    private static final String STATE_ZOOM = "mapbox_stand_in_camera_zoom";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public void onCreate(Bundle savedInstanceState) {
        mapboxMap = new MapboxMap();
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LATITUDE)) {
            mapboxMap.moveCamera(new LatLng(savedInstanceState.getDouble(STATE_LATITUDE),
                    savedInstanceState.getDouble(STATE_LONGITUDE)), savedInstanceState.getDouble(STATE_ZOOM));
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            notifyMapReady(callback);
        }
        pendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapboxMap == null) {
            pendingCallbacks.add(callback);
        } else {
            notifyMapReady(callback);
        }
    }

    private void notifyMapReady(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    /**
     * These lifecycle calls, from onStart to onLowMemory, do nothing here, whereas the Mapbox
     * MapView uses them to start, pause, stop and release its native rendering.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mapboxMap != null && mapboxMap.getCameraTarget() != null) {
            outState.putDouble(STATE_LATITUDE, mapboxMap.getCameraTarget().getLatitude());
            outState.putDouble(STATE_LONGITUDE, mapboxMap.getCameraTarget().getLongitude());
            outState.putDouble(STATE_ZOOM, mapboxMap.getCameraZoom());
        }
    }
}
