// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): parameters of a silent token request.
package com.microsoft.identity.client;

import java.util.List;

/**
 * Tokens are always minted afresh by the stand-in, so only the account and callback are kept.
 */
public class AcquireTokenSilentParameters {

    private final IAccount account;
    private final SilentAuthenticationCallback callback;

    private AcquireTokenSilentParameters(IAccount account, SilentAuthenticationCallback callback) {
        this.account = account;
        this.callback = callback;
    }

    public IAccount getAccount() {
        return account;
    }

    public SilentAuthenticationCallback getCallback() {
        return callback;
    }

    public static class Builder {

        private IAccount account;
        private SilentAuthenticationCallback callback;

        /**
         * Authority, force-refresh and scopes are ignored by this builder, whereas MSAL uses them
         * to pick the authority, bypass its token cache and scope the token.
         */
        public Builder fromAuthority(String authority) {
            return this;
        }

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        public Builder forceRefresh(boolean forceRefresh) {
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            return this;
        }

        public Builder withCallback(SilentAuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(account, callback);
        }
    }
}
