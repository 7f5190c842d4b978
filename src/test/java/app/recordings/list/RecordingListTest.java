/*
 * Robolectric tests of the recordings list on the main screen, driven through the RecordsScreen
 * helper: files are added with stored properties, the screen is opened and its visible rows, as
 * header and label text, are compared in order. The tests cover the empty state, grouping under
 * day headers, every sort mode in both directions, search, the star filter, the per-record popup
 * menu and what it starts or writes, multi-selection through the action mode, and swipe gestures.
 * Each test gets a fresh RecordsScreen, and leave() closes it after each test.
 */
package app.recordings.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.ActionBarContextView;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;
import com.google.android.gms.ads.StubAdServer;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.devices.IdIds;
import app.devices.StringIds;
import app.misc.BackupRefresher;
import app.misc.RecordsScreen;

/** The recordings list on the main screen: rows, sorting, search, filter, record menu, selection. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {
    /**
     * JUnit builds a new test instance per test method, so each test has its own RecordsScreen.
     */
    private final RecordsScreen screen = new RecordsScreen();

    private static String day(int year, int month, int day) {
        // Builds the header text a day group shows: "# " plus the FULL date in the default locale.
        // month - 1 is needed because GregorianCalendar months count from 0, so day(2026, 12, 1)
        // is the first of December 2026.
        return "# " + DateFormat.getDateInstance(DateFormat.FULL).format(new GregorianCalendar(year, month - 1, day).getTime());
    }

    @Test
    public void listsRecordingsNewestFirstUnderDayHeaders() throws Exception {
        screen.open();
        View empty = screen.main.findViewById(IdIds.no_items);
        // Before any file exists, the empty view shows the no_records text.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.main.getString(StringIds.no_records), screen.text(IdIds.no_items_text));

        // add() takes a file name, a size and property key/value pairs; the duration of 65000 ms
        // is the "01:05" asserted below.
        screen.add("phone_20261201-093000_5559876.m4a", 100)
                .add("mic_20261130-080000.m4a", 300)
                .add("phone_20261201-101500_5551234.m4a", 200, "duration", "65000", "direction", "Incoming", "starred", "true");
        // The files are added after the screen opened, so the list only shows them after this
        // refresh and settle.
        BackupRefresher.refresh(screen.app);
        screen.settle();

        assertEquals(View.GONE, empty.getVisibility());
        // Newest first: 10:15 comes before 09:30 on December 1, and November 30 gets its own
        // header. The number 5551234 shows as the contact name, while 5559876 has no contact and
        // shows formatted.
        assertEquals(Arrays.asList(day(2026, 12, 1), "Alice", "555-9876", day(2026, 11, 30), "Microphone recording"),
                screen.rows());
        assertEquals("01:05", screen.text("Alice", IdIds.duration));
        assertTrue(screen.shown("Alice", IdIds.callType));
        assertTrue(screen.shown("Alice", IdIds.starIndicator));
        assertTrue(screen.text("Alice", IdIds.date).contains("10:15"));
        // A record with no duration, direction or starred property shows 00:00 and neither the
        // call type nor the star indicator.
        assertEquals("00:00", screen.text("555-9876", IdIds.duration));
        assertFalse(screen.shown("555-9876", IdIds.callType));
        assertFalse(screen.shown("555-9876", IdIds.starIndicator));
    }

    /** Alice (contact, incoming, starred, noted), 555-9876 (outgoing), a microphone recording. */
    private void three() throws Exception {
        screen.add("phone_20261201-101500_5551234.m4a", 100, "direction", "Incoming", "starred", "true", "comment", "budget call")
                .add("phone_20261201-093000_5559876.m4a", 300, "direction", "Outgoing")
                .add("mic_20261130-080000.m4a", 200)
                .open();
    }

    private void assertRows(String... rows) {
        assertEquals(Arrays.asList(rows), screen.rows());
    }

    @Test
    public void sortsByEachModeBothWaysAndSearchesByName() throws Exception {
        // Sizes are 100 for Alice, 300 for 555-9876 and 200 for the microphone recording, which
        // gives the size order 300, 200, 100 first.
        three();
        String alice = "Alice", bob = "555-9876", mic = "Microphone recording";

        // Every sort except by date lists bare rows without day headers; each sort_descending item
        // flips the current sort.
        screen.menu(StringIds.sort_by_size);
        assertRows(bob, mic, alice);
        screen.menu(StringIds.sort_descending);
        assertRows(alice, mic, bob);
        // Name order compares the shown labels: digits sort before letters, so "555-9876" comes
        // first.
        screen.menu(StringIds.sort_by_name);
        assertRows(bob, alice, mic);
        screen.menu(StringIds.sort_descending);
        assertRows(mic, alice, bob);
        screen.menu(StringIds.sort_by_call_type);
        assertRows(mic, bob, alice);
        screen.menu(StringIds.sort_descending);
        assertRows(alice, bob, mic);
        // Equal sources stay newest first either way.
        screen.menu(StringIds.sort_by_source);
        assertRows(mic, alice, bob);
        screen.menu(StringIds.sort_descending);
        assertRows(alice, bob, mic);
        screen.menu(StringIds.sort_by_date);
        // The date sort starts newest first; flipped, it lists the oldest day and time first, so
        // 09:30 comes before 10:15.
        assertRows(day(2026, 12, 1), alice, bob, day(2026, 11, 30), mic);
        screen.menu(StringIds.sort_descending);
        assertRows(day(2026, 11, 30), mic, day(2026, 12, 1), bob, alice);

        // Matching ignores case, and the date sort chosen last stays in force, so the match keeps
        // its day header.
        screen.search("ALI");
        assertRows(day(2026, 12, 1), alice);
    }

    @Test
    public void searchIgnoresNumberPunctuationAndFindsNotesAndDates() throws Exception {
        three();
        // Only the digits are compared: "(555) 98-76" becomes 5559876, and "+555 123 4" is a
        // prefix of 5551234's digits.
        screen.search("(555) 98-76");
        assertRows(day(2026, 12, 1), "555-9876");
        screen.search("+555 123 4");
        assertRows(day(2026, 12, 1), "Alice");
        // The stored comment "budget call" is searched as well.
        screen.search("budget");
        assertRows(day(2026, 12, 1), "Alice");
        // Month 10 in GregorianCalendar is November, so this is the LONG date of November 30,
        // matched against the record's date.
        screen.search(DateFormat.getDateInstance(DateFormat.LONG).format(new GregorianCalendar(2026, 10, 30).getTime()));
        assertRows(day(2026, 11, 30), "Microphone recording");

        screen.search("nobody");
        assertRows();
        assertEquals(View.VISIBLE, screen.main.findViewById(IdIds.no_items).getVisibility());
        // No match shows the no_matching_records text instead of no_records.
        assertEquals(screen.main.getString(StringIds.no_matching_records), screen.text(IdIds.no_items_text));
    }

    @Test
    public void starFilterCyclesAllStarredUnstarred() throws Exception {
        three();
        // One menu item cycles the filter, and its title names the filter the next tap picks up
        // from: tapping "all" shows only starred rows, "starred" then shows only unstarred rows,
        // and "unstarred" returns to all, after which the title reads filter_all again.
        screen.menu(StringIds.filter_all);
        assertRows(day(2026, 12, 1), "Alice");
        screen.menu(StringIds.filter_starred);
        assertRows(day(2026, 12, 1), "555-9876", day(2026, 11, 30), "Microphone recording");
        screen.menu(StringIds.filter_unstarred);
        assertRows(day(2026, 12, 1), "Alice", "555-9876", day(2026, 11, 30), "Microphone recording");
        assertEquals(screen.main.getString(StringIds.filter_all), screen.item(StringIds.filter_all).getTitle().toString());
    }

    @Test
    public void groupsByDayAcrossMidnight() throws Exception {
        screen.add("phone_20261130-235959_5550001.m4a", 10)
                .add("phone_20261201-000001_5550002.m4a", 10)
                .add("phone_20261201-235959_5550003.m4a", 10)
                .open();

        // 23:59:59 on November 30 and 00:00:01 on December 1 are two seconds apart but fall under
        // different headers.
        assertRows(day(2026, 12, 1), "555-0003", "555-0002", day(2026, 11, 30), "555-0001");
    }

    private CallRecord props(String name) {
        // Properties are stored under "All/" plus the file name without its extension, as these
        // lookups show.
        return RecordPropertiesStore.findByPath(screen.app, "All/" + name);
    }

    private void renameTo(String row, String name) {
        screen.recordMenu(row, row, "Rename");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(IdIds.name_input)).setText(name);
        screen.button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void recordMenuStarsAndRenamesByTypedNameAndPickedContact() throws Exception {
        screen.add("phone_20261201-093000_5559876.m4a", 300).open();

        screen.recordMenu("555-9876", "Star");
        assertTrue(screen.shown("555-9876", IdIds.starIndicator));
        assertTrue(props("phone_20261201-093000_5559876").isStarred());

        // A rename replaces the number part of the file name, and the stored properties move with
        // it, so the star survives.
        renameTo("555-9876", "Bob");
        assertEquals(Arrays.asList("phone_20261201-093000_Bob.m4a"), RecordsScreen.files());
        assertRows(day(2026, 12, 1), "Bob");
        assertTrue(props("phone_20261201-093000_Bob").isStarred());

        screen.recordMenu("Bob", "Assign to contact");
        // Assigning a contact starts an ACTION_PICK for a result; the returned contact data URI
        // resolves to 5551234 here, which becomes the file's number part and shows as Alice.
        Intent pick = shadowOf(screen.main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen.main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/9")));
        screen.settle();
        assertEquals(Arrays.asList("phone_20261201-093000_5551234.m4a"), RecordsScreen.files());
        assertRows(day(2026, 12, 1), "Alice");
    }

    @Test
    public void renameOntoAnExistingNameKeepsBothRecordings() throws Exception {
        screen.add("phone_20261201-101500_5551234.m4a", 100, "starred", "true")
                .add("phone_20261201-101500_5559876.m4a", 300, "comment", "second")
                .open();

        renameTo("555-9876", "5551234");

        // Renaming onto an existing name keeps both files: the existing 100-byte file and its
        // properties are not overwritten, and the second file's comment is not moved onto it.
        assertEquals(Arrays.asList("phone_20261201-101500_5551234.m4a", "phone_20261201-101500_5559876.m4a"),
                RecordsScreen.files());
        assertEquals(100, new File(RecordsScreen.folder(), "phone_20261201-101500_5551234.m4a").length());
        assertTrue(props("phone_20261201-101500_5551234").isStarred());
        assertEquals("", props("phone_20261201-101500_5551234").getComment());
    }

    @Test
    public void recordMenuOpensShareCallContactsAndCopiesTheNumber() throws Exception {
        three();

        screen.recordMenu("Alice", "Share");
        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = screen.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("phone_20261201-101500_5551234.m4a"));
        screen.recordMenu("Alice", "Alice", "Call");
        // Call dials the bare digits, while Copy number below copies the formatted "555-1234".
        assertEquals("tel:5551234", screen.started().getDataString());
        screen.recordMenu("Alice", "Alice", "View contact");
        assertEquals("content://com.android.contacts/contacts/7", screen.started().getDataString());
        screen.recordMenu("555-9876", "555-9876", "Add to contacts");
        Intent add = screen.started();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("5559876", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        screen.recordMenu("Alice", "Alice", "Copy number");
        ClipboardManager clipboard = (ClipboardManager) screen.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("555-1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anOpenRecordMenuActsOnItsRecordAfterTheRowIsReused() throws Exception {
        three();
        // The menu is opened on Alice's row, and the filter changes below remove that row so its
        // view is reused for other records; Share must still act on Alice's file.
        screen.recordMenu("Alice");
        screen.menu(StringIds.filter_all);
        screen.menu(StringIds.filter_starred);
        assertRows(day(2026, 12, 1), "555-9876", day(2026, 11, 30), "Microphone recording");
        screen.popup("Share");
        Intent share = screen.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("phone_20261201-101500_5551234.m4a"));
    }

    @Test
    public void deleteFromTheMenuAsksFirst() throws Exception {
        three();

        screen.recordMenu("Alice", "Delete");
        // Negative keeps all three files; positive removes both the file and its properties entry.
        screen.button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, RecordsScreen.files().size());

        screen.recordMenu("Alice", "Delete");
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertRows(day(2026, 12, 1), "555-9876", day(2026, 11, 30), "Microphone recording");
        assertEquals(Arrays.asList("mic_20261130-080000.m4a", "phone_20261201-093000_5559876.m4a"), RecordsScreen.files());
        assertFalse(RecordPropertiesStore.getAllByPath(screen.app).containsKey("All/phone_20261201-101500_5551234"));
    }

    @Test
    public void perCallerChoicesFillTheCalleeListsAutoStarOnlyWithEntitlement() throws Exception {
        three();
        PrefStore prefs = new PrefStore(screen.app);

        // Autorecording defaults to on here, so choice 1 puts Alice into excludedCallees, under
        // the key "phone-" plus the digits.
        screen.recordMenu("Alice", "Alice", "Record calls automatically: on");
        screen.choose(1);
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("phone-5551234"), prefs.getStringSet("excludedCallees"));
        // With global autorecording off, the menu label reads "off", and choice 0 adds the caller
        // to autorecordCallees instead.
        prefs.putBoolean("autorecord", false);
        screen.recordMenu("555-9876", "555-9876", "Record calls automatically: off");
        screen.choose(0);
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("phone-5559876"), prefs.getStringSet("autorecordCallees"));

        screen.recordMenu("Alice", "Alice", "Star recordings automatically: off");
        // Without an entitlement, confirming auto-star only starts the premium offer and the set
        // stays empty.
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TutorialPremiumMain.class.getName(), screen.started().getComponent().getClassName());
        assertTrue(prefs.getStringSet("autoStarCallees").isEmpty());

        // The entitlement comes from the app's own reward: a watched video.
        StubAdServer.fill = true;
        Robolectric.buildActivity(PremiumForVideoPre.class).setup().get().findViewById(IdIds.action_button).performClick();
        screen.settle();
        screen.recordMenu("Alice", "Alice", "Star recordings automatically: off");
        screen.choose(0);
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("phone-5551234"), prefs.getStringSet("autoStarCallees"));
    }

    @After
    public void leave() {
        // Closing after every test keeps one test's screen out of the next one.
        screen.close();
    }

    @Test
    public void longPressSelectsThenSelectAllSharesAndDeletes() throws Exception {
        three();

        // A long press starts the action mode with one row selected; its title counts the
        // selection.
        screen.longPress("Alice");
        ActionBarContextView bar = screen.main.findViewById(androidx.appcompat.R.id.action_mode_bar);
        assertEquals("1 selected", bar.getTitle().toString());
        screen.actionMenu("Select all");
        assertEquals("3 selected", bar.getTitle().toString());
        screen.actionMenu("Share");
        Intent share = screen.started().getParcelableExtra(Intent.EXTRA_INTENT);
        // With more than one record, share uses ACTION_SEND_MULTIPLE with all three files as
        // streams.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        screen.actionMenu("Delete");
        screen.button(DialogInterface.BUTTON_POSITIVE);

        assertRows();
        assertTrue(RecordsScreen.files().isEmpty());
        assertEquals(View.VISIBLE, screen.main.findViewById(IdIds.no_items).getVisibility());
        // Deleting everything ends the action mode and shows the empty view again.
        assertFalse(bar.isShown());
    }

    @Test
    public void swipeRightSharesSwipeLeftDeletes() throws Exception {
        three();

        // A positive horizontal offset swipes right and shares without deleting; -400 swipes left
        // and asks before deleting.
        screen.swipe("555-9876", 400);
        Intent share = screen.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("phone_20261201-093000_5559876.m4a"));
        assertEquals(3, RecordsScreen.files().size());

        screen.swipe("555-9876", -400);
        screen.button(DialogInterface.BUTTON_POSITIVE);
        assertRows(day(2026, 12, 1), "Alice", day(2026, 11, 30), "Microphone recording");
        assertEquals(2, RecordsScreen.files().size());
    }
}
