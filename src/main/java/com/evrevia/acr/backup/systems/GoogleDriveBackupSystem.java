/*
 * Backs up call recordings and their JSON metadata to Google Drive and restores them, on top of
 * the separable backup base class. Sign-in goes through Google Sign-In, and start then builds the
 * authorized Drive client that every later request uses, so driveService must exist before
 * runAction, restoreAll or backupEntry run. Each run begins with runAction, which builds a
 * BackupScan that finds or creates the root folder and, for manual or larger runs, indexes
 * existing files by their TACRFLNM property into data/JSON pairs. backupEntry uses that index, or
 * per-file queries, to delete, upload or update each recording and its JSON, in per-date
 * subfolders when date separation is on. The email stored under KEY_CURRENT marks the connection
 * and lets construction restore the session.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;

import app.devices.StringIds;
import app.helpers.AppUtils;
import app.helpers.FileNames;
import app.helpers.RecordingNames;
import storage.StorageFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GoogleDriveBackupSystem extends AbstractSeparableBackupSystem {

    /**
     * Every Drive IO failure in this class is rethrown as this type, carrying only the exception's
     * localized message; the original exception is not kept as a cause.
     */
    private class DriveException extends BackupSystemException {
        public DriveException(String message) {
            super("GoogleDrive: " + message);
        }
    }

    /**
     * Receives one page of results at a time from listFiles; the implementations here either
     * collect pages into a list or index them.
     */
    private interface FileListCallback {
        void onPage(List<File> files);
    }

    /**
     * Remote state for one run: the root folder and, optionally, an index from base name to its
     * data/JSON pair. All Drive queries happen in the constructor, so building a scan may also
     * create the root folder.
     */
    private class BackupScan {
        final File root;
        final HashMap<String, FilePair> filesByName;
        BackupScan(BackupAction init, boolean scanFiles) throws BackupSystemException {
            root = findOrCreateRoot(init);
            if (scanFiles) {
                filesByName = scanFolders();
            } else
                filesByName = null;
        }

        /**
         * Covers the root and its direct child folders only, such as per-date folders, not deeper
         * nesting. The first listing gathers the folders, then each folder's non-folder files are
         * listed and indexed into one shared map.
         */
        private HashMap<String, FilePair> scanFolders() throws DriveException {
            LinkedList<File> folders = new LinkedList<File>();
            folders.add(root);
            listFiles(String.format("mimeType='%s' and trashed=false and '%s' in parents",
                    "application/vnd.google-apps.folder", root.getId()), new FileListCallback() {
                @Override
                public void onPage(List<File> files) {
                    folders.addAll(files);
                }
            });
            final HashMap<String, FilePair> pairs = new HashMap<String, FilePair>();
            for (File folder : folders) {
                GoogleDriveBackupSystem.this.listFiles(
                        String.format("mimeType!='%s' and trashed=false and '%s' in parents",
                        "application/vnd.google-apps.folder", folder.getId()),
                        new FileListCallback() {
                            @Override
                            public void onPage(List<File> files) {
                                // Files are matched by their TACRFLNM property, not by their Drive
                                // name, which holds the display title. A file without the property
                                // is ignored. Both halves of a pair share the key
                                // split(nameFull).name. If two files map to the same slot,
                                // the last one listed wins.
                                for (File file : files) {
                                    Map<String, String> properties = file.getProperties();
                                    String nameFull = properties == null ? null : properties.get(
                                            "TACRFLNM");
                                    if (nameFull != null) {
                                        String baseName = FileNames.split(nameFull).name;
                                        FilePair pair = pairs.get(baseName);
                                        if (pair == null) {
                                            pair = new FilePair();
                                            pairs.put(baseName, pair);
                                        }
                                        // Only a name whose extension equals ".json" fills the
                                        // JSON slot; any other extension, including none, fills
                                        // the data slot.
                                        if (".json".equals(FileNames.getExtension(
                                                nameFull, true))) {
                                            pair.jsonRef.name = nameFull;
                                            pair.jsonRef.file = file;
                                        } else {
                                            pair.dataRef.name = nameFull;
                                            pair.dataRef.file = file;
                                        }
                                    }
                                }
                            }
                        }
                );
            }
            return pairs;
        }

        /**
         * Searches the whole drive space for a non-trashed folder with the fixed root name, with
         * no parent restriction; if several match, the first one returned is used. When none
         * exists, one is created at the top level and init runs afterwards, so init fires only on
         * a freshly created root.
         */
        private File findOrCreateRoot(BackupAction init) throws BackupSystemException {
            List<File> roots = new LinkedList<File>();
            listFiles(String.format("mimeType='%s' and name='%s' and trashed=false",
                    "application/vnd.google-apps.folder", "Talker ACR"), new FileListCallback() {
                @Override
                public void onPage(List<File> files) {
                    roots.addAll(files);
                }
            });
            if (!roots.isEmpty()) {
                return roots.get(0);
            } else {
                File rootDir = createFolder(null, "Talker ACR");
                if (init != null)
                    init.run();
                return rootDir;
            }
        }
    }

    /**
     * name holds the TACRFLNM value and file the Drive metadata; both stay null until a matching
     * file is listed.
     */
    private static class FileRef {
        public String name;
        public File file;
    }

    private static class FilePair {
        final FileRef dataRef = new FileRef();
        final FileRef jsonRef = new FileRef();
    }

    /**
     * Preference store named "GoogleDriveAccounts", handed to the base class through openDatabase.
     */
    private final PrefStore accountStore;
    private final String defaultAccount = null;
    private GoogleSignInClient signInClient = null;
    private GoogleSignInAccount account = null;
    private Drive driveService = null;
    /**
     * Set by signIn, then called once from handleActivityResult and cleared.
     */
    private ResultCallback completionListener;

    /**
     * Maps a date folder name to its Drive folder. It is cleared at the start of each runAction,
     * so a folder removed between runs is looked up again.
     */
    private final HashMap<String, File> folderCache = new HashMap<String, File>();

    /**
     * Restores a session only when an email is stored. If a last signed-in account exists it is
     * used directly; otherwise a silent sign-in for that email with the drive.file scope is
     * attempted, and a failure disconnects, which clears the stored email. With no stored email
     * the object stays idle until signIn.
     */
    public GoogleDriveBackupSystem(Context context, BackupCallbacks callbacks,
                                   PrefStore database) {
        super(context, database, callbacks);
        accountStore = new PrefStore(context, "GoogleDriveAccounts");

        String email = getDatabase().getString(KEY_CURRENT, null);
        if (email != null) {
            account = GoogleSignIn.getLastSignedInAccount(context);
            if (account != null) {
                start(null);
            } else {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .setAccountName(email)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();
                signInClient = GoogleSignIn.getClient(context, gso);
                // Connecting is set before the asynchronous call; the listener then moves on to
                // start or to disconnect.
                setState(BackupState.Connecting);
                signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            account = task.getResult();
                            start(null);
                        } else {
                            disconnect();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void prepare(Activity activity) {
    }

    /**
     * Reads only the stored email, so it reports true even while sign-in is still pending.
     */
    public static boolean isConnected(PrefStore database) {
        return database.getString(KEY_CURRENT, null) != null;
    }

    /**
     * Gathers every page of the query into one list.
     */
    private List<File> queryFiles(String criteria) throws DriveException {
        final LinkedList<File> files = new LinkedList<File>();
        listFiles(criteria, new FileListCallback() {
            @Override
            public void onPage(List<File> page) {
                files.addAll(page);
            }
        });
        return files;
    }

    /**
     * Each request carries the previous nextPageToken (null the first time), and the loop ends
     * when a response has no token. Only id, name and properties are requested, so other File
     * fields are unset in the results. Pages reach the callback once each, in order; a failing
     * request throws and stops the loop, while pages already delivered stay delivered.
     */
    private void listFiles(String criteria, FileListCallback callback) throws DriveException {
        FileList result;
        String pageToken = null;
        do {
            try {
                Drive.Files.List req = driveService.files()
                        .list().setSpaces("drive").setFields("nextPageToken, files(id, name, properties)")
                        .setPageToken(pageToken);
                if (criteria != null)
                    req.setQ(criteria);
                result = req.execute();
            } catch (IOException e) {
                throw new DriveException(e.getLocalizedMessage());
            }
            pageToken = result.getNextPageToken();
            callback.onPage(result.getFiles());
        } while (pageToken != null);
    }

    // Returns 115 minus the given index.
    public static int reverseIndex(int index) {
        return 115 - index;
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode,
                                        int resultCode, Intent data) {
        // Only results for the request code used by signIn are handled; any other code returns
        // false.
        if (requestCode == REQUEST_SIGN_IN) {
            setState(BackupState.Connecting);
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                account = task.getResult();
                                // The email is stored before start, so isConnected and later
                                // constructions see the connection.
                                String email = account.getEmail();
                                getDatabase().putString(KEY_CURRENT, email);
                                start(activity);
                            } else {
                                disconnect();
                            }
                            // Runs after start or disconnect with the success flag, then is
                            // cleared so it fires at most once.
                            if (completionListener != null) {
                                completionListener.onResult(task.isSuccessful());
                                completionListener = null;
                            }
                        }
                    });
            // Returns true as soon as the result is recognized, even though the account arrives
            // later.
            return true;
        }
        return false;
    }

    /**
     * Used in start around the account credential, so each request is authorized by it and also
     * bounded by these timeouts.
     */
    private static HttpRequestInitializer withTimeouts(final HttpRequestInitializer httpRequestInitializer) {
        // The wrapped initializer runs first. Then the connect and read timeouts are set to 60000 ms on every request.
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                httpRequestInitializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(60000);
                httpRequest.setReadTimeout(60000);
            }
        };
    }

    /**
     * Needs account to be non-null: it is reached only after a successful sign-in or when a last
     * signed-in account exists.
     */
    @Override
    protected void start(Activity activity) {
        GoogleAccountCredential gcc = GoogleAccountCredential.usingOAuth2(getContext(),
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        gcc.setSelectedAccount(account.getAccount());
        // Build a new authorized API client service. The preference "googleDriveRootUrl" points it
        // at another server; without it the service's own address stays.
        driveService = new Drive.Builder(new NetHttpTransport(),
                new GsonFactory(), withTimeouts(gcc))
                .setRootUrl(getDatabase().getString("googleDriveRootUrl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(
                        getContext().getString(StringIds.appName)
                ).build();
        // Order matters: listFiles, uploadFile and the others dereference driveService, so it is
        // built before handing over to the base class.
        super.start(activity);
    }

    /**
     * Both static helpers read the given store directly and default to false.
     */
    public static boolean isOnlyStarred(PrefStore database) {
        return database.getBoolean(KEY_ONLY_STARRED, false);
    }

    public static boolean isSeparateByDate(PrefStore database) {
        return database.getBoolean(KEY_SEPARATE_DATE, false);
    }

    /**
     * Always creates a new folder and never checks for one with the same name, so callers search
     * first. With a null parent no parents are set and the folder lands at the top level.
     */
    private File createFolder(File parent, String name) throws DriveException {
        File metadata = new File()
                .setMimeType("application/vnd.google-apps.folder")
                .setName(name);
        if (parent != null) {
            metadata.setParents(Collections.singletonList(parent.getId()));
        }
        File folder = null;
        try {
            folder = driveService.files().create(metadata)
                    .execute();
        } catch (IOException e) {
            throw new DriveException(e.getLocalizedMessage());
        }
        return folder;
    }

    /**
     * Failures are swallowed, so a failed delete leaves the remote file in place while backupEntry
     * still returns normally.
     */
    private void deleteFile(File file) {
        try {
            driveService.files().delete(file.getId()).execute();
        } catch (IOException ignored) {}
    }

    /**
     * Streams the file's content in 32768-byte chunks into out. limitBytes of -1 means no limit.
     * The output stream is closed on every path; on success it returns true, and an IO failure
     * throws.
     */
    private boolean downloadTo(File file, OutputStream out, int limitBytes)
            throws DriveException {
        InputStream in = null;
        int total = 0;
        try {
            in = driveService.files().get(file.getId()).executeMediaAsInputStream();
            final int bufSize = 0x8000;
            byte[] buf = new byte[bufSize];
            while (true){
                int count = in.read(buf, 0, bufSize);
                if (count <= 0)
                    break;
                out.write(buf, 0, count);
                total += count;
                // The check runs after the write, so up to one more chunk than the limit can be
                // written; with a 10240-byte limit, a single 32768-byte read writes all of it
                // before stopping.
                if (limitBytes != -1 && total > limitBytes)
                    break;
            }
            in.close();
        } catch (IOException e) {
            // Both streams are closed before rethrowing so neither is left open.
            try {
                out.close();
                if (in != null)
                    in.close();
            } catch (IOException ignored) {}
            throw new DriveException(e.getLocalizedMessage());
        }
        try {
            out.close();
        } catch (IOException ignored) {}
        return true;
    }

    /**
     * Creates a new Drive file when file is null, otherwise updates that file's content and
     * metadata by id. name becomes the Drive display name, while srcFileName becomes the TACRFLNM
     * property and supplies the extension for the MIME type. The input stream is closed on every
     * path.
     */
    private File uploadFile(File parentDir, File file, String srcFileName, String name, InputStream in, long size)
            throws DriveException {
        InputStreamContent cont = new InputStreamContent(null, in);
        // The content is marked retryable and its length is given up front, so the request carries
        // a known size.
        cont.setRetrySupported(true);
        cont.setLength(size);

        File content = new File();
        content.setName(name);
        // Parents are set only on creation; an update does not move an existing file.
        if (file == null && parentDir != null) {
            content.setParents(Collections.singletonList(parentDir.getId()));
        }
        String ext = FileNames.getExtension(srcFileName, false);
        String mimeType = AppUtils.getMimeType(ext);
        // When no MIME type is known for the extension, none is set.
        if (mimeType != null)
            content.setMimeType(mimeType);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("TACRFLNM", srcFileName);
        content.setProperties(properties);
        File res;
        if (file == null) {
            try {
                res = driveService.files().create(content, cont).execute();
            } catch (IOException e) {
                try {
                    in.close();
                } catch (IOException ignored) { }
                throw new DriveException(e.getLocalizedMessage());
            }
        } else {
            try {
                res = driveService.files().update(file.getId(), content, cont).execute();
            } catch (IOException e) {
                try {
                    in.close();
                } catch (IOException ignored) { }
                throw new DriveException(e.getLocalizedMessage());
            }
        }
        try {
            in.close();
        } catch (IOException ignored) { }
        return res;
    }

    /**
     * Backslashes are escaped before single quotes, so the backslashes added for the quotes are
     * not doubled again; a name O'Neil.amr becomes O\'Neil.amr inside the quoted literal. Only
     * direct children of folder are searched, and the first match wins.
     */
    private File findFileByProperty(File folder, String fileName) throws DriveException {
        List<File> files = queryFiles(
                String.format("mimeType!='%s' and trashed=false and '%s' in parents and " +
                        "properties has {key='%s' and value='%s'}",
                        "application/vnd.google-apps.folder",
                        folder.getId(), "TACRFLNM", fileName.replace("\\", "\\\\").replace("'", "\\'"))
        );
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * backupEntry casts its rootObj back to BackupScan, so the scan returned here is what it
     * relies on. With entryCount 5 and manual false no index is built; with 6 a full scan runs.
     */
    @Override
    protected Object runAction(BackupAction init, boolean manual, int entryCount) throws BackupSystemException {
        folderCache.clear();
        // The folder cache only lives for a single run. A full listing is built when manual is set
        // or entryCount is above 5. Otherwise filesByName is null and backupEntry looks up each file by
        // property in its target folder.
        return new BackupScan(init, manual || entryCount > 5);
    }

    /**
     * Nothing to release: the scan holds no open streams or connections.
     */
    @Override
    protected void onFinalize(Object rootObj) {
    }

    /**
     * Always performs a full scan, with no init, and writes each pair that has a data file into
     * "All" in local storage under its normalized name. The JSON is downloaded only after its data
     * file, capped near 10 KiB, and stored into the record found at the same path without
     * extension.
     */
    @Override
    protected void restoreAll(final ProgressCallback callback) throws BackupSystemException {
        BackupScan backup = new BackupScan(null, true);
        int index = 0;
        for (FilePair pair : backup.filesByName.values()) {
            // A cancel stops before the next pair is downloaded; files already written stay.
            if (callback.isCancelled())
                break;
            try {
                if (pair.dataRef.file != null && pair.dataRef.name != null) {
                    String localName = FileNames.normalize(pair.dataRef.name);
                    // Names come from remote properties, so anything with separators, "." or ".."
                    // is skipped and cannot place a file outside "All".
                    if (isPlainFileName(localName)) {
                        OutputStream out;
                        try {
                            out = Storage.resolveFile(getContext(), "All" +
                                    java.io.File.separator + localName).openOutputStream();
                        } catch (Storage.CreateFileException e) {
                            throw new DriveException(e.getMessage());
                        }
                        if (downloadTo(pair.dataRef.file, out, -1) && pair.jsonRef.file != null) {
                            ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
                            if (downloadTo(pair.jsonRef.file, jsonOut, 10 * 1024)) {
                                String path = "All" + java.io.File.separator + FileNames.removeExtension(localName);
                                CallRecord record = RecordPropertiesStore.findByPath(getContext(), path);
                                record.setData(jsonOut.toString("UTF-8"));
                                RecordPropertiesStore.save(getContext(), path, record);
                            }
                        }
                    }
                }
            } catch (IOException ignored) { }
            ++index;
            // Every pair counts, restored or skipped, so the last one reports 100; three pairs
            // report 33, 66 and 100 by integer division.
            callback.onProgress(100 * index / backup.filesByName.size());
        }
    }

    @Override
    protected String getSeparateKey() {
        return KEY_SEPARATE_DATE;
    }

    @Override
    protected String getOnlyStarredKey() {
        return KEY_ONLY_STARRED;
    }

    /**
     * With date separation, the folder named from the record's date is found under parent by name,
     * or created, and cached for the rest of the run; a second recording from the same day reuses
     * the cached folder without a query. Otherwise parent itself is returned.
     */
    private File resolveFolder(File parent, RecordingNames.RecordingInfo recordInfo) throws DriveException {
        if (getSeparateByDate()) {
            String folderName = DateFormatter.format(recordInfo.date);
            File folder = folderCache.get(folderName);
            if (folder == null) {
                List<File> folders = queryFiles(String.format("mimeType='%s' and trashed=false and '%s' in parents and name='%s'",
                        "application/vnd.google-apps.folder", parent.getId(), folderName));
                if (!folders.isEmpty())
                    folder = folders.get(0);
                else
                    folder = createFolder(parent, folderName);
                folderCache.put(folderName, folder);
            }
            return folder;
        } else
            return parent;
    }

    /**
     * shortName is a relative path whose last segment is the local file name, used as the data
     * file's TACRFLNM value and, without extension, as the index key. A removal deletes both
     * remote files and stops. Any failure is rethrown unchanged through sneakyThrow, since this
     * override declares no checked exceptions.
     */
    @Override
    protected void backupEntry(Object rootObj, boolean manual,
                               String shortName, JSONObject metaJson) {
        try {
            BackupScan backup = (BackupScan)rootObj;
            String[] parts = shortName.split(java.io.File.separator);
            // A shortName made only of separators splits into an empty array.
            if (parts.length == 0)
                return;

            String localName = parts[parts.length - 1];
            CallRecord record = RecordPropertiesStore.findByPath(
                    getContext(), FileNames.removeExtension(shortName)
            );
            RecordingNames.RecordingInfo recordInfo = RecordingNames.buildRecordingInfo(
                    getContext(), localName, record
            );
            PrefStore database = getDatabase();
            // The title becomes the Drive display name of both uploaded files.
            String title = recordInfo.buildTitle(database, null);
            File folder = resolveFolder(backup.root, recordInfo);
            File newFile, dataFile = null, jsonFile = null;
            if (backup.filesByName != null) {
                // This key must equal the one scanFolders built from the property value, or the
                // pair is not found and new files are created.
                FilePair pair = backup.filesByName.get(FileNames.removeExtension(localName));
                if (pair != null) {
                    dataFile = pair.dataRef.file;
                    jsonFile = pair.jsonRef.file;
                }
            } else {
                dataFile = findFileByProperty(folder, localName);
                jsonFile = findFileByProperty(folder, FileNames.removeExtension(localName)
                        + ".json");
            }

            if (isRemove(metaJson)) {
                if (dataFile != null)
                    deleteFile(dataFile);
                if (jsonFile != null)
                    deleteFile(jsonFile);
                return;
            }

            // Starts as the remote data file, so the JSON is still refreshed when the data upload
            // is skipped. The JSON is uploaded only if a data file exists remotely or was just
            // uploaded.
            newFile = dataFile;

            // shouldUpload is told whether a remote data file already exists.
            if (shouldUpload(dataFile != null, record, manual, metaJson)) {
                StorageFile inFile;
                try {
                    inFile = Storage.resolveFile(getContext(), shortName);
                } catch (Storage.CreateFileException e) {
                    throw new DriveException(e.getMessage());
                }
                // A missing or unreadable local file skips the upload quietly, leaving newFile as
                // the existing remote file, possibly null.
                if (inFile.exists() && inFile.canRead()) {
                    InputStream in;
                    long length;
                    try {
                        in = inFile.openInputStream();
                        length = inFile.length();
                        newFile = uploadFile(folder, dataFile, localName, title, in, length);
                    } catch (IOException e) {
                        // An unreadable recording is not backed up: the entry stays pending.
                        throw new DriveException(e.getLocalizedMessage());
                    }
                }
            }

            // A null newFile means no remote data file exists, so no JSON is uploaded alone.
            if (newFile != null) {
                try {
                    String jsonLocalName = FileNames.removeExtension(localName);
                    String jsonName = FileNames.removeExtension(title);
                    byte[] modelJsonData = record.getData().getBytes("UTF-8");
                    // The JSON carries TACRFLNM = removeExtension(localName) + ".json", which is what
                    // scanning and findFileByProperty match on. Its Drive name is the title plus
                    // ".json".
                    uploadFile(folder, jsonFile, jsonLocalName + ".json",
                            jsonName + ".json",
                            new ByteArrayInputStream(modelJsonData),
                            modelJsonData.length);
                } catch (IOException ignored) { }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unlike the constructor, no account name is preset, so the user picks the account. The result
     * returns through handleActivityResult under REQUEST_SIGN_IN.
     */
    @Override
    public void signIn(Activity activity, ResultCallback listener) {
        completionListener = listener;
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
        GoogleSignInOptions gso = gsoBuilder.requestEmail().build();
        signInClient = GoogleSignIn.getClient(getContext(), gso);
        activity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_SIGN_IN);
    }

    /**
     * Returns null whenever no account is held, even if an email is still stored.
     */
    @Override
    public String getAccountKey() {
        return account == null ? null : getDatabase().getString(KEY_CURRENT, defaultAccount);
    }

    @Override
    public void disconnect() {
        // Access is revoked only when this object holds a client; after a restore from the last
        // signed-in account signInClient is null and only the local state is cleared.
        if (signInClient != null) {
            signInClient.revokeAccess();
            signInClient.signOut();
            signInClient = null;
        }
        account = null;
        driveService = null;
        // Clearing the stored email makes isConnected false, and the next construction
        // will not try to restore the session.
        getDatabase().remove(KEY_CURRENT);
        stop();
    }

    /**
     * The base class works against the per-account store opened in the constructor.
     */
    @Override
    protected PrefStore openDatabase() {
        return accountStore;
    }

    // A single file name without directory components.
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(java.io.File.separatorChar) < 0;
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Compared in handleActivityResult to recognize the sign-in activity's result.
     */
    private static final int REQUEST_SIGN_IN = 34539;
    /**
     * These keys are read from the store returned by getDatabase, and by the static helpers from
     * whichever store they are given.
     */
    private static final String KEY_CURRENT = "googleDriveCurrentAccount";
    private static final String KEY_SEPARATE_DATE = "googleDriveSeparateByDate";
    private static final String KEY_ONLY_STARRED = "googleDriveOnlyStarred";
}
