package com.evrevia.acr.uafs;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/** Storage set-up for tests. */
public final class StorageTestSupport {
    private StorageTestSupport() {
    }

    /**
     * Lays the storage out as on a device (public folders such as Documents inside external
     * storage, where the file provider's paths point) and creates the default recordings folder,
     * as on a device that already has it. Returns that folder.
     */
    public static File createDefaultRoot() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the file provider keeps the paths it read first, from an earlier test's storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File root = new File(FileStorage.rootPath(true));
        root.mkdirs();
        return root;
    }
}
