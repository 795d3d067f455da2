/*
 * Stand-in for the Microsoft Authentication Library for Android (com.microsoft.identity.client),
 * which no registry here serves: a signed-in account.
 */
package com.microsoft.identity.client;

public interface IAccount {
    String getId();

    String getAuthority();

    String getUsername();
}
