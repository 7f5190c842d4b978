/*
 * Storage set-up called by other tests before they touch files. layOutAsOnDevice points
 * Robolectric's public folders inside external storage and empties FileProvider's static path
 * cache so the provider reads its paths afresh. createDefaultRoot does the same and then creates
 * the default recordings folder, returning it.
 */
package com.evrevia.acr.uafs;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/** Storage set-up for tests. */
public final class StorageTestSupport {
    /**
     * Not instantiable; only the static helpers are used.
     */
    private StorageTestSupport() {
    }

    /**
     * Lays the storage out as on a device (public folders such as Documents inside external
     * storage, where the file provider's paths point) and creates the default recordings folder,
     * as on a device that already has it. Returns that folder.
     */
    public static File createDefaultRoot() {
        layOutAsOnDevice();
        // mkdirs creates missing parents and returns false without throwing when the folder
        // already exists. Its result is ignored, so the call works whether or not an earlier test
        // made the folder.
        File root = new File(FileStorage.rootPath(true));
        root.mkdirs();
        return root;
    }

    /**
     * Public folders such as Documents inside external storage, as on a device (Robolectric puts
     * them elsewhere), and the file provider made to read its paths again: it keeps the ones it
     * read first, from an earlier test's storage.
     */
    public static void layOutAsOnDevice() {
        // sCache is FileProvider's private static map, reached by reflection. Clearing it makes
        // the provider build its paths again from the storage layout just set.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
