/*
 * Decorates another SSLSocketFactory. Every createSocket overload forwards to the delegate and
 * then passes the result through enableTLS, which narrows the enabled protocols to whichever of
 * TLSv1.2 and TLSv1.3 that socket supports. The cipher suite queries go straight to the delegate.
 * The delegate is fixed at construction and used for every socket.
 */
package br.com.lorbeno.qualitystorm.communication.base;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the SSLSocketFactory handed to OkHttp, enabling TLS 1.2 and 1.3 on every socket it
 * creates (older Android versions leave them off by default).
 */
public class InternalSSLSocketFactory extends SSLSocketFactory {

    /**
     * Each entry is kept only if the socket lists it as supported. The array order is the order
     * handed to setEnabledProtocols.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory mDelegate;

    public InternalSSLSocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Restricts the socket to the supported subset of TLS_PROTOCOLS. For example, a socket
     * supporting TLSv1, TLSv1.1 and TLSv1.2 ends up with only TLSv1.2 enabled. A socket that is
     * not an SSLSocket comes back untouched.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // When neither version is supported, the socket keeps its existing protocols instead
            // of being left with an empty list.
            if (!enabled.isEmpty()) {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }
}
