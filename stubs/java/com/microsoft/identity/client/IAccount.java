// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): a signed-in account.
package com.microsoft.identity.client;

import java.util.Map;

public interface IAccount {

    /** The account's object id (oid). */
    String getId();

    /** The id token claims of the account. */
    Map<String, ?> getClaims();
}
