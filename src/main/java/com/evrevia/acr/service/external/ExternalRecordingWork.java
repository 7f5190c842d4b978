/*
 * Runs as a WorkManager foreground worker that tracks one externally reported call or mic
 * recording at a time and keeps its status notification current. Callers use enqueueWork, which
 * requests unique work with the KEEP policy and sends the event as a local broadcast; events sent
 * before the worker has registered its receiver are also buffered in pendingBundles, and startWork
 * replays them in order. ExternalRecordingReceiver dispatches each event to startCall,
 * tryAutoStart, clearCurrentCall or the recording itself. Each change funnels into
 * updateNotification, which rebuilds the notification through RecordingNotificationBuilder and
 * posts it as foreground info. The work ends in finishWork, either when the 4-second idle timer
 * fires with no current call or when the system stops it.
 */
package com.evrevia.acr.service.external;

import app.devices.DrawableIds;
import app.devices.StringIds;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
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

import com.google.common.util.concurrent.ListenableFuture;
import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.HelperConnector;
import com.evrevia.acr.service.overlay.RecordingPopup;
import com.evrevia.acr.service.recordings.ActivityCallRecording;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.service.recordings.PhoneRecording;

import app.helpers.AppUtils;
import app.helpers.ContactInfo;
import app.helpers.PermissionUtils;
import app.helpers.ServiceUtils;

import app.misc.BackupRefresher;
import ads.interstitial.BillingManager;
import callbacks.ResultCallback;
import cloud.CloudUploader;
import popup.PopupMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The future returned by startWork stays pending until finishWork completes it, so the worker
 * lives for as long as calls keep arriving.
 */
public class ExternalRecordingWork extends ListenableWorker {

	private final Context context;
	private final PrefStore prefs;
	/**
	 * Both handlers post to the main thread. They are kept apart because the idle timer is cleared
	 * with removeCallbacksAndMessages(null), which would otherwise also drop pending auto-start
	 * runs.
	 */
	private final Handler autoStartHandler;
	private final Handler timeoutHandler;
	private final CloudUploader uploader;

	/**
	 * One receiver instance is registered in startWork and unregistered in finishWork; startWork
	 * also calls it directly to replay buffered events.
	 */
	private final ExternalRecordingReceiver receiver = new ExternalRecordingReceiver();

	// events sent before the worker started; replayed in startWork(), null while it runs
	private static ArrayList pendingBundles = new ArrayList();

	/**
	 * The only call tracked. startCall replaces it and clearCurrentCall nulls it; listener
	 * callbacks compare against it so that calls which are no longer current are ignored.
	 */
	private ExternalRecording currentCall;
	private RecordingPopup popup;
	/**
	 * Last status string id shown; -1 means none, and passing -1 to updateNotification reuses this
	 * value.
	 */
	private int lastStatusRes = -1;
	private AppUtils.NotificationCallback notificationCallback = null;

	/**
	 * Latest notification built by updateNotification, reused by buildForegroundInfo and
	 * getForegroundInfoAsync.
	 */
	private Notification notification = null;
	/**
	 * Returned by startWork and completed only in finishWork; until then WorkManager treats the
	 * work as running.
	 */
	private final SettableFuture workFuture = SettableFuture.create();

	@SuppressLint("RestrictedApi")
	public ExternalRecordingWork(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.context = context;
		prefs = new PrefStore(context);
		autoStartHandler = new Handler(context.getMainLooper());
		timeoutHandler = new Handler(context.getMainLooper());
		uploader = new CloudUploader(context);
	}

