/*
 * Shows a splash screen and then sends the user on to the next screen. On each start it first asks
 * the Firebase helper for dynamic-link data, and if there is any it opens a separate link screen
 * after a short delay. With no logged user it shows the build version, pulses the logo and, after
 * a timer, opens the login screen; a "crash.id" extra adds a toast when its value is true. With a
 * logged user it either forwards a push notification to its target screen or goes straight to
 * login.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;

import es.dmoral.toasty.Toasty;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity used to display a splash screen.
 */
@SyncDisabled
public class ActivitySplash extends AppCompatActivity {
    /**
     * Delay before the timer in initComponents moves on to login; it is used only when no user is
     * logged in.
     */
    private static final int SPLASH_TIME_MS = 2500;
    // The screens that the app's own notifications open.
    private static final List<String> PUSH_CLASSES = Arrays.asList(ActivityMain.class.getCanonicalName(),
            ActivityIndividualizador.class.getCanonicalName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onStart() {
        super.onStart();

        parseDynamicLink();

        if (!UserSession.hasUserLogged()) {
            initComponents();

            // The extra's presence alone marks a start after a crash, and is always logged; only a
            // true value also shows the toast.
            if (getIntent().hasExtra("crash.id")) {
                QLog.d(ActivitySplash.class, "App crash detected.");

                boolean recovered = getIntent().getBooleanExtra("crash.id", false);
                if (recovered) {
                    Toasty.info(this, getString(R.string.activity_splash_crash_message), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // check if a push intent was sent
            if (getIntent().hasExtra("push.message")) {
                parsePushIntent(getIntent());
                // Posted regardless of what parsePushIntent did, so the splash also closes when
                // the push class is rejected or opening the target fails.
                runOnUiThread(this::finish);
            } else {
                // Passing true reorders an existing login instance to the front instead of
                // stacking a new one.
                goToNextActivity(true);
            }
        }
    }

    /**
     * Firebase dynamic link listener.
     */
    private void parseDynamicLink() {
        FirebaseHelper.DynamicLinks.getDynamicLinkData(this, getIntent(), linkData -> {
            if (linkData != null) {
                // Waits 200 ms, and the inner runOnUiThread makes the start happen on the UI
                // thread whichever thread the callback uses.
                new Handler().postDelayed(() -> runOnUiThread(() -> {
                    Intent intent = new Intent(ActivitySplash.this, ActivityDynamicLink.class);
                    // The activity is started from the application object rather than this
                    // activity, which needs NEW_TASK; all of the splash's extras are copied over.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(getIntent());
                    AppBase.getInstance().startActivity(intent);
                }), 200);
            }
        });
    }

    /**
     * Initialize the screen components
     */
    private void initComponents() {
        showBuildVersion();
        bindLogo();

        Timer timer = new Timer();
        // The Timer fires on its own background thread, which is why goToNextActivity wraps its
        // work in runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                goToNextActivity(false);
            }
        }, SPLASH_TIME_MS);

        AndroidUtils.systemBarLolipop(this);
    }

    /**
     * Go to the next activity and finish this one.
     *
     * @param clearIntent bring an existing instance of the next activity to the front
     */
    private void goToNextActivity(boolean clearIntent) {
        // Callers include the Timer thread, so the activity start and finish are moved onto the UI
        // thread.
        runOnUiThread(() -> {
            Intent intent = new Intent(ActivitySplash.this, ActivityLogin.class);
            if (clearIntent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            startActivity(intent);
            finish();
        });
    }

    /**
     * Parse the intent extras. If intent has push data,  jump to the correct activity.
     *
     * @param intent intent to be parsed
     */
    private void parsePushIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras.containsKey("push.message")) {

            String pushClass = extras.getString("push.class");
            // Only the two listed screens may be opened; any other or missing class name returns
            // without cancelling the notification or starting anything.
            if (!PUSH_CLASSES.contains(pushClass)) {
                return;
            }

            try {
                // close notification tray entry
                int pushId = extras.getInt("push.id");
                // The notification id comes from the extras; Bundle.getInt gives 0 when the key is
                // absent.
                AppNotification.getInstance().cancelNotification(pushId);

                // parse push intent data
                Class clazz = Class.forName(pushClass);
                Intent pushIntent = new Intent(this, clazz);
                // Every push extra is handed on, so the target screen receives the same push data.
                pushIntent.putExtras(extras);
                startActivity(pushIntent);

                finish();
            } catch (Exception e) {
                // A class that cannot be loaded or started is only logged; the caller still
                // finishes the splash.
                QLog.e(ActivitySplash.class, e);
            }
        }
    }

    /**
     * Bind the application logo to a fade in/out animation.
     */
    private void bindLogo() {
        final ImageView splash = findViewById(R.id.splash);

        // Fade-in goes from 0.2 to 1.0 over 700 ms and fade-out reverses it, so one pulse lasts
        // 1.4 s.
        final Animation animFadeIn = new AlphaAnimation(0.2f, 1.0f);
        animFadeIn.setDuration(700);

        final Animation animFadeOut = new AlphaAnimation(1.0f, 0.2f);
        animFadeOut.setDuration(700);

        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each animation's end starts the other, so the logo keeps pulsing until the
                // screen closes.
                splash.startAnimation(animFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splash.startAnimation(animFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        splash.startAnimation(animFadeIn);
    }

    /**
     * Display the application version in the bottom of the screen.
     */
    private void showBuildVersion() {
        TextView tvVersion = findViewById(R.id.tv_build);
        // The version is appended directly after the label text, with no separator added here.
        tvVersion.setText(getString(R.string.app_label_version) + AppBase.getInstance().getBuildVersion());
    }
}
