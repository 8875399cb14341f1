/*
 * Delivers device locations from the Google Play services fused location API to one listener at a
 * time, all held in static fields. requestLocationUpdates stops any previous session, stores the
 * Activity and listeners, and connects a new GoogleApiClient only when Play services is available.
 * The connection callback checks both location permissions and then performs two steps. It first
 * sends the last known location, if there is one, and then starts high-accuracy updates every 10
 * seconds. Missing permissions are reported through PermissionListener and nothing is requested.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Classe que obtem a ultima localização conhecida pelo device
 */
public class LocationHelper {

    private static Activity mActivity = null;
    private static GoogleApiClient mGoogleApiClient = null;
    private static LocationRequest mLocationRequest = null;
    private static LocationListener mLocationListener = null;
    private static PermissionListener mPermissionListener = null;

    /**
     * Intervalo de atualização da localização em milisegundos.
     */
    private static final int UPDATE_INTERVAL = 10000;

    /**
     * O intervalo mais rápido para atualizações de localização em milisegundos.
     */
    private static final int FASTEST_INTERVAL = 10000;

    /**
     * Clears the previous session first, while mGoogleApiClient and mLocationListener still refer
     * to it, and only then replaces the static fields. If Play services is unavailable, the new
     * listeners are stored but no client is built, so no location ever arrives.
     */
    public static void requestLocationUpdates(final Activity activity, final LocationListener listener, PermissionListener permissionListener) {

        removeLocationUpdates();

        mActivity = activity;
        mLocationListener = listener;
        mPermissionListener = permissionListener;

        if (AndroidUtils.checkGooglePlayServices(activity)) {

            LocationCallbacks callbacks = new LocationCallbacks();

            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(callbacks)
                    .addOnConnectionFailedListener(callbacks)
                    .build();

            onStart();
        }
    }

    /**
     * Does nothing until requestLocationUpdates has built a client. It can be called again to
     * reconnect after onPause.
     */
    public static void onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnects without removing the location request first, unlike removeLocationUpdates.
     */
    public static void onPause() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Only acts on a connected client. A disconnected or never-built client is left as is.
     */
    public static void removeLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            mGoogleApiClient.disconnect();
        }
    }

    static class  LocationCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(@Nullable Bundle bundle) {

            // hasPermissions uses mActivity, which requestLocationUpdates sets before connecting.
            if (hasPermissions()) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLocationListener != null && location != null) {
                    mLocationListener.onLocationChanged(location);
                }

                startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int i) { }

        @Override
        public void onConnectionFailed(@Nullable ConnectionResult connectionResult) { }
    }

    private static void startLocationUpdates() {
        if (LocationHelper.hasPermissions()) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
        }
    }

    /**
     * Both fine and coarse location must be granted. Each missing one is passed to the permission
     * listener in a single call, and true is returned only when the list is empty.
     */
    private static boolean hasPermissions() {

        ArrayList<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!ListUtils.isEmpty(permissions) && mPermissionListener != null) {
            mPermissionListener.onPermissionsFailure(permissions);
        }

        return ListUtils.isEmpty(permissions);
    }

    public interface PermissionListener {
        public void onPermissionsFailure(ArrayList<String> permissions);
    }

}
