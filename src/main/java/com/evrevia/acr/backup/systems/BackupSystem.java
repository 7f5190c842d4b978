/*
 * Keeps a per-account queue of recordings waiting for cloud backup and runs it through background
 * tasks, leaving upload, restore and sign-in to subclasses. Record saves, property saves and
 * renames write JSON flag entries keyed by path into every stored account map. scheduleAutoBackup
 * then queues one AutoBackupTask when entries exist, an entitlement is held and Wi-Fi or the
 * cellular option allows it. That task gets backend state from runAction while the recordings
 * folder is scanned, then takes entries one at a time, hands each to backupEntry and deletes it
 * only after that call returns. Tasks set the shared state on start and recompute it on finish,
 * and listeners hear each state change, error and option change.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import ads.interstitial.BillingManager;

import app.devices.DrawableIds;
import app.devices.StringIds;

import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import app.helpers.FileNames;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;

import storage.StorageFile;

import tasks.QueuedTask;
import tasks.TaskQueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackupSystem
{
	/**
	 * Connected means signed in with nothing queued and Waiting means entries are queued;
	 * computeState picks between these two, stop sets NotConnected and each task sets its own
	 * state in onPreExecute.
	 */
	public enum BackupState {
		NotConnected, Connecting, Connected, Waiting, AutoBackingUp, ManualBackingUp, ManualRestoring,
	}

	public static enum CloudProvider {
		GoogleDrive, Dropbox, OneDrivePersonal, FTP, Mail
	}

	/**
	 * Drains the current account's map in the background and stops early once neither Wi-Fi nor
	 * the cellular option allows auto backup; it shows a non-ongoing notification and reports
	 * itself as not manual.
	 */
	private class AutoBackupTask extends EntryBackupTask
	{
		public AutoBackupTask(String key) {
			super(key);
		}

		@Override
		protected boolean shouldStop() {
			return super.shouldStop() || !BackupSystem.this.shouldAutoBackup();
		}

		@Override
		protected BackupState getTaskState() {
			return BackupState.AutoBackingUp;
		}

		@Override
		protected boolean isNotificationOngoing() {
			return false;
		}

		@Override
		protected void finalizeResult(Object result) {
			BackupSystem.this.onFinalize(result);
		}

		@Override
		protected boolean isManual() {
			return false;
		}

		@Override
		protected Map.Entry nextEntry() {
			return BackupSystem.this.firstEntry(getTaskKey());
		}

		@Override
		protected Object prepareBackup() throws BackupSystemException
		{
			// runAction receives the entry count read before the scan adds any entries, and runs
			// the scan as its action.
			return BackupSystem.this.runAction(new BackupAction() {
				@Override
				public void run() throws BackupSystemException {
					BackupSystem.this.scanFiles(getTaskKey(), new FileCallback() {
						@Override
						public boolean isCancelled() {
							// Only the base cancellation counts while scanning, not the auto-backup conditions
							return AutoBackupTask.super.shouldStop();
						}

						@Override
						public void onFile(String path) {
							// Each found file is stored as a plain entry; merged with an existing
							// entry for that path, this drops its op flag and clears any remove
							// flag.
							BackupSystem.this.updateProps(getTaskKey(), path, buildProps(false, false, null));
						}
					});
				}
			}, false, entryTotal());
		}

		@Override
		protected int entryTotal() {
			return BackupSystem.this.entryCount(getTaskKey());
		}

		@Override
		protected void removeEntry(String key) {
			BackupSystem.this.removeProp(getTaskKey(), key);
		}

		@Override
		protected void finishTask(String error) {
			super.finishTask(error);
			// An entry saved after the run found none left was missed by it, and this run still
			// counted as queued then: once it is off the queue, the entry is scheduled again.
			if (error == null && BackupSystem.this.firstEntry(getTaskKey()) != null) {
				// Posting defers the call until this finish code has returned.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						BackupSystem.this.scheduleAutoBackup();
					}
				});
			}
		}
	}

	/**
	 * isCancelled is checked before each listed file; onFile gets only non-hidden regular files.
	 */
	protected interface FileCallback {
		boolean isCancelled();
		void onFile(String path);
	}

	/**
	 * Carries a message only; scanFiles prefixes storage failures, and the tasks return the
	 * message as their error result.
	 */
	protected class BackupSystemException extends Exception {
		private final String message;

		protected BackupSystemException(String msg) {
			message = msg;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * onTaskBegun returns a notification id that the task later passes back to onTaskEnded;
	 * onFilesUpdated gets the keys backed up in one run.
	 */
	public interface BackupCallbacks {
		int onTaskBegun(int iconRes, int titleRes, int messageRes, boolean ongoing);
		void onTaskEnded(int notificationId);
		void onFilesUpdated(String[] paths);
	}

	public interface BackupStateListener {
		void onStateChanged(BackupState state);
		void onError(BackupState failedState, String message);
		void onProgress(BackupState state, int percent);
		void onOptionChanged(int option, boolean enabled);
	}

	protected interface BackupAction {
		void run() throws BackupSystemException;
	}


	/**
	 * Template for backups that walk map entries: subclasses supply where entries come from, how
	 * they are counted and removed, and what happens to backend state at the end.
	 */
	protected abstract class EntryBackupTask extends BaseBackupTask {
		public EntryBackupTask(String key) {
			super(key);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runBackup((Void[]) params);
		}

		@Override
		protected int getIconRes() {
			return DrawableIds.backupIcon;
		}

		@Override
		protected int getMessageRes() {
			return StringIds.backupMessage;
		}

		@Override
		protected boolean usesWifiLock() {
			return true;
		}

		/**
		 * Returns null on success or the first exception's message; progress counts entries
		 * against the total read after prepareBackup, so it includes entries the scan added.
		 */
		protected String runBackup(Void... params)
		{
			LinkedList entryKeys = new LinkedList<>();
			String error = null;
			Object backendState = null;
			try {
				publishProgress(0);
				RecordPropertiesStore.migrateLegacy(getContext());
				backendState = prepareBackup();
				// At least 1, so an empty map cannot divide by zero. With 4 entries, progress goes
				// 25, 50, 75, 100.
				int totalEntries = Math.max(entryTotal(), 1);
				int entryCounter = 0;
				while (!shouldStop()) {
					Map.Entry entry = nextEntry();
					if (entry == null) {
						break;
					}
					String key = (String) entry.getKey();
					JSONObject props = (JSONObject) entry.getValue();
					// Removal comes only after backupEntry returns, so an entry whose backup
					// throws stays in the map for a later run.
					backupEntry(backendState, isManual(), key, props);
					removeEntry(key);
					entryKeys.add(key);
					entryCounter++;
					publishProgress((entryCounter * 100) / totalEntries);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				error = ex.getMessage();
			}
			// Runs on success and failure alike, with null backend state if prepareBackup threw.
			finalizeResult(backendState);
			// Only entries finished in this run are reported.
			if (!entryKeys.isEmpty()) {
				String[] keys = (String[]) entryKeys.toArray(new String[entryKeys.size()]);
				BackupSystem.this.callbacks.onFilesUpdated(keys);
			}
			return error;
		}

		protected abstract void finalizeResult(Object state);

		protected abstract boolean isManual();

		protected abstract Map.Entry nextEntry();

		protected abstract Object prepareBackup() throws BackupSystemException;

		protected abstract int entryTotal();

		protected abstract void removeEntry(String key);
	}

	protected interface ProgressCallback {
		boolean isCancelled();

		void onProgress(int percent);
	}

	/**
	 * Wraps a queued background task with the shared state, a notification and an optional Wi-Fi
	 * lock, set up in onPreExecute and torn down in finishTask.
	 */
	protected abstract class BaseBackupTask extends QueuedTask
	{
		/**
		 * Stays -1 until onTaskBegun supplies an id.
		 */
		private int notificationId = -1;
		private WifiManager.WifiLock wifiLock = null;
		private final String key;

		protected BaseBackupTask(String key) {
			super(AppExecutors.background);
			this.key = key;
		}

		protected String getTaskKey() {
			return key;
		}

		/**
		 * State is recomputed from what is left in the map, Waiting if entries remain and
		 * Connected otherwise; an error is reported under this task's state before the
		 * notification ends.
		 */
		protected void finishTask(String error) {
			super.onPostExecute(error);
			BackupSystem.this.setState(BackupSystem.this.computeState());
			if (error != null) {
				BackupSystem.this.notifyError(getTaskState(), error);
			}
			BackupSystem.this.callbacks.onTaskEnded(this.notificationId);
			// The lock is released only if held and then dropped, so a second finish has nothing
			// left to release.
			if (this.wifiLock != null) {
				if (this.wifiLock.isHeld()) {
					this.wifiLock.release();
				}
				this.wifiLock = null;
			}
		}

		protected abstract BackupState getTaskState();

		protected abstract int getIconRes();

		protected abstract int getMessageRes();

		protected abstract boolean isNotificationOngoing();

		protected abstract boolean usesWifiLock();

		@Override
		protected void onPostExecute(Object result) {
			finishTask((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			BackupSystem.this.setState(getTaskState());
			// The title is the same for every task; only icon, message and ongoing flag come from
			// the subclass.
			this.notificationId = BackupSystem.this.callbacks.onTaskBegun(getIconRes(), StringIds.backupTitle, getMessageRes(), isNotificationOngoing());
			if (usesWifiLock()) {
				WifiManager wifiMgr = (WifiManager) BackupSystem.this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifiMgr != null) {
					// A high-performance full lock, acquired only if not held already; without a
					// WifiManager the task runs with no lock.
					this.wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "cacr:backup");
					if (this.wifiLock != null) {
						if (!this.wifiLock.isHeld()) {
							this.wifiLock.acquire();
						}
						return;
					}
					return;
				}
			}
		}
	}

	public interface ResultCallback {
		void onResult(boolean resolved);
	}

	private final BackupCallbacks callbacks;
	private final Context context;
	private final PrefStore database;
	/**
	 * Last state sent to listeners; setState changes it only on a real change.
	 */
	private BackupState state;
	public TaskQueue taskQueue;
	/**
	 * Filled by addListener; each notify method loops over every listener in it.
	 */
	private Set listeners;
	/**
	 * JSON field names used in each stored entry: the op flag, the remove flag and the old props
	 * string.
	 */
	private final String opKey;
	private final String removeKey;
	private final String oldPropsKey;

	/**
	 * Used by start for a new account: fills the map from the recordings folder, then schedules an
	 * auto backup whether or not the scan failed.
	 */
	private class ScanThenScheduleTask extends FileScanTask {
		ScanThenScheduleTask(String key, BackupState state) {
			super(key, state);
		}

		@Override
		protected void finishTask(String error) {
			super.finishTask(error);
			BackupSystem.this.scheduleAutoBackup();
		}

		@Override
		protected void onPostExecute(Object result) {
			finishTask((String) result);
		}
	}

	/**
	 * Scan-only task: no Wi-Fi lock, a non-ongoing notification, and a state given by the caller.
	 */
	private abstract class FileScanTask extends BaseBackupTask
	{
		private final BackupState state;

		public FileScanTask(String key, BackupState state) {
			super(key);
			this.state = state;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runScan((Void[]) params);
		}

		@Override
		protected BackupState getTaskState() {
			return this.state;
		}

		@Override
		protected int getIconRes() {
			return DrawableIds.backupIcon;
		}

		@Override
		protected int getMessageRes() {
			return StringIds.backupMessage;
		}

		@Override
		protected boolean isNotificationOngoing() {
			return false;
		}

		@Override
		protected boolean usesWifiLock() {
			return false;
		}

		/**
		 * Returns null on success or the storage error message; cancellation ends the scan quietly
		 * with null.
		 */
		protected String runScan(Void... params) {
			try {
				BackupSystem.this.scanFiles(getTaskKey(), new FileCallback() {
					@Override
					public boolean isCancelled() {
						return FileScanTask.this.shouldStop();
					}

					@Override
					public void onFile(String path) {
						BackupSystem.this.updateProps(getTaskKey(), path, buildProps(false, false, null));
					}
				});
			}
			catch (BackupSystemException ex) {
				return ex.getMessage();
			}
			return null;
		}
	}

	protected BackupSystem(Context context, PrefStore database, BackupCallbacks callbacks) {
		this.state = BackupState.NotConnected;
		this.listeners = new HashSet();
		this.taskQueue = new TaskQueue();
		this.opKey = "op";
		this.removeKey = "rm";
		this.oldPropsKey = "oldprops";
		this.context = context;
		this.database = database;
		this.callbacks = callbacks;
	}

	public abstract boolean isOptionSet(int option);

	public abstract boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	public abstract void prepare(Activity activity);

	public abstract void signIn(Activity activity, ResultCallback callback);

	public abstract void runManualTask(int action);

	public abstract String getAccountKey();

	public abstract void updateOption(int option, boolean enabled);

	public abstract String[] getActionLabels();

	public abstract String[] getOptionLabels();

	protected abstract boolean getOnlyStarred();

	public abstract boolean isAutoBackupSupported();

	public abstract boolean isBackupSupported();

	protected abstract void backupEntry(Object backendState, boolean manual, String key, JSONObject props) throws BackupSystemException;

	protected abstract void onFinalize(Object backendState);

	protected abstract PrefStore openDatabase();

	/**
	 * A null account key counts as having no entries and gives Connected.
	 */
	private BackupState computeState() {
		String key = getAccountKey();
		if (!hasEntries(key)) {
			return BackupState.Connected;
		}
		return BackupState.Waiting;
	}

	/**
	 * Which entry comes first follows HashMap iteration order, not insertion order. createEntry
	 * returns null for a stored value that is not valid JSON, and that null is passed on.
	 */
	private synchronized Map.Entry firstEntry(String key) {
		HashMap props = new HashMap<>();
		openDatabase().loadMap(key, props);
		Set entrySet = props.entrySet();
		if (entrySet.isEmpty()) {
			return null;
		}
		Map.Entry entry = (Map.Entry) entrySet.iterator().next();
		return createEntry((String) entry.getKey(), (String) entry.getValue());
	}

	private synchronized boolean hasEntries(String key) {
		if (key == null) {
			return false;
		}
		HashMap props = new HashMap<>();
		openDatabase().loadMap(key, props);
		return !props.isEmpty();
	}

	private JSONObject mergeProps(JSONObject metaProps, JSONObject newProps) {
		// The op flag survives only if both the stored and the new props set it. For example, a
		// stored op entry followed by a record save gives no op. The remove flag and the old props
		// come from the new props alone.
		return buildProps(isOp(metaProps) && isOp(newProps), isRemove(newProps), newProps.optString(this.oldPropsKey, null));
	}

	private synchronized int entryCount(String key) {
		HashMap props = new HashMap<>();
		openDatabase().loadMap(key, props);
		return props.size();
	}

	// A null key applies the update to every stored account
	private synchronized void updateProps(String key, final String path, final JSONObject props) {
		// Read-modify-write of one account's map: a readable stored value for path is merged with
		// props, while a missing or unreadable one is replaced by props as given.
		class PropsUpdater {
			void update(String accountKey) {
				HashMap storedProps = new HashMap();
				BackupSystem.this.openDatabase().loadMap(accountKey, storedProps);
				JSONObject oldProps = null;
				String val = (String) storedProps.get(path);
				if (val != null) {
					try {
						oldProps = new JSONObject(val);
					}
					catch (JSONException e) {
						oldProps = null;
					}
				}
				JSONObject newProps = props;
				if (oldProps != null) {
					newProps = mergeProps(oldProps, props);
				}
				storedProps.put(path, newProps.toString());
				BackupSystem.this.openDatabase().putMap(accountKey, storedProps);
			}
		}
		PropsUpdater updater = new PropsUpdater();
		if (key == null) {
			// Every key of the opened database is treated as an account key here.
			for (String accountKey : (Set<String>) openDatabase().getAllKeys()) {
				updater.update(accountKey);
			}
		}
		else {
			updater.update(key);
		}
	}

	/**
	 * Removing a key that isn't present stores the map unchanged.
	 */
	private synchronized void removeProp(String accountKey, String entryKey) {
		HashMap props = new HashMap<>();
		openDatabase().loadMap(accountKey, props);
		props.remove(entryKey);
		openDatabase().putMap(accountKey, props);
	}

	/**
	 * Read fresh on each call, so a running auto backup sees network changes between entries
	 * through shouldStop.
	 */
	private boolean shouldAutoBackup() {
		return this.database.getBoolean("enableCellularAutoBackup", false) || AppUtils.isWifiConnected(this.context);
	}

	/**
	 * Only set flags and non-null old props are written, so a plain entry is {}; for example
	 * buildProps(false, true, "x") gives {"rm":true,"oldprops":"x"}.
	 */
	private JSONObject buildProps(boolean op, boolean remove, String oldProps) {
		JSONObject props = new JSONObject();
		try {
			if (op) {
				props.put(this.opKey, true);
			}
			if (remove) {
				props.put(this.removeKey, remove);
			}
			if (oldProps != null) {
				props.put(this.oldPropsKey, oldProps);
			}
		}
		catch (JSONException e) {
		}
		return props;
	}

	protected PrefStore getDatabase() {
		return this.database;
	}

	/**
	 * A missing field reads as false.
	 */
	protected boolean isOp(JSONObject props) {
		return props.optBoolean(this.opKey, false);
	}

	protected boolean isRemove(JSONObject props) {
		return props.optBoolean(this.removeKey, false);
	}

	protected void notifyError(BackupState failedState, String message) {
		for (BackupStateListener listener : (Set<BackupStateListener>) this.listeners) {
			listener.onError(failedState, message);
		}
	}

	protected void notifyProgress(BackupState progressState, int percent) {
		for (BackupStateListener listener : (Set<BackupStateListener>) this.listeners) {
			listener.onProgress(progressState, percent);
		}
	}

	/**
	 * Cancels queued work, then for an account with no stored map creates an empty one, so the
	 * initial scan is queued once per account. The scheduleAutoBackup at the end finds that new
	 * map empty and queues nothing; the scan task schedules when it finishes.
	 */
	protected void start(Activity caller) {
		String key = getAccountKey();
		setState(computeState());
		if (key != null) {
			this.taskQueue.cancelAll();
			if (!openDatabase().hasKey(key)) {
				openDatabase().putMap(key, new HashMap<>());
				if (isAutoBackupSupported()) {
					this.taskQueue.enqueue(new ScanThenScheduleTask(key, BackupState.AutoBackingUp));
				}
			}
			scheduleAutoBackup();
		}
	}

	/**
	 * Queued tasks are cancelled before the state drops to NotConnected.
	 */
	protected void stop() {
		this.taskQueue.cancelAll();
		setState(BackupState.NotConnected);
	}

	protected abstract Object runAction(BackupAction action, boolean manual, int entryCount) throws BackupSystemException;

	protected void notifyOptionChanged(int option, boolean enabled) {
		for (BackupStateListener listener : (Set<BackupStateListener>) this.listeners) {
			listener.onOptionChanged(option, enabled);
		}
	}

	protected abstract void restoreAll(ProgressCallback progressCallback) throws BackupSystemException;

	/**
	 * Marks path with the op flag in every account map, only when backup is supported. State moves
	 * only from Connected, so a running task's state is left alone until it finishes.
	 */
	public void onRecordPropsSaved(String path, boolean start) {
		if (isBackupSupported()) {
			updateProps(null, path, buildProps(true, false, null));
			if (start) {
				if (this.state == BackupState.Connected) {
					setState(computeState());
				}
				scheduleAutoBackup();
			}
		}
	}

	public abstract void disconnect();

	public void renameBackup(String oldPath, String newPath, String oldProps, boolean start) {
		// The old path carries the remove flag and the old props. The new path is stored as a
		// plain entry.
		updateProps(null, oldPath, buildProps(false, true, oldProps));
		updateProps(null, newPath, buildProps(false, false, null));
		if (start) {
			if (this.state == BackupState.Connected) {
				setState(computeState());
			}
			scheduleAutoBackup();
		}
	}

	/**
	 * Writes a plain entry, which when merged clears an existing op flag for that path.
	 */
	public void onRecordSaved(String path, boolean start) {
		updateProps(null, path, buildProps(false, false, null));
		if (start) {
			if (this.state == BackupState.Connected) {
				setState(computeState());
			}
			scheduleAutoBackup();
		}
	}

	/**
	 * The new listener is told the current state at once.
	 */
	public void addListener(BackupStateListener listener) {
		this.listeners.add(listener);
		listener.onStateChanged(this.state);
	}

	protected void setState(BackupState state) {
		if (this.state != state) {
			this.state = state;
			for (BackupStateListener listener : (Set<BackupStateListener>) this.listeners) {
				listener.onStateChanged(state);
			}
		}
	}

	/**
	 * Queues only when an entitlement is held, the account has entries, the network allows it and
	 * no AutoBackupTask is already queued, so repeated calls add at most one.
	 */
	public void scheduleAutoBackup() {
		BillingManager bm = BillingManager.getInstance(this.context);
		if (bm.hasAnyEntitlement()) {
			String key = getAccountKey();
			if (hasEntries(key) && shouldAutoBackup() && !this.taskQueue.contains(AutoBackupTask.class)) {
				this.taskQueue.enqueue(new AutoBackupTask(key));
			}
		}
	}

	public void removeListener(BackupStateListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Drops all queued tasks, then queues a fresh auto backup if the conditions hold.
	 */
	public void refresh() {
		this.taskQueue.cancelAll();
		scheduleAutoBackup();
	}

	/**
	 * Lists the storage location named All; a cancellation returns without error, and storage
	 * failures become BackupSystemException with a prefixed message.
	 */
	protected void scanFiles(String key, FileCallback callback) throws BackupSystemException {
		try {
			for (StorageFile childFile : Storage.resolveFile(this.context, "All").listFiles()) {
				if (callback.isCancelled()) {
					return;
				}
				// Hidden files are skipped
				if (childFile.isFile() && childFile.getName() != null && !childFile.getName().startsWith(".")) {
					callback.onFile(childFile.getPath());
				}
			}
		}
		catch (Storage.CreateFileException ex) {
			throw new BackupSystemException("BackupSystemException: " + ex.getMessage());
		}
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * A null value gives an empty props object. setValue leaves the entry unchanged and returns
	 * null.
	 */
	protected Map.Entry createEntry(final String key, String propsEnc) {
		JSONObject obj;
		if (propsEnc == null) {
			obj = new JSONObject();
		}
		else {
			try {
				obj = new JSONObject(propsEnc);
			}
			catch (JSONException ex) {
				return null;
			}
		}
		final JSONObject props = obj;
		return new Map.Entry() {
			@Override
			public String getKey() {
				return key;
			}

			@Override
			public JSONObject getValue() {
				return props;
			}

			public JSONObject replaceValue(JSONObject value) {
				return null;
			}

			@Override
			public Object setValue(Object value) {
				return replaceValue((JSONObject) value);
			}
		};
	}

	/**
	 * Keeps the paths that have no entry in the current account's map. With the starred-only
	 * option a path is kept only if its file no longer exists or its record is starred, and a path
	 * that cannot be resolved is dropped. A null account or an empty list returns the given list
	 * itself.
	 */
	public synchronized List filterPending(List paths) {
		List filtered;
		String key = getAccountKey();
		if (key != null) {
			if (!paths.isEmpty()) {
				HashMap props = new HashMap<>();
				openDatabase().loadMap(key, props);
				filtered = new LinkedList<>();
				for (String path : (List<String>) paths) {
					if (props.get(path) == null) {
						if (!getOnlyStarred()) {
							filtered.add(path);
						}
						else {
							try {
								StorageFile file = Storage.resolveFile(this.context, path);
								if (!file.exists() || RecordPropertiesStore.findByPath(this.context, FileNames.getRecordKey(file.getPath())).isStarred()) {
									filtered.add(path);
								}
							}
							catch (Storage.CreateFileException ex) {
							}
						}
					}
				}
				return filtered;
			}
		}
		filtered = paths;
		return filtered;
	}
}
