// Stand-in for com.microsoft.identity.client.IAccount (MSAL for Android, not served).
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
}
