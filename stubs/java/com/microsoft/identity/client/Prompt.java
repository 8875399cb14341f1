// Stand-in for MSAL (com.microsoft.identity, Microsoft sign-in; needs AndroidX above this build's core 1.6.0): sign-in prompt behaviour (the stand-in never shows a prompt).
package com.microsoft.identity.client;

public enum Prompt {
    LOGIN,
    WHEN_REQUIRED
}
