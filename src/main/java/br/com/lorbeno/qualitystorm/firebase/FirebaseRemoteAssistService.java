/*
 * Turns Firebase Cloud Messaging pushes into remote-support actions and local notifications. A
 * data payload is kept in the static mData, and executeRemoteRequest walks its keys. In the
 * foreground each switched-on command runs at once; otherwise most commands only post a
 * notification. Every pass reports the payload to Cloud Firestore, but only a foreground pass
 * clears mData and cancels the last notification, so a background payload stays pending, as
 * hasPendingRequest shows, for a later call. Notification payloads are shown directly, and token
 * renewals go to FirebaseHelper.
 */
package br.com.lorbeno.qualitystorm.firebase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;
import br.com.lorbeno.qualitystorm.services.UserDataSyncService;
import br.com.lorbeno.qualitystorm.utils.BitmapUtils;
import br.com.lorbeno.qualitystorm.view.ActivityAbout;
import br.com.lorbeno.qualitystorm.view.ActivityDiagnosticoRede;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;
import br.com.lorbeno.qualitystorm.view.ActivityMain;
import br.com.lorbeno.qualitystorm.view.ActivitySettings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseRemoteAssistService extends FirebaseMessagingService {

    /**
     * Payload keys whose values are passed as credentials to the login, logcat and database
     * commands; when a key is absent, an empty string is used instead.
     */
    private final static String AUTH_USER_DEFAULT = "user";
    private final static String AUTH_PASSWORD_DEFAULT = "password";

    /**
     * Command keys. Most are switches read with Boolean.parseBoolean, so only "true" in any letter
     * case triggers them. set_timeout and set_transactionblock carry integers, set_native_camera
     * carries the value to store, and run.app_notification fires on its presence alone.
     */
    private final static String CMD_TAKESCREENSHOT = "run.take_screenshot";
    private final static String CMD_SHOWSETTINGS = "run.show_settings";
    private final static String CMD_NETWORKCHECK = "run.network_checking";
    private final static String CMD_SENDLOGCAT = "send.logcat";
    private final static String CMD_SENDDATABASE = "send.database";
    private final static String CMD_REMOTE_LOGOUT = "run.remote_logout";
    private final static String CMD_REMOTE_LOGIN = "run.remote_login";
    private final static String CMD_SHOWABOUT = "run.show_about";
    private final static String CMD_RESET = "run.reset";
    private final static String CMD_APPFACTORYRESET = "run.app_factory_reset";
    private final static String CMD_APPNOTIFICATION = "run.app_notification";
    private final static String CMD_USERDATASYNC = "run.userdata_sync";
    private final static String CMD_SETTINGS_SET_TIMEOUT = "settings.set_timeout";
    private final static String CMD_SETTINGS_SET_NATIVECAMERA = "settings.set_native_camera";
    private final static String CMD_SETTINGS_FORCEFULLSYNC = "settings.force_full_sync";
    private final static String CMD_SETTINGS_SET_TRANSACTION_BLOCK = "settings.set_transactionblock";

    /**
     * Last received data payload, shared between the service instance and static callers; null
     * means nothing is pending. Each new message overwrites it, so an earlier payload that was
     * never run in the foreground is replaced.
     */
    private static Map<String, String> mData;
    /**
     * Id of the most recently posted notification. Each createNotification overwrites it, so the
     * cancel after a foreground pass removes only the latest notification.
     */
    private static int mNotifId;

    public FirebaseRemoteAssistService() {
    }

    @Override
    public void onNewToken(String s) {
        QLog.d(FirebaseRemoteAssistService.class, "Firebase token renewed=" + s);
        // The renewed registration token is handed to FirebaseHelper, which keeps it for the app.
        FirebaseHelper.setToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        QLog.d(FirebaseRemoteAssistService.class, "From: " + remoteMessage.getFrom());

        // Any exception from reading or running the payload is logged here, so one bad message
        // does not escape the messaging callback.
        try {
            /**
             * Check if message contains a data payload.
             */
            if (remoteMessage.getData().isEmpty() == false) {
                // Only the keys are logged, the payload may carry credentials
                QLog.d(FirebaseRemoteAssistService.class, "FCM command: " + remoteMessage.getData().keySet());

                // Stored before executing so that, when the app is in the background, the payload
                // is still there for a later foreground call.
                mData = remoteMessage.getData();
                executeRemoteRequest();
            }

            /**
             * Check if message contains a notification payload.
             */
            if (remoteMessage.getNotification() != null) {
                // A message may carry both a data and a notification payload; the two branches run
                // independently, so both can take effect.
                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();

                createNotification(title, body);
                QLog.d(FirebaseRemoteAssistService.class, "FCM notification: " + title + "|" + body);
            }
        } catch (Exception ex) {
            QLog.e(FirebaseRemoteAssistService.class, ex);
        }
    }

    /**
     * True while a payload is stored and no foreground pass has consumed it yet.
     */
    public static boolean hasPendingRequest() {
        return mData != null;
    }

    public static void executeRemoteRequest() {
        if (mData == null) {
            return;
        }

        // Foreground state is read once, so every command in one payload takes the same branch
        // even if the app changes state mid-loop.
        boolean isForeground = AppBase.getInstance().isForeground();

        try {
            // Credentials are read before the loop so that they apply to every command in the
            // payload, whatever order the keys come in.
            String user = mData.keySet().contains(AUTH_USER_DEFAULT) ? mData.get(AUTH_USER_DEFAULT) : "";
            String password = mData.keySet().contains(AUTH_PASSWORD_DEFAULT) ? mData.get(AUTH_PASSWORD_DEFAULT) : "";

            // Each matching key runs its own block, so one payload can trigger several commands.
            // The order follows the map's key set and should not be relied on. Example:
            // {run.show_about:"true", run.show_settings:"false"} in the foreground opens only
            // About.
            for (String key : mData.keySet()) {
//              REMOTE LOGOUT
                if (key.equals(CMD_REMOTE_LOGOUT) && Boolean.parseBoolean(mData.get(CMD_REMOTE_LOGOUT))) {
                    if (isForeground) {
                        runLogout();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_logout));
                    }
                }

//              REMOTE LOGCAT SEND
                if (key.equals(CMD_SENDLOGCAT) && Boolean.parseBoolean(mData.get(CMD_SENDLOGCAT))) {
                    if (isForeground) {
                        runLogcatSend(user, password);
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_send_logcat));
                    }
                }

