/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: what a silent token request asks for.
 */
package com.microsoft.identity.client;

import java.util.List;

public class AcquireTokenSilentParameters {
    private final IAccount mAccount;
    private final String mAuthority;
    private final List<String> mScopes;
    private final SilentAuthenticationCallback mCallback;

    private AcquireTokenSilentParameters(final Builder builder) {
        mAccount = builder.mAccount;
        mAuthority = builder.mAuthority;
        mScopes = builder.mScopes;
        mCallback = builder.mCallback;
    }

    public IAccount getAccount() {
        return mAccount;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public List<String> getScopes() {
        return mScopes;
    }

    public SilentAuthenticationCallback getCallback() {
        return mCallback;
    }

    /**
     * Unlike MSAL's builder, this one has no forceRefresh option.
     */
    public static class Builder {
        private IAccount mAccount;
        private String mAuthority;
        private List<String> mScopes;
        private SilentAuthenticationCallback mCallback;

        public Builder forAccount(final IAccount account) {
            mAccount = account;
            return this;
        }

        public Builder fromAuthority(final String authority) {
            mAuthority = authority;
            return this;
        }

        public Builder withScopes(final List<String> scopes) {
            mScopes = scopes;
            return this;
        }

        public Builder withCallback(final SilentAuthenticationCallback callback) {
            mCallback = callback;
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(this);
        }
    }
}
