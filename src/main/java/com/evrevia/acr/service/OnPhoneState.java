/*
 * Turns PHONE_STATE broadcasts into call events for InternalRecordingWork. Ringing sends an
 * incoming call, off-hook sends an outgoing call only if no ringing came first and then a call
 * begin, and idle ends the call. Static fields keep the last state and the numbers seen. A repeat
 * of the same state can fill in a number first reported as empty, sending one update. Broadcasts
 * that arrive before AppState is ready are posted back to a Handler and retried.
 */
package com.evrevia.acr.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recordings.CallRecording;

import lifecycle.AppState;

public class OnPhoneState extends BroadcastReceiver {
    /**
     * Static, so this state carries over between broadcasts even when each broadcast gets a new
     * receiver object.
     */
    private static String lastState;
    private static String callNumber;
    private static String activeNumber;
    private static PrefStore prefs;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!AppState.isReady()) {
            // Reposting instead of dropping the broadcast keeps it from being lost; it keeps
            // reposting until AppState.isReady returns true.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    OnPhoneState.this.onReceive(context, intent);
                }
            });

            return;
        }

        if (prefs == null) {
            prefs = new PrefStore(context);
        }

        if (!CallRecording.isEnabled(prefs)) {
            return;
        }

        if (intent != null) {
            String action = intent.getAction();
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (action == null || !action.equals("android.intent.action.PHONE_STATE") || state == null) {
                return;
            }

            String number = null;
            // The incoming-call extra is tried first, then the outgoing one; the first non-null
            // value wins.
            String[] extras = { "incoming_number", "android.intent.extra.PHONE_NUMBER" };

            for (String e : extras) {
                number = intent.getStringExtra(e);

                if (number != null) {
                    break;
                }
            }

            if (!state.equals(lastState)) {
                lastState = state;

                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    activeNumber = null;
                    // An unknown number is kept as "" rather than null. A non-null callNumber
                    // marks the call as incoming for the off-hook branch, and "" lets a later
                    // broadcast fill in the number.
                    callNumber = number != null ? number : "";
                    InternalRecordingWork.sendPhoneIncoming(context, callNumber);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // callNumber is null only when no ringing came since the last idle. So IDLE
                    // then OFFHOOK sends outgoing and then call begin, while RINGING then OFFHOOK
                    // sends only call begin.
                    if (callNumber == null) {
                        activeNumber = number != null ? number : "";
                        InternalRecordingWork.sendPhoneOutgoing(context, activeNumber);
                    }

                    InternalRecordingWork.sendPhoneCallBegin(context);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callNumber = null;
                    activeNumber = null;
                    InternalRecordingWork.sendPhoneIdle(context);
                }
            } else if (!TextUtils.isEmpty(number)) {
                boolean fireUpdate = false;

                if ("".equals(callNumber)) {
                    callNumber = number;
                    fireUpdate = true;
                }

                if ("".equals(activeNumber)) {
                    activeNumber = number;
                    fireUpdate = true;
                }

                if (fireUpdate) {
                    InternalRecordingWork.sendPhoneNumberUpdate(context, number);
                }
            }
        }
    }
}
