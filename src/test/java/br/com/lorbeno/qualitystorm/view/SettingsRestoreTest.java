/*
 * Opens the settings from the login screen with no session and runs two actions that ask for no
 * sign-in. The first clears the log: it asks first, then shows a progress dialog until the
 * clearing ends. The second saves a database checkpoint and restores it. The restore calls
 * System.exit, so exit is trapped around that click. Afterwards the test checks the success toast
 * and that the database file equals the checkpoint byte for byte. It also checks that no "_old"
 * copy is left and that ActivityReset was started.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Apart from SettingsTest: the restore ends the app's process. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRestoreTest {
    @After
    public void stop() {
        // Untraps exit even if the test fails between trapExit(true) and trapExit(false), so later
        // tests in the same process exit normally.
        AppHost.trapExit(false);
    }

    @Test
    public void clearLogAndRestoreACheckpointRunWithoutSigningIn() throws Exception {
        Activity login = AppHost.launch();
        login.findViewById(R.id.btn_config).performClick();
        AppCompatActivity settings = (AppCompatActivity) AppHost.next(login, 5000);
        // The preference fragment is hosted in android.R.id.content; preferences are then looked
        // up by their key strings.
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // no sign-in is asked: the question comes at once, then the clearing runs behind a progress dialog
        prefs.findPreference(settings.getString(R.string.settings_logcat_clear_key)).performClick();
        assertEquals(settings.getString(R.string.activity_settings_logcat_clear_message),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // waitUntil returns true only if the progress dialog closes within ten seconds, which is
        // why its result is asserted.
        assertTrue(AppHost.waitUntil(() -> !progress.isShowing(), 10000));

        prefs.findPreference(settings.getString(R.string.settings_databasecheckpoint_new_key)).performClick();
        assertEquals(settings.getString(R.string.activity_settings_checkpoint_save_success_message), ShadowToast.getTextOfLatestToast());
        // The checkpoint's file is kept so the database file can be compared with it after the
        // restore.
        File checkpoint = ORMManager.listCheckpoints().get(0).file;
        prefs.findPreference(settings.getString(R.string.settings_databasecheckpoint_restore_key)).performClick();
        AppHost.trapExit(true);
        // (the restore's catch takes the trapped System.exit for an error; on a device the process ends there)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.trapExit(false);
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.activity_settings_checkpoint_restore_success_message)));
        // Files.mismatch returns -1 only when both files have the same length and content.
        assertEquals(-1, Files.mismatch(checkpoint.toPath(), ORMManager.getORMFile().toPath()));
        assertFalse(new File(ORMManager.getORMFile() + "_old").exists());
        assertEquals(ActivityReset.class, AppHost.next(settings, 2000).getClass());
    }
}
