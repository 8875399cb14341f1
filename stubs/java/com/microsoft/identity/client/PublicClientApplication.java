// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): a single-account client that signs in offline.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.java.authorities.Authority;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the app's raw MSAL JSON configuration. The default authority is the first
 * "authorities" entry's "authority_url", else https://login.microsoftonline.com/ followed by its
 * "audience"."tenant_id", else ".../common". signIn signs in, with no network and no screen, the
 * account named by the stand-in-only key
 *   "stand_in_account": {"username": "...", "id": "...", "tenant_id": "...", "name": "..."}
 * ("name" defaults to the username). Tokens are unsigned JWT-shaped strings "header.payload."
 * whose base64url JSON payload holds preferred_username, oid, tid, name, iat and exp (one hour).
 * The signed-in account is kept for the life of the process. Callbacks run on the main thread.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private static final String DEFAULT_AUTHORITY_HOST = "https://login.microsoftonline.com/";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all clients and lost when the process ends, whereas MSAL keeps the signed-in
     * account in its on-device cache across restarts.
     */
    private static MultiTenantAccount currentAccount;

    private final PublicClientApplicationConfiguration configuration;
    private final JSONObject standInAccount;
    private boolean accountChecked;
    private MultiTenantAccount lastSeenAccount;

    private PublicClientApplication(PublicClientApplicationConfiguration configuration, JSONObject standInAccount) {
        this.configuration = configuration;
        this.standInAccount = standInAccount;
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            ISingleAccountApplicationCreatedListener listener) {
        try {
            // Only the authorities and stand_in_account keys are read; client_id and redirect_uri
            // are neither checked nor kept, unlike MSAL, which rejects a configuration lacking
            // them.
            JSONObject config = new JSONObject(readRaw(context, configFileResourceId));
            PublicClientApplication app = new PublicClientApplication(
                    new PublicClientApplicationConfiguration(new Authority(new URL(authorityUrl(config)))),
                    config.optJSONObject("stand_in_account"));
            mainHandler.post(() -> listener.onCreated(app));
        } catch (Exception e) {
            MsalException error = new MsalException("invalid_configuration", "Cannot read the MSAL configuration", e);
            mainHandler.post(() -> listener.onError(error));
        }
    }

    private static String readRaw(Context context, int id) throws IOException {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String authorityUrl(JSONObject config) {
        JSONArray authorities = config.optJSONArray("authorities");
        JSONObject first = authorities == null ? null : authorities.optJSONObject(0);
        if (first != null) {
            String url = first.optString("authority_url", "");
            if (!url.isEmpty()) return url;
            JSONObject audience = first.optJSONObject("audience");
            String tenant = audience == null ? "" : audience.optString("tenant_id", "");
            if (!tenant.isEmpty()) return DEFAULT_AUTHORITY_HOST + tenant;
        }
        return DEFAULT_AUTHORITY_HOST + "common";
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void signIn(SignInParameters signInParameters) {
        AuthenticationCallback callback = signInParameters.getCallback();
        if (standInAccount == null) {
            MsalException error = new MsalException("no_account_configured", "The configuration names no stand_in_account");
            mainHandler.post(() -> callback.onError(error));
            return;
        }
        // An account already signed in is simply replaced, whereas MSAL reports an error when
        // signIn is called while one is signed in.
        MultiTenantAccount account;
        synchronized (PublicClientApplication.class) {
            account = new MultiTenantAccount(standInAccount.optString("id"), accountClaims(standInAccount));
            currentAccount = account;
        }
        IAuthenticationResult result = newResult(account);
        mainHandler.post(() -> callback.onSuccess(result));
    }

    @Override
    public void signOut(SignOutCallback callback) {
        boolean signedIn;
        synchronized (PublicClientApplication.class) {
            signedIn = currentAccount != null;
            currentAccount = null;
        }
        if (signedIn) {
            mainHandler.post(callback::onSignOut);
        } else {
            MsalException error = new MsalException("no_current_account", "There is no signed-in account");
            mainHandler.post(() -> callback.onError(error));
        }
    }

    /**
     * The first call on a client reports the current account as loaded; later calls report a
     * change when the account differs from the one seen last.
     */
    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        MultiTenantAccount current;
        synchronized (PublicClientApplication.class) {
            current = currentAccount;
        }
        MultiTenantAccount prior = lastSeenAccount;
        boolean first = !accountChecked;
        accountChecked = true;
        lastSeenAccount = current;
        if (first || prior == current) {
            mainHandler.post(() -> callback.onAccountLoaded(current));
        } else {
            mainHandler.post(() -> callback.onAccountChanged(prior, current));
        }
    }

    @Override
    public void acquireTokenSilentAsync(AcquireTokenSilentParameters parameters) {
        SilentAuthenticationCallback callback = parameters.getCallback();
        MultiTenantAccount current;
        synchronized (PublicClientApplication.class) {
            current = currentAccount;
        }
        IAccount requested = parameters.getAccount();
        if (current == null || requested == null || !current.getId().equals(requested.getId())) {
            MsalException error = new MsalException("no_account_found", "The account is not signed in");
            mainHandler.post(() -> callback.onError(error));
            return;
        }
        // A new token is minted on every call, with no cache or network, whereas MSAL returns its
        // cached token while it is valid and otherwise refreshes it.
        IAuthenticationResult result = newResult(current);
        mainHandler.post(() -> callback.onSuccess(result));
    }

    private static Map<String, Object> accountClaims(JSONObject account) {
        String username = account.optString("username");
        Map<String, Object> claims = new HashMap<>();
        claims.put("preferred_username", username);
        claims.put("oid", account.optString("id"));
        claims.put("tid", account.optString("tenant_id"));
        claims.put("name", account.optString("name", username));
        return claims;
    }

    private static IAuthenticationResult newResult(MultiTenantAccount account) {
        String token;
        try {
            JSONObject payload = new JSONObject(account.getClaims());
            long now = System.currentTimeMillis() / 1000;
            payload.put("iat", now);
            payload.put("exp", now + TOKEN_LIFETIME_SECONDS);
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            token = base64Url(header.toString()) + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
