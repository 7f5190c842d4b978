/*
 * Runs one recording session from start to finished file. start fires onBeforeStart and builds a
 * BaseRecorder from the subclass's audio source and the stored format preference. It names the
 * file from the type and the current time and changes audio routing through prepareAudio, which
 * restoreAudio undoes; while shake marking is enabled, a ShakeMarker runs alongside. stop hands
 * the recorder to a background executor to finish the file and apply shouldKeep. It then returns
 * to the main thread to report onError and onStopped, with getProperties plus any shake marks.
 * Every listener event goes through fire.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recorders.BaseRecorder;

import ads.interstitial.BillingManager;
import app.helpers.AppExecutors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One recording of a type ("phone", "mic" or a VoIP service name) into
 * "All/type_yyyyMMdd-HHmmss[_callee].ext" of app storage. Listeners are called on the main thread.
 */
public abstract class Recording {
    public interface OnStartResult {
        void onStartResult(boolean success);
    }

    /** Override the callbacks needed. */
    public static abstract class Listener {
        public void onBeforeStart(Recording sender) {
        }

        public void onStarted(Recording sender) {
        }

        public void onBeforeStop(Recording sender) {
        }

        /**
         * path is "All/<file name>"; properties are the String properties of the record. A
         * recording that failed or was discarded as too short ends with successful false.
         */
        public void onStopped(Recording sender, String path, Map properties, boolean successful) {
        }

        /** The recorder could not start, or could not finish the file at path. */
        public void onError(Recording sender, String path) {
        }
    }

    /**
     * One listener callback, wrapped so fire can replay it for each listener in turn; each
     * implementation below calls a single Listener method.
     */
    protected interface Event {
        void send(Listener listener);
    }

    private final String type;
    private final Context context;
    private final PrefStore commonPreferences;
    /**
     * Brings work back to the main thread, both from stop's background task and from fire when it
     * is called off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are only ever added, never removed; fire copies this list before dispatching.
     */
    private final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Non-null only while recording: start stores it after the recorder started, and stop clears
     * it before the file is finished. inProgress reports exactly this.
     */
    private BaseRecorder recorder;
    /**
     * Null when shake marking is off, premium is not held or no accelerometer exists; stop then
     * reports no marks.
     */
    private ShakeMarker shakeMarker;
    /**
     * Set on every start attempt, including a failed one. stop copies it before its background
     * task runs, so a later start cannot change the path that gets reported.
     */
    private String path;
    private boolean started;
    /**
     * Set by release. start checks it only after the recorder check, so it never affects a
     * recording that is already running.
     */
    private boolean released;

    protected Recording(String type, Context context) {
        this.type = type;
        this.context = context;
        this.commonPreferences = new PrefStore(context);
    }

