// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): result of a sign-in or token request.
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();

    IAccount getAccount();
}
