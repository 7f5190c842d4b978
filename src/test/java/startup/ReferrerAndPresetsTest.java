/*
 * Checks, under Robolectric, that the app's start-up reads the install referrer from the store's
 * referrer service exactly once, and applies the audio preset meant for the running device.
 * StoreApp sets up both before the normal start-up runs. It writes a two-line preset list into the
 * promoConfig preferences, and it installs a fake store package whose referrer service answers
 * with a fixed UTM string and counts its calls. After idle(), the test reads the stored referrer,
 * the Analytics log line and the preset values. It then builds the referrer manager again and
 * checks that the call count stayed at one.
 */
package startup;

import static ads.interstitial.PremiumTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.evrevia.acr.TestApp;
import com.evrevia.acr.database.PrefStore;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ads.interstitial.PremiumTestSupport;
import app.devices.InstallReferrerManager;

/** The app's start: the install referrer from the store and the audio preset of the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReferrerAndPresetsTest.StoreApp.class)
public class ReferrerAndPresetsTest {

    /** The app on a device whose store knows the referrer, with a preset config for this device. */
    public static class StoreApp extends TestApp {
        /**
         * Counts calls to the fake referrer service. It is static so the test method can read it
         * from the app instance that Robolectric builds.
         */
        static int referrerCalls;

        @Override
        public void onCreate() {
            referrerCalls = 0;
            // Each line is model|product|release, then "::" and the preset. Only the second line's
            // key is built from this device's Build values, so only that line can match.
            new PrefStore(this, "promoConfig").putString("initialPresets",
                    "other|device|9::\"p\":{\"s\":\"m\",\"f\":0}\n"
                            + Build.MODEL + "|" + Build.PRODUCT + "|" + Build.VERSION.RELEASE + "::\"p\":{\"s\":\"vcls\",\"f\":1}");
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            store.versionCode = 80837300;
            shadowOf(getPackageManager()).installPackage(store);
            ComponentName service = new ComponentName("com.android.vending",
                    "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
            shadowOf(getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
            // Robolectric connects any bindService for this component to the binder given here, so
            // the app talks to this in-process stub and not to a real store.
            shadowOf(this).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
                @Override
                public Bundle c(Bundle request) {
                    referrerCalls++;
                    Bundle details = new Bundle();
                    details.putString("install_referrer", "utm_source=news&utm_medium=email&utm_campaign=spring");
                    return details;
                }
            });
            // Runs last, so the presets and the fake store are already in place when the app's own
            // start-up code runs.
            super.onCreate();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startStoresTheReferrerOnceAndWritesTheDevicePreset() {
        idle();
        PrefStore prefs = new PrefStore(app);
        // The UTM string utm_source=news&utm_medium=email&utm_campaign=spring is expected to be
        // stored as its three values joined by "|": news|email|spring.
        assertEquals("news|email|spring", prefs.getString("installReferrerInfo", ""));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("InstallReferrerGot source=news|email|spring")));
        assertEquals("260", prefs.getString("callsAudioSource", null));
        assertTrue(prefs.getBoolean("callsEnhanceAudioLevel", false));

        // The next process finds the referrer stored and does not ask the store again.
        PremiumTestSupport.reset();
        InstallReferrerManager.getInstance(app);
        idle();
        // onCreate set the count to 0, so a count of 1 means the start asked once and the second
        // manager did not ask at all.
        assertEquals(1, StoreApp.referrerCalls);
    }
}
