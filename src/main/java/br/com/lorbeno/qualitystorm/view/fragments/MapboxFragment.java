package br.com.lorbeno.qualitystorm.view.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;

import java.util.LinkedList;
import java.util.List;

/**
 * Fragment with Mapbox map control.
 */
public class MapboxFragment extends Fragment implements MapboxMap.OnMapClickListener{
    /**
     * The map instance.
     */
    private MapboxMap mMapboxMap;
    private MapView mMapView;
    private Style mStyle;
    /**
     * Only markers added through addMarker are kept, so clear() removes just those.
     */
    private List<Marker> mListMarkers = new LinkedList<>();

    /**
     * holds the root view.
     */
    private View mView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Setup the map token.
        Mapbox.getInstance(getContext(), getString(R.string.app_mapbox_token));

        mView = inflater.inflate(R.layout.fragment_mapbox, container, false);
        initComponents(savedInstanceState);
        return mView;
    }

    /**
     * Implements the map and load style in safe way.
     * @param savedInstanceState the saved state passed to the map view.
     */
    private void initComponents(@Nullable Bundle savedInstanceState){
        mMapView = mView.findViewById(R.id.mapView);
        // The MapView needs the saved state and every lifecycle call forwarded: onCreate here, the
        // rest in the overrides below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                mMapboxMap = mapboxMap;
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        mStyle = style;
                        // Zero duration and zero delay make style changes apply at once, without
                        // animation.
                        style.setTransition(new TransitionOptions(0, 0, false));
                        // Clicks are handled only after the style has loaded.
                        mMapboxMap.addOnMapClickListener(MapboxFragment.this);
                        // The ready listener fires after the style loads, not when the map itself
                        // is ready.
                        if(mMapReadyListener != null){
                            mMapReadyListener.onMapReady(mapboxMap);
                        }
                    }
                });
            }
        });
    }

    //Map ready flag.
    public boolean isMapReady(){
        // Ready means the style has loaded. mMapboxMap is already set before that, so a non-null
        // map alone does not mean ready.
        return mStyle != null;
    }

    //Listener for map ready events.
    private OnMapReadyCallback mMapReadyListener;

    //Android maps standard methods.
    @Override
    public void onPause() {
        // These null checks cover lifecycle calls that arrive before onCreateView has set
        // mMapView.
        super.onPause();
        if(mMapView != null){
            mMapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMapView != null){
            mMapView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mMapView != null){
            mMapView.onStop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mMapView != null){
            mMapView.onStart();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapView != null){
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView != null){
            mMapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMapView != null){
            mMapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Move the map camera to the LatLng with the zoom level.
     * @param latLng the coordinates.
     * @param zoomLevel the zoom level.
     */
    public void moveCameraTo(LatLng latLng, int zoomLevel){
        // A null latLng is ignored. The int zoom is widened to double for the camera update.
        if(latLng != null){
            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        }
    }

    /**
     * Create a simple marker according Latitude and Longitude values.
     * @param latitude latitude value.
     * @param longitude longitude value.
     * @return The map marker instance.
     */
    public Marker addMarker(double latitude, double longitude){
        LatLng latLng = new LatLng(latitude, longitude);
        return addMarker(null, latLng, null, null);
    }

    /**
     * Create a marker according the parameters.
     * @param icon the icon marker image.
     * @param latLng map coordinates.
     * @param title marker title.
     * @param snippet marker snippet.
     * @return Marker instance.
     */
    public Marker addMarker(Icon icon, LatLng latLng, String title, String snippet){
        // Returns null when the map is not ready yet or latLng is null, and nothing is kept for
        // later.
        if(mMapboxMap != null) {
            if(latLng != null){
                MarkerOptions marker = new MarkerOptions();
                marker.position(latLng);
                marker.setIcon(icon);
                // A null or empty title or snippet is left unset.
                if(!TextUtils.isEmpty(title)){
                    marker.setTitle(title);
                }
                if(!TextUtils.isEmpty(snippet)){
                    marker.setSnippet(snippet);
                }

                Marker mapMarker = mMapboxMap.addMarker(marker);
                mListMarkers.add(mapMarker);
                // Every added marker moves the camera to it at zoom 14, so after several adds the
                // view ends on the last one.
                moveCameraTo(latLng, 14);
                return mapMarker;
            }
        }
        return null;
    }

    /**
     * Remove all markers.
     */
    public void clear(){
        // Markers placed on the map by other code are not removed.
        for(Marker mapMarker : mListMarkers){
            mMapboxMap.removeMarker(mapMarker);
        }
        mListMarkers.clear();
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        // Returning false leaves the click unconsumed, so other click listeners still receive it.
        return false;
    }
}
