/*
 * Runs the recording side of the app as a WorkManager foreground worker. Static senders turn app
 * and phone events into local broadcasts and also buffer them in pendingEvents until startWork
 * replays the buffer and registers EventReceiver. After that, events arrive as broadcasts.
 * EventReceiver creates, starts, stops and releases the single held Recording. startRecording
 * attaches the listeners that save record properties, report failures and drive either the overlay
 * popup or the notification buttons. Both handlers post to the main looper. The work's result
 * future is completed by resetState, which undoes the registrations made in startWork.
 */
package com.evrevia.acr.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import app.misc.BackupRefresher;
import ads.interstitial.BillingManager;
import cloud.CloudUploader;
import com.google.common.util.concurrent.ListenableFuture;
import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.backup.OnWiFiState;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.service.external.ExternalRecordingWork;
import com.evrevia.acr.service.overlay.RecordingPopup;
import com.evrevia.acr.service.recordings.ActivityCallRecording;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.service.recordings.MicrophoneRecording;
import com.evrevia.acr.service.recordings.PhoneRecording;
import com.evrevia.acr.service.recordings.Recording;
import device.DeviceState;
import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import app.helpers.ContactInfo;
import app.helpers.FileNames;
import app.helpers.ServiceUtils;
import app.helpers.PermissionUtils;
import popup.PopupMode;
import app.devices.ColorIds;
import app.devices.DrawableIds;
import app.devices.PromoConfig;
import app.devices.StringIds;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Foreground worker that owns at most one Recording at a time and receives its events through
 * LocalBroadcastManager. The work finishes only when resetState completes resultFuture, which
 * happens once the 2000 ms idle check finds no recording, or when the system stops the work.
 */
public class InternalRecordingWork extends ListenableWorker {
    private final Context appContext;
    final PrefStore commonPreferences;
    final Handler mainHandler;
    /**
     * Kept apart from mainHandler and used only for the idle check, so clearing all its callbacks
     * never cancels the auto-start or comm-mode posts on mainHandler.
     */
    private final Handler delayedHandler;
    private final EventReceiver eventReceiver = new EventReceiver();
    private final CloudUploader uploader;
    private RecordingPopup recordingPopup;
    /**
     * -1 means no text has been chosen; updateNotification reads a -1 argument as "keep this
     * stored id".
     */
    private int notificationTextId = -1;
    /**
     * Null when the notification has no buttons; scheduleIdleCheck(true) clears it when a
     * recording is released.
     */
    private AppUtils.NotificationCallback notificationCallback = null;
    private Notification notification = null;
    /**
     * The one held recording, or null; package-visible so CallStateListener can stop it.
     * startRecording replaces it and releaseRecording clears it.
     */
    Recording recording;
    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneStateListener = null;
    private OnWiFiState wifiStateReceiver = null;
    /**
     * Returned from startWork and completed only by resetState, so the work keeps running until
     * then.
     */
    private final SettableFuture resultFuture = SettableFuture.create();
    /**
     * Shared by all instances: non-null while no worker has registered EventReceiver, so sendEvent
     * stores events here for startWork to replay. startWork sets it to null, and resetState starts
     * a fresh list.
     */
    private static ArrayList pendingEvents = new ArrayList<>();

    @SuppressLint("RestrictedApi")
    public InternalRecordingWork(@NonNull Context context,
                                 @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
        commonPreferences = new PrefStore(context);
        mainHandler = new Handler(context.getMainLooper());
        delayedHandler = new Handler(context.getMainLooper());
        uploader = new CloudUploader(context);
    }

    /**
     * On a locked device the toggle goes to ExternalRecordingWork instead, because sendEvent drops
     * every event while locked.
     */
    public static void sendMicRecord(Context context) {
        if (DeviceState.isDeviceLocked(context)) {
            ExternalRecordingWork.enqueueMicEvent(context);
        } else {
            sendEvent(context, new ServiceUtils.IntentConfigurer() {
                @Override
                public void configure(Intent intent) {
                    intent.putExtra("Event", "MicRecord");
                }
            });
        }
    }

