// Stand-in for MSAL's single-account client (com.microsoft.identity.client.SingleAccountPublicClientApplication,
// not served). No sign-in service: signIn signs the loginHint, or defaultUsername (tests may set it), in at
// once and remembers the account in shared preferences, as MSAL's account cache does; tokens are
// accessToken (tests may set it) for the signed-in account.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalException;

public class SingleAccountPublicClientApplication implements ISingleAccountPublicClientApplication {
    public static String defaultUsername = "onedrive-user@localhost";
    public static String accessToken = "local-graph-token";
    private final SharedPreferences cache;
    private final PublicClientApplicationConfiguration configuration;

    SingleAccountPublicClientApplication(Context context, PublicClientApplicationConfiguration configuration) {
        this.cache = context.getSharedPreferences("com.microsoft.identity.client.account_cache", Context.MODE_PRIVATE);
        this.configuration = configuration;
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * No screen appears and scopes are ignored, and an account already signed in is replaced,
     * while MSAL refuses a second sign-in.
     */
    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        String username = loginHint != null ? loginHint : defaultUsername;
        cache.edit().putString("username", username).apply();
        callback.onSuccess(result(username));
    }

    /**
     * scopes and authority are ignored, and this may run on the main thread, which MSAL forbids
     * for this blocking call.
     */
    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException {
        String username = cache.getString("username", null);
        if (username == null) {
            throw new MsalException("no_current_account", "No account is signed in");
        }
        return result(username);
    }

    @Override
    public void signOut(SignOutCallback callback) {
        cache.edit().remove("username").apply();
        callback.onSignOut();
    }

    private static IAuthenticationResult result(final String username) {
        final String header = "Bearer " + accessToken;
        return new IAuthenticationResult() {
            @Override
            public String getAuthorizationHeader() {
                return header;
            }

            @Override
            public IAccount getAccount() {
                return new IAccount() {
                    @Override
                    public String getUsername() {
                        return username;
                    }
                };
            }
        };
    }
}
