/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: what an interactive token request asks for.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    private final Activity mActivity;
    private final List<String> mScopes;
    /**
     * This stub stores the prompt but offers nothing to read it back, unlike MSAL, whose
     * parameters expose it through getPrompt.
     */
    private final Prompt mPrompt;
    private final AuthenticationCallback mCallback;

    private AcquireTokenParameters(final Builder builder) {
        mActivity = builder.mActivity;
        mScopes = builder.mScopes;
        mPrompt = builder.mPrompt;
        mCallback = builder.mCallback;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public List<String> getScopes() {
        return mScopes;
    }

    public AuthenticationCallback getCallback() {
        return mCallback;
    }

    public static class Builder {
        private Activity mActivity;
        private List<String> mScopes;
        private Prompt mPrompt;
        private AuthenticationCallback mCallback;

        public Builder startAuthorizationFromActivity(final Activity activity) {
            mActivity = activity;
            return this;
        }

        public Builder withScopes(final List<String> scopes) {
            mScopes = scopes;
            return this;
        }

        public Builder withPrompt(final Prompt prompt) {
            mPrompt = prompt;
            return this;
        }

        public Builder withCallback(final AuthenticationCallback callback) {
            mCallback = callback;
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
