/*
 * Drives one app run through the remote-assist commands, pushing each as a message and checking
 * its visible effect. The effects are a notification, a remote login through ActivityLogin to
 * ActivityMain, sync flags and timestamps in Configuracoes, started screens, an uploaded log and
 * two resets. The steps depend on their order: remote login waits for the connection, the sync
 * checks wait for the first full sync, and the resets come last, after process exit is trapped.
 * Cleanup releases the trap and stops the server.
 */
package br.com.lorbeno.qualitystorm.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityDiagnosticoRede;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;
import br.com.lorbeno.qualitystorm.view.ActivityMain;
import br.com.lorbeno.qualitystorm.view.ActivityReset;
import br.com.lorbeno.qualitystorm.view.ActivitySettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** Apart from RemoteAssistTest: the commands RemoteAssistTest does not send, on one app run. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAssistCommandsTest {
    @After
    public void stop() {
        // Undoes the exit trap set during the test, also when an assertion failed before the
        // resets.
        AppHost.trapExit(false);
        AppHost.stopServer();
    }

    /** The class of the next screen the app starts (not created). */
    private static String started() throws Exception {
        Intent[] next = new Intent[1];
        // Waits up to five seconds for a started intent and consumes it, so consecutive calls
        // return successive screens.
        assertTrue(AppHost.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        return next[0].getComponent().getClassName();
    }

    private static boolean configured(String key) {
        // An unset value reads as false.
        return Configuracoes.findByKey(key).getBoolean(false);
    }

    @Test
    public void eachCommandDoesWhatItNames() throws Exception {
        AppHost.startServer();
        RemoteAssistTest.push("run.app_notification", "true", "title", "Aviso", "message", "Parada às 15h");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 relies on this being the only active notification at this point.
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Aviso", String.valueOf(shadowOf(shown).getContentTitle()));
        assertEquals("Parada às 15h", String.valueOf(shadowOf(shown).getContentText()));

        Activity login = AppHost.launch();
        // The connection must be reachable before the remote login is pushed. That login first
        // shows an ActivityLogin and only then reaches ActivityMain.
        assertTrue(AppHost.waitUntil(() -> AppServices.getInstance().getNetworkService().isAppConnectionReachable(), 20000));
        RemoteAssistTest.push("run.remote_login", "true", "user", "inspetor", "password", "1234");
        Activity remote = AppHost.next(login, 2000);
        assertEquals(ActivityLogin.class, remote.getClass());
        Activity main = AppHost.next(remote, 30000);
        assertEquals(ActivityMain.class, main.getClass());

        String finished = Configuracoes.SERVICES_SYSTEMDATASYNCSERVICE_PROCESSFINISHED;
        // The first full sync must have finished, otherwise the cleared flag checked next would
        // prove nothing.
        assertTrue(AppHost.waitUntil(() -> configured(finished), 30000));
        RemoteAssistTest.push("settings.force_full_sync", "true");
        // The forced full sync clears the finished flag and resets the system sync timestamp to 0
        // before push returns.
        assertFalse(configured(finished));
        assertEquals(0L, Configuracoes.findByKey(Configuracoes.SERVICES_SYSTEMDATASYNCSERVICE_LASTSYNCTIMESTAMP).getLong(-1L));
        String userSync = Configuracoes.SERVICES_USERDATASYNCSERVICE_LASTSYNCTIMESTAMP;
        // Capturing the timestamp before the push lets the wait detect any later sync, whatever
        // the clock reads.
        long before = Configuracoes.findByKey(userSync).getLong(0L);
        RemoteAssistTest.push("run.userdata_sync", "true");
        assertTrue(AppHost.waitUntil(() -> Configuracoes.findByKey(userSync).getLong(0L) > before, 20000));

        RemoteAssistTest.push("run.show_settings", "true", "run.network_checking", "true");
        // Sets are compared because the two commands in one message may start their screens in
        // either order.
        assertEquals(new HashSet<>(Arrays.asList(ActivitySettings.class.getName(), ActivityDiagnosticoRede.class.getName())),
                new HashSet<>(Arrays.asList(started(), started())));
        RemoteAssistTest.push("send.logcat", "true", "user", "inspetor", "password", "1234");
        // The logcat command first opens ActivitySettings. The upload appears later, in a folder
        // named after the host and user joined by an underscore, so that folder is polled.
        assertEquals(ActivitySettings.class, AppHost.next(main, 2000).getClass());
        File log = new File(main.getFilesDir(), "firebase-storage/" + AppPreferences.getHost() + "_inspetor/log");
        assertTrue(AppHost.waitUntil(() -> log.list() != null, 30000));

        // the resets end the process (trapped here): a plain reset keeps the session, a factory reset signs out
        AppHost.trapExit(true);
        // With exit trapped, the end of the process does not stop the test, so the session can be
        // checked after each reset.
        RemoteAssistTest.push("run.reset", "true");
        assertEquals(ActivityReset.class.getName(), started());
        assertTrue(UserSession.hasUserLogged());
        RemoteAssistTest.push("run.app_factory_reset", "true");
        assertEquals(ActivityReset.class.getName(), started());
        assertFalse(UserSession.hasUserLogged());
        // The factory reset leaves at least one database checkpoint behind.
        assertFalse(ORMManager.listCheckpoints().isEmpty());
    }
}
