/*
 * Drives the call-recording settings screen under Robolectric. Each test writes the preferences it
 * needs before open starts the main screen and opens the records page from the side bar. The tests
 * check which rows each audio source shows, and the VoIP options held back until the ignore-check
 * switch is confirmed. They also cover the installed VoIP apps and the skip set saved from them,
 * the auto-record callee lists, the half-second delay picker and its clamping, and switches that
 * store recorder settings or ask for a permission.
 */
package app.misc;

import static app.misc.SettingsTestSupport.choose;
import static app.misc.SettingsTestSupport.find;
import static app.misc.SettingsTestSupport.idle;
import static app.misc.SettingsTestSupport.latestDialog;
import static app.misc.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.tutorial.TutorialHowToUseNoAuto;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devices.IdIds;
import app.helpers.AppUtils;

/** The call-recording settings screen, opened from the side bar. */
@RunWith(RobolectricTestRunner.class)
public class CallPrefsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    private MainActivity main;

    /**
     * Sets main as a side effect; the tests later read started activities and permission requests
     * from it.
     */
    private CallPrefsFragment open() {
        main = SettingsTestSupport.startMain(app);
        return SettingsTestSupport.open(main, IdIds.nav_records);
    }

    private static boolean visible(CallPrefsFragment screen, String key) {
        return screen.findPreference(key).isVisible();
    }

    /**
     * Clicks a button of the newest dialog, then idles so work posted by the click runs before the
     * assertions.
     */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void audioSourceShowsTheOptionsItNeeds() {
        // The stored value is not among the entries this screen offers, yet the screen still opens
        // and lists its own sources.
        prefs.putString("callsAudioSource", "263");   // read by the app, stored by a build with the encoder
        CallPrefsFragment screen = open();
        ListPreference source = screen.findPreference("callsAudioSource");
        assertEquals("no encoder here: the plain sources", "[1, 4, 5, 6, 7]", Arrays.toString(source.getEntryValues()));
        assertTrue(visible(screen, "callsEnhanceAudioLevel"));
        assertTrue(visible(screen, "qPhoneForceInCommMode"));
        assertFalse(visible(screen, "useSpeakerForMicAudioSource"));

        // Choosing value 1 swaps the dependent rows: the speaker option shows, while the level and
        // in-comm-mode options hide.
        choose(screen, "callsAudioSource", "1");
        assertEquals("1", prefs.getString("callsAudioSource", null));
        assertTrue(visible(screen, "useSpeakerForMicAudioSource"));
        assertFalse(visible(screen, "callsEnhanceAudioLevel"));
        assertFalse(visible(screen, "qPhoneForceInCommMode"));
    }

    @Test
    public void voipOptionsWaitForTheConfirmedIgnoreCheck() {
        CallPrefsFragment screen = open();
        // The VoIP rows start disabled and the other-preferences group hidden until the
        // ignore-check switch is confirmed.
        assertFalse("no VoIP recording on Android 10+", screen.findPreference("voipCallsAudioSource").isEnabled());
        assertFalse(screen.findPreference("voipAutoRecordingDelay").isEnabled());
        assertFalse(visible(screen, "recordingPreferencesOther"));
        assertTrue(visible(screen, "ignoreVoipCheck"));

        tap(screen, "ignoreVoipCheck");
        // Refusing the dialog leaves the switch false and the rows disabled.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("ignoreVoipCheck", false));
        assertFalse(screen.findPreference("voipCallsAudioSource").isEnabled());

        tap(screen, "ignoreVoipCheck");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("ignoreVoipCheck", false));
        assertTrue(screen.findPreference("voipCallsAudioSource").isEnabled());
        assertTrue(screen.findPreference("voipAutoRecordingDelay").isEnabled());
        // Confirming enables the VoIP rows and shows both the services list and the
        // other-preferences group.
        assertTrue(visible(screen, "servicesToRecord"));
        assertTrue(visible(screen, "recordingPreferencesOther"));

        choose(screen, "voipCallsAudioSource", "1");
        assertTrue(visible(screen, "useSpeakerForVoipMicAudioSource"));

        tap(screen, "ignoreVoipCheck");
        assertFalse("unchecking needs no confirmation", prefs.getBoolean("ignoreVoipCheck", true));
        assertFalse(screen.findPreference("voipCallsAudioSource").isEnabled());
    }

    /**
     * Builds a minimal installed package with a fixed label, so the services row can list it by
     * name.
     */
    private static PackageInfo app(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void servicesToRecordListsInstalledVoipAppsAndSavesTheSkipSet() {
        // Confirming the ignore check beforehand makes the services row usable as soon as the
        // screen opens.
        prefs.putBoolean("ignoreVoipCheck", true);
        shadowOf(app.getPackageManager()).installPackage(app("jp.naver.line.android", "LINE"));
        shadowOf(app.getPackageManager()).installPackage(app("com.imo.android.imoim", "imo"));
        CallPrefsFragment screen = open();
        Preference services = screen.findPreference("servicesToRecord");
        // After Phone, the summary lists the two installed apps in label order, not in install
        // order.
        assertEquals("Phone, imo, LINE", services.getSummary().toString());

        tap(screen, "servicesToRecord");
        ListView list = latestDialog().getListView();
        // Position 2 is the third entry, the package installed first; clicking it unchecks that
        // entry in the multi-choice list.
        list.performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);

        // Unchecked services make up the skip set, so it holds that one package and the summary
        // drops its label.
        assertEquals(Collections.singleton("jp.naver.line.android"), CallRecording.getServicesToSkip(app, prefs));
        assertEquals("Phone, imo", services.getSummary().toString());
    }

    @Test
    public void autoRecordSwitchesTheCalleeListThatTheDialogEdits() {
        CallPrefsFragment screen = open();
        // With auto-record on, the excluded list shows; turning auto-record off swaps in the list
        // of callees to record.
        assertTrue(visible(screen, "excludedCallees"));
        assertFalse(visible(screen, "autorecordCallees"));

        tap(screen, "autorecord");
        assertFalse(prefs.getBoolean("autorecord", true));
        assertTrue(visible(screen, "autorecordCallees"));
        assertFalse(visible(screen, "excludedCallees"));
        // Turning auto-record off also starts that tutorial activity.
        assertEquals(TutorialHowToUseNoAuto.class.getName(), ActivityTestSupport.nextStarted(main));

        tap(screen, "autorecordCallees");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(IdIds.calleeNumberEdit)).setText("+1 555 0100");
        // Add puts the typed number into the dialog's list; it is stored only when the dialog is
        // confirmed.
        dialog.findViewById(IdIds.calleeAddButton).performClick();
        assertEquals(1, ((LinearLayout) dialog.findViewById(IdIds.calleeList)).getChildCount());
        press(DialogInterface.BUTTON_POSITIVE);
        // The entry typed with spaces is found by the same number written without them.
        assertTrue(AppUtils.isCalleeListed(app, prefs, "autorecordCallees", null, "phone", "+15550100"));

        tap(screen, "autorecordCallees");
        dialog = latestDialog();
        LinearLayout list = dialog.findViewById(IdIds.calleeList);
        list.getChildAt(0).findViewById(IdIds.removeButton).performClick();
        // Removing the only entry shows the empty-list text.
        assertEquals(View.VISIBLE, dialog.findViewById(IdIds.calleeEmptyText).getVisibility());
        ((CheckBox) dialog.findViewById(IdIds.calleeUnknownCheck)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppUtils.isCalleeListed(app, prefs, "autorecordCallees", null, "phone", "+15550100"));
        // Confirming with the list empty removes the number, and the unknown-callers box is stored
        // as a preference of its own.
        assertTrue(prefs.getBoolean("autorecordCalleesUnknown", false));
    }

    @Test
    public void voipDelayPickerStepsFromMinToMax() {
        prefs.putBoolean("ignoreVoipCheck", true);
        CallPrefsFragment screen = open();
        // With no delay stored, the summary shows the screen's default of 2.0 s.
        assertEquals("2.0 s", screen.findPreference("voipAutoRecordingDelay").getSummary().toString());

        tap(screen, "voipAutoRecordingDelay");
        NumberPicker picker = find(latestDialog().getWindow().getDecorView(), NumberPicker.class);
        String[] labels = picker.getDisplayedValues();
        // 21 labels cover 0.0 s to 10.0 s in steps of 0.5 s, so index = delay / 0.5: 2.0 s opens
        // at index 4, and index 7 stores 3.5.
        assertEquals(21, labels.length);
        assertEquals("0.0 s", labels[0]);
        assertEquals("10.0 s", labels[20]);
        assertEquals(4, picker.getValue());
        picker.setValue(7);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(3.5f, prefs.getFloat("voipAutoRecordingDelay", 0f), 0f);
        assertEquals("3.5 s", screen.findPreference("voipAutoRecordingDelay").getSummary().toString());
    }

    @Test
    public void delayOutsideTheRangeIsPickedAtTheNearestEnd() {
        prefs.putBoolean("ignoreVoipCheck", true);
        // 25 lies above the picker's last value, 10 s at index 20.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("voipAutoRecordingDelay", 25f).commit();
        CallPrefsFragment screen = open();

        tap(screen, "voipAutoRecordingDelay");
        NumberPicker picker = find(latestDialog().getWindow().getDecorView(), NumberPicker.class);
        // An out-of-range value opens at the nearest end, index 20, and confirming stores 10 in
        // place of 25.
        assertEquals(20, picker.getValue());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(10f, prefs.getFloat("voipAutoRecordingDelay", 0f), 0f);
    }

    @Test
    public void switchesStoreWhatTheRecorderReads() {
        CallPrefsFragment screen = open();
        // With the permission denied, turning the headset switch on must request it from main.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        tap(screen, "skipHeadsetCalls");
        assertTrue(prefs.getBoolean("skipHeadsetCalls", false));
        assertEquals("headsets are found over Bluetooth", Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        tap(screen, "maximizeInCallVolumeSwitch");
        // The row's key differs from the stored one: maximizeInCallVolumeSwitch writes
        // maximizeInCallVolume.
        assertTrue(prefs.getBoolean("maximizeInCallVolume", false));
    }
}
