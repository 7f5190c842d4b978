/*
 * Implements StorageFile on top of Storage Access Framework DocumentFile trees. Each instance
 * either wraps an existing document or stands for a pending entry, a parent folder plus a name,
 * that mkdirs or openOutput turns into a real document; after that the instance switches to the
 * existing-document state. Child listings are fetched once per parent URI and kept in a static,
 * process-wide cache, which the create, rename and delete helpers update under the same lock and
 * clearCache empties. The static open method walks a relative path under the app folder inside a
 * granted tree, creating missing folders on the way.
 */
package com.evrevia.acr.uafs;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.helpers.FileNames;
import app.helpers.AppUtils;

import storage.StorageFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class DocumentFileStorage extends StorageFile {
    /**
     * Maps a parent document URI to its children keyed by display name; it is shared by every
     * instance and guarded by synchronizing on the map itself. An entry exists only after that
     * parent has been listed once, so the helpers that change a folder patch the entry only when
     * it is present.
     */
    private static final HashMap<Uri, HashMap<String, DocumentFile>> cache = new HashMap<>();
    /**
     * Non-null for an existing document; null while this object stands for a not-yet-created entry
     * described by parent and fileName.
     */
    private DocumentFile document;
    /**
     * Together with fileName, describes the pending entry; both are set to null once document has
     * been created.
     */
    private DocumentFile parent;
    private String fileName;
    private final Context context;

    /**
     * Wraps a document that already exists; parent and fileName stay null.
     */
    DocumentFileStorage(Context context, DocumentFile document) {
        this.document = document;
        this.context = context;
    }

    // a file that does not exist yet; it is created in parent on first write
    DocumentFileStorage(Context context, DocumentFile parent, String fileName) {
        this.parent = parent;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    public StorageFile getChild(final String fileName) {
        if(document != null) {
            // The name is looked up in the cached listing; a miss gives a pending child that is
            // created in this folder on first write or mkdirs.
            final DocumentFile child = findChild(document, fileName);
            if(child == null) {
                return new DocumentFileStorage(context, document, fileName);
            } else {
                return new DocumentFileStorage(context, child);
            }
        }
        // A pending entry has no document to search, so its children are unreachable and a
        // NullStorageFile is returned.
        return new NullStorageFile();
    }

    @Override
    public boolean canRead() {
        return document != null && document.canRead();
    }

    @Override
    public boolean canWrite() {
        return document != null && document.canWrite();
    }

    @Override
    public void mkdirs() {
        // Only a pending entry is created; clearing parent and fileName after a successful
        // creation switches to the existing-document state.
        if(document == null) {
            document = createDirectory(parent, fileName);
            if (document != null) {
                parent = null;
                fileName = null;
            }
        }
    }

    @Override
    public boolean delete() {
        // A pending entry has nothing to remove, so it counts as deleted.
        return document == null || deleteDocument(document);
    }

    @Override
    public boolean exists() {
        return document != null && document.exists();
    }

    @Override
    public String getAbsolutePath() {
        // Builds a file-system style path from the tree document id, which is expected to have the
        // form volume:path.
        final String absoluteRoot;
        final String volumeId;
        final String pathInVolume;
        {
            final DocumentFile rootDocument;
            if(document == null) {
                rootDocument = parent;
            } else {
                rootDocument = document;
            }
            // For a pending entry the parent's id is used and fileName is appended at the end; the
            // id is split at colons and only the first two parts are used, so it must contain at
            // least one colon.
            String[] split = DocumentsContract.getDocumentId(rootDocument.getUri()).split(":");
            volumeId = split[0];
            pathInVolume = split[1];
        }
        // Example: primary:Music/Rec becomes the external storage directory plus /Music/Rec, while
        // any other volume id V gives /storage/V/Music/Rec.
        if("primary".equalsIgnoreCase(volumeId)) {
            absoluteRoot = Environment.getExternalStorageDirectory() + File.separator + pathInVolume;
        } else {
            absoluteRoot = File.separator + "storage" + File.separator + volumeId + File.separator + pathInVolume;
        }
        if(document == null) {
            return absoluteRoot + File.separator + fileName;
        } else {
            return absoluteRoot;
        }
    }

    @Override
    public String getName() {
        if(document == null) {
            return fileName;
        }
        return documentName(document);
    }

    @Override
    public String getPath() {
        // Both states go through relativePath, so the result is relative to the app folder; a
        // pending entry appends its own name to the parent's relative path.
        if(document == null) {
            return(
                relativePath(parent) + File.separator + fileName
            );
        }
        return(

            relativePath(document)
        );
    }

    @Override
    public Uri getUri() {
        // A pending entry has no URI yet and returns null.
        if(document != null) {
            return document.getUri();
        }
        return null;
    }

    @Override
    public boolean isDirectory() {
        return document != null && document.isDirectory();
    }

    @Override
    public boolean isFile() {
        return document != null && document.isFile();
    }

    @Override
    public long lastModified() {
        // A pending entry reports 0 here and in length.
        return document == null ? 0 : document.lastModified();
    }

    @Override
    public long length() {
        return document == null ? 0 : document.length();
    }

    @Override
    public StorageFile[] listFiles() {
        final List<StorageFile> list = new LinkedList<>();
        if(document != null) {
            // Children come from the cache when this folder was listed before, so entries added by
            // other means stay invisible until clearCache runs; the order follows the HashMap, not
            // the provider.
            final DocumentFile[] children = listChildren(document);
            for(DocumentFile child : children) {
                list.add(new DocumentFileStorage(context, child));
            }
        }
        return list.toArray(new StorageFile[0]);
    }

    @Override
    public InputStream openInputStream() {
        try {
            if(document != null) {
                // An IllegalArgumentException from the resolver is swallowed and reported as
                // FileNotFoundException.
                try {
                    return context.getContentResolver().openInputStream(document.getUri());
                } catch(IllegalArgumentException ex) {
                    // ignore exception
                }
            }
            throw new FileNotFoundException();
        } catch(Throwable thrown) {
            // Any throwable, including the FileNotFoundException above, is rethrown unchanged
            // through sneakyThrow because this override declares no checked exceptions.
            throw DocumentFileStorage.<RuntimeException>sneakyThrow(thrown);
        }
    }

    @Override
    public OutputStream openOutput(boolean append)
            throws FileNotFoundException {
        // The first write on a pending entry creates the file in parent with a null MIME type,
        // under the name run through FileNames.normalize and AppUtils.sanitizeName; if creation
        // fails, the pending state stays and the call ends with FileNotFoundException.
        if(document == null) {
            final String safeName = AppUtils.sanitizeName(FileNames.normalize(fileName));
            document = createFile(parent, null, safeName);
            if (document != null) {
                parent = null;
                fileName = null;
            }
        }
        ContentResolver resolver = context.getContentResolver();
        if(resolver != null && document != null) {
            try {
                // Mode wa appends and w writes from the start; an IllegalArgumentException or
                // SecurityException from the resolver falls through to FileNotFoundException.
                return resolver.openOutputStream(document.getUri(), append ? "wa" : "w");
            } catch(IllegalArgumentException | SecurityException ex) {
                // ignore exception
            }
        }
        throw new FileNotFoundException();
    }

    @Override
    public void rename(String dstFileName) {
        if(document != null) {
            // When renameDocument returns false and the parent is known, the parent's listing is
            // searched for the new name and, on a hit, this object switches to that document;
            // after a successful rename, document is kept as it is.
            DocumentFile parent = document.getParentFile();
            if(
                    !renameDocument(document, dstFileName)
                            && parent != null
            ) {
                final DocumentFile renamedDocument = findChild(parent, dstFileName);
                if(renamedDocument != null) {
                    document = renamedDocument;
                }
            }
        }
    }

    // =========== internal ===========

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the direct child named childName, or null. The first call for a parent lists it via
     * listFiles and caches a name-to-document map, and later calls answer from that map. The
     * listing runs outside the lock, so two threads can both list and the later put replaces the
     * earlier map. When children share a name, only the last one listed is kept.
     */
    private static DocumentFile findChild(DocumentFile parent_, String childName) {
        final Uri parentUri = parent_.getUri();
        synchronized(cache) {
            final HashMap<String, DocumentFile> children = cache.get(parentUri);
            if(children != null) {
                return children.get(childName);
            }
        }
        final DocumentFile[] rawChildren;
        rawChildren = parent_.listFiles();
        final HashMap<String, DocumentFile> children = new HashMap<>();
        for(DocumentFile child : rawChildren) {
            children.put(documentName(child), child);
        }
        synchronized(cache) {
            cache.put(parentUri, children);
            return children.get(childName);
        }
    }

    /**
     * Uses the same caching as findChild but returns every cached child of document, in HashMap
     * order.
     */
    private static DocumentFile[] listChildren(DocumentFile document) {
        Uri uri = document.getUri();
        synchronized(cache) {
            HashMap<String, DocumentFile> children = cache.get(uri);
            if(children != null) {
                return children.values().toArray(new DocumentFile[0]);
            }
        }
        DocumentFile[] rawChildren = document.listFiles();
        HashMap<String, DocumentFile> children = new HashMap<>();
        for(DocumentFile child : rawChildren) {
            children.put(documentName(child), child);
        }
        synchronized(cache) {
            cache.put(uri, children);
            return children.values().toArray(new DocumentFile[0]);
        }
    }

    /**
     * Drops every cached listing, so the next lookups list their folders again.
     */
    static void clearCache() {
        synchronized(cache) {
            cache.clear();
        }
    }

    /**
     * Returns the part of the URI path after the last occurrence of the app folder name; for
     * example, a path ending in that name followed by /All/a.amr gives All/a.amr. A path without
     * the folder name is returned whole.
     */
    private static String relativePath(DocumentFile document) {
        String path = document.getUri().getPath();
        final String rootDirName = "TalkerACR";
        int i = path.lastIndexOf(rootDirName);
        if(i != -1) {
            // skip the folder name and the following separator; the folder itself gives ""
            path = path.substring(Math.min(i + rootDirName.length() + 1, path.length()));
        }
        return path;
    }

    /**
     * A tree is valid when it can be opened, is writable, and either is itself the app folder or
     * has a direct child with that name. ensureNoMedia, which may create folders and a file, runs
     * only on a valid tree with assureRootNomedia set.
     */
    static boolean isValidRoot(Context context, Uri folderUri, boolean assureRootNomedia) {
        final Context context_ = context.getApplicationContext();
        boolean isValid = false;
        final DocumentFile providedDocument = DocumentFile.fromTreeUri(context_, folderUri);
        if(
                providedDocument != null
                        && providedDocument.canWrite()
                        && (
                        "TalkerACR".equals(providedDocument.getName())
                                || DocumentFileStorage.findChild(providedDocument, "TalkerACR") != null
                )
        ) {
            isValid = true;
        }
        if(
                isValid
                        && assureRootNomedia
        ) {
            DocumentFileStorage.ensureNoMedia(context_, folderUri);
        }
        return isValid;
    }

    private static String documentName(DocumentFile document) {
        return document.getName();
    }

    /**
     * Finds or creates the app folder (the tree itself when it carries that name), then its All
     * subfolder, then a .nomedia file inside All. It returns quietly if either folder can't be
     * created.
     */
    static void ensureNoMedia(Context context_, Uri folderUri) {
        context_ = context_.getApplicationContext();
        final DocumentFile root = DocumentFile.fromTreeUri(context_, folderUri);
        DocumentFile appRoot;
        if(root != null && "TalkerACR".equals(root.getName())) {
            appRoot = root;
        } else {
            appRoot = DocumentFileStorage.findChild(root, "TalkerACR");
        }
        if(appRoot == null) {
            appRoot = DocumentFileStorage.createDirectory(root, "TalkerACR");
        }
        if(appRoot == null) {
            return;
        }
        DocumentFile documentAll = DocumentFileStorage.findChild(appRoot, "All");
        if(documentAll == null) {
            documentAll = DocumentFileStorage.createDirectory(appRoot, "All");
        }
        if(documentAll == null) {
            return;
        }
        if(DocumentFileStorage.findChild(documentAll, ".nomedia") == null) {
            DocumentFileStorage.createFile(documentAll, null, ".nomedia");
        }
    }

    /**
     * Renames under the cache lock and, on success, moves the parent's cached entry from the old
     * name to the new one, reusing the same document object as the value.
     */
    private static boolean renameDocument(DocumentFile document, String dstFileName) {
        synchronized(cache) {
            final String oldName = documentName(document);
            DocumentFile parent = document.getParentFile();
            if(document.renameTo(dstFileName)) {
                if(parent != null) {
                    HashMap<String, DocumentFile> parentEntry = cache.get(parent.getUri());
                    if(parentEntry != null) {
                        parentEntry.remove(oldName);
                        parentEntry.put(dstFileName, document);
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Resolves path, split at File.separator, inside the granted tree. If the tree root is the app
     * folder, the path is used as it is; otherwise the app folder name is prepended. Example: path
     * All/a.amr on a tree named Music gives the components folder, All and a.amr; the first two
     * are found or created, and a.amr is looked up inside All.
     */
    static DocumentFileStorage open(Context context, Uri folderUri, String path) throws Storage.CreateFileException {
        context = context.getApplicationContext();
        final DocumentFile providedDocument = DocumentFile.fromTreeUri(context, folderUri);
        String[] pathComponents;
        DocumentFile parentDocument;
        if(providedDocument != null && "TalkerACR".equals(providedDocument.getName())) {
            if (path.isEmpty()) {
                pathComponents = new String[0];
            } else {
                pathComponents = path.split(File.separator);
            }
        } else {
            String pathEx = "TalkerACR";
            if(!path.isEmpty()) pathEx += File.separator + path;
            pathComponents = pathEx.split(File.separator);
        }
        parentDocument = providedDocument;
        if(
                pathComponents.length != 0
                        && parentDocument != null
        ) {
            for(int i = 0; i < pathComponents.length - 1; i++) {
                DocumentFile nextParentDocument = DocumentFileStorage.findChild(parentDocument, pathComponents[i]);
                if(nextParentDocument == null) {
                    // Each newly created intermediate folder gets its own .nomedia file; a folder
                    // that can't be created ends the walk with CreateFileException naming the
                    // parent URI and the component.
                    nextParentDocument = createDirectory(parentDocument, pathComponents[i]);
                    if(nextParentDocument == null) {
                        throw new Storage.CreateFileException(parentDocument.getUri().toString() + File.separator + pathComponents[i]);
                    } else {
                        createFile(nextParentDocument, null, ".nomedia");
                    }
                }
                parentDocument = nextParentDocument;
            }
            String childName = pathComponents[pathComponents.length - 1];
            DocumentFile childDocument = findChild(parentDocument, childName);
            // A missing last component yields a pending entry that is created on first write or
            // mkdirs.
            if(childDocument == null) {
                return new DocumentFileStorage(context, parentDocument, childName);
            } else {
                return new DocumentFileStorage(context, childDocument);
            }
        } else {
            // Reached with zero components, that is an empty path on a tree that is itself the app
            // folder, or when the tree couldn't be opened; the instance wraps providedDocument as
            // it is.
            return new DocumentFileStorage(context, parentDocument);
        }
    }

    /**
     * Creates the folder under the cache lock and adds it to the parent's cached map when one
     * exists; the provider returns null when it can't create the folder.
     */
    private static DocumentFile createDirectory(DocumentFile parent, String fileName) {
        synchronized(cache) {
            Uri parentUri = parent.getUri();
            DocumentFile newFile = parent.createDirectory(fileName);
            HashMap<String, DocumentFile> parentChildren = cache.get(parentUri);
            if(parentChildren != null) {
                parentChildren.put(fileName, newFile);
            }
            return newFile;
        }
    }

    /**
     * Works like createDirectory but creates a file with the given MIME type, which is null in
     * every call in this class.
     */
    private static DocumentFile createFile(DocumentFile parent, String mimeType, String fileName) {
        synchronized(cache) {
            Uri parentUri = parent.getUri();
            DocumentFile newFile = parent.createFile(mimeType, fileName);
            HashMap<String, DocumentFile> parentChildren = cache.get(parentUri);
            if(parentChildren != null) {
                parentChildren.put(fileName, newFile);
            }
            return newFile;
        }
    }

    /**
     * Parent, URI, type and name are captured before delete so the cache can be updated
     * afterwards: on success, a folder's own cached listing is dropped and the name is removed
     * from the parent's map.
     */
    private static boolean deleteDocument(DocumentFile document) {
        synchronized(cache) {
            DocumentFile parentDocument = document.getParentFile();
            Uri oldUri = document.getUri();
            boolean isDirectory = document.isDirectory();
            final String oldName = documentName(document);
            if(document.delete()) {
                if(isDirectory) {
                    cache.remove(oldUri);
                }
                if(parentDocument != null) {
                    HashMap<String, DocumentFile> parentEntry = cache.get(parentDocument.getUri());
                    if(parentEntry != null) {
                        parentEntry.remove(oldName);
                    }
                }
                return true;
            }
            return false;
        }
    }
}