//              REMOTE DATABASE SEND
                if (key.equals(CMD_SENDDATABASE) && Boolean.parseBoolean(mData.get(CMD_SENDDATABASE))) {
                    if (isForeground) {
                        runDatabaseSend(user, password);
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_send_database));
                    }
                }

//              REMOTE NETWORK CHECKING
                if (key.equals(CMD_NETWORKCHECK) && Boolean.parseBoolean(mData.get(CMD_NETWORKCHECK))) {
                    if (isForeground) {
                        runNetworkChecking();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_networkchecking));
                    }
                }

//              REMOTE SHOW ABOUT
                if (key.equals(CMD_SHOWABOUT) && Boolean.parseBoolean(mData.get(CMD_SHOWABOUT))) {
                    if (isForeground) {
                        runAbout();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_open_about));
                    }
                }

//              REMOTE SHOW SETTINGS
                if (key.equals(CMD_SHOWSETTINGS) && Boolean.parseBoolean(mData.get(CMD_SHOWSETTINGS))) {
                    if (isForeground) {
                        runSettings();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_open_settings));
                    }
                }

//              REMOTE LOGIN
                if (key.equals(CMD_REMOTE_LOGIN) && Boolean.parseBoolean(mData.get(CMD_REMOTE_LOGIN))) {
                    if (isForeground) {
                        runRemoteLogin(user, password);
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_remotelogin));
                    }
                }

//              REMOTE SCREENSHOT
                if (key.equals(CMD_TAKESCREENSHOT) && Boolean.parseBoolean(mData.get(CMD_TAKESCREENSHOT))) {
                    if (isForeground) {
                        runScreenshot();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_screenshot));
                    }
                }

//              REMOTE RESET
                if (key.equals(CMD_RESET) && Boolean.parseBoolean(mData.get(CMD_RESET))) {
                    if (isForeground) {
                        runReset();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_reset));
                    }
                }

//              REMOTE RESET FACTORY
                if (key.equals(CMD_APPFACTORYRESET) && Boolean.parseBoolean(mData.get(CMD_APPFACTORYRESET))) {
                    if (isForeground) {
                        runAppFactoryReset();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_appfactoryreset));
                    }
                }

//              REMOTE NOTIFICATION
                if (key.equals(CMD_APPNOTIFICATION)) {
                    // Runs in both states, using the payload's "title" and "message" keys;
                    // createNotification drops it when either is missing or empty.
                    createNotification(mData.get("title"),mData.get("message"));
                }

