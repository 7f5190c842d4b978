/*
 * Copies one storage tree into another folder, reports progress as a percentage, and returns a
 * finish action instead of deleting anything itself. copy first rejects folders that overlap.
 * copyTree then walks the source depth first through the shared buffer and calls the progress
 * runnable once per copied file. Below Android 11, overlap is detected with marker files: each
 * source directory gets a .src file and each written target directory gets a .dst file. The
 * returned action removes the markers and then prunes the source on success, or the target on
 * failure.
 */
package com.evrevia.acr.uafs;

import android.content.Context;
import android.os.Build;

import app.helpers.ArrayUtils;
import app.helpers.FileNames;
import storage.StorageFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

class FileCopier {
    private final Context context;
    /**
     * Every file copy in copyTree reuses this buffer, so one FileCopier cannot run two copies at
     * once; its length sets the size of each read.
     */
    final byte[] buffer;
    private final ProgressListener progressListener;

    FileCopier(Context context, byte[] buffer, ProgressListener progressListener) {
        this.context = context;
        this.buffer = buffer;
        this.progressListener = progressListener;
    }

    /**
     * Looks only at direct children; a parent that is not a directory gives false.
     */
    private boolean hasChildNamed(StorageFile parent, String name) {
        if (parent.isDirectory()) {
            StorageFile[] files = parent.listFiles();
            for (StorageFile file : files) {
                if (name.equals(file.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first file or subtree that fails and returns false, leaving already copied
     * files in the target; returns true once every entry is copied or skipped.
     */
    private boolean copyTree(StorageFile from, StorageFile to, boolean legacy, Runnable onFileCopied) {
        // In legacy mode, a directory without the .src marker from markDirs counts as done, so
        // directories created after markDirs ran are not walked.
        if (legacy && !hasChildNamed(from, ".src"))
            return true;
        if (!to.exists())
            to.mkdirs();
        // A source directory that also holds .dst is kept later by deleteAllExcept(src, ".dst").
        if (legacy)
            touchMarker(to, ".dst");
        for (StorageFile file : from.listFiles()) {
            if (legacy && ".src".equals(file.getName()))
                continue;
            String path = file.getName();
            if (path == null)
                continue;
            StorageFile target = to.getChild(path);
            if (!file.isDirectory()) {
                try (InputStream in = file.openInputStream(); OutputStream out = target.openOutputStream()) {
                    int c;
                    // The loop ends as soon as read returns 0 or -1.
                    while ((c = in.read(buffer, 0, buffer.length)) > 0)
                        out.write(buffer, 0, c);
                    in.close();
                    out.close();
                    // Progress is counted per finished file, not per byte.
                    if (onFileCopied != null)
                        onFileCopied.run();
                } catch (FileNotFoundException e) {
                    // on Android 11+ a source file that is gone is skipped; a target file that
                    // can't be made fails the copy
                    if (Build.VERSION.SDK_INT < 30 || file.exists())
                        return false;
                } catch (IOException e) {
                    return false;
                }
            } else if (!copyTree(file, target, legacy, onFileCopied))
                return false;
        }
        return true;
    }

    private void deleteAllExcept(StorageFile target, String exceptName) {
        pruneExcept(target, exceptName, 0);
    }

    /**
     * Returns true when the subtree holds no file named exceptName and false when it does. A
     * directory holding exceptName directly returns false at once and leaves its entries alone. A
     * directory with kept subdirectories deletes every other child and returns false. A subtree
     * with nothing to keep is deleted by its parent, or by itself at depth 0. With a null
     * exceptName, the root is deleted straight away. Example: src/a holds .dst and src/b does not,
     * so b returns true and is deleted from the root loop, while a and the root stay.
     */
    private boolean pruneExcept(StorageFile file, String exceptName, int depth) {
        boolean empty = false;
        if (exceptName != null && file.isDirectory()) {
            StorageFile[] files = file.listFiles();
            HashSet<StorageFile> emptyFiles = new HashSet<>();
            for (StorageFile f : files) {
                if (f.isDirectory()) {
                    if (pruneExcept(f, exceptName, depth + 1))
                        continue;
                    emptyFiles.add(f);
                } else if (exceptName.equals(f.getName()))
                    return false;
            }
            if (!emptyFiles.isEmpty()) {
                for (StorageFile f : files)
                    if (!emptyFiles.contains(f))
                        f.delete();
                empty = true;
            }
        }
        if (!empty && depth == 0)
            file.delete();
        return !empty;
    }

    /**
     * Marks children first and the directory itself last, so every directory in the tree, the top
     * one included, ends up holding a marker.
     */
    private void markDirs(StorageFile directory, String marker) {
        if (directory.isDirectory()) {
            for (StorageFile child : directory.listFiles())
                if (child.isDirectory())
                    markDirs(child, marker);
            directory.getChild(marker).create();
        }
    }

    private void touchMarker(StorageFile directory, String name) {
        if (directory.isDirectory())
            directory.getChild(name).create();
    }

    /**
     * Deletes matching files at any depth; a directory with a listed name is descended into, never
     * removed.
     */
    private void deleteNamedEntries(StorageFile folder, String[] names) {
        if (folder.isDirectory()) {
            for (StorageFile child : folder.listFiles()) {
                if (child.isDirectory()) {
                    deleteNamedEntries(child, names);
                } else if (-1 != ArrayUtils.indexOf(names, child.getName())) {
                    child.delete();
                }
            }
        }
    }

    public interface ProgressListener {
        void onProgress(long percent);
    }

    public static class CopyResult {
        /**
         * Null when there is nothing to clean up; otherwise the caller runs it after copy returns.
         */
        final Runnable finishAction;
        final boolean success;

        private CopyResult(Runnable finishAction, boolean success) {
            this.finishAction = finishAction;
            this.success = success;
        }
    }

    public CopyResult copy(StorageFile src, final StorageFile dst) {
        FileNames.Summary summary = FileNames.measure(src);
        boolean legacy = Build.VERSION.SDK_INT < 30 /*Build.VERSION_CODES.R*/;
        if (legacy) {
            // Markers left by an earlier run are cleared first, so the checks below see only this
            // run's markers.
            deleteNamedEntries(src, new String[]{".src", ".dst"});
            deleteNamedEntries(dst, new String[]{".src", ".dst"});
            markDirs(src, ".src");
            Storage.clearCache();
            // markDirs has just put .src in every source directory and dst was cleared of it, so a
            // .src directly in dst means dst is the source or one of its directories; this counts
            // as success with no work.
            if (hasChildNamed(dst, ".src")) {
                deleteNamedEntries(src, new String[]{".src"});
                return new CopyResult(null, true);
            }
        } else {
            String srcPath = src.getAbsolutePath();
            String dstPath = dst.getAbsolutePath();
            if (srcPath.equals(dstPath)) {
                return new CopyResult(null, true);
            }
            // Appending the separator keeps sibling names apart: /a/b and /a/bc are not nested,
            // while /a/b and /a/b/c are and get refused.
            if ((srcPath + File.separator).startsWith(dstPath + File.separator)
                    || (dstPath + File.separator).startsWith(srcPath + File.separator)) {
                return new CopyResult(null, false);
            }
        }
        Runnable onFileCopied = new Runnable() {
            private long done;
            private long lastPercent = -1;

            @Override
            public void run() {
                long percent = 1;
                long count = ++done;
                long total = summary.total;
                if (total > 0)
                    percent = count * 100 / total;
                // Only a change is reported: with a total of 300, file 1 reports 0, file 2 gives 0
                // again and is skipped, and file 3 reports 1; a total of 0 keeps the value at 1.
                if (percent != lastPercent) {
                    progressListener.onProgress(percent);
                    lastPercent = percent;
                }
            }
        };
        boolean copied = copyTree(src, dst, legacy, onFileCopied);
        DocumentFileStorage.clearCache();
        // On success, the source is pruned (in legacy mode keeping directories that hold .dst) and
        // the .dst markers are cleared; on failure, the .src markers are cleared and delete is
        // called on the target root.
        CopyResult result = copied ? new CopyResult(new Runnable() {
            @Override
            public void run() {
                deleteAllExcept(src, legacy ? ".dst" : null);
                if (legacy)
                    deleteNamedEntries(dst, new String[]{".dst"});
            }
        }, true) : new CopyResult(new Runnable() {
            @Override
            public void run() {
                if (legacy)
                    deleteNamedEntries(src, new String[]{".src"});
                deleteAllExcept(dst, null);
            }
        }, false);
        DocumentFileStorage.clearCache();
        return result;
    }

}
