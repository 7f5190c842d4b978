package com.evrevia.acr.service;

import static com.evrevia.acr.service.CallTestSupport.IDLE;
import static com.evrevia.acr.service.CallTestSupport.OFFHOOK;
import static com.evrevia.acr.service.CallTestSupport.RINGING;
import static com.evrevia.acr.service.CallTestSupport.actions;
import static com.evrevia.acr.service.CallTestSupport.call;
import static com.evrevia.acr.service.CallTestSupport.foreground;
import static com.evrevia.acr.service.CallTestSupport.phone;
import static com.evrevia.acr.service.CallTestSupport.press;
import static com.evrevia.acr.service.CallTestSupport.recording;
import static com.evrevia.acr.service.CallTestSupport.recordings;
import static com.evrevia.acr.service.CallTestSupport.row;
import static com.evrevia.acr.service.CallTestSupport.talk;
import static com.evrevia.acr.service.CallTestSupport.text;
import static com.evrevia.acr.service.CallTestSupport.waitSaved;
import static com.evrevia.acr.service.CallTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.backup.OnWiFiState;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallInfo.CallDirection;
import com.evrevia.acr.service.recordings.CallRecording;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import app.devices.StringIds;
import app.helpers.AppUtils;

/** Phone calls and the microphone recorded by the in-app worker, driven by the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class InternalRecordingWorkTest {
    private Application app;
    private PrefStore prefs;

    @Before
    public void setUp() throws Exception {
        app = CallTestSupport.setUp();
        prefs = new PrefStore(app);
    }

    private String string(int id) {
        return app.getString(id);
    }

    @Test
    public void incomingCallIsRecordedSavedAndHandedToBackup() throws Exception {
        prefs.putString("ftpCurrentAccount", "backup@ftp");
        phone(RINGING, "+15550100");
        assertEquals(WorkInfo.State.RUNNING, work());
        assertTrue(text(foreground()).endsWith(string(StringIds.notRecordingHint)));

        phone(OFFHOOK, null);
        talk(600);
        assertTrue(text(foreground()).endsWith(string(StringIds.recordingHint)));
        talk(3000); // recorded from 500 ms after the call began
        phone(IDLE, null);
        waitSaved(1);

        String name = recording("phone", "_+15550100.m4a");
        CallRecord row = row(name);
        assertEquals("+15550100", row.getCallee());
        assertEquals(CallDirection.Incoming, row.getDirection());
        assertEquals(3100, row.getDuration());
        Intent backup = CallTestSupport.started(BackupService.class);
        assertEquals("onRecordSaved", backup.getStringExtra("Event"));
        assertEquals("All/" + name, backup.getStringExtra("Param"));
        talk(2000);
        assertEquals(WorkInfo.State.SUCCEEDED, work());
    }

    @Test
    public void workStoppedByTheSystemLetsGoOfItsReceivers() throws Exception {
        phone(RINGING, "+15550199");
        WorkManager.getInstance(app).cancelUniqueWork("InternalRecordingWork").getResult().get();
        talk(100);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof OnWiFiState));
    }

    @Test
    public void outgoingCallsAreNamedAfterTheCalleeOrTheDateAlone() {
        phone(OFFHOOK, "*31#5550100");
        talk(1000);
        phone(IDLE, null);
        talk(1000);
        phone(OFFHOOK, null);
        talk(1000);
        phone(IDLE, null);
        waitSaved(2);

        String withCallee = recording("phone", "__31#5550100.m4a");
        String dateOnly = recording("phone", ".m4a");
        assertEquals("*31#5550100", row(withCallee).getCallee());
        assertEquals(CallDirection.Outgoing, row(dateOnly).getDirection());
        assertEquals("", row(dateOnly).getCallee());
    }

    @Test
    public void excludedCallerIsNotRecordedAutomatically() {
        AppUtils.setCalleeListed(app, prefs, "excludedCallees", "phone", "+15550199", true);
        call("+15550199", 1000);
        assertTrue(text(foreground()).startsWith(string(StringIds.callerNotAutoRecorded)));
        call("+15550100", 1000);
        waitSaved(1);
        recording("phone", "_+15550100.m4a");
        assertEquals(1, recordings().size());
    }

    @Test
    public void callerListsAndCallersWithoutAContactDecideAutoRecording() {
        prefs.putBoolean("autorecord", false);
        AppUtils.setCalleeListed(app, prefs, "autorecordCallees", "phone", "+15550100", true);
        call("+15550199", 1000);
        assertTrue(recordings().isEmpty());
        call("+1 555 0100", 1000);
        assertEquals(1, recordings().size());
        // "Also callers without a contact": a number no contact has, not a hidden one.
        prefs.putBoolean("autorecordCalleesUnknown", true);
        call(null, 1000);
        assertEquals(1, recordings().size());
        call("+15550199", 1000);
        assertEquals(2, recordings().size());

        prefs.putBoolean("autorecord", true);
        prefs.putBoolean("excludedCalleesUnknown", true);
        call("+15550177", 1000);
        assertEquals(2, recordings().size());
        waitSaved(2);
    }

    @Test
    public void callsAreNotRecordedWhenOffSkippedOrOnAHeadset() throws Exception {
        CallRecording.setEnabled(prefs, false);
        call("+15550100", 1000);
        assertNull(work());
        CallRecording.setEnabled(prefs, true);

        CallRecording.setServicesToSkip(prefs, Collections.singleton("phone"));
        call("+15550100", 1000);
        assertTrue(recordings().isEmpty());
        CallRecording.setServicesToSkip(prefs, Collections.<String>emptySet());

        prefs.putBoolean("skipHeadsetCalls", true);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        call("+15550100", 1000);
        assertTrue(text(foreground()).startsWith(string(StringIds.headsetCallSkipped)));
        assertTrue(recordings().isEmpty());
    }

    @Test
    public void shortCallsAreKeptWithoutASubscription() {
        // "Don't save calls shorter than" is a premium option: without a subscription it does not apply.
        prefs.putString("dontSaveShortCallsTimed", "5");
        call("+15550100", 1000);
        waitSaved(1);
        assertEquals(1, recordings().size());
    }

    @Test
    public void notificationButtonsStartStopAndListTheCaller() throws Exception {
        prefs.putBoolean("autorecord", false);
        phone(RINGING, "+15550100");
        phone(OFFHOOK, null);
        talk(600);
        Notification shown = foreground();
        assertEquals(CallTestSupport.list(string(StringIds.startRecording), string(StringIds.recordCallerAutomatically)), actions(shown));

        press(shown, string(StringIds.recordCallerAutomatically));
        CallTestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Automatic recording enabled for"));
        assertEquals(Collections.singleton("phone-+15550100"), prefs.getStringSet("autorecordCallees"));
        assertEquals(string(StringIds.recordCallerManually), actions(foreground()).get(1));

        press(foreground(), string(StringIds.startRecording));
        assertEquals(1, recordings().size());
        talk(1000);
        press(foreground(), string(StringIds.stopRecording));
        waitSaved(1);
        assertEquals(string(StringIds.startRecording), actions(foreground()).get(0));
        phone(IDLE, null);
    }

    @Test
    public void micRecordStartsAndSecondCallStopsAMicrophoneRecording() throws Exception {
        InternalRecordingWork.sendMicRecord(app);
        CallTestSupport.idle();
        assertTrue(text(foreground()).endsWith(string(StringIds.recordingHint)));
        talk(2000);
        InternalRecordingWork.sendMicRecord(app);
        waitSaved(1);

        assertEquals(2000, row(recording("mic", ".m4a")).getDuration());
        talk(2000);
        assertEquals(WorkInfo.State.SUCCEEDED, work());
    }

    @Test
    public void failedRecordingNotifiesAndContactUsMailsTheFileName() throws Exception {
        // Storage the recorder cannot write to: a file where the recordings folder belongs.
        File root = CallTestSupport.folder().getParentFile();
        root.getParentFile().mkdirs();
        assertTrue(root.createNewFile());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        InternalRecordingWork.sendMicRecord(app);
        CallTestSupport.idle();
        assertEquals(string(StringIds.recordingFailed), ShadowToast.getTextOfLatestToast());
        Notification failed = shadowOf(manager).getNotification(56766);
        assertEquals(string(StringIds.recordingFailedTitle), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(text(failed).startsWith("mic_"));
        press(failed, string(StringIds.contactUs));
        assertNull(shadowOf(manager).getNotification(56766));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(text(failed).split("\n")[0]));

        InternalRecordingWork.sendMicRecord(app);
        CallTestSupport.idle();
        press(shadowOf(manager).getNotification(56766), string(StringIds.okay));
        assertNull(shadowOf(manager).getNotification(56766));
    }

    @Test
    public void repeatedStatesAndANumberThatComesLate() {
        // Incoming: the number arrives with a second RINGING, before the recording starts.
        phone(RINGING, null);
        phone(RINGING, "+15550100");
        phone(OFFHOOK, null);
        phone(OFFHOOK, null);
        talk(1000);
        phone(IDLE, null);
        waitSaved(1);
        recording("phone", "_+15550100.m4a");

        // Outgoing: the number arrives while the call is already recorded.
        talk(1000);
        phone(OFFHOOK, null);
        talk(1000);
        phone(OFFHOOK, "+15550123");
        phone(IDLE, null);
        waitSaved(2);
        String late = recording("phone", ".m4a");
        assertEquals("+15550123", row(late).getCallee());
        assertEquals(CallDirection.Outgoing, row(late).getDirection());
    }

    @Test
    public void idleWithoutARecordingEndsTheWorkAfterTwoSeconds() throws Exception {
        phone(IDLE, null);
        talk(1900);
        assertEquals(WorkInfo.State.RUNNING, work());
        talk(100);
        assertEquals(WorkInfo.State.SUCCEEDED, work());
        assertTrue(recordings().isEmpty());
    }

    @Test
    public void telephonyIdleStopsTheRecordingAndEndsCommunicationMode() {
        prefs.putBoolean("qPhoneForceInCommMode", true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        phone(RINGING, "+15550100");
        phone(OFFHOOK, null);
        talk(600);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitSaved(1);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(recordings().isEmpty());
    }
}
