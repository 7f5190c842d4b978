/*
 * Static helpers for Robolectric tests that drive the app's settings screens. They start the main
 * activity with the tutorial done and a test WorkManager, open a screen through the side bar's
 * menu, and then find, tap, enable or choose preferences and press buttons of the latest dialog.
 * Nearly every helper ends by idling the main looper, so that work the app posted, such as
 * fragment transactions and dialog shows, has run before the caller asserts. row() lays the whole
 * window out at a fixed 720×1280 size, because list rows only exist once the RecyclerView has been
 * measured and laid out.
 */
package app.misc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import ads.interstitial.BillingManager;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.components.SideBarView;
import com.google.android.gms.ads.StubAdServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.devices.IdIds;

/** Opens the settings screens from the main screen's side bar and finds their rows. */
final class SettingsTestSupport {
    private SettingsTestSupport() {
    }

    static void idle() {
        // Runs the tasks that are due on the main looper's queue, including any that those tasks
        // post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen of a user who finished the tutorial, laid out on a phone-sized window. */
    static MainActivity startMain(Application app) {
        return startMainController(app).get();
    }

    static ActivityController<MainActivity> startMainController(Application app) {
        // Done before the activity is built, so that any WorkManager use during its start finds
        // the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        // setup() drives the activity through create, start, resume and visible; the idle() after
        // it runs what those steps posted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /**
     * An entitlement earned the app's own way, the rewarded video watched on its offer screen
     * (hasAnyEntitlement() turns true; hasPremium() stays false). Reset with PremiumTestSupport.reset().
     */
    static void watchRewardVideo(Application app) {
        StubAdServer.fill = true;
        PremiumForVideoPre offer = Robolectric.buildActivity(PremiumForVideoPre.class).setup().get();
        offer.findViewById(IdIds.action_button).performClick();
        idle();
        // Fails early if the click did not grant the entitlement, rather than letting a later
        // gated check fail for an unclear reason.
        assertTrue(BillingManager.getInstance(app).hasAnyEntitlement());
        // Drains the intents the offer screen started, so that a later getNextStartedActivity() in
        // the test sees only activities started after the reward.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
    }

    /**
     * Starts behind the premium gate: the screen disables premium-only rows for an unpaid user, the
     * test enables the row as a subscriber's screen has it, and the row's own code runs from there.
     */
    static void unlock(PreferenceFragmentCompat screen, String key) {
        // Throws NullPointerException if the key is not on this screen.
        screen.findPreference(key).setEnabled(true);
        idle();
    }

    /** Text of a dialog's message. */
    static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView that AlertDialog uses for its message; if the
        // dialog has none, findViewById returns null and this throws.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants, and it is pressed on whichever
     * dialog was shown last, not on one bound to a screen.
     */
    static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** Taps a side-bar item and returns the screen it shows. */
    @SuppressWarnings("unchecked")
    static <T extends PreferenceFragmentCompat> T open(MainActivity main, int navItem) {
        SideBarView sideBar = main.findViewById(IdIds.side_bar);
        // performIdentifierAction is true only when an item with this id was found and handled, so
        // a wrong id fails here instead of returning a stale fragment.
        assertTrue(sideBar.getMenu().performIdentifierAction(navItem, 0));
        idle();
        // The cast is unchecked: a wrong T only fails where the caller uses the result.
        return (T) main.getSupportFragmentManager().findFragmentById(IdIds.content_frame);
    }

    private static void layout(View root) {
        // Both specs are EXACTLY, so the tree gets a phone-sized window even though a test has no
        // real screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The list row that shows the preference (scrolled into view). */
    static View row(PreferenceFragmentCompat screen, String key) {
        idle();
        RecyclerView list = screen.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        // The first layout gives the list a size and children; scrollToPosition only records a
        // request, and the second layout applies it and binds the target row. Without both passes,
        // findViewHolderForAdapterPosition returns null for rows below the first screenful.
        layout(screen.requireActivity().getWindow().getDecorView());
        list.scrollToPosition(position);
        layout(screen.requireActivity().getWindow().getDecorView());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Taps the preference's row. */
    static void tap(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the entry with this value in a list preference's dialog. */
    static void choose(PreferenceFragmentCompat screen, String key, String value) {
        // The index is looked up before the tap, from the preference's entry values rather than
        // from the dialog's visible labels.
        int index = ((ListPreference) screen.findPreference(key)).findIndexOfValue(value);
        tap(screen, key);
        ListView list = latestDialog().getListView();
        // Goes through the list's item click listener, as a tap on that entry would, with no row
        // view passed.
        list.performItemClick(null, index, index);
        idle();
    }

    /** The first view of this class in the tree, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in pre-order: the root itself is checked before its children, and children
        // in index order, so the first match in that order is returned.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
