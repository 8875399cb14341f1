// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): callback of an interactive sign-in.
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {

    void onCancel();
}
