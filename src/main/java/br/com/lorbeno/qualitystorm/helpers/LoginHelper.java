/*
 * Drives a user sign-in through either a native username and password check or an AD/OAuth
 * sign-in, and reports one integer result code to a LoginListener. Public entry points queue work
 * on a single-thread ProcessorEngine; submit then walks a chain of private steps: basic info, REST
 * credential check, user and group refresh, and web version, or falls back to an offline check
 * against the stored password. REST replies come back through LoginAuthenticationListener objects,
 * and ADHelper results come back through an ADListenerCallback. The instance state (username,
 * password, mUser, activity, loading dialog) is shared by every step. Every path ends in
 * onFinished, which records failures before notifying the listener.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetBasicInfoREST;
import br.com.lorbeno.qualitystorm.communication.GetVersionREST;
import br.com.lorbeno.qualitystorm.communication.PostLoginREST;
import br.com.lorbeno.qualitystorm.communication.PostOAuthBindAccountREST;
import br.com.lorbeno.qualitystorm.communication.PostOAuthCreateUserREST;
import br.com.lorbeno.qualitystorm.communication.PostOAuthSignInREST;
import br.com.lorbeno.qualitystorm.communication.base.OAuthLoginStatusResult;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.UserLog;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.NetworkService;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetUserAndGroup;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import es.dmoral.toasty.Toasty;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages user authentication process
 */
public class LoginHelper {

    // result codes
    public static final int RES_SIGNIN_OK = 0;
    /**
     * Result codes handed to LoginListener.onFinished. The RES_SIGNIN_ codes are also the values
     * compared with UserLoginStatusHelper.getLoginStatus, where RES_SIGNIN_OK (0) means no
     * blocking status.
     */
    public static final int RES_SIGNOUT = -1;
    public static final int RES_SIGNIN_ERROR_INVALID_CREDENTIALS = 2;
    public static final int RES_SIGNIN_ERROR_INVALID_USER = 3;
    public static final int RES_SIGNIN_ERROR_PASSWORD_HAS_CHANGED = 4;
    public static final int RES_SIGNIN_ABORTED = 5;
    public static final int RES_SIGNIN_ERROR_USER_PASSWORD_UNSET = 6;
    public static final int RES_SIGNIN_ERROR_USER_IS_BLOCKED = 7;
    public static final int RES_SIGNIN_ERROR_LOGIN_MAX_ATTEMPTS = 8;
    public static final int RES_SIGNIN_ERROR_USER_PASSWORD_EXPIRED = 9;
    public static final int RES_SIGNIN_ERROR_USER_IS_DISABLED = 10;
    public static final int RES_SIGNIN_ERROR_USER_NOT_CONFIGURED = 11;
    public static final int RES_SIGNIN_ERROR_USER_UNAUTHORIZED = 12;

    /**
     * Codes from 100 up cover failures that are not about the user's credentials.
     */
    public static final int RES_SIGNIN_GENERAL_ERROR = 100;
    public static final int RES_DATABASE_ERROR_NOT_SYNC = 101;

    /**
     * Codes from 200 up are produced only by the AD account creation and binding dialogs.
     */
    public static final int RES_AD_OK_ACCOUNT_CREATED = 200;
    public static final int RES_AD_ERROR_NOT_CREATED = 201;
    public static final int RES_AD_ERROR_PASSWORDS_DONOT_MATCH = 202;
    public static final int RES_AD_ERROR_PASSWORDS_MIN_LENGTH = 203;

    /**
     * Bit flags tested with isSet, so one LoginType can select more than one sign-in path.
     */
    public enum LoginType {

        NATIVE(1),
        AD(2),
        /**
         * 15 has the bits of both NATIVE (1) and AD (2) set, so submit may try both paths for
         * AUTOMATIC.
         */
        AUTOMATIC(15);

        private Integer value;

        LoginType(Integer value) {
            if (value == null) {
                throw new NullPointerException("value is marked non-null but is null");
            }
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Bitwise AND of the two values. For example, AUTOMATIC & AD = 15 & 2 = 2, which is set,
         * while NATIVE & AD = 1 & 2 = 0, which is not.
         */
        public static boolean isSet(LoginType type, LoginType flag) {
            return (type.getValue() & flag.getValue()) > 0;
        }
    }


    /**
     * Single-thread engine, so at most one submit chain runs at a time. signIn, signOut and cancel
     * clear it before queueing new work.
     */
    private ProcessorEngine mSignInEngine;
    /**
     * May be null in non-interactive mode. submit fills it from AppBase's last registered activity
     * when the AD path needs one.
     */
    private AppCompatActivity activity;
    /**
     * When false, every dialog is skipped and offlineLoginChecking ends with RES_SIGNIN_ABORTED
     * instead of asking the user.
     */
    private boolean mInteractiveMode;

