// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): an account with its claims, one tenant profile per tenant.
package com.microsoft.identity.client;

import java.util.Collections;
import java.util.Map;

public class MultiTenantAccount implements IAccount {

    private final String id;
    private final Map<String, ?> claims;

    MultiTenantAccount(String id, Map<String, ?> claims) {
        this.id = id;
        this.claims = Collections.unmodifiableMap(claims);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, ?> getClaims() {
        return claims;
    }

    /** The stand-in account lives in one tenant: its "tid" claim maps to the account itself. */
    public Map<String, IAccount> getTenantProfiles() {
        return Collections.singletonMap(String.valueOf(claims.get("tid")), this);
    }
}
