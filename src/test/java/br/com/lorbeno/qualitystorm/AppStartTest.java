/*
 * Robolectric start-up check: builds the splash activity, then repeatedly lets the app run, saves
 * a picture, and follows to whatever activity was started next, for at most five screens. The
 * second screen reached must be the login activity and must contain its enter button.
 */
package br.com.lorbeno.qualitystorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command (see README): starts the app as Android does (the manifest's Application, then
 * the launcher activity), follows each activity it starts, prints the screens reached and saves a
 * picture of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppStartTest {

    /**
     * Runs with the device qualifiers from the class annotation, so the saved pictures have a
     * fixed size.
     */
    @Test
    public void splashThenLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppBase);
        // Pauses Robolectric's choreographer so frame callbacks do not run on their own; screens
        // move on only as the test drives them.
        ShadowChoreographer.setPaused(true);
        Activity current = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Activity login = null;
        // Ends after five screens or as soon as AppHost.next returns null.
        for (int index = 1; current != null && index <= 5; index++) {
            AppHost.run(100);
            String name = String.format("%02d-%s", index, current.getClass().getSimpleName());
            System.out.println("Screen " + index + ": " + current.getClass().getName() + " -> " + AppHost.shot(current, name));
            // Index 2 is the first screen after the splash.
            if (index == 2) {
                login = current;
            }
            // Gives the app up to 4000 as the wait for the next activity.
            current = AppHost.next(current, 4000);
        }
        assertNotNull(login);
        assertEquals(ActivityLogin.class, login.getClass());
        assertNotNull(login.findViewById(R.id.btn_entrar));
    }
}
