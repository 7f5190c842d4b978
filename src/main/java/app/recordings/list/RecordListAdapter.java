/*
 * Adapter that feeds a list view with call recordings, either as a flat sorted list or, in
 * date-time mode, as a list broken by header rows. The controller drives loading through the
 * ItemLoader it gets from createLoaderCallback: load sorts and groups the records, onLoadResult
 * stores them in items, and onLoadEnd tells the view to redraw. Sort mode and direction travel in
 * a Bundle that createArguments builds and getMode and getDirection read back with range checks.
 * Row menu actions go back to the controller, except blocking, which writes to the system block
 * list.
 */
package app.recordings.list;

import android.app.Activity;
import android.content.Context;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evrevia.acr.ui.components.DateHeaderCell;
import com.evrevia.acr.ui.components.RecordCell;
import com.evrevia.acr.ui.components.TimedInvalidateView;

import app.devices.StringIds;
import app.helpers.AppUtils;
import app.helpers.ArrayUtils;
import app.helpers.PlayerContract;

import playback.CallRecordingPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The controller calls back into this class through ViewListener for the loader callback and for
 * changes to the action and loading state.
 */
public class RecordListAdapter extends BaseAdapter implements RecordingListController.ViewListener {

    /**
     * Renaming, deleting, sharing, reloading and selection mode all go through this controller;
     * the adapter keeps no copy of its data beyond items.
     */
    private final RecordingListController repository;
    private final Activity activity;
    private final RecordMenuHandler menuHandler;

    /**
     * May be null until setListener is called, so every forwarding call checks it first.
     */
    private RecordListAdapter.Listener listener;

    //#region View type IDs
    final int TYPE_NONE = -1;
    /**
     * getViewTypeCount reports TYPE_COUNT, so the real types must stay in the range 0 to
     * TYPE_COUNT - 1; TYPE_NONE lies outside that range.
     */
    final int TYPE_HEADER = 0;
    final int TYPE_RECORD = 1;
    final int TYPE_COUNT = 2;

    public RecordListAdapter(RecordingListController repository, Activity activity) {
        this.repository = repository;
        this.activity = activity;

        // One handler serves every record cell and receives the record that the menu or avatar
        // belongs to.
        menuHandler = new RecordMenuHandler(activity) {
            @Override
            void assignContact(CallRecordingPlayer rec) {
                // The boolean tells promptRename whether to assign a contact (true) or to edit the
                // record (false, below).
                RecordListAdapter.this.repository.promptRename(rec, true);
            }

            @Override
            void editRecord(CallRecordingPlayer rec) {
                RecordListAdapter.this.repository.promptRename(rec, false);
            }

            @Override
            void selectRecord(CallRecordingPlayer rec) {
                // The index is the position in items, which in date-time mode also counts header
                // rows.
                if (listener != null) listener.onRecordSelected(rec, ArrayUtils.indexOf(items, rec));
            }

            @Override
            public void onAvatarClicked(CallRecordingPlayer rec) {
                if (listener != null) listener.onRecordSelected(rec, ArrayUtils.indexOf(items, rec));
            }

            @Override
            void setBlocked(CallRecordingPlayer rec, boolean blocked) {
                // The contact's number when known, else the callee as recorded.
                String number = TextUtils.isEmpty(rec.getNumber()) ? rec.getCallee() : rec.getNumber();
                // The same number is used to block and to unblock, so both calls act on the same
                // entry.
                try {
                    if (blocked) {
                        ContentValues values = new ContentValues();
                        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
                        activity.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
                    } else {
                        BlockedNumberContract.unblock(activity, number);
                    }
                } catch (RuntimeException e) {
                    // Only the default phone or carrier app may change the system block list.
                    Toast.makeText(activity, StringIds.blocking_not_allowed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            void deleteRecord(CallRecordingPlayer callRecordingPlayer) {
                // Wraps the one record in an array to reuse the bulk delete path, with no
                // completion callback.
                RecordListAdapter.this.deleteRecords(new CallRecordingPlayer[] { callRecordingPlayer }, null);
            }
        };
    }

    //#region General properties
    private PlayerContract[] items = new PlayerContract[0];
    //#endregion


    //#region View type properties
    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and records share one array, so the row type is chosen by the class of the
        // element.
        PlayerContract obj = items[position];

        if (obj instanceof DateHeaderItem) { return TYPE_HEADER; }
        else if (obj instanceof CallRecordingPlayer) { return TYPE_RECORD; }
        else return TYPE_NONE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only record rows can be clicked; header and placeholder rows cannot.
        return getItemViewType(position) == TYPE_RECORD;
    }
    //#endregion

    //#region Data functions
    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int i) {
        // Records and headers each supply their own id through PlayerContract.
        return items[i].getId();

    }
    //#endregion

    //#region Main view function
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Get view type and item
        int type = getItemViewType(position);
        // The view type and the item are read from the same position, so the instanceof checks
        // below only guard against a mismatch.
        PlayerContract item = items[position];

        //Create or reuse existing view & populate it with item ----------------
        switch (type) {
            case TYPE_NONE: break;
            case TYPE_HEADER:
                DateHeaderCell header;
                // A recycled view is reused only if it has the right cell class; otherwise a new
                // one is created.
                if (convertView instanceof DateHeaderCell)
                    header = (DateHeaderCell)convertView;
                else
                    header = DateHeaderCell.create(activity);

                if (item instanceof DateHeaderItem) {
                    header.setDate(((DateHeaderItem) item).date);
                    return header;
                }
                break;
            case TYPE_RECORD:
                RecordCell cell;
                if (convertView instanceof RecordCell)
                    cell = (RecordCell)convertView;
                else
                    cell = RecordCell.create(activity, menuHandler);

                if (item instanceof CallRecordingPlayer) {
                    // The last flag is true in every mode except date-time, which is the only mode
                    // whose rows sit under date headers.
                    cell.bind((CallRecordingPlayer) item, repository.getPanelControls(), repository.getInvalidateView(), repository.getAvatarLoader(), getMode(repository.getFilterState()) != MODE_DATETIME);
                    return cell;
                }
                break;
        }

        // Reached for TYPE_NONE or a type and item mismatch; an empty view is returned so the list
        // always gets a non-null view.
        if (convertView instanceof PlaceholderView) return convertView;
        else return new PlaceholderView(activity);

    }

