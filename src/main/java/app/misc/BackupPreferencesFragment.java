/*
 * Shows the backup settings screen. It inflates the preference resource, adds one
 * BackupSystemPreference for each cloud provider that BackupService reports, and wires
 * confirmation dialogs, a folder-migration button and summaries for the storage path and total
 * size. onCreate starts and binds BackupService. Once it connects, the service is handed to every
 * backup preference, and it also receives activity resumes and activity results. onStart and
 * onStop switch listening on and off for the backup preferences. A BackupRefresher callback,
 * started in onCreate and stopped in onDestroy, recomputes the path and size summaries.
 */
package app.misc;

import app.devices.PluralIds;
import app.devices.StringIds;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import app.helpers.AppUtils;
import app.helpers.FileNames;
import callbacks.ResultCallback;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.backup.systems.BackupSystem;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.uafs.StorageFolderPicker;
import com.evrevia.acr.ui.preferences.BackupSystemPreference;
import com.evrevia.acr.ui.preferences.ButtonPreference;

import java.util.ArrayList;
import java.util.List;

public class BackupPreferencesFragment extends BasePrefsFragment implements ActivityResultHandler {
    /**
     * Null until the connection delivers the binder, and again after a disconnect; each use below
     * checks for null first.
     */
    private BackupService backupService;
    /**
     * Filled in provider order by initPreferences. It is also returned as the dependent
     * preferences and walked on connect, start and stop.
     */
    private List<BackupSystemPreference> backupPreferences = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    private Handler handler = new Handler();
    private BackupRefresher.Callback storageObserver;
    /**
     * True between onStart and onStop, so preferences added while started begin listening at once.
     */
    private boolean visible = false;
    /**
     * Static, so it outlives this fragment instance. Its own callback clears it, and
     * handleActivityResult consults it while it is set.
     */
    private static StorageFolderPicker migrationTask;

    private PreferenceCategory getBackupCategory() {
        return (PreferenceCategory) findPreference("backup");
    }

    private void initPreferences() {
        addPreferencesFromResource(PluralIds.backup_preferences);

        // Migration needs a document tree picker on older Android versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // On Q and older, the migrate entry is hidden when no activity can handle a document
            // tree request; on newer versions it always stays.
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            if (!AppUtils.isIntentResolvable(getContext(), intent)) {
                hidePreference("migrateData");
            }
        }

        PreferenceGroup backupCategory = getBackupCategory();
        if (backupCategory != null) {
            int backupIndex = 0;
            // backupIndex counts providers in the order getSystemTypes returns them and becomes
            // each preference's index and order, so the list keeps that order. Providers without a
            // case here keep the generic title.
            for (BackupSystem.CloudProvider type : BackupService.getSystemTypes()) {
                int titleId = StringIds.backup_system_other;
                switch (type) {
                    case GoogleDrive:
                        titleId = StringIds.backup_system_google_drive;
                        break;

                    case Dropbox:
                        titleId = StringIds.backup_system_dropbox;
                        break;

                    case OneDrivePersonal:
                        titleId = StringIds.backup_system_onedrive;
                        break;

                    case FTP:
                        titleId = StringIds.backup_system_ftp;
                        break;

                    case Mail:
                        titleId = StringIds.backup_system_mail;
                        break;

                    default:
                        break;
                }

                BackupSystemPreference backupPref = new BackupSystemPreference(getPreferenceManager().getContext(),
                        getActivity(),
                        backupIndex,
                        titleId);
                backupPref.setOrder(backupIndex);
                backupPref.setIconSpaceReserved(false);
                backupPreferences.add(backupPref);
                backupCategory.addPreference(backupPref);

                // If the fragment is already started, the onStart loop has passed, so the new
                // preference starts listening here instead.
                if (visible) {
                    backupPref.setListening(true);
                }

                backupIndex++;
            }
        }

