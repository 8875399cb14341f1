/*
 * Runs the login screen, which accepts either a user name and password or an AD sign-in, hands
 * authentication to LoginHelper and reacts to the integer status it reports back. onCreate sets up
 * the helpers in a fixed order and restores remembered credentials. It then either skips ahead
 * when a session already exists or applies the intent extras, which can fill the fields and
 * trigger an automatic submit. On success the credentials are saved. When online, the system data
 * service is bound and its listener shows progress dialogs and navigates when it finishes; when
 * offline, the screen continues only if an earlier sync completed. While the screen is visible,
 * background login in the network service is turned off, and onStop turns it back on.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.AppPermissions;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.ADHelper;
import br.com.lorbeno.qualitystorm.helpers.ClarityHelper;
import br.com.lorbeno.qualitystorm.helpers.LoginHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.services.AbstractService;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.services.listeners.LoginNetworkButtonStatusListener;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DeviceUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.identity.client.exception.MsalException;

import es.dmoral.toasty.Toasty;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mADParams and mLoginHelper are created once in onCreate and used by every later callback;
 * mADParams is not read again afterwards, so AD settings changed while this screen is open only
 * take effect when it is recreated.
 */
@SyncDisabled
public class ActivityLogin extends AppCompatActivity {

    /**
     * EXTRA_USER and EXTRA_PASSWORD are also the preference keys for the remembered user name and
     * password, so intent values and saved values share the same storage.
     */
    public static final String EXTRA_GOTO_NEXT_ACTIVITY_AFTER_LOGIN = "login.goto_next_activity";
    public static final String EXTRA_USER = "login.user";
    public static final String EXTRA_PASSWORD = "login.password";
    public static final String EXTRA_REMOTE_LOGIN = "login.remote_login";

    /**
     * Defaults to true; an intent can set it false so that a successful login only returns
     * RESULT_OK to the caller without opening ActivityMain.
     */
    private boolean mGotoNextActivityAfterLogin = true;
    /**
     * Only changed when an intent carries EXTRA_REMOTE_LOGIN, so once true it stays true for later
     * intents that omit the extra. While true, credentials are never written to preferences,
     * failed logins close the screen and a submit is scheduled automatically.
     */
    private boolean mRemoteLoginRequested = false;

    private TextView mLblRememberPassword;

    private CheckBox mCkRememberPassword;

    private EditText mEtUser;
    private EditText mEtPassword;

    private View mParentView;

    private Button btSignIn;

    private TextView mEtPoweredBy;
    private TextView mTvTermsOfUse;

    private LinearLayout mLlCredentials;

    private ImageView ivPowered;
    private ImageView ivLogo;

    private Button btADSignIn;
    private Button btADSignOut;

    private LinearLayout llAD;

    private ADHelper.ADParams mADParams;

    private LoginHelper mLoginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prepareLoginHelper();
        getADParams();
        initComponents();
        prepareADHelper();

        AndroidUtils.systemBarLolipop(this);
        loadSavedCredentials();

