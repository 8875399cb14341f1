// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): the authority a client signs in against.
package com.microsoft.identity.common.java.authorities;

import java.net.URL;

public class Authority {

    private final URL authorityUrl;

    public Authority(URL authorityUrl) {
        this.authorityUrl = authorityUrl;
    }

    public URL getAuthorityURL() {
        return authorityUrl;
    }
}
