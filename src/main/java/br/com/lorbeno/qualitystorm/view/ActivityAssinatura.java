/*
 * Shows a signature prompt that logs someone in with typed credentials or an AD flow, matches that
 * login to a local User, checks the user against the requested prompt mode and returns a
 * TokenSignatureData to the caller. onCreate reads the intent extras, builds the toolbar and
 * views, picks which login panels show from ADHelper params, then applies the prompt mode. Each
 * button starts a background thread running callNativeAuth or callADAuth, whose callbacks move to
 * the UI thread into onSuccess, onFailure or onCancel. A timer polls connectivity between onResume
 * and onPause to toggle an offline banner.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.helpers.ADHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LoginHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;

import java.io.Serializable;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SyncDisabled
public class ActivityAssinatura extends AppCompatActivity {
  /**
   * Intent extra keys. The caller sends the prompt mode and an optional Serializable payload,
   * which is returned unchanged next to the result data on success.
   */
  public static final String EXTRA_PROMPT_AUTH_MODE = "prompt_mode";
  public static final String EXTRA_USER_DATA = "user_data";
  public static final String EXTRA_RESULT_DATA = "result_data";
  /**
   * Prompt modes read from EXTRA_PROMPT_AUTH_MODE; validateUser and setLockUi both branch on them.
   */
  public static final int PROMPT_SIGNATURE_ALL_USERS = 0;
  public static final int PROMPT_SIGNATURE_EXCEPT_CURRENT_USER = 1;
  public static final int PROMPT_SIGNATURE_ONLY_CURRENT_USER = 2;

  /**
   * Method code stored in TokenSignatureData to record which login path produced the signature.
   */
  public static final int METHOD_QS = 0;
  public static final int METHOD_AD = 1;

  private EditText etUser;

  private EditText etPassword;

  private Button btNativeAuth;

  private TextView tvPromptInfo;

  private RelativeLayout rlOffline;

  /**
   * Only non-null while the activity is resumed; stopNetworkMonitor cancels it and sets it back to
   * null.
   */
  private Timer mTmrNetworkStatusUpdater;

  private int mAuthMode;

  private boolean isADEnabled;

  /**
   * Holds the negation of the AD params flag, so it is true when the native credential panel must
   * be shown.
   */
  private boolean isADExclusive;

  private Button btAD;

  private LinearLayout llNativeAuth;

  private View vHLine;

  /**
   * Opaque payload from the caller, echoed back under EXTRA_USER_DATA only when the result is
   * RESULT_OK.
   */
  private Serializable userData;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_assinatura);
    ViewCompat.setTransitionName(
      findViewById(android.R.id.content), getString(R.string.activity_assinatura_title)
    );

    // Order matters: the mode must be parsed before prepareAuthMode reads it, and the views must
    // be bound before prepareAuthUI and prepareAuthMode touch them.
    parseIntent();
    initToolbar();
    initComponent();
    prepareAuthUI();
    prepareAuthMode();
    AndroidUtils.systemBarLolipop(this);
    // Default result, so leaving by back or home reports a cancel unless onSuccess later sets
    // RESULT_OK.
    setResult(Activity.RESULT_CANCELED);
  }

  public void initToolbar() {
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(getString(R.string.activity_assinatura_title));
    }
  }

  public void initComponent() {
    this.etUser = findViewById(R.id.et_username);
    this.etPassword = findViewById(R.id.et_password);
    this.btNativeAuth = findViewById(R.id.btn_autenticar);
    this.tvPromptInfo = findViewById(R.id.info_prompt_info);
    this.rlOffline = findViewById(R.id.rl_offline);
    // The banner starts hidden; the first timer tick in onResume sets its real state.
    this.rlOffline.setVisibility(View.GONE);
    this.llNativeAuth = findViewById(R.id.ll_credentials);
    this.vHLine = findViewById(R.id.v_line);
    this.btAD = findViewById(R.id.btn_ad);

    this.etUser.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
      }

      @Override
      public void afterTextChanged(final Editable s) {
        // Marks the field with an error as soon as it is emptied and clears it once any text is
        // typed.
        final String error = LabelHelper.getLabel(R.string.activity_assinatura_username_empty_error);
        ActivityAssinatura.this.etUser.setError(!TextUtils.isEmpty(s.toString()) ? null : error);
      }
    });
    this.etPassword.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
      }

      @Override
      public void afterTextChanged(final Editable s) {
        final String error = LabelHelper.getLabel(R.string.activity_assinatura_password_empty_error);
        ActivityAssinatura.this.etPassword.setError(!TextUtils.isEmpty(s.toString()) ? null : error);
      }
    });

    // Login runs off the UI thread because LoginHelper and ADHelper callbacks may block; every
    // view change inside goes back through runOnUiThread.
    this.btNativeAuth.setOnClickListener(v -> new Thread(this::callNativeAuth).start());
    this.btAD.setOnClickListener(v -> new Thread(this::callADAuth).start());
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.startNetworkMonitor();
  }

  @Override
  protected void onPause() {
    super.onPause();
    this.stopNetworkMonitor();
  }

  private void prepareAuthUI() {
    final ADHelper.ADParams adParams = ADHelper.getInstance().getParams();
    if (adParams != null) {
      this.isADEnabled = adParams.isADEnabled();
      // With no AD params both flags keep their false default, which hides the AD button, the
      // native panel and the divider alike.
      this.isADExclusive = !adParams.isADExclusive();
    }
    this.btAD.setVisibility(this.isADEnabled ? View.VISIBLE : View.GONE);
    this.llNativeAuth.setVisibility(this.isADExclusive ? View.VISIBLE : View.GONE);
    // The divider only makes sense when both the AD button and the native panel are visible.
    this.vHLine.setVisibility(this.isADExclusive && this.isADEnabled ? View.VISIBLE : View.GONE);
  }

  private void parseIntent() {
    final Intent intent = getIntent();
    if (intent.hasExtra(ActivityAssinatura.EXTRA_PROMPT_AUTH_MODE)) {
      // A missing extra and an absent mode both fall back to PROMPT_SIGNATURE_ALL_USERS; any other
      // unknown int leaves the label empty in prepareAuthMode.
      this.mAuthMode = intent.getIntExtra(ActivityAssinatura.EXTRA_PROMPT_AUTH_MODE, ActivityAssinatura.PROMPT_SIGNATURE_ALL_USERS);
    } else {
      this.mAuthMode = ActivityAssinatura.PROMPT_SIGNATURE_ALL_USERS;
    }

    if (intent.hasExtra(ActivityAssinatura.EXTRA_USER_DATA)) {
      this.userData = intent.getSerializableExtra(ActivityAssinatura.EXTRA_USER_DATA);
    }
  }

  private void prepareAuthMode() {
    String labelAuthMode = "";
    if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_ALL_USERS) {
      labelAuthMode = this.getString(R.string.activity_assinatura_auth_config_anyuser_text);
    } else if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_ONLY_CURRENT_USER) {
      final User loggedUser = UserSession.getLoggedUser();
      // In current-user mode the username is filled in and frozen, so only the password can be
      // typed; with no logged user the field stays editable.
      Optional.ofNullable(loggedUser).ifPresent(u ->
        this.runOnUiThread(() -> {
          this.etUser.setText(u.getUsuario());
          this.etUser.setEnabled(false);
          etPassword.requestFocus();
        })
      );
      labelAuthMode = this.getString(R.string.activity_assinatura_auth_config_currentuser_text);
    } else if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_EXCEPT_CURRENT_USER) {
      labelAuthMode = this.getString(R.string.activity_assinatura_auth_config_exceptcurrentuser_text);
    }
    this.tvPromptInfo.setText(labelAuthMode);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_default, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The toolbar up arrow behaves like the back key, which keeps the default RESULT_CANCELED.
      this.onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // -------------- Signature method -----------------------------------------------------------------------------

  private void callNativeAuth() {
    final String userName = this.etUser.getText().toString();
    final String password = this.etPassword.getText().toString();

    // Runs on the worker thread; the empty check also unlocks the UI so the buttons stay usable.
    if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
      this.runOnUiThread(() ->
        MessageHelper.okDialog(
          this,
          LabelHelper.getLabel(R.string.activity_assinatura_title),
          LabelHelper.getLabel(R.string.activity_liberacao_auth_emptyuser_message)
        )
      );
      this.setLockUi(false);
      return;
    }

    // When offline it returns without a message or unlock; the offline banner from the network
    // monitor is the only feedback.
    if (!AppServices.getInstance().getNetworkService().isAppConnected()) {
      return;
    }

    this.setLockUi(true);
    LoginHelper.nonInteractiveLogin(userName, password, new LoginHelper.LoginAuthenticationListener() {
      @Override
      public void onAuthenticate(final boolean error, final String user, final String pass, final OAuthDataRequest response, final boolean authenticated, final String statusMessage) {
        if (error) {
          ActivityAssinatura.this.onFailure();
        } else if (authenticated) {
          String resultUserName = user;
          // Prefers the name from the server response over the typed username, so the local lookup
          // in onSuccess uses the server's spelling.
          if (response != null && response.getUserData() != null) {
            resultUserName = response.getUserData().getName();
          }
          final String userFinal = resultUserName;
          ActivityAssinatura.this.runOnUiThread(() -> ActivityAssinatura.this.onSuccess(userFinal, null, ActivityAssinatura.METHOD_QS));
        } else {
          ActivityAssinatura.this.runOnUiThread(ActivityAssinatura.this::onFailure);
        }
      }

      @Override
      public void onDismiss() {
        // Dismissing the login dialog is treated as a cancel, not a failure.
        ActivityAssinatura.this.runOnUiThread(ActivityAssinatura.this::onCancel);
      }
    });
  }

  private void callADAuth() {
    // The UI stays locked until one of the callbacks below reaches onSuccess, onFailure or
    // onCancel.
    this.setLockUi(true);

    ADHelper.getInstance().checkUserLogin(this, new ADHelper.ADListenerCallback() {
      @Override
      public void onSuccess(OAuthDataRequest entity) {
        String userObjectId = null;
        if (entity != null && entity.getUserData() != null) {
          // AD returns an object id instead of a username, so onSuccess looks the user up by
          // external id.
          userObjectId = entity.getUserData().getOid();
        }
        final String userObjectIdFinal = userObjectId;
        ActivityAssinatura.this.runOnUiThread(() -> ActivityAssinatura.this.onSuccess(null, userObjectIdFinal, ActivityAssinatura.METHOD_AD));
      }

      @Override
      public void onFailure() {
        ActivityAssinatura.this.runOnUiThread(ActivityAssinatura.this::onFailure);
      }

      // Sign-out does not change this prompt, so it neither unlocks the UI nor sets a result.
      @Override
      public void onSignOut() {
      }

      @Override
      public void onCancel() {
        ActivityAssinatura.this.runOnUiThread(ActivityAssinatura.this::onCancel);
      }

      @Override
      public void onError(Exception exception) {
        ActivityAssinatura.this.runOnUiThread(ActivityAssinatura.this::onFailure);
      }
    });
  }

  /**
   * Unlocks and keeps the activity open with a canceled result so the user can try again.
   */
  private void onCancel() {
    this.setLockUi(false);
    this.setResult(RESULT_CANCELED);
  }

  /**
   * Exactly one of user or userObjectId is expected non-null. Each lookup first searches the local
   * table; on a miss it refreshes all users and searches once more, so a user created on the
   * server after the last sync can still sign.
   */
  private void onSuccess(String user, String userObjectId, final int method) {
    this.setLockUi(false);
    final AtomicReference<User> userRef = new AtomicReference<>();
    final Optional<String> userOp = Optional.ofNullable(user);
    userOp.ifPresent(s -> {
      User qUser = User.findByUsuario(s);
      if (qUser == null) {
        UserSession.updateAllUsers();
        qUser = User.findByUsuario(s);
      }
      if (qUser != null) {
        userRef.set(qUser);
      }
    });


    final Optional<String> userObjectIdOp = Optional.ofNullable(userObjectId);
    // Runs after the username lookup, so if both ids were given the external-id match would
    // overwrite the first.
    userObjectIdOp.ifPresent(s -> {
      User qUser = User.findByExternalId(s);
      if (qUser == null) {
        UserSession.updateAllUsers();
        qUser = User.findByExternalId(s);
      }
      if (qUser != null) {
        userRef.set(qUser);
      }
    });

    // No local match even after the refresh keeps the activity open with a not-found message.
    if (userRef.get() == null) {
      this.runOnUiThread(() ->
        MessageHelper.okDialog(
          this,
          null,
          this.getString(R.string.activity_assinatura_auth_qsNotFound)
        )
      );
    } else {
      if (this.validateUser(userRef.get())) {
        final Intent data = new Intent();
        // Packs the resolved user and method code; the caller reads it under EXTRA_RESULT_DATA.
        data.putExtra(ActivityAssinatura.EXTRA_RESULT_DATA, TokenSignatureData.create(userRef.get(), method));
        if (this.userData != null) {
          data.putExtra(ActivityAssinatura.EXTRA_USER_DATA, this.userData);
        }
        this.setResult(Activity.RESULT_OK, data);
        // Finishing right after setResult returns control to the caller with RESULT_OK.
        this.finish();
      } else {
        this.runOnUiThread(() ->
          MessageHelper.okDialog(
            this,
            null,
            this.getString(R.string.activity_assinatura_auth_qsNotAllowed)
          )
        );
      }
    }
  }

  /**
   * Unlocks, shows a generic failure dialog and leaves the result canceled, keeping the prompt
   * open for a retry.
   */
  private void onFailure() {
    this.setLockUi(false);
    this.runOnUiThread(() ->
      MessageHelper.okDialog(
        this,
        LabelHelper.getLabel(R.string.activity_assinatura_title),
        LabelHelper.getLabel(R.string.activity_assinatura_auth_failure)
      )
    );
    this.setResult(Activity.RESULT_CANCELED);
  }

  /**
   * All-users mode accepts anyone. Current-user mode needs a logged user with the same username;
   * except-current mode needs a logged user with a different one. Example: logged user "ana",
   * signer "ana" gives true in current-user mode and false in except-current mode. With no logged
   * user both restricted modes give false.
   */
  private boolean validateUser(final User user) {
    if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_ALL_USERS) {
      return true;
    }

    final AtomicBoolean isValid = new AtomicBoolean(false);
    if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_ONLY_CURRENT_USER) {
      final Optional<User> loggedUser = Optional.ofNullable(UserSession.getLoggedUser());
      loggedUser
        .filter(u -> u.getUsuario().equals(user.getUsuario()))
        .ifPresent(u -> isValid.set(true));
    } else if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_EXCEPT_CURRENT_USER) {
      final Optional<User> loggedUser = Optional.ofNullable(UserSession.getLoggedUser());
      loggedUser
        .filter(u -> !u.getUsuario().equals(user.getUsuario()))
        .ifPresent(u -> isValid.set(true));
    }
    return isValid.get();
  }

  // -------------- Network monitor -----------------------------------------------------------------------------

  private void startNetworkMonitor() {
    // Stopping first ensures at most one timer exists even if onResume runs twice without onPause.
    this.stopNetworkMonitor();
    if (this.mTmrNetworkStatusUpdater == null) {
      // Daemon timer so it never keeps the process alive; the first check runs at once and then
      // repeats every 3000 ms.
      this.mTmrNetworkStatusUpdater = new Timer(true);
      this.mTmrNetworkStatusUpdater.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          final boolean networkStatus = AppServices.getInstance().getNetworkService().isAppConnected();
          // The check runs on the timer thread; only the banner update is moved to the UI thread.
          ActivityAssinatura.this.runOnUiThread(() -> ActivityAssinatura.this.setNetworkState(networkStatus));
        }
      }, 0L, 3000L);
    }
  }

  private void stopNetworkMonitor() {
    if (this.mTmrNetworkStatusUpdater != null) {
      // cancel stops future runs and purge drops the queued task before the reference is cleared.
      this.mTmrNetworkStatusUpdater.cancel();
      this.mTmrNetworkStatusUpdater.purge();
      this.mTmrNetworkStatusUpdater = null;
    }
  }

  private void setNetworkState(final boolean connected) {
    // The offline banner is visible exactly while the app reports no connection.
    this.rlOffline.setVisibility(!connected ? View.VISIBLE : View.GONE);
  }

  /**
   * Posted to the UI thread because the login threads and callbacks call it from background
   * threads.
   */
  private void setLockUi(final boolean locked) {
    this.runOnUiThread(() -> {
      this.btAD.setEnabled(!locked);
      this.btNativeAuth.setEnabled(!locked);
      this.etPassword.setEnabled(!locked);
      // The username field is only toggled in all-users mode; in current-user mode prepareAuthMode
      // keeps it disabled for good, and in except-current mode it stays editable.
      if (this.mAuthMode == ActivityAssinatura.PROMPT_SIGNATURE_ALL_USERS) {
        this.etUser.setEnabled(!locked);
      }
    });
  }
}
