// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): the account currently signed in.
package com.microsoft.identity.client;

public interface ICurrentAccountResult {

    IAccount getCurrentAccount();
}
