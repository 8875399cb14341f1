/*
 * Covers the login screen's signed-in lifecycle and holds helpers that other view tests call. The
 * main test logs in online with "remember password" ticked and checks that thirteen local tables
 * got rows. It checks that Analytics logged a login event tagged with host plus user. It logs out
 * through the drawer and finds the form prefilled. Then it stops the server, so the next press
 * must take the offline path through a confirmation dialog, and it ends on the double back press.
 * The helpers poll through AppHost.waitUntil or walk the view tree, so they return once the UI
 * reaches a state.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacao;
import br.com.lorbeno.qualitystorm.database.entities.Label;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.UserLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.host.AppHost;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void stopServer() {
        // Runs even if the test fails before its own stopServer call, which it makes before the
        // offline part.
        AppHost.stopServer();
    }

    /** Online login fills the local tables; logout from the drawer; "remember" fills the form; with the server down, offline login; back twice leaves. */
    @Test
    public void onlineLoginThenLogoutThenOfflineLogin() throws Exception {
        AppHost.startServer();
        Activity login = reachableLogin();
        // The checkbox is ticked before submitting so this login stores the credentials that the
        // prefilled fields, checked after logout, come from.
        login.findViewById(R.id.ck_rememberpassword).performClick(); // "remember password"
        Activity main = submit(login, "inspetor", "1234");
        assertEquals(ActivityMain.class, main.getClass());
        for (Class<? extends ORMEntity> table : List.of(Empresa.class, Label.class, Tag.class, ListaDinamica.class,
                JustificativaLiberacao.class, Linha.class, Bloco.class, ItemTeste.class, UserLinha.class,
                TipoResultado.class, OpcaoResultado.class, MotivoReprovacao.class, Causa.class)) {
            // Each entity must have at least one row after the online login; the simple name in
            // the message tells which table stayed empty.
            assertTrue(table.getSimpleName(), ORMEntity.count(true, table) > 0);
        }
        // the session tags Analytics' login event with host and user
        assertTrue(FirebaseAnalytics.getInstance(main).getLoggedEventsForTesting().stream().anyMatch(e -> "login".equals(e.getKey())
                && (AppPreferences.getHost() + "_inspetor").equals(e.getValue().getString("user_id"))));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menuitem_nav_logout, 0);
        AppHost.waitUntil(() -> !UserSession.hasUserLogged(), 5000); // signs out on another thread while the login screen comes up
        // Returns the activity that main started while finishing, which must be the login screen.
        login = AppHost.next(main, 5000);
        assertEquals(ActivityLogin.class, login.getClass());
        assertEquals("inspetor", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertEquals("1234", ((EditText) login.findViewById(R.id.et_password)).getText().toString());

        // With the server stopped, pressing the button must bring up the offline-login question,
        // and its positive button continues signed in offline.
        AppHost.stopServer();
        login.findViewById(R.id.btn_entrar).performClick();
        dialog(login.getString(R.string.loginhelper_label_loginoffline_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten seconds are allowed here because the offline login goes through the dialog before
        // the main screen starts.
        main = AppHost.next(login, 10000);
        assertEquals(ActivityMain.class, main.getClass());

        main.onBackPressed(); // back once only warns, back again within two seconds leaves
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Launches the app and waits up to 20 seconds until the network service exists and reports the
     * app connected. The null check comes first because the service may not be created yet when
     * polling starts. The wait's result is ignored, so the login screen is returned even on
     * timeout.
     */
    static Activity reachableLogin() throws Exception {
        Activity login = AppHost.launch();
        AppHost.waitUntil(() -> AppServices.getInstance().getNetworkService() != null
                && AppServices.getInstance().getNetworkService().isAppConnected(), 20000);
        return login;
    }

    /** Types into the form, presses the button; returns the screen opened, or null if none within the time. */
    static Activity submit(Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Clearing first makes getLatestToast below see only a toast from this submit, not one
        // left by an earlier try.
        ShadowToast.reset();
        login.findViewById(R.id.btn_entrar).performClick();
        // Either outcome ends the wait: a toast means the login was refused, finishing means
        // another screen is taking over.
        AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null || login.isFinishing(), 30000);
        // A wrong password leaves the screen open with a toast, so this returns null. A good login
        // returns whatever the screen started within 30 seconds.
        return login.isFinishing() ? AppHost.next(login, 30000) : null;
    }

    /** Waits for a dialog showing the message and returns it. */
    static AlertDialog dialog(String message) throws Exception {
        // Polls up to 60 seconds for the latest alert dialog to be showing with exactly this
        // message. contentEquals lets the String be compared with the dialog's CharSequence
        // message.
        boolean shown = AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 60000);
        // On timeout the failure text pairs the expected message with the one actually shown, or
        // null if no dialog ever appeared.
        assertTrue(message + " / " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depth-first search for a TextView whose text equals text, returning true on the first match.
     * Unlike TesteFlow.find it ignores visibility, so it also works on a toast's view that is not
     * attached to any window.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
