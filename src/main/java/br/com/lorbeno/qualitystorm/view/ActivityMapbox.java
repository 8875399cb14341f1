/*
 * Keeps one picked point that two sources can set: device location updates, until the user taps,
 * and taps that the nested PickerMapFragment reports through onPointPicked. setLocation stores the
 * point and redraws a single marker when the map is ready, and confirm returns it. LocationHelper
 * follows onResume and onPause and is released in onDestroy. A denied permission leaves the pick
 * empty until the user taps.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.LocationHelper;
import br.com.lorbeno.qualitystorm.view.fragments.MapboxFragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import es.dmoral.toasty.Toasty;

/**
 * Map screen for picking a location. It starts on the device's location and a tap on the map
 * moves the pick; confirming returns it in the extras gps.location.latitude and
 * gps.location.longitude (doubles).
 */
public class ActivityMapbox extends AppCompatActivity {

    private static final String EXTRA_LATITUDE = "gps.location.latitude";
    private static final String EXTRA_LONGITUDE = "gps.location.longitude";
    private static final String TAG_MAP = "map";
    /**
     * Request code matched in onRequestPermissionsResult to ask for location updates again.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;

    private PickerMapFragment mMapFragment;
    private LatLng mLocation;
    /** True once the user tapped the map, so device updates no longer move the pick. */
    private boolean mPickedByUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapbox_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.activity_mapbox_picker_title);

        // Reusing the fragment found by tag after a recreation avoids adding a second map to the
        // container.
        mMapFragment = (PickerMapFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAP);
        if (mMapFragment == null) {
            mMapFragment = new PickerMapFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_mapbox_container, mMapFragment, TAG_MAP)
                    .commit();
        }

        findViewById(R.id.bt_mapbox_confirm).setOnClickListener(v -> confirm());

        requestDeviceLocation();
    }

    private void requestDeviceLocation() {
        // The first callback receives device fixes. The second receives the permissions to
        // request, which are asked for under REQUEST_LOCATION_PERMISSIONS.
        LocationHelper.requestLocationUpdates(this,
                location -> {
                    // Device fixes replace the pick only until the first tap. After that,
                    // mPickedByUser stays true for the activity's life.
                    if (!mPickedByUser) {
                        setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                },
                permissions -> ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[0]), REQUEST_LOCATION_PERMISSIONS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Updates are requested again only when every permission was granted. Any denial returns
        // without retrying, and an empty result array is ignored.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            requestDeviceLocation();
        }
    }

    void onPointPicked(LatLng point) {
        mPickedByUser = true;
        setLocation(point);
    }

    private void setLocation(LatLng location) {
        mLocation = location;
        // Before the map is ready the point is only stored. Nothing here redraws it later, so the
        // marker appears only on a later setLocation.
        if (mMapFragment != null && mMapFragment.isMapReady()) {
            // Clearing first keeps a single marker on the map.
            mMapFragment.clear();
            mMapFragment.addMarker(location.getLatitude(), location.getLongitude());
        }
    }

    private void confirm() {
        // With neither a fix nor a tap, the screen stays open and shows a hint.
        if (mLocation == null) {
            Toasty.info(this, getString(R.string.activity_mapbox_picker_no_location), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_LATITUDE, mLocation.getLatitude());
        data.putExtra(EXTRA_LONGITUDE, mLocation.getLongitude());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationHelper.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before super.onDestroy, so no more fixes reach this activity.
        LocationHelper.removeLocationUpdates();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The map fragment with taps reported to the screen as the picked point.
     */
    public static class PickerMapFragment extends MapboxFragment {

        @Override
        public boolean onMapClick(@NonNull LatLng point) {
            // Taps are consumed only when the host is an ActivityMapbox. Otherwise the base
            // MapboxFragment handling applies.
            if (getActivity() instanceof ActivityMapbox) {
                ((ActivityMapbox) getActivity()).onPointPicked(point);
                return true;
            }
            return super.onMapClick(point);
        }
    }
}