        // An existing session skips the form entirely; the current process is cleared first and
        // the intent extras are never applied.
        if (UserSession.hasUserLogged()) {
            UserSession.setCurrentProcesso(null);
            goToNextActivity();
        } else {
            onNewIntent(getIntent());
        }

        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {

            updateCredentialsInfo(intent);

            if (mRemoteLoginRequested) {
                // Posted rather than called inline, so validation and sign-in run at least 100 ms
                // later on this thread's looper, after the current callback has returned.
                new Handler().postDelayed(() -> submitForm(), 100);
            }
        }
    }

    /**
     * Any exception while applying the extras is logged and dropped; fields already set before the
     * failure keep their new values.
     */
    private void updateCredentialsInfo(Intent intent) {
        try {
            parseIntent(intent);
            updateUrlInfo();
        } catch (Exception e) {
            QLog.e(ActivityLogin.class, e);
        }
    }

    private void getADParams() {
        this.mADParams = this.mLoginHelper.getADParams();
    }

    /**
     * Called from onResume, after AD sign-out and after every LoginHelper callback. AD-exclusive
     * mode hides the credential block and disables native sign-in. The AD block shows only when AD
     * is enabled. While ADHelper reports a signed-in account, sign-out is visible and AD sign-in
     * is disabled. With mADParams null nothing changes.
     */
    private void updateADUI() {
        if (mADParams != null) {
            this.mLlCredentials.setVisibility(mADParams.isADExclusive() ? View.GONE : View.VISIBLE);
            this.btSignIn.setEnabled(!mADParams.isADExclusive());
            this.llAD.setVisibility(mADParams.isADEnabled() ? View.VISIBLE : View.GONE);
            this.btADSignOut.setVisibility(ADHelper.getInstance().isSignedIn() ? View.VISIBLE : View.GONE);
            this.btADSignIn.setEnabled(!ADHelper.getInstance().isSignedIn());
        }
    }

    /**
     * Empty strings count as absent, so they clear neither the field nor the stored value. The
     * remote flag is read first, so an intent carrying EXTRA_REMOTE_LOGIN true plus credentials
     * fills the fields without saving them.
     */
    private void parseIntent(Intent intent) {

        if (intent.hasExtra(EXTRA_REMOTE_LOGIN)) {
            this.mRemoteLoginRequested = intent.getBooleanExtra(EXTRA_REMOTE_LOGIN, false);
        }

        if (intent.hasExtra(EXTRA_USER)) {
            String mUser = intent.getStringExtra(EXTRA_USER);

            if (!TextUtils.isEmpty(mUser)) {
                mEtUser.setText(mUser);

                if (!mRemoteLoginRequested) {
                    AppPreferences.setPreferenceAsString(EXTRA_USER, mUser);
                }
            }
        }

        if (intent.hasExtra(EXTRA_PASSWORD)) {
            String mPassword = intent.getStringExtra(EXTRA_PASSWORD);

            if (!TextUtils.isEmpty(mPassword)) {
                mEtPassword.setText(mPassword);

                if (!mRemoteLoginRequested) {
                    AppPreferences.setPreferenceAsString(EXTRA_PASSWORD, mPassword);
                }
            }
        }

        if (intent.hasExtra(EXTRA_GOTO_NEXT_ACTIVITY_AFTER_LOGIN)) {
            this.mGotoNextActivityAfterLogin = intent.getBooleanExtra(EXTRA_GOTO_NEXT_ACTIVITY_AFTER_LOGIN, true);
        }

        // Only the visible checkbox is changed here; saveCredentials already skips every write
        // while the remote flag is set.
        if (mRemoteLoginRequested) {
            this.mCkRememberPassword.setChecked(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // btSignIn is handed to the listener, and initComponents bound it during onCreate, before
        // onStart runs. Failures here are only logged.
        try {
            AppServices.getInstance().getNetworkService().setLoginInBackgroundModeEnabled(false);
            AppServices.getInstance().getNetworkService().setServiceListener(new LoginNetworkButtonStatusListener(this, btSignIn));
        } catch (Exception e) {
            QLog.e(ActivityLogin.class, e);
        }

        AppPermissions.requestAllPermissions(this);

        // While notifications are disabled, the user is sent to the app's notification settings on
        // every start; otherwise existing notifications are cancelled.
        if (!AppNotification.getInstance().checkForNotificationsEnabled()) {
            AppNotification.getInstance().openNotificationSettingsForApp(this);
        } else {
            AppNotification.getInstance().cancelAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateADUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            AppServices.getInstance().getNetworkService().setLoginInBackgroundModeEnabled(true);
        } catch (Exception e) {
            QLog.e(ActivityLogin.class, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Returning from ActivitySettings only rebinds the about-screen click handler; AD
            // parameters and saved credentials are not reloaded.
            case ViewIds.ID_SETTINGS:
                updateUrlInfo();
                break;

            default:
                break;
        }
    }

    private void initComponents() {
        mParentView = findViewById(android.R.id.content);

        mLlCredentials = findViewById(R.id.ll_credentials);

        ivPowered = findViewById(R.id.iv_powered);
        ivLogo = findViewById(R.id.iv_logo);
        mEtPoweredBy = findViewById(R.id.tpowered);
        mTvTermsOfUse = findViewById(R.id.tv_terms_of_use);
        mTvTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());

        mEtUser = findViewById(R.id.et_username);
        mEtPassword = findViewById(R.id.et_password);
        mCkRememberPassword = findViewById(R.id.ck_rememberpassword);
        mLblRememberPassword = findViewById(R.id.remember);

        // On low-resolution devices the logo is shrunk with raw pixel values (padding 25, height
        // 150), not density-scaled units. This step is skipped when the logo has no layout params.
        if (DeviceUtils.hasLowResolution()) {
            if (ivLogo.getLayoutParams() != null) {
                ivLogo.setPadding(25, 25, 25, 25);
                ivLogo.getLayoutParams().height = 150;
            }
        }

        btSignIn = findViewById(R.id.btn_entrar);
        btSignIn.setOnClickListener(view -> submitForm());

        llAD = findViewById(R.id.ll_ad);

        btADSignIn = findViewById(R.id.btn_ad_signIn);
        // The button disables itself for the AD attempt. updateADUI re-enables it after the
        // LoginHelper callback, provided mADParams exists and no account is then signed in.
        btADSignIn.setOnClickListener((view -> {
            btADSignIn.setEnabled(false);
            mLoginHelper.signIn(LoginHelper.LoginType.AD);
        }));

        btADSignOut = findViewById(R.id.btn_ad_signOut);
        btADSignOut.setOnClickListener((view -> {
            mLoginHelper.signOut();
            updateADUI();
        }));

        ShapeableImageView configButton = findViewById(R.id.btn_config);

        configButton.setOnClickListener((view) -> {
            startActivityForResult(new Intent(ActivityLogin.this, ActivitySettings.class), ViewIds.ID_SETTINGS);
        });

        // With AD enabled, the remember-password label and checkbox are hidden and the checkbox is
        // disabled.
        Optional.ofNullable(mADParams).ifPresent(
            (params) -> {
                this.mLblRememberPassword.setVisibility(params.isADEnabled() ? View.GONE : View.VISIBLE);
                this.mCkRememberPassword.setVisibility(!params.isADEnabled() ? View.VISIBLE : View.GONE);
                this.mCkRememberPassword.setEnabled(!params.isADEnabled());
            });

        // These watchers only mark a field with an inline error once it becomes empty; they never
        // block submission, which validateField handles separately.
        mEtUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String msgerror = ActivityLogin.this.getBaseContext().getString(R.string.activity_login_username_empty_error);
                mEtUser.setError(!TextUtils.isEmpty(editable) ? null : msgerror);
            }
        });

        mEtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String msgerror = ActivityLogin.this.getBaseContext().getString(R.string.activity_login_password_empty_error);
                mEtPassword.setError(!TextUtils.isEmpty(editable) ? null : msgerror);
            }
        });
    }

    private void submitForm() {

        // Both checks trim the text, so whitespace-only input fails. The user check runs first and
        // returns early, so only one snackbar is shown per submit.
        if (!validateField(mEtUser, getString(R.string.activity_login_signin_error_invalidUser))) {
            return;
        }
        if (!validateField(mEtPassword, getString(R.string.activity_login_signin_error_invalidPassword))) {
            return;
        }

        StringUtils.hideKeyboard(this);

        // Trimmed values go to LoginHelper, while saveCredentials later stores the untrimmed field
        // text.
        String user = mEtUser.getText().toString().trim();
        String pass = mEtPassword.getText().toString().trim();

        mLoginHelper.setUsername(user);
        mLoginHelper.setPassword(pass);
        // The outcome arrives through the callback registered in prepareLoginHelper, not as a
        // return value.
        mLoginHelper.signIn(LoginHelper.LoginType.NATIVE);
    }

    private void prepareADHelper() {
        // AD sign-in stays disabled until ADHelper reports a loaded or changed account; onError
        // leaves it disabled.
        btADSignIn.setEnabled(false);
        ADHelper.getInstance().init(new ADHelper.ADSetupCallback() {
            @Override
            public void onAccountLoaded() {
                btADSignIn.setEnabled(true);
            }

            @Override
            public void onAccountChanged() {
                btADSignIn.setEnabled(true);
            }

            @Override
            public void onError(MsalException msalException) {

            }
        });
    }

    private void prepareLoginHelper() {
        // Each status value listed below shows a Toasty message from its string resource; values
        // not listed show nothing. Every value, listed or not, ends with updateADUI.
        this.mLoginHelper = new LoginHelper(this, (code, user) -> {

            // Status codes reported by LoginHelper
            switch (code) {
                case 0: {

                    // The previous user is read before saveCredentials overwrites it. If it
                    // differs from the typed name, ignoring case, the sync-finished flag and the
                    // logged user's row timestamp are reset, so the offline branch below will not
                    // let a new user through. Example: stored "ana" and typed "ANA" are equal, so
                    // nothing is reset; stored "" (after a login without remember) and typed "ana"
                    // differ, so both are reset. A null value never resets.
                    String oldUser = AppPreferences.getPreferenceAsString(EXTRA_USER, null);

                    if (oldUser != null && !oldUser.equalsIgnoreCase(mEtUser.getText().toString())) {
                        Configuracoes.findByKey("services.SystemDataSyncService.processfinished").setBoolean(false);
                        Optional.ofNullable(UserSession.getLoggedUser()).ifPresent(
                            (currentUser) -> {
                                currentUser.setAtualizacaoLinhaTimestamp(null);
                                currentUser.updateOnlyData();
                            });
                    }

                    saveCredentials();

                    ClarityHelper.setTags();

                    // When online, navigation is left to mAppSystemDataServiceListener, which only
                    // moves on once the sync finishes. When offline, the user continues only if an
                    // earlier sync completed; otherwise a dialog is shown and the screen stays
                    // open.
                    if (AppServices.getInstance().getNetworkService().isAppConnected()) {

                        FirebaseHelper.RemoteConfig.fetchAndActivate();
                        AppServices.getInstance().bindSystemDataService(mAppSystemDataServiceListener);

                    } else if (isSystemDataSynchronized()) {

                        goToNextActivity();

                    } else {
                        String title = ActivityLogin.this.getString(R.string.activity_login_synchronizing_offlinemode_title);
                        String message = ActivityLogin.this.getString(R.string.activity_login_synchronizing_offlinemode_message);
                        MessageHelper.okDialog(this, title, message);
                    }
                }
                break;

                case -1: {
                    Toasty.success(this, ActivityLogin.this.getString(R.string.activity_login_signOut_message), Toast.LENGTH_LONG).show();
                }
                break;

                case 2: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_signin_error_invalidCredentials), Toast.LENGTH_LONG).show();
                }
                break;

                case 3: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_signin_error_invalidUser), Toast.LENGTH_LONG).show();
                }
                break;

                case 6: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_credentials_signin_error_passwordIsEmpty), Toast.LENGTH_LONG).show();
                }
                break;

                case 7: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_credentials_signin_error_userIsBlocked), Toast.LENGTH_LONG).show();
                }
                break;

                case 10: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_credentials_signin_error_userIsDisabled), Toast.LENGTH_LONG).show();
                }
                break;

                case 8: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_credentials_signin_error_loginMaxAttempts), Toast.LENGTH_LONG).show();
                }
                break;

                case 9: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_credentials_signin_error_passwordIsExpired), Toast.LENGTH_LONG).show();
                }
                break;

                case 101: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_database_notSync), Toast.LENGTH_LONG).show();
                }
                break;

                case 5: {
                    Toasty.warning(this, ActivityLogin.this.getString(R.string.activity_login_credentials_signin_abort), Toast.LENGTH_LONG).show();
                }
                break;

                case 100: {
                    Toasty.error(this, ActivityLogin.this.getString(R.string.activity_login_signin_error_generalError), Toast.LENGTH_LONG).show();
                }
                break;

                case 200: {
                    Toasty.success(this, getString(R.string.activity_login_ad_useraccountCreated), Toast.LENGTH_LONG).show();
                }
                break;

                case 201: {
                    Toasty.error(this, getString(R.string.activity_login_ad_useraccountNotCreated), Toast.LENGTH_LONG).show();
                }
                break;

                case 203: {
                    Toasty.error(this, getString(R.string.activity_login_ad_useraccountPasswordsMinLength), Toast.LENGTH_LONG).show();
                }
                break;

                case 202: {
                    Toasty.error(this, getString(R.string.activity_login_ad_useraccountPasswordsDoesnotMatch), Toast.LENGTH_LONG).show();
                }
                break;
            }

            updateADUI();

            // During a remote login, any status other than 0 closes the screen, including -1 and
            // values with no message. Success is not closed here because goToNextActivity finishes
            // the screen later.
            if (code != 0 && mRemoteLoginRequested) {
                runOnUiThread(() -> finish());
            }
        });
    }

    /**
     * AtomicBoolean only serves as a mutable holder that the lambda can write. The checkbox shows
     * the stored flag, but when mADParams exists the decision to load is replaced by whether AD is
     * disabled, so the stored flag decides only when there are no AD parameters. Empty stored
     * strings leave the fields untouched.
     */
    private void loadSavedCredentials() {

        AtomicBoolean loadCredentials = new AtomicBoolean(AppPreferences.getPreferenceAsBoolean("login.is_remember_checked", false));

        mCkRememberPassword.setChecked(loadCredentials.get());

        Optional.ofNullable(mADParams).ifPresent(
            (params) -> loadCredentials.set(!params.isADEnabled()));

        if (loadCredentials.get()) {

            String user = AppPreferences.getPreferenceAsString(EXTRA_USER, "");
            String password = AppPreferences.getPreferenceAsString(EXTRA_PASSWORD, "");

            if (!user.isEmpty()) mEtUser.setText(user);
            if (!password.isEmpty()) mEtPassword.setText(password);
        }
    }

    /**
     * Only connects the powered-by logo to ActivityAbout; it runs again after each intent is
     * parsed and after returning from settings.
     */
    private void updateUrlInfo() {
        ivPowered.setOnClickListener(view -> startActivity(new Intent(ActivityLogin.this, ActivityAbout.class)));
    }

    /**
     * Skipped entirely during a remote login. Otherwise the remember flag is stored and the
     * credentials are either saved or blanked to empty strings when unchecked; those blanks are
     * what the user-change check in prepareLoginHelper later compares against.
     */
    private void saveCredentials() {

        if (!mRemoteLoginRequested) {

            boolean isChecked = mCkRememberPassword.isChecked();

            AppPreferences.setPreferenceAsBoolean("login.is_remember_checked", isChecked);

            if (isChecked) {
                String user = mEtUser.getText().toString();
                String password = mEtPassword.getText().toString();

                AppPreferences.setPreferenceAsString(EXTRA_USER, user);
                AppPreferences.setPreferenceAsString(EXTRA_PASSWORD, password);
            } else {
                AppPreferences.setPreferenceAsString(EXTRA_USER, "");
                AppPreferences.setPreferenceAsString(EXTRA_PASSWORD, "");
            }
        }
    }

    /**
     * runOnUiThread runs the block at once on the UI thread and posts it from any other thread, so
     * every caller ends up on the UI thread. RESULT_OK is set before finish so the caller receives
     * it. ActivityMain starts only when mGotoNextActivityAfterLogin is true, and this screen
     * always finishes.
     */
    private void goToNextActivity() {
        runOnUiThread(() -> {
            setResult(RESULT_OK);

            if (mGotoNextActivityAfterLogin) {
                startActivity(new Intent(ActivityLogin.this, ActivityMain.class));
            }
            finish();
        });
    }

    /**
     * Whitespace-only input counts as empty: "  " trims to "" and returns false. On failure a
     * snackbar shows the message and, if the field takes focus, the window's soft keyboard is set
     * to always visible.
     */
    private boolean validateField(EditText field, String msgerror) {

        String text = field.getText().toString().trim();

        if (text.isEmpty()) {
            Snackbar.make(mParentView, msgerror, Snackbar.LENGTH_SHORT).show();

            if (field.requestFocus()) {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            return false;
        }
        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for ViewIds.ID_ANDROID_PERMISSIONS are forwarded to AppPermissions; other
        // request codes are ignored.
        if (requestCode == ViewIds.ID_ANDROID_PERMISSIONS) {
            AppPermissions.onRequestPermissionsResult(this, permissions, grantResults);
        }
    }

    private boolean isSystemDataSynchronized() {
        // Reads the same key that the success branch resets when the user changes, passing false
        // as the fallback value.
        Configuracoes config = Configuracoes.findByKey("services.SystemDataSyncService.processfinished");
        return config.getBoolean(false);
    }

    /**
     * Created once per activity and passed to bindSystemDataService. The determinate progress
     * dialog is only created while the indeterminate one from onStart is showing, so onStart must
     * come before the progress events for any progress to be displayed. UI work is posted through
     * runOnUiThread.
     */
    private AbstractService.ServiceListener mAppSystemDataServiceListener = new AbstractService.ServiceListener() {

        private ProgressDialog pLoadingIndeterminateDialog;
        private ProgressDialog pLoadingWithProgressDialog;

        @Override
        public void onBound() {
            // Binding alone starts no sync; the sync service is started explicitly once bound.
            AppServices.getInstance().getSystemDataSyncService().start();
        }

        @Override
        public void onStart() {
            runOnUiThread(() -> {
                // If creating or showing the dialog throws, the exception is dropped and the
                // indeterminate dialog is not showing, so onProgressChange never opens the
                // determinate one and no progress appears.
                try {
                    pLoadingIndeterminateDialog = MessageHelper.progressDialog(ActivityLogin.this,
                        ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_requesting_config));
                    pLoadingIndeterminateDialog.show();
                } catch (Exception ignored) {}
            });
        }

        @Override
        public void onProgressChange(int step, String title, Integer max, Integer progress) {

            runOnUiThread(() -> {

                // The first progress event swaps the indeterminate dialog for a determinate one
                // whose max starts at 0; setting the old reference to null makes the swap happen
                // only once.
                if (pLoadingIndeterminateDialog != null && pLoadingIndeterminateDialog.isShowing()) {

                    pLoadingIndeterminateDialog.dismiss();
                    pLoadingIndeterminateDialog = null;

                    pLoadingWithProgressDialog = MessageHelper.progressDialog(ActivityLogin.this,
                        ActivityLogin.this.getString(R.string.activity_login_synchronizing_message),
                        ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_requesting_user), false);
                    pLoadingWithProgressDialog.setMax(0);
                    pLoadingWithProgressDialog.show();
                }

                // Events without both max and progress only trigger the swap above. Example: step
                // 2, max 40, progress 10 shows the processing subtitle with the bar at 10 of 40; a
                // step outside 0 to 5 shows an empty subtitle.
                if (max != null && progress != null) {

                    if (pLoadingWithProgressDialog != null && pLoadingWithProgressDialog.isShowing()) {

                        String titleSubtitle = null;

                        switch (step) {
                            case 0: {
                                titleSubtitle = ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_requesting_first_access);
                            }
                            break;

                            case 1: {
                                titleSubtitle = ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_requesting_user);
                            }
                            break;

                            case 2: {
                                titleSubtitle = ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_processing);
                            }
                            break;

                            case 3: {
                                titleSubtitle = ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_storing);
                            }
                            break;

                            case 4: {
                                titleSubtitle = ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_integritychecking);
                            }
                            break;

                            case 5: {
                                titleSubtitle = ActivityLogin.this.getString(R.string.activity_login_synchronizing_subtitle_additionalinfo);
                            }
                            break;
                        }

                        if (titleSubtitle == null) titleSubtitle = "";

                        pLoadingWithProgressDialog.setMessage(titleSubtitle);

                        pLoadingWithProgressDialog.setMax(max);
                        pLoadingWithProgressDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onFinish() {

            runOnUiThread(() -> {

                if (pLoadingIndeterminateDialog != null) pLoadingIndeterminateDialog.dismiss();
                if (pLoadingWithProgressDialog != null) pLoadingWithProgressDialog.dismiss();

                // The service is unbound before navigating; goToNextActivity then finishes this
                // screen.
                AppServices.getInstance().unbindSystemDataService();

                goToNextActivity();
            });
        }

        // Ignored: a busy service leaves the screen and its dialogs unchanged.
        @Override
        public void onBusy() {}

        @Override
        public void onError() {

            runOnUiThread(() -> {

                if (pLoadingIndeterminateDialog != null) pLoadingIndeterminateDialog.dismiss();
                if (pLoadingWithProgressDialog != null) pLoadingWithProgressDialog.dismiss();

                // The session is ended on failure, so continuing needs a new sign-in; the screen
                // stays open behind the dialog.
                UserSession.signOut();

                String verifyLabel = ActivityLogin.this.getString(R.string.dialog_option_verify);

                String title = ActivityLogin.this.getString(R.string.activity_login_synchronizing_error_title);
                String message = ActivityLogin.this.getString(R.string.activity_login_synchronizing_error_message);

                MessageHelper.okAndActionDialog(ActivityLogin.this, title, message, true, verifyLabel, (dialog, which) -> {

                    switch (which) {
                        // -3 is DialogInterface.BUTTON_NEUTRAL; only that button opens
                        // ActivityDiagnosticoRede, and other buttons take no action here.
                        case -3: {

                            Intent intent = new Intent(ActivityLogin.this,
                                    ActivityDiagnosticoRede.class);
                            ActivityLogin.this.startActivity(intent);

                        }
                        break;
                    }
                });
            });
        }
    };
}
