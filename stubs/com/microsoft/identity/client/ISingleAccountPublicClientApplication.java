// Stand-in for com.microsoft.identity.client.ISingleAccountPublicClientApplication (MSAL for Android,
// not served): the members the app calls.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);

    IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException, InterruptedException;

    void signOut(SignOutCallback callback);

    interface SignOutCallback {
        void onSignOut();

        void onError(MsalException exception);
    }
}
