/*
 * Wraps a public client application of the Microsoft sign-in library (MSAL). create_String is the
 * only way to get an instance: it asks the library to build the application and hands the wrapper
 * to the callback, keeping the authority for later silent requests. acquireToken and
 * acquireTokenSilent each build the library's parameters from a RequestOptions, start the request
 * and return at once; the outcome arrives later through the callback, with errors and cancel
 * reduced to a text message.
 */
package com.sellazo.iarmfa;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the sign-in library's public client application and runs its interactive and silent token
 * requests. Every outcome is reported through an INotifyOperationResultCallback: the result, or the
 * library's error message.
 */
public class MsalWrapper {
    /**
     * Set once in the constructor; every request of this wrapper goes through this application.
     */
    private final IPublicClientApplication mApplication;
    /**
     * The authority given to create_String, used for silent requests instead of
     * RequestOptions.mAuthority.
     */
    private final String mAuthority;

    private MsalWrapper(final IPublicClientApplication application, final String authority) {
        mApplication = application;
        mAuthority = authority;
    }

    /**
     * Builds the public client application from the given configuration; the library answers
     * asynchronously with the application or its error.
     */
    public static void create_String(final Context context,
                                     final String clientId,
                                     final String authority,
                                     final String redirectUri,
                                     final INotifyOperationResultCallback<MsalWrapper> callback) {
        // Returns before the application exists; onCreated or onError calls back later, so the
        // caller gets a wrapper only in its onSuccess.
        PublicClientApplication.create(context, clientId, authority, redirectUri,
                new IPublicClientApplication.ApplicationCreatedListener() {
                    @Override
                    public void onCreated(final IPublicClientApplication application) {
                        callback.onSuccess(new MsalWrapper(application, authority));
                    }

                    @Override
                    public void onError(final MsalException exception) {
                        // A failed creation yields no wrapper, only the message.
                        callback.showMessage(exception.getMessage());
                    }
                });
    }

    /**
     * Starts an interactive sign-in from the activity with the options' scope and prompt. BEARER,
     * the options' scheme, is the library's default and needs no parameter.
     */
    public void acquireToken(final Activity activity,
                             final RequestOptions options,
                             final INotifyOperationResultCallback<IAuthenticationResult> callback) {
        final AcquireTokenParameters parameters = new AcquireTokenParameters.Builder()
                .startAuthorizationFromActivity(activity)
                .withScopes(scopesOf(options))
                .withPrompt(options.mPrompt)
                .withCallback(new AuthenticationCallback() {
                    @Override
                    public void onSuccess(final IAuthenticationResult authenticationResult) {
                        callback.onSuccess(authenticationResult);
                    }

                    @Override
                    public void onError(final MsalException exception) {
                        callback.showMessage(exception.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        // Cancel carries no exception, so a fixed text goes through the same
                        // showMessage path as errors; the callback alone cannot tell the two
                        // apart.
                        callback.showMessage("User cancelled the sign-in.");
                    }
                })
                .build();

        mApplication.acquireToken(parameters);
    }

    /**
     * Renews the token for options.mAccount without user interaction.
     */
    public void acquireTokenSilent(final RequestOptions options,
                                   final INotifyOperationResultCallback<IAuthenticationResult> callback) {
        // forAccount takes the account a previous sign-in stored in options.mAccount; the
        // authority comes from the wrapper, not from the options.
        final AcquireTokenSilentParameters parameters = new AcquireTokenSilentParameters.Builder()
                .forAccount(options.mAccount)
                .fromAuthority(mAuthority)
                .withScopes(scopesOf(options))
                .withCallback(new SilentAuthenticationCallback() {
                    @Override
                    public void onSuccess(final IAuthenticationResult authenticationResult) {
                        callback.onSuccess(authenticationResult);
                    }

                    @Override
                    public void onError(final MsalException exception) {
                        callback.showMessage(exception.getMessage());
                    }
                })
                .build();

        // Returns at once; the callback's onSuccess or showMessage runs when the library answers.
        mApplication.acquireTokenSilentAsync(parameters);
    }

    /**
     * Splits the scope string on single spaces: "User.Read Mail.Read" gives two scopes. A null
     * mScope throws NullPointerException here, before any request starts. The list is fixed-size,
     * as Arrays.asList returns it.
     */
    private static List<String> scopesOf(final RequestOptions options) {
        return Arrays.asList(options.mScope.split(" "));
    }
}
