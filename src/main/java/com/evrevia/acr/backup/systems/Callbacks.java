/*
 * Groups small value types passed between sign-in steps; the outer class serves only as a
 * namespace.
 */
package com.evrevia.acr.backup.systems;

/**
 * Values handed between the steps of the OneDrive sign-in.
 */
final class Callbacks {
    /**
     * Private, so the class is never instantiated.
     */
    private Callbacks() {
    }

    /**
     * How a sign-in or token request ended: error is null on a cancel, and interactive tells
     * whether the request came from a sign-in the user started.
     */
    static final class AuthOutcome {
        final Exception error;
        final boolean interactive;

        AuthOutcome(Exception error, boolean interactive) {
            this.error = error;
            this.interactive = interactive;
        }
    }
}
