/*
 * Runs the backup side of the app as an Android service that owns one backup object per cloud
 * provider, built in onCreate in getSystemTypes order so an int type is the index into that list.
 * Static helpers such as notifyRecordSaved, notifyRenamed and tryStartAutoBackup check that some
 * provider is connected, then start the service with an "Event" extra that onStartCommand
 * dispatches to every provider. Bound clients reach the instance through LocalBinder and drive a
 * single provider by index. Most provider calls pass through queryState, which hands over the
 * billing entitlement flag as `connected`. ForegroundNotifier receives task begin and end
 * callbacks from the providers, keeps the foreground notification current and stops the service
 * once no task remains.
 */
package com.evrevia.acr.backup;

import app.devices.DrawableIds;

import ads.interstitial.BillingManager;

import playback.CallRecordingPlayer;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evrevia.acr.backup.systems.BackupSystem;
import com.evrevia.acr.backup.systems.DropboxBackupSystem;
import com.evrevia.acr.backup.systems.FTP;
import com.evrevia.acr.backup.systems.GoogleDriveBackupSystem;
import com.evrevia.acr.backup.systems.Mailing;
import com.evrevia.acr.backup.systems.OneDriveBackupSystem;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;

import app.misc.BackupRefresher;
import app.helpers.FileNames;
import app.helpers.AppUtils;
import app.helpers.ServiceUtils;
import app.helpers.BooleanHolder;

