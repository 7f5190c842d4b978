// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth, not served), as
// google-api-client-android's GoogleAccountCredential calls it: hands out an OAuth token for the
// account without a sign-in service. Tests may set accessToken.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    /** The token every account gets. */
    public static String accessToken = "local-drive-token";

    /**
     * scope is ignored and no service is asked, unlike the real call.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return accessToken;
    }

    public static void clearToken(Context context, String token) {
        // Tokens are not cached here, so there is nothing to clear.
    }
}