    /**
     * Must be set before a NATIVE sign-in. submit, onlineLoginChecking and finishOfflineLogin all
     * read these fields rather than taking parameters.
     */
    private String username;
    private String password;
    private String oauthIdToken;
    /**
     * The user being signed in. onFinished updates it and passes it to the listener, so it can be
     * null on AD failures.
     */
    private User mUser;

    /**
     * Holds the last dialog created by showLoadingDialogOnUI. closeLoadingDialog dismisses
     * whichever one is stored when its UI runnable runs.
     */
    private ProgressDialog mLoadingAlertDialog;
    private LoginListener mListener;
    /**
     * Used for the native REST check. On an HTTP error it can fall back to an offline login.
     */
    private LoginAuthenticationListener mInternalLoginAuthenticationListener;
    /**
     * Used for the OAuth REST check. When that check is not authorized, it offers to bind or
     * create an app account instead of failing.
     */
    private LoginAuthenticationListener mADLoginAuthenticationListener;

    private ADHelper.ADListenerCallback mADListenerCallback;

    /** The logged-in user. */
    public static User getUser() {
        return UserSession.getLoggedUser();
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOauthIdToken() {
        return oauthIdToken;
    }

    public void setOauthIdToken(String oauthIdToken) {
        this.oauthIdToken = oauthIdToken;
    }

    // 'Non-interactive' Login
    public LoginHelper(LoginListener listener){
        this(null,listener);
        // Must follow the delegated constructor, which sets mInteractiveMode to true.
        mInteractiveMode = false;
    }

    // Interactive Login
    public LoginHelper(AppCompatActivity activity, LoginListener listener) {
        this.activity = activity;
        this.mListener = listener;
        mInteractiveMode = true;
        // Gives each instance its own worker thread for the submit chain.
        mSignInEngine = ProcessorEngine.newSingleThreadPool();
        // Must run before the next line, because mADListenerCallback is only created here.
        // Otherwise a null callback would be registered.
        initAuthenticationListeners();
        ADHelper.getInstance().setADListenerCallback(mADListenerCallback);
    }

    private void initAuthenticationListeners() {

        // LoginAuthenticationListener to handle non-interactive login
        mInternalLoginAuthenticationListener = new LoginAuthenticationListener() {
            @Override
            public void onAuthenticate(boolean isHttpError,
                                       String username,
                                       String password,
                                       OAuthDataRequest oAuthDataRequest,
                                       boolean isLoginAuthorized,
                                       String accessToken) {
                // close loading dialog
                closeLoadingDialog();
                // A missing reply also arrives as an HTTP error. Reachability is checked again so
                // that a lost connection leads to the offline prompt, not a general error.
                if (isHttpError) {
                    if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
                        onFinished(RES_SIGNIN_GENERAL_ERROR);
                    } else {
                        offlineLoginChecking();
                    }
                } else {
                    if (isLoginAuthorized) {
                        // The user looked up here is the one the REST call authorized. An OAuth
                        // token is copied onto it only when the call came from the AD path.
                        mUser = User.findByUsuario(username);
                        if (oAuthDataRequest != null) {
                            mUser.setOauthIdToken(oAuthDataRequest.getIdToken());
                        }
                        mUser.updateOnlyData();
                        // The session is opened before finishOnlineLogin, so the background user
                        // refresh already runs with the token set.
                        UserSession.login(mUser, password);
                        UserSession.setAuthToken(accessToken);
                        finishOnlineLogin();
                    } else {
                        // Goes through onFinished, which counts a failed try against mUser and may
                        // lock the account.
                        onFinished(RES_SIGNIN_ERROR_INVALID_CREDENTIALS);
                    }

                }
            }

            @Override
            public void onDismiss() {
            }
        };

        mADLoginAuthenticationListener = new LoginAuthenticationListener() {
            @Override
            public void onAuthenticate(boolean isHttpError,
                                       String username,
                                       String password,
                                       OAuthDataRequest oAuthDataRequest,
                                       boolean isLoginAuthorized,
                                       String accesstoken) {
                // close loading dialog
                closeLoadingDialog();
                // Unlike the native listener, there is no offline fallback here. An AD sign-in
                // always needs the server.
                if (isHttpError) {
                    onFinished(RES_SIGNIN_GENERAL_ERROR);
                } else {
                    if (isLoginAuthorized) {
                        mUser = User.findByUsuario(username);
                        // A null user means nonInteractiveLogin could not map the OAuth user id to
                        // a local user, even after refreshing from the server.
                        if (mUser == null) {
                            onFinished(RES_SIGNIN_GENERAL_ERROR);
                            return;
                        }
                        if (oAuthDataRequest != null) {
                            mUser.setOauthIdToken(oAuthDataRequest.getIdToken());
                        }
                        mUser.updateOnlyData();
                        UserSession.login(mUser, password);
                        UserSession.setAuthToken(accesstoken);
                        finishOnlineLogin();
                    } else {
                        // The OAuth account is not linked to an app user, so the user is asked to
                        // bind an existing account or create a new one.
                        showADUserNotFoundDialog(oAuthDataRequest);
                    }

                }
            }

            @Override
            public void onDismiss() {
            }
        };

        mADListenerCallback = new ADHelper.ADListenerCallback() {
            // The OAuth REST check runs on a new thread, so the blocking network call stays off
            // the thread that delivers the AD result.
            @Override
            public void onSuccess(OAuthDataRequest oAuthData) {
                // on successful AD sign-in, authenticates the OAuth user against the REST service
                new Thread(() -> LoginHelper.nonInteractiveLogin(oAuthData, mADLoginAuthenticationListener)).start();
            }

            @Override
            public void onFailure() {
                onFinished(RES_SIGNIN_GENERAL_ERROR);
            }

            @Override
            public void onCancel() {
                onFinished(RES_SIGNIN_ABORTED);
            }

            @Override
            public void onError(Exception e) {
                onFinished(RES_SIGNIN_GENERAL_ERROR);
            }

            @Override
            public void onSignOut() {
                onFinished(RES_SIGNOUT);
            }
        };


    }

