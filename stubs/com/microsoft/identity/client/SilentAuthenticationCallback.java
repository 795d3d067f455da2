/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: the outcome of a silent token request, delivered on the main
 * thread.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface SilentAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);
}
