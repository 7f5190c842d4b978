package com.evrevia.acr.service.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.components.SideBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devices.IdIds;
import app.misc.CallPrefsFragment;

/** The VoIP apps whose calls can be recorded, as the call settings list them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecordingFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void callSettingsListPhoneAndTheInstalledVoipApps() {
        final List<String> packages = new ArrayList<>();
        ActivityRecordingFactory.getInstance(app).enumerate(new ActivityRecordingFactory.Enumerator() {
            @Override
            public boolean onEnumerate(ActivityCallRecording recording) {
                packages.add(recording.getPackageName());
                return false;
            }
        });
        assertEquals(10, new HashSet<>(packages).size());

        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        install(LineRecording.kPackageName, "Line");
        install(ImoRecording.kPackageName, "imo");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SideBarView) main.findViewById(IdIds.side_bar)).getMenu().performIdentifierAction(IdIds.nav_records, 0);
        shadowOf(Looper.getMainLooper()).idle();
        CallPrefsFragment settings = (CallPrefsFragment) main.getSupportFragmentManager().findFragmentById(IdIds.content_frame);

        MultiSelectListPreference services = settings.findPreference("servicesToRecord");
        assertEquals(Arrays.asList("Phone", "imo", "Line"), Arrays.asList(services.getEntries()));
        assertEquals(Arrays.asList("phone", ImoRecording.kPackageName, LineRecording.kPackageName),
                Arrays.asList(services.getEntryValues()));
        // With the AMR encoder there, the sources the app reads as PCM are offered too.
        ListPreference source = settings.findPreference("callsAudioSource");
        assertTrue(Arrays.asList(source.getEntryValues()).contains("263"));
    }
}
