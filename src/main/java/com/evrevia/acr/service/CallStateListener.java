/*
 * Watches the phone's call state for an InternalRecordingWork, which registers it in startWork.
 * When the state returns to idle, it stops a held PhoneRecording and runs TurnOffCommModeTask at
 * once and again after 250 and 500 ms on the work's main handler.
 */
package com.evrevia.acr.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evrevia.acr.service.recordings.PhoneRecording;

class CallStateListener extends PhoneStateListener {
    final InternalRecordingWork work;
    final Context context;

    CallStateListener(InternalRecordingWork work, Context context) {
        this.work = work;
        this.context = context;
    }

    private boolean firstCallState = true;

    @Override
    public void onCallStateChanged(int state, final String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // The first callback carries the current state at registration and is skipped, so a line
        // that is already idle does nothing.
        boolean firstState = firstCallState;
        firstCallState = false;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (firstState)
                    break;
                if (work.recording instanceof PhoneRecording)
                    work.recording.stop();
                TurnOffCommModeTask task = new TurnOffCommModeTask(this);
                task.run();
                work.mainHandler.postDelayed(task, 250);
                work.mainHandler.postDelayed(task, 500);
                break;
        }
    }
}
