package com.evrevia.acr.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** Plays the helper app's side of a finished recording: serves its files as content URIs. */
public class HelperFilesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.evrevia.acr.helper.files";

    private static File folder(Context context) {
        File dir = new File(context.getCacheDir(), "helper");
        dir.mkdirs();
        return dir;
    }

    /** Stores a recording the helper made and returns the URI it would send. */
    public static Uri put(Context context, String name, byte[] data) throws IOException {
        Files.write(new File(folder(context), name).toPath(), data);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder(getContext()), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) {
        return 0;
    }
}
