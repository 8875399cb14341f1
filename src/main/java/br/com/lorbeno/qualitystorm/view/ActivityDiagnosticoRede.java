/*
 * Runs a seven-step network diagnosis: connectivity, server reachability, server clock, three data
 * downloads and a log upload, each row showing a grey, green or red icon and a timestamp. On
 * resume it makes sure a session token exists, logging in silently with the first stored user that
 * has a password or else prompting; either listener callback then starts the checks. A background
 * thread resets the rows, submits the step methods to the processor engine and hides the progress
 * bar once the engine's wait returns. A keep-logged-in session opened here is signed out in
 * onPause.
 */
package br.com.lorbeno.qualitystorm.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetDatetimeREST;
import br.com.lorbeno.qualitystorm.communication.PostFileREST;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;
import br.com.lorbeno.qualitystorm.helpers.LoginHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetLabels;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetTiposResultados;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetUserAndGroup;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.utils.NetworkUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Screen that drives the diagnosis; the checks start only from onResume or the login listener,
 * never from onCreate.
 */
@SyncDisabled
public class ActivityDiagnosticoRede extends AppCompatActivity {

    /**
     * Created once per onCreate in initComponents and shared by onPause, onBackPressed and the
     * checking thread, so initComponents must run before any of them.
     */
    private ProcessorEngine mProcessorEngine;
    private ProgressBar pgBar;
    private ImageView imStep1;
    private ImageView imStep2;
    private ImageView imStep3;
    private TextView tvStep3RemoteDatetime;
    private ImageView imStep4;
    private ImageView imStep5;
    private ImageView imStep6;
    private ImageView imStep7;
    private TextView tvStep1Description;
    private TextView tvStep2Description;
    private TextView tvStep3Description;
    private TextView tvStep4Description;
    private TextView tvStep5Description;
    private TextView tvStep6Description;
    private TextView tvStep7Description;

