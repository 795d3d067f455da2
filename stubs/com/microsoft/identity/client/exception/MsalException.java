/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: the library's error, an error code plus a message.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String mErrorCode;

    public MsalException(final String errorCode, final String errorMessage) {
        super(errorMessage);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
