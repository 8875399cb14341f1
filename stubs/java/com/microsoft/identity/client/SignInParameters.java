// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): parameters of an interactive sign-in.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

/**
 * The stand-in signs in without any screen, so only the callback is kept from the builder.
 */
public class SignInParameters {

    private final AuthenticationCallback callback;

    private SignInParameters(AuthenticationCallback callback) {
        this.callback = callback;
    }

    public static SignInParametersBuilder builder() {
        return new SignInParametersBuilder();
    }

    public AuthenticationCallback getCallback() {
        return callback;
    }

    public static class SignInParametersBuilder {

        private AuthenticationCallback callback;

        public SignInParametersBuilder withActivity(Activity activity) {
            return this;
        }

        public SignInParametersBuilder withScopes(List<String> scopes) {
            return this;
        }

        /**
         * The prompt is ignored, so LOGIN never forces the user to re-enter credentials as it does
         * in MSAL.
         */
        public SignInParametersBuilder withPrompt(Prompt prompt) {
            return this;
        }

        public SignInParametersBuilder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public SignInParameters build() {
            return new SignInParameters(callback);
        }
    }
}