    @Override
    public void onActionsChanged(boolean isFiltered, boolean listEmpty) {
        if (listener != null) listener.onActionsChanged(isFiltered, listEmpty);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (listener != null) listener.onLoadingChanged(loading);
    }
    //#endregion

    //#region Repository callbacks
    @Override
    public LoaderCallback createLoaderCallback() {
        // Each call returns a new loader, which writes into this adapter's items.
        return new ItemLoader();
    }

    public void deleteRecords(CallRecordingPlayer[] items, AppUtils.ActionCallback callback) {
        repository.deleteEntries(items, callback);
    }

    private class ItemLoader implements LoaderCallback {

        @Override
        public void onLoadStart() { }

        @Override
        public void onLoadEnd() {
            // Called after onLoadResult has replaced items, so the redraw sees the new rows.
            RecordListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onLoadResult(Object o) {
            // In the modes without date grouping load returns a CallRecordingPlayer[];
            // this cast still works because Java arrays are covariant and every element is a
            // PlayerContract.
            items = (PlayerContract[]) o;
        }

        @Override
        public Object load(CallRecordingPlayer[] items, Bundle arguments) {
            // Both are read from the filter Bundle and fall back to defaults when the Bundle is
            // missing or out of range.
            int mode = getMode(arguments);
            final int dir = getDirection(arguments);
            // Stays the unsorted input when no comparator is chosen.
            CallRecordingPlayer[] array = items;
            Comparator<CallRecordingPlayer> comparer = null;

            switch (mode) {
                case MODE_CALLTYPE:
                    comparer = new Comparator<CallRecordingPlayer>() {
                        @Override
                        public int compare(CallRecordingPlayer o1, CallRecordingPlayer o2) {
                            // Multiplying by dir reverses the order for descending; with dir = -1,
                            // a comparison result of 1 becomes -1.
                            int result = o1.getCallType().compareTo(o2.getCallType()) * dir;
                            // Ties on the main key are broken newest first, whatever the
                            // direction.
                            return result != 0 ? result : -o1.getDate().compareTo(o2.getDate());
                        }
                    };
                    break;

                case MODE_ALPHABETICAL:
                    comparer = new Comparator<CallRecordingPlayer>() {
                        @Override
                        public int compare(CallRecordingPlayer o1, CallRecordingPlayer o2) {
                            int result = o1.getDisplayName().compareTo(o2.getDisplayName()) * dir;
                            return result != 0 ? result : -o1.getDate().compareTo(o2.getDate());
                        }
                    };
                    break;

                case MODE_SCSOURCE:
                    comparer = new Comparator<CallRecordingPlayer>() {
                        @Override
                        public int compare(CallRecordingPlayer o1, CallRecordingPlayer o2) {
                            int result = o1.getSourceType().compareTo(o2.getSourceType()) * dir;
                            return result != 0 ? result : -o1.getDate().compareTo(o2.getDate());
                        }
                    };
                    break;

                case MODE_FILESIZE:
                    comparer = new Comparator<CallRecordingPlayer>() {
                        @Override
                        public int compare(CallRecordingPlayer o1, CallRecordingPlayer o2) {
                            // Example: sizes 10 and 20 give Long.compare = -1; with dir = -1 the
                            // result is 1, so the 20-byte record comes first.
                            int result = Long.compare(o1.getFileSize(), o2.getFileSize()) * dir;
                            return result != 0 ? result : -o1.getDate().compareTo(o2.getDate());
                        }
                    };
                    break;

                case MODE_DATETIME:
                    // A descending date order keeps the input order as given, with no sort.
                    if (dir == DIRECTION_DESC) break; //No additional sorting necessary
                    comparer = new Comparator<CallRecordingPlayer>() {
                        @Override
                        public int compare(CallRecordingPlayer o1, CallRecordingPlayer o2) {
                            // Ascending only: oldest first, with no tie-break.
                            return o1.getDate().compareTo(o2.getDate());
                        }
                    };
                    break;
            }

            if (comparer != null) {
                // The records are copied into a new ArrayList, so sorting does not reorder the
                // caller's array.
                List<CallRecordingPlayer> sorted = new ArrayList<>(Arrays.asList(items));
                Collections.sort(sorted, comparer);
                array = sorted.toArray(new CallRecordingPlayer[0]);
            }

            // Modes other than date-time return the flat record array with no headers.
            if (mode != MODE_DATETIME) {
                //return CallRecordingPlayer[]
                return array;
            }

            ArrayList<PlayerContract> targetArray = new ArrayList<>();
            // Room for the headers that will be added; 100 records reserve 120 slots.
            targetArray.ensureCapacity((int) (array.length * 1.2));

            DateHeaderItem lastHeader = null;
            for( CallRecordingPlayer record : array) {
                Calendar recordDate = record.getCalendar();

                //Calendar examining for group change or new group creation
                if (lastHeader == null || !lastHeader.date.equals(recordDate)) {
                    lastHeader = new DateHeaderItem(recordDate);

                    targetArray.add(lastHeader);
                    targetArray.add(record);
                }
                else targetArray.add(record);
            }

            // In this mode the result is a PlayerContract[] that mixes headers and records.
            return targetArray.toArray(new PlayerContract[0]);
        }
    }
    //#endregion

