/*
 * Robolectric check of crash handling: an uncaught exception on a worker thread must leave exactly
 * one log dump and move the app to the reset activity, which starts the splash. Firing the
 * scheduled alarm must then bring the splash back with the crash extra and its toast. Exit
 * trapping is switched on only around the crash.
 */
package br.com.lorbeno.qualitystorm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityReset;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {
    @After
    public void stop() {
        // Turns exit trapping off even when an assertion fails before the test itself does so.
        AppHost.trapExit(false);
    }

    @Test
    public void aCrashDumpsTheLogAndRestartsTheAppOnTheSplashWithTheCrashMessage() throws Exception {
        // The app must be at its first screen before the crash, so there is an activity to follow
        // from.
        Activity login = AppHost.launch();
        AppHost.trapExit(true);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("falha");
        });
        // The worker has no handler of its own, so its exception reaches the app's
        // uncaught-exception handling.
        worker.start();
        // Waits at most 15 s; if the thread is still alive after that, the asserts below fail
        // instead of the test hanging.
        worker.join(15000);
        AppHost.trapExit(false);

        File[] dumps = LogcatHelper.list();
        // Exactly one dump: a second crash path writing again would make this fail.
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("logcat dump"));
        // Follows from the login activity, which the crash handling leaves for the reset activity.
        Activity reset = AppHost.next(login, 2000);
        assertEquals(ActivityReset.class, reset.getClass());
        assertEquals(ActivitySplash.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // the system's alarm brings the splash back with the crash mark, which tells the user
        ShadowAlarmManager alarms = shadowOf((AlarmManager) login.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Null start, since the alarm starts the splash from outside any test-held activity.
        Activity splash = AppHost.next(null, 2000);
        assertEquals(ActivitySplash.class, splash.getClass());
        // The crash.id extra is a boolean flag on the restarting intent.
        assertTrue(splash.getIntent().getBooleanExtra("crash.id", false));
        assertEquals(splash.getString(R.string.activity_splash_crash_message), ShadowToast.getTextOfLatestToast());
    }
}
