/*
 * Tracks whether the device has a network and passes each answer to the app's network service. A
 * connectivity broadcast polls NetworkUtils, caches the result in a static flag and hands it to
 * the network service. The static isNetworkAvailable lets other code poll in the same way.
 */
package br.com.lorbeno.qualitystorm.io.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.NetworkUtils;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared by every receiver instance and by the static query, and rewritten on each broadcast
     * and each isNetworkAvailable call.
     */
    private static boolean isNetworkAvailable = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            isNetworkAvailable = NetworkUtils.isNetworkAvailable();

            QLog.d(ConnectivityBroadcastReceiver.class, "<ANDROID NETWORK> AVAILABLE=" + isNetworkAvailable);

            setNetworkAvailable(isNetworkAvailable);

        } catch (Exception exc) {

            QLog.e(ConnectivityBroadcastReceiver.class, exc);

            // A failed check is reported as offline.
            setNetworkAvailable(false);

            QLog.d(ConnectivityBroadcastReceiver.class, "<ANDROID NETWORK ERROR> Failure detecting network device");
        }
    }

    /**
     * Polls fresh on every call instead of returning the cached flag, and a failure reads as
     * false.
     */
    public static boolean isNetworkAvailable() {

        try {

            isNetworkAvailable = NetworkUtils.isNetworkAvailable();

        } catch (Exception e) {

            QLog.e(ConnectivityBroadcastReceiver.class, e);

            isNetworkAvailable = false;
        }

        return isNetworkAvailable;
    }

    private static void setNetworkAvailable(boolean isConnected) {

        try {

            if (AppServices.getInstance() != null && AppServices.getInstance().getNetworkService() != null) {

                AppServices.getInstance().getNetworkService().setNetworkStatusChanged(isConnected);
                // Runs the state machine even when setNetworkStatusChanged left the state
                // unchanged.
                AppServices.getInstance().getNetworkService().forceUpdate();
            }

        } catch (Exception exc) {

            QLog.e(ConnectivityBroadcastReceiver.class, exc);
        }
    }
}
