/*
 * Queries connectivity through the application context: the active network from the
 * ConnectivityManager, and the device's first non-loopback IPv4 address. Failures are logged and
 * become null or false rather than exceptions.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.NetworkService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    /**
     * Returns null when the connectivity service is missing, no network is active, or the lookup
     * throws.
     */
    public static NetworkInfo getNetworkInfo(){
        NetworkInfo ni = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) AppBase.getInstance().getSystemService(AppBase.getInstance().CONNECTIVITY_SERVICE);
            if (cm != null) {
                ni = cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            QLog.e(AndroidUtils.class, e);
        }
        return ni;
    }

    /**
     * A network that is still connecting already counts as available.
     */
    public static boolean isNetworkAvailable(){
        boolean result = false;
        try {
            NetworkInfo ni = getNetworkInfo();
            if (ni != null)
                result = ni.isConnectedOrConnecting();
        } catch (Exception e) {
            QLog.e(AndroidUtils.class, e);
        }
        return result;
    }

    /**
     * Walks interfaces and their addresses in platform order and returns the first IPv4 address
     * that is not loopback, skipping IPv6. Returns null when none is found or enumeration fails.
     */
    public static String getLocalIpAddress(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();

                        QLog.d(NetworkService.class, "Local IP Address="+ip);
                        return ip;

                    }
                }
            }
        } catch (SocketException e) {
            QLog.e(NetworkService.class, e);
        }
        return null;
    }

}
