/*
 * Drives the login screen through refused attempts against the server that AppHost starts. It
 * signs in once so the user is known on the device, then logs out. It checks that an empty form
 * shows the invalid-user error and stays on screen. It then submits a wrong password five times,
 * checking the stored failed-try count and the toast after each. Finally it checks the local
 * status 3 and that the server received both the attempts and the user's status.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Refused logins (a class of its own: the app's statics keep a signed-in user for the whole process). */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {
    @After
    public void stopServer() {
        // Under @After this runs even when an assertion failed midway, so a later test class never
        // meets this test's server still running.
        AppHost.stopServer();
    }

    /** After a logout, the form refuses empty fields; a wrong password counts the try and reaches the server; past the limit the user is blocked. */
    @Test
    public void emptyFieldsRefusedWrongPasswordCountedThenBlocked() throws Exception {
        StandInServer server = AppHost.startServer();
        // the user has signed in on this device before, so the attempts carry the user's id
        Activity main = AppHost.login("inspetor", "1234");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menuitem_nav_logout, 0);
        // Waiting until the session is cleared keeps the refused attempts below from running while
        // a user still counts as signed in.
        AppHost.waitUntil(() -> !UserSession.hasUserLogged(), 5000);
        Activity login = AppHost.next(main, 5000);
        login.findViewById(R.id.btn_entrar).performClick();
        AppHost.run(200);
        assertTrue(LoginTest.shows(login.getWindow().getDecorView(), login.getString(R.string.activity_login_signin_error_invalidUser)));
        // A null result within one second means pressing the button with empty fields opened no
        // other screen.
        assertNull(AppHost.next(login, 1000));

        for (int tries = 1; tries <= 5; tries++) {
            Activity next = LoginTest.submit(login, "inspetor", "wrong");
            assertNull(next);
            // The count is read back from the local User row after each submit, so the loop index
            // must match it: 3 after the third wrong password, 5 after the fifth.
            assertEquals(tries, User.findByUsuario("inspetor").getPasswordFailedTries().intValue());
            // Tries 1 to 4 expect the invalid-credentials text; only try 5 expects the blocked
            // text.
            int message = tries < 5 ? R.string.activity_login_signin_error_invalidCredentials
                    : R.string.activity_login_credentials_signin_error_userIsBlocked;
            assertTrue(LoginTest.shows(ShadowToast.getLatestToast().getView(), login.getString(message)));
        }
        assertEquals(3, User.findByUsuario("inspetor").getAccountStatus().intValue());

        // LogSyncService sends the attempts on its 5-minute schedule
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The wait ends at five or more rows, and the exact assertion below then also fails on a
        // sixth row.
        AppHost.waitUntil(() -> attempts(server) >= 5, 10000);
        assertEquals(5, attempts(server));
        // with the block's attempt goes the user's status (signed out: the post carries no token)
        AppHost.waitUntil(() -> ServerPeek.rows(server, "users").stream().anyMatch(LoginRefusedTest::blockedInspetor), 10000);
        assertTrue(ServerPeek.rows(server, "users").stream().anyMatch(LoginRefusedTest::blockedInspetor));
    }

    /**
     * Jackson's path() gives a missing node instead of null, so a row without these fields simply
     * reads as "" and 0 and does not match.
     */
    private static boolean blockedInspetor(com.fasterxml.jackson.databind.JsonNode user) {
        return "inspetor".equals(user.path("usuario").asText()) && user.path("_acc_status").asInt() == 3;
    }

    /**
     * Rows of other users are filtered out, so only inspetor's attempts are counted.
     */
    private static long attempts(StandInServer server) {
        return ServerPeek.rows(server, "login_attempts").stream()
                .filter(row -> "inspetor".equals(row.path("usuario").asText())).count();
    }
}
