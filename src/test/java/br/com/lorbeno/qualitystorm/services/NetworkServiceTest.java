package br.com.lorbeno.qualitystorm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Network down/up through the connectivity broadcast, then a background re-login; a 401 closes the session and the service signs in again with the stored password. */
    @Test
    public void connectivityStatesAndReloginAfter401() throws Exception {
        StandInServer server = AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        NetworkService network = AppServices.getInstance().getNetworkService();
        AppHost.waitUntil(network::isAppConnected, 20000);
        String token = UserSession.getAuthToken();
        assertNotNull(token);

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later; a null active network is
        // how the shadow reports no connection.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The app learns of the change through this broadcast; the 200 ms run that follows lets
        // its receiver update the state before it is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.run(200);
        assertEquals(NetworkService.ConnectionState.STATE_NO_CONNECTION, network.getConnectionState());
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // back online, the service signs in again in the background with the stored password
        assertTrue(AppHost.waitUntil(() -> network.isAppConnected() && !token.equals(UserSession.getAuthToken()), 30000));
        String second = UserSession.getAuthToken();
        assertNotNull(second);

        // the server forgets the session: the next call gets 401, the app closes the session and signs in again
        ServerPeek.forgetTokens(server);
        main.findViewById(R.id.fb_sync).performClick();
        assertTrue(AppHost.waitUntil(network::isUnauthorizedException, 30000));
        assertTrue(AppHost.waitUntil(() -> UserSession.hasToken() && !second.equals(UserSession.getAuthToken()), 30000));
        assertTrue(network.isAppConnected());

        // offline, the sync button tells of the refused session and its OK goes back to the login screen
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Also waits for the sync service to stop, so the next press starts a new sync under the
        // offline state.
        AppHost.waitUntil(() -> network.getConnectionState() == NetworkService.ConnectionState.STATE_NO_CONNECTION
                && !AppServices.getInstance().getUserDataService().isRunning(), 30000);
        main.findViewById(R.id.fb_sync).performClick();
        String unauthorized = main.getString(R.string.activity_login_credentials_signin_error_userUnauthorized);
        // The dialog is polled because it appears only after the sync has run; contentEquals
        // compares the CharSequence message with the resource string.
        assertTrue(AppHost.waitUntil(() -> unauthorized.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        // next takes the intent that main started after OK and builds that screen.
        assertEquals(ActivityLogin.class, AppHost.next(main, 5000).getClass());
        assertFalse(UserSession.hasUserLogged());
    }
}
