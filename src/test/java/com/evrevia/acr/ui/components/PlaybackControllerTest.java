/*
 * Drives the inline player of a recordings row through RecordsScreen and reads the row's duration
 * label to check the position. The main looper's clock is advanced to let playback time pass, and
 * click() and drag() each add 100 ms of play after acting. It also checks that output mode and
 * speed are stored in PrefStore and reused by another row's player. A separate test checks that
 * callRecordPlaybackDoneCounter rises only after playback has gone past 60 % of the recording.
 */
package com.evrevia.acr.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.evrevia.acr.database.PrefStore;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.devices.DrawableIds;
import app.devices.IdIds;
import app.misc.RecordsScreen;

/** The player that opens in a tapped row of the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    private final RecordsScreen screen = new RecordsScreen();
    private final PrefStore prefs = new PrefStore(screen.app);

    @After
    public void leave() {
        screen.close();
    }

    /** Clicks a control of the row's player, which then plays on for 0.1 s. */
    private void click(String row, int id) {
        screen.row(row).findViewById(id).performClick();
        play(100);
    }

    private void play(int millis) {
        // idleFor advances the shadow main looper's clock, so playback moves by exactly this much
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        screen.settle();
    }

    private String time(String row) {
        return screen.text(row, IdIds.duration);
    }

    private void select(String row, int spinner, int position) {
        ((Spinner) screen.row(row).findViewById(spinner)).setSelection(position);
        screen.settle();
    }

    @Test
    public void tappedRowPlaysSeeksSkipsAndKeepsOutputAndSpeed() throws Exception {
        // The first file carries a tlm value with marks at 30, 60 and 90 s, which next_mark and
        // previous_mark jump between; both files show a length of 02:00.
        screen.add("phone_20261201-101500_5551234.m4a", 100, "tlm", "30000 60000 90000")
                .add("phone_20261201-093000_5559876.m4a", 100)
                .open();
        screen.tap("Alice");
        assertEquals("00:00 / 02:00", time("Alice"));

        click("Alice", IdIds.play_pause);
        assertEquals(DrawableIds.ic_playing, shadowOf(((android.widget.ImageView) screen.row("Alice")
                .findViewById(IdIds.play_pause)).getDrawable()).getCreatedFromResId());
        play(20_000);
        assertEquals("00:20 / 02:00", time("Alice"));
        // From 00:20, next_mark goes to 00:30 and then 01:00; skip_back goes back 10 s to 00:50,
        // previous_mark to 00:30 and skip_forward ahead to 00:40.
        click("Alice", IdIds.next_mark);
        assertEquals("00:30 / 02:00", time("Alice"));
        click("Alice", IdIds.next_mark);
        assertEquals("01:00 / 02:00", time("Alice"));
        click("Alice", IdIds.skip_back);
        assertEquals("00:50 / 02:00", time("Alice"));
        click("Alice", IdIds.previous_mark);
        assertEquals("00:30 / 02:00", time("Alice"));
        click("Alice", IdIds.skip_forward);
        assertEquals("00:40 / 02:00", time("Alice"));
        // Half of a two-minute bar lands on 01:00.
        drag("Alice", 50);
        assertEquals("01:00 / 02:00", time("Alice"));

        AudioManager audio = (AudioManager) screen.app.getSystemService(Context.AUDIO_SERVICE);
        select("Alice", IdIds.output_mode, 1);
        // Mode position 1 is stored as the long 1 and turns the speakerphone on; position 2 turns
        // it off.
        assertEquals(1, prefs.getLong("outputMode", 0));
        assertTrue(audio.isSpeakerphoneOn());
        select("Alice", IdIds.output_mode, 2);
        assertFalse(audio.isSpeakerphoneOn());
        select("Alice", IdIds.output_speed, 3);
        Map<String, String> speeds = new HashMap<>();
        prefs.loadMap("outputSpeed", speeds);
        // Speed position 3 is stored as 1.5 in the outputSpeed map under the key phone, the prefix
        // both file names share.
        assertEquals("1.5", speeds.get("phone"));

        // Another row's player stops the first; the speed is the one saved for its source.
        screen.tap("555-9876");
        // After another row is tapped, the first row has no play button, so its player is gone.
        assertNull(screen.row("Alice").findViewById(IdIds.play_pause));
        assertEquals(3, ((Spinner) screen.row("555-9876").findViewById(IdIds.output_speed)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) screen.row("555-9876").findViewById(IdIds.output_mode)).getSelectedItemPosition());
    }

    private void drag(String row, int percent) {
        SeekBar seek = screen.row(row).findViewById(IdIds.seek_bar);
        // The listener is called with fromUser true, as a drag would; progress is that percent of
        // getMax(), rounded down by integer division.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getMax() * percent / 100, true);
        play(100);
    }

    @Test
    public void skipsStopAtTheEndsAndPlayingPast60PercentCountsForTheRater() throws Exception {
        screen.add("phone_20261201-101500_5551234.m4a", 100).open();
        screen.tap("Alice");
        click("Alice", IdIds.play_pause);
        click("Alice", IdIds.skip_back);
        // skip_back at the start stops at 00:00.
        assertEquals("00:00 / 02:00", time("Alice"));
        play(65_000);
        click("Alice", IdIds.play_pause);
        // 65 of 120 s is about 54 %, under 60 %, so pausing leaves the counter at 0.
        assertEquals(0, prefs.getLong("callRecordPlaybackDoneCounter", 0));

        click("Alice", IdIds.play_pause);
        drag("Alice", 95);
        click("Alice", IdIds.skip_forward);
        // From 95 %, 01:54, a 10 s skip stops at 02:00, and this playback past 60 % counts once.
        assertEquals("02:00 / 02:00", time("Alice"));
        assertEquals(1, prefs.getLong("callRecordPlaybackDoneCounter", 0));
    }
}