        Preference cellularPref = findPreference("enableCellularAutoBackup");
        cellularPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Switching on is rejected for now by returning false, and the box is checked only
                // from the dialog's confirm button; switching off passes through unchanged.
                if (newValue instanceof Boolean && ((Boolean) newValue).booleanValue()) {
                    new androidx.appcompat.app.AlertDialog.Builder(getContext())
                            .setMessage(StringIds.cellular_backup_warning)
                            .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (cellularPref instanceof TwoStatePreference) {
                                        ((TwoStatePreference) cellularPref).setChecked(true);
                                    }
                                    // After confirmation, auto backup is started on a later
                                    // handler turn instead of inside the dialog click callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            BackupService.tryStartAutoBackup(getActivity());
                                        }
                                    });

                                }
                            }).setNegativeButton(StringIds.cancel, null).show();
                    return false;
                }
                return true;
            }
        });

        Preference removePref = findPreference("removeLocalAfterBackup");
        removePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same confirm-first pattern as the cellular option, but confirming starts
                // nothing.
                if (newValue instanceof Boolean && ((Boolean) newValue).booleanValue()) {
                    new androidx.appcompat.app.AlertDialog.Builder(getContext())
                            .setMessage(StringIds.remove_local_warning)
                            .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (removePref instanceof TwoStatePreference) {
                                        ((TwoStatePreference) removePref).setChecked(true);
                                    }
                                }
                            }).setNegativeButton(StringIds.cancel, null).show();
                    return false;
                }
                return true;
            }
        });

        Preference migratePref = findPreference("migrateData");
        if (migratePref instanceof ButtonPreference) {
            ((ButtonPreference) migratePref).setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new picker replaces any earlier one, and its callback clears the static
                    // reference whatever the result is.
                    migrationTask = new StorageFolderPicker(getActivity());
                    migrationTask.setCallback(new ResultCallback() {
                        @Override
                        public void accept(Object succeeded) {
                            migrationTask = null;
                        }
                    });

                    // The picker's result comes back through handleActivityResult, which forwards
                    // it while migrationTask is set.
                    migrationTask.pickFolder(getActivity(), false);
                }
            });
        }

        Preference cleanupDaysPref = findPreference("autoCleanupTimeOut");
        cleanupDaysPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PrefStore store = new PrefStore(getContext());

                // The flag is written before the dialog is posted, so once it is stored, later
                // clicks skip the warning.
                if (!store.getBoolean("autoCleanupBackupWarned", false)) {
                    store.putBoolean("autoCleanupBackupWarned", true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new androidx.appcompat.app.AlertDialog.Builder(getContext()).setMessage(StringIds.auto_cleanup_warning).setPositiveButton(StringIds.ok, null).show();
                        }
                    }, 100);
                }

                // Returning false leaves the preference's normal click handling in place; the
                // warning is a separate dialog posted 100 ms later.
                return false;
            }
        });

        // Summaries are filled once here and again on each storage refresh.
        updateCurrentPath();
        updateTotalSize();
    }

    private void hidePreference(String key) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setVisible(false);
        }
    }

    private void updateCurrentPath() {
        Preference currentPathPref = findPreference("currentPath");
        Storage.StorageLocation current = Storage.probeLocation(getContext());
        // The format depends on whether the location is writable, and an empty path is shown as
        // the default-path text.
        currentPathPref.setSummary(getString(current.writable ? StringIds.current_path_writable : StringIds.current_path_read_only,
                current.path.isEmpty() ? getString(StringIds.default_path) : current.path));
    }

    private void updateTotalSize() {
        final Preference totalSizePref = findPreference("totalSize");
        // The placeholder stays until the first progress report, and each report replaces it with
        // the size counted so far.
        totalSizePref.setSummary(StringIds.calculating_size);
        try {
            FileNames.computeSize(Storage.resolveFile(getContext(), "All"), new FileNames.ProgressListener() {
                @Override
                public void onProgress(long current, long total) {
                    totalSizePref.setSummary(FileNames.formatSize(current));
                }
            });
        } catch (Storage.CreateFileException e) {
            // If the storage file cannot be resolved, the summary shows a formatted size of zero.
            totalSizePref.setSummary(FileNames.formatSize(0L));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences();
    }

    @Override
    protected List getDependentPreferences() {
        // Returns the live list, not a copy.
        return backupPreferences;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handlers are asked. With |=, a true from the service stays true even when the
        // picker returns false, for example true |= false gives true.
        boolean done = false;
        if (backupService != null) {
            done = backupService.onSystemActivityResult(getActivity(), requestCode, resultCode, data);
        }

        if (migrationTask != null) {
            done |= migrationTask.onActivityResult(getActivity(), requestCode, resultCode, data);
        }

        return done;
    }

    private class BackupServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Each backup preference receives the service as soon as it connects.
            backupService = ((BackupService.LocalBinder) iBinder).getService();
            for (BackupSystemPreference pref : backupPreferences) {
                pref.setService(backupService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            backupService = null;
        }
    }

    private ServiceConnection serviceConnection = new BackupServiceConnection();
    private boolean bound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started before binding. bound records whether bindService succeeded, so
        // onDestroy unbinds only a binding that exists.
        BackupService.start(getActivity());
        bound = getActivity().bindService(new Intent(getActivity(), BackupService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Both summaries are recomputed on every refresh, deep or not.
        storageObserver = new BackupRefresher.Callback(getActivity()) {
            @Override
            void onRefresh(boolean deepUpdate) {
                updateTotalSize();
                updateCurrentPath();
            }
        };

        storageObserver.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not the service is connected now.
        if (bound) {
            getActivity().unbindService(serviceConnection);
        }

        // Pairs with start() in onCreate.
        storageObserver.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded only while the service is connected.
        if (backupService != null) {
            backupService.onActivityResumed(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // visible and listening are turned on together here and off together in onStop.
        visible = true;
        for (BackupSystemPreference pref : backupPreferences) {
            pref.setListening(true);
        }

        getActivity().setTitle(getContext().getString(StringIds.backup_title));
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
        for (BackupSystemPreference pref : backupPreferences) {
            pref.setListening(false);
        }
    }

}
