/*
 * Checks the settings screen reached from the login screen, in three tests. The first checks that
 * opening the screen keeps the values the app reads by default and that user edits land in
 * AppPreferences. The second checks that the support uploads first ask for valid credentials. The
 * third checks that the tools open diagnostics, clear the cache and factory-reset the app. @Before
 * starts a server for each test, and openSettings stores the opened activity in the settings field
 * that pref, type and yes rely on. type and yes run the looper briefly after each click, so
 * dialogs and stored values settle before the next step.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set only by openSettings; pref, type and yes dereference it, so they need openSettings to
     * have run in the same test.
     */
    private AppCompatActivity settings;

    @Before
    public void start() throws Exception {
        AppHost.startServer();
    }

    @After
    public void stop() {
        // Exit is untrapped before stopping the server, so the reset test cannot leave exit
        // trapped even when it failed while trapped.
        AppHost.trapExit(false);
        AppHost.stopServer();
    }

    /** From the login screen (no session), as a user opens the settings; known: signed in and out before. */
    private void openSettings(boolean known) throws Exception {
        Activity login;
        if (known) {
            // The known path goes through a full login and a drawer logout, so the device holds a
            // local user record but no token when the settings open.
            Activity main = AppHost.login("inspetor", "1234");
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menuitem_nav_logout, 0);
            login = AppHost.next(main, 5000);
            // The wait is on the token rather than the screen, because the logout may still be
            // clearing it after the login screen appears.
            assertTrue(AppHost.waitUntil(() -> !UserSession.hasToken(), 5000));
        } else {
            login = AppHost.launch();
        }
        login.findViewById(R.id.btn_config).performClick();
        settings = (AppCompatActivity) AppHost.next(login, 5000);
        assertEquals(ActivitySettings.class, settings.getClass());
    }

    /**
     * Finds a preference by its string-resource key in the fragment at android.R.id.content; the
     * result is null if no preference has that key.
     */
    private Preference pref(int key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreference(settings.getString(key));
    }

    /** Taps a text setting, types into its dialog and presses OK. */
    private void type(int key, String value) throws Exception {
        pref(key).performClick();
        // Running the looper for 100 ms lets the edit dialog appear before the latest dialog is
        // read.
        AppHost.run(100);
        // ShadowAlertDialog tracks android.app.AlertDialog, so the androidx dialog that
        // preferences open is fetched through ShadowDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    /** Waits for the question with this message and answers yes. */
    private void yes(int message) throws Exception {
        // String.valueOf turns a null message into the text "null", which never equals a resource
        // string, so a dialog without a message keeps the wait going.
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && settings.getString(message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    /**
     * Returns fifteen values in a fixed order. List equality compares them position by position,
     * so a changed value anywhere fails the defaults comparison.
     */
    private static List<Object> readSettings() {
        return Arrays.asList(AppPreferences.getHost(), AppPreferences.getPort(), AppPreferences.isSSLEnabled(),
                AppPreferences.isHttpSslAutoEnabled(), AppPreferences.getNetworkTimeout(), AppPreferences.getConnectTimeout(),
                AppPreferences.isDatabaseSyncEnabled(), AppPreferences.getSyncIntervalInMillis(),
                AppPreferences.isDatabaseSyncRemoteCheckingEnabled(), AppPreferences.isSyncDisabledItems(),
                AppPreferences.getDatabaseSyncRetentionsDaysAfterDone(), AppPreferences.getMaxTransactionItemsForRemoteUpdating(),
                AppPreferences.getCameraPictureQuality(), AppPreferences.isCameraNativeEnabled(), AppPreferences.getImageGaleryMode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsScreenKeepsTheAppDefaultsAndStoresWhatTheUserSets() throws Exception {
        // Read before the screen has ever opened, so these are the values the app reports when the
        // screen has stored nothing.
        List<Object> defaults = readSettings();
        openSettings(false);
        // the window's action bar, with its title and the way up
        ActionBar bar = settings.getSupportActionBar();
        // The home-as-up bit of the display options must be set for the up arrow to show.
        assertTrue(bar != null && bar.isShowing() && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(settings.getString(R.string.app_name), bar.getTitle().toString());
        AppHost.shot(settings, "ActivitySettings");
        // the screen stores its own defaults on opening: they must be the ones the app reads without it
        assertEquals(defaults, readSettings());

        pref(R.string.settings_ssl_key).performClick();
        assertEquals("https://", AppPreferences.getHttpProtocol());
        type(R.string.settings_port_key, "8443");
        // The port is typed as text and read back as the int 8443.
        assertEquals(8443, AppPreferences.getPort());
        // a new port turns protocol discovery on again, which starts from http
        assertTrue(AppPreferences.isHttpSslAutoEnabled());
        assertFalse(AppPreferences.isSSLEnabled());
        type(R.string.settings_databasesync_delay_key, "15");
        // The interval is typed in minutes and read in milliseconds: 15 × 60 × 1000 = 900000.
        assertEquals(15 * 60 * 1000, AppPreferences.getSyncIntervalInMillis());
        type(R.string.settings_network_timeout_key, "45000");
        // The network timeout is stored as typed, so 45000 reads back as 45000.
        assertEquals(45000, AppPreferences.getNetworkTimeout());
        pref(R.string.settings_camera_native_key).performClick();
        assertTrue(AppPreferences.isCameraNativeEnabled());
        ((androidx.preference.ListPreference) pref(R.string.settings_camera_image_quality_key)).setValue("3456");
        assertEquals(3456, AppPreferences.getCameraPictureQuality());
        // The up (home) item must finish the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void supportActionsAskForAValidLoginFirstThenUploadLogAndDatabase() throws Exception {
        openSettings(true);
        pref(R.string.settings_logcat_send_key).performClick();
        // Tapping "send log" opens a sign-in dialog instead of sending, so the credentials are
        // checked first.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.et_user)).setText("inspetor");
        ((EditText) login.findViewById(R.id.et_password)).setText("errada");
        ((androidx.appcompat.app.AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wrong password must show the invalid-credentials toast and leave no token.
        assertTrue(AppHost.waitUntil(() -> settings.getString(R.string.activity_login_signin_error_invalidCredentials)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(UserSession.hasToken());

        pref(R.string.settings_logcat_send_key).performClick();
        login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.et_user)).setText("inspetor");
        ((EditText) login.findViewById(R.id.et_password)).setText("1234");
        ((androidx.appcompat.app.AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        yes(R.string.activity_settings_logcat_send_message);
        // Uploads land under filesDir/firebase-storage/<host>_inspetor. list() returns null while
        // a directory does not exist, so each wait below ends once the folder is created.
        File storage = new File(settings.getFilesDir(), "firebase-storage/" + AppPreferences.getHost() + "_inspetor");
        assertTrue(AppHost.waitUntil(() -> new File(storage, "log").list() != null, 30000));

        // A checkpoint is saved first so the send list has an entry; clickOnItem(0) then sends the
        // first one.
        pref(R.string.settings_databasecheckpoint_new_key).performClick();
        pref(R.string.settings_databasecheckpoint_send_key).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String sent = settings.getString(R.string.activity_settings_checkpoint_send_success_message);
        // Both conditions must hold together: the database folder exists and the latest toast is
        // the send-success text.
        assertTrue(AppHost.waitUntil(() -> new File(storage, "database").list() != null && sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void toolsOpenDiagnosticsClearCacheAndFactoryResetRestartsTheApp() throws Exception {
        openSettings(false);
        pref(R.string.settings_diagnetwork_key).performClick();
        assertEquals(ActivityDiagnosticoRede.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        pref(R.string.settings_camera_clear_cache_key).performClick();
        AppHost.run(100);
        assertEquals(settings.getString(R.string.activity_settings_cache_clear_success_message), ShadowToast.getTextOfLatestToast());

        // The reset ends in System.exit; with exit trapped, the exit surfaces as a
        // SecurityException out of the confirmation click inside yes.
        AppHost.trapExit(true);
        pref(R.string.settings_reset_key).performClick();
        assertThrows(SecurityException.class, () -> yes(R.string.activity_settings_appreset_erasedb_message));
        AppHost.trapExit(false);
        // the app restarts: ActivityReset now, the splash by alarm
        Activity reset = AppHost.next(null, 2000);
        assertEquals(ActivityReset.class, reset.getClass());
        // The splash is started twice over: directly by ActivityReset and, checked below, by a
        // scheduled alarm.
        assertEquals(ActivitySplash.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent splash = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
        // The default passed is true, so false here means the restart carries crash.id=false and
        // is not reported as a crash.
        assertFalse(splash.getBooleanExtra("crash.id", true));
        assertNull(UserSession.getLoggedUser());
    }
}
