/*
 * Handles any broadcast it is registered for by writing one debug log line tagged "CACR" and doing
 * nothing else.
 */
package com.evrevia.acr.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CACR", "OnBoot");
    }
}
