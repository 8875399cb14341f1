package br.com.lorbeno.qualitystorm.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host: starts the app as Android does (the manifest's Application, then the launcher
 * activity), runs the main looper as time passes, follows started activities, and starts the
 * stand-in server on a free loopback port, pointing the app's port setting at it.
 */
public final class AppHost {
    /**
     * The server of the running test, or null when none was started; login uses the null case to
     * skip waiting for reachability.
     */
    private static StandInServer server;
    /**
     * Lifecycle steps (pause, stop, destroy, resume) go through a controller, not the activity, so
     * each screen built here is mapped to its controller; an entry is removed when its screen is
     * destroyed.
     */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> CONTROLLERS =
            new java.util.HashMap<>();

    private AppHost() {
    }

    /** Starts the stand-in server and stores its port in the app's settings, as the settings screen does. */
    public static StandInServer startServer() throws Exception {
        server = new StandInServer();
        // Port 0 asks for any free port; the port actually bound is returned and is the value
        // written to the app's settings.
        int port = server.start(0, StandInServer.DEFAULT_SEED);
        // commit writes synchronously, so the port is stored before any app code reads the
        // setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.settings_port_key), Integer.toString(port))
                .commit();
        return server;
    }

    public static void stopServer() {
        // Does nothing when no server was started, so @After can call it in every test, including
        // tests that never start one.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Launches the launcher activity and returns the screen it leads to (the login screen). */
    public static Activity launch() throws Exception {
        // Frames come only as the clock advances, as on a device; else the splash's endless logo
        // animation would keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
        // Providers are created before the first activity, in the same order as at process start.
        createProviders();
        org.robolectric.android.controller.ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        CONTROLLERS.put(splash.get(), splash);
        // The splash opens the login screen by itself; next waits up to 5 s for that intent and
        // builds the screen.
        return next(splash.get(), 5000);
    }

    /** Creates the manifest's content providers, as Android does when the process starts. */
    public static void createProviders() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Class<? extends android.content.ContentProvider> type =
                    Class.forName(provider.name).asSubclass(android.content.ContentProvider.class);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    /** From the app's start, signs in on the login screen as a user would; returns the screen it opens (ActivityMain). */
    public static Activity login(String user, String password) throws Exception {
        Activity login = launch();
        if (server != null) {
            // as a user waits for the app to find its server before signing in online
            waitUntil(() -> br.com.lorbeno.qualitystorm.application.AppServices.getInstance().getNetworkService() != null
                    && br.com.lorbeno.qualitystorm.application.AppServices.getInstance().getNetworkService().isAppConnectionReachable(), 20000);
        }
        return signIn(login, user, password);
    }

    /** Types the user and password on the login screen and presses its button; returns the screen it opens. */
    public static Activity signIn(Activity login, String user, String password) throws Exception {
        ((android.widget.EditText) login.findViewById(R.id.et_username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_entrar).performClick();
        // Signing in may go through the server, so the wait for the next screen is 30 s; null
        // comes back if no screen opens in that time.
        return next(login, 30000);
    }

    /**
     * While on, System.exit (the end of AppBase.restartApp) throws SecurityException instead of
     * ending the test JVM; turn it off in @After, as surefire ends its fork with System.exit.
     */
    @SuppressWarnings("removal")
    public static void trapExit(boolean on) {
        // checkPermission is overridden empty so that this manager refuses only exit; the
        // inherited check would refuse ordinary operations once a manager is installed. Passing
        // null removes the manager again.
        System.setSecurityManager(on ? new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        } : null);
    }

    /** Runs the main looper for about the given real time, letting the app's threads work. */
    public static void run(long millis) throws InterruptedException {
        // A do-while, so at least one step runs even for 0 or a negative time. Each pass moves the
        // looper clock 50 ms but takes at least 10 ms of real time, so looper time runs ahead:
        // run(100) makes at most about 10 passes, up to 500 ms of looper time.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or the real-time timeout passes. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock and not looper time, because the app's threads and the server
        // run in real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Waits for an activity to be started (by {@code from} or the application) and creates it; null if none. */
    public static Activity next(Activity from, long timeoutMillis) throws Exception {
        // A one-slot array lets the lambda hand out the intent it took, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            // The application is polled first, then from. getNextStartedActivity removes the
            // intent it returns, so an intent with no component is taken and dropped and the wait
            // goes on.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null && from != null) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null && intent.getComponent() != null;
        }, timeoutMillis);
        // Null on timeout, or when the last intent seen had no component.
        if (started[0] == null || started[0].getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start, postCreate, resume and visible, so the
        // returned screen is fully shown.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started[0]).setup();
        CONTROLLERS.put(controller.get(), controller);
        // as Android does, a screen that finished when it opened the next one is paused, stopped and destroyed
        if (from != null && from.isFinishing() && CONTROLLERS.containsKey(from)) {
            CONTROLLERS.remove(from).pause().stop().destroy();
        }
        // A short run lets the new screen's posted work happen before the caller inspects it.
        run(100);
        return controller.get();
    }

    /** As Android does when the screens above (started through next) finish: destroys them and resumes {@code back}. */
    public static void returnTo(Activity back, Activity... finished) throws InterruptedException {
        // Precondition: back was built through launch or next, so its controller is in the map.
        CONTROLLERS.get(back).pause();
        for (Activity a : finished) {
            if (CONTROLLERS.containsKey(a)) {
                CONTROLLERS.remove(a).pause().stop().destroy();
            }
        }
        CONTROLLERS.get(back).resume();
        run(100);
    }

    /** Saves a picture of the activity's window under target/screens. */
    public static File shot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because a window not yet laid out has zero size
        // and createBitmap rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The path is relative to the working directory of the test run; mkdirs does nothing when
        // the folder already exists.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
