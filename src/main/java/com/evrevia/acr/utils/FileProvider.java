package com.evrevia.acr.utils;

/**
 * Hands out content:// URIs for recordings kept as plain files (declared in the manifest with
 * res/xml/file_paths.xml).
 */
public class FileProvider extends androidx.core.content.FileProvider {
    /** Must match android:authorities of the provider entry in the manifest. */
    public static final String AUTHORITY = "com.evrevia.acr.fileprovider";
}
