/*
 * Null-object StorageFile used when no storage location is usable: queries report that nothing
 * exists or is accessible, children are further NullStorageFile objects, mutations do nothing, and
 * both stream methods throw IOException.
 */
package com.evrevia.acr.uafs;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import storage.StorageFile;

public class NullStorageFile extends StorageFile {
	/**
	 * Implementation that never works
	 */

	static NullStorageFile createEmpty() {
		// Storage returns this when neither a valid tree nor a writable file root is available.
		return new NullStorageFile();
	}

	@Override
	public StorageFile getChild(String fileName) {
		return new NullStorageFile();
	}

	@Override
	public boolean canRead() {
		return false;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public void mkdirs() {

	}

	@Override
	public boolean delete() {
		// Nothing exists, so deletion counts as done.
		return true;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public String getAbsolutePath() {
		return "";
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getPath() {
		return "";
	}

	@Override
	public Uri getUri() {
		return Uri.parse("");
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public StorageFile[] listFiles() {
		final List<StorageFile> list = new LinkedList<>();
		return list.toArray(new StorageFile[0]);
	}

	@Override
	public InputStream openInputStream() {
		// IOException is thrown unchecked because this override declares none.
		throw NullStorageFile.<RuntimeException>sneakyThrow(new IOException());
	}

	@Override
	public OutputStream openOutput(boolean append)
			throws IOException {
		// This override declares IOException, so it can throw directly without sneakyThrow.
		throw new IOException();
	}

	@Override
	public void rename(String name) {

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
