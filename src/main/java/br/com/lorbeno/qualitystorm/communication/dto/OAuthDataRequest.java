/*
 * Builds the JSON body for an OAuth sign-in request from an MSAL account, current-account result
 * or authentication result. Each factory passes the account to UserData.of, which reads its id,
 * name and email claims, then wraps the result. Only the authentication-result factory fills
 * idToken, using the access token. Lombok's @NonNull makes the generated constructor and setters
 * throw NullPointerException on a null userData or validationKey.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ICurrentAccountResult;
import com.microsoft.identity.client.MultiTenantAccount;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.NonNull;

@Data
public class OAuthDataRequest {

    private String idToken;

    @JsonProperty("validation_key")
    @NonNull
    private String validationKey = StringUtils.getDigest("QualityStorm", DateUtils.formatToIsoDate(null));

    @JsonProperty("user_data")
    @NonNull
    private UserData userData;

    @JsonProperty("credentials")
    private Credentials credentials;

    /**
     * Sends no token, so idToken stays null; the same holds for the ICurrentAccountResult
     * overload.
     */
    public static OAuthDataRequest of(IAccount account) {
        var userData = UserData.of(account, null);
        var result = new OAuthDataRequest(userData);
        result.setIdToken(null);
        return result;
    }

    public static OAuthDataRequest of(ICurrentAccountResult currentAccountResult) {
        var userData = UserData.of(currentAccountResult.getCurrentAccount(), null);
        var result = new OAuthDataRequest(userData);
        result.setIdToken(null);
        return result;
    }

    /**
     * The access token, not an ID token, is what goes into idToken here.
     */
    public static OAuthDataRequest of(IAuthenticationResult authenticationResult) {
        var userData = UserData.of(authenticationResult.getAccount(), null);
        var result = new OAuthDataRequest(userData);
        result.setIdToken(authenticationResult.getAccessToken());
        return result;
    }

    @Data
    public static class UserData {
        @JsonProperty("id")
        private String oid;
        @JsonProperty("email")
        private String email;
        @JsonProperty("name")
        private String name;
        @JsonProperty("app_password")
        private String appPassword;
        @JsonIgnore
        private IAccount account;

        public static UserData of(IAccount account, String appPassword) {
            UserData retVal = new UserData();
            if ((account instanceof MultiTenantAccount)) {
                MultiTenantAccount multiTenantAccount = (MultiTenantAccount) account;
                // An AtomicReference is used so the lambda below can replace the map, because
                // captured locals must be effectively final.
                AtomicReference<Map<String, ?>> claims = new AtomicReference<>(multiTenantAccount.getClaims());
                if (claims.get() == null && multiTenantAccount.getTenantProfiles().size() > 0) {
                    // Which profile counts as first depends on the map's iteration order.
                    multiTenantAccount.getTenantProfiles().values().stream().findFirst()
                            .ifPresent(tenantProfile -> claims.set(tenantProfile.getClaims()));
                }
                if (claims.get() != null) {
                    retVal.setOid((String) (claims.get().get("oid") != null ? claims.get().get("oid") : ""));
                    retVal.setName((String) (claims.get().get("name") != null ? claims.get().get("name") : ""));
                    retVal.setEmail((String) (claims.get().get("preferred_username") != null ? claims.get().get("preferred_username") : ""));
                }
            }
            if (TextUtils.isEmpty(retVal.getOid())) {
                if (account.getClaims() != null
                        && account.getClaims().containsKey("oid")) {
                    Map<String, ?> claims = account.getClaims();
                    retVal.setOid((String) (claims.get("oid") != null ? claims.get("oid") : ""));
                    retVal.setName((String) (claims.get("name") != null ? claims.get("name") : ""));
                    retVal.setEmail((String) (claims.get("preferred_username") != null ? claims.get("preferred_username") : ""));
                } else {
                    // Only the id is set on this path; name and email stay null.
                    retVal.setOid(account.getId());
                }
            }
            retVal.setAppPassword(appPassword);
            return retVal;
        }

    }

    @Data
    public static class Credentials {
        @JsonProperty("username")
        @NonNull
        private String username;
        @JsonProperty("password")
        @NonNull
        private String password;

        public static Credentials of(String username, String password) {
            return new Credentials(username, password);
        }
    }

}
