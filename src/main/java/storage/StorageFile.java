/*
 * Declares the file operations the recordings code uses, whatever the storage behind them, plus a
 * few shared helpers built on them. openOutputStream and create go through the subclass's
 * openOutput. touch goes straight to java.io.File by absolute path.
 */
package storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder in the recordings storage: over java.io.File, over a storage-access-framework
 * tree, or the null file used when no root is usable.
 */
public abstract class StorageFile {

    /** fileName may hold separators to reach deeper levels. */
    public abstract StorageFile getChild(String fileName);

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract void mkdirs();

    public abstract boolean delete();

    public abstract boolean exists();

    /** The file-system path, such as "/storage/emulated/0/.../All/a.m4a". */
    public abstract String getAbsolutePath();

    public abstract String getName();

    /** The path below the recordings root, such as "All/a.m4a". */
    public abstract String getPath();

    public abstract Uri getUri();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long lastModified();

    public abstract long length();

    public abstract StorageFile[] listFiles();

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutput(boolean append) throws IOException;

    public abstract void rename(String name);

    /** Opens for writing from the start: an existing file is truncated, a missing one created. */
    public OutputStream openOutputStream() throws IOException {
        return openOutput(false);
    }

    /** Creates the file empty (an existing one is emptied); failures are ignored. */
    public void create() {
        try {
            // With append false the open truncates, and closing at once leaves a zero-length file.
            // An IOException from opening or closing is swallowed, so a caller learns of failure
            // only through exists() or length().
            openOutputStream().close();
        } catch (IOException ignored) {
            // nothing to create in
        }
    }

    /** Sets the modification time to now where the file system lets the path be reached. */
    public void touch() {
        // setLastModified returns false when the time cannot be set, and that result is dropped,
        // so touch never reports a failure.
        new File(getAbsolutePath()).setLastModified(System.currentTimeMillis());
    }
}
