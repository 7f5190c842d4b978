// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not served).
// Keeps the signed-in account of this process; no sign-in service is asked. The account comes from
// the stand-in sign-in screen (internal.SignInHubActivity) or from a silent sign-in with a known name.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Result extra of the sign-in screen: the chosen account name. */
    static final String EXTRA_ACCOUNT_NAME = "accountName";
    /**
     * The account is held only in memory and is lost when the process ends, while the real class
     * stores it on disk.
     */
    private static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(signedIn(name));
    }

    static GoogleSignInAccount signedIn(String name) {
        lastSignedIn = name == null ? null : GoogleSignInAccount.fromAccount(new Account(name, "com.google"));
        return lastSignedIn;
    }
}
