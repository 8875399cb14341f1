/*
 * Follows a change-server dynamic link. DynamicLinkTest.openLink opens the app with the link, and
 * the confirm dialog's positive button is pressed. The app's resulting exit is caught as a
 * SecurityException while AppHost.trapExit is on. The new host is then expected in AppPreferences,
 * with ActivityReset and then ActivitySplash started.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.DialogInterface;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Apart from DynamicLinkTest: the app's statics live as long as the test JVM, as in one process. */
@RunWith(RobolectricTestRunner.class)
public class DynamicLinkResetTest {
    @After
    public void stop() {
        AppHost.trapExit(false);
    }

    @Test
    public void changeServerLinkAsksThenStoresTheServerAndResetsTheApp() throws Exception {
        AppHost.createProviders();
        AppHost.run(600); // the app registers its connectivity receiver, which the test's end unregisters
        DynamicLinkTest.openLink("acao=0&url=novo.servidor");
        // trapExit is on only around the click and the run that follows, and is turned off before
        // the assertions. stop() also turns it off if a step fails first.
        AppHost.trapExit(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertThrows(SecurityException.class, () -> AppHost.run(200));
        AppHost.trapExit(false);
        assertEquals("novo.servidor", AppPreferences.getHost());
        DynamicLinkTest.started(ActivityReset.class);
        DynamicLinkTest.started(ActivitySplash.class);
    }
}
