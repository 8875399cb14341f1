/*
 * Replaces Robolectric's service binding so that a bind with an explicit component reaches a real
 * service. The first bind of a class name builds and creates the service and caches it in
 * SERVICES; later binds reuse that instance. Each bind passes onBind's binder to the connection
 * through a post to the main looper, so the connection is told only when the looper runs, as
 * AppHost's polling does. reset empties the cache between tests, so each test gets fresh services.
 */
package br.com.lorbeno.qualitystorm.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Host part of the tests: binds services as Android does. Robolectric alone answers a bind with a
 * null binder; here the first bind of a component creates the manifest's service, and every bind
 * hands its onBind binder to the connection on the main looper.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowBoundServices extends ShadowContextImpl {
    private static final Map<String, Service> SERVICES = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        // An intent without a component falls back to Robolectric's default handling.
        if (component == null) {
            return super.bindService(intent, connection, flags);
        }
        Service service = SERVICES.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                // An unknown class name makes the bind fail with false, and nothing is cached.
                return false;
            }
            SERVICES.put(component.getClassName(), service);
        }
        IBinder binder = service.onBind(intent);
        // Posted instead of called directly, so onServiceConnected runs after bindService has
        // returned, as on a device.
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(component, binder));
        return true;
    }

    public static Map<String, Service> services() {
        return SERVICES;
    }

    @Resetter
    public static void reset() {
        SERVICES.clear();
    }
}
