/*
 * Drives the AD sign-in flows of the login screen as a user would. openLogin turns AD login on in
 * the server's basic info and waits for the app to connect before launching, so the login screen
 * reflects those flags. The helpers take the newest visible non-progress dialog, read its message,
 * press its buttons for either AlertDialog class, and click views only when shown and enabled. The
 * three tests cover binding an unknown account to an existing user, refusals for a wrong password
 * or a short new password, and first-access creation followed by an AD signature.
 */
package br.com.lorbeno.qualitystorm.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivityAssinatura;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;
import br.com.lorbeno.qualitystorm.view.ActivityMain;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Microsoft account (AD) sign-in from the login screen, against the stand-in MSAL and server (in its AD mode). */
@RunWith(RobolectricTestRunner.class)
public class ADLoginTest {
    /** The account the MSAL stand-in signs in (res/raw/auth_config_single_account.json). */
    static final String AD_EMAIL = "ana.souza@demo.local";

    @After
    public void stopServer() {
        // Each test starts its own server in openLogin, and this stops it afterwards.
        AppHost.stopServer();
    }

    /** Starts the server with AD login on and opens the login screen once the app has found its server. */
    public static Activity openLogin(boolean exclusive) throws Exception {
        StandInServer server = AppHost.startServer();
        // Set before the launch so the login screen opened afterwards shows the AD panel. With
        // exclusive false, the first test finds both the AD and credentials panels visible.
        server.setBasicInfo("is_login_ad", true);
        server.setBasicInfo("is_login_ad_exclusive", exclusive);
        // The network service can still be null early in start-up, hence the null check before
        // isAppConnected.
        AppHost.waitUntil(() -> AppServices.getInstance().getNetworkService() != null
                && AppServices.getInstance().getNetworkService().isAppConnected(), 20000);
        return AppHost.launch();
    }

