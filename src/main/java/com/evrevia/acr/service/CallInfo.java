/*
 * Immutable pair of a call direction and a phone number. An empty number is stored as null so
 * callers test only one case, and the one-argument constructor sets direction Unknown.
 */
package com.evrevia.acr.service;

import android.text.TextUtils;

public class CallInfo {
    public enum CallDirection {
        Incoming,
        Outgoing,
        Unknown
    };

    public final CallDirection direction;
    public final String number;

    public CallInfo(CallDirection direction, String number) {
        this.direction = direction;
        this.number = TextUtils.isEmpty(number) ? null : number;
    }

    public CallInfo(String number) {
        direction = CallDirection.Unknown;
        this.number = TextUtils.isEmpty(number) ? null : number;
    }
}
