// Stand-in for Play services GoogleApiAvailability (Play services absent here): answers as a device without Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // This stub always gives SERVICE_MISSING, whatever the device, unlike Play services, which
        // checks what is installed.
        return ConnectionResult.SERVICE_MISSING;
    }

    /** No app store here to install Play services from, so no error can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
