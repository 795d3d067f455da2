/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: the answer to a successful token request.
 */
package com.microsoft.identity.client;

import java.util.Date;

public interface IAuthenticationResult {
    String getAccessToken();

    Date getExpiresOn();

    String getAuthenticationScheme();

    String getTenantId();

    IAccount getAccount();
}
