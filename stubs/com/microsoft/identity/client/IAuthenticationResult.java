// Stand-in for com.microsoft.identity.client.IAuthenticationResult (MSAL for Android, not served).
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    /** "Bearer " plus the access token. */
    String getAuthorizationHeader();

    IAccount getAccount();
}
