/*
 * Moves the stored files from the current storage folder to one the user picks, or back to the
 * default folder. pickFolder explains the move and opens the system folder-tree picker, and
 * onActivityResult passes the chosen tree to copyFiles. copyFiles runs FileCopier on a background
 * executor behind a progress dialog, saves the new target on success and stores the copier's
 * finish action in pendingTask. After the result dialog, runPendingTask runs that action in the
 * background; the static running flag makes pickFolder refuse new moves while it does.
 */
package com.evrevia.acr.uafs;

import app.devices.ColorIds;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.evrevia.acr.service.InternalRecordingWork;

import app.misc.BackupRefresher;

import app.helpers.AppExecutors;
import app.helpers.ViewStateUtil;
import storage.StorageFile;
import callbacks.ResultCallback;

public class StorageFolderPicker {

    /**
     * Static, so it is shared by all picker instances; it is true only from the start of
     * runPendingTask until its onPostExecute.
     */
    private static boolean running = false;
    private ResultCallback callback;
    /**
     * Finish action passed from the copy to the cleanup; it is written in copyFiles' background
     * work and cleared after it runs.
     */
    private Runnable pendingTask;
    private Uri folderUri; // null: the default folder

    public StorageFolderPicker(Context context) {
        // An empty saved string leaves folderUri null, meaning the default folder; a string that
        // fails to parse also falls back to null.
        String uriStr = Storage.savedTargetUri(context);
        if (!uriStr.isEmpty()) {
            try {
                folderUri = Uri.parse(uriStr);
            } catch (Exception e) {
                folderUri = null;
            }
        }
    }

    private void notifyCallback(boolean success) {
        if (callback != null)
            callback.accept(success);
    }

    private void runPendingTask() {
        running = true;
        // The cleanup runs on AppExecutors.background at raised priority, and the thread's old
        // priority is restored afterwards; running is reset in onPostExecute on the main thread.
        new AsyncTask<Void, Integer, Void>() {

            protected Void runTask(Void... strings) {
                int old = Process.getThreadPriority(/*current thread*/0);
                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                // cleanup after copying
                if (pendingTask != null) {
                    pendingTask.run();
                    pendingTask = null;
                }
                Process.setThreadPriority(old);
                return null; // no result
            }

            protected void finish(Void result) {
                super.onPostExecute(result);
                running = false;
            }

            @Override
            protected Void doInBackground(Void... strings) {
                return runTask(strings);
            }

            @Override
            protected void onPostExecute(Void result) {
                finish(result);
            }
        }.executeOnExecutor(AppExecutors.background, new Void[0]);
    }

