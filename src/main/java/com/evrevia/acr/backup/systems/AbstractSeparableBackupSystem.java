/*
 * Adds two per-service options to the shared backup system, only-starred and separate-by-date,
 * along with the manual backup and restore tasks. The options are stored as booleans under keys
 * that each subclass supplies. Before a start with an activity, an options dialog seeded from the
 * stored values must be confirmed, and OK writes both values through updateOption before the base
 * start runs. runManualTask queues a backup or restore for the current account. The backup task
 * gathers local files with scanFiles, hands their count to runAction and serves them one at a
 * time. shouldUpload combines the stored starred flag with remote existence and the manual flag.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import app.misc.BackupRefresher;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;

import androidx.appcompat.app.AlertDialog;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class that extends BackupSystem and adds date-separation abilities.
 */
public abstract class AbstractSeparableBackupSystem extends BackupSystem {
    /**
     * Each subclass returns the preference key for one option, and the same key is used for
     * reading and writing, so it must stay the same for a stored value to be found again.
     */
    protected abstract String getSeparateKey();
    protected abstract String getOnlyStarredKey();

    protected AbstractSeparableBackupSystem(Context _ctx, PrefStore _customDb, BackupCallbacks _callbacks) {
        super(_ctx, _customDb, _callbacks);
    }

    /**
     * Only these two subclasses show the separate-by-date checkbox and list that option in
     * getOptionLabels. Every other subclass offers only the starred option.
     */
    private boolean hasSeparateOption() {
        return (this instanceof GoogleDriveBackupSystem) || (this instanceof OneDriveBackupSystem);
    }

    private void saveSeparateByDate(boolean _val) {
        String key = getSeparateKey();
        getDatabase().putBoolean(key, _val);
    }

    private void saveOnlyStarred(boolean _val) {
        String key = getOnlyStarredKey();
        getDatabase().putBoolean(key, _val);
    }

    /**
     * Request 0 reports the flag read by getOnlyStarred, which is the only-starred key. Request 1
     * reports the separate-by-date flag. Any other id gives false.
     */
    @Override
    public boolean isOptionSet(int _id) {
        switch (_id) {
            case 0:
                return getOnlyStarred();
            case 1:
                return getSeparateByDate();
        }
        return false;
    }

    @Override
    protected void start(final Activity _activity) {
        // proceed wraps the base start so the dialog's OK handler and the no-activity path end in
        // the same call.
        final Runnable proceed = new Runnable() {
            @Override
            public void run() {
                AbstractSeparableBackupSystem.super.start(_activity);
            }
        };

        // With no activity, as in DropboxBackupSystem's constructor calling connect(null), no
        // dialog can be shown, so the start runs at once with the stored options.
        if (_activity != null) {
            View v = LayoutInflater.from(_activity).inflate(MipmapIds.backupOptionsDialog, null);
            final CheckBox starredCheck = v.findViewById(IdIds.onlyStarred);
            final CheckBox separateCheck = v.findViewById(IdIds.separateByDate);
            // The boxes show the stored options, so OK keeps what the user chose before.
            starredCheck.setChecked(getOnlyStarred());
            separateCheck.setChecked(getSeparateByDate());
            // For a subclass without the separate option the box is hidden, yet OK still writes
            // its value back, which is the stored one because the user cannot change it.
            separateCheck.setVisibility(hasSeparateOption() ? View.VISIBLE : View.GONE);

            // The dialog cannot be cancelled and has no negative button, so the base start runs
            // only after OK.
            new AlertDialog.Builder(_activity)
                    .setTitle(StringIds.backupOptionsTitle)
                    .setView(v)
                    .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface _dialog, int _which) {
                            // Both options are saved before proceed.run, so the backup that starts
                            // reads the values just chosen.
                            updateOption(0, starredCheck.isChecked());
                            updateOption(1, separateCheck.isChecked());
                            proceed.run();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            proceed.run();
        }
    }

    protected boolean getSeparateByDate() {
        String key = getSeparateKey();
        return getDatabase().getBoolean(key, false);
    }

    @Override
    public void runManualTask(int _option) {
        // Option 0 queues a manual backup and option 1 a manual restore; any other value does
        // nothing. With a null account key nothing is queued, and cancelAll is not called either.
        if (_option == 0) {
            String key = getAccountKey();
            if (key != null) {
                taskQueue.cancelAll();
                taskQueue.enqueue(new ManualBackupTask(this, key));
            }
        }

        if (_option == 1) {
            String key = getAccountKey();
            if (key != null) {
                taskQueue.cancelAll();
                taskQueue.enqueue(new ManualRestoreTask(this, key));
            }
        }
    }

    /**
     * Id 0 saves only-starred and id 1 saves separate-by-date. An unknown id saves nothing but is
     * still passed to notifyOptionChanged.
     */
    @Override
    public void updateOption(int _id, boolean _val) {
        switch (_id) {
            case 1:
                saveSeparateByDate(_val);
                break;
            case 0:
                saveOnlyStarred(_val);
                break;
        }
        // Runs after the save, so a listener that reads the option back sees the new value.
        notifyOptionChanged(_id, _val);
    }

    @Override
    public String[] getActionLabels() {
        // Always two labels, storage first and network second.
        return new String[]{getContext().getString(StringIds.permissionStorage), getContext().getString(StringIds.permissionNetwork)};
    }

    @Override
    public boolean isAutoBackupSupported() {
        return true;
    }

