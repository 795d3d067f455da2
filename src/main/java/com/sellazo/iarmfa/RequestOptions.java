/*
 * Request settings fixed at construction apart from mAccount, which is public and not final so a
 * caller can set it after a sign-in; the constructor stores each argument as given, with no
 * checks.
 */
package com.sellazo.iarmfa;

import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.Prompt;

/**
 * What one token request asks for, as getCurrentRequestOptions fills it. mAccount is set once a
 * sign-in has succeeded, so that a later silent request targets that account.
 */
class RequestOptions {
    final String mLoginHint;
    /**
     * The only field written after construction; any holder of the object can replace it.
     */
    public IAccount mAccount;
    final Prompt mPrompt;
    /**
     * Space-separated scopes; MsalWrapper splits this string for each request, so it must not be
     * null.
     */
    final String mScope;
    final String mExtraScope;
    final String mClaims;
    final boolean mEnablePII;
    final boolean mForceRefresh;
    final String mAuthority;
    /**
     * Only BEARER exists, and MsalWrapper passes no scheme, leaving the library's default in
     * force.
     */
    final Constants.AuthScheme mAuthScheme;
    final String mPopHttpMethod;
    final String mPopResourceUrl;

    RequestOptions(final String loginHint,
                   final IAccount account,
                   final Prompt prompt,
                   final String scope,
                   final String extraScope,
                   final String claims,
                   final boolean enablePII,
                   final boolean forceRefresh,
                   final String authority,
                   final Constants.AuthScheme authScheme,
                   final String popHttpMethod,
                   final String popResourceUrl) {
        mLoginHint = loginHint;
        mAccount = account;
        mPrompt = prompt;
        mScope = scope;
        mExtraScope = extraScope;
        mClaims = claims;
        mEnablePII = enablePII;
        mForceRefresh = forceRefresh;
        mAuthority = authority;
        mAuthScheme = authScheme;
        mPopHttpMethod = popHttpMethod;
        mPopResourceUrl = popResourceUrl;
    }
}
