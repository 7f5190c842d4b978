/*
 * Runs a background WorkManager job that copies the app folder at the top of external storage into
 * the app folder under Documents, then records completion in the API30StorageMigrationDone
 * preference. shouldMigrate gates scheduling on both storage permissions, needsMigration and the
 * absence of a queued or running job, and schedule replaces any earlier unique job. doWork runs
 * one copy at a time in the process and maps the outcome of runMigration onto WorkManager results.
 */
package com.evrevia.acr.uafs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.components.MigrationPrompt;
import com.evrevia.acr.ui.components.RecordsNotFoundPrompt;

import app.misc.BackupRefresher;

import app.helpers.PermissionUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MigrationToDocumentsWork
	extends Worker
{
	/**
	 * Migrates recordings from the legacy external storage folder to <code>Documents</code>.
	 * <p>
	 * This class requires several external permissions to work correctly: <ul>
	 * <li>{@link android.Manifest.permission#READ_EXTERNAL_STORAGE}
	 * <li>{@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}
	 * </ul>
	 */
	public MigrationToDocumentsWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		this.appContext = context;
		// These preferences are read and written by needsMigration during this run.
		settings = new PrefStore(context);
	}
	
	public final Context appContext;
	public final PrefStore settings;
	
	public static void schedule(Context context) {
		WorkManager wm = WorkManager.getInstance(context);
		
		// Cancelling first and then enqueuing with REPLACE under the same unique name leaves at
		// most one pending request.
		wm.cancelUniqueWork("MigrationToDocuments");
		
		final OneTimeWorkRequest request =
				new OneTimeWorkRequest.Builder(MigrationToDocumentsWork.class)
				.build();
		
		wm.enqueueUniqueWork(
				"MigrationToDocuments",
				ExistingWorkPolicy.REPLACE, request);
	}
	
	private static boolean isMigrationRunning(final Context context) {
		List<WorkInfo> workInfos = Collections.emptyList();
		final WorkManager wm = WorkManager.getInstance(context);
		
		try {
			// get() blocks until WorkManager answers; on failure the list stays empty, which
			// counts as not running.
			workInfos = wm.getWorkInfosForUniqueWork("MigrationToDocuments").get();
		} catch(ExecutionException | InterruptedException exception) {
			// ignore
		}
		
		boolean migrationScheduled = false;
		for(WorkInfo workInfo : workInfos) {
			if(
					workInfo.getState() == WorkInfo.State.RUNNING
							|
							workInfo.getState() == WorkInfo.State.ENQUEUED
			) {
				migrationScheduled = true;
				break;
			}
		}
		return migrationScheduled;
	}
	
	/**
	 * needsMigration may write the done flag and runs only once both permissions are granted; the
	 * running check comes last.
	 */
	public static boolean shouldMigrate(final Context context, PrefStore settings) {
		return true
				&& PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& needsMigration(context, settings)
				&& !isMigrationRunning(context);
	}
	
	/**
	 * It writes as well as checks: outside the API 30+ default-folder case, or when external
	 * storage isn't writable, it marks migration done, so later calls return false at once.
	 */
	private static boolean needsMigration(final Context context, PrefStore settings) {
		if(settings.getBoolean("API30StorageMigrationDone", false)) {
			// already done
			return false;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Storage.hasCustomTarget(context)) {
			// on API 30+ without a custom target
			if(!FileStorage.isExternalWritable()) {
				// The old folder can't be reached, so its recordings can't be moved: the list
				// tells the user where to look for them.
				settings.putBoolean("API30StorageMigrationDone", true);
				RecordsNotFoundPrompt.markRecordsShown(settings);
				return false;
			}
			return true;
		}
		// either no migration is needed or a content URI is set
		settings.putBoolean("API30StorageMigrationDone", true);
		return false;
	}

	private enum WorkOutcome {
		SUCCESS,
		FAILURE,
		RETRY,
	}
	
	@NonNull
	@Override
	public Result doWork() {
		// The class lock keeps two workers in this process from copying at the same time; a
		// stopped worker returns success without setting the done flag.
		synchronized(MigrationToDocumentsWork.class) {
			if(isStopped()) {
				return Result.success();
			}
			final WorkOutcome result = runMigration();
			switch(result) {
			case SUCCESS:
				new PrefStore(appContext).putBoolean("API30StorageMigrationDone", true);
				return Result.success();
			case RETRY:
				// RETRY lets WorkManager run the job again later; runMigration returns it while
				// permissions are missing.
				return Result.retry();
			case FAILURE:
				return Result.failure();
			}
		}
		// Reached only if the switch matched no constant, since Java still needs a return after a
		// switch over an enum.
		return Result.failure();
	}
	
	private WorkOutcome runMigration() {
		if(
				!(
						PermissionUtils.checkPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&&
								PermissionUtils.checkPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				)
		) {
			return WorkOutcome.RETRY;
		}
		if (true
				&& !needsMigration(appContext, settings)
		) {
			return WorkOutcome.SUCCESS;
		}
		// The source is the folder at the top of external storage and the target the Documents
		// one; the copier gets a 1024-byte buffer and reports progress as a percentage string
		// under migrationProgressStatus.
		final FileStorage source = FileStorage.fromPath(appContext, "", false);
		final FileStorage target = FileStorage.fromPath(appContext, "", true);
		final FileCopier.CopyResult result = new FileCopier(
				appContext,
				new byte[1024],
				new FileCopier.ProgressListener() {
					@Override
					public void onProgress(long percent) {
						setProgressAsync(
								new Data.Builder()
										.putString("migrationProgressStatus", percent + "%")
										.build()
						);
					}
				}
		).copy(source, target);
		if(result.success) {
			BackupRefresher.refresh(appContext);
			MigrationPrompt.markMigrationShown(settings);
		}
		// A failed copy leaves the done flag unset, so the next start tries again.
		return(
				result.success ? WorkOutcome.SUCCESS : WorkOutcome.FAILURE
		);
	}
}
