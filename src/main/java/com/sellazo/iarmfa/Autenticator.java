/*
 * Drives MSAL token acquisition for a host activity and reports every outcome through OnResponse
 * callbacks. InitializeMsal must run first: it creates the MsalWrapper once and stores the request
 * options, and until the wrapper exists both acquire methods answer with a failure instead of
 * calling it. AcquireToken runs an interactive request with fresh options, and on success it
 * stores the returned account into the shared request options, which AcquireTokenSilent then
 * reuses. A successful result reports the username, the UTC expiry from formatDateAsUTC and the
 * access token, which is also kept in Token.
 */
package com.sellazo.iarmfa;

import android.app.Activity;
import android.util.Log;

import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.Prompt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Autenticator {
    private MsalWrapper mMsalWrapper;

    /**
     * Each listener field is overwritten on every call and read only when the callback fires, so
     * if a call is repeated before the earlier one completes, the latest listener receives the
     * result.
     */
    private OnResponse acquireTokenListener;
    private OnResponse acquireSilentTokenListener;
    private OnResponse createMsalListener;

    /**
     * These are the shared options used for silent requests, and their mAccount is filled in only
     * after an interactive or silent success.
     */
    private RequestOptions requestOptions;

    //AppConfiguration
    public String ClientId;
    public String Authority;
    public String RedirectUri;

    public Activity UnityActivity;

    //Resultado
    public String Token;

    public Autenticator(Activity ua, String clientId, String authority, String redirectURI) {
        UnityActivity = ua;

        ClientId = clientId;
        Authority = authority;
        RedirectUri = redirectURI;
    }

    public void InitializeMsal(OnResponse response) {
        createMsalListener = response;

        // The options are rebuilt on every initialization, which discards any account stored by an
        // earlier token success.
        requestOptions = getCurrentRequestOptions();

        // The wrapper is created only once, and later calls report success at once without calling
        // create_String again.
        if (mMsalWrapper == null) {
            Log.d("LOG-MFA", "MsalWrapper class creation...");
            // Creates a MsalWrapper instance.
            MsalWrapper.create_String(UnityActivity.getApplicationContext(), ClientId, Authority, RedirectUri, new INotifyOperationResultCallback<MsalWrapper>() {
                @Override
                public void onSuccess(MsalWrapper result) {
                    mMsalWrapper = result;
                    Log.d("LOG-MFA", "MsalWrapper.create_String success");

                    // A success here carries no message or data, so all three strings are empty.
                    createMsalListener.OnResponse(true, "", "", "");
                }

                @Override
                public void showMessage(final String message) {
                    Log.d("LOG-MFA", "create_String error: " + message);
                    createMsalListener.OnResponse(false, message, "", "");
                }
            });
        } else {
            Log.d("LOG-MFA", "MsalWrapper already created");
            createMsalListener.OnResponse(true, "", "", "");
        }
    }

    public void AcquireToken(OnResponse response) {
        acquireTokenListener = response;

        INotifyOperationResultCallback<IAuthenticationResult> callback = new INotifyOperationResultCallback<IAuthenticationResult>() {
            @Override
            public void onSuccess(final IAuthenticationResult result) {
                Token = result.getAccessToken();
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success");
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success, Expires '" + result.getExpiresOn().toString() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success, AuthenticationScheme '" + result.getAuthenticationScheme() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success, AuthorizationHeader received");
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success, TenantId '" + result.getTenantId() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success, Account '" + result.getAccount().getUsername() + "', '" + result.getAccount().getAuthority() + "', '" + result.getAccount().getId() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken success, Token received");

                // Saving the account lets a later AcquireTokenSilent target this user, since the
                // interactive request itself used separate options built by
                // getCurrentRequestOptions.
                requestOptions.mAccount = result.getAccount();
                // Expiry is sent as UTC "yyyy-MM-dd HH:mm:ss.SSS", as on the silent path.
                acquireTokenListener.OnResponse(true, result.getAccount().getUsername(), formatDateAsUTC(result.getExpiresOn()), Token);
            }

            @Override
            public void showMessage(final String message) {
                Log.d("LOG-MFA", "mMsalWrapper.acquireToken error: " + message);
                acquireTokenListener.OnResponse(false, message, "", "");
            }
        };

        // A null wrapper means InitializeMsal has not completed successfully, so the listener gets
        // a failure and no request is made.
        if (mMsalWrapper != null) {
            mMsalWrapper.acquireToken(UnityActivity, getCurrentRequestOptions(), callback);
        } else {
            acquireTokenListener.OnResponse(false, "MSAL Not initialized", "", "");
        }
    }

    /**
     * Depends on requestOptions from InitializeMsal; until either acquire path has succeeded,
     * their account is still unset.
     */
    public void AcquireTokenSilent(OnResponse response) {
        acquireSilentTokenListener = response;

        INotifyOperationResultCallback<IAuthenticationResult> callback = new INotifyOperationResultCallback<IAuthenticationResult>() {
            @Override
            public void onSuccess(final IAuthenticationResult result) {
                Token = result.getAccessToken();
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success");
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success, Expires '" + result.getExpiresOn().toString() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success, AuthenticationScheme '" + result.getAuthenticationScheme() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success, AuthorizationHeader received");
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success, TenantId '" + result.getTenantId() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success, Account '" + result.getAccount().getUsername() + "', '" + result.getAccount().getAuthority() + "', '" + result.getAccount().getId() + "'");
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent success, Token received");

                requestOptions.mAccount = result.getAccount();

                acquireSilentTokenListener.OnResponse(true, result.getAccount().getUsername(), formatDateAsUTC(result.getExpiresOn()), Token);
            }

            @Override
            public void showMessage(final String message) {
                Log.d("LOG-MFA", "mMsalWrapper.acquireTokenSilent error: " + message);
                acquireSilentTokenListener.OnResponse(false, message, "", "");
            }
        };

        if (mMsalWrapper != null) {
            mMsalWrapper.acquireTokenSilent(requestOptions, callback);
        } else {
            acquireSilentTokenListener.OnResponse(false, "MSAL Not initialized", "", "");
        }
    }

    /**
     * Builds a new options object on each call, with a login prompt, the user.read scope and a
     * bearer scheme, and every other argument empty, null or false.
     */
    private RequestOptions getCurrentRequestOptions() {
        final Prompt promptBehavior = Prompt.LOGIN;
        final Constants.AuthScheme scheme = Constants.AuthScheme.BEARER;

        final RequestOptions options = new RequestOptions(
                "",
                null,
                promptBehavior,
                "user.read",
                "",
                "",
                false,
                false,
                "",
                scheme,
                null,
                "");

        return options;
    }

    /**
     * Writes the instant in UTC whatever the device zone, with milliseconds, so an expiry at 15:30
     * on a device at UTC+2 comes out ending in 13:30:00.000.
     */
    public static String formatDateAsUTC(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }
}