    // fields for security validation
    private boolean forceLogout;
    /**
     * Both callbacks start the checks, even a dismissed or failed login, so the steps that need a
     * token still run and then report permission denied on their rows.
     */
    private LoginHelper.LoginAuthenticationListener loginListener = new LoginHelper.LoginAuthenticationListener() {
        @Override
        public void onAuthenticate(boolean isAuthenticated, String userName, String password, OAuthDataRequest token, boolean manterLogado, String encryptedToken) {
            // Only a successful keep-logged-in login marks the session for sign-out; without that
            // flag the session opened by this screen would stay open after leaving it.
            if (manterLogado && UserSession.login(userName, password, encryptedToken)) {
                // the session opened here is closed again in onPause
                forceLogout = true;
            }
            runPeriodicalCheckingAsync();
        }

        @Override
        public void onDismiss() {
            runPeriodicalCheckingAsync();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag_rede);

        initToolbar();
        initComponents();

        AndroidUtils.systemBarLolipop(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on each resume so a flag left from an earlier login cannot sign out a session this
        // resume did not open.
        forceLogout = false;
        // security code of activity
        if (!UserSession.hasToken()) {
            // Only the first user with a stored password is tried for the silent login; with none,
            // the interactive prompt is shown instead.
            List<User> users = User.findByPasswordNotNull();
            if (!ListUtils.isEmpty(users))
                LoginHelper.nonInteractiveLogin(users.get(0).getUsuario(), users.get(0).getPassword(), loginListener);
            else
                LoginHelper.interactiveLogin(this, loginListener);
        } else {
            runPeriodicalCheckingAsync();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels steps still queued or running so their work stops once the screen is no longer
        // in front.
        mProcessorEngine.cancelAllTasks();
        // security code of activity
        if (forceLogout) {
            // Ends the session that the login listener opened, then clears the flag so a second
            // pause does not sign out again.
            UserSession.signOut();
            forceLogout = false;
        }
    }

    private void initComponents() {
        // One engine for the lifetime of the activity; every check run submits its steps to this
        // same instance.
        mProcessorEngine = ProcessorEngine.newSingleThreadPool();

        pgBar = (ProgressBar) findViewById(R.id.pg_bar);

        imStep1 = (ImageView) findViewById(R.id.im_step1);
        imStep2 = (ImageView) findViewById(R.id.im_step2);
        imStep3 = (ImageView) findViewById(R.id.im_step3);
        imStep4 = (ImageView) findViewById(R.id.im_step4);
        imStep5 = (ImageView) findViewById(R.id.im_step5);
        imStep6 = (ImageView) findViewById(R.id.im_step6);
        imStep7 = (ImageView) findViewById(R.id.im_step7);

        tvStep1Description = (TextView) findViewById(R.id.tv_step1_descricao);
        tvStep2Description = (TextView) findViewById(R.id.tv_step2_descricao);
        tvStep3Description = (TextView) findViewById(R.id.tv_step3_descricao);
        tvStep3RemoteDatetime = (TextView) findViewById(R.id.tv_step3_dt_valor);
        tvStep4Description = (TextView) findViewById(R.id.tv_step4_descricao);
        tvStep5Description = (TextView) findViewById(R.id.tv_step5_descricao);
        tvStep6Description = (TextView) findViewById(R.id.tv_step6_descricao);
        tvStep7Description = (TextView) findViewById(R.id.tv_step7_descricao);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was just called with
        // the layout's toolbar.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like the back key, so pending steps are cancelled
        // there too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Cancelling before leaving keeps the queued steps from running after the user has gone
        // back.
        mProcessorEngine.cancelAllTasks();
        super.onBackPressed();
    }


    /**
     * A new thread per call keeps the step work and the wait on the engine off the UI thread;
     * resuming several times starts several such threads.
     */
    private void runPeriodicalCheckingAsync() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runPeriodicalChecking();
            }
        });
        t.start();
    }

    private void runPeriodicalChecking() {
        // Called from a background thread, so the row reset is posted to the UI thread and skipped
        // when the window has no focus.
        if (hasWindowFocus()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgBar.setVisibility(View.VISIBLE);
                    imStep1.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    // Every icon goes to the checking state and every text to "...", so rows from
                    // an earlier run never show stale results.
                    tvStep1Description.setText("...");
                    imStep2.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    tvStep2Description.setText("...");
                    imStep3.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    tvStep3Description.setText("...");
                    tvStep3RemoteDatetime.setText("...");
                    imStep4.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    tvStep4Description.setText("...");
                    imStep5.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    tvStep5Description.setText("...");
                    imStep6.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    tvStep6Description.setText("...");
                    imStep7.setImageDrawable(getDrawableResource(StepStatus.CHECKING));
                    tvStep7Description.setText("...");
                }
            });
        }

        // The seven steps are submitted in this order; each step updates its own row, so the rows
        // fill in as the steps finish.
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step1_isNetworkAvailable();
            }
        });
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step2_isServerReachable();
            }
        });
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step3_getDatetimeREST();
            }
        });
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step4_getLabels();
            }
        });
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step5_getUsers();
            }
        });
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step6_getTiposResultados();
            }
        });
        mProcessorEngine.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return step7_sendLogcat();
            }
        });
        // The progress bar is hidden only after this call returns; the steps' boolean results are
        // not read here.
        mProcessorEngine.waitForBooleanResult();

        if (hasWindowFocus()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean step1_isNetworkAvailable() {
        // The result is captured in a final local because the posted UI update reads it later on
        // the UI thread.
        final boolean result = NetworkUtils.isNetworkAvailable();

        QLog.d(ActivityDiagnosticoRede.class, "step1_isNetworkAvailable=" + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception in the row update is swallowed so a failing view or date format
                // cannot crash the app from a posted runnable.
                try {
                    imStep1.setImageDrawable(getDrawableResource(result ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    tvStep1Description.setText(d);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return result;
    }

    private boolean step2_isServerReachable() {
        boolean result = false;

        // With no network the server is not contacted and the step reports failure at once.
        if (NetworkUtils.isNetworkAvailable()) {
            result = AppServices.getInstance().getNetworkService().tryServerConnection();
        }
        QLog.d(ActivityDiagnosticoRede.class, "step2_isServerReachable=" + result);

        final boolean finalResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imStep2.setImageDrawable(getDrawableResource(finalResult ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    tvStep2Description.setText(d);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return result;
    }

    private boolean step3_getDatetimeREST() {
        // time0 and time1 bracket only the request, so the shown duration excludes logging and UI
        // work.
        final long time0 = System.currentTimeMillis();

        Date remoteDatetime = null;
        if (NetworkUtils.isNetworkAvailable()) {
            // Stays null without network or when the call yields no date; null is what marks this
            // step as failed.
            remoteDatetime = GetDatetimeREST.execute();
        }
        final long time1 = System.currentTimeMillis();
        QLog.d(ActivityDiagnosticoRede.class, "step3_getDatetimeREST=" + remoteDatetime);

        final Date finalRemoteDatetime = remoteDatetime;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imStep3.setImageDrawable(getDrawableResource(finalRemoteDatetime != null ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    // Row text is the local finish time followed by the request duration, for
                    // example "... 1.2s" for a 1234 ms call.
                    tvStep3Description.setText(d + " ... " + getDiffAsString(time0, time1));
                    if (finalRemoteDatetime != null) {
                        String rd = DateUtils.formatToLocaleDateTime(finalRemoteDatetime);
                        tvStep3RemoteDatetime.setText(rd);
                    } else {
                        // A dash replaces the remote time when the server date could not be read.
                        tvStep3RemoteDatetime.setText("-");
                    }
                    // Switches the progress bar out of its indeterminate state once the clock step
                    // has reported.
                    pgBar.setIndeterminate(false);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return finalRemoteDatetime != null;
    }

    private boolean step4_getLabels() {
        final long time0 = System.currentTimeMillis();

        boolean result = false;
        // Without a token the task is not run and the step fails; the row then shows the
        // permission-denied text.
        if (NetworkUtils.isNetworkAvailable() && UserSession.hasToken()) {
            TaskGetLabels t = new TaskGetLabels();

            try {
                // Any exception inside the task is caught, including a null Boolean on
                // unboxing. It is logged and the step counts as a failure.
                result = t.call();
            } catch (Exception e) {
                QLog.e(ActivityDiagnosticoRede.class, e);
            }
        }
        final long time1 = System.currentTimeMillis();
        QLog.d(ActivityDiagnosticoRede.class, "step4_getLabels=" + result);

        final boolean finalResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imStep4.setImageDrawable(getDrawableResource(finalResult ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    String s = d + " ... " + getDiffAsString(time0, time1);
                    // The token is checked again when the row is drawn, so a token lost after the
                    // task ran still shows permission denied instead of the timing.
                    if (!UserSession.hasToken())
                        s = getString(R.string.activity_diagnosticorede_permissiondenied);
                    tvStep4Description.setText(s);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return result;
    }

    private boolean step5_getUsers() {
        final long time0 = System.currentTimeMillis();

        boolean result = false;
        // Same pattern as the labels step: needs network and a token, and any exception from the
        // task is logged and counted as failure.
        if (NetworkUtils.isNetworkAvailable() && UserSession.hasToken()) {
            TaskGetUserAndGroup t = new TaskGetUserAndGroup();

            try {
                result = t.call();
            } catch (Exception e) {
                QLog.e(ActivityDiagnosticoRede.class, e);
            }
        }
        final long time1 = System.currentTimeMillis();
        QLog.d(ActivityDiagnosticoRede.class, "step5_getUsers=" + result);

        final boolean finalResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imStep5.setImageDrawable(getDrawableResource(finalResult ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    String s = d + " ... " + getDiffAsString(time0, time1);
                    // Token checked again at drawing time, as in the labels step.
                    if (!UserSession.hasToken())
                        s = getString(R.string.activity_diagnosticorede_permissiondenied);
                    tvStep5Description.setText(s);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return result;
    }

    private boolean step6_getTiposResultados() {
        final long time0 = System.currentTimeMillis();

        boolean result = false;
        // Same pattern as the labels and users steps: needs network and a token, exceptions are
        // logged and count as failure.
        if (NetworkUtils.isNetworkAvailable() && UserSession.hasToken()) {
            TaskGetTiposResultados t = new TaskGetTiposResultados();

            try {
                result = t.call();
            } catch (Exception e) {
                QLog.e(ActivityDiagnosticoRede.class, e);
            }
        }
        final long time1 = System.currentTimeMillis();
        QLog.d(ActivityDiagnosticoRede.class, "step6_getTiposResultados=" + result);

        final boolean finalResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imStep6.setImageDrawable(getDrawableResource(finalResult ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    String s = d + " ... " + getDiffAsString(time0, time1);
                    // Token checked again at drawing time, as in the labels step.
                    if (!UserSession.hasToken())
                        s = getString(R.string.activity_diagnosticorede_permissiondenied);
                    tvStep6Description.setText(s);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return result;
    }

    private boolean step7_sendLogcat() {
        final long time0 = System.currentTimeMillis();

        boolean result = false;
        if (NetworkUtils.isNetworkAvailable() && UserSession.hasToken()) {
            // A null file from LogcatHelper skips the upload and leaves the step as failed.
            File file = LogcatHelper.create();
            if (file != null) {
                PostFileREST ws = new PostFileREST();
                // Unlike steps 4 to 6 this call sits outside a try block, so an exception from it
                // ends the step before its row is updated.
                result = ws.execute(file);
            }
        }
        final long time1 = System.currentTimeMillis();
        QLog.d(ActivityDiagnosticoRede.class, "step7_sendLogcat=" + result);

        final boolean finalResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imStep7.setImageDrawable(getDrawableResource(finalResult ? StepStatus.SUCCESS : StepStatus.FAILURE));
                    String d = DateUtils.formatToLocaleDateTime(new Date());
                    String s = d + " ... " + getDiffAsString(time0, time1);
                    // Token checked again at drawing time, as in the labels step.
                    if (!UserSession.hasToken())
                        s = getString(R.string.activity_diagnosticorede_permissiondenied);
                    tvStep7Description.setText(s);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return result;
    }


    private Drawable getDrawableResource(StepStatus status) {
        // Any status other than CHECKING or SUCCESS falls through to the red failure icon.
        if (status == StepStatus.CHECKING)
            return ContextCompat.getDrawable(this, R.drawable.ic_checking_running_grey_24dp);
        else if (status == StepStatus.SUCCESS)
            return ContextCompat.getDrawable(this, R.drawable.ic_checking_success_green_24dp);
        else
            return ContextCompat.getDrawable(this, R.drawable.ic_checking_failure_red_24dp);
    }

    public String getDiffAsString(long time0, long time1) {
        // Milliseconds to seconds with one decimal, for example 1000 to 3450 gives 2450 ms and
        // "2.5s"; String.format uses the default locale, so the separator may be a comma.
        return String.format("%.1fs", (float) (time1 - time0) / 1000);
    }


    /**
     * Row states, each mapped to one icon by getDrawableResource.
     */
    enum StepStatus {
        CHECKING,
        SUCCESS,
        FAILURE
    }

}
