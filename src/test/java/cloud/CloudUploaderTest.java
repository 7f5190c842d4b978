/*
 * Robolectric tests of the card the app overlays after a saved call recording. setUp finishes the
 * tutorial, turns the card on and earns an entitlement by the rewarded video. helperCallDone then
 * simulates a recording handed over by a broadcast with a content URI and JSON properties, and
 * waits for the card among the overlays. The tests check that a call recorded by the app itself
 * shows no card, and that the card's play, star, delete and details buttons work and that the card
 * closes after each of them or on its own.
 */
package cloud;

import static com.evrevia.acr.service.CallTestSupport.call;
import static com.evrevia.acr.service.CallTestSupport.folder;
import static com.evrevia.acr.service.CallTestSupport.row;
import static com.evrevia.acr.service.CallTestSupport.talk;
import static com.evrevia.acr.service.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import ads.interstitial.BillingManager;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallTestSupport;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.components.RecordCellJustRecorded;
import com.google.android.gms.ads.StubAdServer;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.devices.DrawableIds;
import app.devices.IdIds;

/** The "just recorded" card that follows a saved call. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CallTestSupport.setUp();
        ActivityTestSupport.finishTutorial(app);
        // The card only appears with this setting on.
        new PrefStore(app).putBoolean("justRecordedPopupEnabled", true);
        // The entitlement the app's own reward path gives: a watched video.
        StubAdServer.fill = true;
        Robolectric.buildActivity(PremiumForVideoPre.class).setup().get().findViewById(IdIds.action_button).performClick();
        CallTestSupport.idle();
        // Reset once the reward has been granted, so only that one click ran with fill on.
        StubAdServer.fill = false;
        assertTrue(BillingManager.getInstance(app).hasAnyEntitlement());
    }

    private RecordCellJustRecorded card() {
        // The card is looked up among the overlay views; none means null.
        for (View view : CallTestSupport.overlays()) {
            if (view instanceof RecordCellJustRecorded)
                return (RecordCellJustRecorded) view;
        }
        return null;
    }

    /** The helper app hands over a finished call recording; the card for it is shown. */
    private RecordCellJustRecorded helperCallDone(String name) {
        Uri uri = Uri.parse("content://com.evrevia.acr.helper.files/" + name);
        // The helper's content URI serves 4000 zero bytes as the recording.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[4000]));
        // The player is given a 3000 ms duration for the file's FileProvider URI in the recordings
        // folder, so that playback of the copied file can load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                FileProvider.getUriForFile(app, com.evrevia.acr.utils.FileProvider.AUTHORITY, new File(folder(), name))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        app.sendBroadcast(new Intent("com.evrevia.acr.helper_recordingDone").putExtra("type", "phone")
                .putExtra("filename", name).putExtra("uri", uri.toString())
                .putExtra("properties", "{\"callee\":\"+15550100\",\"duration\":\"3000\"}")
                .putExtra("timestamp", System.currentTimeMillis()));
        // The broadcast is handled asynchronously, so the card is polled for.
        waitFor("card", () -> card() != null);
        return card();
    }

    @Test
    public void afterAPhoneCallTheCardNeedsASubscription() {
        call("+15550100", 1000);
        CallTestSupport.waitSaved(1);
        // Even with the video entitlement from setUp, a call the app recorded itself shows no
        // card.
        assertNull(card());
    }

    @Test
    public void cardPlaysStarsDeletesOpensTheListAndClosesItself() throws Exception {
        String first = "phone_20260101-120000_+15550100.m4a";
        RecordCellJustRecorded card = helperCallDone(first);
        assertEquals(View.VISIBLE, card.findViewById(IdIds.playbackControls).getVisibility());
        ImageView play = card.findViewById(IdIds.playButton);
        // Tapped until the player has loaded the file; then it plays and offers to pause.
        waitFor("playing", () -> {
            if (shadowOf(play.getDrawable()).getCreatedFromResId() != DrawableIds.pauseIcon)
                play.performClick();
            return shadowOf(play.getDrawable()).getCreatedFromResId() == DrawableIds.pauseIcon;
        });
        card.findViewById(IdIds.starButton).performClick();
        // The star is written to the saved recording's row at once.
        assertTrue(row(first).isStarred());
        // Letting 10 s of call time pass makes the card close itself.
        talk(10000);
        assertNull(card());

        String second = "phone_20260101-121000_+15550100.m4a";
        helperCallDone(second).findViewById(IdIds.deleteButton).performClick();
        // The card closes at once, while the file is removed later, hence the wait.
        assertNull(card());
        waitFor("deleted", () -> !new File(folder(), second).exists());

        helperCallDone("phone_20260101-122000_+15550100.m4a").findViewById(IdIds.detailsButton).performClick();
        assertNull(card());
        // Details closes the card and opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
