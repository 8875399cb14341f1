// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): the client configuration read from the raw JSON.
package com.microsoft.identity.client;

import com.microsoft.identity.common.java.authorities.Authority;

public class PublicClientApplicationConfiguration {

    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(Authority defaultAuthority) {
        this.defaultAuthority = defaultAuthority;
    }

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }
}
