/*
 * Exercises FirebaseRemoteAssistService with the app in the foreground. push builds an FCM-shaped
 * data message and hands it straight to a newly created service. The test then checks the stored
 * preferences, the screenshot and database uploads under firebase-storage, the report document in
 * Firestore and the remote logout. The same id, the host and user name joined by an underscore,
 * keys Analytics, storage and the report. The other remote-assist test classes reuse push and its
 * key/value convention.
 */
package br.com.lorbeno.qualitystorm.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;
import br.com.lorbeno.qualitystorm.view.ActivitySettings;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteAssistTest {
    @After
    public void stop() {
        // Stops the server this test started once it ends, whether it passed or not.
        AppHost.stopServer();
    }

    /** Delivers a data message to the manifest's messaging service, as FCM does. */
    static void push(String... keyValues) {
        // Arguments alternate key and value, so an odd count throws at the last key. Every message
        // is marked as coming from support.
        Bundle bundle = new Bundle();
        bundle.putString("from", "support");
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        // Each message gets a new service instance, so anything that lasts between pushes, like
        // the pending-request flag, lives in statics.
        Robolectric.buildService(FirebaseRemoteAssistService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void commandsRunInTheForegroundAndReportToFirebase() throws Exception {
        // at the app's start the Remote Config defaults (res/xml) are stored as the timeouts
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both timeouts are stored as strings and compared as text.
        assertEquals("10000", prefs.getString(RuntimeEnvironment.getApplication().getString(R.string.settings_connect_timeout_key), null));
        assertEquals("30000", prefs.getString(RuntimeEnvironment.getApplication().getString(R.string.settings_network_timeout_key), null));
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        String id = AppPreferences.getHost() + "_inspetor";
        // Analytics knows the signed-in user
        assertTrue(AppHost.waitUntil(() -> FirebaseAnalytics.getInstance(main).getLoggedEventsForTesting().stream().anyMatch(event ->
                FirebaseAnalytics.Event.LOGIN.equals(event.getKey()) && id.equals(event.getValue().getString("user_id"))), 5000));

        // One message may carry several commands, and all of them are applied. The short run gives
        // the screenshot time to be written.
        push("settings.set_timeout", "45000", "settings.set_native_camera", "true",
                "settings.set_transactionblock", "50", "run.take_screenshot", "true");
        AppHost.run(200);
        // The string 45000 sent in the message reads back as a number here.
        assertEquals(45000, AppPreferences.getNetworkTimeout());
        assertTrue(AppPreferences.isCameraNativeEnabled());
        assertEquals(50, AppPreferences.getMaxTransactionItemsForRemoteUpdating());
        File storage = new File(main.getFilesDir(), "firebase-storage/" + id);
        // Exactly one image shows the screenshot ran once for this message.
        assertEquals(1, new File(storage, "image").list().length);
        Map<String, Object> report = FirebaseFirestore.getInstance().collection("dispositivos").document(id).getDataForTesting();
        // The report echoes each setting as the string that was sent and marks the request as
        // executed.
        assertEquals("EXECUTED", report.get("remote_assist"));
        assertEquals("45000", report.get("settings.set_timeout"));
        assertFalse(FirebaseRemoteAssistService.hasPendingRequest());

        push("send.database", "true", "user", "inspetor", "password", "1234");
        // The database command opens ActivitySettings first, and its upload folder appears later,
        // so it is polled.
        assertEquals(ActivitySettings.class, AppHost.next(main, 2000).getClass());
        assertTrue(AppHost.waitUntil(() -> new File(storage, "database").list() != null, 10000));

        push("run.remote_logout", "true");
        assertEquals(ActivityLogin.class, AppHost.next(main, 2000).getClass());
        // Remote logout returns to ActivityLogin and also clears the session token.
        assertFalse(UserSession.hasToken());
    }
}
