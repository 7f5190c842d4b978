// Stand-in for the Dropbox Android SDK's sign-in screen (com.dropbox.core.android.AuthActivity, not
// served): the stand-in Auth has the credential ready already, so the screen closes at once.
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
