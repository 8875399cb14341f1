/*
 * Wraps Firebase services behind static helpers: device tokens, remote configuration, dynamic
 * links, analytics, crash reporting, uploads to Storage and a per-device status document in
 * Firestore. init starts two asynchronous token requests. When the messaging token arrives it is
 * kept in the shared static mToken and persisted in the "app.uid" configuration row, and each
 * successful callback starts RemoteConfig.init, which copies timeout values into AppPreferences.
 * The key from getBaseUrlAndUserId is the analytics and crash user id, the Storage path prefix and
 * the Firestore document id, so every service files data under the same host-plus-user key. The
 * Firestore push does nothing until mToken has been filled by the messaging callback, getToken or
 * setToken.
 */
package br.com.lorbeno.qualitystorm.firebase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.DeviceUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseHelper {
    private static final Logger log = LoggerFactory.getLogger(FirebaseHelper.class);

    /**
     * Messaging token read by getToken and the Firestore push; it stays null until the messaging
     * callback, getToken or setToken assigns it.
     */
    private static String mToken;

    /**
     * The two requests finish asynchronously in no fixed order, so RemoteConfig.init can run
     * twice; each run simply reapplies the settings and the defaults.
     */
    public static void init() {
        // getToken(true) forces a fresh installation auth token; its result is not stored, and
        // success only triggers the remote config setup.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                QLog.d(FirebaseHelper.class, "Firebase token=" + mToken);
                RemoteConfig.init();
            } else
                QLog.e(FirebaseHelper.class, task.getException());
        });

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                mToken = task.getResult();

                // Only a non-empty token overwrites the persisted "app.uid" value, so an empty
                // result leaves the last stored token for getToken to fall back on.
                if (!TextUtils.isEmpty(mToken)) {
                    // The result of findByKey is used without a check, so the "app.uid"
                    // configuration row must already exist when init runs.
                    Configuracoes uid = Configuracoes.findByKey("app.uid");
                    uid.setValor(mToken);
                    uid.update();
                }

                QLog.d(FirebaseHelper.class, "Firebase token=" + mToken);
                RemoteConfig.init();
            } else
                QLog.e(FirebaseHelper.class, task.getException());
        });
    }

    /**
     * Joins host and username with an underscore, e.g. host "hostA" and user "user1" give
     * "hostA_user1"; with no host or no logged user it returns "-", so data from every such device
     * shares the "-" key.
     */
    public static String getBaseUrlAndUserId() {
        String baseUrl = AppPreferences.getHost();
        User user = UserSession.getLoggedUser();

        if (!TextUtils.isEmpty(baseUrl) && user != null) {
            return String.format("%s_%s", baseUrl, user.getUsuario());
        }

        return "-";
    }

    /**
     * Falls back to the persisted "app.uid" value when the in-memory token is null or empty and
     * caches it; the result is whatever was stored, possibly empty.
     */
    public static String getToken() {
        if (TextUtils.isEmpty(mToken))
            mToken = Configuracoes.findByKey("app.uid").getValor();

        return mToken;
    }

    /**
     * Changes the token seen by later pushAppInfo calls but does not update the persisted
     * "app.uid" value.
     */
    public static void setToken(String token) {
        mToken = token;
    }

    /**
     * Reads two timeout parameters from Firebase Remote Config and copies them into
     * AppPreferences, both when defaults are first set and after each fetch.
     */
    public static class RemoteConfig {
        private static FirebaseRemoteConfig getInstance() {
            FirebaseRemoteConfig.getInstance();
            return FirebaseRemoteConfig.getInstance();
        }

        /**
         * Sets a fetch interval of 6 hours (21600 s) and the XML defaults, then applies parameters
         * once the defaults are set. It does not fetch; fetchAndActivate does that. updateParameters
         * waits for the defaults call to complete.
         */
        public static void init() {
            try{
                // Remote config
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(6)) // 6 hours
                        .build();

                log.info("RemoteConfig. FetchInterval=" + configSettings.getMinimumFetchIntervalInSeconds());

                // The settings call is not awaited; the defaults call is issued right after it.
                getInstance().setConfigSettingsAsync(configSettings);
                // Call update parameter after the defaults are applied
                getInstance().setDefaultsAsync(R.xml.firebase_remote_config)
                        .addOnCompleteListener(task -> updateParameters());
            }catch (Exception e){
                // Exceptions raised while building settings or registering the calls are logged
                // rather than rethrown, so the token callbacks in init are not interrupted.
                QLog.e(FirebaseHelper.class, e);
            }
        }

        /**
         * The fetch honours the 6-hour minimum interval set in init. updateParameters runs whether
         * or not the fetch succeeded, so after a failure the currently active or default values
         * are applied again.
         */
        public static void fetchAndActivate() {
            getInstance().fetchAndActivate()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // True means newly fetched values were activated; false means the
                            // active values were already current.
                            boolean updated = task.getResult();
                            if (updated)
                                log.info("RemoteConfig. Updated=" + updated);
                        }

                        updateParameters();
                    });
        }

        /**
         * getDouble yields the active value, else the XML default, else 0. The cast to int
         * truncates, e.g. 30.9 becomes 30.
         */
        private static void updateParameters() {
            double networkConnectionTimeout = getInstance().getDouble("timeout_connection");
            AppPreferences.setConnectionTimeout((int) networkConnectionTimeout);
            log.info("RemoteConfig. TIMEOUT_CONNECTION=" + networkConnectionTimeout);

            double networkCommunicationTimeout = getInstance().getDouble("timeout_communication");
            // This value is what pushAppInfo later reports as settings_network_timeout.
            AppPreferences.setNetworkTimeout((int) networkCommunicationTimeout);
            log.info("RemoteConfig. TIMEOUT_COMMUNICATION=" + networkCommunicationTimeout);
        }
    }

    /**
     * Thin access to Firebase Dynamic Links for resolving a deep link carried by an incoming
     * intent.
     */
    public static class DynamicLinks {
        public static FirebaseDynamicLinks getInstance() {
            return FirebaseDynamicLinks.getInstance();
        }

        /**
         * The callback receives the Uri only when the intent resolves to data with a link; an
         * intent without a dynamic link produces no callback at all, while a failure delivers
         * null. Both listeners are scoped to the activity, so they are removed when the activity
         * stops.
         */
        public static void getDynamicLinkData(AppCompatActivity activity, Intent intent, DataLinkCallback callback) {
            FirebaseDynamicLinks firebaseDynamicLinks = getInstance();
            if (firebaseDynamicLinks != null) {
                firebaseDynamicLinks.getDynamicLink(intent)
                        .addOnSuccessListener(activity, pendingDynamicLinkData -> {
                            if (pendingDynamicLinkData != null) {
                                Uri uri = pendingDynamicLinkData.getLink();
                                if (callback != null && uri != null)
                                    callback.onLinkReceived(uri);
                            }
                        })
                        .addOnFailureListener(activity, e -> {
                            if (callback != null)
                                callback.onLinkReceived(null);

                            QLog.e(DynamicLinks.class, e);
                        });
            }
        }

        /**
         * Receives the resolved deep link, or null when resolving failed.
         */
        public interface DataLinkCallback {
            void onLinkReceived(Uri uri);
        }
    }

    /**
     * Logs Firebase Analytics events and user properties; each helper checks the instance for null
     * and skips logging when it is absent.
     */
    public static class Analytics {
        private static FirebaseAnalytics getInstance() {
            return FirebaseAnalytics.getInstance(AppBase.getInstance());
        }

        /**
         * Event names and parameter values shared with callers; they are public, non-final fields,
         * so any code can reassign them.
         */
        public static String EVENT_API_REST_CALL = "api_rest_call";
        public static String PARAM_HTTP_GET = "GET";
        public static String PARAM_HTTP_POST = "POST";

        public static String EVENT_TESTE_CREATE = "teste_create";
        public static String EVENT_TESTE_INPUT_SOURCE = "teste_input_source";
        public static String EVENT_TESTE_PICTURE_TAKEN = "teste_picture_taken";
        public static String EVENT_TESTE_SET_STATUS = "teste_set_status";


        public static String EVENT_REMOTE_SUPPORT_LOGIN = "rsup_login";
        public static String EVENT_REMOTE_SUPPORT_LOGOUT = "rsup_logout";
        public static String EVENT_REMOTE_SUPPORT_SCREENSHOT = "rsup_screenshot";
        public static String EVENT_REMOTE_SUPPORT_DATABASE = "rsup_screenshot";
        public static String EVENT_REMOTE_SUPPORT_LOGCAT = "rsup_logcat";
        public static String EVENT_REMOTE_SUPPORT_NETWORK_CHECKING = "rsup_networkchecking";

        public static String EVENT_ADDONS_INPUT_SOURCE = "addons_input_source";

        /**
         * value.toString() is called unconditionally, so a null value throws NullPointerException;
         * callers must pass a non-null value.
         */
        public static void setUserProperty(String property, Object value) {
            if (getInstance() != null)
                getInstance().setUserProperty(property, value.toString());
        }

        public static void logEvent(String event, Bundle params) {
            FirebaseAnalytics analytics = getInstance();
            if (analytics != null)
                analytics.logEvent(event, params);
        }

        /**
         * Positional values become keys "arg0", "arg1" and so on, e.g.
         * logEvent(EVENT_TESTE_INPUT_SOURCE, "camera") logs arg0="camera"; with no values an empty
         * bundle is sent.
         */
        public static void logEvent(String event, String... params) {
            FirebaseAnalytics analytics = getInstance();

            if (analytics != null) {
                Bundle bundle = new Bundle();
                for (int i = 0; i < params.length; i++)
                    bundle.putString("arg" + i, params[i]);

                analytics.logEvent(event, bundle);
            }
        }

        /**
         * Meant to follow a login: it sets the analytics user id and also logs the standard LOGIN
         * event with method "default". With no host or no user the id becomes "-".
         */
        public static void setUserId() {
            FirebaseAnalytics analytics = getInstance();
            if (analytics != null) {
                String userId = getBaseUrlAndUserId();

                // UserId
                analytics.setUserId(userId);

                // Login
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "default");
                bundle.putString("user_id", userId);
                analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            }
        }

        /**
         * Logs the event with no parameters by passing a null bundle.
         */
        public static void logRemoteSupportEvent(String eventName) {
            FirebaseAnalytics analytics = getInstance();
            if (analytics != null)
                analytics.logEvent(eventName, null);
        }

        /**
         * The status code is sent as text, e.g. 404 becomes "404". Any exception is caught and
         * logged so that analytics never disturbs the calling REST code.
         */
        public static void logApiRestCall(String HTTPMethod, String URI, int statusCode) {
            try {
                FirebaseAnalytics analytics = getInstance();

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("http_resource", URI);
                    bundle.putString("http_method", HTTPMethod);
                    bundle.putString("http_code", Integer.toString(statusCode));

                    analytics.logEvent(EVENT_API_REST_CALL, bundle);
                }
            } catch (Exception e) {
                QLog.e(FirebaseHelper.class, e);
            }
        }

        /**
         * getFieldTimestamp and getStatus are dereferenced, so both must be non-null; null updated
         * or deleted dates are sent as empty strings.
         */
        public static void logTesteCreate(Teste teste) {
            FirebaseAnalytics analytics = getInstance();

            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("teste_fieldtimestamp", teste.getFieldTimestamp().toString());
                bundle.putString("teste_created_at", teste.getCreatedAt());
                bundle.putString("teste_updated_at", teste.getUpdatedAt() != null ? teste.getUpdatedAt() : "");
                bundle.putString("teste_deleted_at", teste.getDeletedAt() != null ? teste.getDeletedAt() : "");
                bundle.putString("status", teste.getStatus().toString());

                analytics.logEvent(EVENT_TESTE_CREATE, bundle);
            }
        }

        /**
         * Builds the same bundle as logTesteCreate and differs only in the event name, so changes
         * to one should be mirrored in the other.
         */
        public static void logTesteSetStatus(Teste teste) {
            FirebaseAnalytics analytics = getInstance();

            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("teste_fieldtimestamp", teste.getFieldTimestamp().toString());
                bundle.putString("teste_created_at", teste.getCreatedAt());
                bundle.putString("teste_updated_at", teste.getUpdatedAt() != null ? teste.getUpdatedAt() : "");
                bundle.putString("teste_deleted_at", teste.getDeletedAt() != null ? teste.getDeletedAt() : "");
                bundle.putString("status", teste.getStatus().toString());

                analytics.logEvent(EVENT_TESTE_SET_STATUS, bundle);
            }
        }

        public static void logTesteAddPictureTaken(Foto foto) {
            FirebaseAnalytics analytics = getInstance();
            if (analytics != null) {
                // A photo with no test reports "0" as the test timestamp instead of failing.
                long mFieldTimestamp = foto.teste() != null ? foto.teste().getFieldTimestamp() : 0L;

                Bundle bundle = new Bundle();
                bundle.putString("teste_fieldtimestamp", Long.toString(mFieldTimestamp));
                bundle.putString("foto_fieldtimestamp", foto.getFieldTimestamp().toString());
                bundle.putString("foto_created_at", foto.getCreatedAt());
                bundle.putString("foto_updated_at", foto.getUpdatedAt() != null ? foto.getUpdatedAt() : "");
                bundle.putString("foto_deleted_at", foto.getDeletedAt() != null ? foto.getDeletedAt() : "");

                analytics.logEvent(EVENT_TESTE_PICTURE_TAKEN, bundle);
            }
        }
    }

    /**
     * Ties crash reports to the same host-plus-user key used by analytics and records handled
     * exceptions.
     */
    public static class Crashlytics {
        private static FirebaseCrashlytics getInstance() {
            return FirebaseCrashlytics.getInstance();
        }

        /**
         * Call after login so crash reports carry the current key; before login the id is "-".
         */
        public static void setUserId() {
            FirebaseCrashlytics crashlytics = getInstance();
            if (crashlytics != null) {
                crashlytics.setUserId(getBaseUrlAndUserId());
            }
        }

        public static void logException(Exception e) {
            FirebaseCrashlytics crashlytics = getInstance();
            if (crashlytics != null) {
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Uploads images and files to Firebase Storage under a folder named by the host-plus-user key.
     */
    public static class Storage {
        private static FirebaseStorage getInstance() {
            return FirebaseStorage.getInstance();
        }

        /**
         * Encodes the bitmap as JPEG at quality 100 and uploads it to "<key>/image/<fileName>",
         * e.g. "hostA_user1/image/p1.jpg". There is no listener; the outcome is only logged. An
         * empty name or null bitmap does nothing.
         */
        public static void pushImage(String fileName, Bitmap bitmap) {
            if (!TextUtils.isEmpty(fileName) && bitmap != null) {
                FirebaseStorage storage = getInstance();
                if (storage != null) {
                    StorageReference storageRef = storage.getReference();
                    StorageReference imageRef = storageRef.child(fileName);

                    String path = String.format("%s/%s/%s", getBaseUrlAndUserId(), "image", fileName);
                    StorageReference remoteFile = storageRef.child(path);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Compression runs on the calling thread and keeps the whole encoded image in
                    // memory before the upload starts.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] data = baos.toByteArray();

                    if (data != null && data.length > 0) {
                        UploadTask uploadTask = remoteFile.putBytes(data);

                        uploadTask.addOnFailureListener(exception -> {
                            QLog.d(FirebaseHelper.class, fileName + ": transmission failed to Firebase Storage");
                        }).addOnSuccessListener(taskSnapshot -> {
                            QLog.d(FirebaseHelper.class, fileName + ": sent successfully to Firebase Storage");
                        });
                    }
                }
            }
        }

        /**
         * The three public file uploads differ only in the folder name: "log", "file" or
         * "database".
         */
        public static void pushLog(File file, PushFileListener listener) {
            if (file != null)
                pushFile(file, "log", listener);
        }

        public static void pushFile(File file, PushFileListener listener) {
            if (file != null)
                pushFile(file, "file", listener);
        }

        public static void pushDatabase(File file, PushFileListener listener) {
            if (file != null)
                pushFile(file, "database", listener);
        }

        /**
         * The backup object itself must be non-null; only its file field is checked.
         */
        public static void pushDatabase(ORMManager.ORMBackupFile file, PushFileListener listener) {
            if (file.file != null)
                pushFile(file.file, "database", listener);
        }

        /**
         * Reads the whole file into memory and uploads it to "<key>/<dir>/<name>". If reading
         * throws or the file is empty, nothing is uploaded and the listener is never called, so
         * callers cannot rely on a callback in every case.
         */
        private static void pushFile(File file, String dir, PushFileListener listener) {
            if (file != null) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                if (storage != null) {
                    StorageReference storageRef = storage.getReference();
                    String fileName = file.getName();
                    StorageReference imageRef = storageRef.child(fileName);

                    // For example, directory "log" and file "app.txt" give
                    // "hostA_user1/log/app.txt".
                    String path = String.format("%s/%s/%s", getBaseUrlAndUserId(), dir, fileName);
                    StorageReference remoteFile = storageRef.child(path);

                    byte[] data = null;

                    try {
                        data = FileUtils.read(file);
                    } catch (IOException e) {
                        QLog.e(FirebaseHelper.class, e);
                    }

                    if (data != null && data.length > 0) {
                        UploadTask uploadTask = remoteFile.putBytes(data);

                        // The listener is optional; a null listener still gets the outcome logged.
                        uploadTask.addOnFailureListener(exception -> {
                            QLog.d(FirebaseHelper.class, fileName + ": transmission failed to Firebase Storage");

                            if(listener != null)
                                listener.onFailure(exception);

                        }).addOnSuccessListener(taskSnapshot -> {
                            QLog.d(FirebaseHelper.class, fileName + ": sent successfully to Firebase Storage");

                            if(listener != null)
                                listener.onSuccess();
                        });
                    }
                }
            }
        }

        /**
         * Receives the outcome of an upload that was actually started.
         */
        public interface PushFileListener {
            void onSuccess();
            void onFailure(Exception e);
        }
    }

    /**
     * Writes one status document per host-plus-user key into the "dispositivos" Firestore
     * collection.
     */
    public static class CloudFirestore {
        private static FirebaseFirestore getInstance() {
            return FirebaseFirestore.getInstance();
        }

        public static void pushAppInfo() {
            pushAppInfo(null);
        }

        /**
         * Does nothing unless host, token and logged user are all present. The token is read
         * straight from mToken, not through getToken, so a token that exists only in "app.uid"
         * counts only once getToken or setToken has loaded it. Exceptions are logged, not
         * rethrown.
         */
        public static void pushAppInfo(HashMap<String, Object> additionalData) {
            try {
                String baseUrl = AppPreferences.getHost();
                User loggedUser = UserSession.getLoggedUser();

                if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(mToken) && loggedUser != null) {
                    FirebaseFirestore db = getInstance();
                    if (db != null)
                        uploadRemoteRecords(db, baseUrl, loggedUser, mToken, additionalData);
                }
            } catch (Exception e) {
                QLog.e(FirebaseHelper.class, e);
            }
        }

        /**
         * The document is built inside the installation-id callback, so the write waits for that
         * id, and if the lookup fails nothing is written.
         */
        private static void uploadRemoteRecords(FirebaseFirestore db, String baseUrl, User loggedUser, String firebaseToken, HashMap<String, Object> additionalProperties) {
            FirebaseInstallations.getInstance().getId().addOnSuccessListener(s -> {
                Map<String, Object> items = new HashMap<>();
                // Timestamp of this push, used as the device's last contact time.
                items.put("ping", DateUtils.nowIsoDateTime());
                items.put("firebase_token", firebaseToken);
                items.put("firebase_id", s);

                items.put("usuario_id", loggedUser.getId());
                items.put("usuario_login", loggedUser.getUsuario());
                items.put("usuario_last_login", loggedUser.getLastLogin());
                items.put("app_version", AppBase.getInstance().getBuildVersion());
                items.put("app_package", AppBase.getInstance().getPackageName());
                items.put("app_logcat_files", Long.toString(LogcatHelper.count()));

                items.put("app_is_in_foreground", AppBase.getInstance().isForeground());
                items.put("device_memory_status", DeviceUtils.getMemoryStatistics().toString());
                // Free internal space is stored as text with an "MB" suffix appended.
                items.put("device_free_disk_space", DeviceUtils.getFreeInternalMemory() + "MB");
                items.put("device_manufacturer", Build.MANUFACTURER);
                items.put("device_model", Build.MODEL);

                items.put("android_os_api", Build.VERSION.SDK_INT);
                items.put("android_os_release", Build.VERSION.RELEASE);

                // Save app properties
                items.put("settings_base_url", baseUrl);
                items.put("settings_network_timeout", AppPreferences.getNetworkTimeout());

                // Additional properties
                if (additionalProperties != null && additionalProperties.size() > 0)
                    items.putAll(additionalProperties);

                CollectionReference col = db.collection("dispositivos");

                // set without merge replaces the whole document, so additional fields from an
                // earlier push disappear unless they are sent again; success and failure are only
                // logged.
                col.document(getBaseUrlAndUserId())
                        .set(items)
                        .addOnSuccessListener(aVoid -> QLog.d(FirebaseHelper.class, "Data was written in firestore=" + items.toString()))
                        .addOnFailureListener(e -> QLog.d(FirebaseHelper.class, "Failure writing data on firestore=" + items.toString()));
            });
        }
    }
}
