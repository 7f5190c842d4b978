/*
 * A fragment that wires a RecordingListController to a RecordListAdapter and a RecordList. It
 * forwards the adapter's loading and empty-state notices to its own views, and it passes the
 * list's share and delete actions back to the adapter. onStart starts the controller, registers
 * the refresh receiver and reloads, in that order; onStop undoes the first two. Changes made
 * elsewhere reach it through one local broadcast, whose deep flag tells Callback subclasses
 * whether recordings changed or only their properties. Header panels are polled on resume and
 * whenever a panel reports a change.
 */
package app.misc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;
import app.recordings.list.RecordListAdapter;
import app.recordings.list.RecordingListController;
import playback.CallRecordingPlayer;

import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.components.AppRaterPrompt;
import com.evrevia.acr.ui.components.BackOnRecordPrompt;
import com.evrevia.acr.ui.components.BasePanel;
import com.evrevia.acr.ui.components.MigrationPrompt;
import com.evrevia.acr.ui.components.PremiumOfferPanel;
import com.evrevia.acr.ui.components.PromoBannerCard;
import com.evrevia.acr.ui.components.RecordList;
import com.evrevia.acr.ui.components.RecordsNotFoundPrompt;
import com.evrevia.acr.ui.components.ReviewPromptCard;

import app.helpers.AppUtils;

/**
 * The recordings list screen: hosts the controller, its adapter and the RecordList, shows the
 * first header panel that wants to show, and offers sort, search and star filter in the options
 * menu. The static refresh calls tell every open list (and every started Callback) that the
 * recordings changed.
 */