	// used to determine when the service becomes idle
	private void scheduleReset(boolean clearProgress) {
		if (clearProgress) {
			boolean changed = (notificationCallback != null);
			notificationCallback = null;
			if (changed) {
				// Rebuilds with the last status and no notification callback.
				updateNotification(-1, null);
			}
		}

		timeoutHandler.removeCallbacksAndMessages(null);
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentCall == null) {
					lastStatusRes = -1;
					finishWork();
				}
			}
		}, 4000);
	}

	/**
	 * Rebuilds a broadcast-style intent from buffered Data. Only String and Long values are
	 * copied, matching what intentToData stores, so the receiver sees the same extras as it would
	 * from a live broadcast.
	 */
	private static Intent dataToIntent(Data data) {
		Intent intent = new Intent("ExternalRecording");
		for (Map.Entry<String, Object> entry : data.getKeyValueMap().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) {
				intent.putExtra(entry.getKey(), (String) value);
			}
			if (value instanceof Long) {
				intent.putExtra(entry.getKey(), (Long) value);
			}
		}
		return intent;
	}

	private ForegroundInfo buildForegroundInfo() {
		// The data-sync service type is passed only from API 29 onward; below that, 0 is passed.
		int type = (Build.VERSION.SDK_INT >= 29) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
		return new ForegroundInfo(56765, notification, type);
	}

	/**
	 * Converts event extras into WorkManager Data for the pending buffer. Extras of any other type
	 * are dropped, so an event survives replay only if it carries nothing but Strings and Longs.
	 */
	private static Data intentToData(Intent intent) {
		Data.Builder builder = new Data.Builder();
		BaseBundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String) {
					builder.putString(key, (String) value);
				}
				if (value instanceof Long) {
					builder.putLong(key, (Long) value);
				}
			}
		}
		return builder.build();
	}

	/**
	 * Mic sources always get statusMic. For calls, a headset skip wins first; otherwise listed XOR
	 * autorecord tells whether the callee is auto-recorded. Example: autorecord true with the
	 * number absent from excludedCallees gives false ^ true = true, so statusAutoRecord; listing
	 * the number flips the result to statusNoAutoRecord.
	 */
	private int getStatusResId(ExternalRecording call) {
		Context context = getApplicationContext();
		int statusRes = StringIds.statusMic;

		if (call.isNotMicSource()) {
			boolean defaultState = prefs.getBoolean("autorecord", true);
			String lookup = defaultState ? "excludedCallees" : "autorecordCallees";
			boolean listState = AppUtils.isCalleeListed(getApplicationContext(), prefs, lookup, null, call.callType, call.getNumber());
			if (prefs.getBoolean("skipHeadsetCalls", false) && (AppUtils.isWiredHeadsetConnected(getApplicationContext()) || AppUtils.isBluetoothHeadsetConnected(context))) {
				statusRes = StringIds.statusHeadsetSkipped;
			} else if (listState ^ defaultState) {
				statusRes = StringIds.statusAutoRecord;
			} else {
				statusRes = StringIds.statusNoAutoRecord;
			}
		}
		return statusRes;
	}

	/**
	 * Detaching the popup and then scheduling a reset with clearProgress true lets the idle timer
	 * end the work if no new call arrives.
	 */
	private void clearCurrentCall() {
		currentCall = null;
		if (this.popup != null) {
			this.popup.detach();
			this.popup = null;
		}
		scheduleReset(true);
	}

	private void startCall(final ExternalRecording call) {
		// Only one call is tracked. A new push replaces the old call before any of the filters
		// below run, so a push that is then filtered out leaves no current call.
		if (this.currentCall != null) {
			clearCurrentCall();
		}

		final Context context = getApplicationContext();

		// Filtered calls return before currentCall is set, so they get no popup, no auto-start and
		// no notification update.
		if (call.isNotMicSource() && !CallRecording.isEnabled(this.prefs)) {
			return;
		}

		Set<String> skipped = CallRecording.getServicesToSkip(this.context, this.prefs);
		// Skipped services are matched by the call's service.
		if (skipped.contains(call.service)) {
			return;
		}
		this.currentCall = call;

		// Mic sources always count as showing the widget, while calls honour hideWidget. The popup
		// also needs Overlay mode and overlay permission.
		boolean showWidgetSetting = call.isNotMicSource() ? !this.prefs.getBoolean("hideWidget", false) : true;
		PopupMode mode = PopupMode.fromPrefs(this.prefs);
		boolean usePopup = (showWidgetSetting) && (mode == PopupMode.Overlay) && (PermissionUtils.canDrawOverlays(context));
		if (usePopup) {
			(this.popup = RecordingPopup.create(context, this.prefs, new RecordingPopup.PopupController() {
				private ResultCallback startCallback;
				private ResultCallback stopCallback;

				public boolean hasContactLookup() {
					return call.isPhone();
				}

				public String getNumber() {
					return call.getNumber();
				}

				public boolean hasNumber() {
					return call.isNotMicSource();
				}

				public void requestStart(ResultCallback startCallback) {
					this.startCallback.accept(this);
					call.start();
				}

				// The popup calls this to wire its callbacks. For calls, the number callback fires
				// at once so the popup shows the current number; later recording events are
				// relayed through a listener on the call.
				public void setCallbacks(final ResultCallback numberCallback, final ResultCallback startCallback, final ResultCallback stopCallback, final ResultCallback completeCallback) {
					this.startCallback = startCallback;
					this.stopCallback = stopCallback;
					if (call.isNotMicSource()) {
						numberCallback.accept(this);
					}
					final RecordingPopup.PopupController controller = this;
					call.addListener(new ExternalRecording.Listener() {
						public void onStart(ExternalRecording call) {
							startCallback.accept(controller);
						}

						public void onNumberChanged(ExternalRecording call) {
							numberCallback.accept(controller);
						}

						public void onStop(ExternalRecording call) {
							stopCallback.accept(controller);
						}

						public void onComplete(ExternalRecording call) {
							completeCallback.accept(controller);
						}
					});
				}

				public boolean isRecordingEnabled() {
					return call.isRecording();
				}

				public String getType() {
					return call.callType;
				}

				public void stop() {
					this.stopCallback.accept(this);
					call.stop();
				}
			})).attach();
		}

		// tryAutoStart reads currentCall when the delay expires, so it acts on whichever call is
		// current at that moment.
		if (call.isRecordable()) {
			autoStartHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tryAutoStart();
				}
			}, ActivityCallRecording.getAutoRecordingStartDelay(this.prefs));
		}

		int resId = getStatusResId(this.currentCall);
		// One builder is made per call, so its startTime marks the call start that setWhen shows.
		final AppUtils.NotificationCallback callback = new RecordingNotificationBuilder(call, prefs);

		// Each listener checks currentCall == call, so events from a replaced call cannot
		// overwrite the notification of the current one.
		call.addListener(new ExternalRecording.Listener() {
			public void onStart(ExternalRecording call) {
				if (currentCall == call) {
					updateNotification(getStatusResId(call), callback);
				}
			}

			public void onStop(ExternalRecording call) {
				if (currentCall == call) {
					updateNotification(getStatusResId(call), callback);
				}
			}

			public void onComplete(ExternalRecording call) {
				if (currentCall == call) {
					updateNotification(getStatusResId(call), callback);
				}
			}

			public void onNumberChanged(ExternalRecording call) {
				if (currentCall == call) {
					// A null callback keeps the current notification callback.
					updateNotification(getStatusResId(call), null);
				}
			}
		});

		// Showing the notification also cancels the idle timer, which keeps the work alive while
		// this call is current.
		updateNotification(resId, callback);
	}

	/**
	 * -1 and null act as keep-previous markers: -1 reuses lastStatusRes and null reuses
	 * notificationCallback, and any other value is stored. Every call cancels the idle timer, so
	 * any path that should let the work end must post the timer again afterwards, as scheduleReset
	 * does.
	 */
	private void updateNotification(int resId, AppUtils.NotificationCallback callback) {
		if (resId == -1) {
			resId = this.lastStatusRes;
		} else {
			this.lastStatusRes = resId;
		}

		if (callback == null) {
			callback = this.notificationCallback;
		} else {
			this.notificationCallback = callback;
		}

		notification = AppUtils.buildNotification(getApplicationContext(), DrawableIds.iconIdle, StringIds.notificationTitle, resId, false, callback);
		timeoutHandler.removeCallbacksAndMessages(null);
		setForegroundAsync(buildForegroundInfo());
	}

	/**
	 * Under KEEP, a request made while the worker is queued or running is dropped, and the event
	 * then reaches the running worker through the local broadcast alone. Expedited requests fall
	 * back to normal work when the expedited quota is used up.
	 */
	public static void enqueueWork(Context context, ServiceUtils.IntentConfigurer configurer) {
		Intent intent = new Intent("ExternalRecording");
		configurer.configure(intent);

		WorkManager workManager = WorkManager.getInstance(context);
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ExternalRecordingWork.class)
				.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
				.build();
		workManager.enqueueUniqueWork("ExternalRecordingWork", ExistingWorkPolicy.KEEP, request);

		// Events are buffered only while pendingBundles is non-null, that is, before startWork
		// registers the receiver. A broadcast sent before then has no receiver to reach.
		ArrayList pending = pendingBundles;
		if (pending != null) {
			pending.add(intentToData(intent));
		}

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Unregistering first stops further events. The fresh list makes later enqueueWork calls
	 * buffer again for the next worker, and completing the future ends this one with success.
	 */
	private void finishWork() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.receiver);
		pendingBundles = new ArrayList();
		this.workFuture.set(ListenableWorker.Result.success());
	}

	public static void enqueueMicEvent(Context context) {
		enqueueWork(context, new ServiceUtils.IntentConfigurer() {
			public void configure(Intent intent) {
				intent.putExtra("event", "mic");
			}
		});
	}

	/**
	 * Returns if there is no call or it has already started. A call must then pass the headset
	 * rule and the callee lists. With autorecord on, it starts unless its number is known and is
	 * in excludedCallees. With autorecord off, it starts only if a known number is in
	 * autorecordCallees, so a missing number means no recording. Mic sources that pass the first
	 * check start directly.
	 */
	private void tryAutoStart() {
		Context context = getApplicationContext();
		ExternalRecording call = this.currentCall;

		if (call == null || call.isRecording() || call.hasStarted()) {
			return;
		}

		if (call.isNotMicSource() && (this.prefs.getBoolean("skipHeadsetCalls", false)) && (AppUtils.isWiredHeadsetConnected(context) || AppUtils.isBluetoothHeadsetConnected(context))) {
			// user chose to skip recording calls with headset connected
			return;
		}

		if (call.isNotMicSource()) {
			String number = call.getNumber();
			if (this.prefs.getBoolean("autorecord", true)) {
				if (number != null && AppUtils.isCalleeListed(context, this.prefs, "excludedCallees", "excludedCalleesUnknown", call.callType, number)) {
					return;
				} else {
					call.start();
					return;
				}
			}

			if (number != null && AppUtils.isCalleeListed(context, this.prefs, "autorecordCallees", "autorecordCalleesUnknown", call.callType, number)) {
				call.start();
				return;
			}
			return;
		}

		call.start();
	}

	@Override
	public ListenableFuture getForegroundInfoAsync() {
		SettableFuture future = SettableFuture.create();
		// Expedited work may ask for it before startWork has built a notification.
		if (notification == null)
			notification = AppUtils.buildNotification(getApplicationContext(), DrawableIds.iconIdle, StringIds.notificationTitle, lastStatusRes, false, notificationCallback);
		future.set(buildForegroundInfo());
		return future;
	}

	@Override
	public void onStopped() {
		// Stopped by the system before the idle timer ended the work: the same clean-up runs.
		timeoutHandler.post(new Runnable() {
			@Override
			public void run() {
				// Clearing first drops any pending idle timer, so that timer cannot run finishWork
				// a second time.
				timeoutHandler.removeCallbacksAndMessages(null);
				finishWork();
			}
		});
	}

	@Override
	public ListenableFuture startWork() {
		Context context = getApplicationContext();

		ArrayList pending = pendingBundles;
		if (pending != null) {
			Iterator it = pending.iterator();
			while (it.hasNext()) {
				Data data = (Data) it.next();
				this.receiver.onReceive(context, dataToIntent(data));
			}
		}

		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ExternalRecording"));
		pendingBundles = null;
		scheduleReset(false);
		return this.workFuture;
	}

	private class ExternalRecordingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (!"ExternalRecording".equals(intent.getAction())) {
				return;
			}

			String event = intent.getStringExtra("event");
			switch (event) {
				// Forwards a recordingMic action to the helper without touching currentCall.
				case "mic":
					HelperConnector.sendToHelper(context, new ResultCallback() {
						public void accept(Object intent) {
							configure((Intent) intent);
						}

						private void configure(Intent intent) {
							intent.setAction("com.evrevia.acr.recordingMic");
						}
					});
					return;
				case "stop":
					if (currentCall != null) {
						currentCall.stop();
					}
					return;
				case "manual":
				// Only a current call with a non-empty number is handled; mic sources and missing
				// numbers are ignored.
				case "auto":
					if (currentCall != null) {
						ExternalRecording call = currentCall;
						if (call.isNotMicSource()) {
							final String number = call.getNumber();
							if (TextUtils.isEmpty(number)) {
								return;
							} else {
								final String type = call.callType;
								final PrefStore prefs = ExternalRecordingWork.this.prefs;

								boolean auto = prefs.getBoolean("autorecord", true);

								String key = auto ? "excludedCallees" : "autorecordCallees";
								// true when the callee is currently recorded automatically
								boolean record = AppUtils.isCalleeListed(context, prefs, key, null, type, number) ^ auto;

								final boolean outcome = "auto".equals(event);

								// record is listed XOR autorecord, and outcome is true for "auto".
								// Example: autorecord true with the number absent from
								// excludedCallees gives record true. A "manual" event (outcome
								// false) differs from it, so the number is added to
								// excludedCallees (auto ^ outcome = true). When record already
								// equals outcome, nothing changes and no toast is shown.
								if (record != outcome) {
									AppUtils.setCalleeListed(context, prefs, key, type, number, auto ^ outcome);
								} else {
									return;
								}

								// The status and the notification's toggle action are rebuilt from
								// the new list state. The toast shows the contact's display name
								// for phone calls and the raw number for other calls.
								updateNotification(getStatusResId(currentCall), null);
								if (call.isPhone()) {
									ContactInfo.loadContactAsync(context, number, new ContactInfo.ContactCallback() {
										public void onContactLoaded(ContactInfo info) {
											RecordingPopup.showToast(context, info.displayName, outcome);
										}
									});
								} else {
									RecordingPopup.showToast(context, number, outcome);
								}
								return;
							}
						} else {
							return;
						}
					} else {
						return;
					}
				case "phoneCallBegin":
					// When the phone call of the current call's type begins, auto-start is retried
					// after the phone delay, with a minimum of 500 ms; tryAutoStart ignores a call
					// that has already started.
					if (currentCall != null) {
						String service = intent.getStringExtra("type");
						if (currentCall.callType.equals(service)) {
							autoStartHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tryAutoStart();
								}
							}, Math.max(PhoneRecording.getAutoRecordingStartDelay(ExternalRecordingWork.this.prefs), 500));
							return;
						}
						return;
					}
					return;
				case "pop":
					// Tracking ends only when the type matches, so a pop for another call type
					// leaves the current call in place.
					if (currentCall != null) {
						String type = intent.getStringExtra("type");
						if (currentCall.callType.equals(type)) {
							clearCurrentCall();
							return;
						}
						return;
					}
					return;
				case "start":
					if (currentCall != null) {
						currentCall.start();
						return;
					}
					return;
				case "callInfo":
					if (currentCall != null) {
						String type = intent.getStringExtra("type");
						if (currentCall.callType.equals(type)) {
							String callee = intent.getStringExtra("callee");
							currentCall.setNumber(callee);
							return;
						}
						return;
					}
					return;
				case "push": {
					// Pushes that isRecent rejects are dropped without touching currentCall. A
					// missing timestamp reads as 0.
					ExternalRecording call = new ExternalRecording(context, prefs, intent.getStringExtra("type"), intent.getStringExtra("callee"), intent.getStringExtra("service"), intent.getLongExtra("timestamp", 0));
					if (call.isRecent()) {
						startCall(call);
						// Mic sources start at once rather than waiting for the auto-start delay,
						// unless startCall skipped them.
						if (!call.isNotMicSource() && currentCall == call) {
							call.start();
							return;
						}
						return;
					}
					return;
				}
				case "done": {
					// Saving runs whether or not a call is current. In the callback, a null URI
					// means nothing is announced. A saved URI is reported to backup and is
					// uploaded only if the event timestamp falls within the last 5000 ms and the
					// upload, entitlement, low-RAM and overlay checks all pass; a missing
					// timestamp reads as 0 and so never uploads.
					final String type = intent.getStringExtra("type");
					final String uri = intent.getStringExtra("uri");
					final String properties = intent.getStringExtra("properties");
					final String filePath = intent.getStringExtra("filename");
					final long timestamp = intent.getLongExtra("timestamp", 0);

					ExternalRecording.saveExternalRecording(context, prefs, type, uri, filePath, properties, new ResultCallback() {
						public void handleUri(String uriStr) {
							if (uriStr != null) {
								BackupService.notifyRecordSaved(context, uriStr);
								BackupRefresher.refresh(context);
								if (timestamp > System.currentTimeMillis() - 5000) {
									if (CloudUploader.isUploadEnabled(prefs) && BillingManager.getInstance(context).hasAnyEntitlement() && PermissionUtils.isLowRamCompatible(context) && PermissionUtils.canDrawOverlays(context)) {
										uploader.upload(uriStr);
									}
								}
							}
						}

						public void accept(Object input) {
							handleUri((String) input);
						}
					});
					return;
				}
				case "error": {
					if (currentCall != null) {
						String type = intent.getStringExtra("type");
						if (currentCall.callType.equals(type)) {
							// For a matching type, the call is marked stopped rather than stopped
							// through stop().
							currentCall.markStopped();
							return;
						}
						return;
					}
					return;
				}
			}
		}
	}

	/**
	 * Fills the builder with actions, text and styling drawn from the call's live state each time
	 * a notification is built with this callback, so every rebuild reflects whether recording is
	 * running.
	 */
	private class RecordingNotificationBuilder implements AppUtils.NotificationCallback {

		private final ExternalRecording call;
		private final PrefStore prefs;
		private final long startTime = System.currentTimeMillis();

		public RecordingNotificationBuilder(ExternalRecording call, PrefStore prefs) {
			this.call = call;
			this.prefs = prefs;
		}

		@Override
		public void update(NotificationCompat.Builder builder, int textId) {
			Context context = getApplicationContext();

			// Notification actions stand in for the popup when the mode is Notification or
			// overlays are not permitted.
			boolean useNotification = (PopupMode.fromPrefs(ExternalRecordingWork.this.prefs) == PopupMode.Notification) || !PermissionUtils.canDrawOverlays(context);

			int uiHint = call.isRecording()
					? StringIds.hintRecording
					: StringIds.hintIdle;
			int icon = call.isRecording()
					? DrawableIds.recordingIcon
					: DrawableIds.iconIdle;

			PendingIntent pendingIntent;
			// Start and stop both use request code 0; their different actions keep them separate
			// PendingIntents, and FLAG_UPDATE_CURRENT refreshes extras when one is reused.
			// FLAG_IMMUTABLE is added only above API 23.
			if (!call.isRecording()) {
				if (useNotification) {
					Intent intent = new Intent("externalRecordingStart", null, context, HelperConnector.class);
					pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
					builder.addAction(new NotificationCompat.Action(0, context.getString(StringIds.actionStart), pendingIntent));
				}
			} else {
				if (useNotification) {
					Intent intent = new Intent("externalRecordingStop", null, context, HelperConnector.class);
					intent.putExtra("event", "stop");
					pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
					builder.addAction(new NotificationCompat.Action(0, context.getString(StringIds.actionStop), pendingIntent));
				}
			}
			builder.setSmallIcon(icon);

			// The toggle action uses request code 1. listState is true when the callee is
			// currently auto-recorded, so the action offered is the opposite: Manual, which sends
			// externalRecordingManual, or otherwise Auto.
			if (this.call.isNotMicSource() && useNotification && !TextUtils.isEmpty(this.call.getNumber())) {
				boolean defaultState = this.prefs.getBoolean("autorecord", true);
				String lookup = defaultState ? "excludedCallees" : "autorecordCallees";
				boolean listState = defaultState ^ AppUtils.isCalleeListed(context, prefs, lookup, null, this.call.callType, this.call.getNumber());
				Intent intent2 = new Intent(listState ? "externalRecordingManual" : "externalRecordingAuto",
						null, context, HelperConnector.class);
				pendingIntent = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
				builder.addAction(new NotificationCompat.Action(0, context.getString(listState ? StringIds.actionManual : StringIds.actionAuto), pendingIntent));
			}

			String progressTitle = (textId != -1) ? context.getString(textId) : "";
			String progressHint = context.getString(uiHint);

			// A period is added unless the title already ends in "." or "。". For example, "Saved"
			// becomes "Saved." followed by a space and the hint. With textId -1 the title is
			// empty and the text starts with a space.
			if (!progressTitle.isEmpty() && !progressTitle.endsWith(".") && !progressTitle.endsWith("。")) {
				progressTitle = progressTitle + ".";
			}
			progressTitle = String.format(Locale.getDefault(), "%s %s", progressTitle, progressHint);
			builder.setContentText(progressTitle);

			// Text longer than 40 characters switches to BigTextStyle so it can expand instead of
			// being cut to one line.
			if (progressTitle.length() > 40) {
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(progressTitle));
			}

			// prestart is true only in the first 500 ms after this builder was made. Outside
			// that window, and always for phone calls, the 0 value and the idle color are used.
			boolean prestart = System.currentTimeMillis() - this.startTime < 500;
			builder.setPriority(!prestart || this.call.isPhone() ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
			builder.setColor((!prestart) || this.call.isPhone() ? AppUtils.getInactiveColor(context) : AppUtils.getActiveColor(context));

			// The start time, not the update time, is shown, so the timestamp stays fixed across
			// rebuilds.
			builder.setWhen(this.startTime);
			// No sound and an empty vibration pattern keep the frequent rebuilds silent.
			builder.setSound(null);
			builder.setVibrate(new long[]{});
		}
	}
}