import storage.StorageFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupService extends Service
{
    /**
     * Returned by onBind for every bind request, so all bound clients share this one binder and
     * reach the same service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler, created in onCreate; it is used for the delayed auto-backup post and is
     * handed to ServiceUtils when going foreground.
     */
    private Handler handler = null;
    /**
     * Preference store created in onCreate and shared with every provider it builds;
     * onFilesUpdated also reads the "removeLocalAfterBackup" flag from it.
     */
    private PrefStore database = null;

    /**
     * Binder handed to in-process clients so they can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public BackupService getService() {
            // Return this instance of BackupService so clients can call public methods.
            return BackupService.this;
        }
    }

    /**
     * Holds the providers in getSystemTypes order: 0 GoogleDrive, 1 Dropbox, 2 OneDrivePersonal, 3
     * FTP, 4 Mail. A type outside 0 to 4 makes get throw IndexOutOfBoundsException.
     */
    private ArrayList systems = new ArrayList();
    /**
     * Single callback object given to every provider, so all their tasks share one queue of
     * notification entries.
     */
    private ForegroundNotifier notifier = new ForegroundNotifier();

    /**
     * Tracks running provider tasks in start order, shows the notification of the oldest one, and
     * stops the service when the last one ends.
     */
    private class ForegroundNotifier implements BackupSystem.BackupCallbacks {

        /**
         * Notification content for one task, saved so it can be shown again when the task reaches
         * the head of the queue.
         */
        private class NotificationEntry {

            NotificationEntry(int id, int iconRes, int titleRes, int textRes, boolean ongoing) {
                this.id = id;
                this.iconRes = iconRes;
                this.titleRes = titleRes;
                this.textRes = textRes;
                this.ongoing = ongoing;
            }

            final int id;
            final int iconRes;
            final int titleRes;
            final int textRes;
            final boolean ongoing;
        }

        /**
         * Head of the list is the task whose notification is on screen; later tasks wait behind
         * it.
         */
        private List entries = new ArrayList();
        /**
         * Task ids count up from this start value, one per onTaskBegun call, and never repeat
         * within one service instance.
         */
        private int nextId = 12345000;

        /**
         * Queues the task and returns its id, which the provider must pass back to onTaskEnded.
         * Only the first task in an empty queue causes a notification; later ones stay hidden
         * behind the current head.
         */
        @Override
        public int onTaskBegun(int iconRes, int titleRes, int textRes, boolean ongoing) {

            int id = nextId++;

            boolean needsNotification = entries.size() == 0;

            entries.add(new NotificationEntry(id, iconRes, titleRes, textRes, ongoing));

            if(needsNotification) {
                showForegroundNotification();
            }

            return id;
        }

        /**
         * Removes the entry with the given id and decides what to show next. For example, with
         * tasks [7, 8, 9], ending 7 shows 8's notification, while ending 8 leaves 7 on screen.
         */
        @Override
        public void onTaskEnded(int id) {

            boolean needsNotification = false;

            for(int i = 0; i < entries.size(); ++i) {
                if(((NotificationEntry) entries.get(i)).id == id) {
                    entries.remove(i);
                    // Only removing the head changes what is shown, because the notification
                    // always mirrors entries[0].
                    needsNotification = (i == 0);
                    break;
                }
            }

            // Once the queue is empty, the service leaves the foreground and stops itself. An
            // unknown id removes nothing, but it still stops the service if the queue was already
            // empty.
            if(entries.size() == 0) {
                stopForeground(true);
                stopSelf();
            }
            else if(needsNotification) {
                showForegroundNotification();
            }
        }

        /**
         * Rebuilds the notification from the head entry and promotes the service to the foreground
         * with it.
         */
        private void showForegroundNotification() {
            if(entries.isEmpty()) return;
            NotificationEntry entry = (NotificationEntry) entries.get(0);
            Notification notification = AppUtils.buildNotification(BackupService.this, entry.iconRes, entry.titleRes, entry.textRes, entry.ongoing, null);
            // The data-sync foreground type is passed only on Android 11 and later; older releases
            // get 0.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
            // Uses id 0xbeef, the same id updateForeground passes, so this replaces that notification
            // instead of adding a second one.
            startForeground(0xbeef, notification, type);
        }

        /**
         * True when no task is queued; updateForeground uses it through its ForegroundCondition.
         */
        public boolean isIdle() {
            return entries.isEmpty();
        }

        /**
         * Runs only when the "removeLocalAfterBackup" preference is on. It deletes the local
         * recordings that the connected providers no longer report as pending, then refreshes the
         * backup state.
         */
        @Override
        public void onFilesUpdated(String[] paths) {
            if (database.getBoolean("removeLocalAfterBackup", false)) {
                final BackupService service = BackupService.this;
                List uris = Arrays.asList(paths);
                boolean atLeastOneAccountExists = false;
                // Each provider with an account narrows the list, and the output of one feeds the
                // next. For example, [a, b, c] filtered to [a, b] and then to [b] leaves only b.
                // Providers without an account key are skipped.
                for (BackupSystem bs : ((ArrayList<BackupSystem>) systems)) {
                    if (bs.getAccountKey() == null) continue;
                    atLeastOneAccountExists = true;
                    uris = bs.filterPending(uris);
                }
                // Nothing is deleted when no provider has an account, since the untouched list
                // would otherwise be treated as backed up.
                if (!atLeastOneAccountExists || uris.isEmpty()) return;

                // Load all the matching files to have an option to remove them
                CallRecordingPlayer.RecordingLoader loader = new CallRecordingPlayer.RecordingLoader() {

                    // Load errors are ignored; the loader is only used to look up record metadata
                    // while deleting.
                    @Override
                    public void onLoadError() {
                    }

                    // Finds the saved call properties for a recording path so the player wrapper
                    // can carry them into the delete.
                    @Override
                    public CallRecord loadEntry(String link) {
                        return RecordPropertiesStore.findByPath(service, link);
                    }
                };
                // Collects a player wrapper for each path whose file is still present.
                List records = new ArrayList();
                for (Object link : uris) {
                    try {
                        // A path that Storage cannot resolve throws CreateFileException and is
                        // skipped, so the remaining paths are still deleted.
                        StorageFile file = Storage.resolveFile(service, (String) link);
                        // Files that are already gone are skipped rather than passed to deleteAll.
                        if (file.exists()) {
                            FileNames.PathParts name = FileNames.split((String) link);
                            records.add(new CallRecordingPlayer(service, name.dir, file, loader));
                        }
                    } catch (Storage.CreateFileException ctre) {
                    }
                }
                // deleteAll and the refresh run only when at least one file exists locally.
                if (!records.isEmpty()) {
                    CallRecordingPlayer[] toRemove = new CallRecordingPlayer[records.size()];
                    records.toArray(toRemove);
                    // The refresh runs as the completion callback of deleteAll.
                    CallRecordingPlayer.deleteAll(service, toRemove, false, new Runnable() {
                        @Override
                        public void run() {
                            BackupRefresher.refresh(service);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only on Android 8 and later does it go foreground through ServiceUtils with the shared
     * 0xbeef id; the data-sync type is passed only from Android 10. The condition given to
     * ServiceUtils reports true while the notifier has queued tasks.
     */
    private void updateForeground(boolean start) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ServiceUtils.startForegroundWithNotification(this, handler, start, 0xbeef, DrawableIds.notificationIcon, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0, new ServiceUtils.ForegroundCondition() {
                @Override
                public boolean shouldStop() {
                    return !notifier.isIdle();
                }
            });
    }

    /**
     * Starts the service with no event extras, so onStartCommand only refreshes the foreground
     * state.
     */
    public static void start(Context context) {
        startWithIntent(context, null);
    }

    /**
     * Any exception from starting the service is swallowed, so callers never fail when the start
     * is refused.
     */
    private static void startWithIntent(Context c, ServiceUtils.IntentConfigurer intentConfigurer) {
        try {
            ServiceUtils.startServiceWithIntent(c, intentConfigurer, BackupService.class);
        } catch (Exception e) {
        }
    }

    /**
     * Receives the entitlement result that queryState produces.
     */
    private interface StateCallback {
        void onState(boolean connected);
    }

    /**
     * Calls the callback synchronously, before returning, with BillingManager's hasAnyEntitlement
     * result as `connected`. isSystemOptionSet relies on this to read its result right after the
     * call.
     */
    private void queryState(StateCallback callback) {
        callback.onState(BillingManager.getInstance(this).hasAnyEntitlement());
    }

    /**
     * Sets the fixed provider order used both to build `systems` and as the meaning of every int
     * type argument.
     */
    public static List<BackupSystem.CloudProvider> getSystemTypes() {
        List<BackupSystem.CloudProvider> types = new ArrayList<>();
        types.add(BackupSystem.CloudProvider.GoogleDrive);
        types.add(BackupSystem.CloudProvider.Dropbox);
        types.add(BackupSystem.CloudProvider.OneDrivePersonal);
        types.add(BackupSystem.CloudProvider.FTP);
        types.add(BackupSystem.CloudProvider.Mail);
        return types;
    }

    /**
     * Builds one JSON status object per provider, keyed by the provider enum. Each object has
     * "connected", and connected non-mail providers also get "onlyStarred" and "separateByDate".
     */
    public static Map buildStatuses(PrefStore db) {
        Map statuses = new HashMap();
        for (BackupSystem.CloudProvider system : (List<BackupSystem.CloudProvider>) getSystemTypes()) {
            JSONObject current = new JSONObject();
            try {
                switch (system) {
                    case GoogleDrive:
                        boolean gdConnected = GoogleDriveBackupSystem.isConnected(db);
                        current.put("connected", gdConnected);
                        // The option flags are read only for a connected provider; a disconnected
                        // one reports just "connected": false.
                        if (gdConnected) {
                            current.put("onlyStarred", GoogleDriveBackupSystem.isOnlyStarred(db));
                            current.put("separateByDate", GoogleDriveBackupSystem.isSeparateByDate(db));
                        }
                        break;
                    case Dropbox:
                        boolean dbConnected = DropboxBackupSystem.isConnected(db);
                        current.put("connected", dbConnected);
                        if (dbConnected) {
                            current.put("onlyStarred", DropboxBackupSystem.isOnlyStarred(db));
                            current.put("separateByDate", DropboxBackupSystem.isSeparateByDate(db));
                        }
                        break;
                    case OneDrivePersonal:
                        boolean oneConnected = OneDriveBackupSystem.isConnected(db);
                        current.put("connected", oneConnected);
                        if (oneConnected) {
                            current.put("onlyStarred", OneDriveBackupSystem.isOnlyStarred(db));
                            current.put("separateByDate", OneDriveBackupSystem.isSeparateByDate(db));
                        }
                        break;
                    case FTP:
                        boolean ftpConnected = FTP.isConnected(db);
                        current.put("connected", ftpConnected);
                        if (ftpConnected) {
                            current.put("onlyStarred", FTP.isOnlyStarred(db));
                            current.put("separateByDate", FTP.isSeparateByDate(db));
                        }
                        break;
                    // Mail reports only its connection state and has no option flags.
                    case Mail:
                        boolean mailConnected = Mailing.isConnected(db);
                        current.put("connected", mailConnected);
                        break;
                }
            } catch (JSONException e) {
            }
            // The object is stored even if a JSONException stopped it partway, so every provider
            // always has an entry.
            statuses.put(system, current);
        }
        return statuses;
    }

    /**
     * Adds 18 fixed units to both lengths. For example, "a.mp3" with entry "x" gives 17 + 5 + 1 +
     * 1 = 24, which is passed to reverseIndex.
     */
    public static int calcBackupSize(String filename, String entryName) {
        return GoogleDriveBackupSystem.reverseIndex(17 + filename.length() + entryName.length() + 1);
    }

    /**
     * Opens a fresh PrefStore and returns true as soon as any provider reports connected, checking
     * them in getSystemTypes order.
     */
    public static boolean hasConnectedSystems(Context context) {
        PrefStore db = new PrefStore(context);
        return GoogleDriveBackupSystem.isConnected(db)
                || DropboxBackupSystem.isConnected(db)
                || OneDriveBackupSystem.isConnected(db)
                || FTP.isConnected(db)
                || Mailing.isConnected(db);
    }

    /**
     * Sends the "onRecordPropsSaved" event with the path in "Param". The service is not started at
     * all when no provider is connected.
     */
    public static void notifyChanged(Context context, final String path) {
        if(!hasConnectedSystems(context)) return;
        startWithIntent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "onRecordPropsSaved");
                intent.putExtra("Param", path);
            }
        });
    }

    /**
     * Forwards a properties change for one path to every provider, together with the entitlement
     * flag.
     */
    private void notifyPropsSaved(final String path) {
        queryState(new StateCallback() {

            @Override
            public final void onState(boolean connected) {
                for(BackupSystem system : ((ArrayList<BackupSystem>) systems))
                    system.onRecordPropsSaved(path, connected);
            }

        });
    }

    /**
     * Sends the "onRecordRenamed" event with the old path, the new path and the old display name
     * in Param, Param2 and Param3.
     */
    public static void notifyRenamed(Context context, final String oldPath, final String newPath, final String oldDisplayName) {
        if(!hasConnectedSystems(context)) return;
        startWithIntent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "onRecordRenamed");
                intent.putExtra("Param", oldPath);
                intent.putExtra("Param2", newPath);
                intent.putExtra("Param3", oldDisplayName);
            }
        });
    }

    /**
     * Asks every provider to rename its backup copy; oldDisplayName may be null because
     * onStartCommand does not require Param3.
     */
    private void renameRecordInternal(final String oldPath, final String newPath, final String oldDisplayName) {
        queryState(new StateCallback() {

            @Override
            public final void onState(boolean connected) {
                for(BackupSystem system : ((ArrayList<BackupSystem>) systems))
                    system.renameBackup(oldPath, newPath, oldDisplayName, connected);
            }

        });
    }

    /**
     * Sends the "onRecordSaved" event with the new recording's path in "Param", but only when some
     * provider is connected.
     */
    public static void notifyRecordSaved(Context context, final String path) {
        if(!hasConnectedSystems(context)) return;
        startWithIntent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "onRecordSaved");
                intent.putExtra("Param", path);
            }
        });
    }

    /**
     * Hands a newly saved recording to every provider with the entitlement flag; each provider
     * decides on its own what to do with it.
     */
    private void saveRecordInternal(final String path) {
        queryState(new StateCallback() {

            @Override
            public final void onState(boolean connected) {
                for(BackupSystem system : ((ArrayList<BackupSystem>) systems))
                    system.onRecordSaved(path, connected);
            }

        });
    }

    /**
     * Sends the "tryStartAutoBackup" event; OnWiFiState calls this after a Wi-Fi connection.
     */
    public static void tryStartAutoBackup(final Context context) {
        if(!hasConnectedSystems(context)) return;
        startWithIntent(context, new ServiceUtils.IntentConfigurer() {
            @Override
            public void configure(Intent intent) {
                intent.putExtra("Event", "tryStartAutoBackup");
            }
        });
    }

    /**
     * Changes an option on one provider, but only when queryState reports an entitlement;
     * otherwise the call does nothing.
     */
    public void setSystemOption(int type, final int option, final boolean value) {

        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {

            queryState(new StateCallback() {

                @Override
                public final void onState(boolean connected) {
                    if(connected)
                        system.updateOption(option, value);
                }

            });
        }

    }

    /**
     * Detaches a listener from the provider at index type; the index follows getSystemTypes order.
     */
    public void removeSystemListener(int type, final BackupSystem.BackupStateListener listener) {

        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            system.removeListener(listener);
        }

    }

    /**
     * Returns the provider's action labels, or null when the slot holds no provider.
     */
    public String[] getSystemActions(int type) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            return system.getActionLabels();
        }
        return null;
    }

    /**
     * Calls the provider's refresh; no entitlement check is made.
     */
    public void signOutSystem(int type) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            system.refresh();
        }
    }

    /**
     * Starts sign-in for one provider from the given activity; the result comes back through
     * onAuth and, where an activity result is involved, through onSystemActivityResult.
     */
    public void authenticateSystem(int type, final Activity handler, final BackupSystem.ResultCallback onAuth) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            system.signIn(handler, onAuth);
        }
    }

    /**
     * Returns the provider's account key, or null when the slot holds no provider.
     */
    public String getSystemAccount(int type) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            return system.getAccountKey();
        }
        return null;
    }

    /**
     * Disconnects the provider at index type; no entitlement check is made.
     */
    public void disconnectSystem(int type) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            system.disconnect();
        }
    }

    /**
     * Returns the provider's option labels, or null when the slot holds no provider.
     */
    public String[] getSystemOptions(int type) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            return system.getOptionLabels();
        }
        return null;
    }

    /**
     * Returns false when there is no entitlement. Otherwise it returns the provider's flag for
     * option s, which the synchronous callback writes into the holder before it is read.
     */
    public boolean isSystemOptionSet(final int type, final int s)
    {
        final BackupSystem system = (BackupSystem) systems.get(type);
        final BooleanHolder result = new BooleanHolder(false);
        if(system != null) {
            queryState(new StateCallback() {

                @Override
                public final void onState(boolean connected) {
                    if(connected)
                        result.value = system.isOptionSet(s);
                }

            });
        }
        return result.value;
    }

    /**
     * Offers an activity result to each provider in order and stops at the first one that claims
     * it; returns false when none does.
     */
    public boolean onSystemActivityResult(Activity h, int requestCode, int resultCode, Intent data) {
        for(BackupSystem cs : ((ArrayList<BackupSystem>) systems))
        {
            if(cs.handleActivityResult(h, requestCode, resultCode, data)) return true;
        }
        return false;
    }

    /**
     * Every bind gets the same LocalBinder, whatever the intent.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Sets up the handler and preference store before going foreground, then builds the providers.
     * They must exist before onStartCommand dispatches any event to them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        handler = new Handler(getMainLooper());
        database = new PrefStore(this);

        // Starts foreground before the systems are built. onStartCommand later calls
        // updateForeground(false) on every start request.
        updateForeground(true);

        // One provider per enum value, appended in getSystemTypes order, so its list index matches
        // the int type used by the public methods.
        for(BackupSystem.CloudProvider system : (List<BackupSystem.CloudProvider>) getSystemTypes()) {
            BackupSystem cs = null;
            switch (system) {
                case GoogleDrive:
                    cs = new GoogleDriveBackupSystem(this, notifier, database);
                    break;
                case Dropbox:
                    cs = new DropboxBackupSystem(this, notifier, database);
                    break;
                case OneDrivePersonal:
                    cs = new OneDriveBackupSystem(this, notifier, database);
                    break;
                case FTP:
                    cs = new FTP(this, notifier, database);
                    break;
                case Mail:
                    cs = new Mailing(this, notifier, database);
                    break;
            }
            systems.add(cs);
        }
    }

    @Override
    public void onDestroy()
    {	
        super.onDestroy();
    }

    /**
     * Refreshes the foreground state on each start, then runs the event named in "Event". A null
     * intent or an unknown or missing event only refreshes the foreground state.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        updateForeground(false);

        if(i != null) {
            final String event = i.getStringExtra("Event");
            final String param = i.getStringExtra("Param");
            final String param2 = i.getStringExtra("Param2");
            final String param3 = i.getStringExtra("Param3");
            if(event != null) {
                switch(event) {
                    case "onRecordPropsSaved":
                        if(param != null) notifyPropsSaved(param);
                        break;
                    case "onRecordSaved":
                        if(param != null) saveRecordInternal(param);
                        break;
                    case "onRecordRenamed":
                        // A rename needs both paths; the display name in Param3 is optional.
                        if(param != null && param2 != null) renameRecordInternal(param, param2, param3);
                        break;
                    case "tryStartAutoBackup":
                        // Waits 500 ms on the main thread before asking every provider to schedule
                        // its auto backup.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for(BackupSystem system : ((ArrayList<BackupSystem>) systems))
                                    system.scheduleAutoBackup();
                            }
                        }, 500);
                        break;
                }
            }
        }
        // If the process is killed, the service is not recreated; the next event starts it again.
        return START_NOT_STICKY;
    }



    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    /**
     * Lets every provider prepare itself against the resumed activity, in getSystemTypes order.
     */
    public void onActivityResumed(Activity hs) {
        for(BackupSystem cs : ((ArrayList<BackupSystem>) systems))
        {
            cs.prepare(hs);
        }
    }

    /**
     * Attaches a listener to the provider at index type; no entitlement check is made.
     */
    public void addSystemListener(int type, final BackupSystem.BackupStateListener listener) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            system.addListener(listener);
        }
    }

    /**
     * Runs manual task i on one provider, only when queryState reports an entitlement.
     */
    public void runSystemTask(int type, final int i) {
        final BackupSystem system = (BackupSystem) systems.get(type);
        if(system != null) {
            queryState(new StateCallback() {

                @Override
                public final void onState(boolean connected) {
                    if(connected)
                        system.runManualTask(i);
                }

            });
        }
    }
}