    /**
     * Background renewal: AUTOMATIC tries AD first, then native, with force false handed to
     * ADHelper.
     */
    public void refreshAccess() {
        signIn(LoginType.AUTOMATIC, false);
    }

    /**
     * Explicit sign-in from the caller, which always passes force = true.
     */
    public void signIn(LoginType loginType) {
        signIn(loginType, true);
    }

    public void signIn(LoginType loginType, boolean force) {
        // A new request replaces any queued or running chain, so two sign-ins never run at the
        // same time on this engine.
        mSignInEngine.cancelAllTasks();
        mSignInEngine.submit(() -> {
            submit(loginType,force);
            return true;
        });
    }

    /**
     * Clears only the UserSession. ADHelper's own sign-in state is not touched here.
     */
    public void signOut() {
        mSignInEngine.cancelAllTasks();
        mSignInEngine.submit(() -> {
            UserSession.signOut();
            return true;
        });
    }

    // Runs on the sign-in engine thread
    private void submit(LoginType loginType, boolean force) {
        // The AD path needs both the company AD setting and the AD bit in loginType. Otherwise
        // control falls through to the native check.
        if (getADParams().isADEnabled() && LoginType.isSet(loginType, LoginType.AD)) {
            if (activity == null) {
                // ADHelper.signIn needs an activity even for non-interactive helpers created
                // without one.
                activity = (AppCompatActivity) AppBase.getInstance().getLastRegisteredActivity();
            }

            User user = UserSession.getLoggedUser();

            // With no session, a full AD sign-in starts. Its result comes back through
            // mADListenerCallback.
            if (user == null) {
                QLog.d(LoginHelper.class,"::running AD - login");
                ADHelper.getInstance().signIn(activity, force, mADListenerCallback);
                return;
            } else if (user.getUsuario() != null && user.getOauthIdToken() != null) {
                // With an existing session that carries an OAuth token, the AD sign-in is run
                // again to renew it. A session user without a token falls through to the native
                // path.
                AtomicBoolean oauth = new AtomicBoolean(false);
                Optional.of(user)
                        .ifPresent(u -> {
                            oauth.set(u.getOauthIdToken() != null);
                        });

                if (oauth.get()) {
                    QLog.d(LoginHelper.class,"::running AD - Renew token");
                    ADHelper.getInstance().signIn(activity, force, mADListenerCallback);
                    return;
                }
            }
        }
        // Reached for NATIVE and AUTOMATIC, and for AD only when AD is disabled or the session
        // user has no OAuth token.
        if (LoginType.isSet(loginType, LoginType.NATIVE)) {
            QLog.d(LoginHelper.class,"::run login()");
            // retrieves user and generates a new entry if necessary
            mUser = User.findByUsuario(username);
            if (mUser == null) {
                mUser = User.createUser(username);
            }
            QLog.d(LoginHelper.class,"isServerReachable=" + AppServices.getInstance().getNetworkService().isAppConnectionReachable());
            // Without the server, the stored password is the only check possible, so control goes
            // straight to the offline prompt.
            if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
                QLog.d(LoginHelper.class,"::onlineCheckUrlConnectivity()");
                onlineLoginGetBasicInfo();
            } else {
                QLog.d(LoginHelper.class,"::offlineLoginChecking()");
                offlineLoginChecking();
            }//if isServerReachble
        }//if isSet(Native)
    }//submit


