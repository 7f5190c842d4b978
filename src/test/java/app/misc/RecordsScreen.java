/*
 * Test fixture for the main recordings screen. The constructor resets the work manager, the
 * storage layout, preferences, the contact cache, record metadata and premium state. It also
 * registers the contacts provider below and gives every media source the same length. A test first
 * writes files with add(), then calls open(). After that it drives the screen through the row,
 * menu, pop-up, dialog and touch helpers. Almost every action ends with settle(), so the list is
 * loaded and laid out again before the next check. open() sets activity, main and list, which
 * every row and menu helper needs, and close() ends the activity.
 */
package app.misc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.uafs.StorageTestSupport;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.components.RecordList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ads.interstitial.PremiumTestSupport;
import app.devices.IdIds;
import app.devices.StringIds;
import app.helpers.ContactInfo;
import playback.CallRecordingPlayer;

/**
 * The main screen on recordings the test writes into the recordings folder: one contact (Alice,
 * 5551234) in a stand-in contacts provider, every recording playable for DURATION ms.
 */
public final class RecordsScreen {
    /**
     * Every media source reports this length in ms; tap() treats a player as loaded once it
     * reports this value.
     */
    public static final int DURATION = 120_000;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); null until then, which close() tolerates.
     */
    public ActivityController<MainActivity> activity;
    public MainActivity main;
    /**
     * The list of the current main screen, where rows(), row() and the touch helpers look for
     * children.
     */
    public RecordList list;

    public RecordsScreen() {
        // This must run before anything can schedule WorkManager work, which includes opening the
        // main screen.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Documents lies under the external storage root, as on a device, so the file provider
        // (whose roots are cached per process) can share recordings.
        StorageTestSupport.layOutAsOnDevice();
        // Storage already in its API 30 place: no migration work runs at start.
        new PrefStore(app).putBoolean("API30StorageMigrationDone", true);
        // Marks the tutorial as done, so opening the main screen goes straight to the list.
        ActivityTestSupport.finishTutorial(app);
        // Cleared so contact names are looked up again through this fixture's provider, not taken
        // from an earlier test.
        ContactInfo.clearCache();
        RecordPropertiesStore.resetDao(app);
        // Registers Contacts under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Every data source, whatever its path, reports DURATION as its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        PremiumTestSupport.reset();
    }

    /** The recordings in the folder, by name. */
    public static List<String> files() {
        // Names starting with a dot are hidden files and are skipped. Sorting keeps the order the
        // same whatever the file system returns.
        List<String> names = new ArrayList<>();
        for (String name : folder().list())
            if (!name.startsWith("."))
                names.add(name);
        Collections.sort(names);
        return names;
    }

    /** The last activity the app started, or null; forgets the ones started before it. */
    public Intent started() {
        // Returns the earliest start not yet read and then empties the queue, so the next call
        // sees only later starts.
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return last;
    }

    public static File folder() {
        try {
            // The target is refreshed before resolving so the path follows the current storage
            // setting; a creation failure becomes a test failure.
            Storage.refreshTarget(RuntimeEnvironment.getApplication());
            return new File(Storage.resolveFile(RuntimeEnvironment.getApplication(), "All").getAbsolutePath());
        } catch (Storage.CreateFileException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a recording of size bytes; props are metadata key/value pairs (none: no metadata). */
    public RecordsScreen add(String name, int size, String... props) throws Exception {
        // The content is size zero bytes; only the file's name and length matter.
        try (FileOutputStream out = new FileOutputStream(new File(folder(), name))) {
            out.write(new byte[size]);
        }
        if (props.length > 0) {
            // The metadata key is "All/" plus the name without its extension, so the name must
            // contain a dot. For example, "a.m4a" becomes "All/a".
            String path = "All/" + name.substring(0, name.lastIndexOf('.'));
            CallRecord record = RecordPropertiesStore.findByPath(app, path);
            // props alternate key and value; an odd count fails on the last key.
            for (int i = 0; i < props.length; i += 2)
                record.putProperty(props[i], props[i + 1]);
            RecordPropertiesStore.save(app, path, record);
        }
        return this;
    }

    public RecordsScreen open() {
        // setup() creates, starts and resumes the activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = activity.get();
        list = main.findViewById(IdIds.record_list);
        settle();
        return this;
    }

    /** The user leaves the screen: the list's redraw loop, kept going by taps and playback, stops with it. */
    public void close() {
        if (activity != null)
            activity.pause().stop().destroy();
    }

    /** Runs posted work until the list has stopped loading, laying the screen out each time. */
    public void settle() {
        // Each pass idles the main looper and lays the window out at 720 by 2560 so the list
        // creates its child rows. It then counts the consecutive passes with the loading indicator
        // hidden. The loop ends after five such passes or 60 s of real time, and it does not fail
        // on a timeout. The 10 ms sleep gives background loaders time to post their results. For
        // example, if the indicator is visible on pass 1 and hidden afterwards, quiet reaches 5
        // after pass 6.
        View loading = main.findViewById(IdIds.loading_indicator);
        View decor = main.getWindow().getDecorView();
        for (long end = System.currentTimeMillis() + 60_000, quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 720, 2560);
            quiet = loading.getVisibility() == View.VISIBLE ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rows as shown: a record's name, or "# " and the day of a header. */
    public List<String> rows() {
        // Only the children that are laid out are seen, that is, what fits in 2560 px. A header
        // row has no name view, so its date is read instead.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(IdIds.name);
            rows.add(name != null ? name.getText().toString()
                    : "# " + ((TextView) list.getChildAt(i).findViewById(IdIds.date)).getText());
        }
        return rows;
    }

    /** The row view of the record shown with this name. */
    public View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(IdIds.name);
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i);
        }
        // The message lists the rows shown, so a failure names what was on screen.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    public String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    public String text(String row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    public boolean shown(String row, int id) {
        return row(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options-menu item (also inside a sub-menu) with this title. */
    public MenuItem item(int title) {
        // Looks the title up in the toolbar menu, sub-menus included, by its text in the app's
        // language.
        MenuItem item = find(((Toolbar) main.findViewById(IdIds.toolbar)).getMenu(), main.getString(title));
        if (item == null)
            throw new AssertionError("no menu item " + main.getString(title));
        return item;
    }

    public void menu(int title) {
        ((MenuItemImpl) item(title)).invoke();
        settle();
    }

    public void search(String query) {
        ((SearchView) item(StringIds.search).getActionView()).setQuery(query, false);
        settle();
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Sub-menus are searched first, so a match inside one wins over its parent; the first
            // match in menu order is returned.
            MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (inner != null || title.equals(String.valueOf(item.getTitle())))
                return inner != null ? inner : item;
        }
        return null;
    }

    /** Opens the record's menu and taps the items with these titles, one menu after the other. */
    public void recordMenu(String row, String... titles) {
        // The row's menu button opens a pop-up; each title is then tapped in the pop-up shown at
        // that moment.
        row(row).findViewById(IdIds.menuButton).performClick();
        settle();
        for (String title : titles)
            popup(title);
    }

    /** Taps the item with this title in the pop-up menu shown last. */
    public void popup(String title) {
        // The latest pop-up window holds a ListView of menu items; entries that are not MenuItems
        // are skipped.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
                // The click is passed no view, with both position and id set to i.
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no pop-up item " + title);
    }

    /** Taps a button of the dialog shown last. */
    public void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        settle();
    }

    /** Picks the choice at this index in the dialog shown last. */
    public void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** Taps an item of the selection mode's bar, or of its overflow menu. */
    public void actionMenu(String title) {
        // In the selection mode's bar, the child at index 1 is read as the menu view.
        ActionMenuView bar = (ActionMenuView) ((ViewGroup) main.findViewById(androidx.appcompat.R.id.action_mode_bar)).getChildAt(1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            if (item instanceof ActionMenuItemView && title.equals(((ActionMenuItemView) item).getItemData().getTitle().toString())) {
                item.performClick();
                settle();
                return;
            }
        }
        // An item not shown on the bar is looked for in the overflow pop-up, and popup() fails if
        // it is missing there too.
        bar.showOverflowMenu();
        settle();
        popup(title);
    }

    /** The user leaves the screen and comes back. */
    public void resume() {
        // Pauses and resumes without stopping, then reloads through settle().
        activity.pause().resume();
        settle();
    }

    /** Taps the row, then waits until its player has loaded the recording (knows its length). */
    public void tap(String row) {
        View view = row(row);
        int position = list.getPositionForView(view);
        // The row's player is taken before the click, so its length can be watched while it loads.
        CallRecordingPlayer record = (CallRecordingPlayer) list.getItemAtPosition(position);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        // Waits up to 60 s of real time for the player to report DURATION; the last settle() then
        // shows the loaded state.
        for (long end = System.currentTimeMillis() + 60_000; record.getDuration() != DURATION && System.currentTimeMillis() < end; )
            settle();
        settle();
    }

    private void touch(int action, float x, View row) {
        // The event is placed at the vertical middle of the row; the down time is 0 and the event
        // time is now.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    public void longPress(String name) {
        View row = row(name);
        // 360 is the middle of the 720 px wide layout. Holding for one second of main-looper time
        // makes the touch count as a long press.
        touch(MotionEvent.ACTION_DOWN, 360, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 360, row);
        settle();
    }

    /** Drags the row sideways by dx pixels and lets go. */
    public void swipe(String name, int dx) {
        View row = row(name);
        touch(MotionEvent.ACTION_DOWN, 360, row);
        // Four evenly spaced moves, then the release. For example, dx = -400 moves to x = 260,
        // 160, 60 and -40, and releases at -40. The second of idle time afterwards lets the
        // swipe's animation end.
        for (int step = 1; step <= 4; step++)
            touch(MotionEvent.ACTION_MOVE, 360 + dx * step / 4f, row);
        touch(MotionEvent.ACTION_UP, 360 + dx, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** Contacts: Alice (id 7) has 5551234; any picked data row reads as that number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // For a phone lookup, the last path segment is the number, and any number but 5551234
            // gets an empty cursor. Every other URI gets the one row.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            if (lookup && !uri.getLastPathSegment().equals("5551234"))
                return cursor;
            List<Object> row = new ArrayList<>();
            // Only the name, id and number columns are filled; all others read as null.
            for (String column : projection)
                row.add(column.equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Alice"
                        : column.equals(ContactsContract.PhoneLookup._ID) ? "7"
                        : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "5551234" : null);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Writes are accepted and ignored: nothing is stored, and insert, delete and update
            // report no result.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
