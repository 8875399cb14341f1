/*
 * Shows the app's general preferences, keeps each preference's summary in step with its stored
 * value, and runs maintenance actions: app reset, saving, restoring and uploading database
 * checkpoints, uploading or clearing log files, and clearing cache folders. The activity stores
 * itself and its preference fragment in static fields, and the static helpers reach the screen
 * through that shared instance, so onCreate has to run before any helper that uses it. Actions
 * that send data pass through callActionWhenUserIsAuthenticated, which logs in when no auth token
 * exists, and onStop ends a session that was opened this way. Uploads run on worker threads and
 * report back through runOnUiThread with toasts while a progress dialog is shown.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.ORMMigration;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;
import br.com.lorbeno.qualitystorm.helpers.LoginHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.List;

@SyncDisabled
public class ActivitySettings extends AppCompatActivity {

    /**
     * Intent extra keys read by parseIntent: the two request keys carry booleans that default to
     * false, and the user and password extras are optional credentials for a login without a
     * dialog.
     */
    public static final String EXTRA_REQUEST_DATABASE = "request.database";
    public static final String EXTRA_REQUEST_LOGCAT = "request.locat";
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_PASSWORD = "password";

    /**
     * Replaced with a new fragment on every onCreate.
     */
    private static GeneralPreferenceFragment fragment;
    /**
     * Set in onCreate to the latest activity and read by every static helper below; some helpers
     * check it for null before touching the UI, the others expect the screen to have been created.
     */
    private static ActivitySettings instance;
    /**
     * Set to true by either login path after the server accepts the credentials, even when
     * UserSession.login then returns false; onStop reads it to decide whether to sign out.
     */
    private boolean wasRequestedInteractiveLogin = false;

    /**
     * Shared change listener for the bound preferences: it refreshes the summary and, for the port
     * and URL keys, resets network state when the new value differs from the stored one. It always
     * returns true, so the change is accepted and saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // bindPreferenceSummaryToValue passes the stored String here, while user edits pass
            // whatever value the preference produces.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value missing from the entry values, so the
                // summary is set to null and shows nothing.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);

                // Without a key, the port and URL comparisons below cannot apply, so only the
                // summary is updated.
                if(TextUtils.isEmpty(preference.getKey())) {
                    return true;
                }

                // The change listener runs before the new value is saved, so the stored port read
                // here is still the old one. During binding the value passed in is that same
                // stored value, so the comparison matches and nothing is reset.
                if(preference.getKey().equals(instance.getString(R.string.settings_port_key))) {
                    String port = AppPreferences.getPreferenceAsString(instance.getString(R.string.settings_port_key), null);

                    // An empty port counts as 0 on both sides so parseInt has a number to read;
                    // for example, stored "" against new "8080" compares 0 with 8080, which
                    // differs and triggers the reset.
                    if(TextUtils.isEmpty(port)) {
                        port = "0";
                    }

                    if(TextUtils.isEmpty(stringValue)) {
                        stringValue = "0";
                    }

                    // Text that is not a number makes parseInt throw; the exception is logged and
                    // no reset happens.
                    try {
                        if(Integer.parseInt(port) != Integer.parseInt(stringValue)) {
                            AppServices.getInstance().getNetworkService().reset();
                            AppPreferences.setHttpSslAutoEnabled(true);
                        }
                    }catch (Exception e){
                        QLog.e(ActivitySettings.class, e);
                    }
                }

                // A changed host resets the network service, signs the user out, sets the stored
                // flag under the named key to false and then asks about a full app reset. Keeping
                // the same host leaves all of this untouched.
                if(preference.getKey().equals(instance.getString(R.string.settings_url_key))) {
                    if(!stringValue.equals(AppPreferences.getHost())) {
                        AppServices.getInstance().getNetworkService().reset();
                        AppPreferences.setHttpSslAutoEnabled(true);
                        UserSession.signOut();
                        Configuracoes.findByKey("services.SystemDataSyncService.processfinished").setBoolean(false);
                        // The dialog only asks; the tables and folders are wiped only if the user
                        // confirms.
                        showDialogAppFactoryReset();
                    }
                }
            }

            return true;
        }
    };

    /**
     * Attaching the listener and calling it once with the current stored value fills in the
     * summary as soon as the screen opens. The value is read with getString, so every bound
     * preference must be stored as a String; SharedPreferences.getString throws ClassCastException
     * for any other type.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * If no auth token exists, this shows the interactive login and runs the listener only after
     * UserSession.login succeeds; otherwise it runs the listener at once on the caller's thread.
     * Dismissing the login dialog does nothing, so the action is then dropped.
     */
    private static void callActionWhenUserIsAuthenticated(final ActionListener listener) {
        if(TextUtils.isEmpty(UserSession.getAuthToken())) {
            LoginHelper.interactiveLogin(instance, new LoginHelper.LoginAuthenticationListener() {
                @Override
                public void onAuthenticate(boolean hasError, String user, String password, OAuthDataRequest oAuth, boolean isAuth, String token) {
                    // The login callback may arrive off the main thread, so the toasts and the
                    // action are posted to the UI thread.
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(hasError) {
                                Toasty.error(instance, instance.getString(R.string.activity_login_signin_error_generalError), Toast.LENGTH_LONG).show();
                            }else if(isAuth) {
                                // The action needs both server authentication and a successful
                                // local login; the sign-out flag is set in either case.
                                if(UserSession.login(user, password, token)) {
                                    if(listener != null) {
                                        listener.doAction();
                                    }
                                }

                                instance.wasRequestedInteractiveLogin = true;
                            }else {
                                Toasty.error(instance, instance.getString(R.string.activity_login_signin_error_invalidCredentials), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                @Override
                public void onDismiss() {

                }
            });
        }else{
            if(listener != null) {
                listener.doAction();
            }
        }
    }

    /**
     * If both user and password are non-empty, this logs in without a dialog; if either is
     * missing, it falls back to the interactive overload. With a token already present, the
     * listener runs directly, as in the private overload.
     */
    public static void callActionWhenUserIsAuthenticated(String user, String password, final ActionListener listener) {
        if(TextUtils.isEmpty(UserSession.getAuthToken())) {
            if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                LoginHelper.nonInteractiveLogin(user, password, new LoginHelper.LoginAuthenticationListener() {
                    @Override
                    public void onAuthenticate(boolean hasError, String user, String password, OAuthDataRequest oAuth, boolean isAuth, String token) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(hasError) {
                                    Toasty.error(instance, instance.getString(R.string.activity_login_signin_error_generalError), Toast.LENGTH_LONG).show();
                                }else if(isAuth) {
                                    if(UserSession.login(user, password, token)) {
                                        if(listener != null) {
                                            listener.doAction();
                                        }
                                    }

                                    instance.wasRequestedInteractiveLogin = true;
                                }else {
                                    Toasty.error(instance, instance.getString(R.string.activity_login_signin_error_invalidCredentials), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
            }else {
                callActionWhenUserIsAuthenticated(listener);
            }
        }else{
            if(listener != null) {
                listener.doAction();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // Each creation builds a new fragment, and the static field points to it.
        fragment = new GeneralPreferenceFragment();

        // The instance is stored before the transaction is committed. The commit runs later, so
        // the fragment's onCreatePreferences and the bound listener already see a non-null
        // instance.
        instance = this;
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        // The intent requests run only on first creation, not when the activity is recreated.
        if(savedInstanceState == null) {
            parseIntent(getIntent());
        }
    }

    /**
     * Credentials and request flags are read separately. Each flag that is true starts its own
     * authentication call, so with both set, the database and log actions are requested
     * independently.
     */
    private void parseIntent(Intent intent) {
        if(intent != null) {
            String user = null;
            String password = null;

            if(intent.hasExtra(EXTRA_USER)) {
                user = intent.getStringExtra(EXTRA_USER);
            }

            if(intent.hasExtra(EXTRA_PASSWORD)) {
                password = intent.getStringExtra(EXTRA_PASSWORD);
            }

            if(intent.hasExtra(EXTRA_REQUEST_DATABASE)) {
                if(intent.getBooleanExtra(EXTRA_REQUEST_DATABASE, false)) {
                    callActionWhenUserIsAuthenticated(user, password, new ActionListener() {
                        @Override
                        public void doAction() {
                            // A new checkpoint is saved first, and then startCheckpointSend
                            // uploads whichever checkpoint listCheckpoints returns first.
                            startCheckpointSave();
                            startCheckpointSend();
                        }
                    });
                }
            }

            if(intent.hasExtra(EXTRA_REQUEST_LOGCAT)) {
                if(intent.getBooleanExtra(EXTRA_REQUEST_LOGCAT, false)) {
                    callActionWhenUserIsAuthenticated(user, password, new ActionListener() {
                        @Override
                        public void doAction() {
                            startLogcatFileTransfer();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only a session opened by this screen's login is ended; a token that existed before the
        // screen opened is left alone. The flag is never cleared, so every later stop of this
        // activity also signs out.
        if(wasRequestedInteractiveLogin){
            UserSession.signOut();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's Up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads pref_general, binds summaries for the value preferences, and wires click actions for
     * the rest through the activity's static helpers.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(false);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML must be loaded before findPreference is called. Each key used below must
            // exist in it, because findPreference returns null for an unknown key and the chained
            // calls would then fail.
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_url_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_port_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_network_timeout_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_connect_timeout_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_databasesync_delay_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_databaseretention_days_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_databasestoring_maxitemsontransaction_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_databasestoring_maxitemsontransaction_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.settings_camera_image_quality_key)));

            // Each click handler returns true to mark the click as handled.
            findPreference(getString(R.string.settings_reset_key)).setOnPreferenceClickListener(preference -> {
                ActivitySettings.showDialogAppFactoryReset();
                return true;
            });

            findPreference(getString(R.string.settings_databasecheckpoint_new_key)).setOnPreferenceClickListener(preference -> {
                ActivitySettings.startCheckpointSave();
                return true;
            });

            findPreference(getString(R.string.settings_databasecheckpoint_restore_key)).setOnPreferenceClickListener(preference -> {
                ActivitySettings.showDialogCheckpointRestore();
                return true;
            });

            findPreference(getString(R.string.settings_databasecheckpoint_send_key)).setOnPreferenceClickListener(preference -> {
                // Only the upload actions need an authenticated session; saving, restoring,
                // clearing and the reset run without one.
                ActivitySettings.callActionWhenUserIsAuthenticated(() -> ActivitySettings.showDialogCheckpointSend());
                return true;
            });

            findPreference(getString(R.string.settings_logcat_send_key)).setOnPreferenceClickListener(preference -> {
                ActivitySettings.callActionWhenUserIsAuthenticated(() -> ActivitySettings.showDialogLogcatSend());
                return true;
            });

            findPreference(getString(R.string.settings_logcat_clear_key)).setOnPreferenceClickListener(preference -> {
                ActivitySettings.showDialogLogcatClear();
                return true;
            });

            findPreference(getString(R.string.settings_diagnetwork_key)).setOnPreferenceClickListener(preference -> {
                // The static instance is used as the context for starting the network diagnostics
                // screen.
                Intent intent = new Intent(ActivitySettings.instance, ActivityDiagnosticoRede.class);
                instance.startActivity(intent);
                return true;
            });

            findPreference(getString(R.string.settings_camera_clear_cache_key)).setOnPreferenceClickListener(preference -> {
                ActivitySettings.clearCacheFolder();
                return true;
            });
        }
    }

    /**
     * Shows a progress dialog on the calling thread, which must be the UI thread, then collects,
     * zips and uploads the log files on a worker thread. The zip goes into the log folder and is
     * named by createTempFile as logcat_, then random digits, then an underscore and the current
     * time in milliseconds, then .zip.
     */
    private static void startLogcatFileTransfer() {
        String message = instance.getString(R.string.activity_settings_logcat_send_waiting_message);
        ProgressDialog progressDialog = MessageHelper.progressDialog(instance, null, message, true);
        MessageHelper.showDialog(instance, progressDialog);

        new Thread(() -> {
            LogcatHelper.create();

            String prefix = "logcat_";
            String suffix = String.format("_%s.zip", System.currentTimeMillis());
            File zipLogFile;
            File[] logFiles = LogcatHelper.list();

            // With no log files, nothing is zipped and only the file error toast is shown.
            if(logFiles.length > 0) {
                try {
                    // An IOException from creating or zipping the file is only logged; no toast
                    // appears, but the dialog is still dismissed below.
                    zipLogFile = File.createTempFile(prefix, suffix, FileUtils.getLogFolder());

                    boolean fileIsZiped = FileUtils.zip(zipLogFile, logFiles);

                    if(fileIsZiped) {
                        FirebaseHelper.Storage.pushLog(zipLogFile, new FirebaseHelper.Storage.PushFileListener() {
                            @Override
                            public void onSuccess() {
                                if(instance != null) {
                                    instance.runOnUiThread(() -> Toasty.success(instance, instance.getString(R.string.activity_settings_logcat_send_success_message), Toast.LENGTH_LONG).show());
                                    // After a successful upload, the source logs and the zip are
                                    // deleted; after a failure, both stay on disk.
                                    LogcatHelper.deleteFiles();
                                    FileUtils.forceDelete(zipLogFile);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                if(instance != null) {
                                    instance.runOnUiThread(() -> Toasty.error(instance, instance.getString(R.string.activity_settings_logcat_send_error_message), Toast.LENGTH_LONG).show());
                                }
                            }
                        });
                    }else {
                        if(instance != null) {
                            instance.runOnUiThread(() -> Toasty.error(instance, instance.getString(R.string.activity_settings_logcat_send_error_message), Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (IOException e) {
                    QLog.e(ActivitySettings.class, e);
                }
            }else {
                if(instance != null) {
                    instance.runOnUiThread(() -> Toasty.error(instance, instance.getString(R.string.activity_settings_logcat_send_filerror_message), Toast.LENGTH_LONG).show());
                }
            }

            // The dialog is dismissed once pushLog returns, whatever its listener reports later.
            if(instance != null) {
                instance.runOnUiThread(() -> MessageHelper.dismissDialog(progressDialog));
            }
        }).start();
    }

    /**
     * Shows a progress dialog, clears the logs on a worker thread, and dismisses the dialog from
     * that thread once LogcatHelper.clear returns.
     */
    private static void startLogcatClear() {
        ProgressDialog progressDialog = MessageHelper.progressDialog(instance, instance.getString(R.string.activity_settings_logcat_clear_running_message));
        MessageHelper.showDialog(instance, progressDialog);

        new Thread(() -> {
            LogcatHelper.clear();
            MessageHelper.dismissDialog(progressDialog);
        }).start();
    }

    /**
     * Only the positive button starts the reset; any other button or a cancel does nothing.
     */
    public static void showDialogAppFactoryReset() {
        String message = instance.getString(R.string.activity_settings_appreset_erasedb_message);
        MessageHelper.yesNoDialog(instance, null, message, (DialogInterface dialog, int which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                instance.runOnUiThread(() -> startAppFactoryReset());
            }
        });
    }

    /**
     * A checkpoint is saved before the tables are reset, so the data can be picked again from the
     * restore list. A failed save only shows an error toast, and the reset goes on. The app
     * restarts last, after the sign-out, table reset and cache clear.
     */
    public static void startAppFactoryReset() {
        startCheckpointSave();

        UserSession.signOut();
        ORMMigration.resetTables();
        clearCacheFolder();

        if(instance != null) {
            Toasty.info(instance, instance.getString(R.string.activity_settings_appreset_message), Toast.LENGTH_LONG).show();
        }

        AppBase.getInstance().restartApp(false);
    }

    /**
     * Saves a checkpoint and reports the result with a toast. Any exception is caught here, so
     * callers always continue.
     */
    private static void startCheckpointSave() {
        try {
            ORMManager.saveCheckpoint();

            if(instance != null) {
                Toasty.success(instance, instance.getString(R.string.activity_settings_checkpoint_save_success_message), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            QLog.e(ActivitySettings.class, e);

            if(instance != null) {
                Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_save_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists the saved checkpoints for the user to pick from. The chosen file becomes the active
     * database through setORMFile, and the app restarts to open it; if setORMFile throws, there is
     * no restart. An empty list gives an error toast instead.
     */
    private static void showDialogCheckpointRestore() {
        List<ORMManager.ORMBackupFile> backups = ORMManager.listCheckpoints();

        if(!backups.isEmpty()) {
            String message = instance.getString(R.string.activity_settings_checkpoint_restore_message);

            MessageHelper.listDialog(instance, message, backups, new MessageHelper.ListDialogListener<ORMManager.ORMBackupFile>() {
                @Override
                public void onItemSelected(ORMManager.ORMBackupFile item) {
                    // A null selection is ignored silently.
                    if(item != null) {
                        try {
                            ORMManager.setORMFile(item);

                            Toasty.info(instance, instance.getString(R.string.activity_settings_checkpoint_restore_success_message), Toast.LENGTH_LONG).show();
                            AppBase.getInstance().restartApp(false);
                        } catch (Exception e) {
                            Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_restore_error_message), Toast.LENGTH_LONG).show();
                            QLog.e(ActivitySettings.class, e);
                        }
                    }
                }

                @Override
                public void cancel() {
                }
            });
        }else {
            Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_restore_emptydata_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like the restore dialog, but the picked checkpoint is uploaded and must have a non-null
     * file; otherwise the file error toast is shown. An empty list reuses the restore screen's
     * empty-data message.
     */
    private static void showDialogCheckpointSend() {
        List<ORMManager.ORMBackupFile> backups = ORMManager.listCheckpoints();

        if(!backups.isEmpty()) {
            String message = instance.getString(R.string.activity_settings_checkpoint_upload_message);

            MessageHelper.listDialog(instance, message, backups, new MessageHelper.ListDialogListener<ORMManager.ORMBackupFile>() {
                @Override
                public void onItemSelected(ORMManager.ORMBackupFile item) {
                    if(item != null && item.file != null) {
                        startCheckpointFileTransfer(item);
                    }else {
                        instance.runOnUiThread(() -> Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_send_fileopen_error_message), Toast.LENGTH_LONG).show());
                    }
                }

                @Override
                public void cancel() {
                }
            });
        }else {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_restore_emptydata_message), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Uploads the first listed checkpoint without asking; with no checkpoints it does nothing at
     * all, not even a toast.
     */
    public static void startCheckpointSend() {
        List<ORMManager.ORMBackupFile> list = ORMManager.listCheckpoints();
        if(!ListUtils.isEmpty(list)) {
            startCheckpointFileTransfer(list.get(0));
        }
    }

    /**
     * Zips one checkpoint file into a temp file in the default temp directory and uploads it on a
     * worker thread. The progress dialog is dismissed by the upload callbacks, or by the error
     * branch at the end.
     */
    private static void startCheckpointFileTransfer(ORMManager.ORMBackupFile item) {
        String message = instance.getString(R.string.activity_settings_rescue_send_waiting_message);
        ProgressDialog progressDialog = MessageHelper.progressDialog(instance, null, message, true);
        MessageHelper.showDialog(instance, progressDialog);

        new Thread(() -> {
            File zip;
            File file = item.file;
            boolean sendSuccess = false;

            // A missing file skips the zip step and leaves sendSuccess false.
            if(file.exists()) {
                try {
                    zip = File.createTempFile("db_", ".zip");

                    if(FileUtils.zip(zip, new File[]{file})) {
                        FirebaseHelper.Storage.pushDatabase(zip, new FirebaseHelper.Storage.PushFileListener() {
                            @Override
                            public void onSuccess() {
                                if(instance != null) {
                                    instance.runOnUiThread(() -> {
                                        Toasty.success(instance, instance.getString(R.string.activity_settings_checkpoint_send_success_message), Toast.LENGTH_LONG).show();
                                        MessageHelper.dismissDialog(progressDialog);
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                if(instance != null) {
                                    instance.runOnUiThread(() -> {
                                        Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_send_error_message), Toast.LENGTH_LONG).show();
                                        MessageHelper.dismissDialog(progressDialog);
                                    });
                                }
                            }
                        });

                        // sendSuccess means the zip was built and the upload started, not that it
                        // finished; the outcome of the upload is reported by the listener above.
                        sendSuccess = true;
                    }
                } catch (IOException e) {
                    QLog.e(ActivitySettings.class, e);
                }
            }

            // Reached when the file is missing, zipping fails or an IOException occurs; the file
            // error toast is shown and the dialog is closed here.
            if(!sendSuccess && instance != null) {
                instance.runOnUiThread(() -> {
                    Toasty.error(instance, instance.getString(R.string.activity_settings_checkpoint_send_fileopen_error_message), Toast.LENGTH_LONG).show();
                    MessageHelper.dismissDialog(progressDialog);
                });
            }

        }).start();
    }

    /**
     * Asks before uploading the logs; the transfer starts only on the positive button and is
     * posted to the UI thread because it shows a dialog.
     */
    public static void showDialogLogcatSend() {
        String message = instance.getString(R.string.activity_settings_logcat_send_message);
        MessageHelper.yesNoDialog(instance, null, message, (DialogInterface dialog, int which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                instance.runOnUiThread(() -> {
                    startLogcatFileTransfer();
                });
            }
        });
    }

    /**
     * Asks before deleting the log files; only the positive button starts the clear.
     */
    public static void showDialogLogcatClear() {
        String message = instance.getString(R.string.activity_settings_logcat_clear_message);
        MessageHelper.yesNoDialog(instance, null, message, (DialogInterface dialog, int which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                startLogcatClear();
            }
        });
    }

    /**
     * Deletes the cache, image and log folders in that order. An exception from one stops the
     * rest, marks the run as failed, and leads to the failure toast instead of the success toast.
     */
    public static void clearCacheFolder() {
        boolean success = true;

        try {
            FileUtils.deleteCacheFolder();
            FileUtils.deleteImagesFolder();
            FileUtils.deleteLogFolder();
        } catch (Exception e) {
            success = false;
            QLog.e(ActivitySettings.class, e);
        }

        // A final copy is needed because the lambda below cannot capture the reassigned local
        // variable.
        final boolean successTmp = success;
        // instance is null when a link or a push resets the app before the screen was ever opened
        if (instance != null) instance.runOnUiThread(() -> {
            if(successTmp) {
                String message = instance.getString(R.string.activity_settings_cache_clear_success_message);
                Toasty.success(instance, message, Toast.LENGTH_SHORT).show();
            }else {
                String message = instance.getString(R.string.activity_settings_cache_clear_failure_message);
                Toasty.error(instance, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Callback run once an auth token is available. It has a single method, so callers pass it as
     * a lambda.
     */
    public interface ActionListener {
        void doAction();
    }
}
