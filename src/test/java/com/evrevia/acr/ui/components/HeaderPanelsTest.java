/*
 * Drives the recordings screen through RecordsScreen and checks the panel container above the
 * list: which panel is shown, what each of its buttons starts, and how far ahead each panel's
 * next-show time in PrefStore is pushed. Each test seeds preference keys or shadow system state
 * before open(). It then acts through click() on the shown panel. Finally nextShowIn() checks the
 * stored time and moves it into the past, so that resume() can bring the panel back. A fresh
 * screen and PrefStore are made for each test instance, and the screen is closed after every test.
 */
package com.evrevia.acr.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.work.testing.TestListenableWorkerBuilder;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.uafs.MigrationToDocumentsWork;
import com.evrevia.acr.ui.activities.tutorial.TutorialOfferForReview;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumOffer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.devices.IdIds;
import app.devices.R;
import app.helpers.PermissionUtils;
import app.misc.RecordsScreen;

/** The panels over the recordings list: each shows by its own rule and stays away until its next time. */
@RunWith(RobolectricTestRunner.class)
public class HeaderPanelsTest {
    /**
     * One screen per test; the PrefStore is built on the screen's own application, so the
     * preference keys the tests write are the ones the screen reads.
     */
    private final RecordsScreen screen = new RecordsScreen();
    private final PrefStore prefs = new PrefStore(screen.app);

    @After
    public void leave() {
        // JUnit runs this after every test, passed or failed, so no open screen carries into the
        // next test.
        screen.close();
    }

    /** The view with this id in the panel shown, or null. */
    private View panel(int id) {
        ViewGroup box = screen.main.findViewById(IdIds.panel_container);
        // Only the container's first child is searched, so one panel at a time is seen; an empty
        // container gives null, which the tests use to assert that no panel is shown.
        return box.getChildCount() == 0 ? null : box.getChildAt(0).findViewById(id);
    }

