/*
 * Wraps one stored recording: it reads the type, timestamp and callee from the
 * underscore-separated file name, merges them with a CallRecord found by path, and plays the audio
 * through a MediaPlayer on the voice-call stream. init parses the name eagerly. refresh fills the
 * display fields lazily on the first getter call and then drops the token list. setPreparing(true)
 * builds the player on a background executor, and togglePlayback and pause then drive
 * updatePlaybackState. On each start or stop that method sets up or restores the audio mode,
 * speaker, Bluetooth SCO, proximity sensor, wake lock and call-state listener. Edits to note, star
 * or name write the record back to RecordPropertiesStore, notify BackupService, and report to the
 * PlayerListener.
 */
package playback;

import app.devices.StringIds;

import app.helpers.AppUtils;
import app.helpers.ContactInfo;
import app.helpers.FileNames;
import app.helpers.PlayerContract;
import app.helpers.AppExecutors;

import storage.StorageFile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.service.CallInfo;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.service.recordings.Recording;

import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CallRecordingPlayer implements PlayerContract {
    private final StorageFile recording;
    private final RecordingLoader callbacks;
    private final Context context;

    private String fileName;
    /**
     * Built in init by shifting the parsed timestamp left 32 bits and OR-ing in hashCode().
     */
    private long id;
    private String sourceType;
    private String filePath;
    /**
     * Epoch 0 when the file name has no parsable timestamp.
     */
    private Date date;
    private Calendar calendar;

    private MediaPlayer mediaPlayer;
    /**
     * Volatile because preparation callbacks read it off the main thread to decide whether a
     * freshly prepared player is kept or released.
     */
    private volatile boolean preparing;
    private String dateText;
    private String displayName;
    private String number;
    private Uri photoUri;
    private String contactId;

    private boolean selectionMode;
    /**
     * -1 means nothing is saved. setupAudio stores the mode before switching to in-call mode, and
     * restoreAudio puts it back and resets to -1, so a second restore changes nothing.
     * savedStreamType and savedSpeaker use the same sentinel.
     */
    private int savedAudioMode = -1;
    private int savedStreamType = -1;
    /**
     * Non-null exactly while playback counts as started. updatePlaybackState compares it with the
     * requested state to detect start and stop transitions, and it also carries the progress ticks
     * and route retries.
     */
    private Handler mainHandler;
    private Runnable progressTask;
    private PlayerListener listener;
    /**
     * A non-null list means refresh still has to fill the display fields; refresh sets it to null
     * once done.
     */
    private volatile ArrayList tokens = null; // параметры, полученные разбором имени файла
    private String callee = null; // имя или номер собеседника
    private String noteText = null; // заметка, задаваемая вручную
    private String tag = null;
    private int duration = 0; // продолжительность
    private long fileSize = 0; // размер файла
    private boolean starred = false;
    private CallInfo.CallDirection callType = CallInfo.CallDirection.Unknown; // тип звонка

    private CallRecord dbRecord; // запись из PropertyStore
    private int savedSpeaker = -1; // был ли включен спикер
    private PowerManager.WakeLock wakeLock;
    private boolean bluetoothScoOn = false; // включен ли SCO
    private PhoneStateListener phoneStateListener; // поймать входящий звонок и поставить на паузу
    private ProximityListener proximityListener; // поймать отведение от уха, чтобы переключить call/speaker

    /**
     * loadEntry resolves the stored record for a path without extension. onLoadError is called
     * when the player fails to prepare or reports an error.
     */
    public interface RecordingLoader {
        CallRecord loadEntry(String name);
        void onLoadError();
    }

    public CallRecordingPlayer(Context context, String filePath, StorageFile f, RecordingLoader callbacks) {
        this.callbacks = callbacks;
        recording = f;
        this.context = context;
        init(filePath, null);
    }

    /**
     * Reads everything derivable from the file name alone and attaches a record; rename passes
     * one, otherwise the loader looks it up. A name of the form type_stamp_x_y gives sourceType
     * type and the date from stamp, and keeps x and y for refresh to use as the callee.
     */
    private void init(String filePath, CallRecord dbRecord) {
        String rname = recording.getName();
        // A null name becomes an empty base name, which yields no tokens, an empty sourceType and
        // date 0.
        this.fileName = FileNames.removeExtension(rname != null ? recording.getName() : "");
        this.filePath = filePath + File.separator + fileName;

        // восстанавливаем данные звонка из PropertyStorage
        this.dbRecord = dbRecord != null ? dbRecord : callbacks.loadEntry(this.filePath);

        // парсим имя файла
        ArrayList toks = new ArrayList();
        StringTokenizer st = new StringTokenizer(fileName, "_");
        while (st.hasMoreTokens()) {
            toks.add(st.nextToken());
        }

        // тип записи
        this.sourceType = toks.size() > 0 ? (String) toks.get(0) : "";

        // дата/время получены из имени файла
        String s = toks.size() > 1 ? (String) toks.get(1) : "";
        Date d = null;
        // Any parse failure, including a missing second token, leaves d null, so the date falls
        // back to epoch time 0.
        try {
            d = parseDate(s);
        } catch (Exception ignore) {
        }

        // A non-null list tells refresh that display fields must be rebuilt.
        this.tokens = toks;
        this.date = d != null ? d : new Date(0);

        // The same instant truncated to local midnight, so recordings of one day share an equal
        // calendar value.
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(this.date);
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);

        // вычисляем ID
        this.id = (date.getTime() << 32) | this.hashCode();
    }

    /**
     * Holds one shared formatter; SimpleDateFormat is not thread-safe, so parseDate and formatTime
     * lock on it.
     */
    private static abstract class DateFormats {
        static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT); //which is in the name
    }

    /**
     * Parses from position 0 and returns null instead of throwing when the text does not match;
     * text after a full match is ignored.
     */
    public static Date parseDate(String f) {
        synchronized (DateFormats.fileNameFormat) {
            ParsePosition pp = new ParsePosition(0);
            Date date = DateFormats.fileNameFormat.parse(f, pp);
            return date;
        }
    }

    /**
     * Inverse of parseDate: formats epoch milliseconds in the same file-name pattern, in the
     * default time zone.
     */
    public static String formatTime(long t) {
        synchronized (DateFormats.fileNameFormat) {
            Date date = new Date(t);
            String text = DateFormats.fileNameFormat.format(date);
            return text;
        }
    }

    /**
     * Stops and releases on the background executor so the caller does not wait on the media
     * framework; the caller must already have dropped its reference.
     */
    private void releasePlayer(final MediaPlayer mp) {
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                mp.stop();
                mp.release();
            }
        });
    }

    /**
     * Resets the lazily filled display fields before rename runs init again; init makes tokens
     * non-null, so the next getter reloads them.
     */
    private void clearState() {
        this.tokens = null;
        this.callee = null;
        this.displayName = null;
        this.photoUri = null;
        this.contactId = null;

        this.dateText = null;
        this.duration = 0;
        this.fileSize = 0;
        this.starred = false;
        this.noteText = null;
        this.callType = CallInfo.CallDirection.Unknown;
        this.tag = null;
    }

    /**
     * Acts on a transition only when the requested state differs from whether mainHandler exists;
     * repeated calls with the same state only forward onPlaybackState.
     */
    private void updatePlaybackState(boolean isPlaying) {
        if (isPlaying != (mainHandler != null)) {
            if (!isPlaying) {
                // считаем, что проиграли запись, если прослушали более 60% длительности
                if (getPosition() > getDuration() * 60 / 100) {
                    if (!"mic".equals(getSourceType())) {
                        PrefStore prefs = new PrefStore(context);
                        prefs.putLong("callRecordPlaybackDoneCounter",
                                prefs.getLong("callRecordPlaybackDoneCounter", 0) + 1);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evrevia.acr.main_callRecordPlaybackDone"));
                    }
                }
            }

            if (isPlaying) {
                // Created on the calling thread, so a start transition needs a thread with a
                // Looper.
                mainHandler = new Handler();
                // Reports progress every 100 ms and reschedules itself only while the player plays
                // and both handler and task remain; stopping nulls them, which ends the chain.
                progressTask = new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(getPosition(), getDuration());
                        }

                        if (isPlaying() && mainHandler != null && progressTask != null) {
                            mainHandler.postDelayed(progressTask, 100);
                        }
                    }
                };
                mainHandler.postDelayed(progressTask, 100);
                // Audio setup comes after the handler exists so updateAudioRoute can post its
                // retries on it.
                setupAudio();
            } else {
                // Removing all callbacks also cancels pending route retries before audio is
                // restored.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler = null;
                progressTask = null;
                restoreAudio();
            }
        }
        if (listener != null) {
            listener.onPlaybackState(isPlaying(), getPosition(), getDuration());
        }
    }

    /**
     * Chooses speaker, earpiece or Bluetooth SCO. During an active phone call, or with no
     * listener, all flags stay false and sound goes to the earpiece. Listener route 0 follows the
     * proximity sensor: speaker when far or when no sensor is registered, Bluetooth whenever a
     * headset is connected. Route 1 is speaker, 3 is Bluetooth, and any other value is earpiece.
     */
    private void updateAudioRoute() {
        boolean callIsActive = AppUtils.isCallActive(context);
        boolean speaker = false;
        boolean bluetooth = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean bluetoothConnected = AppUtils.isBluetoothHeadsetConnected(context);

        if (!callIsActive && listener != null) {
            switch (listener.getAudioRoute()) {
                case 0: // auto, by proximity sensor
                    if (!bluetoothConnected) {
                        speaker = proximityListener == null || !proximityListener.isNear();
                    } else {
                        // Bluetooth is preferred over earpiece
                        bluetooth = true;
                    }
                    break;

                case 1: // loudspeaker
                    speaker = true;
                    break;

                case 3: // bluetooth
                    bluetooth = true;
                    break;

                default: // earpiece
                    break;
            }
        }

        audioManager.setSpeakerphoneOn(speaker);
        // When the speaker does not switch on at once, the whole routing is retried every 50 ms
        // until it reports on or playback stops and mainHandler becomes null.
        if (speaker && !audioManager.isSpeakerphoneOn()) {
            // try checking again later
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAudioRoute();
                    }
                }, 50);
            }
        }

        audioManager.setBluetoothScoOn(bluetooth);
        try {
            if (bluetooth) {
                // bluetoothScoOn records whether this player started SCO, so SCO is started or
                // stopped only when the wanted state changes.
                if (!bluetoothScoOn) {
                    audioManager.startBluetoothSco();
                    bluetoothScoOn = true;
                }
            } else {
                if (bluetoothScoOn) {
                    audioManager.stopBluetoothSco();
                    bluetoothScoOn = false;
                }
            }
        } catch (SecurityException ignored) {
        }

        // Hardware volume keys follow the route: stream 6 when Bluetooth is used, the voice-call
        // stream otherwise.
        if (context instanceof Activity) {
            // 6 is the bluetooth SCO stream
            ((Activity) context).setVolumeControlStream(bluetooth ? 6 : AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * Tracks whether the proximity sensor reads zero. On each change it blocks or unblocks touches
     * on the activity window and re-evaluates the route.
     */
    private class ProximityListener implements SensorEventListener {
        private Float lastValue;
        private boolean near = false;

        public boolean isNear() {
            return near;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float value = sensorEvent.values[0];
                // Repeated identical readings are skipped; lastValue starts null, so the first
                // reading is always processed.
                if (lastValue == null || lastValue != value) {
                    // Only a reading within 0.01 of zero counts as near: 0.0 is near, while 1.0 or
                    // 5.0 is far.
                    boolean near = value >= -0.01 && value <= 0.01;
                    if (near != this.near) {
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (near) {
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            } else {
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        }
                        this.near = near;
                        updateAudioRoute();
                    }
                    lastValue = value;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }

    /**
     * Preparation is cancelled first, so each player drops its MediaPlayer and stops before its
     * file is deleted. With background true, the deletions and property removal run on the
     * background executor, and cb runs afterwards from onPostExecute on the main thread. Otherwise
     * everything, cb included, runs on the calling thread.
     */
    public static void deleteAll(final Context context, final CallRecordingPlayer[] players, boolean background, final Runnable cb) {
        for (CallRecordingPlayer r : players) {
            r.setPreparing(false);
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Records are gathered and removed in one deleteProperties call; players without a
                // record only have their file deleted.
                List<CallRecord> toDrop = new ArrayList<CallRecord>();
                for (CallRecordingPlayer r : players) {
                    r.recording.delete();
                    if (r.dbRecord != null) {
                        toDrop.add(r.dbRecord);
                    }
                }
                RecordPropertiesStore.deleteProperties(context, toDrop);
            }
        };
        if (background) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    task.run();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (cb != null) {
                        cb.run();
                    }
                }
            }.executeOnExecutor(AppExecutors.background);
        } else {
            task.run();
            if (cb != null) {
                cb.run();
            }
        }
    }

    /**
     * Fills the display fields once. The volatile list is checked without the lock as a fast path
     * and again inside it, so concurrent callers load only once. Clearing tokens at the end marks
     * the work done.
     */
    public void refresh() {
        String callee = null;
        String displayName = null;
        ArrayList tokens = this.tokens;
        if (tokens == null) {
            return;
        }
        synchronized (this) {
            if (this.tokens == null) {
                return;
            }
            tokens = this.tokens;
            String number = "";
            Uri photoUri = null;
            String contactId = null;
            // mic, zoom and gmeet recordings get a fixed localized title; any other type is
            // treated as a call.
            if (sourceType.equals("mic")) {
                // запись с микрофона
                callee = context.getString(StringIds.micRecording);
                displayName = callee;
            } else if (sourceType.equals("zoom")) {
                // запись из Zoom
                callee = context.getString(StringIds.zoomRecording);
                displayName = callee;
            } else if (sourceType.equals("gmeet")) {
                // запись из Meet
                callee = context.getString(StringIds.meetRecording);
                displayName = callee;
            } else {
                // звонок -- в имени файла после типа и даты идёт имя
                String name = dbRecord.getCallee();
                if (name.isEmpty() && tokens.size() > 2) {
                    name = TextUtils.join("_", tokens.subList(2, tokens.size()));
                }
                callee = name;
                // An empty callee shows the generic unknown-contact name.
                displayName = name.isEmpty() ? ContactInfo.getUnknownContactName(context) : name;

                // ищем контакт
                if (sourceType.equals("phone") && !TextUtils.isEmpty(callee)) {
                    ContactInfo contact = ContactInfo.getContact(context, callee);
                    contactId = contact.id;
                    number = contact.number;
                    if (contact.displayName != null) {
                        displayName = contact.displayName;
                    }
                    photoUri = contact.photoThumbUri != null ? Uri.parse(contact.photoThumbUri) : null;
                }
            }

            this.callee = callee;
            this.displayName = displayName;
            this.number = number;
            this.photoUri = photoUri;
            this.contactId = contactId;

            // Full date and time in the default locale, used both for display and for query
            // matching.
            this.dateText = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(date);
            this.duration = dbRecord.getDuration();

            // Only phone recordings take a direction from the record; others keep Unknown.
            if (sourceType.equals("phone")) {
                this.callType = dbRecord.getDirection();
            }
            this.starred = dbRecord.isStarred();
            this.noteText = dbRecord.getComment();
            this.tag = dbRecord.getAddress();

            this.fileSize = recording.length();
            this.tokens = null;
        }
    }

    /**
     * q is tested against type, display name, date text, note and tag, while contactQ is tested
     * only against the raw callee, which may be a number. Empty note, tag or callee are skipped.
     */
    public boolean matchesQuery(Pattern q, Pattern contactQ) {
        refresh();
        return q.matcher(sourceType).find()
                || q.matcher(displayName).find()
                || q.matcher(dateText).find()
                || (!TextUtils.isEmpty(noteText) && q.matcher(noteText).find())
                || (!TextUtils.isEmpty(tag) && q.matcher(tag).find())
                || (!TextUtils.isEmpty(callee) && contactQ.matcher(callee).find())
                ;
    }

    @Override
    public long getId() {
        return id;
    }

    public PlayerListener getListener() {
        return listener;
    }

    public String getNote() {
        refresh();
        return noteText;
    }

    public String getContactId() {
        refresh();
        return contactId;
    }

    public String getDisplayName() {
        refresh();
        return displayName;
    }

    public Uri getPhotoUri() {
        refresh();
        return photoUri;
    }

    /**
     * Milliseconds from the player; 0 while no player is prepared.
     */
    public int getPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public Date getDate() {
        return date;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    public boolean isStarred() {
        refresh();
        return starred;
    }

    public CallInfo.CallDirection getCallType() {
        refresh();
        return callType;
    }

    /**
     * Stored duration from the record, replaced by the player's value once it is prepared.
     */
    public int getDuration() {
        refresh();
        return duration;
    }

    public StorageFile getSource() {
        return recording;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getNumber() {
        refresh();
        return number;
    }

    /**
     * Full path of the storage file, used as the key when notifying BackupService.
     */
    public String getSourceName() {
        return recording.getPath();
    }

    public long getFileSize() {
        refresh();
        return fileSize;
    }

    /**
     * Undoes setupAudio step by step. Each saved value is restored only if it is not -1 and is
     * then reset, so a repeated call does nothing more. The mode is restored on the background
     * executor under the same lock setupAudio uses when saving it.
     */
    private void restoreAudio() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CallRecordingPlayer.this) {
                    if (savedAudioMode != -1) {
                        audioManager.setMode(savedAudioMode);
                        savedAudioMode = -1;
                    }
                }
            }
        });
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (savedStreamType != -1) {
                a.setVolumeControlStream(savedStreamType);
                savedStreamType = -1;
            }
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        if (savedSpeaker != -1) {
            audioManager.setSpeakerphoneOn(savedSpeaker == 1);
            savedSpeaker = -1;
        }
        if (bluetoothScoOn) {
            audioManager.stopBluetoothSco();
            bluetoothScoOn = false;
        }
        if (proximityListener != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(proximityListener);
            proximityListener = null;
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        if (phoneStateListener != null) {
            try {
                PhoneStateListener l = phoneStateListener;
                // The field is cleared before unregistering, so a failing listen call still leaves
                // no stale reference.
                phoneStateListener = null;

                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(l, PhoneStateListener.LISTEN_NONE);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Runs on each start transition. The order is wake lock, speaker and mode saving, screen-on
     * flag, proximity sensor, call-state listener, then routing, which reads the sensor state
     * registered just before.
     */
    private void setupAudio() {
        // One preference turns off both the proximity wake lock and the sensor listener.
        boolean disableProximitySensor = new PrefStore(context).getBoolean("dontUsePlaybackProximity", false);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!disableProximitySensor && powerManager != null) {
            // This wake lock turns the screen off while something is near the sensor.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cacr:playback");
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        // remember speaker state and switch to call mode
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Stored as 1 or 0 so restoreAudio can tell a saved off state from the unset -1.
        savedSpeaker = audioManager.isSpeakerphoneOn() ? 1 : 0;
        //noinspection deprecation
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CallRecordingPlayer.this) {
                    // Saving and switching the mode run off the calling thread, under the player
                    // lock that restoreAudio also takes.
                    savedAudioMode = audioManager.getMode();
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            }
        });

        if (context instanceof Activity) {
            Activity a = (Activity) context;
            savedStreamType = a.getVolumeControlStream();
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Stays null on devices without a proximity sensor, which makes route 0 pick the speaker.
        if (!disableProximitySensor && proximityListener == null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            ProximityListener listener = new ProximityListener();
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensor != null) {
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                proximityListener = listener;
            }
        }
        if (phoneStateListener == null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneStateListener = new PhoneStateListener() {
                    private int callState;

                    {
                        // Seeds the last state, so reports of the state already in effect are
                        // ignored; only a change into ringing or off-hook pauses playback.
                        callState = telephonyManager.getCallState();
                    }

                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        if (callState == state) {
                            return;
                        }
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                            pause();
                        }
                        callState = state;
                    }
                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception ignore) {
            }
        }

        updateAudioRoute();
    }

    /**
     * Exceptions from a player in an invalid state are swallowed; the reported state always comes
     * from isPlaying afterwards.
     */
    public void pause() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception ignore) {
            }
        }
        updatePlaybackState(isPlaying());
    }

    public void togglePlayback() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                    // Speed is applied after start because applySpeed acts only while playing.
                    applySpeed();
                }
            } catch (Exception ignore) {
            }
        }
        updatePlaybackState(isPlaying());
    }

    /**
     * The order matters. The player is released first, and the old record's data is captured and
     * its entry removed before the file is renamed. A record at the new path then receives the
     * copied data, and init and refresh rebuild the fields from the new name. Preparation is
     * restored last, so a player that was loaded is rebuilt from the renamed file.
     */
    public void rename(String newName) {
        boolean wasPreparing = isPreparing();
        setPreparing(false);
        String oldSourceName = getSourceName();

        String extension = FileNames.getExtension(recording.getName(), true);
        String baseName = Recording.generateBaseFileName(sourceType, date.getTime());
        baseName = CallRecording.generateBaseFileName(sourceType, baseName, newName, extension);
        String newFileName = baseName + extension;
        CallRecord oldRecord = dbRecord;
        // Captured before deletion and passed to BackupService together with the old and new
        // paths.
        String payload = oldRecord.saveAndGetData();
        RecordPropertiesStore.deleteProperties(context, Collections.singletonList(oldRecord));
        recording.rename(newFileName);

        // Set before getData is read below, so the data copied to the new path is taken after this
        // change.
        oldRecord.setCallee(newName);

        // The directory and name parts of the renamed file give the key for the new record and the
        // directory passed to init.
        FileNames.PathParts parts = FileNames.split(recording.getPath());
        String newPath = parts.dir + File.separator + parts.name;
        CallRecord newRecord = RecordPropertiesStore.findByPath(context, newPath);
        newRecord.setData(oldRecord.getData());
        RecordPropertiesStore.save(context, newPath, newRecord);

        clearState();
        init(parts.dir, newRecord);
        refresh();

        if (listener != null) {
            listener.onRecordingChanged();
        }
        setPreparing(wasPreparing);

        BackupService.notifyRenamed(context, oldSourceName, getSourceName(), payload);
    }

    /**
     * progress is a fraction of the player's duration: 0.25 of 40000 ms seeks to 10000.
     * skipCallback suppresses the state callback.
     */
    public void seekTo(float progress, boolean skipCallback) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo((int) (progress * mediaPlayer.getDuration()));
                if (listener != null && !skipCallback) {
                    listener.onPlaybackState(isPlaying(), getPosition(), getDuration());
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A null note is stored as empty text. The file is touched, the record saved under filePath
     * and BackupService notified before the listener hears of it.
     */
    public void setNote(String t) {
        this.noteText = t == null ? "" : t;
        dbRecord.setComment(noteText);
        recording.touch();
        RecordPropertiesStore.save(context, filePath, dbRecord);
        BackupService.notifyChanged(context, getSourceName());
        if (listener != null) {
            listener.onNoteChanged(noteText);
        }
    }

    /**
     * true builds and prepares a MediaPlayer on the background executor; false releases the
     * current one. A call with the current value returns at once, so the listener hears only real
     * changes.
     */
    public void setPreparing(boolean preparing) {
        if (preparing == this.preparing) {
            return;
        }
        this.preparing = preparing;
        if (preparing) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... objects) {
                    MediaPlayer mediaPlayer = null;
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        mediaPlayer.setDataSource(context, recording.getUri());
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // On an error the player is dropped and released here, and the
                                // owner is told through onLoadError.
                                CallRecordingPlayer.this.mediaPlayer = null;
                                mp.release();
                                updatePlaybackState(isPlaying());
                                callbacks.onLoadError();
                                return false;
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                updatePlaybackState(isPlaying());
                            }
                        });

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // preparing is read again: if it was turned off while preparation
                                // ran, the new player is released instead of kept.
                                if (!CallRecordingPlayer.this.preparing) {
                                    releasePlayer(mp);
                                } else {
                                    CallRecordingPlayer.this.mediaPlayer = mp;
                                    updatePlaybackState(isPlaying());
                                    // обновим длительность
                                    if (CallRecordingPlayer.this.mediaPlayer.getDuration() != duration) {
                                        duration = CallRecordingPlayer.this.mediaPlayer.getDuration();
                                        dbRecord.setDuration(duration);
                                        RecordPropertiesStore.save(context, filePath, dbRecord);
                                        if (listener != null) {
                                            listener.onDurationKnown(duration);
                                        }
                                    }
                                }
                            }
                        });

                        mediaPlayer.prepare();
                    } catch (Exception ex) {
                        // A failed prepare releases the half-built player, and onPostExecute then
                        // calls onLoadError.
                        if (mediaPlayer != null) mediaPlayer.release();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (!result) {
                        callbacks.onLoadError();
                    }
                }
            }.executeOnExecutor(AppExecutors.background);
        } else {
            if (mediaPlayer != null) {
                releasePlayer(mediaPlayer);
                // The reference is cleared at once while release runs in the background. The state
                // update then sees no player and performs the stop transition if playback had
                // started.
                mediaPlayer = null;
                // stop always
                updatePlaybackState(isPlaying());
            }
        }
        if (listener != null) {
            listener.onPreparingChanged(preparing);
        }
    }

    /**
     * Only actual changes reach the listener.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode == selectionMode) {
            return;
        }
        this.selectionMode = selectionMode;
        if (listener != null) {
            listener.onSelectionModeChanged(selectionMode);
        }
    }

    /**
     * Stored as the record's starred flag, which refresh() reads back into starred.
     */
    public void setStarred(boolean starred) {
        this.starred = starred;
        dbRecord.setStarred(starred);
        recording.touch();
        RecordPropertiesStore.save(context, filePath, dbRecord);
        BackupService.notifyChanged(context, getSourceName());
        if (listener != null) {
            listener.onStarredChanged(starred);
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Routing is applied only while playing, because audio setup and restore happen on playback
     * transitions.
     */
    public void refreshRoute() {
        if (isPlaying()) {
            updateAudioRoute();
        }
    }

    /**
     * Sets the listener's speed on a new PlaybackParams. It acts only while playing and on API 23
     * or later, and it ignores any exception.
     */
    public void applySpeed() {
        if (isPlaying() && listener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    NoOpHelper.run();
                    PlaybackParams params = PlaybackParamsHelper.create();
                    params.setSpeed(listener.getSpeed());
                    mediaPlayer.setPlaybackParams(params);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Marks are space-separated integers in the same unit as the duration, clamped to [0,
     * duration] and returned as fractions; unparsable entries are skipped. With duration 10000,
     * "2500 -3 12000 x" gives 0.25, 0.0 and 1.0. A duration of 0 or no stored marks gives an empty
     * list.
     */
    public List getTimelapseMarks() {
        List<Float> res = new ArrayList<>();
        final int len = getDuration();
        if (len == 0) {
            return res;
        }

        String amps = dbRecord.getTlm();
        if (amps == null) {
            return res;
        }
        String[] vals = amps.split(" ");
        for (int i = 0; i < vals.length; ++i) {
            try {
                int val = Integer.parseInt(vals[i]);
                if (val < 0) {
                    val = 0;
                } else if (val > len) {
                    val = len;
                }
                float t = ((float) val) / len;
                res.add(t);
            } catch (NumberFormatException ignored) {
            }
        }
        return res;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getCallee() {
        refresh();
        return callee;
    }

    /**
     * getAudioRoute supplies the route code read by updateAudioRoute (0 auto, 1 speaker, 3
     * Bluetooth, others earpiece), and getSpeed the rate used by applySpeed.
     */
    public interface PlayerListener {
        void onPlaybackState(final boolean playing, final int position, final int duration);

        void onPreparingChanged(final boolean preparing);

        void onSelectionModeChanged(final boolean selectionMode);

        void onStarredChanged(final boolean starred);

        void onNoteChanged(final String note);

        void onDurationKnown(final int duration);

        void onRecordingChanged();

        void onProgress(final int position, final int duration);

        int getAudioRoute();

        float getSpeed();
    }
}
