/*
 * Relays broadcasts between this app and a separate helper package. sendToHelper sends an explicit
 * broadcast whose contents a callback fills in. onReceive maps each incoming action to one of
 * three things: a helper state update, a system-info reply sent back through sendToHelper, or an
 * ExternalRecordingWork job. Each job's intent carries an "event" name plus the extras copied from
 * the broadcast.
 */
package com.evrevia.acr.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.external.ExternalRecordingWork;

import app.helpers.AppUtils;
import app.helpers.ServiceUtils;

public class HelperConnector extends BroadcastReceiver {
    /**
     * The callback fills the intent first, and setComponent afterwards replaces any component it
     * set. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the helper even while that
     * package is in the stopped state.
     */
    public static void sendToHelper(final Context context, callbacks.ResultCallback callback) {
        Intent intent = new Intent();
        callback.accept(intent);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targets one receiver class by explicit component; if that package is not installed, no
        // receiver gets the broadcast.
        intent.setComponent(new ComponentName("com.evrevia.acr.helper", "com.evrevia.acr.service.OnExternalRecording"));
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Actions not listed here fall through and do nothing.
        switch (intent.getAction()) {
            case "com.evrevia.acr.helper_state": {
                // Stores the helper's reported state string as given; a missing extra passes null.
                status.HelperState.setState(context, intent.getStringExtra("state"));
                break;
            }

            case "com.evrevia.acr.helper_querySystemInfo": {
                // Answers the helper's query. sendToHelper calls accept, which sets the reply
                // action and a "data" extra built by AppUtils.buildSystemInfo, before the flags
                // and component are added.
                sendToHelper(context, new callbacks.ResultCallback() {
                    public void fill(Intent intent) {
                        intent.setAction("com.evrevia.acr.systemInfo");
                        intent.putExtra("data", AppUtils.buildSystemInfo(context, new PrefStore(context), null));
                    }

                    @Override
                    public void accept(Object o) {
                        fill((Intent)o);
                    }
                });

                break;
            }

            case "com.evrevia.acr.helper_recordingPush": {
                // Every job names its event in "event" and copies only the extras that event uses.
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("event", "push");
                        cfg.putExtra("type", intent.getStringExtra("type"));
                        cfg.putExtra("callee", intent.getStringExtra("callee"));
                        cfg.putExtra("service", intent.getStringExtra("service"));
                        // getLongExtra returns the 0L default when the extra is missing or was not
                        // sent as a long.
                        cfg.putExtra("timestamp", intent.getLongExtra("timestamp", 0L));
                    }
                });

                break;
            }

            case "com.evrevia.acr.helper_recordingPop": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        // A pop event carries only the recording type.
                        cfg.putExtra("type", intent.getStringExtra("type"));
                        cfg.putExtra("event", "pop");
                    }
                });

                break;
            }

            case "com.evrevia.acr.helper_recordingDone": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        // A done event forwards the filename, properties text and uri string
                        // exactly as the helper sent them.
                        cfg.putExtra("type", intent.getStringExtra("type"));
                        cfg.putExtra("filename", intent.getStringExtra("filename"));
                        cfg.putExtra("properties", intent.getStringExtra("properties"));
                        cfg.putExtra("uri", intent.getStringExtra("uri"));
                        cfg.putExtra("timestamp", intent.getLongExtra("timestamp", 0L));
                        cfg.putExtra("event", "done");
                    }
                });

                break;
            }

            // Only the type is forwarded, with event "phoneCallBegin".
            case "com.evrevia.acr.helper_recordingPhoneCallBegin": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("type", intent.getStringExtra("type"));
                        cfg.putExtra("event", "phoneCallBegin");
                    }
                });

                break;
            }

            // Carries the callee so the job can attach a number to the recording in progress.
            case "com.evrevia.acr.helper_recordingCallInfo": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("event", "callInfo");
                        cfg.putExtra("type", intent.getStringExtra("type"));
                        cfg.putExtra("callee", intent.getStringExtra("callee"));
                    }
                });

                break;
            }

            case "com.evrevia.acr.helper_recordingError": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("type", intent.getStringExtra("type"));
                        cfg.putExtra("event", "error");
                    }
                });

                break;
            }

            // These four externalRecording actions take nothing from the broadcast; only the event
            // name reaches the job.
            case "externalRecordingStop": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("event", "stop");
                    }
                });
                break;
            }

            case "externalRecordingStart": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("event", "start");
                    }
                });
                break;
            }

            case "externalRecordingAuto": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("event", "auto");
                    }
                });
                break;
            }

            case "externalRecordingManual": {
                ExternalRecordingWork.enqueueWork(context, new ServiceUtils.IntentConfigurer() {
                    @Override
                    public void configure(Intent cfg) {
                        cfg.putExtra("event", "manual");
                    }
                });
                break;
            }
        }
    }
}
