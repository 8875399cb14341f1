/*
 * Opens the app through dynamic links and checks what each link leads to. openLink pauses the
 * choreographer, builds ActivitySplash with the link in the Firebase extra, and waits for
 * ActivityDynamicLink. started and startedIntent drain the application's queue of started intents
 * until one names the wanted class, then started builds that activity. The test checks that a link
 * for another host is refused, that an open-test link starts ActivityIndividualizador read-only
 * for the product, and that a login link only fills the login fields.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest {
    @After
    public void stop() {
        AppHost.stopServer();
    }

    /** Waits for an activity of this class to be started, skipping others, and creates it. */
    static Activity started(Class<? extends Activity> type) throws Exception {
        return Robolectric.buildActivity(type, startedIntent(type)).setup().get();
    }

    private static Intent startedIntent(Class<? extends Activity> type) throws Exception {
        // The one-element array carries the matched intent out of the lambda, which may only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        assertTrue(type.getSimpleName(), AppHost.waitUntil(() -> {
            Intent intent;
            // Each poll drains the intents queued so far. Those of other classes, or with no
            // component, are dropped, so a later search cannot find them.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    /** The app opened by a dynamic link, as Firebase hands it to the launcher: returns ActivityDynamicLink. */
    static Activity openLink(String query) throws Exception {
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class)
                .putExtra(FirebaseDynamicLinks.EXTRA_DYNAMIC_LINK_DATA, "https://qualitystorm.page.link/app?" + query);
        Robolectric.buildActivity(ActivitySplash.class, intent).setup();
        return started(ActivityDynamicLink.class);
    }

    private static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void linksActOnlyForTheConfiguredHostOpeningATestReadOnlyOrLoggingInTheGivenUser() throws Exception {
        AppHost.startServer();
        AppHost.login("inspetor", "1234");
        Activity link = openLink("acao=2&url=outro.servidor&linha_id=2&individualizador=P-100");
        assertEquals(link.getString(R.string.activity_dynamiclink_invalid_appdomain_message), latestMessage());

        openLink("acao=2&url=" + AppPreferences.getHost() + "&linha_id=2&individualizador=P-100&agregador=L-7");
        // Only the intent's extras are checked, so the screen is taken with startedIntent and
        // never created.
        Intent teste = startedIntent(ActivityIndividualizador.class);
        assertTrue(teste.getBooleanExtra("individualizador.somente_leitura", false));
        assertEquals("P-100", teste.getStringExtra("individualizador.produto"));

        openLink("acao=1&url=" + AppPreferences.getHost() + "&user=supervisor&pwd=abcd");
        Activity login = started(ActivityLogin.class);
        assertEquals("supervisor", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertEquals("abcd", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        assertFalse(UserSession.hasUserLogged());
    }
}