    private void copyFiles(Activity activity, Uri target) {
        // Not cancelable, so the dialog stays up for the whole copy; the bar's range of 100
        // matches FileCopier's percent.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(LayoutIds.progress).setCancelable(false).show();
        final ProgressBar progress = dialog.findViewById(IdIds.progress);
        progress.setMax(100);
        // The source is read here on the main thread, because the background work below reassigns
        // folderUri to target.
        final Uri folder = folderUri;
        new AsyncTask<Void, Long, Boolean>() {
            protected Boolean copyInBackground(Void... v) {
                int old = Process.getThreadPriority(/*current thread*/0);
                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

                // cleaning before
                DocumentFileStorage.clearCache();

                StorageFile src, dst;
                // A null URI on either side means the default folder under FileStorage; otherwise
                // the tree is opened through DocumentFileStorage. If either side fails to open,
                // the copy fails before any file is touched and pendingTask keeps its earlier
                // value.
                try {
                    // {source dir}
                    src = (folder == null) ?
                            FileStorage.fromRootChild(activity, "") :
                            DocumentFileStorage.open(activity, folder, "");
                    // {selected dir}
                    dst = (target == null) ?
                            FileStorage.fromRootChild(activity, "") :
                            DocumentFileStorage.open(activity, target, "");
                } catch (Storage.CreateFileException e) {
                    return false;
                }
                // 64 KiB buffer; each percent reaches the progress bar through publishProgress.
                FileCopier.CopyResult result = new FileCopier(activity, new byte[65536], new FileCopier.ProgressListener() {
                    @Override
                    public void onProgress(long percent) {
                        publishProgress(percent);
                    }
                }).copy(src, dst);
                // saving before removal of existing files
                if (result.success) {
                    // Only a successful copy switches the saved folder; after a failure folderUri
                    // still names the old source.
                    Storage.setTargetUri(activity, target);
                    folderUri = target;
                }

                // Null when source and target are the same folder, and runPendingTask then does
                // nothing.
                pendingTask = result.finishAction;

                Process.setThreadPriority(old);
                return result.success;
            }

            protected void finishCopy(Boolean success) {
                super.onPostExecute(success);
                if (success)
                    BackupRefresher.refresh(activity);
                // common actions
                try {

                    dialog.cancel();
                    int icon = success ? DrawableIds.ic_success : DrawableIds.ic_failure;
                    String message = activity.getString(success ? StringIds.move_success : StringIds.move_failed);
                    new AlertDialog.Builder(activity)
                            .setIcon(ViewStateUtil.tintDrawable(activity, icon, ColorIds.icon_tint))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The callback fires when the result dialog goes away, whether
                                    // by OK or otherwise.
                                    notifyCallback(success);
                                }
                            })
                            .setMessage(message)
                            .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception ignored) {
                    // If building or showing the dialogs throws, the callback is told directly, so
                    // it still gets the result.
                    notifyCallback(success);
                }
                // The cleanup runs after both outcomes: a success prunes the source, and a failure
                // clears the target.
                runPendingTask();
            }

            @Override
            protected Boolean doInBackground(Void... v) {
                return copyInBackground(v);
            }

            protected void reportProgress(Long... values) {
                super.onProgressUpdate(values);
                progress.setProgress((int) (long) values[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                finishCopy(result);
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                reportProgress(values);
            }
        }.executeOnExecutor(AppExecutors.background, new Void[0]);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData) {
        // 5050 is the request code pickFolder uses for the folder-tree picker; other codes are
        // ignored. A result without a tree URI counts as failure.
        if (requestCode == 5050) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                if (resultData.getData() == null) {
                    notifyCallback(false);
                } else {
                    copyFiles(activity, resultData.getData());
                }
            } else {
                notifyCallback(false);
            }
        }
        // False is returned on every path, including a handled 5050 result.
        return false;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void pickFolder(final Activity activity, boolean confirmed) {
        // While a cleanup still runs, a new move is refused and reported as failure.
        if (running) {
            new AlertDialog.Builder(activity).setMessage(StringIds.move_in_progress)
                    .setPositiveButton(StringIds.ok, null).show();
            notifyCallback(false);
            return;
        }
        // Used by the Select button and by the confirmed path: it cancels any ongoing recording,
        // then asks for a tree with persistable read and write grants.
        final Runnable launchPicker = new Runnable() {
            @Override
            public void run() {
                InternalRecordingWork.sendCancelRecording(activity);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, 5050);
            }
        };
        if (confirmed) {
            launchPicker.run();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(StringIds.storage_folder);
            dialog.setMessage(StringIds.storage_folder_message);
            dialog.setCancelable(true);
            // Cancelling the dialog and pressing Cancel both report failure to the callback.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyCallback(false);
                }
            });
            dialog.setNeutralButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyCallback(false);
                }
            });
            // Offered only while a custom folder is in use; it copies straight back to the default
            // folder without the picker, and a success saves a null target.
            if (folderUri != null)
                dialog.setNegativeButton(StringIds.default_folder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InternalRecordingWork.sendCancelRecording(activity);
                        StorageFolderPicker.this.copyFiles(activity, null);
                    }
                });
            dialog.setPositiveButton(StringIds.select_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchPicker.run();
                }
            });
            dialog.show();
        }
    }
}
