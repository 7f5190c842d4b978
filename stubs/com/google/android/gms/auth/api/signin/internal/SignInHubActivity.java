// Stand-in for the sign-in screen of play-services-auth (not served): picks the requested account, or
// defaultAccountName (tests may set it), and returns it to the caller at once, with no sign-in service.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    /** The account the screen picks when the caller names none. */
    public static String defaultAccountName = "drive-user@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("accountName");
        setResult(RESULT_OK, new Intent().putExtra("accountName", name != null ? name : defaultAccountName));
        finish();
    }
}