    //#region Static calls for filter options handling
    public static final int DIRECTION_NONE = -1;
    public static final int DIRECTION_ASC = 1;
    public static final int DIRECTION_DESC = -1;
    public static int getDirection(Bundle argBundle) {
        // A missing Bundle means no direction was given.
        if (argBundle == null) return DIRECTION_NONE;

        int value = argBundle.getInt("dir", DIRECTION_NONE);
        // Any stored value other than the two known constants is replaced with DIRECTION_NONE.
        if (value != DIRECTION_ASC && value != DIRECTION_DESC) value = DIRECTION_NONE;

        return value;
    }

    public static final int MODE_DATETIME = 0;
    public static final int MODE_FILESIZE = 1;
    public static final int MODE_ALPHABETICAL = 2;
    public static final int MODE_CALLTYPE = 3;
    public static final int MODE_SCSOURCE = 4;
    private static final int MODES_MAX_VALID = 5;
    public static int getMode(Bundle argBundle) {
        if (argBundle == null) return MODE_DATETIME;

        int value = argBundle.getInt("mode", MODE_DATETIME);
        // Out-of-range values fall back to date-time; for example, a stored 7 gives MODE_DATETIME.
        if (value < 0 || value >= MODES_MAX_VALID) value = MODE_DATETIME;

        return value;
    }

    /**
     * The keys "mode" and "dir" must match the ones read by getMode and getDirection.
     */
    public static Bundle createArguments(int mode, int dir) {
        Bundle innerArgs = new Bundle();
        innerArgs.putInt("mode", mode);
        innerArgs.putInt("dir", dir);
        return innerArgs;
    }
    //#endregion

    //#region Update hooks
    public TimedInvalidateView getInvalidateView() {
        // Cells get the same view from repository.getInvalidateView() in getView.
        return repository.getInvalidateView();
    }

    public static class DateHeaderItem implements PlayerContract {

        final Calendar date;
        final long id;

        DateHeaderItem(Calendar date) {
            // The shift moves the time in milliseconds into the upper 32 bits, and the mask keeps
            // the hash code to its low 32 bits before the OR.
            this.date = date;
            // Date in the upper bits, combined with the object's hash code
            this.id = (date.getTimeInMillis() << 32) | (this.hashCode() & 0xFFFFFFFFL);
        }

        @Override
        public long getId() {
            return id;
        }
    }

    public void setListener(Listener value) {
        listener = value;
        // Reloads after setting the listener so that the new listener receives the loading and
        // action callbacks for the fresh data.
        repository.reload();
    }

    public void setMultiSelect(boolean val) {
        // Passes multi-select mode on to the controller; the adapter keeps no selection state of
        // its own.
        repository.setSelectionMode(val);
    }

    public void shareRecords(CallRecordingPlayer[] records) {
        // Sharing, like deletion, is handled entirely by the controller.
        repository.shareEntries(records);
    }
    //#endregion

    private static class PlaceholderView extends View {
        public PlaceholderView(Context context) {
            super(context);
        }
    }

    /**
     * Implemented by the screen that hosts the list; receives the state changes forwarded from the
     * controller and record selections from the menu handler.
     */
    public interface Listener {
        void onActionsChanged(boolean isFiltered, boolean listEmpty);
        void onLoadingChanged(boolean loading);
        void onRecordSelected(CallRecordingPlayer rec, int index);
    }

}
