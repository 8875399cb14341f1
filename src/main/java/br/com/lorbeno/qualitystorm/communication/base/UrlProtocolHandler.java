/*
 * Decides whether the configured host answers on TLS port 443 or plain port 80, or checks the
 * stored port, by opening and closing a TCP socket. detect picks automatic or manual mode from
 * preferences. Auto mode writes the winning port and SSL flag back into AppPreferences, while
 * manual mode only reads them. Each failed connect also notifies the network service, if one
 * exists.
 */
package br.com.lorbeno.qualitystorm.communication.base;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.net.InetSocketAddress;
import java.net.Socket;

public class UrlProtocolHandler {

    public enum EnumHttpProtocol {
        NONE, HTTP, SSL
    };

    public static class UrlProtocolData {
        public boolean success = false;
        public EnumHttpProtocol protocol;
    }

    public static UrlProtocolData detect() {
        if (AppPreferences.isHttpSslAutoEnabled()) {
            return autoDetect();
        } else {
            return manualDetect();
        }
    }

    private static UrlProtocolData autoDetect() {
        UrlProtocolData data = new UrlProtocolData();

        // If both ports fail, the result stays unsuccessful with protocol NONE, and the stored
        // port and SSL flag are left unchanged.
        data.success = false;
        data.protocol = EnumHttpProtocol.NONE;

        data.success = tryConnect(443);

        if (data.success) {
            AppPreferences.setPort(443);
            data.protocol = EnumHttpProtocol.SSL;

            AppPreferences.setSSLEnabled(true);
        } else {
            data.success = tryConnect(80);

            if (data.success) {
                AppPreferences.setPort(80);
                data.protocol = EnumHttpProtocol.HTTP;

                AppPreferences.setSSLEnabled(false);
            }
        }

        return data;
    }

    /**
     * On failure protocol stays null, not NONE, since it is assigned only on success.
     */
    private static UrlProtocolData manualDetect() {
        UrlProtocolData data = new UrlProtocolData();

        data.success = tryConnect();

        if (data.success) {
            data.protocol = AppPreferences.isSSLEnabled() ? EnumHttpProtocol.SSL : EnumHttpProtocol.HTTP;
        }

        return data;
    }

    public static boolean tryConnect() {
        return tryConnect(null);
    }

    public static boolean tryConnect(Integer port) {
        boolean success;

        String host = AppPreferences.getHost();
        port = (port == null ? AppPreferences.getPort() : port);
        // Built outside the try, so a null host or a port outside 0 to 65535 throws
        // IllegalArgumentException to the caller instead of returning false.
        InetSocketAddress address = new InetSocketAddress(host, (int)port);

        try {
            Socket sock = new Socket();

            sock.setKeepAlive(true);
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(AppPreferences.getNetworkTimeout());

            sock.connect(address, AppPreferences.getConnectTimeout());

            sock.close();

            success = true;
        } catch (Exception e) {
            success = false;

            QLog.e(UrlProtocolHandler.class, e);
            QLog.d(UrlProtocolHandler.class, "[CONNECT-ERROR] " + address.toString() + " is inaccessible.");

            // In auto mode a failed 443 attempt triggers this notice even when port 80 then
            // succeeds.
            if (AppServices.getInstance().getNetworkService() != null) {
                AppServices.getInstance().getNetworkService().timeoutException();
            }
        }

        return success;
    }
}