    /**
     * UI handlers
     * running on ui thread.
     *
     * @param runnable runnable
     */
    private void runOnUI(Runnable runnable) {
        // Without an activity the runnable runs on the calling thread, which lets onFinished
        // notify listeners in non-interactive mode.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    private void showLoadingDialogOnUI(String message) {
        // Dialogs are only shown when an activity was supplied and the helper is interactive.
        if (!mInteractiveMode) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    mLoadingAlertDialog = MessageHelper.progressDialog(activity, message);
                    mLoadingAlertDialog.show();
                } catch (Exception e) {
                    // dialog could not be shown; ignored
                }
            });
        }
    }

    private void showADUserNotFoundDialog(OAuthDataRequest oauthData) {
        if (!mInteractiveMode) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(() -> MessageHelper.twoButtonsDialogMaterial(activity,
                    activity.getString(R.string.activity_login_ad_dialog_title),
                    activity.getString(R.string.activity_login_ad_accountBindDialog_userNotFound_message),
                    activity.getString(R.string.activity_login_ad_accountBindDialog_haveAnAccount_Option),
                    activity.getString(R.string.activity_login_ad_accountBindDialog_firstAccess_Option),
                    (dialog, which) -> {
                        // The positive button binds an existing app account. Any other button
                        // creates a new one.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            //Check user and go to REST to bind the OAuth and App user
                            showADCheckUserDialog(oauthData);
                        } else {
                            //Create a new account on app
                            showCreateUserDialog(oauthData);
                        }
                    })
            );
        }
    }

    private void showCreateUserDialog(OAuthDataRequest oAuthData) {
        if (!mInteractiveMode) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(() -> {

                String title = activity.getString(R.string.activity_login_ad_dialog_title);
                String msg = activity.getString(R.string.activity_login_ad_accountCreateDialog_passwordCheck);

                // onFailure causes from this dialog are mapped below: 1 becomes password mismatch,
                // 2 becomes minimum length, and anything else a general error.
                MessageHelper.passwordCheckDialog(activity, 6, title, msg, new MessageHelper.LoginDialogCallback() {
                    @Override
                    public void onSubmit(String username, String password1) {
                        // The chosen password goes into the OAuth user data before the create
                        // call, so the server creates the app user with that password.
                        new Thread(() -> {
                            //Adding password for the appUser and going to REST
                            oAuthData.getUserData().setAppPassword(password1);
                            // A null result, an HTTP error and a refusal map to three different
                            // codes: general error, general error, and RES_AD_ERROR_NOT_CREATED.
                            OAuthLoginStatusResult result = PostOAuthCreateUserREST.execute(oAuthData);

                            if (result != null) {
                                if (!result.isHttpError()) {
                                    if (result.isAuthorized()) {
                                        onFinished(LoginHelper.RES_AD_OK_ACCOUNT_CREATED);
                                    } else {
                                        onFinished(LoginHelper.RES_AD_ERROR_NOT_CREATED);
                                    }
                                } else {
                                    onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                                }
                            } else {
                                onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                            }
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                        onFinished(RES_SIGNIN_ABORTED);
                    }

                    @Override
                    public void onFailure(int cause) {
                        if (cause == 1) {
                            onFinished(RES_AD_ERROR_PASSWORDS_DONOT_MATCH);
                        } else if (cause == 2) {
                            onFinished(RES_AD_ERROR_PASSWORDS_MIN_LENGTH);
                        } else {
                            onFinished(RES_SIGNIN_GENERAL_ERROR);
                        }
                    }
                }).show();

            });
        }

    }

    private void showADCheckUserDialog(OAuthDataRequest oAuthData) {
        if (!mInteractiveMode) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(() -> MessageHelper.loginDialog(activity, new MessageHelper.LoginDialogCallback() {
                @Override
                public void onSubmit(String username, String password1) {
                    new Thread(() -> {
                        //Check if the user exist on DB and go to REST to bind with the OAuth user
                        PostLoginREST postl = new PostLoginREST();
                        OAuthLoginStatusResult result = postl.execute(username, password1);

                        if (result != null) {
                            if (!result.isHttpError()) {
                                // Credentials are checked first, so wrong app credentials report
                                // RES_SIGNIN_ERROR_INVALID_CREDENTIALS and no bind is tried.
                                if (result.isAuthorized()) { // User does exist on DB
                                    // Binds with the same username and password that were just
                                    // verified.
                                    OAuthLoginStatusResult result2 = PostOAuthBindAccountREST.execute(username,password1,oAuthData);
                                    if (result2 != null) {
                                        if (!result2.isHttpError()) {
                                            if (result2.isAuthorized()) {
                                                showADAccountBoundDialog();
                                            } else {
                                                onFinished(LoginHelper.RES_AD_ERROR_NOT_CREATED);
                                            }
                                        } else {
                                            onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                                        }
                                    } else {
                                        onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                                    }
                                } else { // User does not exist on DB
                                    onFinished(LoginHelper.RES_SIGNIN_ERROR_INVALID_CREDENTIALS);
                                }
                            } else {
                                onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                            }
                        } else {
                            onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                        }

                    }).start();
                }

                @Override
                public void onCancel() {
                    onFinished(LoginHelper.RES_SIGNIN_ABORTED);
                }

                @Override
                public void onFailure(int cause) {
                    onFinished(LoginHelper.RES_SIGNIN_GENERAL_ERROR);
                }
            }).show());
        }
    }

    private void showADAccountBoundDialog() {
        if (!mInteractiveMode) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(() -> MessageHelper.okDialog(activity,
                    activity.getString(R.string.activity_login_ad_dialog_title),
                    activity.getString(R.string.activity_login_ad_accountBindDialog_newAccountCreated_message),
                    false,
                    (dialog, which) -> {
                        // Binding reports the same code as account creation, and only after the
                        // user confirms the dialog.
                        onFinished(RES_AD_OK_ACCOUNT_CREATED);
                    }));
        }
    }

    private void showToastyErrorOnUI(String message) {
        if (!mInteractiveMode) {
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> Toasty.error(activity, message, Toast.LENGTH_LONG).show());
        }
    }

    private void closeLoadingDialog() {
        if (!mInteractiveMode) {
            return;
        }
        // Nothing to dismiss before any loading dialog has been stored.
        if (mLoadingAlertDialog == null) {
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> mLoadingAlertDialog.dismiss());
        }
    }

    /**
     * True while the engine reports work not done.
     */
    public boolean isRunning() {
        return !mSignInEngine.isDone();
    }

    public void cancel() {
        mSignInEngine.cancelAllTasks();
        QLog.d(LoginHelper.class,"Login process interrupted");
        // The ABORTED code is reported at once. Work already handed to other threads, such as the
        // CompletableFuture in finishOnlineLogin, is not part of the engine.
        onFinished(RES_SIGNIN_ABORTED);
    }

    /**
     * Methods processed on a separate thread (submitted)
     */
    private void onlineUserStatusChecking() {

        showLoadingDialogOnUI(AppBase.getInstance().getString(R.string.loginhelper_label_userpermission_text));

        QLog.d(LoginHelper.class,"::getLoginStatus()");

        int status = UserLoginStatusHelper.getLoginStatus(mUser);

        if (status == LoginHelper.RES_SIGNIN_OK) {
            closeLoadingDialog();
            onlineLoginChecking();
        } else {
            closeLoadingDialog();
            onFinished(status);
        }
    }

    private void onlineLoginGetBasicInfo() {
        QLog.d(LoginHelper.class,"::onlineLoginGetBasicInfo()");
        showLoadingDialogOnUI(AppBase.getInstance().getString(R.string.loginhelper_label_basicinfopermission_text));

        //Will get basic information
        if (GetBasicInfoREST.execute()) {
            // Once basic info is fetched, the next step is the credential check. A failure there
            // leads to the offline prompt.
            QLog.d(LoginHelper.class,"::onlineUserStatusChecking()");
            closeLoadingDialog();
            onlineLoginChecking();
        } else {
            QLog.d(LoginHelper.class,"::offlineLoginChecking()");
            closeLoadingDialog();
            offlineLoginChecking();
        }

    }

    private void onlineLoginChecking() {
        QLog.d(LoginHelper.class,"- executing user auth");
        showLoadingDialogOnUI(AppBase.getInstance().getString(R.string.loginhelper_label_userauth_text));

        // Runs on the same engine thread. The internal listener continues the chain before this
        // call returns.
        nonInteractiveLogin(username, password, mInternalLoginAuthenticationListener);

    }

    private void finishOnlineLogin() {

        // updates user data in background thread
        showLoadingDialogOnUI(AppBase.getInstance().getString(R.string.loginhelper_label_usersupdating_text));
        // supplyAsync without an executor uses the common ForkJoin pool, so this step runs outside
        // mSignInEngine.
        CompletableFuture.supplyAsync(() -> {
            // update user data
            boolean userUpdate = false;
            TaskGetUserAndGroup task = new TaskGetUserAndGroup();
            try {
                userUpdate =  task.call();
            }catch (Exception e) {
                QLog.e(LoginHelper.class,e);
            }
            return userUpdate;
        }).thenApplyAsync(res -> {
            closeLoadingDialog();
            if (res) {
                // The user is reloaded after the refresh, so the session holds the freshly synced
                // record.
                mUser = User.findByUsuario(mUser.getUsuario());
                UserSession.updateLoggedUser(mUser, mUser.getPassword());
                AppServices.getInstance().getNetworkService().setConnectionState(NetworkService.ConnectionState.STATE_APPLICATION_CONNECTIVITY_REACHED);
                // get webversion
                onlineLoginGetVersion();
            } else {
                // If the user refresh fails, the session opened by the listener stays, and the
                // user is asked whether to continue offline.
                offlineLoginChecking();
            }
            return true;
        });
    }

    private void onlineLoginGetVersion() {
        QLog.d(LoginHelper.class,"::onlineLoginGetVersion()");
        showLoadingDialogOnUI(AppBase.getInstance().getString(R.string.loginhelper_label_webversion_text));

        // get a REST object and request WebVersion object
        GetVersionREST.WebVersion webVersion = GetVersionREST.execute();
        // A null version leaves the session's web version unchanged. Sign-in still succeeds.
        if (webVersion != null) {
            UserSession.setWebVersion(webVersion);
        }
        QLog.d(LoginHelper.class,"::onlineLoginGetVersion()");
        closeLoadingDialog();

        // The only place that reports RES_SIGNIN_OK on the online path.
        onFinished(RES_SIGNIN_OK);

    }

    private void offlineLoginChecking() {
        // Without a user to ask, the offline login is treated as aborted.
        if (!mInteractiveMode) {
            onFinished(RES_SIGNIN_ABORTED);
            return;
        }
        runOnUI(() -> {
            if (activity != null) {
                String showMessage = AppBase.getInstance().getString(R.string.loginhelper_label_loginoffline_text);
                // The answer arrives on the UI thread, so finishOfflineLogin also runs there.
                MessageHelper.yesNoDialog(activity, null, showMessage, (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            onFinished(RES_SIGNIN_ABORTED);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            finishOfflineLogin();
                            break;
                    }
                });
            }
        });
    }

    private void finishOfflineLogin() {
        // Account status is checked first. A blocked or disabled status is reported unchanged, and
        // the password is not compared.
        int status = UserLoginStatusHelper.getLoginStatus(mUser);
        if (status == LoginHelper.RES_SIGNIN_OK) {
            // check user credentials and updates last account status and login status
            if (mUser.getPassword() == null) {
                // A local user that was never synced has no stored password to compare against.
                status = RES_DATABASE_ERROR_NOT_SYNC;
            } else {
                // An exact string match of the typed password with the stored one. Success also
                // builds the list of allowed processes.
                if (password.compareTo(mUser.getPassword()) == 0) {
                    UserSession.login(mUser, password);
                    UserSession.buildUserListProcessosAllowed();
                } else {
                    status = RES_SIGNIN_ERROR_INVALID_CREDENTIALS;
                }
            }
        }
        onFinished(status);
    }

    /**
     * Callback for listener
     *
     * @param result code
     */
    private void onFinished(int result) {
        // Each result code gets its side effects here before the listener sees it. The code for
        // credential failures may be changed to USER_IS_BLOCKED.
        switch (result) {
            case RES_SIGNIN_OK:
                // updates first access flag
                Configuracoes.findByKey("app.firstAccess").setBoolean(false);
                break;
            case RES_SIGNIN_ERROR_INVALID_CREDENTIALS:
            case RES_SIGNIN_ERROR_USER_IS_BLOCKED:
                // Runs before the status is read below, so a lock set by this failure is reported
                // in the same call. For example, with blocking enabled, a threshold of 3 and 2
                // earlier failures, the count becomes 3, the status becomes 3, and the result
                // becomes USER_IS_BLOCKED.
                handlePasswordFailTry();

                // user log type: 2 = invalid credentials, 3 = user blocked
                int logType = 2;

                if (mUser != null) {
                    // checks user account status
                    int status = mUser.getAccountStatus() != null ? mUser.getAccountStatus() : -1;
                    // Status 3 is the value handlePasswordFailTry writes when it locks the
                    // account. Both 3 and 4 are reported as blocked.
                    if (status == 3 || status == 4) {
                        result = RES_SIGNIN_ERROR_USER_IS_BLOCKED;
                        logType = 3;
                    }
                    UserLog.createEntry(mUser.getUsuario(), mUser.getId(), logType);

                }

                // A failed credential check also ends any AD session, so the next attempt starts
                // fresh.
                if (ADHelper.getInstance().isSignedIn()) {
                    ADHelper.getInstance().signOut();
                }

                break;
            case RES_SIGNIN_ERROR_INVALID_USER:
            case RES_SIGNIN_ERROR_USER_IS_DISABLED:
                // These failures are logged by username only, since no user id is used.
                UserLog.createEntry(username, null, 1);
                break;
            case RES_SIGNIN_ERROR_USER_NOT_CONFIGURED:
                UserLog.createEntry(username, null, 3);
                break;
            case RES_SIGNIN_GENERAL_ERROR:
            case RES_AD_ERROR_NOT_CREATED:
            case RES_AD_ERROR_PASSWORDS_DONOT_MATCH:
            case RES_AD_ERROR_PASSWORDS_MIN_LENGTH:
                // AD account errors and general errors also sign out of AD, so an attempt that did
                // not finish does not leave an OAuth session behind.
                if (ADHelper.getInstance().isSignedIn()) {
                    ADHelper.getInstance().signOut();
                }
                break;
        }

        // A final copy is needed because result may have been changed above and the lambda can
        // only capture final values.
        final int finalResult = result;
        // The listener is called on the UI thread when an activity exists, and on the current
        // thread otherwise.
        if (mListener != null)
            runOnUI(() -> {
                mListener.onFinished(finalResult, mUser);
            });

    }

    private void handlePasswordFailTry() {
        int passwordFailedTries;
        int defaultPasswordBlockingTries;
        boolean passwordBlockingEnabled;

        // With no user record nothing is counted. A null counter starts at 0, so the first failure
        // stores 1.
        if (mUser != null) {
            // updates user password fail tries
            passwordFailedTries = mUser.getPasswordFailedTries() != null ? mUser.getPasswordFailedTries() : 0;
            mUser.setPasswordFailedTries(++passwordFailedTries);
            mUser.update();

            // retrieves basic info user password blocking configurations
            Empresa empresa = EmpresaHelper.get();
            // Company settings win only when their blocking flag is true and a try count is set.
            // Otherwise the two configuration keys decide, with defaults false and 0.
            if (empresa != null && empresa.isPwdBlockWrong() != null && empresa.isPwdBlockWrong() && empresa.getPwdBlockWrongTries() != null) {
                passwordBlockingEnabled = empresa.isPwdBlockWrong();
                defaultPasswordBlockingTries = empresa.getPwdBlockWrongTries();
            } else {
                passwordBlockingEnabled = Configuracoes.findByKey("basicinfo.PasswordBlockingEnabled").getBoolean(false);
                defaultPasswordBlockingTries = Configuracoes.findByKey("basicinfo.PasswordBlockingTries").getInt(0);
            }

            // checks user password blocking status
            if (passwordBlockingEnabled && passwordFailedTries >= defaultPasswordBlockingTries) {
                // The lock is stored with a timestamp. onFinished then reads it back to report
                // USER_IS_BLOCKED.
                mUser.setAccountStatus(3);
                mUser.setAccountStatusChangedAt(DateUtils.nowIsoDateTime());
                mUser.update();
            }

        }
    }

    /**
     * Receives one RES_ code and the current mUser, which may be null.
     */
    public interface LoginListener {
        void onFinished(int result, User user);
    }

    /**
     * An isHttpError of true with null username and token means no reply was received at all.
     */
    public interface LoginAuthenticationListener {
        void onAuthenticate(boolean isHttpError,
                            String username,
                            String password,
                            OAuthDataRequest oAuthDataRequest,
                            boolean isLoginAuthorized,
                            String accessToken);

        void onDismiss();
    }

    public static void nonInteractiveLogin(String username,
                                           String password,
                                           LoginAuthenticationListener loginAuthenticationListener) {
        // A single-element array holds the result. It stays null when the server is unreachable.
        final OAuthLoginStatusResult[] baseResult = new OAuthLoginStatusResult[1];

        // No request is made when the server is unreachable, so the listener then sees the "no
        // reply" HTTP error.
        if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
            baseResult[0] = PostLoginREST.execute(username, password);
        }

        if (loginAuthenticationListener != null) {
            if (baseResult[0] != null) {
                loginAuthenticationListener.onAuthenticate(baseResult[0].isHttpError(),
                        username, password, null, baseResult[0].isAuthorized(), baseResult[0].getAccessToken());
            } else {
                // Reports no reply: HTTP error, no user and not authorized.
                loginAuthenticationListener.onAuthenticate(true, null, null, null, false, null);
            }
        }
    }

    public static void nonInteractiveLogin(OAuthDataRequest oAuthDataRequest,
                                           LoginAuthenticationListener loginAuthenticationListener) {
        final OAuthLoginStatusResult[] baseResult = new OAuthLoginStatusResult[1];

        // Stays null unless the server's user id matches a local user. The listener then receives
        // a null username.
        String appUserName = null;
        if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
            baseResult[0] = PostOAuthSignInREST.execute(oAuthDataRequest);
        }

        if (loginAuthenticationListener != null) {
            if (baseResult[0] != null) {
                if (baseResult[0].getUserId() != null) {
                    // The server's user id is turned into a local Integer key for the lookup.
                    User user = User.findById(User.class, Integer.valueOf(baseResult[0].getUserId().intValue()));

                    if (user == null) {
                        try {
                            // A missing local user is first fetched from the server with the new
                            // access token, then looked up again. Failures are only logged.
                            UserSession.updateUser(baseResult[0].getAccessToken());
                            user = User.findById(User.class, Integer.valueOf(baseResult[0].getUserId().intValue()));
                        } catch (Exception e) {
                            QLog.e(LoginHelper.class,e);
                        }

                    }

                    if (user != null) {
                        appUserName = user.getUsuario();
                    }
                }
                // The password is always null here, because OAuth sign-in has no app password.
                loginAuthenticationListener.onAuthenticate(baseResult[0].isHttpError(),
                        appUserName, null,
                        oAuthDataRequest,
                        baseResult[0].isAuthorized(),
                        baseResult[0].getAccessToken());
            } else {
                loginAuthenticationListener.onAuthenticate(true, null, null, null, false, null);
            }
        }
    }

    /**
     * A stand-alone credential prompt that reports through the given listener and does not touch
     * any LoginHelper instance state.
     */
    public static void interactiveLogin(Context context, LoginAuthenticationListener loginAuthenticationListener) {

        AppCompatActivity activityContext = null;

        if (context != null && context instanceof AppCompatActivity) {
            activityContext = (AppCompatActivity) context;
        }

        ProgressDialog progressDialog = MessageHelper.progressDialog(activityContext, activityContext.getString(R.string.loginhelper_label_userauth_text));

        AppCompatActivity finalActivityContext = activityContext;
        AlertDialog loginDialog = MessageHelper.loginDialog(context, new MessageHelper.LoginDialogCallback() {
            @Override
            public void onSubmit(String username, String password) {

                // The progress dialog is shown before the network thread starts and dismissed once
                // the request returns.
                MessageHelper.showDialog(finalActivityContext, progressDialog);

                // The REST call runs on its own thread, so the dialog callback does not block.
                new Thread(() -> {
                    final OAuthLoginStatusResult[] baseResult = new OAuthLoginStatusResult[1];

                    if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
                        baseResult[0] = PostLoginREST.execute(username, password);
                    }

                    MessageHelper.dismissDialog(progressDialog);

                    // A null result means the server was unreachable, or no reply was received.
                    if (baseResult[0] != null) {
                        if (loginAuthenticationListener != null) {
                            loginAuthenticationListener.onAuthenticate(baseResult[0].isHttpError(),
                                    username, password, null, baseResult[0].isAuthorized(),
                                    baseResult[0].getAccessToken());
                        } else {
                            loginAuthenticationListener.onAuthenticate(baseResult[0].isHttpError(),
                                    username, password, null, false, null);
                        }
                    } else {
                        loginAuthenticationListener.onAuthenticate(true, null, null, null, false, null);
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                // Cancelling and dialog failures both end as onDismiss, with no result code.
                if (loginAuthenticationListener != null) {
                    loginAuthenticationListener.onDismiss();
                }
            }

            @Override
            public void onFailure(int cause) {
                if (loginAuthenticationListener != null) {
                    loginAuthenticationListener.onDismiss();
                }
            }
        });

        if (loginDialog != null) {
            loginDialog.show();
        }

    }

    /**
     * Returns ADHelper's current settings. submit checks them on every call, so changes apply to
     * the next sign-in.
     */
    public ADHelper.ADParams getADParams() {
        return ADHelper.getInstance().getParams();
    }
}
