/*
 * Receives the success flag, message or username, UTC expiry and token.
 */
package com.sellazo.iarmfa;

public interface OnResponse {
    void OnResponse(boolean closeActivity, String message, String data, String token);
}