//              REMOTE SYNC DATA
                if (key.equals(CMD_USERDATASYNC) && Boolean.parseBoolean(mData.get(CMD_USERDATASYNC))) {
                    if (isForeground) {
                        runUserDataSync();
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_run_userdatasync));
                    }
                }

//              REMOTE SET TIMEOUT
                if (key.equals(CMD_SETTINGS_SET_TIMEOUT)) {
                    if (isForeground) {
                        // A non-numeric value makes parseInt throw. The outer catch then stops the
                        // loop, so the remaining keys, notifyFirebase and the clearing of mData
                        // are all skipped.
                        runSetTimeout(Integer.parseInt(mData.get(CMD_SETTINGS_SET_TIMEOUT)));
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_settings_settimeout));
                    }
                }
//              REMOTE SET ENABLE CAMERA
                if (key.equals(CMD_SETTINGS_SET_NATIVECAMERA)) {
                    if (isForeground) {
                        runSetEnableNativeCamera(Boolean.parseBoolean(mData.get(CMD_SETTINGS_SET_NATIVECAMERA)));
                    } else {
                        createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_settings_setcamera));
                    }
                }
//              REMOTE FORCE FULLSYNC
                if (key.equals(CMD_SETTINGS_FORCEFULLSYNC) && Boolean.parseBoolean(mData.get(CMD_SETTINGS_FORCEFULLSYNC))) {
                    // This command and the transaction-block one run even in the background, and
                    // they also post a notification.
                    createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_settings_setfullsync));
                    runForceFullSync();
                }
