/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves, and for the sign-in service behind it. It checks the configuration
 * it is given (a client id, an https authority naming a tenant, a redirect URI), signs in
 * interactively as one stand-in user (no sign-in page is shown: the user's part is played here)
 * and keeps that account, then renews tokens silently for it. Each token is random and expires one
 * hour after it is issued. Like the library, it answers on the main thread after the call returns.
 */
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

public class PublicClientApplication implements IPublicClientApplication {
    private static final String ILLEGAL_ARGUMENT = "illegal_argument_exception";
    private static final String STAND_IN_USERNAME = "standin.user@example.com";
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom mRandom = new SecureRandom();
    private final String mAuthority;
    private final String mTenantId;
    /**
     * The signed-in account is held only in this field, so each new instance starts with no
     * account. The real library keeps its account cache in persistent storage, so accounts survive
     * a new instance or an app restart.
     */
    private IAccount mAccount;

    private PublicClientApplication(final String authority, final String tenantId) {
        mAuthority = authority;
        mTenantId = tenantId;
    }

    public static void create(final Context context, final String clientId, final String authority,
                              final String redirectUri, final ApplicationCreatedListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            final PublicClientApplication application =
                    new PublicClientApplication(authority, tenantOf(clientId, authority, redirectUri));
            mainHandler.post(() -> listener.onCreated(application));
        } catch (final MsalException e) {
            mainHandler.post(() -> listener.onError(e));
        }
    }

    /** Checks the configuration and returns the tenant, the authority's first path segment. */
    private static String tenantOf(final String clientId, final String authority, final String redirectUri)
            throws MsalException {
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new MsalException("invalid_parameter", "The configuration has no client id.");
        }
        final URI authorityUri = parse(authority);
        final String tenant = authorityUri == null || authorityUri.getPath() == null
                ? "" : authorityUri.getPath().replaceAll("^/+", "").split("/")[0];
        if (authorityUri == null || !"https".equals(authorityUri.getScheme())
                || authorityUri.getHost() == null || tenant.isEmpty()) {
            throw new MsalException("malformed_url",
                    "Authority '" + authority + "' is not an https URL naming a tenant (https://host/tenant).");
        }
        final URI redirect = parse(redirectUri);
        if (redirect == null || redirect.getScheme() == null) {
            throw new MsalException("malformed_url", "Redirect URI '" + redirectUri + "' is not a valid URI.");
        }
        return tenant;
    }

    private static URI parse(final String value) {
        try {
            return value == null ? null : new URI(value);
        } catch (final URISyntaxException e) {
            return null;
        }
    }

    @Override
    public void acquireToken(final AcquireTokenParameters parameters) {
        final AuthenticationCallback callback = parameters.getCallback();
        mMainHandler.post(() -> {
            if (parameters.getActivity() == null || parameters.getScopes() == null
                    || parameters.getScopes().isEmpty()) {
                callback.onError(new MsalException(ILLEGAL_ARGUMENT,
                        "acquireToken needs an activity and at least one scope."));
                return;
            }
            // The stand-in user signs in; the same user keeps the same account.
            if (mAccount == null) {
                // The account id is a random UUID made once per instance. It is not the user's
                // directory object id that the real library reports.
                mAccount = new Account(UUID.randomUUID().toString(), mAuthority, STAND_IN_USERNAME);
            }
            callback.onSuccess(issueToken());
        });
    }

    @Override
    public void acquireTokenSilentAsync(final AcquireTokenSilentParameters parameters) {
        final SilentAuthenticationCallback callback = parameters.getCallback();
        mMainHandler.post(() -> {
            final IAccount account = parameters.getAccount();
            if (account == null) {
                callback.onError(new MsalException(ILLEGAL_ARGUMENT, "acquireTokenSilent: account is null"));
            } else if (parameters.getAuthority() == null || parameters.getScopes() == null
                    || parameters.getScopes().isEmpty()) {
                callback.onError(new MsalException(ILLEGAL_ARGUMENT,
                        "acquireTokenSilent needs an authority and at least one scope."));
            } else if (mAccount == null || !mAccount.getId().equals(account.getId())) {
                callback.onError(new MsalException("no_account_found",
                        "No signed-in account matches the given account; sign in interactively."));
            } else {
                // Each silent call here issues a fresh random token with a new one-hour expiry,
                // even if an earlier one is still valid. The real library returns a cached access
                // token while it is unexpired, unless a refresh is forced. It also ignores the
                // requested scopes and authority beyond the null and empty checks.
                callback.onSuccess(issueToken());
            }
        });
    }

    private IAuthenticationResult issueToken() {
        final byte[] bytes = new byte[32];
        mRandom.nextBytes(bytes);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        return new Result(token, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS), mTenantId, mAccount);
    }

    private static final class Account implements IAccount {
        private final String mId;
        private final String mAuthority;
        private final String mUsername;

        Account(final String id, final String authority, final String username) {
            mId = id;
            mAuthority = authority;
            mUsername = username;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getAuthority() {
            return mAuthority;
        }

        @Override
        public String getUsername() {
            return mUsername;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final String mAccessToken;
        private final Date mExpiresOn;
        private final String mTenantId;
        private final IAccount mAccount;

        Result(final String accessToken, final Date expiresOn, final String tenantId, final IAccount account) {
            mAccessToken = accessToken;
            mExpiresOn = expiresOn;
            mTenantId = tenantId;
            mAccount = account;
        }

        @Override
        public String getAccessToken() {
            return mAccessToken;
        }

        @Override
        public Date getExpiresOn() {
            return mExpiresOn;
        }

        @Override
        public String getAuthenticationScheme() {
            return "Bearer";
        }

        @Override
        public String getTenantId() {
            return mTenantId;
        }

        @Override
        public IAccount getAccount() {
            return mAccount;
        }
    }
}
