/*
 * Drives ActivitySplash through Robolectric with three launch intents and checks what each leads
 * to. A push intent naming the main screen starts that screen and passes its message on. One
 * naming another screen starts nothing. A crash restart shows the crash toast.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @After
    public void stop() {
        AppHost.stopServer();
    }

    @Test
    public void pushIntentOpensItsScreenAndACrashRestartIsToldToTheUser() throws Exception {
        AppHost.startServer();
        AppHost.login("inspetor", "1234");
        // push.id is only set here; the checks below look at the started screen's class and its
        // push.message extra.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class)
                .putExtra("push.message", "Nova atividade").putExtra("push.class", ActivityMain.class.getName()).putExtra("push.id", 7);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, push).setup().get();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
        assertEquals("Nova atividade", opened.getStringExtra("push.message"));
        // another app's intent naming any other screen of the app opens nothing
        Intent redirect = new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class)
                .putExtra("push.message", "x").putExtra("push.class", ActivitySettings.class.getName());
        // getNextStartedActivity returning null means the splash started no screen at all for a
        // push.class other than ActivityMain.
        assertNull(shadowOf(Robolectric.buildActivity(ActivitySplash.class, redirect).setup().get()).getNextStartedActivity());

        // after a crash AppBase restarts the app through the splash with crash.id=true
        UserSession.signOut();
        // After signing out, the launch carrying crash.id set to true is checked only by the text
        // of the latest toast, not by any started screen.
        Intent crash = new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class).putExtra("crash.id", true);
        Robolectric.buildActivity(ActivitySplash.class, crash).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_splash_crash_message), ShadowToast.getTextOfLatestToast());
    }
}
