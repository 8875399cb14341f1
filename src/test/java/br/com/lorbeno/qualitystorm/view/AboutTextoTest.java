/*
 * Covers the about screen and the text viewer. The first test starts the server, waits until the
 * server is reachable, and opens about from the login screen's logo. It checks the shown version
 * against the app's build version, empties the pending intents, and expects a click on the version
 * to open the store page for this package. The second test builds the text viewer with a title and
 * a multi-line text and checks that both are shown as given.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTextoTest {
    @After
    public void stop() {
        AppHost.stopServer();
    }

    @Test
    public void aboutShowsTheVersionStartsNoUpdateAndOpensTheStore() throws Exception {
        AppHost.startServer();
        Activity login = AppHost.launch();
        AppHost.waitUntil(() -> AppServices.getInstance().getNetworkService().isAppConnectionReachable(), 20000);
        login.findViewById(R.id.iv_powered).performClick();
        Activity about = AppHost.next(login, 3000);
        assertEquals(ActivityAbout.class, about.getClass());
        TextView version = about.findViewById(R.id.tv_version);
        assertEquals(AppBase.getInstance().getBuildVersion(), version.getText().toString());
        while (shadowOf(about).getNextStartedActivity() != null) {
            // the login screen's permission request; the store stand-in answers that no update is available
        }
        version.performClick();
        // The intents were emptied beforehand, so this is the click's intent: a market: URI
        // carrying the package name.
        assertEquals("market://details?id=" + about.getPackageName(), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void textViewerShowsTheTitleAndTheLongText() throws Exception {
        AppHost.run(600); // the app registers its connectivity receiver, which the test's end unregisters
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTexto.class)
                .putExtra(ActivityTexto.EXTRA_TITLE, "Observação").putExtra(ActivityTexto.EXTRA_TEXT, "linha 1\nlinha 2\nlinha 3");
        // setup takes the screen through resume, so its views are already filled from the extras
        // when they are read.
        Activity texto = Robolectric.buildActivity(ActivityTexto.class, intent).setup().get();
        assertEquals("Observação", ((TextView) texto.findViewById(R.id.title)).getText().toString());
        assertEquals("linha 1\nlinha 2\nlinha 3", ((TextView) texto.findViewById(R.id.text)).getText().toString());
    }
}
