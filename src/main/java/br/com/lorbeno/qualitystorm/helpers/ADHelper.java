/*
 * Signs users in and out through an MSAL single-account client and reports each outcome to
 * listener callbacks. init reads the client id, builds the client asynchronously and then runs
 * prepareAccount, which records any account MSAL already holds and signs it out at once. signIn
 * and checkUserLogin queue work on a single-thread ProcessorEngine after cancelling pending tasks,
 * and interactive results come back through getAuthenticationCallback. mAccount and
 * multiTenantAccount form the shared login state: they are set together on success and cleared
 * together on sign-out. Sign-out only proceeds when getParams reports AD as enabled, and
 * msalClientApp stays null until init's creation callback has run.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetBasicInfoREST;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.java.authorities.Authority;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import lombok.Data;

public class ADHelper {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ADHelper instance;
    /**
     * Login data handed to listeners. While it is non-null, isSignedIn returns true and signIn
     * reports it back without contacting MSAL.
     */
    private OAuthDataRequest mAccount;
    /**
     * Scopes requested by every interactive sign-in and every silent token request.
     */
    private static final String[] SCOPES = {"User.Read"};
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";

    /**
     * Assigned only in init's onCreated callback, so it is null until client creation has
     * finished.
     */
    private ISingleAccountPublicClientApplication msalClientApp = null;
    private ADListenerCallback ADListenerCallback;
    /**
     * MSAL account used by acquireTokenSilent. Every shown path sets or clears it together with
     * mAccount.
     */
    private IAccount multiTenantAccount;

    /**
     * Single-thread pool, so queued sign-in tasks run one at a time in submission order.
     */
    private ProcessorEngine mADEngine;

    /**
     * Cached by getParams only after a remote fetch has succeeded.
     */
    private ADParams mAdParams;

    /**
     * Maps the client_id property from the same raw resource that init passes to MSAL to create
     * the client.
     */
    @Data
    public static class ADConfigAccountJson {

        @JsonProperty("client_id")
        private String clientId;

        /**
         * Returns null when the resource cannot be read. A parse failure is logged and also
         * returns null. Unknown JSON properties are ignored, so the file can carry other MSAL
         * settings.
         */
        public static ADConfigAccountJson get() {
            String json = FileUtils.readFromResource(R.raw.auth_config_single_account);
            if (Objects.isNull(json)) {
                return null;
            }

            try {
                return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, ADConfigAccountJson.class);
            } catch (Exception e) {
                QLog.e(ADHelper.class, e);
            }

            return null;
        }

    }

    /**
     * Flags that getParams reads from Configuracoes, both defaulting to false when no value is
     * stored.
     */
    @Data
    public class ADParams {

        private boolean isADEnabled;
        private boolean isADExclusive;
    }

    /**
     * Receives results of interactive sign-in, silent token requests and sign-out.
     */
    public interface ADListenerCallback {

        void onSuccess(OAuthDataRequest logInformation);

        void onFailure();

        void onError(Exception exception);

        void onCancel();

        void onSignOut();

    }

    /**
     * Reports the result of init. onAccountLoaded and onAccountChanged fire only after any account
     * that was found has been signed out.
     */
    public interface ADSetupCallback {

        void onAccountLoaded();

        void onAccountChanged();

        void onError(MsalException exception);

    }

    public ADHelper() {
        mADEngine = ProcessorEngine.newSingleThreadPool();
    }

    public static ADHelper getInstance() {
        if (instance == null) {
            instance = new ADHelper();
        }
        return instance;
    }

    public ADHelper.ADListenerCallback getADListenerCallback() {
        return ADListenerCallback;
    }

    public void setADListenerCallback(ADHelper.ADListenerCallback ADListenerCallback) {
        this.ADListenerCallback = ADListenerCallback;
    }

    /**
     * Returns without calling setupCallback when the client id is null or empty. Otherwise client
     * creation is asynchronous, and the callback is reached later through prepareAccount or
     * onError.
     */
    public void init(final ADSetupCallback setupCallback) {

        ADConfigAccountJson config = ADConfigAccountJson.get();
        if (Objects.isNull(config.getClientId()) || config.getClientId().length() <= 0) {
            return;
        }

        PublicClientApplication.createSingleAccountPublicClientApplication(AppBase.getInstance(),
                R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {

                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        msalClientApp = application;
                        // prepareAccount needs msalClientApp, so it runs only after the field has
                        // been assigned.
                        prepareAccount(setupCallback);
                    }

                    @Override
                    public void onError(MsalException exception) {
                        QLog.e(ADHelper.class, exception);
                        if (setupCallback != null)
                            setupCallback.onError(exception);
                    }
                });
    }

    /**
     * Uses Prompt.LOGIN as the prompt for a forced login.
     */
    public void signIn(AppCompatActivity activity, boolean execLogin, ADListenerCallback listener) {
        signIn(activity, Prompt.LOGIN, execLogin, listener);
    }

    /**
     * The prompt is Prompt.WHEN_REQUIRED when execLogin is false; otherwise it is promptType. For
     * example, signIn(a, false, l) yields WHEN_REQUIRED. If mAccount is already set, no MSAL call
     * is made, and listener receives the stored account on the engine thread.
     */
    public void signIn(AppCompatActivity activity, Prompt promptType, boolean execLogin, ADListenerCallback listener) {

        // Drops queued sign-in work so that only the most recent request runs.
        mADEngine.cancelAllTasks();

        try {
            // Short pause after cancelling the pending tasks
            Thread.sleep(50);
        } catch (Exception exception) {
        }

        // Runs on the engine thread. Exceptions thrown while building or starting the sign-in go
        // to listener.onError and the log.
        mADEngine.submit(() -> {
            try {

                SignInParameters.SignInParametersBuilder signinParamsBuilder = SignInParameters.builder()
                        .withActivity(activity)
                        .withScopes(Arrays.asList(SCOPES))
                        .withPrompt((execLogin == false) ? Prompt.WHEN_REQUIRED : promptType)
                        .withCallback(getAuthenticationCallback(activity, false, listener));

                if (Objects.isNull(mAccount)) {

                    msalClientApp.signIn(signinParamsBuilder.build());

                } else {

                    // The cached account is reported without re-authenticating, so prompt and
                    // execLogin have no effect here.
                    Optional.ofNullable(listener).ifPresent((cb) -> {
                        cb.onSuccess(mAccount);
                    });

                }

            } catch (Exception e) {
                listener.onError(e);
                QLog.e(ADHelper.class, e);
            }
        });
    }

    /**
     * Does nothing, and calls no listener, unless the client and multiTenantAccount are both set
     * and the client configuration has a default authority. forceRefresh(true) asks MSAL for a new
     * token instead of a cached one.
     */
    public void acquireTokenSilent(ADHelper.ADListenerCallback adListener) {

        if ( msalClientApp != null && multiTenantAccount != null ) {

            final Authority authority = getAuthority();
            if (authority == null) return;

            final AcquireTokenSilentParameters.Builder parametersBuilder = new AcquireTokenSilentParameters.Builder();

            final AcquireTokenSilentParameters silentParameters = parametersBuilder
                    .fromAuthority(authority.getAuthorityURL().toString())
                    .forAccount(multiTenantAccount)
                    .forceRefresh(true)
                    .withScopes(Arrays.asList(SCOPES))
                    .withCallback(new SilentAuthenticationCallback() {
                        @Override
                        public void onSuccess(IAuthenticationResult authenticationResult) {
                            // Replaces the stored login data with the refreshed result before
                            // notifying the listener.
                            mAccount = OAuthDataRequest.of(authenticationResult);
                            adListener.onSuccess(mAccount);
                            QLog.i(ADHelper.class, "acquireTokenSilent::onSuccess");
                        }

                        @Override
                        public void onError(MsalException exception) {
                            QLog.e(ADHelper.class, exception);
                            adListener.onError(exception);
                        }
                    }).build();

            if (msalClientApp != null)
                msalClientApp.acquireTokenSilentAsync(silentParameters);

        }

    }

    /**
     * Always forces a LOGIN prompt and builds the callback with signoutAfterSuccess set to true,
     * so a successful login is reported and then signed out. A stored account is signed out first,
     * so MSAL's single-account client starts from an empty state.
     */
    public void checkUserLogin(AppCompatActivity mContext, ADListenerCallback adListener) {

        mADEngine.cancelAllTasks();

        mADEngine.submit(() -> {

            SignInParameters.SignInParametersBuilder signinParamsBuilder = SignInParameters.builder()
                    .withActivity(mContext)
                    .withScopes(Arrays.asList(SCOPES))
                    .withPrompt(Prompt.LOGIN)
                    .withCallback(getAuthenticationCallback(mContext, true, adListener));

            if (mAccount != null) {
                try {
                    msalClientApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                        @Override
                        public void onSignOut() {
                            mAccount = null;
                            multiTenantAccount = null;
                            // The next sign-in starts only after sign-out completes, so the old
                            // and new accounts never overlap.
                            msalClientApp.signIn(signinParamsBuilder.build());
                        }

                        @Override
                        public void onError(MsalException exception) {
                            QLog.e(ADHelper.class, exception);
                            // The error code "no_current_account" means MSAL holds no account, so
                            // it is handled like a completed sign-out. Any other error is passed
                            // to the listener, and no sign-in follows.
                            if (!exception.getErrorCode().equals("no_current_account")) {
                                if (adListener != null)
                                    adListener.onError(exception);
                            } else {
                                mAccount = null;
                                multiTenantAccount = null;
                                msalClientApp.signIn(signinParamsBuilder.build());
                            }
                        }
                    });
                } catch (Exception e) {
                    QLog.e(ADHelper.class, e);
                    if (adListener != null)
                        adListener.onError(e);
                }
            } else {
                msalClientApp.signIn(signinParamsBuilder.build());
            }
        });
    }

    /**
     * Any account found at startup or reported as changed is recorded and then immediately signed
     * out, so the app starts with nobody signed in. If signOut(callback) returns early because AD
     * is disabled, setupCallback is never called on that path.
     */
    private void prepareAccount(final ADSetupCallback setupCallback) {

        if ( msalClientApp == null )
            return;

        msalClientApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(@Nullable IAccount activeAccount) {

                if (Objects.nonNull(activeAccount)) {

                    multiTenantAccount = activeAccount;

                    mAccount = OAuthDataRequest.of(activeAccount);

                    QLog.d(ADHelper.class, "User is Logged");

                    // The fields are cleared and onAccountLoaded fires only inside the sign-out
                    // callbacks, never before sign-out finishes.
                    signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                        @Override
                        public void onSignOut() {
                            mAccount = null;
                            multiTenantAccount = null;
                            if (setupCallback != null)
                                setupCallback.onAccountLoaded();
                        }

                        @Override
                        public void onError(MsalException exception) {
                            QLog.e(ADHelper.class, exception);
                            if (!exception.getErrorCode().equals("no_current_account")) {
                                if (setupCallback != null)
                                    setupCallback.onError(exception);
                            } else {
                                mAccount = null;
                                multiTenantAccount = null;
                                if (setupCallback != null)
                                    setupCallback.onAccountLoaded();
                            }
                        }
                    });

                } else {

                    if (setupCallback != null)
                        setupCallback.onAccountLoaded();

                }
            }

            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {
                // A change to a null current account needs no sign-out, so onAccountChanged is
                // reported directly.
                if (Objects.nonNull(currentAccount)) {

                    mAccount = OAuthDataRequest.of(currentAccount);
                    multiTenantAccount = currentAccount;

                    QLog.d(ADHelper.class, "Performing logout");

                    signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                        @Override
                        public void onSignOut() {
                            mAccount = null;
                            multiTenantAccount = null;
                            if (setupCallback != null)
                                setupCallback.onAccountChanged();
                        }

                        @Override
                        public void onError(MsalException exception) {
                            QLog.e(ADHelper.class, exception);
                            if (!exception.getErrorCode().equals("no_current_account")) {
                                if (setupCallback != null)
                                    setupCallback.onError(exception);
                            } else {
                                mAccount = null;
                                multiTenantAccount = null;
                                if (setupCallback != null)
                                    setupCallback.onAccountChanged();
                            }
                        }
                    });
                } else {
                    if (setupCallback != null)
                        setupCallback.onAccountChanged();
                }
            }

            @Override
            public void onError(MsalException exception) {
                QLog.e(ADHelper.class, exception);
                if (setupCallback != null)
                    setupCallback.onError(exception);
            }
        });
    }

    /**
     * Routes the result to the listener stored with setADListenerCallback. Both a normal sign-out
     * and "no_current_account" are reported as onSignOut.
     */
    public void signOut() {

        signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {

            @Override
            public void onSignOut() {

                mAccount = null;
                multiTenantAccount = null;

                QLog.d(ADHelper.class, "User is signed out");

                if (ADListenerCallback != null)
                    ADListenerCallback.onSignOut();
            }

            @Override
            public void onError(MsalException exception) {
                QLog.e(ADHelper.class, exception);
                if (!exception.getErrorCode().equals("no_current_account")) {
                    if (ADListenerCallback != null)
                        ADListenerCallback.onError(exception);
                } else {
                    if (ADListenerCallback != null)
                        ADListenerCallback.onSignOut();
                }
            }

        });
    }

    /**
     * Returns without calling signOutCallback when AD is disabled. When no account is held, the
     * callback runs synchronously on the caller's thread; otherwise MSAL's signOut runs on the
     * common pool through runAsync. getParams may block on a network fetch, so this method can
     * block its caller.
     */
    public void signOut(ISingleAccountPublicClientApplication.SignOutCallback signOutCallback) {

        ADParams adParams = getParams();
        if ( adParams == null )
            return;

        if ( adParams.isADEnabled() ) {

            if ((mAccount == null) && (multiTenantAccount == null)) {

                signOutCallback.onSignOut();

            } else {

                    try {
                        CompletableFuture.runAsync( ()-> {
                            msalClientApp.signOut(signOutCallback);
                        });
                    } catch (Exception e) {
                        QLog.e(ADHelper.class, e);
                    }

            }

        }

    }

    /**
     * Builds the callback that interactive sign-ins use. On success it stores the new account in
     * both fields before notifying adListener.
     */
    private AuthenticationCallback getAuthenticationCallback(Activity mContext, boolean signoutAfterSuccess, ADListenerCallback adListener) {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                QLog.d(ADHelper.class, "Successfully authenticated");

                OAuthDataRequest mCurrentAccount = OAuthDataRequest.of(authenticationResult);

                mAccount = mCurrentAccount;
                multiTenantAccount = authenticationResult.getAccount();

                // Listener first, sign-out second: the listener sees the account, then the fields
                // are cleared, so the login only proves who the user is and leaves no session
                // behind.
                if (signoutAfterSuccess) {

                    QLog.d(ADHelper.class, "Signout after success...");

                    if (adListener != null)
                        adListener.onSuccess(mCurrentAccount);

                    // Sign-out is posted to the activity's UI thread. With a null activity no
                    // sign-out happens, and the account stays stored.
                    if (mContext != null)
                        mContext.runOnUiThread(() -> {
                            try {
                                signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                                    @Override
                                    public void onSignOut() {
                                        mAccount = null;
                                        multiTenantAccount = null;
                                    }

                                    @Override
                                    public void onError(MsalException exception) {

                                    }
                                });
                            } catch (Exception e) {
                                QLog.e(ADHelper.class, e);
                                if (adListener != null) {
                                    adListener.onError(e);
                                }
                            }
                        });

                } else {
                    if (adListener != null)
                        adListener.onSuccess(mCurrentAccount);
                }


            }

            @Override
            public void onError(MsalException exception) {
                QLog.e(ADHelper.class, exception);
                if (adListener != null) {
                    adListener.onError(exception);
                }
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                QLog.d(ADHelper.class, "User cancelled login.");
                if (adListener != null) {
                    adListener.onCancel();
                }
            }
        };
    }

    /**
     * Returns the cached value when one exists. Otherwise, if the network service reports a
     * connection, it blocks on GetBasicInfoREST.execute() through supplyAsync().get() and then
     * reads both flags from Configuracoes. For example, when offline, isSuccess stays false, so
     * the flags come from stored configuration and are not cached, and the next call tries the
     * fetch again.
     */
    public ADParams getParams() {
        if (mAdParams != null)
            return mAdParams;

        boolean isSuccess = false;
        if (AppServices.getInstance().getNetworkService() != null &&
                AppServices.getInstance().getNetworkService().isAppConnected()) {
            try {
                isSuccess = CompletableFuture.supplyAsync(() -> {
                    return GetBasicInfoREST.execute();
                }).get();
            } catch (Exception e) {
                QLog.e(ADHelper.class, e);
            }

        }

        ADParams params = new ADParams();
        params.setADEnabled(Configuracoes.findByKey("basicinfo.isLoginAD").getBoolean(false));
        params.setADExclusive(Configuracoes.findByKey("basicinfo.isLoginADExclusive").getBoolean(false));

        // Caching only after a successful fetch keeps offline results from being frozen for the
        // rest of the session.
        if (isSuccess)
            mAdParams = params;

        return params;
    }

    /**
     * True only while mAccount is set. Every sign-out path and the sign-out after a successful
     * checkUserLogin clear it.
     */
    public boolean isSignedIn() {
        return mAccount != null;
    }

    /**
     * Returns null when the client, its configuration or its default authority is missing, and
     * acquireTokenSilent then returns without acting.
     */
    private Authority getAuthority() {

        if (msalClientApp == null || msalClientApp.getConfiguration() == null || msalClientApp.getConfiguration().getDefaultAuthority() == null) {
            return null;
        }

        //getting the authority information from single account mode
        return msalClientApp.getConfiguration().getDefaultAuthority();
    }

}
