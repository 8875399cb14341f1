// Stand-in for Conscrypt (its native library does not load on the JVM): a "Conscrypt" provider whose TLS SSLContext delegates to the JDK's.
package org.conscrypt;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Conscrypt {
    private static final String NAME = "Conscrypt";

    private Conscrypt() {
    }

    /** Asked by OkHttp before it uses Conscrypt's own socket API: the native engine isn't here. */
    public static boolean isAvailable() {
        // Always false; the real method reports whether Conscrypt's native library loaded.
        return false;
    }

    public static Provider newProvider() {
        return new ConscryptProvider();
    }

    public static X509TrustManager getDefaultX509TrustManager() throws KeyManagementException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager)
                    return (X509TrustManager) manager;
            }
        } catch (GeneralSecurityException e) {
            throw new KeyManagementException(e);
        }
        throw new KeyManagementException("No default X509TrustManager");
    }

    private static final class ConscryptProvider extends Provider {
        ConscryptProvider() {
            super(NAME, "1.0", "Conscrypt stand-in: TLS from the JDK");
            // Registers only the SSLContext algorithm TLS, backed by the JDK; the real provider
            // implements TLS natively and also offers other protocol names and cipher, digest and
            // signature services.
            putService(new Service(this, "SSLContext", "TLS", DelegatingSSLContextSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                    return new DelegatingSSLContextSpi();
                }
            });
        }
    }

    /** Wraps the TLS SSLContext of the first installed provider that is not this stand-in. */
    private static final class DelegatingSSLContextSpi extends SSLContextSpi {
        private final SSLContext mDelegate;

        DelegatingSSLContextSpi() throws NoSuchAlgorithmException {
            for (Provider provider : Security.getProviders("SSLContext.TLS")) {
                if (!NAME.equals(provider.getName())) {
                    mDelegate = SSLContext.getInstance("TLS", provider);
                    return;
                }
            }
            throw new NoSuchAlgorithmException("No JDK TLS SSLContext");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            mDelegate.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return mDelegate.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return mDelegate.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return mDelegate.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return mDelegate.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return mDelegate.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return mDelegate.getClientSessionContext();
        }
    }
}
