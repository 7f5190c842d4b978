/*
 * Sets up one cloud backup system for a test and provides the steps and checks the Dropbox tests
 * use. The constructor earns the entitlement, forces Wi-Fi, points the system at a local server
 * through a preference and calls openSettings. openSettings creates the service, listens to the
 * row's system and lays out the settings screen. connect runs the sign-in and the options dialog,
 * while waitFor and waitForBackup poll and deliver start requests. The record, player, local and
 * forget helpers act on recordings and their stored properties the way the app does.
 */
package com.evrevia.acr.backup.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.components.SideBarView;
import com.evrevia.acr.ui.preferences.BackupSystemCell;
import com.google.android.gms.ads.StubAdServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import app.devices.DrawableIds;
import app.devices.IdIds;
import playback.CallRecordingPlayer;

/**
 * The cloud backup tests' user: entitled through the watched-video reward, on Wi-Fi, on the backup
 * settings screen of the main activity, with the backup service running and bound. The row of the
 * system under test is disabled without a subscription, so the test makes the calls its switch and
 * buttons make on the service.
 */
final class CloudBackupScreen {
    /**
     * File name the tests record under; record keys its properties by this name without the
     * extension.
     */
    static final String RECORDING = "phone_20240501-102030_555.m4a";

    final Application app = RuntimeEnvironment.getApplication();
    final PrefStore prefs = new PrefStore(app);
    /**
     * The system type passed to the service calls, and also the position of its row among the
     * settings rows read by assertRowShowsError.
     */
    final int index;
    BackupService service;
    /** The system's last state, as the service reports it to its settings row. */
    volatile BackupSystem.BackupState state;
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** index: the system's row; serverSetting and serverUrl: the preference that points it at the server. */
    CloudBackupScreen(int index, String serverSetting, String serverUrl) {
        this.index = index;
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        StubAdServer.fill = true;
        // Earns the entitlement on the reward offer screen, the way a watched rewarded video
        // would.
        Robolectric.buildActivity(PremiumForVideoPre.class).setup().get().findViewById(IdIds.action_button).performClick();
        idle();
        // Turned off again once the reward has been granted.
        StubAdServer.fill = false;
        // Drains the application's record of started activities left by the reward flow, so
        // nothing from set-up remains in it.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Written before openSettings creates the service, so the system reads the local server
        // address from the start.
        prefs.putString(serverSetting, serverUrl);
        openSettings();
    }