    /**
     * Locale.ROOT keeps the digits independent of the device language, and the time uses the
     * default time zone. The result is the type, an underscore, eight date digits, a dash and six
     * time digits.
     */
    public static String generateBaseFileName(String type, long time) {
        return type + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(time));
    }

    public String getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public PrefStore getCommonPreferences() {
        return commonPreferences;
    }

    /**
     * Turns false as soon as stop begins, while the file may still be finishing in the background.
     */
    public boolean inProgress() {
        return recorder != null;
    }

    /** Stays true once the recording has started, also after it stopped. */
    public boolean wasStarted() {
        return started;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** A MediaRecorder.AudioSource, or RecorderSupport.EXTENDED_SOURCE plus one for the PCM path. */
    protected abstract int getAudioSource();

    /**
     * Read on every start and passed to the BaseRecorder constructor.
     */
    protected boolean isLevelEnhanced() {
        return false;
    }

    /** The file name without extension. */
    protected String generateFileName(long time, String extension) {
        // The base name ignores the extension; start appends it to whatever this returns, so an
        // override that adds it would get it twice.
        return generateBaseFileName(type, time);
    }

    /** Audio routing changed for the recording; restoreAudio undoes it after the recorder stops. */
    protected void prepareAudio() {
    }

    protected void restoreAudio() {
    }

    /** Whether a finished recording of this length is kept; a discarded file is deleted. */
    protected boolean shouldKeep(int durationMs) {
        // Called on the background executor in stop, only once the file finished; durationMs is
        // the recorder's duration cast to int.
        return true;
    }

    protected Map<String, String> getProperties(int durationMs) {
        // Called on the main thread, only for kept recordings; stop may put "tlm" into the
        // returned map, so the map must be mutable.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("duration", Integer.toString(durationMs));
        return properties;
    }

    /** Runs the event for every listener on the main thread, at once when already there. */
    protected void fire(final Event event) {
        // The copy means a listener added during dispatch, or while the task waits in the queue,
        // does not get this event.
        final ArrayList<Listener> targets = new ArrayList<>(listeners);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (Listener listener : targets)
                    event.send(listener);
            }
        };
        // On the main thread the event is delivered before fire returns; from any other thread it
        // is queued behind work already posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            mainHandler.post(task);
    }

    /**
     * Unlike fire, this always queues the task, even when called on the main thread.
     */
    protected void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Starts recording now. True while recording (also when it already was); false after release
     * or when the recorder could not start, which listeners hear as onError.
     */
    public boolean start() {
        // A repeated call while recording fires no events.
        if (recorder != null)
            return true;
        if (released)
            return false;
        // Listeners hear onBeforeStart before the recorder exists, so they get it even when the
        // start then fails.
        fire(new Event() {
            public void send(Listener listener) {
                listener.onBeforeStart(Recording.this);
            }
        });
        // The format is read from the shared preference on every start, defaulting to FORMAT_M4A,
        // and the extension follows that choice.
        BaseRecorder newRecorder = new BaseRecorder(context, getAudioSource(), isLevelEnhanced(),
                commonPreferences.getString(BaseRecorder.FORMAT_PREF, BaseRecorder.FORMAT_M4A));
        String extension = newRecorder.getExtension();
        // For type "mic" this gives "All/mic_", then the timestamp, then the recorder's extension.
        final String newPath = "All/" + generateFileName(System.currentTimeMillis(), extension) + extension;
        path = newPath;
        // Routing changes before the recorder opens its source and is undone at once if the start
        // fails.
        prepareAudio();
        if (!newRecorder.start(newPath)) {
            restoreAudio();
            fire(new Event() {
                public void send(Listener listener) {
                    listener.onError(Recording.this, newPath);
                }
            });
            return false;
        }
        // Only a successful start stores the recorder and sets started; after a failure inProgress
        // stays false and start may be tried again.
        recorder = newRecorder;
        started = true;
        // Shake times count from here, just after the recorder started.
        shakeMarker = ShakeMarker.start(context, commonPreferences);
        fire(new Event() {
            public void send(Listener listener) {
                listener.onStarted(Recording.this);
            }
        });
        return true;
    }

    /**
     * Stops a running recording. The file is finished in the background; listeners then get
     * onStopped (after onError when finishing failed).
     */
    public void stop() {
        // The local copy lets the background task keep the recorder after the field is cleared.
        final BaseRecorder stopped = recorder;
        if (stopped == null)
            return;
        fire(new Event() {
            public void send(Listener listener) {
                listener.onBeforeStop(Recording.this);
            }
        });
        // Cleared before the background work, so a repeated stop returns early and a new start can
        // begin while this file is still finishing.
        recorder = null;
        // Routing is restored at once on the calling thread, not after the file is finished.
        restoreAudio();
        final String marks = shakeMarker != null ? shakeMarker.stop() : "";
        shakeMarker = null;
        final String stoppedPath = path;
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                // The recorder's stop and getDuration, and shouldKeep, all run off the main
                // thread.
                final boolean finished = stopped.stop();
                final int duration = (int) stopped.getDuration();
                // A file that failed to finish is never kept, and it is not deleted here; only
                // finished files that are too short are deleted.
                final boolean keep = finished && shouldKeep(duration);
                if (finished && !keep)
                    stopped.delete();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // onError comes first, and onStopped then follows with successful false.
                        if (!finished)
                            fire(new Event() {
                                public void send(Listener listener) {
                                    listener.onError(Recording.this, stoppedPath);
                                }
                            });
                        // A failed or discarded recording gets an empty map, with no duration.
                        final Map<String, String> properties = keep ? getProperties(duration) : new HashMap<String, String>();
                        // Marks are attached only to kept recordings that had at least one shake.
                        if (keep && !marks.isEmpty())
                            properties.put("tlm", marks);
                        fire(new Event() {
                            public void send(Listener listener) {
                                listener.onStopped(Recording.this, stoppedPath, properties, keep);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Marks moments of a recording when the phone is shaken ("recordingShakeMarkEnabled", a premium
     * option; "shakeDetectorThreshold" 1..10, "recordingShakeMarkVibrate"). The marks are the
     * milliseconds since the start, space separated, stored as the record's "tlm".
     */
    private static class ShakeMarker implements SensorEventListener {
        private final SensorManager sensorManager;
        private final Vibrator vibrator;
        private final float threshold;
        /**
         * Elapsed realtime, so marks are unaffected by wall-clock changes and count from the
         * marker's creation.
         */
        private final long startTime = SystemClock.elapsedRealtime();
        private final StringBuilder marks = new StringBuilder();
        /**
         * Starting at -1000 lets a shake at time 0 count, since 0 - (-1000) already meets the
         * one-second gap.
         */
        private long lastMark = -1000;

        private ShakeMarker(SensorManager sensorManager, Vibrator vibrator, float threshold) {
            this.sensorManager = sensorManager;
            this.vibrator = vibrator;
            this.threshold = threshold;
        }

        /**
         * Returns null when the option is off, premium is not held, or there is no sensor service
         * or accelerometer; stop allows for that.
         */
        static ShakeMarker start(Context context, PrefStore prefs) {
            if (!prefs.getBoolean("recordingShakeMarkEnabled", false) || !BillingManager.getInstance(context).hasPremium())
                return null;
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null)
                return null;
            // Acceleration beyond gravity, in m/s2: 2 per step of the setting.
            ShakeMarker marker = new ShakeMarker(sensorManager, prefs.getBoolean("recordingShakeMarkVibrate", true)
                    ? (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) : null,
                    2f * prefs.getLong("shakeDetectorThreshold", 5));
            // The listener stays registered until stop is called.
            sensorManager.registerListener(marker, accelerometer, SensorManager.SENSOR_DELAY_UI);
            return marker;
        }

        /** At most one mark a second. */
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            long time = SystemClock.elapsedRealtime() - startTime;
            // With setting 5 the threshold is 10. A reading of (0, 0, 20) gives 20 - 9.81 = 10.19,
            // which is above 10, so a mark is added if at least 1000 ms passed since the last one.
            if (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH > threshold && time - lastMark >= 1000) {
                lastMark = time;
                // The first mark has no leading space; marks at 1500 and 4200 ms give "1500 4200".
                marks.append(marks.length() == 0 ? "" : " ").append(time);
                // Null when vibration was turned off in preferences; otherwise each mark buzzes
                // for 100 ms.
                if (vibrator != null)
                    vibrator.vibrate(100);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Unregisters the sensor listener and returns the marks gathered so far.
         */
        String stop() {
            sensorManager.unregisterListener(this);
            return marks.toString();
        }
    }

    /** Stops the recording if it runs; a released recording does not start again. */
    public void release() {
        // When nothing is running, stop does nothing, and released is still set.
        stop();
        released = true;
    }
}
