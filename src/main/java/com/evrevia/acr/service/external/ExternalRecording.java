/*
 * Tracks one recording made by a separate helper component and moves finished recordings from that
 * helper into the app's storage. An instance holds the call's type, service and start time, a
 * number that can change, and a recording flag. start and stop flip that flag, notify registered
 * listeners in order, then send a start or stop intent to the helper through HelperConnector.
 * markStopped ends the state with an onComplete notification and sends no intent. The static
 * saveExternalRecording copies the helper's file from a content URI on a background executor,
 * saves its properties, and asks the helper to delete its own copy.
 */
package com.evrevia.acr.service.external;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.service.HelperConnector;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.uafs.Storage;

import ads.interstitial.BillingManager;

import callbacks.ResultCallback;

import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import app.helpers.FileNames;

import settings.RecordingSettings;

import storage.StorageFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class ExternalRecording {

    public final Context context;

    public final PrefStore prefs;
    private String number;
    public final String service;
    public final long startTime;
    public final String callType;

    /**
     * Each callback comes from one method: onNumberChanged from setNumber, onStart from start,
     * onStop from stop, onComplete from markStopped.
     */
    public interface Listener {
		void onNumberChanged(ExternalRecording call);
		void onStart(ExternalRecording call);
		void onStop(ExternalRecording call);
        void onComplete(ExternalRecording call);
    }

    /**
     * Raw list of Listener objects, notified in the order they were added; adding the same
     * listener twice makes it get each event twice.
     */
    private final ArrayList listeners = new ArrayList();

    /**
     * recording is the live state that guards start, stop and markStopped; wasStarted is set by
     * the first start and never cleared, so hasStarted stays true after a stop.
     */
    private boolean recording;
    private boolean wasStarted;

    public ExternalRecording(Context context, PrefStore prefs, String type, String number, String service, long startTime) {
        this.context = context;
        this.prefs = prefs;
        this.callType = type;
        this.number = number;
        this.service = service;
        this.startTime = startTime;
    }

    public void addListener(Listener listener) {
		listeners.add(listener);
	}

    /**
     * Ends recording like stop, but fires onComplete instead of onStop and sends no intent to the
     * helper; does nothing unless recording is true, so it has no effect after a stop or a second
     * markStopped.
     */
    public void markStopped() {
        if (!recording) {
            return;
        }
        recording = false;
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).onComplete(this);
        }
    }

    /**
     * Settings arrive as a JSON string and are applied to the stored record; the callback gets the
     * new storage path, or null when the recording is discarded for its duration or the copy
     * fails.
     */
    public static void saveExternalRecording(final Context context, final PrefStore prefs, final String callType, final String recordUri, final String fileName, String encodedSettings, final ResultCallback callback) {
        // Asks the helper to delete its file named fileName; runs only on the discard path and
        // after a successful copy and save, so a failed copy leaves the helper's file in place.
        final Runnable deleteHelperCopy = new Runnable() {
            public void run() {
                HelperConnector.sendToHelper(context, new ResultCallback() {
                    public void populate(Intent intent) {
                        intent.setAction("com.evrevia.acr.recordingDelete");
                        intent.putExtra("filename", fileName);
                    }

                    public void accept(Object obj) {
                        populate((Intent) obj);
                    }
                });
            }
        };
        final Map settings = new HashMap();
        // A null string leaves the map empty, so the duration lookup below yields null.
        if (encodedSettings != null) {
            PrefStore.fromJson(encodedSettings, settings);
        }
        // Mic recordings skip both the duration check here and the counter increment later.
        boolean isMic = "mic".equals(callType);
        if (!isMic) {
            try {
                // A missing or non-numeric duration makes parseInt throw; the exception is
                // swallowed and the recording is kept and copied.
                if (CallRecording.shouldDiscard(context, prefs, Integer.parseInt((String) settings.get("duration")))) {
                    deleteHelperCopy.run();
                    callback.accept(null);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // The copy runs on AppExecutors.background; onPostExecute, and with it the record update
        // and the callback, runs on the main thread.
        new AsyncTask() {
            // Copies the external recording into the app storage and returns its path, or null on failure
            protected String readStream(Void... obj) {
                String newFile;
                InputStream istr = null;
                OutputStream ostr = null;
                try {
                    istr = context.getContentResolver().openInputStream(Uri.parse(recordUri));
                    Storage.refreshTarget(context);
                    StorageFile recordFile = Storage.resolveFile(context, "All" + File.separator + fileName);
                    ostr = recordFile.openOutputStream();
                    byte[] buff = new byte[524288];
                    while (true) {
                        int read = istr.read(buff, 0, buff.length);
                        // read returns -1 at end of stream; the path is captured here, before the
                        // streams are closed.
                        if (read <= 0) {
                            newFile = recordFile.getPath();
                            break;
                        }
                        ostr.write(buff, 0, read);
                    }
                    ostr.close();
                    try {
                        istr.close();
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    if (istr != null) {
                        try {
                            istr.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (ostr != null) {
                        try {
                            ostr.close();
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                } catch (Throwable th) {
                    if (istr != null) {
                        try {
                            istr.close();
                        } catch (Exception ignored) {
                        }
                    }
                    throw th;
                }
                return newFile;
            }

            protected void onResult(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    // The properties key comes from the final storage path, not from the helper's
                    // file name.
                    String key = FileNames.getRecordKey(result);
                    CallRecord record = RecordPropertiesStore.findByPath(context, key);
                    // Settings are applied first, so the starred property set below is added on
                    // top of them.
                    record.setPropertiesMap(settings);
                    if (!TextUtils.isEmpty(record.getCallee())) {
                        String callee = record.getCallee();
                        // Auto-starring needs both conditions: the callee is on the
                        // autoStarCallees list for this call type, and a billing entitlement is
                        // active.
                        if (AppUtils.isCalleeListed(context, prefs, "autoStarCallees", null, callType, callee) && BillingManager.getInstance(context).hasAnyEntitlement()) {
                            record.putProperty("starred", String.valueOf(true));
                        }
                    }
                    RecordPropertiesStore.save(context, key, record);
                    if (!isMic) {
                        // Counts externally recorded calls; mic recordings are not counted.
                        prefs.putLong("externallyRecordedCallsCounter", (int) prefs.getLong("externallyRecordedCallsCounter", 0L) + 1);
                    }
                    // The helper's copy is removed only after the record has been saved.
                    deleteHelperCopy.run();
                }
                // Runs for success and failure alike, with the path or null.
                callback.accept(result);
            }

            @Override
            protected void onPostExecute(Object obj) {
                onResult((String) obj);
            }

            @Override
            protected Object doInBackground(Object[] objArr) {
                return readStream((Void[]) objArr);
            }
        }.executeOnExecutor(AppExecutors.background, new Void[0]);
    }

    public String getNumber() {
        return number;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * True only for types other than "mic" and "phone"; a null type also gives true, because both
     * equals checks fail.
     */
    public boolean isRecordable() {
        if (!isNotMicSource() || isPhone()) {
            return false;
        }
        return true;
    }

    public boolean isNotMicSource() {
        return !"mic".equals(callType);
    }

    public boolean isPhone() {
        return "phone".equals(callType);
    }

    /**
     * Needs both type and service, and a start within the last 10 s. A start exactly 10000 ms
     * ago is not recent.
     */
    public boolean isRecent() {
        if (TextUtils.isEmpty(callType) || TextUtils.isEmpty(service) || startTime <= System.currentTimeMillis() - 10000) {
            return false;
        }
        return true;
    }

    /**
     * Listeners are notified on every call, even when the number has not changed.
     */
    public void setNumber(String number) {
        this.number = number;
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).onNumberChanged(this);
        }
    }

    /**
     * A second call while recording is ignored; the flags are set before listeners run, so they
     * see isRecording as true.
     */
    public void start() {
        if (recording) {
            return;
        }
        wasStarted = true;
        recording = true;
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).onStart(this);
        }
        HelperConnector.sendToHelper(context, new ResultCallback() {
            public void populate(Intent intent) {
                intent.setAction("com.evrevia.acr.recordingStart");
                intent.putExtra("type", ExternalRecording.this.callType);
                try {
                    // Current recording settings go out as JSON; if serialising fails, the intent
                    // is sent without a settings extra.
                    intent.putExtra("settings", new RecordingSettings(context, ExternalRecording.this.prefs).toJson().toString());
                } catch (JSONException e) {

                }
            }

            public void accept(Object obj) {
                populate((Intent) obj);
            }
        });
    }

    /**
     * The flag is cleared before onStop listeners run; the stop intent carries only the type.
     */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).onStop(this);
        }
        HelperConnector.sendToHelper(context, new ResultCallback() {
            public void populate(Intent intent) {
                intent.setAction("com.evrevia.acr.recordingStop");
                intent.putExtra("type", ExternalRecording.this.callType);
            }

            public void accept(Object obj) {
                populate((Intent) obj);
            }
        });
    }

    public boolean hasStarted() {
        return wasStarted;
    }
}