    /** The dialog on top once it is another than {@code previous}. */
    static Dialog nextDialog(Dialog previous) throws Exception {
        Dialog[] top = new Dialog[1];
        // Walks the shown dialogs from newest down and stops at the first that is still showing
        // and is not a ProgressDialog. The wait ends only when that dialog differs from previous,
        // so a dialog left open by the last step is not taken for the next one.
        AppHost.waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && !(shown.get(i) instanceof android.app.ProgressDialog)) {
                    top[0] = shown.get(i);
                    return top[0] != previous;
                }
            }
            return false;
        }, 15000);
        // With previous null, any showing dialog qualifies. If the 15-second wait times out, this
        // assertion fails the test.
        assertTrue("no new dialog", top[0] != null && top[0] != previous);
        return top[0];
    }

    static String message(Dialog dialog) {
        // Reads the platform message view id, which both AlertDialog classes use for their message
        // text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(Dialog dialog, int button) throws Exception {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // The app's dialogs may be the AndroidX or the platform AlertDialog, so the button comes
        // from whichever class the dialog is. The short run lets the click's work proceed.
        AppHost.run(200);
    }

    /** Presses a button as a user can: only when it is on screen and enabled. */
    static void click(Activity activity, int id) throws Exception {
        View button = activity.findViewById(id);
        // Fails if the view is still hidden or disabled after five seconds, instead of clicking a
        // control a user could not reach.
        assertTrue(AppHost.waitUntil(() -> button.isShown() && button.isEnabled(), 5000));
        button.performClick();
    }

    /** Presses the AD button; the unknown account is offered to bind ("I have an account") or to create one. */
    static Dialog signInUnknown(Activity login) throws Exception {
        // The account the sign-in returns is not bound to any app user, so the first dialog offers
        // binding or creating one.
        click(login, R.id.btn_ad_signIn);
        Dialog choice = nextDialog(null);
        assertEquals(login.getString(R.string.activity_login_ad_accountBindDialog_userNotFound_message), message(choice));
        return choice;
    }

    /** After binding or creating, the user leaves the Microsoft session on the login screen and signs in again. */
    static Activity signOutThenSignIn(Activity login) throws Exception {
        // Signing out and back in makes the app look the account up again. It now resolves to the
        // bound or created user and reaches ActivityMain within 30 seconds.
        click(login, R.id.btn_ad_signOut);
        click(login, R.id.btn_ad_signIn);
        Activity main = AppHost.next(login, 30000);
        assertEquals(ActivityMain.class, main.getClass());
        return main;
    }

    @Test
    public void unknownAccountBindsExistingUserThenSignsInAndSignsOutOfBoth() throws Exception {
        Activity login = openLogin(false);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_ad).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_credentials).getVisibility());

        Dialog choice = signInUnknown(login);
        press(choice, DialogInterface.BUTTON_POSITIVE); // "I have an account"
        Dialog credentials = nextDialog(choice);
        ((EditText) credentials.findViewById(R.id.et_user)).setText("inspetor");
        ((EditText) credentials.findViewById(R.id.et_password)).setText("1234");
        press(credentials, DialogInterface.BUTTON_POSITIVE);
        // The dialog following the credentials confirms the binding, and pressing it returns to
        // the login screen.
        Dialog bound = nextDialog(credentials);
        assertEquals(login.getString(R.string.activity_login_ad_accountBindDialog_newAccountCreated_message), message(bound));
        press(bound, DialogInterface.BUTTON_POSITIVE);

        Activity main = signOutThenSignIn(login);
        // The bound user keeps its own user name rather than the account's address.
        assertEquals("inspetor", UserSession.getLoggedUser().getUsuario());
        assertTrue(ADHelper.getInstance().isSignedIn());

        // sign-out from the drawer signs out of the app and of the Microsoft account
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menuitem_nav_logout, 0);
        // The drawer item is triggered through its menu without opening the drawer.
        assertEquals(ActivityLogin.class, AppHost.next(main, 10000).getClass());
        // Microsoft sign-out finishes asynchronously, so it is polled after the screen change.
        assertTrue(AppHost.waitUntil(() -> !ADHelper.getInstance().isSignedIn(), 5000));
        assertNull(UserSession.getLoggedUser());
        assertFalse(UserSession.hasToken());
    }

    @Test
    public void unknownAccountIsRefusedWithWrongPasswordOrShortNewPassword() throws Exception {
        Activity login = openLogin(false);
        Dialog choice = signInUnknown(login);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        Dialog credentials = nextDialog(choice);
        ((EditText) credentials.findViewById(R.id.et_user)).setText("inspetor");
        ((EditText) credentials.findViewById(R.id.et_password)).setText("9999");
        press(credentials, DialogInterface.BUTTON_POSITIVE);
        // A wrong password is answered with a toast and leaves no Microsoft session, so the next
        // signInUnknown starts fresh.
        assertTrue(AppHost.waitUntil(() -> ShadowToast.showedToast(
                login.getString(R.string.activity_login_signin_error_invalidCredentials)), 10000));
        assertTrue(AppHost.waitUntil(() -> !ADHelper.getInstance().isSignedIn(), 5000));

        choice = signInUnknown(login);
        press(choice, DialogInterface.BUTTON_NEGATIVE);
        Dialog password = nextDialog(choice);
        ((EditText) password.findViewById(R.id.et_password)).setText("abc");
        ((EditText) password.findViewById(R.id.et_password_check)).setText("abc");
        // Both fields match but hold only three characters, so the refusal comes from the minimum
        // length rather than a mismatch.
        press(password, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitUntil(() -> ShadowToast.showedToast(
                login.getString(R.string.activity_login_ad_useraccountPasswordsMinLength)), 5000));
    }

    @Test
    public void firstAccessCreatesUserWhoSignsInAndSignsThroughAD() throws Exception {
        Activity login = openLogin(false);
        Dialog choice = signInUnknown(login);
        press(choice, DialogInterface.BUTTON_NEGATIVE); // "First access"
        Dialog password = nextDialog(choice);
        ((EditText) password.findViewById(R.id.et_password)).setText("segredo1");
        ((EditText) password.findViewById(R.id.et_password_check)).setText("segredo1");
        press(password, DialogInterface.BUTTON_POSITIVE);
        // Matching passwords of sufficient length create the user, and the confirming toast is
        // awaited as the latest one.
        assertTrue(AppHost.waitUntil(() -> login.getString(R.string.activity_login_ad_useraccountCreated)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));

        Activity main = signOutThenSignIn(login);
        // A user created on first access takes the account's address, AD_EMAIL, as its user name.
        assertEquals(AD_EMAIL, UserSession.getLoggedUser().getUsuario());

        // signature in AD mode: the signing user re-authenticates through ADHelper.checkUserLogin
        Intent sign = new Intent(main, ActivityAssinatura.class)
                .putExtra(ActivityAssinatura.EXTRA_PROMPT_AUTH_MODE, ActivityAssinatura.PROMPT_SIGNATURE_ONLY_CURRENT_USER);
        // Built directly through Robolectric with this intent, and the prompt mode asks for the
        // current user's signature only.
        Activity assinatura = Robolectric.buildActivity(ActivityAssinatura.class, sign).setup().get();
        click(assinatura, R.id.btn_ad);
        // The screen finishes itself once AD re-authentication succeeds, leaving its result for
        // the checks below.
        assertTrue(AppHost.waitUntil(assinatura::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(assinatura).getResultCode());
        TokenSignatureData signature = (TokenSignatureData) Shadows.shadowOf(assinatura).getResultIntent()
                .getSerializableExtra(ActivityAssinatura.EXTRA_RESULT_DATA);
        assertEquals(Integer.valueOf(ActivityAssinatura.METHOD_AD), signature.getMethod());
        // The returned signature records AD as its method and the signed-in user's id.
        assertEquals(UserSession.getLoggedUser().getId(), signature.getUserId());
    }
}
