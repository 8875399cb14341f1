/*
 * Application subclass that starts the app's background pieces and tracks which activity is in
 * front. The constructor publishes the instance through getInstance() before onCreate runs, and
 * the other classes in this package reach Android services through it. onCreate sets the language
 * first, then starts services, the crash handler, the notification channel and the Firebase and
 * Clarity helpers, and last registers the lifecycle callbacks. Those callbacks keep a
 * visible-activity counter and the last started or resumed activity, which isForeground() and
 * isSyncDisabled() read. Uncaught exceptions are logged, a logcat dump is written, and
 * restartApp() brings the app back through the splash screen.
 */
package br.com.lorbeno.qualitystorm.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.firebase.FirebaseRemoteAssistService;
import br.com.lorbeno.qualitystorm.helpers.ClarityHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;
import br.com.lorbeno.qualitystorm.io.events.ConnectivityBroadcastReceiver;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.view.ActivityReset;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppBase extends MultiDexApplication {

    /**
     * Package prefix that isSyncDisabled compares against the front activity's class name to tell
     * the app's own screens from screens supplied by libraries.
     */
    public static final String NAMESPACE_QUALITYSTORM = "br.com.lorbeno";
    public static final String FLAVOR_QUALITYSTORMAPP = NAMESPACE_QUALITYSTORM + ".qualitystormapp";

    public static final String LOCALE_ENGLISH = "en";
    public static final String LOCALE_PORTUGUESE = "pt";

    //BroadcastReceivers
    private ConnectivityBroadcastReceiver mNetworkReceiver;
    /**
     * Intent extra key under which restartApp passes its boolean argument to ActivitySplash.
     */
    public static final String CRASH_ID = "crash.id";

    /**
     * Assigned in the constructor, so it is already set while the framework is still building the
     * application, before onCreate. AppNotification and restartApp read it through getInstance().
     */
    private static AppBase mInstance;
    private Date datetime;


    //Metodo para retornar a instancia desta classe [Singleton Pattern]
    public static AppBase getInstance() {
        return mInstance;
    }

    public AppBase() {
        super();
        mInstance = this;
    }

    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so a value above zero means at
     * least one activity has been started and not yet stopped.
     */
    private volatile int mVisibleActivitiesCounter;
    public boolean isForeground() {
        return mVisibleActivitiesCounter > 0;
    }

    /**
     * Set on both start and resume, and never cleared on stop or destroy. It therefore still names
     * the last shown activity after the app has gone to the background.
     */
    public Activity mLastRegisteredActivity;

    public Activity getLastRegisteredActivity() {
        return mLastRegisteredActivity;
    }

    /** Lifecycle for the application */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
            // Counted on start rather than on create, because the stop callback is where the count
            // goes back down.
            mVisibleActivitiesCounter++;
            QLog.d(activity.getClass().getName(), "Created");
            mLastRegisteredActivity = activity;
        }
        @Override
        public void onActivityResumed(Activity activity) {
            QLog.d(activity.getClass().getName(), "Visible - Resumed");
            mLastRegisteredActivity = activity;
            // A remote-assist request queued while no activity was in front runs as soon as any
            // activity resumes.
            if (FirebaseRemoteAssistService.hasPendingRequest()) {
                FirebaseRemoteAssistService.executeRemoteRequest();
            }
        }
        @Override
        public void onActivityPaused(Activity activity) {
            QLog.d(activity.getClass().getName(), "Hidden - Paused");
        }
        @Override
        public void onActivityStopped(Activity activity) {
            mVisibleActivitiesCounter--;
            QLog.d(activity.getClass().getName(), "Stopped");
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Usado para identificar quando deve haver sincronizacao a partir de um ponto no app.
     * Este problema é identificado apenas nas telas que são declaradas como serviços de background. Então a sincronizacao
     * será permitida ou negada, dependendo se a classe respectiva da Activity estiver anotada com @SyncDisabled
     */
    public boolean isSyncDisabled() {

        // With no activity started yet, none of the checks below apply and the method returns
        // false.
        if (mLastRegisteredActivity != null) {
            String namespace = mLastRegisteredActivity.getClass().getName();

            // A class whose name does not begin with "br.com.lorbeno", such as a screen opened
            // from a library, always denies sync.
            if (!namespace.startsWith(NAMESPACE_QUALITYSTORM)) {
                QLog.d(AppBase.class, namespace + " -> Sync permission DENIED (external library)");
                return true;
            } else {
                // The @SyncDisabled annotation is read from the concrete activity class, so a
                // subclass of an annotated activity has to carry it too in order to be blocked.
                if (mLastRegisteredActivity.getClass().getAnnotation(SyncDisabled.class) != null) {
                    QLog.d(AppBase.class, namespace + " -> Sync permission DENIED");
                    return true;
                } else {
                    QLog.d(AppBase.class, namespace + " -> Sync permission GRANTED");
                }
            }
        }

        // The background case only logs. The result is still false, so sync stays allowed.
        if (!isForeground()) {
            QLog.d(AppBase.class, " -> Sync in background GRANTED");
        }

        return false;
    }

    //Metodo chamado quando o aplicativo é iniciado
    //Aqui são ajustados os servicos autoinicializados do aplicativo
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the other start-up steps so that strings they load, such as the notification
        // channel name and description, come from the chosen locale.
        initLanguage();

        //Init AppServices para iniciar todos os servicos de background
        AppServices.getInstance().init();
        //Init instances (Loggers, Exception Handler ...)
        initComponents();

        //Inicializa o gerenciador de notificação e seus respectivos canais para alertas al usuário
        AppNotification.getInstance().createNotificationChannel();

        //Init FirebaseHelper para tratar as mensagens de push do FCM
        FirebaseHelper.init();

        //Init ClarityHelper para tratar as informacoes do usuario utilizando a plataforma Clarity
        ClarityHelper.init();

        //Registra os listeners de estados sobre as activities no aplicativo
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    //Metodo chamado no encerramento do app
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the receiver registration and the service start made in onCreate and
        // initComponents.
        unregisterReceiver(mNetworkReceiver);
        AppServices.getInstance().finish();
        QLog.d(AppBase.class.getName(), " onTerminate raised");
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext, before onCreate, so that classes kept in secondary dex files
        // can already be loaded when onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QLog.d(AppBase.class.getName(), " onConfigurationChanged raised");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        QLog.d(AppBase.class.getName(), " onLowMemory raised");
    }


    //Instancia inicial ao aplicativo - configura loggers e captura de informacoes de crash
    private void initComponents() {
        //Register uncaughtException handler - on crash, it will restart the application
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Runs on the crashing thread. It logs the message, dumps logcat to a file, then calls
            // restartApp(true), which ends the process with System.exit.
            public void uncaughtException(Thread thread, Throwable e) {
                //Recupera qualquer crash que houver para ser listado no log
                if (e != null) {
                    QLog.e(AppBase.class, new Exception(e.getMessage()));
                }

                QLog.d(AppBase.class, "Dumping system logs into logcat file...");
                // The dump is judged only by whether the returned file exists. No exception from
                // the dump is caught here.
                File logfile = LogcatHelper.create();
                if (logfile.exists()) {
                    QLog.d(AppBase.class, "Dump wrote in: " + logfile.getAbsolutePath());
                } else {
                    QLog.d(AppBase.class, "Failure generating logcat dump file...");
                }

                //Reinicia o aplicativo fazendo um relaunch do Splash com modo de reinicializacao ativado
                restartApp(true);
            }
        });

        //Registra o receiver que tratara eventos sobre conectividade com o aparelho
        mNetworkReceiver = new ConnectivityBroadcastReceiver();
        // The Handler binds to the thread running onCreate, the main thread, and registration
        // waits 500 ms after start-up.
        new Handler().postDelayed(() -> registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)), 500);
    }

    public String getBuildVersion() {
        // Stays "" when the package lookup fails.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public String getPackageName() {
        //Alguns devices retornam null ou até mesmo uma exception dependendo do momento da chamada. O try evita que retorne exception
        try {
            return super.getPackageName();
        } catch (Exception e) {
            QLog.e(AppBase.class, e);
            // Returns "-" when the lookup fails. getBuildVersion would then pass "-" to
            // getPackageInfo, get NameNotFoundException and return an empty version.
            return "-";
        }
    }

    /**
     * Starts at 0, so the first call of doExitApp always shows the toast.
     */
    private long exitTime = 0;

    public boolean doExitApp() {
        // Two-press exit. A press at 10 000 ms stores that time and returns false; a second press
        // at 11 500 ms is 1 500 ms later, within 2 000, so it returns true. A press at 12 500 ms
        // instead would show the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toasty.info(this, getString(R.string.app_press_again_exit), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    public void setLastSyncDatetime(Context activity) {
        // Uses whatever context is passed, which resolves to the app's default preferences file.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = prefs.edit();
        String lastSyncKey = LabelHelper.getLabel(R.string.settings_configuration_last_sync_key);
        // When datetime is null the formatted value is null, and putString with null removes the
        // key instead of storing text.
        editor.putString(lastSyncKey, datetimeDateToStr(datetime));
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // method returns.
        editor.commit();
    }

    public void resetLastSyncDatetime(Context activity) {
        // Clearing the field makes setLastSyncDatetime remove the stored last-sync key.
        datetime = null;
        setLastSyncDatetime(activity);
    }

    private String datetimeDateToStr(Date date) {
        // A null date passes through as null. A formatting failure also yields null after the
        // stack trace is printed.
        if (date == null) {
            return null;
        }
        SimpleDateFormat updated_at_sdf = getUpdatedAtSdf();
        String dateStr = null;
        try {
            dateStr = updated_at_sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateStr;
    }
    private SimpleDateFormat getUpdatedAtSdf() {
        // A new formatter on each call means no formatter state is shared between threads. It uses
        // the device's default locale, e.g. 2024-03-05 14:07:09 style output.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }


    public void restartApp(boolean shouldOpenSplash) {
        Intent mStartActivity;
        int mPendingIntentId;
        PendingIntent mPendingIntent;
        AlarmManager mgr;

        // ActivityReset is opened in a new task first, before the process is killed.
        final Intent resetIntent = new Intent(getBaseContext(), ActivityReset.class);
        resetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(resetIntent);

        mStartActivity = new Intent(getInstance(), ActivitySplash.class);
        // The boolean travels under CRASH_ID so the splash can tell a crash restart from a normal
        // launch.
        mStartActivity.putExtra(CRASH_ID, shouldOpenSplash);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mPendingIntentId = 0;
        // Fixed request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once,
        // and a later restart builds a fresh one.
        mPendingIntent = PendingIntent.getActivity(getInstance().getBaseContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);

        try {
            mgr = (AlarmManager) getInstance().getSystemService(Context.ALARM_SERVICE);
            // The alarm is held by the system and fires 100 ms after now on the wall clock, which
            // is after this process has exited. An RTC alarm does not wake a sleeping device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        } catch (Exception e) {
            QLog.e(AppBase.class, e);
        }

        // Must come after the alarm is set. Exit code 1 ends the process at once, without the
        // normal activity teardown.
        System.exit(1);
    }

    public void setLocale(String lang) {
        try {
            final Resources resources = getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final Configuration config = resources.getConfiguration();
            // The tag is lowercased first, so "EN" becomes "en". updateConfiguration changes the
            // application's Resources, so only resources looked up afterwards use the new locale.
            config.setLocale(new Locale(lang.toLowerCase()));
            resources.updateConfiguration(config, metrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initLanguage() {
        if (EmpresaHelper.getLang() != null) {
            // Value 2 selects English and any other non-null value selects Portuguese. Null keeps
            // the device locale.
            if (EmpresaHelper.getLang() == 2) {
                setLocale(LOCALE_ENGLISH);
            } else {
                setLocale(LOCALE_PORTUGUESE);
            }
        }
    }

}
