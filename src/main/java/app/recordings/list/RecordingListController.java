/*
 * Keeps the list of call recordings behind a fragment, loading them from storage in the
 * background, filtering them by search text and star state, and reporting progress and results to
 * weakly held listeners. startLoading runs an EntryLoader that scans storage and passes each entry
 * to an EntryProcessor for background refresh. When the scan ends, the sorted array is stored in
 * items and reload is called. reload starts a FilterTask over items once no load is running; its
 * output becomes matchedItems and is handed to each listener's LoaderCallback. Deleting, renaming,
 * search changes, filter-bundle changes and star-filter cycling all end in a reload or a fresh
 * load.
 */
package app.recordings.list;

import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;
import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import app.helpers.ArrayUtils;
import app.helpers.AvatarLoader;

import export.RecordingExporter;

import storage.StorageFile;

import playback.CallRecordingPlayer;

import settings.Preferences;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.ui.components.PlaybackController;
import com.evrevia.acr.ui.components.TimedInvalidateView;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RecordingListController {
    private final Activity activity;
    private final Fragment fragment;
    private final TimedInvalidateView invalidateView;
    private final PlaybackController panelControls;
    private final AvatarLoader avatarLoader;
    /**
     * Source name of the recording waiting for a picker result. It is static, so it is shared by
     * every controller instance, and onActivityResult clears it after any result for request code
     * 5053.
     */
    private static String pendingPath;

    /**
     * Full loaded set, sorted newest first by EntryLoader. The array is replaced as a whole and
     * never edited in place. It starts empty so that loops over it need no null check.
     */
    private CallRecordingPlayer[] items = new CallRecordingPlayer[0];
    /**
     * Entries that passed the most recent FilterTask to complete; notifyActionsChanged reads its
     * length to report an empty result.
     */
    private CallRecordingPlayer[] matchedItems = new CallRecordingPlayer[0];
    private EntryLoader loadTask;
    private EntryProcessor processTask;
    private FilterTask filterTask;
    private boolean exactSearch = false;
    private StarFilter starFilter = RecordingListController.StarFilter.None;
    /**
     * Null means no text filter; setSearch turns an empty string into null.
     */
    private String searchQuery;
    /**
     * Passed unchanged to every LoaderCallback.load; the controller itself never reads it.
     */
    private Bundle filterState = null;

    /**
     * Holds WeakReferences to ViewListener objects, so the caller must keep its own strong
     * reference. forEachListener drops references that have been cleared.
     */
    private final List listeners = new LinkedList();

    /**
     * Reports whether a filter is active, meaning either a star filter or a search query. It
     * reports an empty list only while idle, so a list that is still loading is not shown as
     * empty. Example: with the Starred filter on and no starred entries, once the filter task
     * finishes, listeners receive (true, true).
     */
    private void notifyActionsChanged() {
        boolean filtered = (starFilter != RecordingListController.StarFilter.None || searchQuery != null);
        boolean noMatches = this.isIdle() && this.matchedItems.length == 0;
        final boolean filteredValue = filtered;
        final boolean noMatchesValue = noMatches;
        this.forEachListener(new ListenerAction() {
            public void invoke(RecordingListController.ViewListener listener) {
                listener.onActionsChanged(filteredValue, noMatchesValue);
            }
        });
    }

    /**
     * Listeners see loading as true whenever the loader or the filter task is still active.
     */
    private void notifyLoadingChanged() {
        boolean loading = !this.isIdle();
        final boolean loadingValue = loading;
        this.forEachListener(new ListenerAction() {
            public void invoke(RecordingListController.ViewListener listener) {
                listener.onLoadingChanged(loadingValue);
            }
        });
    }

    /**
     * Null is accepted because a task field is null before its first start. cancel(true) lets
     * AsyncTask interrupt a running background thread. Any exception thrown while waiting is
     * ignored, so the caller always goes on to start its replacement task.
     */
    private void cancelTask(AsyncTask asyncTask) {
        if (asyncTask != null) {
            asyncTask.cancel(true);

            try {
                asyncTask.wait();
            } catch (Exception ex) {
            }

        }
    }

    private void forEachListener(ListenerAction action) {
        // Iterates over a copy, so pruning cleared references and any listener added or removed
        // during invoke cannot disturb the loop.
        Iterator iterator = (new LinkedList(this.listeners)).iterator();

        while(iterator.hasNext()) {
            Reference listenerRef = (Reference)iterator.next();
            RecordingListController.ViewListener listener = (RecordingListController.ViewListener)listenerRef.get();
            if (listener != null) {
                action.invoke(listener);
            } else {
                this.listeners.remove(listenerRef);
            }
        }

    }

    /**
     * A task that was never started (null) counts as idle. Both flags are set by the tasks' own
     * completion and cancel callbacks.
     */
    private boolean isIdle() {
        if (this.loadTask == null || this.loadTask.isFinished()) {
            if (this.filterTask == null || this.filterTask.isDone()) {
                return true;
            }
        }
        return false;
    }

    public void setSearch(String query, boolean exactMatch) {
        // An empty string is treated the same as null, meaning no text filter.
        this.searchQuery = query == null || query.isEmpty() ? null : query;
        this.exactSearch = exactMatch;
        this.reload();
    }

    /**
     * The flag is passed to setSelectionMode on every loaded entry, including ones the current
     * filter hides.
     */
    protected void setSelectionMode(boolean enabled) {
        CallRecordingPlayer[] entries = this.items;
        int count = entries.length;

        for(int index = 0; index < count; ++index) {
            CallRecordingPlayer manager = entries[index];
            manager.setSelectionMode(enabled);
        }
    }

    /**
     * Delegates to AppUtils.performDelete, passing false as the third argument. On success it
     * rebuilds items from every element that ArrayUtils.indexOf does not find in the deleted
     * array, keeping their order, and then refilters. Failure and cancel are forwarded unchanged
     * and leave items as they were. The caller's callback may be null.
     */
    protected void deleteEntries(CallRecordingPlayer[] entries, final AppUtils.ActionCallback callback) {
        AppUtils.performDelete(this.activity, entries, false, new AppUtils.ActionCallback() {
            public void onSuccess(CallRecordingPlayer[] deleted) {
                ArrayList kept = new ArrayList();

                for(int i = 0; i < RecordingListController.this.items.length; ++i) {
                    int deletedIdx = ArrayUtils.indexOf(deleted, RecordingListController.this.items[i]);
                    if (deletedIdx == -1) {
                        kept.add(RecordingListController.this.items[i]);
                    }
                }

                RecordingListController.this.items = (CallRecordingPlayer[])kept.toArray(new CallRecordingPlayer[kept.size()]);
                // Started before the caller's onSuccess, so the refiltering already reflects the
                // deletion.
                RecordingListController.this.reload();
                if (callback != null) {
                    callback.onSuccess(deleted);
                }

            }

            public void onFailure(CallRecordingPlayer[] paths) {
                if (callback != null) {
                    callback.onFailure(paths);
                }

            }

            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }

            }
        });
    }

    /**
     * Replaces the bundle handed to the listeners' loader callbacks and runs a new filter pass
     * with it.
     */
    public void setFilterState(Bundle args) {
        this.filterState = args;
        this.reload();
    }

    protected void shareEntries(CallRecordingPlayer[] entries) {
        AppUtils.shareRecordings(this.activity, entries);
    }

    /**
     * Cancels any running filter first, so only the latest criteria can publish matchedItems.
     * While a load is running no filter is started; EntryLoader.applyEntries calls reload when the
     * load ends, so the new criteria are applied then. The notifications are sent in both cases,
     * so listeners always see the current busy state.
     */
    protected void reload() {
        this.cancelTask(this.filterTask);
        if (this.loadTask == null || this.loadTask.isFinished()) {
            this.filterTask = new FilterTask(this, this.items, this.searchQuery, this.exactSearch, this.starFilter, this.filterState);
            this.filterTask.executeOnExecutor(AppExecutors.background, new Void[0]);
        }

        this.notifyActionsChanged();
        this.notifyLoadingChanged();
    }

    public TimedInvalidateView getInvalidateView() {
        return this.invalidateView;
    }

    public PlaybackController getPanelControls() {
        return this.panelControls;
    }

    public Bundle getFilterState() {
        return this.filterState;
    }

    public RecordingListController.StarFilter getStarFilter() {
        return this.starFilter;
    }

    public AvatarLoader getAvatarLoader() {
        return this.avatarLoader;
    }

    /**
     * Creates the invalidate view, a playback controller that shares it, and an avatar loader, all
     * bound to the activity. Nothing is loaded until startLoading is called.
     */
    public RecordingListController(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.invalidateView = new TimedInvalidateView(activity);
        this.panelControls = new PlaybackController(activity, this.invalidateView);
        this.avatarLoader = new AvatarLoader(activity);
    }

    /**
     * Handles only request code 5053, the code promptRename uses for its picker. The entry is
     * renamed only when the result is OK and a name was picked. pendingPath is cleared for any
     * result code, so a cancelled pick does not leave a stale path behind.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5053) {
            if (resultCode == Activity.RESULT_OK) {
                String newTag = AppUtils.getPickedName(this.activity, data);
                if (newTag != null && pendingPath != null) {
                    String source = pendingPath;
                    this.renameEntry(source, newTag);
                }
            }

            pendingPath = null;
        }

    }

    /**
     * Returns silently if the file cannot be resolved. The temporary player only serves to compute
     * a date and file path. If an item in the list matches both, that existing object is renamed
     * instead, so the visible entry changes.
     */
    private void renameEntry(String name, String title) {
        StorageFile source = null;

        try {
            source = Storage.resolveFile(this.activity, name);
        } catch (Storage.CreateFileException ex) {
            return;
        }

        // This loader looks up each record with a direct findByPath query instead of a map
        // snapshot.
        CallRecordingPlayer manager = new CallRecordingPlayer(this.activity, "All", source, new CallRecordingPlayer.RecordingLoader() {
            public void onLoadError() {
            }

            public CallRecord loadEntry(String path) {
                return RecordPropertiesStore.findByPath(RecordingListController.this.activity, path);
            }
        });
        boolean notInList = true;

        for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i].getDate().equals(manager.getDate()) && this.items[i].getFilePath().equals(manager.getFilePath())) {
                manager = this.items[i];
                notInList = false;
                break;
            }
        }

        // The title is passed through AppUtils.sanitizeName before it is applied.
        manager.rename(AppUtils.sanitizeName(title));
        // A file not yet in the list requires a full reload from storage
        if (notInList) {
            this.startLoading();
        }

    }

    /**
     * Pairs with onStop: resumes the invalidate view and registers the headset receiver, which
     * onStop pauses and unregisters.
     */
    public void onStart() {
        this.invalidateView.resume();
        this.panelControls.registerHeadsetReceiver();
    }

    public void onStop() {
        this.invalidateView.pause();
        this.panelControls.unregisterHeadsetReceiver();
    }

    /**
     * Cancels both old tasks before starting new ones. The processor is created and started first
     * because the loader enqueues into it and waits on its status. Both tasks go to
     * AppExecutors.background, and whether they run side by side depends on that executor.
     * loadTask is assigned before execution, so onPreExecute already sees the new task as busy.
     */
    public void startLoading() {
        this.cancelTask(this.loadTask);
        this.cancelTask(this.processTask);
        this.processTask = new EntryProcessor();
        this.processTask.executeOnExecutor(AppExecutors.background, new Void[0]);
        this.loadTask = new EntryLoader(this, this.processTask);
        this.loadTask.executeOnExecutor(AppExecutors.background, new Void[0]);
    }

    /**
     * Pauses every playing entry in items, including entries the current filter hides.
     */
    public void stopPlayback() {
        CallRecordingPlayer[] entries;
        int count = (entries = this.items).length;

        for(int index = 0; index < count; ++index) {
            CallRecordingPlayer manager = entries[index];
            if (manager.isPlaying()) {
                manager.pause();
            }
        }

    }

    /**
     * Cycles None, then Starred, then Unstarred, then back to None, so three calls from None
     * return to None. Each change refilters.
     */
    public void cycleStarFilter() {
        if (this.starFilter == RecordingListController.StarFilter.None) {
            this.starFilter = RecordingListController.StarFilter.Starred;
        } else if (this.starFilter == RecordingListController.StarFilter.Starred) {
            this.starFilter = RecordingListController.StarFilter.Unstarred;
        } else if (this.starFilter == RecordingListController.StarFilter.Unstarred) {
            this.starFilter = RecordingListController.StarFilter.None;
        }

        this.reload();
    }

    /**
     * With the picker, the source name is kept in the static pendingPath and the rename happens
     * later in onActivityResult. Otherwise a dialog prefilled with the callee is shown, and OK
     * renames the entry using the entered text, reading the source name at click time.
     */
    protected void promptRename(final CallRecordingPlayer manager, boolean useContactPicker) {
        if (useContactPicker) {
            pendingPath = manager.getSourceName();
            AppUtils.startFilePicker(fragment, 5053);
        } else {
            final View menuLayout = View.inflate(this.activity, MipmapIds.rename_dialog, null);
            final EditText editText = (EditText) menuLayout.findViewById(IdIds.name_input);
            editText.setText(manager.getCallee());
            (new AlertDialog.Builder(this.activity)).setView(menuLayout).setTitle(StringIds.rename_title).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RecordingListController.this.renameEntry(manager.getSourceName(), editText.getText().toString());
                }
            }).setNegativeButton(StringIds.cancel, null).show();
        }

    }

    /**
     * Adding the same listener twice creates two entries, and it is then notified twice.
     */
    public void addListener(ViewListener listener) {
        this.listeners.add(new WeakReference(listener));
    }

    /**
     * Compares by identity and removes only the first match. The loop breaks straight after the
     * list is modified, so the iterator is not used again.
     */
    public void removeListener(ViewListener listener) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Reference listenerRef = (Reference)iterator.next();
            if (listenerRef.get() == listener) {
                this.listeners.remove(listenerRef);
                break;
            }
        }
    }

    /**
     * Callback applied by forEachListener to each listener that is still reachable.
     */
    private interface ListenerAction {
        void invoke(RecordingListController.ViewListener listener);
    }

    /**
     * Static, and holds the controller only weakly, so a pending load does not keep the controller
     * alive.
     */
    private static class EntryLoader extends AsyncTask {
        /**
         * Recorded when the task is constructed; the three-second wait at the end of loading is
         * measured from this moment.
         */
        private final long startTime = System.currentTimeMillis();
        /**
         * Set on both completion and cancellation; isIdle and reload read it.
         */
        private boolean finished = false;
        private final WeakReference ownerRef;
        private final EntryProcessor processor;

        /**
         * Returns an empty array if the controller has been collected. The storage refresh and
         * legacy record migration run before the record map is read, so migrated rows are part of
         * the snapshot. Only direct children of the "All" location are listed. A
         * CreateFileException leaves whatever was gathered so far, which is empty if resolving the
         * location itself failed.
         */
        protected CallRecordingPlayer[] loadEntries(Void... ignored) {
            final RecordingListController controller = (RecordingListController)this.ownerRef.get();
            if (controller == null) {
                return new CallRecordingPlayer[0];
            } else {
                final Activity activity = controller.activity;
                Storage.refreshTarget(activity);
                RecordPropertiesStore.migrateLegacy(activity);
                Storage.clearCache();
                // One snapshot of every record keyed by path, so most entries need no separate
                // database query.
                final Map dbRecords = RecordPropertiesStore.getAllByPath(activity);
                CallRecordingPlayer.RecordingLoader provider = new CallRecordingPlayer.RecordingLoader() {
                    public void onLoadError() {
                        Toast.makeText(activity, StringIds.loading_failed, Toast.LENGTH_SHORT).show();
                    }

                    // Paths missing from the map snapshot fall back to findByPath, which creates
                    // the row unless another scan stored it meanwhile.
                    public CallRecord loadEntry(String path) {
                        CallRecord dbRecord = (CallRecord)dbRecords.get(path);
                        if (dbRecord == null) {
                            dbRecord = RecordPropertiesStore.findByPath(activity, path);
                        }

                        return dbRecord;
                    }
                };
                ArrayList result = new ArrayList();

                try {
                    StorageFile[] files = Storage.resolveFile(activity, "All").listFiles();
                    result.ensureCapacity(files.length);
                    StorageFile[] candidates = files;
                    int count = files.length;

                    for(int index = 0; index < count; ++index) {
                        StorageFile file = candidates[index];
                        // Checked for each file; after a cancel the partial list is still
                        // returned, but it goes to onCancelled and is discarded.
                        if (this.isCancelled()) {
                            break;
                        }

                        if (file != null) {
                            String name = file.getName();
                            // Skips null entries, files with no name, names starting with a dot,
                            // and anything that is not a regular file.
                            if (name != null && !name.startsWith(".") && file.isFile()) {
                                CallRecordingPlayer entry = new CallRecordingPlayer(activity, "All", file, provider);
                                result.add(entry);
                                // Each entry is queued at once, so refresh work overlaps the rest
                                // of the scan.
                                this.processor.enqueue(entry);
                            }
                        }
                    }
                } catch (Storage.CreateFileException ex) {
                }

                // Called after the try block, so it also runs when listing failed; the processor
                // then exits once its queue is empty.
                this.processor.requestStop();
                Collections.sort(result, new Comparator() {
                    public int compareByDate(CallRecordingPlayer a, CallRecordingPlayer b) {
                        // Negating compareTo sorts newest first. Example: if a's date is earlier
                        // than b's, compareTo returns a negative value, negation makes it
                        // positive, and a is placed after b.
                        return -a.getDate().compareTo(b.getDate());
                    }

                    public int compare(Object first, Object second) {
                        return this.compareByDate((CallRecordingPlayer) first, (CallRecordingPlayer) second);
                    }
                });
                // Export runs only when the preference is enabled, and it receives the list
                // already sorted.
                if (Preferences.getInstance(activity).shouldExportMetadata()) {
                    RecordingExporter.export(activity, result);
                }

                CallRecordingPlayer[] items = (CallRecordingPlayer[])result.toArray(new CallRecordingPlayer[result.size()]);

                // Give the background processor up to 3 seconds to finish before returning
                while(System.currentTimeMillis() - this.startTime < 3000L && this.processor.getStatus() == Status.RUNNING) {
                    // The loop also ends as soon as the processor leaves RUNNING, checking every
                    // 100 ms. Because startTime was taken at construction, scan time counts
                    // against the limit. Example: a 2.5 s scan leaves about 0.5 s of waiting.
                    AppUtils.sleep(100L);
                }

                return items;
            }
        }

        public boolean isFinished() {
            return this.finished;
        }

        /**
         * On cancel the result is dropped and only the finished flag is set, so items keeps its
         * previous array and isIdle stops waiting on this task.
         */
        protected void markFinished(CallRecordingPlayer[] items) {
            this.finished = true;
        }

        /**
         * Clears the preparing flag on the outgoing items, replaces items with the new array, and
         * starts a filter pass now that loading has finished.
         */
        protected void applyEntries(CallRecordingPlayer[] items) {
            this.finished = true;
            RecordingListController controller = (RecordingListController)this.ownerRef.get();
            if (controller != null) {
                CallRecordingPlayer[] oldItems;
                int count = (oldItems = controller.items).length;

                for(int index = 0; index < count; ++index) {
                    CallRecordingPlayer item = oldItems[index];
                    item.setPreparing(false);
                }

                controller.items = items;
                controller.reload();
            }
        }

        protected Object doInBackground(Object[] args) {
            return this.loadEntries((Void[])args);
        }

        protected void onCancelled(Object result) {
            this.markFinished((CallRecordingPlayer[])result);
        }

        protected void onPostExecute(Object result) {
            this.applyEntries((CallRecordingPlayer[])result);
        }

        /**
         * Runs when execution starts, which lets listeners show the busy state before any
         * background work begins.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            RecordingListController controller = (RecordingListController)this.ownerRef.get();
            if (controller != null) {
                controller.notifyLoadingChanged();
            }

        }

        private EntryLoader(RecordingListController controller, EntryProcessor preprocessor) {
            this.ownerRef = new WeakReference(controller);
            this.processor = preprocessor;
        }
    }

    /**
     * Refreshes queued entries one at a time on a background thread. The queue is kept newest
     * first, so the most recent recordings are refreshed first.
     */
    private static class EntryProcessor extends AsyncTask {
        /**
         * Guarded by this task's monitor through the synchronized takeNext and enqueue methods,
         * since the loader thread adds and this task removes.
         */
        private LinkedList pending = new LinkedList();
        private Comparator orderComparator = new Comparator() {
            public int compareByDate(CallRecordingPlayer a, CallRecordingPlayer b) {
                return -a.getDate().compareTo(b.getDate());
            }

            public int compare(Object first, Object second) {
                return this.compareByDate((CallRecordingPlayer) first, (CallRecordingPlayer) second);
            }
        };
        /**
         * Volatile because it is written on the loader's thread and read by this task's loop.
         */
        private volatile boolean stopRequested = false;

        private synchronized CallRecordingPlayer takeNext() {
            return this.pending.size() != 0 ? (CallRecordingPlayer)this.pending.removeFirst() : null;
        }

        /**
         * Runs until cancelled, or until the queue is empty after a stop has been requested. While
         * the queue is empty it checks again every 5 ms.
         */
        protected Void processQueue(Void... voids) {
            while(!this.isCancelled()) {
                CallRecordingPlayer item = this.takeNext();
                if (item != null) {
                    item.refresh();
                } else {
                    if (this.stopRequested) {
                        break;
                    }

                    AppUtils.sleep(5L);
                }
            }

            return null;
        }

        /**
         * Keeps pending sorted by the same newest-first order. A negative binarySearch result
         * encodes -(insertionPoint) - 1, so -3 becomes index 2. On an equal key the found index is
         * used, placing the new entry before the matching one.
         */
        public synchronized void enqueue(CallRecordingPlayer manager) {
            int insertIdx = Collections.binarySearch(this.pending, manager, this.orderComparator);
            if (insertIdx < 0) {
                insertIdx = -insertIdx - 1;
            }

            this.pending.add(insertIdx, manager);
        }

        public void requestStop() {
            this.stopRequested = true;
        }

        protected Object doInBackground(Object[] args) {
            return this.processQueue((Void[])args);
        }
    }

    /**
     * Copies the filter criteria when constructed, so later changes on the controller do not
     * affect a run already in progress. It holds the controller strongly, unlike EntryLoader.
     */
    private static class FilterTask extends AsyncTask {
        private final CallRecordingPlayer[] entries;
        private final String query;
        private final boolean exactMatch;
        private final StarFilter filter;
        private final Bundle bundle;
        /**
         * Entries rejected during filtering; applyResult clears their preparing flag.
         */
        private final List excludedEntries = new LinkedList();
        private final RecordingListController owner;
        private boolean done = false;
        /**
         * One callback per live listener at construction. Each callback's position in this list
         * matches the position of its result in FilterResult.callbackResults.
         */
        private final List callbacks = new LinkedList();

        /**
         * onLoadStart is called here, synchronously on the thread that creates the task, before
         * any background work.
         */
        public FilterTask(RecordingListController controller, CallRecordingPlayer[] paths, String search, boolean exact, StarFilter starFilter, Bundle args) {
            this.entries = paths;
            this.query = search;
            this.exactMatch = exact;
            this.filter = starFilter;
            this.bundle = args;
            this.owner = controller;
            controller.forEachListener(new ListenerAction() {
                public void invoke(ViewListener listener) {
                    FilterTask.this.callbacks.add(listener.createLoaderCallback());
                }
            });
            Iterator iterator = this.callbacks.iterator();

            while(iterator.hasNext()) {
                ViewListener.LoaderCallback callback = (ViewListener.LoaderCallback)iterator.next();
                callback.onLoadStart();
            }

        }

        /**
         * Refreshes leading entries, stopping early on cancel. Because the counter is checked
         * after each refresh, up to 51 entries are refreshed; with 100 entries, indices 0 through
         * 50 are refreshed.
         */
        private void prepareEntries(CallRecordingPlayer[] paths) {
            int i = 0;
            CallRecordingPlayer[] candidates = paths;
            int count = paths.length;

            for(int index = 0; index < count; ++index) {
                CallRecordingPlayer manager = candidates[index];
                manager.refresh();
                ++i;
                if (i > 50) {
                    break;
                }

                if (this.isCancelled()) {
                    break;
                }
            }

        }

        /**
         * With neither a query nor a star filter, every entry passes and excludedEntries stays
         * empty. Otherwise each entry is checked against both criteria. The matches are prepared
         * and then passed to each callback's load on this background thread.
         */
        protected FilterResult filterEntries(Void... ignored) {
            if (this.query != null || this.filter != StarFilter.None) {
                Pattern searchPattern;
                Pattern normalizedSearchPattern;
                if (this.query != null) {
                    if (this.exactMatch) {
                        // Exact mode anchors the pattern to the whole string, and quote makes
                        // every query character literal. The second pattern removes '+', '-',
                        // parentheses and spaces from the query first, so "+1 (555)" becomes
                        // "1555". Both patterns ignore case.
                        searchPattern = Pattern.compile("^" + Pattern.quote(this.query) + "$", Pattern.CASE_INSENSITIVE);
                        normalizedSearchPattern = Pattern.compile("^" + Pattern.quote(this.query.replaceAll("[+\\-() ]", "")) + "$", Pattern.CASE_INSENSITIVE);
                    } else {
                        searchPattern = Pattern.compile(Pattern.quote(this.query), Pattern.CASE_INSENSITIVE);
                        normalizedSearchPattern = Pattern.compile(Pattern.quote(this.query.replaceAll("[+\\-() ]", "")), Pattern.CASE_INSENSITIVE);
                    }
                } else {
                    searchPattern = null;
                    normalizedSearchPattern = null;
                }

                List result = new ArrayList();
                CallRecordingPlayer[] candidates = this.entries;
                int count = this.entries.length;

                for(int index = 0; index < count; ++index) {
                    CallRecordingPlayer entry = candidates[index];
                    if (this.isCancelled()) {
                        break;
                    }

                    boolean excluded = false;
                    if (this.filter != StarFilter.None) {
                        // Starred keeps only entries whose isStarred() is true, and Unstarred
                        // keeps only those where it is false.
                        if (this.filter == StarFilter.Starred && !entry.isStarred()) {
                            excluded = true;
                        }

                        if (this.filter == StarFilter.Unstarred && entry.isStarred()) {
                            excluded = true;
                        }
                    }

                    // The star check runs first; matchesQuery is never called for an entry the
                    // star filter has already excluded, nor when there is no query.
                    if (excluded || searchPattern != null && !entry.matchesQuery(searchPattern, normalizedSearchPattern)) {
                        this.excludedEntries.add(entry);
                    } else {
                        result.add(entry);
                    }
                }

                CallRecordingPlayer[] filteredArray = (CallRecordingPlayer[])result.toArray(new CallRecordingPlayer[result.size()]);
                // Only the matched entries are prepared, at most the first 51 of them.
                this.prepareEntries(filteredArray);
                FilterResult filterResult = new FilterResult(filteredArray);
                Iterator iterator = this.callbacks.iterator();

                while(iterator.hasNext()) {
                    ViewListener.LoaderCallback callback = (ViewListener.LoaderCallback)iterator.next();
                    // Results are added in callback order so that applyResult can pair them by
                    // position.
                    Object callbackResult = callback.load(filteredArray, this.bundle);
                    filterResult.callbackResults.add(callbackResult);
                }

                return filterResult;
            } else {
                this.prepareEntries(this.entries);
                FilterResult filterResult = new FilterResult(this.entries);
                Iterator iterator = this.callbacks.iterator();

                while(iterator.hasNext()) {
                    ViewListener.LoaderCallback callback = (ViewListener.LoaderCallback)iterator.next();
                    Object callbackResult = callback.load(this.entries, this.bundle);
                    filterResult.callbackResults.add(callbackResult);
                }

                return filterResult;
            }
        }

        public boolean isDone() {
            return this.done;
        }

        /**
         * Runs on the main thread. done is set before any notification so that isIdle reports
         * idle. Every onLoadResult is delivered before any onLoadEnd, and the controller's
         * notifications come last.
         */
        protected void applyResult(FilterResult results) {
            super.onPostExecute(results);
            Iterator excludedIterator = this.excludedEntries.iterator();

            while(excludedIterator.hasNext()) {
                CallRecordingPlayer manager = (CallRecordingPlayer)excludedIterator.next();
                manager.setPreparing(false);
            }

            this.done = true;
            // Published only here, so a cancelled filter leaves the previous matches in place.
            this.owner.matchedItems = results.entries;
            int i = 0;

            ViewListener.LoaderCallback callback;
            Iterator iterator;
            for(iterator = this.callbacks.iterator(); iterator.hasNext(); ++i) {
                callback = (ViewListener.LoaderCallback)iterator.next();
                Object callbackResult = results.callbackResults.get(i);
                callback.onLoadResult(callbackResult);
            }

            iterator = this.callbacks.iterator();

            while(iterator.hasNext()) {
                callback = (ViewListener.LoaderCallback)iterator.next();
                callback.onLoadEnd();
            }

            this.owner.notifyActionsChanged();
            this.owner.notifyLoadingChanged();
        }

        protected Object doInBackground(Object[] args) {
            return this.filterEntries((Void[])args);
        }

        /**
         * Only the done flag is set: callbacks get neither onLoadResult nor onLoadEnd, and
         * matchedItems is not changed.
         */
        protected void onCancelled() {
            super.onCancelled();
            this.done = true;
        }

        protected void onPostExecute(Object result) {
            this.applyResult((FilterResult)result);
        }
    }

    /**
     * Pairs the filtered array with the per-callback load results, which are stored in callback
     * order.
     */
    private static class FilterResult {
        final List callbackResults = new LinkedList();
        final CallRecordingPlayer[] entries;

        public FilterResult(CallRecordingPlayer[] entries) {
            this.entries = entries;
        }
    }

    public static enum StarFilter {
        None,
        Starred,
        Unstarred
    }

    /**
     * createLoaderCallback is called once for every FilterTask that is constructed while the
     * listener is still reachable.
     */
    public interface ViewListener {
        RecordingListController.ViewListener.LoaderCallback createLoaderCallback();

        void onLoadingChanged(boolean loading);

        void onActionsChanged(boolean isFiltered, boolean listEmpty);

        /**
         * For each FilterTask: onLoadStart is called when the task is constructed, load runs on
         * the background thread, and after completion onLoadResult and then onLoadEnd are called
         * on the main thread. A cancelled task makes only the onLoadStart call.
         */
        public interface LoaderCallback {
            Object load(CallRecordingPlayer[] items, Bundle params);

            void onLoadStart();

            void onLoadResult(Object data);

            void onLoadEnd();
        }
    }
}
