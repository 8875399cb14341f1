// Stand-in for Play Core AppUpdateInfo (app-store service unavailable here): always "no update available".
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    AppUpdateInfo() {
    }

    public int updateAvailability() {
        return UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo{updateAvailability=UPDATE_NOT_AVAILABLE}";
    }
}
