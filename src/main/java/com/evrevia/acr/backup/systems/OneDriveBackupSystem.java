/*
 * Backs up call recordings and their JSON properties to the app folder of a Microsoft Graph drive,
 * and restores them from there. connect creates a single-account MSAL app, signs in interactively
 * when given an Activity, and builds the Graph client whose auth provider fetches a fresh token
 * silently before every request. runAction may build an ItemIndex that maps each recording's local
 * name, stored in the remote item's description before '#', to its remote file and properties
 * file. backupEntry then uploads or deletes through folder lookups cached in itemCache, and
 * restoreAll downloads everything from a full index. Every remote operation needs graphClient to
 * be set, and requireConnected enforces that.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ChunkedUploadProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.DriveItemRequestBuilder;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;

import storage.StorageFile;
import app.helpers.FileNames;
import app.helpers.RecordingNames;
import app.devices.ItemIds;
import app.devices.StringIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OneDriveBackupSystem extends AbstractSeparableBackupSystem {
    /**
     * Preference store named "OneDriveAccounts", handed to the base class through openDatabase.
     */
    private final PrefStore accountStore;
    /**
     * Set once the MSAL app has been created in connect and cleared by disconnect. The Graph auth
     * provider reads it on every request to refresh the token.
     */
    ISingleAccountPublicClientApplication accountApp;
    /**
     * Stays null until the token handler in connect runs. requireConnected turns that null into an
     * error.
     */
    private IGraphServiceClient graphClient;
    /**
     * Maps a slash-joined folder path under the app folder, such as "d/properties", to its
     * DriveItem so ensurePath skips repeated lookups. runAction empties it at the start of each
     * run.
     */
    private final HashMap itemCache = new HashMap();

    public OneDriveBackupSystem(Context context, BackupSystem.BackupCallbacks callbacks, PrefStore database) {
        super(context, database, callbacks);
        this.accountStore = new PrefStore(context, "OneDriveAccounts");
        // On a non-Activity context connect skips interactive sign-in and builds the client with
        // an empty header, relying on silent token refresh.
        if (lastAccount() != null) {
            connect(getContext(), null);
        }
    }

    // The local file name is kept in the item's description, before the '#'.
    private String getDescriptionPrefix(DriveItem item) {
        if (item.description == null) {
            return null;
        }
        // Cuts at the first '#'. For example, "rec.m4a # text" gives "rec.m4a", and a description
        // without '#' gives null.
        int hashIndex = item.description.indexOf("#");
        if (hashIndex == -1) {
            return null;
        }
        return item.description.substring(0, hashIndex).trim();
    }

    // A local file name is a single path component inside the recordings folder.
    private static boolean isPlainFileName(String name) {
        // restoreAll builds a local path from a remote description, so a name such as ".." or
        // "a/b" is rejected here and the file can't land outside the "All" folder.
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    public static boolean isConnected(PrefStore storage) {
        // Static check against whatever store is passed; it only tests that an account name has
        // been saved.
        return storage.getString("oneDriveNEWLastAccount", null) != null;
    }

    // Walks the path from the app folder, creating missing folders and caching each level.
    private DriveItem ensurePath(String[] pathComponents) throws BackupSystem.BackupSystemException {
        DriveItem folder = null;
        DriveItem parent = null;
        int i = 0;
        while (i < pathComponents.length) {
            i++;
            // The key is the path up to and including this component. For ["d","properties"] the
            // first pass uses "d" and the second "d/properties".
            String key = TextUtils.join("/", Arrays.copyOfRange(pathComponents, 0, i));
            String component = pathComponents[i - 1];
            DriveItem current = (DriveItem) this.itemCache.get(key);
            if (current == null) {
                // A null parent means the app folder, so the first component is looked up directly
                // under it.
                current = findItem(parent, component);
                // A missing item, a deleted one or a plain file with the same name all lead to a
                // new folder being posted under the parent.
                if (current == null || current.deleted != null || current.folder == null) {
                    DriveItem item = new DriveItem();
                    item.folder = new Folder();
                    item.name = component;
                    current = itemRequest(parent).children().buildRequest().post(item);
                }
                this.itemCache.put(key, current);
            }
            parent = current;
            folder = parent;
        }
        // Returns the deepest folder; an empty array returns null, which the request helpers treat
        // as the app folder.
        return folder;
    }

    private List conflictOptions() {
        // Makes uploads overwrite an existing item of the same name instead of failing on the
        // conflict.
        return Collections.singletonList(new QueryOption("@name.conflictBehavior", "replace"));
    }

    private void setDescription(DriveItem file, String prefix) {
        // Writes "prefix # suffix". getDescriptionPrefix undoes this by cutting at the first '#'
        // and trimming, so the round trip holds only while the prefix has no '#'.
        file.description = prefix + " # " + getContext().getString(StringIds.descriptionSuffix);
    }

    private boolean matchesDescriptionPrefix(DriveItem file, String encoded) {
        // A null prefix never equals the encoded name, so items without a description always count
        // as a mismatch.
        String prefix = getDescriptionPrefix(file);
        return encoded.equals(prefix);
    }

    private DriveItem ensureFolder(RecordingNames.RecordingInfo recordingInfo, boolean isProperties) throws BackupSystem.BackupSystemException {
        // Layout with date separation: "<date>/" for recordings and "<date>/properties/" for
        // properties. Without it, recordings go in the app folder itself (null) and properties in
        // "properties/".
        if (getSeparateByDate()) {
            String dateComponent = DateFormatter.format(recordingInfo.date);
            return ensurePath(isProperties ? new String[]{dateComponent, "properties"} : new String[]{dateComponent});
        }
        if (isProperties) {
            return ensurePath(new String[]{"properties"});
        }
        return null;
    }

    private DriveItem uploadSmall(DriveItem folder, String fileName, byte[] buffer) throws BackupSystem.BackupSystemException {
        try {
            // Single PUT to the child's content, addressing the child by name so it need not exist
            // yet.
            return childRequest(folder, fileName).content().buildRequest(conflictOptions()).put(buffer);
        } catch (ClientException e) {
            throw new OneDriveException(e.getMessage());
        }
    }

    private DriveItem uploadLarge(DriveItem folder, String fileName, final InputStream buffer, final int fileSize) throws BackupSystem.BackupSystemException {
        // One-element arrays let the anonymous callback hand its outcome back to this method,
        // which reads them after upload returns.
        final DriveItem[] result = new DriveItem[1];
        final Exception[] error = new Exception[1];
        IProgressCallback<DriveItem> callback = new IProgressCallback<DriveItem>() {
            public void setResult(DriveItem driveItem) {
                result[0] = driveItem;
            }

            @Override
            public void progress(long current, long max) {
            }

            @Override
            public void success(DriveItem item) {
                setResult(item);
            }

            @Override
            public void failure(ClientException ex) {
                error[0] = ex;
            }
        };
        try {
            UploadSession session = childRequest(folder, fileName).createUploadSession(new DriveItemUploadableProperties()).buildRequest().post();
            // The provider gets its own client whose auth provider adds no header; requests go to
            // the upload session's own URL.
            ChunkedUploadProvider<DriveItem> provider = new ChunkedUploadProvider<>(session, GraphServiceClient.builder().authenticationProvider(new IAuthenticationProvider() {
                @Override
                public void authenticateRequest(IHttpRequest request) {
                }
            }).buildClient(), buffer, fileSize, DriveItem.class);
            // Sends the stream in chunks of 3276800 bytes, which is ten 320 KiB units.
            provider.upload(conflictOptions(), callback, 3276800, 5);
        } catch (IOException ex) {
            error[0] = ex;
        }
        try {
            // The stream is closed whether the upload succeeded or failed, including a stream
            // opened by uploadFile.
            buffer.close();
        } catch (Exception ignored) {
        }
        if (error[0] != null) {
            throw new OneDriveException(error[0].getMessage());
        }
        return result[0];
    }

    // Content under 4 MiB goes in one request, larger content through an upload session.
    private DriveItem uploadBytes(DriveItem folder, byte[] buffer, String originalName, String submittedName) throws BackupSystem.BackupSystemException {
        int size = buffer.length;
        // The cut-off is 4194304 bytes (4 MiB). For example, a 10,240-byte properties file goes
        // through the single PUT, while a 5 MiB buffer goes through an upload session.
        DriveItem file = size < 4194304 ? uploadSmall(folder, submittedName, buffer) : uploadLarge(folder, submittedName, new ByteArrayInputStream(buffer), size);
        return patchDescription(file, originalName);
    }

    // On a 409 conflict the item is fetched again and the patch retried.
    private DriveItem patchDescription(DriveItem uploaded, String description) throws BackupSystem.BackupSystemException {
        // A null upload result passes straight through. An item whose description already holds
        // the name needs no patch.
        if (uploaded == null || matchesDescriptionPrefix(uploaded, description)) {
            return uploaded;
        }
        while (true) {
            try {
                // The patch body carries only the description, so other item fields are left as
                // they are.
                DriveItem patch = new DriveItem();
                setDescription(patch, description);
                return itemRequest(uploaded).buildRequest().patch(patch);
            } catch (ClientException e) {
                if (e instanceof GraphServiceException) {
                    GraphServiceException gse = (GraphServiceException) e;
                    // A 409 conflict makes the loop fetch the item again and retry the patch. The
                    // loop continues for as long as each patch returns 409; any other error ends
                    // it with an exception.
                    if (gse.getResponseCode() == 409) {
                        try {
                            uploaded = itemRequest(uploaded).buildRequest().get();
                        } catch (ClientException ee) {
                            throw new OneDriveException(ee.getMessage());
                        }
                        continue;
                    }
                }
                throw new OneDriveException(e.getMessage());
            }
        }
    }

    private DriveItem uploadFile(DriveItem folder, String localPath, String originalName, String submittedName) throws BackupSystem.BackupSystemException {
        StorageFile localFile;
        DriveItem result;
        try {
            localFile = Storage.resolveFile(getContext(), localPath);
            result = null;
        } catch (Storage.CreateFileException e) {
            throw new OneDriveException(e.getMessage());
        }
        try {
            InputStream inputStream = localFile.openInputStream();
            // The size is cast to int, and files under 4 MiB are read fully into memory.
            int fileSize = (int) localFile.length();
            if (fileSize < 4194304) {
                byte[] buffer = new byte[fileSize];
                new DataInputStream(inputStream).readFully(buffer, 0, fileSize);
                inputStream.close();
                result = uploadSmall(folder, submittedName, buffer);
            } else {
                // Larger files stream directly. uploadLarge closes the stream.
                result = uploadLarge(folder, submittedName, inputStream, fileSize);
            }
        } catch (IOException e) {
            // A recording removed since it was queued has nothing to send; any other failed read
            // keeps the entry pending.
            if (localFile.exists()) {
                throw new OneDriveException(e.getMessage());
            }
        }
        // If the file vanished, result stays null here, so patchDescription returns null and
        // backupEntry skips the properties upload.
        return patchDescription(result, originalName);
    }

    public static boolean isOnlyStarred(PrefStore database) {
        return database.getBoolean("oneDriveOnlyStarred", false);
    }

    public static boolean isSeparateByDate(PrefStore database) {
        return database.getBoolean("oneDriveSeparateByDate", false);
    }

    private void requireConnected() throws BackupSystem.BackupSystemException {
        if (this.graphClient == null) {
            throw new OneDriveException("Not connected. Please check your network connection state.");
        }
    }

    private void connect(Context context, final BackupSystem.ResultCallback connectCallback) {
        // The state is set before authentication finishes. A saved account counts as Connected
        // straight away.
        if (lastAccount() == null) {
            setState(BackupSystem.BackupState.Connecting);
        } else {
            setState(BackupSystem.BackupState.Connected);
        }
        final boolean isActivityContext = context instanceof Activity;
        // Reports every auth error against the Connecting state. Only interactive outcomes,
        // meaning sign-in failure or cancel from an Activity, also disconnect and report false to
        // the caller.
        final callbacks.ResultCallback authHandler = new callbacks.ResultCallback() {
            public void handle(Callbacks.AuthOutcome outcome) {
                if (outcome.error != null) {
                    OneDriveBackupSystem.this.notifyError(BackupSystem.BackupState.Connecting, new OneDriveException(outcome.error.getMessage()).getMessage());
                }
                if (outcome.interactive) {
                    OneDriveBackupSystem.this.disconnect();
                    if (connectCallback != null) {
                        connectCallback.onResult(false);
                    }
                }
            }

            @Override
            public void accept(Object outcome) {
                handle((Callbacks.AuthOutcome) outcome);
            }
        };
        // The same scopes are requested at sign-in and on every silent refresh.
        final String[] requiredScopes = {"Files.ReadWrite.AppFolder", "Files.ReadWrite.All"};
        // Builds the Graph client from the initial authorization header and then starts the backup
        // system.
        final callbacks.ResultCallback tokenHandler = new callbacks.ResultCallback() {
            public void handle(final String token) {
                OneDriveBackupSystem.this.graphClient = GraphServiceClient.builder().authenticationProvider(new IAuthenticationProvider() {
                    private String authHeader;

                    {
                        this.authHeader = token;
                    }

                    // Refreshes the token silently before each request.
                    @Override
                    public void authenticateRequest(IHttpRequest request) {
                        try {
                            // Asks MSAL for a token for the default authority. On failure it
                            // reports a non-interactive outcome, which raises an error but does
                            // not disconnect, and the previous header is sent again.
                            this.authHeader = OneDriveBackupSystem.this.accountApp.acquireTokenSilent(requiredScopes, OneDriveBackupSystem.this.accountApp.getConfiguration().getDefaultAuthority().getAuthorityURL().toString()).getAuthorizationHeader();
                        } catch (Exception authEx) {
                            authHandler.accept(new Callbacks.AuthOutcome(authEx, false));
                        }
                        request.addHeader("Authorization", this.authHeader);
                    }
                }).buildClient();
                // The preference "oneDriveServiceRoot" points the client at another server.
                OneDriveBackupSystem.this.graphClient.setServiceRoot(OneDriveBackupSystem.this.getDatabase().getString("oneDriveServiceRoot", OneDriveBackupSystem.this.graphClient.getServiceRoot()));
                // Starts with the Activity when connect was given one, otherwise with null.
                OneDriveBackupSystem.this.start(context instanceof Activity ? (Activity) context : null);
            }

            @Override
            public void accept(Object token) {
                handle((String) token);
            }
        };
        PublicClientApplication.createSingleAccountPublicClientApplication(context, ItemIds.msalConfig, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(final ISingleAccountPublicClientApplication accountApp) {
                OneDriveBackupSystem.this.accountApp = accountApp;
                if (isActivityContext) {
                    OneDriveBackupSystem.this.accountApp.signIn((Activity) context, null, requiredScopes, new AuthenticationCallback() {
                        @Override
                        public void onSuccess(IAuthenticationResult authenticationResult) {
                            // The username is saved as the account key, which lastAccount,
                            // getAccountKey and isConnected all read.
                            String accountId = authenticationResult.getAccount().getUsername();
                            OneDriveBackupSystem.this.getDatabase().putString("oneDriveNEWLastAccount", accountId);
                            if (connectCallback != null) {
                                connectCallback.onResult(true);
                            }
                            // The caller is told about success before the Graph client exists.
                            tokenHandler.accept(authenticationResult.getAuthorizationHeader());
                        }

                        @Override
                        public void onError(MsalException authException) {
                            authHandler.accept(new Callbacks.AuthOutcome(authException, isActivityContext));
                        }

                        @Override
                        public void onCancel() {
                            authHandler.accept(new Callbacks.AuthOutcome(null, isActivityContext));
                        }
                    });
                } else {
                    // Without an Activity no sign-in UI can be shown, so the client starts with an
                    // empty header and relies on silent refresh per request.
                    tokenHandler.accept("");
                }
            }

            @Override
            public void onError(MsalException exception) {
                authHandler.accept(new Callbacks.AuthOutcome(exception, isActivityContext));
            }
        });
    }

    // Copies the item's content; a limit of -1 reads everything.
    private void download(DriveItem item, OutputStream out, int limit) throws IOException {
        InputStream in = itemRequest(item).content().buildRequest().get();
        byte[] buffer = new byte[32768];
        int totalRead = 0;
        while (true) {
            // The loop stops when read returns 0 or -1.
            int read = in.read(buffer, 0, buffer.length);
            if (read <= 0) {
                break;
            }
            out.write(buffer, 0, read);
            totalRead += read;
            // The limit is checked after writing, so output can pass it by up to one read. With a
            // limit of 10240, a first read of 20000 bytes is written in full before the loop
            // stops.
            if (limit != -1 && totalRead > limit) {
                break;
            }
        }
        try {
            in.close();
        } catch (Exception ignored) {
        }
    }

    private DriveItem findItem(DriveItem parent, String name) throws BackupSystem.BackupSystemException {
        try {
            // Resolves name as a path relative to parent and selects the fields that ensurePath
            // and the description checks need.
            return itemRequest(parent).itemWithPath(name).buildRequest().select("name,file,folder,id,deleted,description").get();
        } catch (ClientException e) {
            if (e instanceof GraphServiceException) {
                GraphServiceException gse = (GraphServiceException) e;
                // A 404 means the item is absent and gives null; any other error becomes an
                // exception.
                if (gse.getResponseCode() == 404) {
                    return null;
                }
            }
            throw new OneDriveException(e.getMessage());
        }
    }

    private String lastAccount() {
        return getDatabase().getString("oneDriveNEWLastAccount", null);
    }

    // A null item stands for the app folder.
    private IDriveItemRequestBuilder itemRequest(DriveItem item) {
        if (item == null) {
            // "approot" is the Graph special folder for the app's own folder.
            return this.graphClient.me().drive().special("approot");
        }
        return this.graphClient.me().drive().items(item.id);
    }

    private IDriveItemRequestBuilder childRequest(DriveItem folder, String child) {
        String url = itemRequest(folder).getRequestUrlWithAdditionalSegment("children");
        // Builds a ".../children('name')" URL with the name escaped by Uri.encode, so content PUT
        // and upload-session calls can address a child that may not exist yet.
        return new DriveItemRequestBuilder(url + "('" + Uri.encode(child) + "')", this.graphClient, null);
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No activity result is handled here.
        return false;
    }

    @Override
    public void prepare(Activity activity) {
    }

    @Override
    protected Object runAction(BackupSystem.BackupAction action, boolean initialSync, final int maxScannedFiles) throws BackupSystem.BackupSystemException {
        // Cached folders may have been deleted remotely since the last run, so they are looked up
        // again.
        this.itemCache.clear();
        requireConnected();
        // A full index is built only on initial sync or when more than 10 files were scanned; 11
        // builds one, 10 does not. Otherwise entries is null and backupEntry looks up each file
        // separately.
        return new ItemIndex(initialSync || maxScannedFiles > 10);
    }

    @Override
    protected void restoreAll(BackupSystem.ProgressCallback progressCallback) throws BackupSystem.BackupSystemException {
        requireConnected();
        try {
            final String separator = File.separator;
            // Restore always walks the whole remote tree.
            ItemIndex index = new ItemIndex(true);
            Iterator iterator = index.entries.entrySet().iterator();
            int completed = 0;
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Cancelling returns at once, keeping the files restored so far.
                if (!progressCallback.isCancelled()) {
                    IndexEntry pair = (IndexEntry) entry.getValue();
                    DriveItem item = pair.file;
                    if (item != null) {
                        String desc = getDescriptionPrefix(item);
                        // Entries without a recording file, or whose description gives no plain
                        // name, are skipped and don't count toward progress.
                        if (desc != null && isPlainFileName(FileNames.normalize(desc))) {
                            String filename = FileNames.normalize(desc);
                            try {
                                final StorageFile localFile = Storage.resolveFile(getContext(), "All" + separator + filename);
                                try {
                                    try (OutputStream out = localFile.openOutputStream()) {
                                        download(pair.file, out, -1);
                                    }
                                    if (pair.propertiesFile != null) {
                                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                                        // Properties are read up to about 10 KiB and saved only
                                        // when non-empty, under the recording's "All/<name without
                                        // extension>" path.
                                        download(pair.propertiesFile, data, 10240);
                                        String json = data.toString("UTF-8");
                                        if (json.length() != 0) {
                                            String key = FileNames.removeExtension(filename);
                                            String entryPath = "All" + separator + key;
                                            CallRecord properties = RecordPropertiesStore.findByPath(getContext(), entryPath);
                                            properties.setData(json);
                                            RecordPropertiesStore.save(getContext(), entryPath, properties);
                                        }
                                    }
                                } catch (Exception ex) {
                                    try {
                                        // A partly written local file is removed before the error
                                        // is raised.
                                        localFile.delete();
                                        throw new OneDriveException(ex.getMessage());
                                    } catch (ClientException e) {
                                        throw new OneDriveException(e.getMessage());
                                    }
                                }
                                completed++;
                                // Percent of index entries handled. For example, after 2 of 3
                                // entries the value is 200/3 = 66.
                                progressCallback.onProgress((completed * 100) / index.entries.size());
                            } catch (Storage.CreateFileException e2) {
                                throw new OneDriveException(e2.getMessage());
                            }
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (ClientException e3) {
            throw new OneDriveException(e3.getMessage());
        }
    }

    @Override
    protected String getSeparateKey() {
        return "oneDriveSeparateByDate";
    }

    @Override
    protected String getOnlyStarredKey() {
        return "oneDriveOnlyStarred";
    }

    @Override
    protected void backupEntry(Object state, boolean forceBackup, String callRelativePath, JSONObject props) throws BackupSystem.BackupSystemException {
        String separator = File.separator;
        // The last path component is the local file name. The path without its extension is the
        // key for the local properties record.
        String[] nameParts = callRelativePath.split(separator);
        if (nameParts.length == 0) {
            return;
        }
        String fileName = nameParts[nameParts.length - 1];
        String encodedPath = FileNames.removeExtension(callRelativePath);
        CallRecord record = RecordPropertiesStore.findByPath(getContext(), encodedPath);
        RecordingNames.RecordingInfo recordingInfo = RecordingNames.buildRecordingInfo(getContext(), fileName, record);
        // The remote file name is a title built from the recording info, using the given character
        // class.
        String submittedName = recordingInfo.buildTitle(getDatabase(), "[\\n\\~\\'\\\"\\#\\%\\&\\*\\:\\<\\>\\?\\/\\\\\\{\\|\\}]");
        // Both the recording's description (fileName) and the properties description
        // (propertyName) reduce to this key after removeExtension. For example, "rec_1.m4a" and
        // "rec_1.properties" both give "rec_1", which is how the index pairs them.
        String encodedRecordName = FileNames.removeExtension(fileName);
        String propertyName = encodedRecordName + ".properties";
        String submittedPropertyName = FileNames.removeExtension(submittedName) + ".properties";
        DriveItem folder = ensureFolder(recordingInfo, false);
        DriveItem remoteFile = null;
        HashMap remoteIndex = ((ItemIndex) state).entries;
        // With an index the match goes by local name; without one, by the submitted name in the
        // target folder.
        if (remoteIndex != null) {
            IndexEntry existing = (IndexEntry) remoteIndex.get(encodedRecordName);
            if (existing != null) {
                remoteFile = existing.file;
            }
        } else {
            remoteFile = findItem(folder, submittedName);
        }
        // A removal (the old path of a renamed recording) deletes the recording and its properties
        // and uploads nothing; delete failures are ignored.
        if (isRemove(props)) {
            IndexEntry indexed = remoteIndex != null ? (IndexEntry) remoteIndex.get(encodedRecordName) : null;
            // With an index, the properties file comes from the same entry. Without one, it is
            // looked up by its submitted name in the properties folder.
            DriveItem propertiesFile = remoteIndex == null ? findItem(ensureFolder(recordingInfo, true), submittedPropertyName) : indexed != null ? indexed.propertiesFile : null;
            for (DriveItem item : new DriveItem[]{remoteFile, propertiesFile}) {
                try {
                    if (item != null) {
                        itemRequest(item).buildRequest().delete();
                    }
                } catch (ClientException ignored) {
                }
            }
            return;
        }
        // shouldUpload weighs whether a remote copy exists, the record, the force flag and props.
        boolean shouldUpload = shouldUpload(remoteFile != null, record, forceBackup, props);
        DriveItem uploaded = shouldUpload ? uploadFile(folder, callRelativePath, fileName, submittedName) : remoteFile;
        // Properties are uploaded whenever a remote recording exists or was just uploaded, even if
        // the recording itself was not sent again.
        if (uploaded != null) {
            String recordProperties = record.getData();
            byte[] data = recordProperties.getBytes();
            DriveItem propertiesFolder = ensureFolder(recordingInfo, true);
            uploadBytes(propertiesFolder, data, propertyName, submittedPropertyName);
        }
    }

    @Override
    public void signIn(Activity activity, BackupSystem.ResultCallback connectCallback) {
        // Always interactive, because an Activity is passed.
        connect(activity, connectCallback);
    }

    @Override
    public String getAccountKey() {
        return lastAccount();
    }

    @Override
    public void disconnect() {
        if (this.accountApp != null) {
            // Sign-out results are ignored. Local state is cleared regardless.
            this.accountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                @Override
                public void onSignOut() {
                }

                @Override
                public void onError(MsalException exception) {
                }
            });
            this.accountApp = null;
        }
        // Removing the saved account makes the next connect start in the Connecting state and
        // makes isConnected false.
        getDatabase().remove("oneDriveNEWLastAccount");
        stop();
    }

    @Override
    protected PrefStore openDatabase() {
        return this.accountStore;
    }

    @Override
    protected void onFinalize(Object state) {
    }

    /**
     * Either field can be null. A properties file with no matching recording gives an entry whose
     * file is null, and restoreAll skips it.
     */
    private static class IndexEntry {
        public DriveItem file;
        public DriveItem propertiesFile;
    }

    /**
     * Lets buildIndex reuse the paging in indexPage for both the folder walk and the properties
     * pass.
     */
    private interface IndexVisitor {
        void onFile(IndexEntry indexEntry, DriveItem driveItem);

        void onFolder(DriveItem driveItem);
    }

    private class OneDriveException extends BackupSystem.BackupSystemException {
        public OneDriveException(String text) {
            super("OneDrive: " + text);
        }
    }

    // Remote files keyed by their encoded local name, with their properties files.
    private class ItemIndex {
        public final HashMap entries;

        ItemIndex(boolean index) {
            if (index) {
                this.entries = buildIndex();
            } else {
                this.entries = null;
            }
        }

        private HashMap buildIndex() {
            final HashMap accumulator = new HashMap();
            final LinkedList folders = new LinkedList();
            final LinkedList properties = new LinkedList();
            // null stands for the app folder, where the walk starts.
            folders.add(null);
            while (!folders.isEmpty()) {
                // pop takes from the front and add appends, so folders are visited level by level.
                DriveItem folder = (DriveItem) folders.pop();
                IDriveItemCollectionRequest request = OneDriveBackupSystem.this.itemRequest(folder).children().buildRequest().select("name,file,folder,id,deleted,description");
                indexPage(request, accumulator, new IndexVisitor() {
                    @Override
                    public void onFolder(DriveItem item) {
                        // Folders named "properties", in any case, are not descended into here;
                        // their files are attached in the second pass.
                        if ("properties".equalsIgnoreCase(item.name)) {
                            properties.add(item);
                        } else {
                            folders.add(item);
                        }
                    }

                    @Override
                    public void onFile(IndexEntry entry, DriveItem item) {
                        entry.file = item;
                    }
                });
            }
            // Runs after the full walk, so each properties file joins the entry created for its
            // recording, or creates one that holds only a properties file.
            for (DriveItem root : (LinkedList<DriveItem>) properties) {
                IDriveItemCollectionRequest request = OneDriveBackupSystem.this.itemRequest(root).children().buildRequest().select("name,file,folder,id,deleted,description");
                indexPage(request, accumulator, new IndexVisitor() {
                    @Override
                    public void onFolder(DriveItem item) {
                    }

                    @Override
                    public void onFile(IndexEntry entry, DriveItem item) {
                        entry.propertiesFile = item;
                    }
                });
            }
            return accumulator;
        }

        private void indexPage(IDriveItemCollectionRequest request, HashMap results, IndexVisitor visitor) {
            // Follows next-page links until the service returns none.
            while (request != null) {
                IBaseCollectionPage response = request.get();
                for (DriveItem item : (List<DriveItem>) response.getCurrentPage()) {
                    // Deleted items are ignored. Files without a description prefix are not
                    // indexed.
                    if (item.deleted == null) {
                        if (item.folder != null) {
                            visitor.onFolder(item);
                        } else if (item.file != null) {
                            String entryKey = OneDriveBackupSystem.this.getDescriptionPrefix(item);
                            if (!TextUtils.isEmpty(entryKey)) {
                                String encodedName = FileNames.removeExtension(entryKey);
                                IndexEntry existing = (IndexEntry) results.get(encodedName);
                                // A later file with the same key replaces the earlier one in the
                                // same field.
                                if (existing == null) {
                                    existing = new IndexEntry();
                                    results.put(encodedName, existing);
                                }
                                visitor.onFile(existing, item);
                            }
                        }
                    }
                }
                IDriveItemCollectionRequestBuilder nextRequest = (IDriveItemCollectionRequestBuilder) response.getNextPage();
                request = nextRequest != null ? nextRequest.buildRequest() : null;
            }
        }
    }
}
