/*
 * Implements StorageFile over java.io.File paths under the app folder, either in the public
 * Documents directory (the document root on API 30 and up) or at the top of external storage.
 * Instances come from fromPath or fromRootChild, which join a relative path to rootPath, and
 * getChild extends that path by one name. isRootWritable and createNoMediaRoot set up the All
 * folder with its .nomedia marker.
 */
package com.evrevia.acr.uafs;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.evrevia.acr.utils.FileProvider;

import storage.StorageFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class FileStorage extends StorageFile {
    /**
     * Reassigned only by a successful rename.
     */
    private File file;
    private final Context context;

	FileStorage(Context context, File file) {
	    this.file = file;
	    this.context = context;
	}

	@Override
	public StorageFile getChild(String fileName) {
	    // The child's existence isn't checked, so the result may describe a path that is yet to be
	    // created.
	    return new FileStorage(context, new File(file.getAbsolutePath() + File.separator + fileName));
    }
	
	@Override
	public boolean canRead() {
		return file.canRead();
	}

	@Override
	public boolean canWrite() {
		return file.canWrite();
	}

	@Override
	public void mkdirs() {
		file.mkdirs();
	}

	@Override
	public boolean delete() {
	    // Folders are removed recursively by running rm -rf and waiting for it; exit code 0 means
	    // success, and an I/O or interrupt failure reports false.
	    if(file.isDirectory()) {
	        boolean success;
	        try {
                success = Runtime.getRuntime().exec(new String[]{"rm", "-rf", file.getAbsolutePath()}).waitFor() == 0;
            } catch(IOException | InterruptedException ex) {
	            success = false;
            }
            return success;
        }
		return file.delete();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	@Override
	public String getName() {
		return file.getName();
	}
	
	@Override
	public String getPath() {
		// Strips everything up to and including the last app folder name plus separator; for
		// example, the folder name followed by /All/a.amr gives All/a.amr. The root folder itself
		// has no trailing separator and comes back as its full absolute path.
		final String absolutePath = file.getAbsolutePath();
		final String rootDirName = "TalkerACR" + File.separator;
		int i = absolutePath.lastIndexOf(rootDirName);
		String result;
		if(i != -1) {
            result = absolutePath.substring(i + rootDirName.length());
        } else {
		    result = absolutePath;
        }
		return result;
	}

	@Override
	public Uri getUri() {
		Uri uri;
		// From API 24 a content URI from the app's FileProvider is returned, since file URIs
		// handed to other apps raise FileUriExposedException there; older versions use a plain
		// file URI.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, FileProvider.AUTHORITY, file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}

	@Override
	public long length() {
		return file.length();
	}
	@Override
	public StorageFile[] listFiles() {
	    List<StorageFile> list = new ArrayList<>();
	    // File.listFiles returns null for a non-directory or on an I/O error, which gives an empty
	    // array here.
	    File[] files = file.listFiles();
	    if(files != null) {
            for(File child : files) {
                list.add(new FileStorage(context, child));
            }
        }
	    return list.toArray(new StorageFile[list.size()]);
    }

    @Override
    public InputStream openInputStream() {
        try {
            // FileNotFoundException is rethrown unchecked because this override declares none.
            return new FileInputStream(file);
        } catch(Throwable thrown) {
            throw FileStorage.<RuntimeException>sneakyThrow(thrown);
        }
    }

    @Override
    public OutputStream openOutput(boolean append)
            throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    @Override
    public void rename(String name) {
	    // The file stays in the same directory and never replaces another file. If the rename
	    // fails, this object keeps the old path.
	    File dst = new File(file.getParent() + File.separator + name);
	    if(!dst.exists() && file.renameTo(dst)) {
	        file = dst;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // =========== static ===========

    static FileStorage fromRootChild(Context context, String path) {
	    return FileStorage.fromPath(context, path, true);
    }

    static FileStorage fromPath(Context context, String path, boolean asDocumentRoot) {
	    // An empty path returns the root folder itself; otherwise the path is appended after a
	    // separator.
	    return new FileStorage(context, new File(FileStorage.rootPath(asDocumentRoot) + (path.isEmpty() ? "" : File.separator + path)));
    }

    static String rootPath(boolean isDocumentRoot) {
	    String path;
        // Below API 30, or when isDocumentRoot is false, the folder sits directly under external
        // storage, so there both arguments give the same path.
        if(Build.VERSION.SDK_INT >= 30 && isDocumentRoot) {
            File documentsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            path = documentsFolder.getAbsolutePath() + File.separator + "TalkerACR";
        } else {
            path = Environment.getExternalStorageDirectory() + File.separator + "TalkerACR";
        }
	    return path;
    }

	/**
	 * Only the document root is checked; with assureRootNomedia, a writable root also gets
	 * All/.nomedia.
	 */
	static boolean isRootWritable(boolean assureRootNomedia) {
		File root = new File(FileStorage.rootPath(true));
		boolean result = root.isDirectory() && root.canWrite();
		if(result && assureRootNomedia) {
            FileStorage.createNoMediaRoot();
        }
		return result;
	}

	static void createNoMediaRoot() {
		String path = FileStorage.rootPath(true) + File.separator + "All";
		// Failures of mkdirs and createNewFile are ignored, so the caller isn't told whether the
		// marker exists.
		new File(path).mkdirs();
		File nomedia = new File(path + File.separator + ".nomedia");
		if(!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch(IOException ignored) {
				// ignored
			}
		}
	}

	/**
	 * Tests write access to the top of external storage, where rootPath(false) places the folder.
	 */
	public static boolean isExternalWritable() {
		return Environment.getExternalStorageDirectory().canWrite();
    }
}