public class BackupRefresher extends Fragment implements ActivityResultHandler, RecordListAdapter.Listener,
        RecordList.SelectionHelper, BasePanel.PanelListener, MainActivity.LeaveListener, MainActivity.StoppableFragment {
    /**
     * Action of the single local broadcast that every refresh method sends; senders and Callback
     * receivers must use the same string, and LocalBroadcastManager keeps it inside the app
     * process.
     */
    private static final String ACTION_REFRESH = "com.evrevia.acr.main_refreshRecords";
    /**
     * Boolean extra: true when recordings were added or removed, false when only their properties
     * changed.
     */
    private static final String EXTRA_DEEP = "deep";
    /** Must match the request code RecordingListController uses for the contact picker. */
    private static final int REQUEST_PICK_NAME = 5053;

    /**
     * Options menu item ids; the sort mode items start at MENU_SORT_MODE, so they never collide
     * with these.
     */
    private static final int MENU_SEARCH = 1;
    private static final int MENU_STAR_FILTER = 2;
    private static final int MENU_SORT = 3;
    private static final int MENU_EXACT = 4;
    private static final int MENU_DESCENDING = 5;
    /** Sort mode items use MENU_SORT_MODE + RecordListAdapter.MODE_*. */
    private static final int MENU_SORT_MODE = 10;
    /**
     * Indexed by sort mode. Entry i titles the item with id MENU_SORT_MODE + i, and i is also
     * passed to createArguments as the mode, so this order must follow RecordListAdapter's mode
     * numbers.
     */
    private static final int[] SORT_MODE_TITLES = {StringIds.sort_by_date, StringIds.sort_by_size,
            StringIds.sort_by_name, StringIds.sort_by_call_type, StringIds.sort_by_source};

    private RecordingListController controller;
    private RecordListAdapter adapter;
    private RecordList recordList;
    private View noItemsView;
    private View loadingView;
    private ViewGroup panelContainer;
    /**
     * Checked in array order, and the first panel whose shouldShow is true is shown, so earlier
     * entries take priority.
     */
    private BasePanel[] panels;
    /**
     * The panel whose view sits in panelContainer, or null.
     */
    private BasePanel shownPanel;
    /**
     * Receiver for the refresh broadcast, registered only between onStart and onStop.
     */
    private Callback refresher;

    /**
     * The last player reported selected through setRecordSelected; isBusy asks it whether playback
     * is still preparing.
     */
    private CallRecordingPlayer activeRecord;
    /**
     * True while RecordList is in multi-select; it also makes isRecordSelectable return false.
     */
    private boolean selectionMode;
    /**
     * Kept across menu rebuilds so that a new SearchView shows the same query.
     */
    private String searchQuery;
    private boolean exactSearch;

    /**
     * Receives the refresh broadcasts while started. onRefresh runs on the main thread; deepUpdate
     * is true when recordings were added or removed, false when only their properties changed.
     */
    public abstract static class Callback {
        private final Activity activity;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as a deep update, so the fuller reload is
                // the default.
                onRefresh(intent.getBooleanExtra(EXTRA_DEEP, true));
            }
        };

        public Callback(Activity activity) {
            this.activity = activity;
        }

        abstract void onRefresh(boolean deepUpdate);

        /**
         * Each start must be matched by a stop; LocalBroadcastManager delivers to registered
         * receivers on the main thread.
         */
        public void start() {
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(ACTION_REFRESH));
        }

        public void stop() {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
    }

    private static void sendRefresh(Context context, boolean deep) {
        // Every public refresh variant ends here; they differ only in the deep flag.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_REFRESH).putExtra(EXTRA_DEEP, deep));
    }

    /** Recordings were added, removed or moved. Safe from any thread. */
    public static void refresh(Context context) {
        sendRefresh(context, true);
    }

    /** Contact data changed: every list reloads its recordings. */
    public static void refreshAll(Activity activity) {
        sendRefresh(activity, true);
    }

    /** A recording's properties (star, note) changed. */
    public static void refreshBackup(Context context) {
        // The only variant that sends deep as false; Callback subclasses get deepUpdate false, yet
        // this fragment's own refresher still reloads.
        sendRefresh(context, false);
    }

    /** Recordings were deleted or replaced. */
    public static void refreshBackupRecords(Context context) {
        sendRefresh(context, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        Activity activity = getActivity();
        // Controller, adapter, receiver and panels are made once per fragment and outlive view
        // recreation; onCreateView looks the views up again each time.
        controller = new RecordingListController(activity, this);
        adapter = new RecordListAdapter(controller, activity);
        // The controller holds its listeners weakly; this fragment keeps the adapter alive.
        controller.addListener(adapter);
        // Routes the adapter's notices to onActionsChanged, onLoadingChanged and onRecordSelected
        // below.
        adapter.setListener(this);
        refresher = new Callback(activity) {
            @Override
            void onRefresh(boolean deepUpdate) {
                // deepUpdate is ignored: every broadcast, deep or not, makes the controller load
                // again.
                refresh();
            }
        };
        panels = new BasePanel[]{
                new PremiumOfferPanel(activity, this),
                new ReviewPromptCard(activity, this),
                new PromoBannerCard(activity, this),
                new MigrationPrompt(activity, this),
                new RecordsNotFoundPrompt(activity, this),
                new BackOnRecordPrompt(activity, this),
                new AppRaterPrompt(activity, this),
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(LayoutIds.recordsList, container, false);
        panelContainer = root.findViewById(IdIds.panel_container);
        noItemsView = root.findViewById(IdIds.no_items);
        loadingView = root.findViewById(IdIds.loading_indicator);
        recordList = root.findViewById(IdIds.record_list);
        // The list gets the adapter, the adapter's redraw helper view, and this fragment as its
        // selection helper.
        recordList.setup(adapter, adapter.getInvalidateView(), this);
        // The redraw helper lies over the list, so its redraws repaint the rows beneath it.
        adapter.getInvalidateView().detachFromParent();
        ((ViewGroup) root.findViewById(IdIds.list_frame)).addView(adapter.getInvalidateView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The new panelContainer is empty, so the next updatePanels must add the chosen panel's
        // view even if that panel was shown before.
        shownPanel = null;
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the shared redraw view lets the next onCreateView add it to a fresh list
        // frame, since a view can have only one parent.
        recordList.releaseAds();
        adapter.getInvalidateView().detachFromParent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Controller first, then the receiver, then a load: the receiver is unregistered while
        // stopped, so this load picks up changes from broadcasts missed in that time.
        controller.onStart();
        refresher.start();
        controller.startLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (BasePanel panel : panels) {
            panel.onResume();
        }
        updatePanels();
    }

    @Override
    public void onPause() {
        super.onPause();
        for (BasePanel panel : panels) {
            panel.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reverse of onStart: refresh broadcasts stop arriving before the controller stops.
        refresher.stop();
        controller.onStop();
    }

    @Override
    public void onHostStop() {
        // Stops playback only; unlike onLeave, the multi-selection is kept.
        controller.stopPlayback();
    }

    @Override
    public void onLeave() {
        // Leaving the screen drops any multi-selection as well as stopping playback.
        recordList.clearSelection();
        controller.stopPlayback();
    }

    /** True while a recording is open for playback or records are being selected. */
    public boolean isBusy() {
        // activeRecord is null until a player has been selected; a selected player counts only
        // while isPreparing is true.
        return selectionMode || (activeRecord != null && activeRecord.isPreparing());
    }

    /** Scans the recordings folder again. */
    public void refresh() {
        // Same effect as a broadcast-driven refresh: the controller loads the list again.
        controller.startLoading();
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contact-picker result is consumed; false lets the caller try other handlers.
        if (requestCode != REQUEST_PICK_NAME) {
            return false;
        }
        controller.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of pickers started by this fragment come here rather than through MainActivity.
        if (!handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Shows the first panel that wants to show; a panel already shown keeps its view. */
    private void updatePanels() {
        // panelContainer is null before onCreateView; then nothing is shown and shownPanel stays
        // as it is.
        if (panelContainer == null) {
            return;
        }
        BasePanel next = null;
        for (BasePanel panel : panels) {
            // Stops at the first willing panel: if both ReviewPromptCard and AppRaterPrompt want
            // to show, only ReviewPromptCard is shown.
            if (panel.shouldShow()) {
                next = panel;
                break;
            }
        }
        // The same panel, or still none, keeps the existing view and does not create a new one.
        if (next == shownPanel) {
            return;
        }
        // A different panel replaces the old view; when no panel wants to show, the container is
        // left empty.
        panelContainer.removeAllViews();
        shownPanel = next;
        if (next != null) {
            panelContainer.addView(next.createView());
        }
    }

    @Override
    public void onPanelDismissed(BasePanel sender) {
        updatePanels();
    }

    @Override
    public void onPanelChanged(BasePanel sender) {
        updatePanels();
    }

    // RecordListAdapter.Listener: the adapter forwards the controller's notices.

    @Override
    public void onActionsChanged(boolean isFiltered, boolean listEmpty) {
        // noItemsView is null before onCreateView, and notices arriving then are dropped.
        if (noItemsView == null) {
            return;
        }
        // isFiltered picks the message: no matches for the current search or filter, versus no
        // recordings at all.
        noItemsView.setVisibility(listEmpty ? View.VISIBLE : View.GONE);
        ((TextView) noItemsView.findViewById(IdIds.no_items_text))
                .setText(isFiltered ? StringIds.no_matching_records : StringIds.no_records);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRecordSelected(CallRecordingPlayer rec, int index) {
        if (recordList != null) {
            // The adapter's selection notice becomes a toggle of the row at index in RecordList.
            recordList.toggleItem(index);
        }
    }

    // RecordList.SelectionHelper

    @Override
    public void shareRecords(CallRecordingPlayer[] callRecordings) {
        // The adapter does the sharing and deleting; RecordList only supplies the selected
        // players.
        adapter.shareRecords(callRecordings);
    }

    @Override
    public void deleteRecords(CallRecordingPlayer[] records, AppUtils.ActionCallback deleteListener) {
        adapter.deleteRecords(records, deleteListener);
    }

    @Override
    public void setRecordSelected(CallRecordingPlayer player, boolean selected) {
        if (selected) {
            // Only the matching player clears activeRecord, so deselecting an older player leaves
            // a newer selection in place.
            activeRecord = player;
        } else if (activeRecord == player) {
            activeRecord = null;
        }
    }

    @Override
    public boolean isRecordSelectable(CallRecordingPlayer player) {
        // Returns false for every player while selectionMode is set.
        return !selectionMode;
    }

    @Override
    public void setSelectionMode(boolean isSelection) {
        selectionMode = isSelection;
        // The adapter's rows switch to multi-select as well, keeping both in step.
        adapter.setMultiSelect(isSelection);
    }

    // Options menu: search, star filter and sort, as the controller offers them.

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new SearchView is built each time the menu is, and searchQuery restores its text.
        SearchView searchView = new SearchView(requireContext());
        searchView.setQuery(searchQuery, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting applies the query the same way typing does.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // Every change to the text reapplies the search with the current exact flag.
                controller.setSearch(searchQuery, exactSearch);
                return true;
            }
        });
        // Collapses to an icon when there is no room; the SearchView appears as the action view
        // when the item is expanded.
        menu.add(Menu.NONE, MENU_SEARCH, 0, StringIds.search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Its check mark mirrors exactSearch and is flipped by hand in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_EXACT, 1, StringIds.search_exact).setCheckable(true).setChecked(exactSearch);
        menu.add(Menu.NONE, MENU_STAR_FILTER, 2, starFilterTitle());

        // The current sort mode and direction come from the controller's filter Bundle, so the
        // menu opens with them checked.
        int mode = RecordListAdapter.getMode(controller.getFilterState());
        SubMenu sort = menu.addSubMenu(Menu.NONE, MENU_SORT, 3, StringIds.sort_by);
        for (int i = 0; i < SORT_MODE_TITLES.length; i++) {
            // Group 1 holds only the sort modes, with id MENU_SORT_MODE + i; sort_by_name, for
            // example, gets id 12.
            sort.add(1, MENU_SORT_MODE + i, i, SORT_MODE_TITLES[i]).setChecked(i == mode);
        }
        // Exclusive checking within group 1: one sort mode is checked at a time.
        sort.setGroupCheckable(1, true, true);
        // Kept outside group 1, so the direction is an independent check box.
        sort.add(Menu.NONE, MENU_DESCENDING, SORT_MODE_TITLES.length, StringIds.sort_descending).setCheckable(true)
                .setChecked(RecordListAdapter.getDirection(controller.getFilterState()) == RecordListAdapter.DIRECTION_DESC);
    }

    private int starFilterTitle() {
        // Every value other than Starred and Unstarred shows the 'all' title.
        switch (controller.getStarFilter()) {
            case Starred:
                return StringIds.filter_starred;
            case Unstarred:
                return StringIds.filter_unstarred;
            default:
                return StringIds.filter_all;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Read before any change, so each branch keeps the part of the state that it does not
        // alter.
        Bundle state = controller.getFilterState();
        if (id == MENU_STAR_FILTER) {
            // Rotates the star filter; the title is rewritten because the menu is not rebuilt.
            controller.cycleStarFilter();
            item.setTitle(starFilterTitle());
        } else if (id == MENU_EXACT) {
            // Android does not toggle checkable menu items itself, so both the flag and the check
            // mark are flipped here.
            exactSearch = !exactSearch;
            item.setChecked(exactSearch);
            controller.setSearch(searchQuery, exactSearch);
        } else if (id == MENU_DESCENDING) {
            // Takes the new direction from the item's check mark and keeps the current sort mode.
            boolean descending = !item.isChecked();
            item.setChecked(descending);
            controller.setFilterState(RecordListAdapter.createArguments(RecordListAdapter.getMode(state),
                    descending ? RecordListAdapter.DIRECTION_DESC : RecordListAdapter.DIRECTION_ASC));
        } else if (id >= MENU_SORT_MODE && id < MENU_SORT_MODE + SORT_MODE_TITLES.length) {
            // For sort mode items, id 11 gives mode 1 (sort_by_size); the current direction is
            // kept.
            item.setChecked(true);
            controller.setFilterState(RecordListAdapter.createArguments(id - MENU_SORT_MODE,
                    RecordListAdapter.getDirection(state)));
        } else {
            // Unknown ids go to the default handling; returning true below means the item was
            // handled.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
