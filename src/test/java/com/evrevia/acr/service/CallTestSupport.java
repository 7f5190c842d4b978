/*
 * Provides helpers shared by the call-recording tests. setUp must run first: it stores the
 * application every other helper uses, clears static state held by receivers, workers,
 * LocalBroadcastManager and FileProvider through reflection, empties the recordings folder, and
 * starts counting list-refresh broadcasts. Tests then drive calls with phone and call, which
 * broadcast phone-state changes and run the main looper, move time forward with talk, and wait for
 * results with waitFor and waitSaved, which poll in real time while idling the looper. The
 * remaining helpers read the outcome: recording names, their metadata rows, started services, the
 * worker's foreground notification and its buttons, overlay views, and the worker's state.
 */
package com.evrevia.acr.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.service.external.ExternalRecordingWork;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Shared set-up of the recording tests: phone states as the system broadcasts them, time passing
 * on the main looper, and what the user gets (files, rows, notifications).
 */
public final class CallTestSupport {
    public static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    public static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    public static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;
    /** Services started since set-up (the workers' foreground notifications, BackupService). */
    private static final List<Intent> services = new ArrayList<>();
    /**
     * Null until setUp runs, so every other helper depends on setUp being called first.
     */
    private static Application app;
    /**
     * Counts list-refresh broadcasts since setUp; waitSaved reads it.
     */
    private static int saved;

    private CallTestSupport() {
    }

    /**
     * A device runs one app per process; here every test has its own, so the receivers' and
     * workers' statics and the local broadcast hub start over.
     */
    public static Application setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These names must match the declared fields exactly, or getDeclaredField throws and setUp
        // fails.
        for (String name : new String[]{"lastState", "callNumber", "activeNumber", "prefs"})
            setStatic(OnPhoneState.class, name, null);
        // The queues get new empty lists rather than null.
        setStatic(InternalRecordingWork.class, "pendingEvents", new ArrayList<>());
        setStatic(ExternalRecordingWork.class, "pendingBundles", new ArrayList<>());
        // Nulling the singleton gives a new LocalBroadcastManager, so receivers from earlier tests
        // no longer receive anything and the counter below is registered on the new one.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // A new map drops whatever FileProvider cached during earlier tests.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        // As on a device, the public folders (Documents) lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(folder().getParentFile().getParentFile().getParentFile().toPath());
        // Removes TalkerACR with everything in it, so recording() cannot find leftovers from
        // earlier tests.
        deleteAll(folder().getParentFile());
        services.clear();
        saved = 0;
        // The recordings list is told to reload once a recording's row is saved.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper as the broadcast is delivered; waitSaved's idling is
                // what lets it run.
                saved++;
            }
        }, new IntentFilter("com.evrevia.acr.main_refreshRecords"));
        return app;
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has entries; listFiles
     * returns null for a plain file or a missing path, which counts as empty, and failed deletes
     * are ignored.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children)
            deleteAll(child);
        file.delete();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields are private.
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the extra out, as in the off-hook and idle broadcasts that call()
        // sends.
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Runs the queued main-looper work, so receivers have handled the broadcast before this
        // returns.
        idle();
    }

    /** An incoming call, answered and talked for ms, then hung up. */
    public static void call(String number, long ms) {
        // The number goes only with the ringing state.
        phone(RINGING, number);
        phone(OFFHOOK, null);
        talk(ms);
        phone(IDLE, null);
    }

    public static void idle() {
        // Runs the tasks that are due now without moving the clock; talk is the one that moves it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void talk(long ms) {
        // Advances the looper clock by ms and runs every task that falls due in that span, so
        // timers set during the call fire as they would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void waitFor(String what, BooleanSupplier done) {
        // Work may finish on other threads, so this polls in real time: up to 3000 rounds of 10 ms
        // (about 30 s), idling the main looper each round so posted callbacks can run; the final
        // assert uses what as its message.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Waits until count recordings in all were saved (files finished, rows written). */
    public static void waitSaved(final int count) {
        // Uses >= so extra refreshes beyond count do not break the wait.
        waitFor(count + " recordings saved", () -> saved >= count);
    }

    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TalkerACR/All");
    }

    /** File names in the recordings folder, in order. */
    public static List<String> recordings() {
        List<String> names = new ArrayList<>();
        // list() returns null when the folder does not exist, which gives an empty result.
        String[] all = folder().list();
        for (String name : all == null ? new String[0] : all) {
            // Hides dot entries such as the .props folder.
            if (!name.startsWith("."))
                names.add(name);
        }
        // A null comparator sorts in natural String order.
        names.sort(null);
        return names;
    }

    /** The one recording whose name is the prefix, a date and time, then the ending. */
    public static String recording(String prefix, String ending) {
        List<String> found = new ArrayList<>();
        for (String name : recordings()) {
            // The prefix is used as regex, not quoted, while the ending is quoted; for example,
            // prefix phone and ending .m4a match phone_ followed by eight digits, a dash, six
            // digits and .m4a.
            if (name.matches(prefix + "_\\d{8}-\\d{6}" + java.util.regex.Pattern.quote(ending)))
                found.add(name);
        }
        // Fails with the matches and all names listed unless there is exactly one match.
        assertTrue(found + " in " + recordings(), found.size() == 1);
        return found.get(0);
    }

    public static CallRecord row(String fileName) {
        // The key is All/ plus the name up to its last dot; a name without a dot makes lastIndexOf
        // return -1, and substring throws.
        return RecordPropertiesStore.findByPath(app, "All/" + fileName.substring(0, fileName.lastIndexOf('.')));
    }

    /** The last start of the service since set-up, null when none. */
    public static Intent started(Class<?> service) {
        // Moves newly started intents into services before searching, so starts fetched by earlier
        // calls still count.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
            services.add(intent);
        Intent last = null;
        for (Intent intent : services) {
            // The last matching start wins.
            if (intent.getComponent().getClassName().equals(service.getName()))
                last = intent;
        }
        return last;
    }

    /** The foreground notification the recording worker shows now. */
    public static Notification foreground() {
        // Throws a NullPointerException if the foreground service was never started.
        return started(SystemForegroundService.class).getParcelableExtra("KEY_NOTIFICATION");
    }

    /** Views the app shows over other apps. */
    public static List<View> overlays() {
        // The window manager's shadow records every view added to it.
        ShadowWindowManagerImpl shadow = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    public static String text(Notification notification) {
        // valueOf turns a missing text into the string null, so the result is never null.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        // A notification without actions gives an empty list.
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    /** Taps the notification's button with this title. */
    public static void press(Notification notification, String title) throws PendingIntent.CanceledException {
        // If no button has this title, indexOf returns -1 and the array access throws.
        notification.actions[actions(notification).indexOf(title)].actionIntent.send();
        idle();
    }

    /** State of the recording worker, null when it never ran. */
    public static WorkInfo.State work() throws Exception {
        // Only the first entry of the unique work is read.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("InternalRecordingWork").get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
