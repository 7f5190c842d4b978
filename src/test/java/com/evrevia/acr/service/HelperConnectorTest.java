/*
 * Plays the helper app: the tests send the broadcasts it would send
 * (com.evrevia.acr.helper_<name>) and read back the ones addressed to the com.evrevia.acr.helper
 * package, along with the foreground notification of the ExternalRecordingWork worker. WorkManager
 * runs on synchronous executors, so moving the main looper's clock with waitMs drives both the
 * timers and the worker. setUp must run before any broadcast, and endCall pops any pushed call and
 * idles so the worker ends before the next test. The cases cover the delayed auto start and the
 * rules that block it, importing finished recordings through HelperFilesProvider, notification
 * buttons, helper state and system info, mic recording on a locked phone, stale pushes, error
 * events, and early events being replayed.
 */
package com.evrevia.acr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.UserManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.google.android.gms.ads.StubAdServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import app.devices.IdIds;
import app.devices.StringIds;
import app.helpers.AppUtils;

/** The tests play the helper app: they send its broadcasts and read the ones sent back to it. */
@RunWith(RobolectricTestRunner.class)
public class HelperConnectorTest {
    /**
     * The helper's type name for the call service used here and the package it reports as the
     * service.
     */
    private static final String LINE = "line", LINE_PKG = "jp.naver.line.android";
    private static final String START = "com.evrevia.acr.recordingStart", STOP = "com.evrevia.acr.recordingStop";
    private static final String DELETE = "com.evrevia.acr.recordingDelete";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    /**
     * The type of the last push; endCall uses it to end that call.
     */
    private String pushedType;

    @Before
    public void setUp() {
        // The worker starts on the main looper, after the event that enqueued it, as on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    @After
    public void endCall() {
        // The worker and its queue are process-wide: end it so the next test starts afresh.
        if (pushedType != null)
            send("recordingPop", "type", pushedType);
        // Five seconds of looper time gives the worker room to end after the pop; the tests see
        // SUCCEEDED within four.
        waitMs(5000);
    }

    /** Sends helper_&lt;name&gt; with extras given as name, value pairs (String or Long). */
    private void send(String name, Object... extras) {
        Intent intent = new Intent("com.evrevia.acr.helper_" + name);
        for (int i = 0; i < extras.length; i += 2) {
            // Extras come as name and value pairs, so their count must be even; values that are
            // neither Long nor String fail the String cast. Timestamps passed as long are boxed to
            // Long and take the first branch.
            if (extras[i + 1] instanceof Long)
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        app.sendBroadcast(intent);
    }

    private void push(String type, String callee, String service, long timestamp) {
        // Recorded before sending, so endCall pops the call even if an assertion fails later.
        pushedType = type;
        send("recordingPush", "type", type, "callee", callee, "service", service, "timestamp", timestamp);
    }

    private void waitMs(long ms) {
        // Runs everything that falls due within ms of looper time; 0 just runs the tasks already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Broadcasts this app sent to the helper with the given action. */
    private List<Intent> toHelper(String action) {
        List<Intent> sent = new ArrayList<>();
        // getBroadcastIntents keeps every broadcast since the test began; only explicit ones aimed
        // at the helper package with this action are kept, and implicit ones (no component) are
        // skipped.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && intent.getComponent() != null
                    && "com.evrevia.acr.helper".equals(intent.getComponent().getPackageName()))
                sent.add(intent);
        }
        return sent;
    }

    /** The worker's latest foreground notification (WorkManager hands it to its foreground service). */
    private Notification shown() {
        Notification last = null;
        // Scans every service start, and the last one carrying a notification wins; the assert
        // fails if the worker never showed one.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.hasExtra("KEY_NOTIFICATION"))
                last = intent.getParcelableExtra("KEY_NOTIFICATION");
        }
        assertNotNull(last);
        return last;
    }

    private String text() {
        return String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        // shown() is called again for each read, so the titles always come from the latest
        // notification.
        if (shown().actions != null)
            for (Notification.Action action : shown().actions)
                titles.add(action.title.toString());
        return titles;
    }

    private void tap(int titleRes) throws Exception {
        // Sends every button whose title equals the resource text; if none matches, nothing is
        // sent and the caller's later checks fail.
        for (Notification.Action action : shown().actions) {
            if (action.title.toString().equals(app.getString(titleRes)))
                action.actionIntent.send();
        }
        waitMs(0);
    }

