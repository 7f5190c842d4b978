// Stand-in for Dropbox's Android OAuth helper (com.dropbox.core.android.Auth, Dropbox Android SDK, not
// served). No browser and no sign-in service: startOAuth2PKCE makes a credential for the given app key at
// once and opens AuthActivity, which closes again, so the app's screen resumes and reads the credential
// with getDbxCredential, as after the real redirect. Tests may set accessToken and refreshToken first.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public class Auth {
    /** The access token the next sign-in hands out. */
    public static String accessToken = "local-dropbox-token";
    /** The refresh token the next sign-in hands out. */
    public static String refreshToken = "local-dropbox-refresh-token";
    private static DbxCredential result;

    /**
     * Ignores requestConfig and scope; the SDK sends the scope in its authorization request and
     * uses the config for the token exchange.
     */
    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig,
                                       Collection<String> scope) {
        // Short-lived token plus refresh token, as the PKCE flow gives.
        result = new DbxCredential(accessToken, System.currentTimeMillis() + 4 * 3600 * 1000L,
                refreshToken, appKey);
        context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static DbxCredential getDbxCredential() {
        return result;
    }
}
