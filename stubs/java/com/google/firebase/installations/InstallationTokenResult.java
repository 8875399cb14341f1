// Stand-in for Firebase InstallationTokenResult (cloud service unavailable here): holds a locally made token.
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String mToken;

    InstallationTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
