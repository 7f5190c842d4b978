/*
 * Static entry point that picks the backend for every StorageFile lookup and keeps the user-chosen
 * tree URI in preferences under targetContentUri. A saved tree that passes isValidRoot wins, then
 * the file-system app root if it is writable, and otherwise a NullStorageFile. setTargetUri stores
 * or clears that URI, and refreshTarget makes sure the active location has its All/.nomedia
 * marker.
 */
package com.evrevia.acr.uafs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evrevia.acr.database.PrefStore;

import storage.StorageFile;

public abstract class Storage {

    public static StorageFile resolveFile(Context context, String name) throws CreateFileException {
        StorageFile file;
        final String target = Storage.savedTargetUri(context);
        // Validating with true also creates All/.nomedia in the tree before the path is opened.
        if(!target.isEmpty() && DocumentFileStorage.isValidRoot(context, Uri.parse(target), true)) {
            file = DocumentFileStorage.open(context, Uri.parse(target), name);
        } else if(FileStorage.isRootWritable(true)) {
            file = FileStorage.fromRootChild(context, name);
        } else {
            file = NullStorageFile.createEmpty();
        }
        return file;
    }

    public static StorageLocation probeLocation(Context context) {
        StorageLocation location;
        try {
            // Resolves the root with an empty path; a CreateFileException or
            // IllegalArgumentException yields an empty, non-writable location.
            StorageFile file = Storage.resolveFile(context, "");
            String path = file.getUri().getPath();
            boolean writable = file.canWrite();
            location = new StorageLocation(path, writable);
        } catch(CreateFileException | IllegalArgumentException ex) {
            location = new StorageLocation("", false);
        }
        return(
                location
        );
    }

    public static class StorageLocation {
        public final String path;
        public final boolean writable;

        private StorageLocation(String path, boolean writable) {
            this.path = path;
            this.writable = writable;
        }
    }

    static String savedTargetUri(Context context) {
        return new PrefStore(context).getString("targetContentUri", "");
    }

    public static void clearCache() {
        DocumentFileStorage.clearCache();
    }

    public static class CreateFileException extends Exception {
        public CreateFileException(String message) {
            super("Cannot create file " + message);
        }
    }

    // =========== location ===========

    public static boolean hasCustomTarget(Context context) {
        // TextUtils.isEmpty also treats null as empty.
        return (!TextUtils.isEmpty(savedTargetUri(context)));
    }

    public static boolean isTargetStale(Context context) {
        final String target = savedTargetUri(context);
        // Passes false so that checking staleness never creates folders or files.
        return (!target.isEmpty() && !DocumentFileStorage.isValidRoot(
                context, Uri.parse(target), false
        ));
    }

    public static void refreshTarget(Context context) {
        final String target = savedTargetUri(context);
        if(!target.isEmpty()) {
            DocumentFileStorage.ensureNoMedia(context, Uri.parse(target));
        }
        // a tree that is no longer usable leaves the default folder active
        if(target.isEmpty() || isTargetStale(context)) {
            FileStorage.createNoMediaRoot();
        }
    }

    public static void setTargetUri(Context context, Uri uri) {
        PrefStore settings = new PrefStore(context);
        if(uri != null) {
            // Persisting the grant keeps access to the tree across restarts; the URI must come
            // with a persistable grant, or the call throws SecurityException.
            context.getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            settings.putString("targetContentUri", uri.toString());
        } else {
            // A null URI drops the custom target, so lookups fall back to the file-system root.
            settings.remove("targetContentUri");
        }
        Storage.refreshTarget(context);
    }
}
