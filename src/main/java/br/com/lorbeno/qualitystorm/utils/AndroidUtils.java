/*
 * Static Android helpers for UI and Google Play. Two helpers colour the status bar, gated on a
 * version parsed from the release string. One computes a grid column count, and another tints a
 * TextView's compound drawables. checkGooglePlayServices validates Play services and shows a
 * resolution dialog. checkGooglePlayUpdates asynchronously reports update availability to a
 * listener, which can then hand the same info and manager to applyGooglePlayUpdates to start an
 * immediate update.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AndroidUtils {

    /**
     * Request code for the update flow result, which arrives in the activity's onActivityResult.
     * 0xffff is 65535, within the 16-bit range.
     */
    public static final int GOOGLE_PLAY_APP_UPDATES_ID = 0xffff;

    /**
     * Receives the AppUpdateManager with the info so the caller can pass both straight to
     * applyGooglePlayUpdates.
     */
    public interface GooglePlayAppUpdatesListener {

        void onUpdateAvailable(boolean isUpdateAvailable, AppUpdateInfo appUpdateInfo, AppUpdateManager mAppUpdateManager);

    }

    /**
     * Reads the release string as a number: a single character is used as is, otherwise its first
     * two characters. "9" gives 9.0, "10" gives 10.0, and "5.1.1" gives "5.", which is 5.0. An
     * unparsable prefix is logged and yields 0.
     */
    private static float getApiVersion() {
        Float apiVersion = null;

        try {
            StringBuilder apiVersionStr = new StringBuilder();
            String versionRelease = Build.VERSION.RELEASE;

            if (versionRelease.length() == 1) {
                apiVersionStr.append(versionRelease);
            } else {
                apiVersionStr.append(versionRelease.substring(0, 2));
            }

            apiVersion = new Float(apiVersionStr.toString());
        } catch (NumberFormatException nfe) {
            QLog.e(AndroidUtils.class, nfe);
        }

        return apiVersion != null ? apiVersion : 0;
    }

    // COLOR PRIMARY.
    public static void systemBarLolipop(AppCompatActivity activity) {
        // Any parsed version of 5.0 or higher passes this check.
        if (getApiVersion() >= 5.0) {
            // The window must draw system bar backgrounds and drop translucency before
            // setStatusBarColor has a visible effect.
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // colorPrimaryDark.
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    // COR PRETA.
    public static void systemBarLolipopDark(AppCompatActivity activity) {
        if (getApiVersion() >= 5.0) {
            // Same window setup as systemBarLolipop, but with opaque black ARGB instead of the
            // theme colour.
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Cor preta.
            window.setStatusBarColor(0xff000000);
        }
    }

    public static int getGridSpanCount(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Screen width in pixels is divided by the item width dimension, also in pixels, and
        // rounded. Example: 1080 / 360 gives 3 columns. A screen narrower than half an item rounds
        // to 0.
        return Math.round(outMetrics.widthPixels / activity.getResources().getDimension(R.dimen.recyclerWidthItemSize));
    }

    public static boolean checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                // A resolvable error shows Google's dialog with request code 6. The method still
                // returns false, so callers must check again after the user acts.
                Dialog dialog = googleAPI.getErrorDialog(activity, result, 6);
                if(dialog != null) {
                    dialog.show();
                }
            }
            return false;
        }
        return true;
    }

    public static void checkGooglePlayUpdates(Context context, final GooglePlayAppUpdatesListener updateListener) {
        QLog.d(AndroidUtils.class, "checkGooglePlayUpdates::Checking for app updates.");

        // The update info arrives asynchronously. The listener is called only on success, so
        // failures produce no callback.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        // Returns a task that checks for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo appUpdateInfo) {
                QLog.d(AndroidUtils.class, "checkGooglePlayUpdates::onSuccess()");
                QLog.d(AndroidUtils.class, "checkGooglePlayUpdates::AppUpdateInfo=" + appUpdateInfo);

                boolean isUpdateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;

                if (updateListener != null) {
                    updateListener.onUpdateAvailable(isUpdateAvailable, appUpdateInfo, appUpdateManager);
                }
            }
        });
    }

    public static void applyGooglePlayUpdates(Activity activity, AppUpdateInfo appUpdateInfo, AppUpdateManager appUpdateManager) throws Exception {
        QLog.d(AndroidUtils.class, "applyGooglePlayUpdates::onSuccess()");
        QLog.d(AndroidUtils.class, "applyGooglePlayUpdates::AppUpdateInfo=" + appUpdateInfo);

        boolean startUpdates = false;

        // Starts the flow when an immediate update is allowed, or resumes one already in progress.
        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startUpdates = true;
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdates = true;
        }

        if (startUpdates) {
            QLog.d(AndroidUtils.class, "applyGooglePlayUpdates::Starting update...");

            try {
                // Errors raised while starting the flow are logged and not rethrown.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, GOOGLE_PLAY_APP_UPDATES_ID);
            } catch (Exception ex) {
                QLog.e(AndroidUtils.class, ex);
            }
        }
    }

    /**
     * The color argument is a resource id resolved through the app context. It is applied as a
     * SRC_IN tint to each non-null compound drawable.
     */
    public static void setTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(
                        new PorterDuffColorFilter(AppBase.getInstance().getBaseContext().getColor(color),
                                PorterDuff.Mode.SRC_IN));
            }
        }
    }

}
