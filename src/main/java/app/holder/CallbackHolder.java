/*
 * Stores the AdConfig it is built with in a private final field.
 */
package app.holder;

import app.config.AdConfig;

public class CallbackHolder {
    private final AdConfig source;

    public CallbackHolder(AdConfig adConfig) {
        this.source = adConfig;
    }
}