    private WorkInfo.State workState() throws Exception {
        // Takes the last entry, since one unique work name can hold several runs; an empty list
        // makes get throw.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ExternalRecordingWork").get();
        return infos.get(infos.size() - 1).getState();
    }

    @Test
    public void pushedCallIsRecordedAfterTheDelayAndEndsWithPop() throws Exception {
        // This preference is passed on to the helper inside the start's settings JSON, as checked
        // below.
        prefs.putString("recorderAudioFormat", "3gp");
        // Excludes callee bob for this type; he comes into play once the helper reports him as the
        // callee.
        AppUtils.setCalleeListed(app, prefs, "excludedCallees", LINE, "bob", true);

        push(LINE, "alice", LINE_PKG, System.currentTimeMillis());
        // At 1.9 s the auto start is still pending (auto-record status, no start sent); 200 ms
        // later, at 2.1 s, the start has gone out, so the delay ends between those two points.
        waitMs(1900);
        assertTrue(text().contains(app.getString(StringIds.statusAutoRecord)));
        assertTrue(toHelper(START).isEmpty());

        waitMs(200);
        Intent start = toHelper(START).get(0);
        assertEquals(LINE, start.getStringExtra("type"));
        assertEquals("3gp", new JSONObject(start.getStringExtra("settings")).getString("recorderAudioFormat"));
        assertTrue(text().contains(app.getString(StringIds.hintRecording)));

        // The helper reports a new callee; bob is excluded, so the status switches to no auto
        // record.
        send("recordingCallInfo", "type", LINE, "callee", "bob");
        waitMs(0);
        assertTrue(text().contains(app.getString(StringIds.statusNoAutoRecord)));

        send("recordingPop", "type", LINE);
        waitMs(4000);
        // Four seconds after the pop, the worker has finished.
        assertEquals(WorkInfo.State.SUCCEEDED, workState());
    }

    /** Whether a fresh call from alice gets recorded automatically. */
    private boolean autoStarts() {
        // Counts the starts already sent, because toHelper returns every start since the test
        // began.
        int before = toHelper(START).size();
        push(LINE, "alice", LINE_PKG, System.currentTimeMillis());
        // 2.5 s is past the auto-start delay seen above; the pop then ends the call so the next
        // check starts fresh.
        waitMs(2500);
        send("recordingPop", "type", LINE);
        waitMs(0);
        return toHelper(START).size() > before;
    }

    @Test
    public void autoStartFollowsThePhoneCallRules() {
        // With recording turned off, no auto start happens.
        CallRecording.setEnabled(prefs, false);
        assertFalse(autoStarts());
        CallRecording.setEnabled(prefs, true);

        // A service package in the skip set also blocks the auto start.
        CallRecording.setServicesToSkip(prefs, Collections.singleton(LINE_PKG));
        assertFalse(autoStarts());
        CallRecording.setServicesToSkip(prefs, Collections.<String>emptySet());

        // With a wired headset as output, the call is still recorded until skipHeadsetCalls is
        // set.
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertTrue(autoStarts());
        prefs.putBoolean("skipHeadsetCalls", true);
        assertFalse(autoStarts());
        prefs.putBoolean("skipHeadsetCalls", false);

        // An excluded callee is not auto-recorded.
        AppUtils.setCalleeListed(app, prefs, "excludedCallees", LINE, "alice", true);
        assertFalse(autoStarts());

        // With autorecord off, even a callee who is no longer excluded is not recorded, until that
        // callee is added to autorecordCallees.
        prefs.putBoolean("autorecord", false);
        AppUtils.setCalleeListed(app, prefs, "excludedCallees", LINE, "alice", false);
        assertFalse(autoStarts());
        AppUtils.setCalleeListed(app, prefs, "autorecordCallees", LINE, "alice", true);
        assertTrue(autoStarts());
    }

    private boolean deleted(String name) {
        for (Intent intent : toHelper(DELETE)) {
            if (name.equals(intent.getStringExtra("filename")))
                return true;
        }
        return false;
    }

