/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: the prompt behaviour of an interactive request (LOGIN: the user
 * is always asked to sign in).
 */
package com.microsoft.identity.client;

public enum Prompt {
    /**
     * Only LOGIN here; MSAL also has SELECT_ACCOUNT, CONSENT and WHEN_REQUIRED.
     */
    LOGIN
}
