// Stand-in for com.microsoft.identity.client.PublicClientApplicationConfiguration (MSAL for Android, not
// served): the default authority read from the app's configuration file.
package com.microsoft.identity.client;

import com.microsoft.identity.common.java.authorities.Authority;

public class PublicClientApplicationConfiguration {
    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(Authority defaultAuthority) {
        this.defaultAuthority = defaultAuthority;
    }

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }
}
