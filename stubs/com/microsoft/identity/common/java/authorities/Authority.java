// Stand-in for MSAL's authority type (com.microsoft.identity.common.java.authorities.Authority, not served).
package com.microsoft.identity.common.java.authorities;

import java.net.URL;

public class Authority {
    private final URL authorityUrl;

    public Authority(URL authorityUrl) {
        this.authorityUrl = authorityUrl;
    }

    public URL getAuthorityURL() {
        return authorityUrl;
    }
}