    /** The helper finishes a recording of the given name; returns its record key once imported. */
    private String imported(String name, String properties) throws Exception {
        // 1.3 MB of random bytes seeded by the name's hash, so the content repeats for a given
        // name and differs between names; after import it is compared byte for byte.
        byte[] audio = new byte[1300000];
        new Random(name.hashCode()).nextBytes(audio);
        // The provider serves the bytes under a URI that the app reads from during import.
        Uri uri = HelperFilesProvider.put(app, name, audio);
        send("recordingDone", "type", LINE, "filename", name, "properties", properties, "uri", uri.toString(),
                "timestamp", System.currentTimeMillis());
        // The delete request is sent only after the import, so this polls up to 200 times, idling
        // the looper and sleeping 20 ms each round (about 4 s), until it appears for this name.
        for (int i = 0; i < 200 && !deleted(name); i++) {
            waitMs(0);
            Thread.sleep(20);
        }
        File file = new File(Storage.resolveFile(app, "All/" + name).getAbsolutePath());
        assertTrue(Arrays.equals(audio, Files.readAllBytes(file.toPath())));
        // The record key drops the extension, for example line_a.m4a gives All/line_a.
        return "All/" + name.substring(0, name.lastIndexOf('.'));
    }

    @Test
    public void finishedRecordingIsImportedAndTheHelperCopyDeleted() throws Exception {
        // Registers the provider so the URIs that put returns resolve.
        Robolectric.setupContentProvider(HelperFilesProvider.class, HelperFilesProvider.AUTHORITY);
        // With a backup account set, the import is expected to start BackupService, as checked at
        // the end.
        prefs.putString("dropBoxLastAccount", "me@example.com");
        final List<Intent> refreshed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent);
            }
        }, new IntentFilter("com.evrevia.acr.main_refreshRecords"));

        // The properties are a JSON object holding the callee and the duration in milliseconds,
        // both as strings.
        String key = imported("line_20240102-103000_alice.m4a", "{\"callee\":\"alice\",\"duration\":\"65000\"}");

        assertEquals("alice", RecordPropertiesStore.findByPath(app, key).getCallee());
        assertEquals("line_20240102-103000_alice.m4a", toHelper(DELETE).get(0).getStringExtra("filename"));
        // Exactly one list refresh per imported recording.
        assertEquals(1, refreshed.size());
        Intent backup = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().endsWith(".BackupService"))
                backup = intent;
        }
        // The last BackupService start carries the event name and the record key plus the file's
        // extension.
        assertEquals("onRecordSaved", backup.getStringExtra("Event"));
        assertEquals(key + ".m4a", backup.getStringExtra("Param"));
    }

    @Test
    public void importedCallOfAStarredCalleeIsStarredWithAnEntitlement() throws Exception {
        Robolectric.setupContentProvider(HelperFilesProvider.class, HelperFilesProvider.AUTHORITY);
        // Calls from alice are to be starred automatically.
        AppUtils.setCalleeListed(app, prefs, "autoStarCallees", LINE, "alice", true);
        // Dropping calls under 10 s needs a subscription, which the reward is not: 3 s calls stay.
        prefs.putString("dontSaveShortCallsTimed", "10");
        // The stub ad server is set to fill, and clicking the offer's action button earns the
        // reward entitlement the test name refers to.
        StubAdServer.fill = true;
        PremiumForVideoPre offer = Robolectric.buildActivity(PremiumForVideoPre.class).setup().get();
        offer.findViewById(IdIds.action_button).performClick();
        waitMs(0);

        String alice = imported("line_a.m4a", "{\"callee\":\"alice\",\"duration\":\"3000\"}");
        String carol = imported("line_c.m4a", "{\"callee\":\"carol\",\"duration\":\"3000\"}");
        // Alice's recording gets starred as the string true, carol's has no starred property at
        // all, and both 3 s calls were kept.
        assertEquals("true", RecordPropertiesStore.findByPath(app, alice).getProperty("starred"));
        assertNull(RecordPropertiesStore.findByPath(app, carol).getProperty("starred"));
    }

    @Test
    public void notificationActionsStartStopAndSwitchTheCallee() throws Exception {
        push(LINE, "alice", LINE_PKG, System.currentTimeMillis());
        waitMs(0);
        // Right after the push, before any auto start, the buttons are start and manual.
        assertEquals(Arrays.asList(app.getString(StringIds.actionStart), app.getString(StringIds.actionManual)), actions());

        tap(StringIds.actionStart);
        assertEquals(LINE, toHelper(START).get(0).getStringExtra("type"));
        assertTrue(actions().contains(app.getString(StringIds.actionStop)));

        // Manual adds the callee to the exclusion list, shows a toast, and changes the button to
        // auto.
        tap(StringIds.actionManual);
        assertTrue(AppUtils.isCalleeListed(app, prefs, "excludedCallees", null, LINE, "alice"));
        assertEquals(app.getString(StringIds.disabled, "alice"), ShadowToast.getTextOfLatestToast());
        assertTrue(actions().contains(app.getString(StringIds.actionAuto)));

        // Stop sends the stop broadcast to the helper and brings the start button back.
        tap(StringIds.actionStop);
        assertEquals(LINE, toHelper(STOP).get(0).getStringExtra("type"));
        assertTrue(actions().contains(app.getString(StringIds.actionStart)));

        // Auto removes the exclusion again and confirms it with a toast.
        tap(StringIds.actionAuto);
        assertFalse(AppUtils.isCalleeListed(app, prefs, "excludedCallees", null, LINE, "alice"));
        assertEquals(app.getString(StringIds.enabled, "alice"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helperStateIsKeptAndSystemInfoAnswered() throws Exception {
        send("state", "state", "ready");
        send("querySystemInfo");
        waitMs(0);

        // The reported state is kept in the preference helperState.
        assertEquals("ready", prefs.getString("helperState", null));
        // The reply is a systemInfo broadcast whose data extra is JSON that includes the device
        // model.
        JSONObject info = new JSONObject(toHelper("com.evrevia.acr.systemInfo").get(0).getStringExtra("data"));
        assertEquals(Build.MODEL, info.getString("model"));
    }

    @Test
    public void micRecordingOnALockedPhoneGoesToTheHelper() {
        // Marks the user as locked, so the mic recording is handed to the helper.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        InternalRecordingWork.sendMicRecord(app);
        waitMs(0);
        assertEquals(1, toHelper("com.evrevia.acr.recordingMic").size());

        // The helper then pushes a mic call with no callee; the start follows right away, with no
        // delay as there was for the call service.
        push("mic", null, "mic", System.currentTimeMillis());
        waitMs(0);
        assertEquals("mic", toHelper(START).get(0).getStringExtra("type"));
        assertTrue(text().contains(app.getString(StringIds.statusMic)));
    }

    @Test
    public void pushOlderThanTenSecondsIsIgnored() throws Exception {
        // A push exactly 10 s old is already too old: no start is sent, and the worker still ends
        // with SUCCEEDED.
        push(LINE, "alice", LINE_PKG, System.currentTimeMillis() - 10000);
        waitMs(2500);
        assertTrue(toHelper(START).isEmpty());
        waitMs(2000);
        assertEquals(WorkInfo.State.SUCCEEDED, workState());
    }

    @Test
    public void errorEventEndsTheRecordingWithoutStoppingTheHelper() throws Exception {
        push(LINE, "alice", LINE_PKG, System.currentTimeMillis());
        waitMs(2500);
        assertEquals(1, toHelper(START).size());

        // An error brings back the idle hint and the start button without sending the helper a
        // stop.
        send("recordingError", "type", LINE);
        waitMs(0);
        assertTrue(text().contains(app.getString(StringIds.hintIdle)));
        assertTrue(actions().contains(app.getString(StringIds.actionStart)));
        assertTrue(toHelper(STOP).isEmpty());
    }

    @Test
    public void eventsSentBeforeTheWorkRunsAreReplayedOnce() {
        push("phone", "+15550100", "phone", System.currentTimeMillis());
        // This event arrives before the worker has run; it is held and replayed once the worker
        // runs.
        send("recordingPhoneCallBegin", "type", "phone");
        waitMs(400);
        // No start at 400 ms; by 600 ms exactly one has been sent, so the replayed event started
        // the recording only once.
        assertTrue(toHelper(START).isEmpty());
        waitMs(200);
        assertEquals(1, toHelper(START).size());
        assertEquals("phone", toHelper(START).get(0).getStringExtra("type"));
    }
}