//              REMOTE SET TRANSACTION BLOCK SIZE
                if (key.equals(CMD_SETTINGS_SET_TRANSACTION_BLOCK)) {
                    // Parsing comes before the notification, so a bad value posts nothing and ends
                    // the pass through the outer catch.
                    int maxBlocks = Integer.parseInt(mData.get(CMD_SETTINGS_SET_TRANSACTION_BLOCK));
                    createNotification(AppBase.getInstance().getString(R.string.remotesupport_notification_settings_settransactionblock));

                    runSetMaxBlocksForRemoteUpdating(maxBlocks);
                }
            }

            // Reported after every complete pass, including background passes where commands only
            // posted notifications. The same payload is reported again when it later runs in the
            // foreground.
            notifyFirebase(mData);

            // Only a foreground pass consumes the payload. In the background mData is kept so the
            // commands can run on a later call.
            if (isForeground) {
                mData = null;
                AppNotification.getInstance().cancelNotification(mNotifId);
            }

        } catch (Exception ex) {
            QLog.e(FirebaseRemoteAssistService.class, ex);
        }
    }

    /**
     * Copies the payload into a new map next to an "EXECUTED" marker. Because putAll runs last, a
     * payload key named "remote_assist" would replace the marker.
     */
    private static void notifyFirebase(Map<String, String> data) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("remote_assist", "EXECUTED");
        values.putAll(data);

        FirebaseHelper.CloudFirestore.pushAppInfo(values);
    }

    private static void runScreenshot() {
        // Uses the last activity registered with AppBase; when there is none, nothing is captured
        // or uploaded.
        final Activity activity = AppBase.getInstance().getLastRegisteredActivity();

        if (activity != null) {
            // View access must happen on the UI thread, and this method can be reached from the
            // messaging callback, which runs on a worker thread, so the capture is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View root = activity.findViewById(android.R.id.content).getRootView();

                    if (root != null) {
                        Bitmap bitmap = BitmapUtils.create(activity, root);

                        if (bitmap != null) {
                            UUID uuid = UUID.randomUUID();

                            if (uuid != null) {
                                // A random UUID gives each screenshot its own file name, so
                                // uploads do not overwrite each other.
                                String fileName = uuid.toString() + ".jpg";

                                FirebaseHelper.Storage.pushImage(fileName, bitmap);
                                FirebaseHelper.Analytics.logRemoteSupportEvent(FirebaseHelper.Analytics.EVENT_REMOTE_SUPPORT_SCREENSHOT);
                            }
                        }
                    }
                }
            });
        }
    }

    private static void runLogout() {
        // The session ends before the login screen opens. CLEAR_TOP drops activities above an
        // existing login instance, and NEW_TASK is required to start an activity from the
        // application context.
        UserSession.signOut();

        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivityLogin.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        AppBase.getInstance().startActivity(i);
        FirebaseHelper.Analytics.logRemoteSupportEvent(FirebaseHelper.Analytics.EVENT_REMOTE_SUPPORT_LOGOUT);
    }

    private static void runLogcatSend(String user, String password) {
        // The logcat capture is created before Settings opens. The extras give Settings the
        // credentials and the "request.locat" flag that asks for the send.
        LogcatHelper.create();

        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivitySettings.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("user", user);
        i.putExtra("password", password);
        i.putExtra("request.locat", true);

        AppBase.getInstance().startActivity(i);
        FirebaseHelper.Analytics.logRemoteSupportEvent(FirebaseHelper.Analytics.EVENT_REMOTE_SUPPORT_LOGCAT);
    }

    private static void runDatabaseSend(String user, String password) {
        // Same route as the logcat command, but the "request.database" extra marks which upload
        // Settings should perform.
        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivitySettings.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("user", user);
        i.putExtra("password", password);
        i.putExtra("request.database", true);

        AppBase.getInstance().startActivity(i);
        FirebaseHelper.Analytics.logRemoteSupportEvent(FirebaseHelper.Analytics.EVENT_REMOTE_SUPPORT_DATABASE);
    }

    private static void runNetworkChecking() {
        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivityDiagnosticoRede.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppBase.getInstance().startActivity(i);
        FirebaseHelper.Analytics.logRemoteSupportEvent(FirebaseHelper.Analytics.EVENT_REMOTE_SUPPORT_NETWORK_CHECKING);
    }

    private static void runSettings() {
        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivitySettings.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppBase.getInstance().startActivity(i);
    }

    private static void runReset() {
        // The false argument is passed as it stands to AppBase's restart.
        AppBase.getInstance().restartApp(false);
    }

    private static void runAbout() {
        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivityAbout.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppBase.getInstance().startActivity(i);
    }

    private static void runRemoteLogin(String user, String password) {
        Intent i = new Intent(AppBase.getInstance().getApplicationContext(), ActivityLogin.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("login.user", user);
        i.putExtra("login.password", password);
        i.putExtra("login.remote_login", true);

        AppBase.getInstance().startActivity(i);
        FirebaseHelper.Analytics.logRemoteSupportEvent(FirebaseHelper.Analytics.EVENT_REMOTE_SUPPORT_LOGIN);
    }

    private static void runAppFactoryReset() {
        // Delegates entirely to the Settings screen's static factory-reset routine.
        ActivitySettings.startAppFactoryReset();
    }

    private static void runUserDataSync() {
        // The sync starts after a 100 ms delay; if AppServices has no user-data service, the
        // command does nothing.
        UserDataSyncService service = AppServices.getInstance().getUserDataService();
        if (service != null) {
            service.startDelayed(100);
        }
    }

    private static void runSetTimeout(int timeout) {
        // Stored as a string under the network-timeout preference key, so "30" arrives as 30 and
        // is written back as "30".
        String value = Integer.toString(timeout);
        AppPreferences.setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_network_timeout_key), value);
    }

    private static void runSetEnableNativeCamera(boolean enabled) {
        AppPreferences.setPreferenceAsBoolean(AppBase.getInstance().getString(R.string.settings_camera_native_key), enabled);
    }

    private static void runForceFullSync() {
        // Marks the database as changed and resets the system sync's finished flag and
        // last-success time to 0, so the next sync is not treated as already done.
        ORMHelper.setWasDatabaseChanged(true);

        Configuracoes.findByKey("services.SystemDataSyncService.processfinished").setBoolean(false);
        Configuracoes.findByKey("services.SystemDataSyncService.lastSuccessfullSync").setLong(0L);
    }

    private static void runSetMaxBlocksForRemoteUpdating(int maxBlocks) {
        String value = Integer.toString(maxBlocks);
        AppPreferences.setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_key), value);
    }

    /**
     * Uses the remote-support title resource, so callers pass only the message text.
     */
    private static void createNotification(String message) {
        createNotification(AppBase.getInstance().getString(R.string.remotesupport_message_title), message);
    }

    private static void createNotification(String title, String message) {
        // Both title and message must be non-empty; otherwise nothing is posted and mNotifId keeps
        // its old value.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
            // Tapping opens the main screen when a user is logged in and the login screen
            // otherwise. The choice is made when the notification is posted, not when it is
            // tapped.
            Intent i = UserSession.hasUserLogged() ? new Intent(AppBase.getInstance(), ActivityMain.class) :
                    new Intent(AppBase.getInstance(), ActivityLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A fresh id for each notification, so several posted in one pass do not replace each
            // other.
            mNotifId = AppNotification.getInstance().getUniqueId();
            AppNotification.getInstance().showSimpleNotification(mNotifId, AppBase.getInstance(), R.drawable.ic_build_white_24dp, i, title, message);
        }
    }
}
