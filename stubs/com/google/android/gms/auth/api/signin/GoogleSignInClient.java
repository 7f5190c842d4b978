// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth, not served):
// the sign-in intent opens the stand-in screen internal.SignInHubActivity; a silent sign-in succeeds for
// the account name the options carry; sign-out and revoke forget the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(context, SignInHubActivity.class);
        if (options.getAccount() != null) {
            intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, options.getAccount().name);
        }
        return intent;
    }

    /**
     * This needs an account in the options, while the real call can also reuse the last signed-in
     * account.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (options.getAccount() == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.signedIn(options.getAccount().name));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn(null);
        return Tasks.forResult(null);
    }

    /**
     * This only signs out, and no grant is revoked.
     */
    public Task<Void> revokeAccess() {
        return signOut();
    }
}
