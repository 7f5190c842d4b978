/*
 * Pure string helpers split a recording path on File.separatorChar into file name, base name,
 * extension, folder and record key. The other helpers work on storage. delete resolves a relative
 * path through Storage. measure and computeSize share the recursive walk, which adds file counts
 * and sizes into a Summary. computeSize runs that walk on AppExecutors.background and posts a
 * snapshot to the main thread after every folder. formatSize renders a byte count for display.
 */
package app.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrevia.acr.uafs.Storage;

import storage.StorageFile;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Names and paths of recordings. A recording "All/x.m4a" keeps its properties under the record
 * key "All/x".
 */
public final class FileNames {

    private FileNames() {
    }

    /** "All/x.m4a" gives "All/x". Dots in folders and a leading dot (".nomedia") are no extension. */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        // The dot must lie after the first character of the last component. For 'All/x.m4a' the
        // separator is at 3 and the dot at 5, which is past 4, giving 'All/x'. '.nomedia' has its
        // dot at 0, which is not past 0, so it stays whole. 'a.b/x' has its dot at 1, before 4, so
        // it stays whole.
        return dot > path.lastIndexOf(File.separatorChar) + 1 ? path.substring(0, dot) : path;
    }

    /** "x.m4a" gives ".m4a" with the dot, "m4a" without; no extension gives "". */
    public static String getExtension(String name, boolean withDot) {
        int baseLength = removeExtension(name).length();
        // Equal lengths mean removeExtension found nothing to strip.
        if (baseLength == name.length()) {
            return "";
        }
        // For 'x.m4a' baseLength is 1, so substring(1) is '.m4a' and substring(2) is 'm4a'.
        return name.substring(withDot ? baseLength : baseLength + 1);
    }

    /** The last path component: "All/x.m4a" gives "x.m4a". */
    public static String getFileName(String path) {
        // With no separator, lastIndexOf is -1, so the whole path is returned.
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /** The last path component without extension: "All/x.m4a" gives "x". */
    public static String getBaseName(String path) {
        return removeExtension(getFileName(path));
    }

    /** The key the properties of the recording at path are stored under: "All/" + base name. */
    public static String getRecordKey(String path) {
        // The folder of path is dropped: 'Other/x.m4a' also gives 'All/x', so equal base names in
        // different folders share one key.
        return "All" + File.separator + getBaseName(path);
    }

    /**
     * Unicode NFC form, so a name that another system hands over decomposed matches the local
     * file name.
     */
    public static String normalize(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }

    public static class PathParts {
        /** The folder part, "" when the path has none. */
        public final String dir;
        /** The base name, without extension. */
        public final String name;

        PathParts(String dir, String name) {
            this.dir = dir;
            this.name = name;
        }
    }

    /** "All/x.m4a" and "All/x" both give dir "All" and name "x". */
    public static PathParts split(String path) {
        int slash = path.lastIndexOf(File.separatorChar);
        // 'x.m4a' has no separator, so dir is '' and name is 'x'.
        return new PathParts(slash < 0 ? "" : path.substring(0, slash), getBaseName(path));
    }

    /** Deletes the file at a path below the recordings root. */
    public static boolean delete(Context context, String path) {
        try {
            // A path that Storage cannot resolve counts as not deleted instead of throwing.
            return Storage.resolveFile(context, path).delete();
        } catch (Storage.CreateFileException e) {
            return false;
        }
    }

    public static class Summary {
        /** Number of files. */
        public long total;
        /** Their sizes added up, in bytes. */
        public long size;
    }

    /** Counts the files below root (folders are entered, not counted). */
    public static Summary measure(StorageFile root) {
        Summary summary = new Summary();
        // Runs on the calling thread and returns only after the whole tree has been read.
        walk(root, summary, null);
        return summary;
    }

    /**
     * Depth-first: each child folder is finished and reported before its parent, so the root's
     * onFolderDone call is always the last one and sees the full sums.
     */
    private static void walk(StorageFile folder, Summary summary, Runnable onFolderDone) {
        for (StorageFile file : folder.listFiles()) {
            if (file.isDirectory()) {
                walk(file, summary, onFolderDone);
            } else {
                summary.total++;
                // Only files add to the totals; folders themselves are neither counted nor sized.
                summary.size += file.length();
            }
        }
        if (onFolderDone != null) {
            onFolderDone.run();
        }
    }

    public interface ProgressListener {
        /** current: bytes counted so far; total: files counted so far. */
        void onProgress(long current, long total);
    }

    /**
     * Adds up the file sizes below root on the background executor. The listener hears on the
     * main thread after each folder; the last call carries the final sum.
     */
    public static void computeSize(final StorageFile root, final ProgressListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                final Summary summary = new Summary();
                walk(root, summary, new Runnable() {
                    @Override
                    public void run() {
                        // Both values are copied before posting, because the walk keeps changing
                        // summary on the background thread while the post waits.
                        final long size = summary.size;
                        final long count = summary.total;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(size, count);
                            }
                        });
                    }
                });
            }
        });
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB", in steps of 1024. */
    public static String formatSize(long bytes) {
        // Below 1024, whole bytes are shown with no decimal.
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = 0;
        double value = bytes;
        // Divides until the value is below 1024 or the unit reaches terabytes; 3 * 1024 * 1024
        // gives 3.0 with unit 2, which is 'M'.
        while (value >= 1024 && unit < 4) {
            value /= 1024;
            unit++;
        }
        // unit is at least 1 here because bytes is at least 1024, so the blank at index 0 of '
        // KMGT' is never printed; the default locale picks the decimal separator.
        return String.format(Locale.getDefault(), "%.1f %cB", value, " KMGT".charAt(unit));
    }
}