    @Override
    public boolean isBackupSupported() {
        return true;
    }

    /**
     * Reads the only-starred key. shouldUpload relies on it as the starred
     * filter.
     */
    @Override
    protected boolean getOnlyStarred() {
        String key = getOnlyStarredKey();
        return getDatabase().getBoolean(key, false);
    }

    @Override
    public String[] getOptionLabels() {
        if (hasSeparateOption()) {
            return new String[]{getContext().getString(StringIds.optionOnlyStarred), getContext().getString(StringIds.optionSeparateByDate)};
        } else {
            return new String[]{getContext().getString(StringIds.optionOnlyStarred)};
        }
    }

    /**
     * With only-starred on, an unstarred entry is never uploaded, and a starred one uploads when
     * it is missing remotely or the run is manual. With it off, an entry uploads in a manual
     * run, or when it is missing remotely and the action is not an update.
     */
    protected boolean shouldUpload(boolean _remoteExists, CallRecord _localEntry, boolean _manual, JSONObject _action) {
        // Example: with only-starred on, a starred entry that already exists remotely gives false
        // in an automatic run and true in a manual run. With it off, a manual run uploads even an
        // existing entry.
        boolean onlyStarred = getOnlyStarred();
        if (onlyStarred) {
            if (_localEntry.isStarred()) {
                return !_remoteExists || _manual;
            }
        } else {
            return (!_remoteExists && !isOp(_action)) || _manual;
        }
        // Reached only when only-starred is on and the entry is not starred.
        return false;
    }

    protected abstract static class DateFormatter {
        /**
         * SimpleDateFormat keeps mutable state, so the shared instance is used only inside the
         * lock below. Locale.ROOT keeps the year-month-day output independent of the device
         * locale.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

        static String format(Date _date) {
            synchronized (dateFormat) {
                return dateFormat.format(_date);
            }
        }
    }

    protected abstract class BackupTask extends EntryBackupTask {
        /**
         * Local file keys found by prepareBackup. The head is the next entry to process, and
         * removeEntry takes items off by key.
         */
        private List<String> items = new LinkedList<>();

        public BackupTask(String _key) {
            super(_key);
        }

        @Override
        protected BackupState getTaskState() {
            return BackupState.ManualBackingUp;
        }

        @Override
        protected boolean isNotificationOngoing() {
            return true;
        }

        @Override
        protected void finalizeResult(Object _result) {
            onFinalize(_result);
        }

        @Override
        protected boolean isManual() {
            return true;
        }

        @Override
        protected Map.Entry nextEntry() {
            // An empty list ends the run. The head item is returned again and again until
            // removeEntry drops it.
            if (items.isEmpty()) {
                return null;
            }
            return createEntry(items.get(0), null);
        }

        @Override
        protected Object prepareBackup() throws BackupSystemException {
            // scanFiles fills items for the task key and stops early when the task is asked to
            // stop.
            scanFiles(getTaskKey(), new FileCallback() {
                @Override
                public boolean isCancelled() {
                    return BackupTask.this.shouldStop();
                }

                @Override
                public void onFile(String _item) {
                    items.add(_item);
                }
            });
            // runAction gets the full count, which a subclass can use to pick its approach;
            // DropboxBackupSystem maps its remote folder when the count is above 50.
            return runAction(null, true, entryTotal());
        }

        @Override
        protected int entryTotal() {
            return items.size();
        }

        @Override
        protected void removeEntry(String _key) {
            items.remove(_key);
        }

        @Override
        protected void onProgressUpdate(Integer... _values) {
            super.onProgressUpdate(_values);
            // Only the first value is reported, so callers must pass at least one.
            notifyProgress(getTaskState(), _values[0]);
        }
    }

    abstract class RestoreTask extends BaseBackupTask {
        public RestoreTask(String _key) {
            super(_key);
        }

        @Override
        protected Object doInBackground(Object[] _params) {
            // The returned string is the error message, or null on success.
            return runRestore((Void[]) _params);
        }

        @Override
        protected BackupState getTaskState() {
            return BackupState.ManualRestoring;
        }

        @Override
        protected int getIconRes() {
            return DrawableIds.restoreIcon;
        }

        @Override
        protected int getMessageRes() {
            return StringIds.restoringMessage;
        }

        @Override
        protected void finishTask(String _error) {
            super.finishTask(_error);
            // Runs after the base finish on success and failure alike, so the recording list
            // reflects whatever was restored.
            BackupRefresher.refresh(getContext());
        }

        @Override
        protected boolean isNotificationOngoing() {
            return true;
        }

        @Override
        protected boolean usesWifiLock() {
            return true;
        }

        protected String runRestore(Void... _params) {
            try {
                // 0 is published before restoreAll so progress is shown from the start.
                publishProgress(0);
                restoreAll(new ProgressCallback() {
                    @Override
                    public boolean isCancelled() {
                        return RestoreTask.this.shouldStop();
                    }

                    @Override
                    public void onProgress(int _attempted) {
                        publishProgress(_attempted);
                    }
                });
            } catch (Exception e) {
                // Any failure ends the restore, and its message becomes the task's error string.
                return e.getMessage();
            }
            return null;
        }

        protected void publishRestoreProgress(Integer... _values) {
            // Goes to the base progress handler and then notifies listeners with the restoring
            // state.
            super.onProgressUpdate(_values);
            notifyProgress(getTaskState(), _values[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... _values) {
            publishRestoreProgress(_values);
        }
    }
}
