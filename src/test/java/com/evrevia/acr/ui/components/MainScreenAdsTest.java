/*
 * Starts MainActivity with Robolectric for an unpaid user and checks when an interstitial ad shows
 * and where native ads sit in the recordings list. setUp() initialises a test WorkManager, marks
 * the tutorial finished, resets PremiumTestSupport and backdates the install time. Tests add
 * recording files and set StubAdServer.fill so the stub serves ads. start() then waits until ads
 * are ready and the adapter holds enough items. A shown interstitial is detected only through the
 * interstitialPromoLastShowTime preference, and resumeAgain() cycles pause and resume to give the
 * activity another chance to show one.
 */
package com.evrevia.acr.ui.components;

import static ads.interstitial.PremiumTestSupport.await;
import static ads.interstitial.PremiumTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;
import com.google.android.gms.ads.StubAdServer;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ads.interstitial.PremiumTestSupport;
import app.devices.R;

/** Ads on the main screen of an unpaid user: interstitials and native ads in the records list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAdsTest {
    /**
     * One hour in milliseconds; the long literal keeps products such as 25 * HOUR in long
     * arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
        // 25 hours puts the install past the first day, so install age holds nothing back unless a
        // test changes it.
        installedHoursAgo(25);
    }

    private void installedHoursAgo(long hours) {
        // The install time is written straight into the shadow's package info; 25 hours means 90
        // 000 000 ms before now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - hours * HOUR;
    }

    /** A recording in the app's recordings folder. */
    private static void addRecording(int second) throws Exception {
        // rootPath is reached by reflection; it is static, so invoke takes a null receiver, and
        // true is its only argument.
        Method rootPath = Class.forName("com.evrevia.acr.uafs.FileStorage").getDeclaredMethod("rootPath", boolean.class);
        rootPath.setAccessible(true);
        File folder = new File((String) rootPath.invoke(null, true), "All");
        folder.mkdirs();
        // The second gives each file a distinct name: 1 yields phone_20240115-100011_5550100.m4a,
        // 6 yields ...-100016_...; the 64 bytes only make the file non-empty.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "phone_20240115-1000" + (10 + second) + "_5550100.m4a"))) {
            out.write(new byte[64]);
        }
    }

    /** Starts the main screen and waits until the ads are initialised and the list is loaded. */
    private MainActivity start(int rows) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A one-element array lets the lambda set a flag that the waiting test thread can read.
        final boolean[] ready = {false};
        main.runWhenAdsReady(() -> ready[0] = true);
        await(() -> ready[0]);
        // Tests pass one more than the recordings they added: two items for one recording, seven
        // for six.
        await(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() >= rows);
        return main;
    }

    private static RecordList list(MainActivity main) {
        return main.findViewById(R.id.record_list);
    }

    private long lastShown() {
        return prefs.getLong("interstitialPromoLastShowTime", 0);
    }

    private void resumeAgain() {
        // Pause then resume runs the activity's resume path again; idle() lets queued work finish
        // before the preference is read.
        controller.pause().resume();
        idle();
    }

    @Test
    public void interstitialShowsForAnUnpaidUserAndTheListIsRefreshedAfterIt() throws Exception {
        addRecording(1);
        MainActivity main = start(2);
        // fill is not yet set in this test when the screen first starts, so no ad is shown.
        assertEquals("no ad to show yet", 0, lastShown());

        addRecording(2);
        StubAdServer.fill = true;
        long before = System.currentTimeMillis();
        resumeAgain();
        // A show time at or after before proves the ad came with this resume; the list then picks
        // up the recording added meanwhile, reaching three items.
        assertTrue(lastShown() >= before);
        await(() -> list(main).getAdapter().getCount() == 3);
    }

    @Test
    public void interstitialWaitsForInstallAgeRepeatIntervalAndAnIdleList() throws Exception {
        StubAdServer.fill = true;
        // 23 hours is inside the first day, so no ad shows although the stub fills.
        installedHoursAgo(23);
        addRecording(1);
        MainActivity main = start(2);
        assertEquals("not in the first day", 0, lastShown());

        installedHoursAgo(25);
        prefs.putLong("interstitialPromoLastShowTime", System.currentTimeMillis() - 11 * HOUR);
        resumeAgain();
        // 11 hours since the last ad is short of the 12-hour interval, so the stored time stays
        // older than 10 hours.
        assertTrue("not within 12 h of the last one", lastShown() < System.currentTimeMillis() - 10 * HOUR);

        prefs.putLong("interstitialPromoLastShowTime", System.currentTimeMillis() - 13 * HOUR);
        // A checked item blocks the ad even though 13 hours have passed.
        list(main).setItemChecked(1, true);
        resumeAgain();
        assertTrue("held back while records are selected", lastShown() < System.currentTimeMillis() - 12 * HOUR);

        list(main).setItemChecked(1, false);
        long before = System.currentTimeMillis();
        resumeAgain();
        assertTrue(lastShown() >= before);

        // 13 h later the next ad shows (the user comes back more than a second after the last).
        prefs.putLong("interstitialPromoLastShowTime", System.currentTimeMillis() - 13 * HOUR);
        // The 1100 ms sleep is what puts this resume more than a second after the previous show.
        Thread.sleep(1100);
        before = System.currentTimeMillis();
        resumeAgain();
        assertTrue(lastShown() >= before);
    }

    @Test
    public void noInterstitialOnceTheMainScreenIsClosed() throws Exception {
        addRecording(1);
        start(2);
        StubAdServer.fill = true;
        // The whole lifecycle down to destroy runs before the looper is idled, so the closed
        // screen leaves the show time at 0.
        controller.pause().resume().pause().stop().destroy();
        idle();
        assertEquals(0, lastShown());
    }

    @Test
    public void nativeAdsSitAtTheirPositionsInTheRecordsList() throws Exception {
        for (int i = 1; i <= 6; i++) {
            addRecording(i);
        }
        StubAdServer.fill = true;
        MainActivity main = start(7);
        ListAdapter adapter = list(main).getAdapter();
        // The ads load one at a time, a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Six recordings give seven items, and one native ad makes eight, at index 4 with
        // recordings on both sides.
        assertEquals(8, adapter.getCount());
        assertTrue(adapter.getItem(4) instanceof NativeAd);
        assertFalse(adapter.getItem(3) instanceof NativeAd);
        assertFalse(adapter.getItem(5) instanceof NativeAd);

        // getView at the ad's position gives a NativeAdView, whose headline is the stub's Test ad;
        // its gift button opens the premium screen.
        NativeAdView row = (NativeAdView) adapter.getView(4, null, list(main));
        assertEquals("Test ad", ((TextView) row.findViewById(R.id.ad_headline)).getText().toString());
        row.findViewById(R.id.ad_gift).performClick();
        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPremiumMain.class.getName(), premium.getComponent().getClassName());
    }
}
