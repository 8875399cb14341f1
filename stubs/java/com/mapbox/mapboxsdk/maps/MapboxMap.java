// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk; its MapView is a native renderer): the map's state (style, markers, camera) with nothing rendered.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private Style style;
    private LatLng cameraTarget;
    private double cameraZoom;

    MapboxMap() {
    }

    /**
     * The style "loads" at once: the callback runs on the main thread with the new style.
     */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        Style newStyle = new Style(uri);
        style = newStyle;
        mainHandler.post(() -> {
            if (style == newStyle && callback != null) {
                callback.onStyleLoaded(newStyle);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** The camera jumps to the update's target and zoom. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update.getTarget(), update.getZoom());
    }

    void moveCamera(LatLng target, double zoom) {
        cameraTarget = target;
        cameraZoom = zoom;
    }

    LatLng getCameraTarget() {
        return cameraTarget;
    }

    double getCameraZoom() {
        return cameraZoom;
    }

    /**
     * Listeners are only stored and never called, since this map takes no taps, whereas Mapbox
     * calls them when the map is tapped.
     */
    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public interface OnMapClickListener {

        boolean onMapClick(LatLng point);
    }
}