    /**
     * Sends nothing when CloudUploader reports upload as unavailable.
     */
    public static void sendHideJustRecordedPopup(Context context) {
        if (!CloudUploader.isUploadAvailable(context))
            return;
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "NeedHideJustRecordedPopup");
            }
        });
    }

    public static void sendCancelRecording(Context context) {
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "CancelRecording");
            }
        });
    }

    /**
     * The number travels in the "Param" extra as a String, one of the two extra types the
     * pendingEvents buffer keeps.
     */
    static void sendPhoneIncoming(Context context, final String number) {
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "PhoneIncoming");
                intent.putExtra("Param", number);
            }
        });
    }

    static void sendPhoneOutgoing(Context context, final String number) {
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "PhoneOutgoing");
                intent.putExtra("Param", number);
            }
        });
    }

    static void sendPhoneCallBegin(Context context) {
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "PhoneCallBegin");
            }
        });
    }

    static void sendPhoneIdle(Context context) {
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "PhoneIdle");
            }
        });
    }

    static void sendPhoneNumberUpdate(Context context, final String number) {
        sendEvent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "PhoneNumberUpdate");
                intent.putExtra("Param", number);
            }
        });
    }

    /**
     * Tears down what startWork set up and ends the work: it unregisters EventReceiver, releases
     * any recording, stops call-state listening and unregisters the WiFi receiver.
     */
    private void resetState() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eventReceiver);
        releaseRecording();
        if (phoneStateListener != null) {
            try {
                // Failures here are ignored so that the remaining clean-up and the future
                // completion still run.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception ignore) {
            }
            phoneStateListener = null;
        }

        if (wifiStateReceiver != null) {
            appContext.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        // A fresh buffer makes later sendEvent calls buffer again for the next worker instance.
        pendingEvents = new ArrayList();
        // Completing the future with success is what finishes this work for WorkManager.
        resultFuture.set(ListenableWorker.Result.success());
    }

    /**
     * Upgrades preferences. The first block runs once per install because it sets
     * servicePrefsInitialSet. The second runs whenever the previous version is below 204; for
     * example, 203 runs it and 204 does not.
     */
    public static void migratePreferences(Context context, PrefStore prefs, boolean newInstall, long prevVersion) {
        if (!prefs.getBoolean("servicePrefsInitialSet", false)) {
            // hideWidget is set only when autorecord (default true) and hideWidgetIfAutorecord are
            // both on.
            if (prefs.getBoolean("autorecord", true) && prefs.getBoolean("hideWidgetIfAutorecord", false))
                prefs.putBoolean("hideWidget", true);
            prefs.putBoolean("servicePrefsInitialSet", true);
        }
        if (prevVersion < 204) {
            if (PermissionUtils.hasRequiredPermissions(context)) {
                PopupMode.Overlay.save(prefs);
                // Writes true only when the value already reads as true. This stores the default
                // for a missing key and leaves an explicit false unchanged.
                if (prefs.getBoolean("justRecordedPopupEnabled", true))
                    prefs.putBoolean("justRecordedPopupEnabled", true);
            } else {
                PopupMode.Notification.save(prefs);
                prefs.putBoolean("justRecordedPopupEnabled", false);
            }
        }
    }

    /**
     * Rebuilds a broadcast intent from buffered Data, copying back only String and Long values,
     * the two types toWorkData keeps.
     */
    private static Intent toIntent(Data data) {
        Intent intent = new Intent(InternalRecordingWork.EVENT_ACTION);

        for (Map.Entry entry : data.getKeyValueMap().entrySet()) {
            Object o = entry.getValue();
            if (o instanceof String)
                intent.putExtra((String) entry.getKey(), (String) o);
            if (o instanceof Long)
                intent.putExtra((String) entry.getKey(), (Long) o);
        }

        return intent;
    }

    /**
     * Copies String and Long extras into WorkManager Data; extras of any other type are dropped,
     * so buffered events keep only those.
     */
    private static Data toWorkData(Intent intent) {
        Data.Builder builder = new Data.Builder();
        BaseBundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object o = bundle.get(key);
                if (o instanceof String)
                    builder.putString(key, (String) o);
                if (o instanceof Long)
                    builder.putLong(key, (Long) o);
            }
        }
        return builder.build();
    }

    /**
     * Receives notification button broadcasts and forwards only their "Event" extra through
     * sendEvent. A tap therefore takes the same path as any other event, including being dropped
     * while the device is locked.
     */
    public static class PendingIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent received) {
            // Ignores null intents and intents with any action other than MAIN_ACTION_INTERNAL.
            if (received == null || !MAIN_ACTION_INTERNAL.equals(received.getAction()))
                return;

            sendEvent(context, new ServiceUtils.IntentConfigurer() {
                @Override
                public void configure(Intent intent) {
                    String event = received.getStringExtra("Event");

                    if (event != null)
                        intent.putExtra("Event", event);
                }
            });
        }
    }

    private static final String EVENT_ACTION = "InternalRecording";
    /**
     * Handles every event for this worker, whether replayed from pendingEvents in startWork or
     * delivered by LocalBroadcastManager.
     */
    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event, even one ignored below, rebuilds the notification from the stored text
            // and buttons. It then restarts the 2000 ms idle check, which updateNotification has
            // just cancelled.
            updateNotification(-1, null);
            scheduleIdleCheck(false);

            if (intent != null && InternalRecordingWork.EVENT_ACTION.equals(intent.getAction())) {
                String event = intent.getStringExtra("Event");
                if (event == null)
                    return;

                switch (event) {
                    case "PhoneIncoming": {
                        String number = intent.getStringExtra("Param");

                        // A new incoming phone recording starts unless call recording is off or a
                        // PhoneRecording is already in progress. startRecording releases any other
                        // held recording first.
                        if ((CallRecording.isEnabled(commonPreferences) &&
                                !(recording instanceof PhoneRecording && recording.inProgress())))
                            startRecording(new PhoneRecording(
                                    new CallInfo(CallInfo.CallDirection.Incoming, number), appContext));
                        break;
                    }
                    case "PhoneOutgoing": {
                        // Unlike the incoming case, on API 28 and above any held PhoneRecording
                        // blocks a new one, even one that is not in progress.
                        if (CallRecording.isEnabled(commonPreferences) &&
                                !(recording instanceof PhoneRecording &&
                                        (recording.inProgress() || Build.VERSION.SDK_INT >= 28))) {
                            String number = intent.getStringExtra("Param");
                            startRecording(new PhoneRecording(
                                    new CallInfo(CallInfo.CallDirection.Outgoing, number), appContext));
                        }
                        break;
                    }
                    case "PhoneCallBegin":
                        if (!(recording instanceof PhoneRecording))
                            break;
                        PhoneRecording phoneRecording = (PhoneRecording) recording;
                        // Auto-start waits for the recording's own delay but at least 500 ms; for
                        // example, a delay of 200 gives 500, and a delay of 1500 gives 1500.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                autoStartRecording();
                            }
                        }, Math.max(phoneRecording.getAutoRecordingStartDelay(), 500));
                        break;
                    case "PhoneIdle":
                        // Only a phone recording is released when the call goes idle; a held
                        // microphone recording stays.
                        if (recording instanceof PhoneRecording)
                            releaseRecording();
                        break;
                    case "PhoneNumberUpdate":
                        String number = intent.getStringExtra("Param");

                        if (TextUtils.isEmpty(number))
                            break;
                        if (recording instanceof PhoneRecording) {
                            PhoneRecording phoneRecording1 = (PhoneRecording) recording;
                            CallInfo callInfo = phoneRecording1.getCallInfo();

                            // A number is filled in only when the call has none, so an existing
                            // number is not replaced by an update.
                            if (callInfo == null || TextUtils.isEmpty(callInfo.number)) {
                                phoneRecording1.updateCallee(number);
                            }
                        }
                        break;
                    // Sent by the notification Start button; the start result is ignored here.
                    case "StartRecording":
                        if (recording != null)
                            AppUtils.startRecordingInternal(context, recording,
                                true, new Recording.OnStartResult() {
                                    @Override
                                    public void onStartResult(boolean success) {
                                    }
                                });
                        break;
                    case "StopRecording":
                        if (recording != null) {
                            // Stopping keeps the recording held, so the notification can offer
                            // Start again and the idle check does not end the work.
                            recording.stop();
                        }
                        break;
                    case "MicRecord":
                        // MicRecord toggles: a held microphone recording is released; otherwise a
                        // new one replaces whatever is held and starts at once.
                        if (recording instanceof MicrophoneRecording)
                            releaseRecording();
                        else {
                            Recording recording = new MicrophoneRecording(appContext);
                            // Releases the microphone recording when it stops on its own.
                            // releaseRecording clears the field before stopping, so a stop caused
                            // by a release sees a different value and does not re-enter.
                            recording.addListener(new Recording.Listener() {
                                @Override
                                public void onStopped(Recording other, String path, Map callProperties, boolean successful) {
                                    if (other == InternalRecordingWork.this.recording)
                                        releaseRecording();
                                }
                            });
                            // startRecording returns false only for a call recording on the skip
                            // list. A start that reports failure releases the recording.
                            if (startRecording(recording))
                                AppUtils.startRecordingInternal(appContext, recording,
                                        true, new Recording.OnStartResult() {
                                            @Override
                                            public void onStartResult(boolean success) {
                                                if (!success)
                                                    releaseRecording();
                                            }
                                        });
                        }
                        break;
                    case "ManualRecordCaller":
                    case "AutoRecordCaller":
                        if (recording instanceof CallRecording) {
                            CallInfo callInfo = ((CallRecording) recording).getCallInfo();
                            if (callInfo != null && !TextUtils.isEmpty(callInfo.number)) {
                                String recordType = recording.getType();
                                PrefStore prefs = recording.getCommonPreferences();
                                boolean autoRecord = prefs.getBoolean("autorecord", true);
                                String listPrefix = autoRecord ? "excludedCallees" : "autorecordCallees";
                                // This XOR is the same state getNotificationText uses: true means
                                // the caller is auto-recorded. AutoRecordCaller asks for true,
                                // ManualRecordCaller for false. Example: autorecord on and the
                                // number not in excludedCallees gives XOR true. A
                                // ManualRecordCaller event then gives needManual false, which
                                // differs, so setCalleeListed writes true ^ false = true, adding
                                // the number to excludedCallees and turning the XOR false.
                                boolean manualRecord = AppUtils.isCalleeListed(appContext, prefs,
                                        listPrefix, null, recordType, callInfo.number) ^ autoRecord;
                                boolean needManual = "AutoRecordCaller".equals(event);

                                // The list is written only when the current state differs from the
                                // requested one, so a repeated tap changes nothing.
                                if (manualRecord != needManual) {
                                    AppUtils.setCalleeListed(appContext, prefs, listPrefix,
                                            recordType, callInfo.number, autoRecord ^ needManual);
                                    // The notification text is refreshed at once because it shows
                                    // the same auto-recorded state.
                                    updateNotification(getNotificationText(recording), null);
                                    if (recording instanceof PhoneRecording) {
                                        // Phone recordings show the contact's display name in the
                                        // toast; other call recordings show the raw number.
                                        ContactInfo.loadContactAsync(appContext, callInfo.number, new ContactInfo.ContactCallback() {
                                            @Override
                                            public void onContactLoaded(ContactInfo contactInfo) {
                                                RecordingPopup.showToast(appContext, contactInfo.displayName, needManual);
                                            }
                                        });
                                    } else {
                                        RecordingPopup.showToast(appContext, callInfo.number, needManual);
                                    }
                                }
                            }
                        }
                        break;
                    case "CancelRecording":
                        if (recording != null) {
                            releaseRecording();
                        }
                        break;
                    case "NeedHideJustRecordedPopup":
                        uploader.hideNotification();
                        break;
                }
            }
        }
    }

    /**
     * Makes the given recording the held one and wires its listeners and UI. When it is a call
     * recording on the skip list, it is released instead and false is returned, with no recording
     * left held.
     */
    private boolean startRecording(Recording recording) {
        if (this.recording != null)
            releaseRecording(); // switch recording
        PrefStore prefs = recording.getCommonPreferences();
        if (recording instanceof CallRecording) {
            if (((CallRecording) recording).isInList(CallRecording.getServicesToSkip(appContext, prefs))) {
                recording.release();
                return false;
            }
        }
        // Set before the listeners below are added, so their identity checks against this field
        // see the new recording.
        this.recording = recording;
        recording.addListener(new Recording.Listener() {
            @Override
            public void onError(final Recording sender, final String path) {
                Toast.makeText(appContext, StringIds.recordingFailed, Toast.LENGTH_LONG).show();

                final String name = FileNames.getFileName(path);
                StringBuilder textBuilder = new StringBuilder().append(name).append("\n")
                        .append(appContext.getString(StringIds.recordingFailed)).append("\n")
                        .append(appContext.getString(StringIds.recordingFailedDetails));
                String text = textBuilder.toString();

                NotificationCompat.Builder notification = new NotificationCompat.Builder(appContext, AppUtils.getNotificationChannelId(appContext))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setDefaults(0).setSound(null).setVibrate(new long[0])
                        .setSmallIcon(DrawableIds.errorIcon)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(false).setWhen(System.currentTimeMillis())
                        .setShowWhen(true);

                if (PromoConfig.isReportFailedRecords(appContext)) {
                    Intent intent = new Intent(appContext, OnRecordingFailed.class);
                    intent.putExtra("notification_id", 56766);
                    intent.putExtra("recording_file_name", name);
                    intent.setAction("com.evrevia.acr.contact_us");
                    // The two actions share request code 0 but differ in action string, so neither
                    // PendingIntent replaces the other.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                            (Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE:0) | PendingIntent.FLAG_CANCEL_CURRENT);
                    notification.addAction(new NotificationCompat.Action(0, appContext.getString(StringIds.contactUs), pendingIntent));
                }
                Intent okIntent = new Intent(appContext, OnRecordingFailed.class);
                okIntent.putExtra("notification_id", 56766);
                okIntent.putExtra("recording_file_name", name);
                okIntent.setAction("com.evrevia.acr.okay");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0,
                        okIntent, PendingIntent.FLAG_CANCEL_CURRENT |
                                (Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                notification.addAction(new NotificationCompat.Action(0, appContext.getString(StringIds.okay), pendingIntent));

                if (Build.VERSION.SDK_INT < 24) {
                    notification.setContentTitle(appContext.getText(StringIds.notificationTitle));
                } else {
                    notification.setColor(ContextCompat.getColor(appContext, ColorIds.errorColor)).setContentTitle(appContext.getText(StringIds.recordingFailedTitle));
                }

                final NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
                // The notification is posted only when POST_NOTIFICATIONS is granted; the toast
                // above is shown either way.
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED)
                    manager.notify(56766, notification.build());
            }

            @Override
            public void onStopped(Recording sender, final String path, final Map properties, boolean successful) {
                // Only successful recordings are saved. Properties are written to the record store
                // on the background executor, and the backup, refresh and upload steps follow in
                // onPostExecute on the main thread.
                if (successful)
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void[] params) {
                            String record = FileNames.getRecordKey(path);
                            CallRecord callRecord = RecordPropertiesStore.findByPath(appContext, record);
                            callRecord.setPropertiesMap(properties);
                            RecordPropertiesStore.save(appContext, record, callRecord);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            BackupService.notifyRecordSaved(appContext, path);
                            BackupRefresher.refresh(appContext);
                            // Upload needs cloud upload enabled, premium, the required permissions
                            // and overlay permission all at once.
                            if (CloudUploader.isUploadEnabled(sender.getCommonPreferences()) &&
                                    BillingManager.getInstance(appContext).hasPremium() &&
                                    PermissionUtils.hasRequiredPermissions(appContext) &&
                                    PermissionUtils.canDrawOverlays(appContext)) {
                                uploader.upload(path);
                            }
                        }
                    }.executeOnExecutor(AppExecutors.background);
            }
        });

        // Non-call recordings always get a recording bar; call recordings get one unless
        // hideWidget is on.
        boolean recordingBar = !(this.recording instanceof CallRecording) ||
                !prefs.getBoolean("hideWidget", false);
        PopupMode popupMode = PopupMode.fromPrefs(prefs);
        // The overlay is used only in Overlay mode with overlay permission. Without that
        // permission, the notification buttons below take over.
        if (recordingBar && popupMode == PopupMode.Overlay && PermissionUtils.canDrawOverlays(appContext)) {
            // requestStart starts whatever recording is held when it is called. The other
            // controller methods act on the recording passed to startRecording, which the
            // parameter name captures.
            recordingPopup = RecordingPopup.create(appContext, prefs, new RecordingPopup.PopupController() {
                @Override
                public void requestStart(final callbacks.ResultCallback onStartResult) {
                    AppUtils.startRecordingInternal(appContext, InternalRecordingWork.this.recording, true, new Recording.OnStartResult() {
                        @Override
                        public void onStartResult(boolean success) {
                            onStartResult.accept(success);
                        }
                    });
                }

                @Override
                public void stop() {
                    recording.stop();
                }

                @Override
                public boolean isRecordingEnabled() {
                    return recording.inProgress();
                }

                @Override
                public String getType() {
                    return recording.getType();
                }

                @Override
                public String getNumber() {
                    return !(recording instanceof CallRecording) ? null :
                            (((CallRecording) recording).getCallInfo() == null ? null :
                                    ((CallRecording) recording).getCallInfo().number);
                }

                @Override
                public boolean hasNumber() {
                    return recording instanceof CallRecording;
                }

                @Override
                public boolean hasContactLookup() {
                    return recording instanceof PhoneRecording;
                }

                @Override
                public void setCallbacks(final callbacks.ResultCallback callInfo, final callbacks.ResultCallback beforeStart,
                                         final callbacks.ResultCallback beforeStop, final callbacks.ResultCallback error) {
                    final RecordingPopup.PopupController popupController = this;
                    // Hooks the popup's four callbacks into that recording's listener events,
                    // passing the controller itself to each.
                    recording.addListener(new CallRecording.Listener() {
                        @Override
                        public void onCallInfo(CallRecording recording) {
                            callInfo.accept(popupController);
                        }

                        @Override
                        public void onBeforeStart(Recording recording) {
                            beforeStart.accept(popupController);
                        }

                        @Override
                        public void onBeforeStop(Recording recording) {
                            beforeStop.accept(popupController);
                        }

                        @Override
                        public void onError(Recording sender, String path) {
                            error.accept(popupController);
                        }
                    });
                }
            });
            recordingPopup.attach();
        }

        // Activity call recordings auto-start from here after their own delay, as phone recordings
        // do from PhoneCallBegin.
        if (this.recording instanceof ActivityCallRecording) {
            ActivityCallRecording activityRecording = (ActivityCallRecording) this.recording;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoStartRecording();
                }
            }, activityRecording.getAutoRecordingStartDelay());
        }

        int notificationText = getNotificationText(this.recording);
        AppUtils.NotificationCallback notificationCallback = null;
        // Buttons are added in Notification mode, or in any popup mode when overlay permission is
        // missing. Otherwise null is passed, and updateNotification keeps the stored callback.
        if (recordingBar && (popupMode == PopupMode.Notification || !PermissionUtils.canDrawOverlays(appContext))) {
            Recording current = this.recording;
            final NotificationUpdater notificationUpdater = new NotificationUpdater();
            // These listeners keep the notification text and buttons in step with the recording;
            // the identity checks skip events from a recording that is no longer held.
            current.addListener(new CallRecording.Listener() {
                @Override
                public void onCallInfo(CallRecording sender) {
                    updateNotification(getNotificationText(InternalRecordingWork.this.recording), null);
                }

                @Override
                public void onStarted(Recording sender) {
                    if (InternalRecordingWork.this.recording == sender)
                        updateNotification(getNotificationText(sender), notificationUpdater);
                }

                @Override
                public void onStopped(Recording sender, String path, Map properties, boolean successful) {
                    if (InternalRecordingWork.this.recording == sender)
                        updateNotification(getNotificationText(sender), notificationUpdater);
                }
            });
            notificationCallback = notificationUpdater;
        }
        updateNotification(notificationText, notificationCallback);

        return true;
    }

    /**
     * Clears the field before stop and release so that listeners firing during stop see no held
     * recording. It then drops the notification buttons, restarts the idle check and detaches the
     * popup. Does nothing when no recording is held.
     */
    private void releaseRecording() {
        if (recording != null) {
            Recording recording = this.recording;
            this.recording = null;
            recording.stop();
            recording.release();
            scheduleIdleCheck(true);
            if (recordingPopup != null) {
                recordingPopup.detach();
                recordingPopup = null;
            }
        }
    }

    /**
     * A textId of -1 and a null callback mean "keep the stored text id and callback"; other values
     * are stored for later calls.
     */
    private void updateNotification(int textId, AppUtils.NotificationCallback callback) {
        if (textId == -1)
            textId = notificationTextId;
        else
            notificationTextId = textId;

        if (callback == null)
            callback = notificationCallback;
        else
            notificationCallback = callback;

        notification = AppUtils.buildNotification(getApplicationContext(), DrawableIds.notificationIcon,
                StringIds.notificationTitle, textId, false, callback);
        // This also cancels any pending idle check, so callers that want the work to end must post
        // a new one, as scheduleIdleCheck and EventReceiver do.
        delayedHandler.removeCallbacksAndMessages(null);
        setForegroundAsync(createForegroundInfo());
    }

    private ForegroundInfo createForegroundInfo() {
        // Declares the data-sync foreground type on API 29 and above, and no type below.
        return new ForegroundInfo(FOREGROUND_SERVICE_ID, notification, Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
    }

    private static final int FOREGROUND_SERVICE_ID = 56765;
    private static final String MAIN_ACTION_INTERNAL = "com.evrevia.acr.main_internal";

    /**
     * Builds the buttons and text for the recording held when it was created, and fixes the start
     * time shown on the notification.
     */
    private class NotificationUpdater implements AppUtils.NotificationCallback {
        final Recording recording = InternalRecordingWork.this.recording;
        final PrefStore preferences = InternalRecordingWork.this.recording.getCommonPreferences();
        final long startTime = System.currentTimeMillis();

        @Override
        public void update(NotificationCompat.Builder builder, int textId) {
            int buttonTextId;
            Context context = appContext;
            Intent intent;
            // FLAG_UPDATE_CURRENT lets each rebuild refresh the Event extra in the existing
            // PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pendingIntent;

            // A recording that is not in progress gets a Start button and the idle icon; a running
            // one gets a Stop button and the recording icon.
            if (!recording.inProgress()) {
                intent = new Intent(MAIN_ACTION_INTERNAL, null, context, PendingIntentReceiver.class);
                intent.putExtra("Event", "StartRecording");
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

                builder.addAction(new NotificationCompat.Action(0, context.getString(StringIds.startRecording), pendingIntent));
                buttonTextId = StringIds.notRecordingHint;
                builder.setSmallIcon(DrawableIds.notificationIcon);
            } else {
                intent = new Intent(MAIN_ACTION_INTERNAL, null, context, PendingIntentReceiver.class);
                intent.putExtra("Event", "StopRecording");
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

                builder.addAction(new NotificationCompat.Action(0, context.getString(StringIds.stopRecording), pendingIntent));
                buttonTextId = StringIds.recordingHint;
                builder.setSmallIcon(DrawableIds.recordingIcon);
            }

            if (recording instanceof CallRecording) {
                CallInfo callInfo = ((CallRecording) recording).getCallInfo();
                if (callInfo != null && !TextUtils.isEmpty(callInfo.number)) {
                    String recordType = recording.getType();
                    boolean autoRecord = preferences.getBoolean("autorecord", true);
                    String listPrefix = autoRecord ? "excludedCallees" : "autorecordCallees";
                    // Same auto-recorded state as in EventReceiver. When it is true, the button
                    // offered is the manual one, and it sends ManualRecordCaller.
                    boolean manualRecord = AppUtils.isCalleeListed(context, preferences,
                            listPrefix, null, recordType, callInfo.number) ^ autoRecord;

                    intent = new Intent(MAIN_ACTION_INTERNAL, null, context, PendingIntentReceiver.class);
                    intent.putExtra("Event", manualRecord ? "ManualRecordCaller" : "AutoRecordCaller");
                    // Request code 1 keeps this PendingIntent apart from the start/stop one with
                    // code 0. They share action and component, and extras alone do not make them
                    // distinct, so with a single code one Event extra would overwrite the other.
                    pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flags);

                    builder.addAction(new NotificationCompat.Action(0, context.getString(manualRecord ? StringIds.recordCallerManually : StringIds.recordCallerAutomatically), pendingIntent));
                }
            }

            String actionText = textId != -1 ? context.getString(textId) : "";
            String buttonText = context.getString(buttonTextId);

            // A full stop is added unless the text is empty or already ends in "." or "。". For
            // example, action "X" and hint "Y" give "X. Y".
            if (!actionText.isEmpty() && !actionText.endsWith(".") && !actionText.endsWith("。"))
                actionText += ".";
            String text = String.format(Locale.getDefault(), "%s %s", actionText, buttonText);
            builder.setContentText(text);
            // Texts over 40 characters use BigTextStyle so the notification can expand to show
            // them.
            if (text.length() > 40)
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            // For the first 500 ms after creation, a non-phone recording gets high priority and
            // the active color. Phone recordings, and every recording after that window, get
            // default priority and the inactive color.
            boolean prestart = System.currentTimeMillis() - startTime < 500;
            builder.setPriority(!prestart || (recording instanceof PhoneRecording) ?
                    NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
            builder.setColor(!prestart || (recording instanceof PhoneRecording) ?
                    AppUtils.getInactiveColor(context) : AppUtils.getActiveColor(context));
            // The shown time stays the creation time across every rebuild.
            builder.setWhen(startTime);
            builder.setSound(null);
            builder.setVibrate(new long[0]);
        }
    }

    /**
     * Replaces any pending idle check with one 2000 ms ahead, which ends the work through
     * resetState if no recording is held then. Each event or release therefore pushes the end
     * back; for example, events at 0 and 1500 ms end an idle worker at 3500 ms. With remove true,
     * it first drops the notification buttons and rebuilds the notification if there were any.
     */
    private void scheduleIdleCheck(boolean remove) {
        if (remove) {
            boolean updateNotification = notificationCallback != null;
            notificationCallback = null;

            if (updateNotification)
                updateNotification(-1, null);
        }
        delayedHandler.removeCallbacksAndMessages(null);
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording == null) {
                    notificationTextId = -1;
                    resetState();
                }
            }
        }, 2000);
    }

    public static void sendEvent(Context context, ServiceUtils.IntentConfigurer configurer) {
        // The event is dropped entirely while the device is locked, with no work enqueued.
        if (DeviceState.isDeviceLocked(context))
            return;

        Intent intent = new Intent(InternalRecordingWork.EVENT_ACTION);
        configurer.configure(intent);

        WorkManager workManager = WorkManager.getInstance(context);
        // Expedited, falling back to regular work when out of quota. KEEP leaves an enqueued or
        // running worker in place, so events go to the existing worker.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(InternalRecordingWork.class).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        workManager.enqueueUniqueWork("InternalRecordingWork", ExistingWorkPolicy.KEEP, request);

        // The broadcast below reaches EventReceiver only after startWork has registered it; this
        // buffered copy covers events sent before then.
        if (pendingEvents != null)
            pendingEvents.add(toWorkData(intent));

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Starts the held recording automatically, unless there is none, it is already in progress, or
     * it was started before.
     */
    private void autoStartRecording() {
        if (recording == null)
            return;

        if (recording.inProgress())
            return;
        if (recording.wasStarted())
            return;

        if (recording instanceof CallRecording) {
            PrefStore prefs = recording.getCommonPreferences();
            // When skipHeadsetCalls is on, calls are not auto-started while a wired or Bluetooth
            // headset is connected.
            boolean skipHeadphones = prefs.getBoolean("skipHeadsetCalls", false);
            if (skipHeadphones && (AppUtils.isWiredHeadsetConnected(appContext) ||
                    AppUtils.isBluetoothHeadsetConnected(appContext)))
                return;

            CallInfo callInfo = ((CallRecording) recording).getCallInfo();
            boolean autoRecord = prefs.getBoolean("autorecord", true);
            String recordType = recording.getType();

            // With autorecord on, a call records unless its number is in excludedCallees, and a
            // call with no number records. With autorecord off, a call records only if its number
            // is in autorecordCallees, and a call with no number does not.
            if (autoRecord) {
                boolean inList = callInfo != null && callInfo.number != null &&
                        AppUtils.isCalleeListed(appContext, prefs,
                                "excludedCallees",
                                "excludedCalleesUnknown", recordType, callInfo.number);
                if (inList)
                    return;
            } else {
                boolean notInList = callInfo == null || callInfo.number == null ||
                        !AppUtils.isCalleeListed(appContext, prefs, "autorecordCallees", "autorecordCalleesUnknown",
                                recordType, callInfo.number);
                if (notInList)
                    return;
            }
            AppUtils.startRecordingInternal(appContext, recording, false, null);
        } else {
            // Non-call recordings start with no list or headset checks.
            AppUtils.startRecordingInternal(appContext, recording, false, null);
        }
    }

    /**
     * Picks the notification text: the default for non-call recordings, the headset text when
     * headset skipping applies, and otherwise whether the caller is auto-recorded. Example:
     * autorecord on and the number not in excludedCallees gives inList false, so XOR is true and
     * the text is callerAutoRecorded; with the number listed, it is callerNotAutoRecorded.
     */
    private int getNotificationText(Recording recording) {
        int notificationText = StringIds.defaultRecordingText;

        if (recording instanceof CallRecording) {
            Context context = appContext;
            PrefStore prefs = ((CallRecording) recording).getCommonPreferences();
            String recordType = ((CallRecording) recording).getType();
            boolean autoRecord = prefs.getBoolean("autorecord", true);
            String listPrefix = autoRecord ? "excludedCallees" : "autorecordCallees";
            boolean inList = AppUtils.isCalleeListed(context, prefs, listPrefix,
                    null, recordType, ((CallRecording) recording).getCallInfo() == null ? null :
                            ((CallRecording) recording).getCallInfo().number);

            if (prefs.getBoolean("skipHeadsetCalls", false) && (AppUtils.isWiredHeadsetConnected(context) ||
                    AppUtils.isBluetoothHeadsetConnected(context)))
                notificationText = StringIds.headsetCallSkipped;
            else
                notificationText = !(inList ^ autoRecord) ? StringIds.callerNotAutoRecorded : StringIds.callerAutoRecorded;
        }

        return notificationText;
    }

    /**
     * Returns an already completed future holding the current notification, wrapped by
     * createForegroundInfo.
     */
    @Override
    public ListenableFuture getForegroundInfoAsync() {
        SettableFuture future = SettableFuture.create();
        // Expedited work may ask for it before startWork has built a notification.
        if (notification == null)
            notification = AppUtils.buildNotification(getApplicationContext(), DrawableIds.notificationIcon,
                    StringIds.notificationTitle, notificationTextId, false, notificationCallback);
        future.set(createForegroundInfo());
        return future;
    }

    @Override
    public void onStopped() {
        // Stopped by the system before the idle check ended the work: the same clean-up runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resetState();
                // Cleared after resetState because its releaseRecording may post a new idle check.
                delayedHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    @Override
    public ListenableFuture startWork() {
        Context context = getApplicationContext();
        // Buffered events are replayed before EventReceiver is registered, so they are handled in
        // send order ahead of any broadcast. Setting pendingEvents to null afterwards makes
        // sendEvent stop buffering.
        if (pendingEvents != null) {
            for (Data data : (ArrayList<Data>) pendingEvents)
                eventReceiver.onReceive(context, toIntent(data));
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, new IntentFilter(InternalRecordingWork.EVENT_ACTION));
        pendingEvents = null;
        try {
            // If creating or registering the call-state listener throws, the worker runs without
            // it, and resetState skips unregistering it.
            phoneStateListener = new CallStateListener(this, context);

            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception ignore) {
            phoneStateListener = null;
        }

        // The WiFi state receiver is registered only on API 26 and above; resetState unregisters
        // it.
        if (Build.VERSION.SDK_INT >= 26) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wifiStateReceiver = new OnWiFiState();

            context.registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        // An idle check starts even when no event arrived, so a worker that holds no recording
        // ends about 2000 ms later.
        scheduleIdleCheck(false);
        return resultFuture;
    }
}