    /** Starts the backup service and shows the backup settings on the main screen. */
    void openSettings() {
        service = Robolectric.buildService(BackupService.class).create().get();
        // The listener is added right after creation and before the activity binds, so no state
        // change from the start is missed.
        service.addSystemListener(index, new BackupSystem.BackupStateListener() {
            @Override
            public void onStateChanged(BackupSystem.BackupState newState) {
                state = newState;
            }

            @Override
            public void onError(BackupSystem.BackupState failedState, String message) {
            }

            @Override
            public void onProgress(BackupSystem.BackupState progressState, int percent) {
            }

            @Override
            public void onOptionChanged(int option, boolean enabled) {
            }
        });
        // bindService for BackupService then returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.onBind(new Intent(app, BackupService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        assertTrue(((SideBarView) main.findViewById(IdIds.side_bar)).getMenu().performIdentifierAction(IdIds.nav_settings, 0));
        // The rows are laid out before the service connection arrives, as on a device, so they
        // listen to their systems.
        main.getSupportFragmentManager().executePendingTransactions();
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and hands started service commands to the service until done() holds. */
    void waitFor(BooleanSupplier done) {
        // A real-time deadline of 20 s; each round advances the looper by 100 ms and sleeps 20 ms,
        // so there are at most about 1000 rounds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every started service intent goes to this service, whatever its component.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                service.onStartCommand(i, 0, 1);
            }
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Converted to AssertionError so that callers need no throws clause.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits until the system's work is done (nothing pending) and done() holds. */
    void waitForBackup(BooleanSupplier done) {
        // Connected is checked together with done(), so a condition that already holds in the
        // middle of a run does not end the wait while the system is still busy.
        waitFor(() -> state == BackupSystem.BackupState.Connected && done.getAsBoolean());
    }

    /** Turns the row's switch on: the sign-in of the system, ended by finishSignIn; returns the options dialog. */
    AlertDialog connect(Runnable finishSignIn, boolean separateByDate) {
        // A one-element array, because the lambda cannot assign to a local variable.
        final boolean[] result = new boolean[1];
        service.authenticateSystem(index, main, success -> result[0] = success);
        // Runs right after the request, so whatever authenticateSystem started is answered before
        // the wait begins.
        finishSignIn.run();
        // Only the options dialog holds the separateByDate box; earlier dialogs fail the check and
        // the loop goes on.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(IdIds.separateByDate) != null);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        ((CheckBox) options.findViewById(IdIds.separateByDate)).setChecked(separateByDate);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The sign-in callback must have reported success by the time the options are accepted.
        assertTrue(result[0]);
        // Returned even though it is dismissed, so the caller can still read its views.
        return options;
    }

    /** What a sign-in screen started for a result answers, handed back to the main screen. */
    void returnSignInResult() {
        // Takes the next activity that main started for a result; with none pending, reading
        // intent throws NullPointerException.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Only create runs, so the screen must set its result in onCreate; that result is then
        // delivered to main as onActivityResult would receive it.
        Activity screen = Robolectric.buildActivity(classOf(request), request).create().get();
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The cast is unchecked, so a class that is not an activity only fails later, at
            // buildActivity.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A recording with a note in the recordings folder. */
    String record(String name, String content, String note) throws Exception {
        // Written through Storage, which resolves the path the way the app does; the note goes
        // into the properties keyed by the path without its extension.
        OutputStream out = Storage.resolveFile(app, "All/" + name).openOutputStream();
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        String key = "All/" + name.substring(0, name.lastIndexOf('.'));
        CallRecord record = RecordPropertiesStore.findByPath(app, key);
        record.setComment(note);
        RecordPropertiesStore.save(app, key, record);
        return "All/" + name;
    }

    /** A recording that was just saved: the recorder tells the backup service. */
    String recordNew(String name, String content, String note) throws Exception {
        String path = record(name, content, note);
        // Unlike record, this tells the service about the file, as the recorder does after saving.
        BackupService.notifyRecordSaved(app, path);
        return path;
    }

    CallRecordingPlayer player(String path) throws Exception {
        // The loader reads properties by key from the store, so setStarred and rename on this
        // player go through the app's own code; load errors are ignored.
        return new CallRecordingPlayer(app, "All", Storage.resolveFile(app, path), new CallRecordingPlayer.RecordingLoader() {
            @Override
            public CallRecord loadEntry(String name) {
                return RecordPropertiesStore.findByPath(app, name);
            }

            @Override
            public void onLoadError() {
            }
        });
    }

    /** The content of a local file, or null when it is missing. */
    String local(String path) {
        // Copies byte by byte into a buffer and decodes it as UTF-8; any exception, such as a
        // missing file, gives null.
        try (InputStream in = Storage.resolveFile(app, path).openInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    String note(String path) {
        // The key is the path without its extension, as record stores it.
        return RecordPropertiesStore.findByPath(app, path.substring(0, path.lastIndexOf('.'))).getComment();
    }

    /** Removes a recording and its metadata from this device. */
    void forget(String path) throws Exception {
        // The result of delete is not checked; the properties are removed in a one-item list
        // because deleteProperties takes a list.
        Storage.resolveFile(app, path).delete();
        List<CallRecord> records = new ArrayList<>();
        records.add(RecordPropertiesStore.findByPath(app, path.substring(0, path.lastIndexOf('.'))));
        RecordPropertiesStore.deleteProperties(app, records);
    }

    /** Stored files as text by path, with the part matching the prefix (the app folder) cut off. */
    static Map<String, String> texts(Map<String, byte[]> files, String prefix) {
        // A TreeMap keeps the paths sorted, so compared maps list them in a stable order.
        Map<String, String> texts = new TreeMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // The prefix is a regular expression applied once per key: with "^/[^/]+/", "/f/x.m4a"
            // becomes "x.m4a"; contents are decoded as UTF-8.
            texts.put(file.getKey().replaceFirst(prefix, ""), new String(file.getValue(), StandardCharsets.UTF_8));
        }
        return texts;
    }

    /** The row shows the error icon and the error text, as the system reported it. */
    void assertRowShowsError(String prefix) {
        List<BackupSystemCell> cells = new ArrayList<>();
        // Rows are collected in view order and picked by index, so row positions must follow
        // system order.
        collectCells(main.getWindow().getDecorView(), cells);
        ImageView icon = cells.get(index).findViewById(IdIds.backupStatusIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // getCreatedFromResId tells which resource the shown drawable was created from.
        assertEquals(DrawableIds.statusError, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The latest toast text doubles as the failure message; if no toast has been shown,
        // startsWith throws NullPointerException.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    private static void collectCells(View view, List<BackupSystemCell> cells) {
        // A row's own children are not searched, so rows nested inside a row would not be
        // collected.
        if (view instanceof BackupSystemCell) {
            cells.add((BackupSystemCell) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCells(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }
}