    /** The panel's message. */
    private String text() {
        ViewGroup box = screen.main.findViewById(IdIds.panel_container);
        // Takes the first child three levels down, so it depends on the message being the first
        // view in the panel's layout; with no panel shown the null child makes this throw.
        return ((TextView) ((ViewGroup) ((ViewGroup) box.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private void click(int id) {
        // A missing button makes panel() return null and this throw, so every click also asserts
        // that the button is present; settle() runs before the caller checks the outcome.
        panel(id).performClick();
        screen.settle();
    }

    /** Asserts the panel's next show is this far ahead, then lets that time come. */
    private void nextShowIn(String key, Duration time) {
        // The delta of 60 000 ms lets the stored time be off by up to a minute; for 48 hours the
        // expected difference is 172 800 000 ms.
        assertEquals(time.toMillis(), prefs.getLong(key, 0) - System.currentTimeMillis(), 60_000);
        // One millisecond in the past makes the panel due again, so the following resume() may
        // show it.
        prefs.putLong(key, System.currentTimeMillis() - 1);
        screen.resume();
    }

    private void clickRow(int id) {
        // Acts on a control inside the list row rather than in the panel; the rater test uses it
        // to start and stop playback.
        screen.row("Alice").findViewById(id).performClick();
        screen.settle();
    }

    @Test
    public void premiumOfferShowsWhileTheOfferRunsUntilDismissed() {
        // An expiration an hour ahead keeps the offer running for the whole test.
        prefs.putLong("tutorialSubscriptionOfferExpiration", System.currentTimeMillis() + 3_600_000);
        screen.open();

        click(IdIds.show_offer);
        assertEquals(TutorialPremiumOffer.class.getName(), screen.started().getComponent().getClassName());
        click(IdIds.dismiss_offer);
        assertNull(panel(IdIds.show_offer));
        // The panel stays gone through a resume even though the offer has not yet expired.
        screen.resume();
        assertNull(panel(IdIds.show_offer));
    }

    @Test
    public void reviewCardComesBackAfterItsRepeatTimeUnlessHiddenForGood() {
        // A show time already past makes the review card due on the first open.
        prefs.putLong("tutorialOfferForReviewShow", System.currentTimeMillis() - 1);
        screen.open();
        click(IdIds.review_open);
        assertEquals(TutorialOfferForReview.class.getName(), screen.started().getComponent().getClassName());

        click(IdIds.review_close);
        // The positive button of the close dialog only postpones the card, by 48 hours as checked
        // below.
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertNull(panel(IdIds.review_open));
        nextShowIn("tutorialOfferForReviewShow", Duration.ofHours(48));
        assertNotNull(panel(IdIds.review_open));

        click(IdIds.review_close);
        // The neutral button hides the card for good, so the resume brings no card back.
        screen.button(DialogInterface.BUTTON_NEUTRAL);
        screen.resume();
        assertNull(panel(IdIds.review_open));
    }

    @Test
    public void promoBannerShowsUntilTheHelperIsInstalled() {
        prefs.putBoolean("tutorialHelperIgnored", false);
        screen.open();
        click(IdIds.promo_open);
        Intent view = screen.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data must name the helper's package.
        assertTrue(view.getDataString().contains("com.evrevia.acr.helper"));

        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.evrevia.acr.helper";
        // Registering the helper package in the shadow package manager is all that changes before
        // the resume removes the banner.
        shadowOf(screen.app.getPackageManager()).installPackage(helper);
        screen.resume();
        assertNull(panel(IdIds.promo_open));
    }

    @Test
    public void storageMigrationShowsItsNoticeAndUnreachableStorageTheNotFoundPrompt() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "TalkerACR/All");
        // A legacy folder holding one recording gives the migration worker something to move.
        assertTrue(legacy.mkdirs() && new File(legacy, "phone_20261130-080000_5551234.m4a").createNewFile());
        prefs.putBoolean("API30StorageMigrationDone", false);
        // The worker is built and its doWork() called directly, so migration finishes before the
        // screen opens.
        TestListenableWorkerBuilder.from(screen.app, MigrationToDocumentsWork.class).build().doWork();
        screen.open();
        // The migrated recording appears at index 1 of the rows.
        assertEquals("Alice", screen.rows().get(1));
        assertEquals(screen.main.getString(R.string.migration_text), text());
        click(IdIds.hide_button);
        assertNull(panel(IdIds.hide_button));
        // Hiding postpones the migration notice by 24 hours.
        nextShowIn("api30AfterMigrationNextShowTime", Duration.ofHours(24));
        click(IdIds.action_button);
        assertNull(panel(IdIds.hide_button));
        // The action button pushes the next show more than 9999 days ahead, so the notice does not
        // return.
        assertTrue(prefs.getLong("api30AfterMigrationNextShowTime", 0) > System.currentTimeMillis() + Duration.ofDays(9999).toMillis());

        // A device whose old storage folder can't be reached: the records-not-found prompt.
        prefs.putBoolean("API30StorageMigrationDone", false);
        // External storage is pointed at a folder that does not exist, so the second migration run
        // cannot reach the old recordings.
        ShadowEnvironment.setExternalStorageDirectory(new File(legacy, "missing").toPath());
        TestListenableWorkerBuilder.from(screen.app, MigrationToDocumentsWork.class).build().doWork();
        Thread.sleep(5);
        screen.resume();
        assertEquals(screen.main.getString(R.string.records_not_found_text), text());
        click(IdIds.hide_button);
        assertNull(panel(IdIds.hide_button));
        // This prompt is postponed by only 3 hours, against 24 for the migration notice.
        nextShowIn("api30CantFindRecordsNextShowTime", Duration.ofHours(3));
        click(IdIds.action_button);
        assertNull(panel(IdIds.hide_button));
    }

    @Test
    public void batteryPromptAsksForTheExemptionUntilGranted() {
        // The field is static, so it outlives a single test; it is reset to null before the
        // exemption intent is made resolvable.
        ReflectionHelpers.setStaticField(PermissionUtils.class, "batteryIntentSupported", null);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BatteryOptimization";
        // The resolve info is registered for the exact intent carrying this app's package: URI, so
        // that request resolves to a settings activity.
        shadowOf(screen.app.getPackageManager()).addResolveInfoForIntent(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + screen.app.getPackageName())), settings);
        screen.open();
        assertNull(panel(IdIds.action_button));
        // The prompt was not shown on open because its next-show time already lay two hours ahead;
        // once that time is made due, the resume shows it.
        nextShowIn("borRNextShowTime", Duration.ofHours(2));

        click(IdIds.action_button);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.started().getAction());
        // Granting the exemption through the shadow PowerManager is what makes the next resume
        // drop the prompt.
        shadowOf((PowerManager) screen.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(screen.app.getPackageName(), true);
        screen.resume();
        assertNull(panel(IdIds.action_button));
    }

    @Test
    public void raterShowsAfterAPlayedRecordingAndALowRatingAsksForFeedback() throws Exception {
        // The counter is seeded before opening, yet the rater stays away until a recording has
        // been played.
        prefs.putLong("externallyRecordedCallsCounter", 1);
        screen.add("phone_20261201-101500_5551234.m4a", 100).open();
        assertNull(panel(IdIds.rating_bar));
        screen.tap("Alice");
        clickRow(IdIds.play_pause);
        // The looper clock moves 80 s while the recording plays; 80 of a 120 s recording is about
        // 67 %.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        clickRow(IdIds.play_pause);
        assertNotNull(panel(IdIds.rating_bar));

        click(IdIds.hide_button);
        assertNull(panel(IdIds.rating_bar));
        // Hiding postpones the rater by three days.
        nextShowIn("appRaterNextShowTime", Duration.ofDays(3));
        RatingBar rating = (RatingBar) panel(IdIds.rating_bar);
        // The listener is called directly with a rating of 2 and fromUser true, the low-rating
        // path that offers the feedback button.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 2, true);
        // One more second of looper time lets posted work run before the feedback button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(IdIds.feedback_button);
        assertEquals(Intent.ACTION_SENDTO, screen.started().getAction());
        assertNull(panel(IdIds.rating_bar));
        prefs.putLong("appRaterNextShowTime", 0);
        // Even with the show time reset to 0, the rater stays away once feedback was sent.
        screen.resume();
        assertNull(panel(IdIds.rating_bar));
    }
}
