/*
 * Runnable that calls PhoneRecording.turnOffQForceInCommMode with the context and preferences
 * reached through its CallStateListener.
 */
package com.evrevia.acr.service;

import com.evrevia.acr.service.recordings.PhoneRecording;

class TurnOffCommModeTask implements Runnable {
    final CallStateListener listener;

    TurnOffCommModeTask(CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        PhoneRecording.turnOffQForceInCommMode(listener.context, listener.work.commonPreferences);
    }
}
