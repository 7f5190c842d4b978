// Stand-in for com.google.android.gms.ads.AdRequest (play-services-ads).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest(Builder builder) {
    }

    /** The request's data as the SDK's internal loaders take it (the fragment in app.ads reads it). */
    public AdRequest getRequestData() {
        return this;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
