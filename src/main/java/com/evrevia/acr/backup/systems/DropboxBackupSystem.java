/*
 * Backs up call recordings and their JSON properties to a fixed folder in the user's Dropbox, and
 * restores them. Each upload carries a property group, from a template found or created for the
 * user, that records the local file name, so a folder listing or a properties search can map
 * remote files back to local names. connect loads a saved OAuth credential or access token from
 * the DropBoxAccounts store and builds the client. It then checks the account in the background,
 * stores the account's email and starts the system. signIn, followed by a later prepare call,
 * feeds a fresh credential into connect. runAction builds the listing that a backup run shares,
 * and backupEntry and restoreAll work through listings.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.helpers.AppExecutors;
import app.helpers.AppUtils;
import app.helpers.FileNames;
import app.helpers.RecordingNames;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.fileproperties.PropertiesSearchMatch;
import com.dropbox.core.v2.fileproperties.PropertiesSearchMode;
import com.dropbox.core.v2.fileproperties.PropertiesSearchQuery;
import com.dropbox.core.v2.fileproperties.PropertyField;
import com.dropbox.core.v2.fileproperties.PropertyFieldTemplate;
import com.dropbox.core.v2.fileproperties.PropertyGroup;
import com.dropbox.core.v2.fileproperties.PropertyType;
import com.dropbox.core.v2.fileproperties.TemplateFilterBase;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.evrevia.acr.backup.systems.BackupSystem;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.service.recorders.BaseRecorder;
import com.evrevia.acr.uafs.Storage;


import lombok.SneakyThrows;

import storage.StorageFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"TryFinallyCanBeTryWithResources"})
public class DropboxBackupSystem extends AbstractSeparableBackupSystem {
    // Remote folder under the Dropbox root, with a separator on both sides; uploads prepend it and
    // findOriginalName strips it.
    private static final String folderPath = File.separator + "Talker ACR" + File.separator;
    // Set by signIn and cleared by prepare once prepare has looked for a login result.
    private boolean awaitingLogin;
    // One-shot listener for the current sign-in or connect; notifyListener clears it after one
    // call.
    private BackupSystem.ResultCallback callback;
    // Null while disconnected, which getAccountKey and disconnect depend on.
    private DbxClientV2 client = null;
    // Every key this class uses lives here, because openDatabase returns this store.
    private final PrefStore accounts;

    @Override
    protected PrefStore openDatabase() {
        return accounts;
    }

    private void connect(final Activity _fromActivity) {
        DbxCredential credentials = null;
        try {
            // A missing or unreadable saved credential is swallowed, leaving the plain access
            // token as the fallback.
            credentials = DbxCredential.Reader.readFully(savedCredentials());

        } catch (Exception ignored) {}

        String token = savedAccessToken();
        if (token == null && credentials == null) {
            disconnect();
            notifyListener(false);
            return;
        }

        setState(BackupState.Connecting);

        // An account that was verified before starts the system right away, without waiting for
        // the background check below.
        if (lastAccount() != null) {
            start(_fromActivity);
        }

        // The preference "dropBoxServer" (scheme, host and port) sends every request to another
        // server; without it the service's own hosts stay.
        String server = getDatabase().getString("dropBoxServer", null);
        DbxRequestConfig.Builder confBuilder = DbxRequestConfig.newBuilder(getContext().getPackageName());
        DbxRequestConfig conf = (server == null ? confBuilder : confBuilder.withHttpRequestor(new HostRewriter(server))).build();

        // A full credential can refresh its token, and PersistingClient saves the refreshed one; a
        // bare token has no refresh.
        client = credentials != null ? new DbxClientV2(conf, new PersistingClient(credentials)) : new DbxClientV2(conf, token);
        // The local copy keeps the background check on the client built here even if disconnect
        // clears the field in the meantime.
        DbxClientV2 dbxClient = client;
        new AsyncTask<Void, Void, String>() {
            private DbxException error = null;

            @Override
            protected String doInBackground(Void... _params) {
                try {
                    return dbxClient.users().getCurrentAccount().getEmail();
                } catch (DbxException e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String _result) {
                super.onPostExecute(_result);

                if (error != null) {
                    // A network failure during a connect without an activity returns quietly,
                    // keeping the saved login and the pending callback. Any other error, or any
                    // error when an activity was given, is reported, and the null result then
                    // leads to disconnect.
                    if (!(error instanceof NetworkIOException) || _fromActivity != null) {
                        notifyError(BackupState.Connecting, new DropboxException(error.getMessage()).getMessage());
                    } else {
                        return;
                    }
                }

                // If disconnect ran while the check was in flight, the keys are gone and the
                // fetched email is discarded.
                if (savedAccessToken() == null && savedCredentials() == null) {
                    _result = null;
                }
                if (_result != null) {
                    getDatabase().putString("dropBoxLastAccount", _result);
                    start(_fromActivity);
                } else {
                    disconnect();
                }

                notifyListener(_result != null);
            }
        }.executeOnExecutor(AppExecutors.background);
    }

    private String findOriginalName(String _fileName) throws DropboxException {
        try {
            // Searches property fields named for the original file name for a value equal to
            // _fileName; the first match not marked deleted wins.
            PropertiesSearchQuery query = new PropertiesSearchQuery(_fileName, PropertiesSearchMode.fieldName("TACRFLNM"));
            String res = null;
            for (PropertiesSearchMatch match : client.fileProperties().propertiesSearch(Collections.singletonList(query)).getMatches()) {
                if (!match.getIsDeleted()) {
                    res = match.getPath();
                    break;
                }
            }

            if (res != null) {
                String path = res;
                // The result is relative to the folder: a match at folderPath plus "a.json" gives
                // "a.json", which deleteRemote prefixes again.
                if (path.startsWith(folderPath)) {
                    path = path.substring(folderPath.length());
                }
                res = path;
            }

            return res;
        } catch (Exception e) {
            throw new DropboxException(e.getMessage());
        }
    }

    private void notifyListener(boolean _val) {
        // Read once into a local and cleared after the call, so each callback fires at most once.
        BackupSystem.ResultCallback callback = this.callback;
        if (callback != null) {
            callback.onResult(_val);
            this.callback = null;
        }
    }

    private String savedAccessToken() {
        return getDatabase().getString("dropBoxAccessToken", null);
    }

    private String savedCredentials() {
        return getDatabase().getString("dropBoxCredentials", null);
    }

    private String lastAccount() {
        return getDatabase().getString("dropBoxLastAccount", null);
    }

    public static boolean isConnected(PrefStore _db) {
        // Reads the key that connect writes after a successful account check, so callers without
        // an instance can test the login.
        return _db.getString("dropBoxLastAccount", null) != null;
    }

    @Override
    public boolean handleActivityResult(Activity _activity, int _request, int _response, Intent _data) {
        // The login result does not arrive here; prepare collects it through Auth.getDbxCredential
        // instead.
        return false;
    }

    @Override
    public void prepare(Activity _activity) {
        if (awaitingLogin) {
            DbxCredential credential = Auth.getDbxCredential();
            // Null means the OAuth flow produced no credential, for example when the user left it.
            if (credential != null) {
                getDatabase().putString("dropBoxCredentials", credential.toString());
                connect(_activity);
            }

            // Cleared even when no credential arrived, so a cancelled login needs a new signIn;
            // the callback stays set until a later connect notifies it.
            awaitingLogin = false;
        }
    }

    // Retries without limit while rate-limited, sleeping for the given backoff when it is
    // positive. Any other Dropbox error throws, and so does a failed read of the local file, which
    // keeps the entry pending. Each retry reopens the file, because uploadStream closes the stream.
    private String uploadStreamWithRetry(String _key, String _localName, String _remoteName, StorageFile _file) throws DropboxException {
        while (true) {
            try {
                return uploadStream(_key, _localName, _remoteName, _file.openInputStream());
            } catch (DbxException e) {
                if (e instanceof RateLimitException) {
                    //request could not be fulfilled because of too many requests
                    long backoff = ((RateLimitException) e).getBackoffMillis();
                    if (backoff > 0) {
                        AppUtils.sleep(backoff);
                    }
                } else {
                    throw new DropboxException(e.getMessage());
                }
            } catch (IOException e) {
                throw new DropboxException(e.getMessage());
            }
        }
    }

    private String uploadString(String _key, String _localName, String _remoteName, String _content) throws DropboxException {
        while (true) {
            try {
                // Same retry rule as uploadStreamWithRetry, except that an IOException returns
                // null instead of throwing, so a failed json upload is skipped.
                return uploadStream(_key, _localName, _remoteName, new ByteArrayInputStream(_content.getBytes(StandardCharsets.UTF_8)));
            } catch (DbxException e) {
                if (e instanceof RateLimitException) {
                    //request could not be fulfilled because of too many requests
                    long backoff = ((RateLimitException) e).getBackoffMillis();
                    if (backoff > 0) {
                        AppUtils.sleep(backoff);
                    }
                } else {
                    throw new DropboxException(e.getMessage());
                }
            } catch (IOException e) {
                return null;
            }
        }
    }

    private String uploadStream(String _key, String _localName, String _remoteName, InputStream _content) throws DbxException, IOException {
        // The remote path is folderPath plus the built remote name; a file already at that path is
        // overwritten.
        final String dropBoxName = folderPath + _remoteName;

        try {
            // The marker field and the local file name form a property group under template _key,
            // which loadEntries and findOriginalName later read back.
            List<PropertyField> props = Arrays.asList(new PropertyField("TACR", "TACR"), new PropertyField("TACRFLNM", _localName));
            PropertyGroup group = new PropertyGroup(_key, props);
            client.files().uploadBuilder(dropBoxName).withPropertyGroups(Collections.singletonList(group)).withMode(WriteMode.OVERWRITE).uploadAndFinish(_content);
        } finally {
            try {
                // The stream is closed whether or not the upload succeeds, which is why each retry
                // must open a new one.
                _content.close();
            } catch (Exception ignored) {}
        }

        // Returns the remote name, not a Dropbox id; backupEntry only tests it for null.
        return _remoteName;
    }

    private void downloadTo(String _remoteId, OutputStream _stream, long _limit) throws DbxException, IOException {
        InputStream content = client.files().download(_remoteId).getInputStream();
        try {
            // Copies in 32 KiB chunks. A _limit of -1 means no limit. Otherwise copying stops only
            // once the total passes the limit, so almost a chunk more can be written: with a limit
            // of 10240, one read can copy a 20000-byte file whole.
            int chunk = 32768;
            byte[] buffer = new byte[chunk];

            int write = 0;
            int got;
            while ((got = content.read(buffer, 0, chunk)) > 0) {
                _stream.write(buffer, 0, got);

                if ((write += got) > _limit && _limit != -1) {
                    break;
                }
            }
        } finally {
            try {
                content.close();
            } catch (Exception ignored) {}
        }
    }

    // _id is relative to folderPath, or a Dropbox file id from the mapped listing. Failures are ignored.
    private void deleteRemote(String _id) {
        try {
            // Ids from loadEntries start with "id:" and are used as they are; names from
            // findOriginalName get the folder prefix back.
            client.files().deleteV2(_id.startsWith("id:") ? _id : folderPath + _id);
        } catch (DbxException ignored) {}
    }

    // A credential that writes itself back to the store after each token refresh, so the next
    // connect reads the refreshed token.
    private class PersistingClient extends DbxCredential {

        public PersistingClient(DbxCredential c) {
            super(c.getAccessToken(), c.getExpiresAt(), c.getRefreshToken(), c.getAppKey(), c.getAppSecret());
        }

        @Override
        public DbxRefreshResult refresh(DbxRequestConfig config, DbxHost host, Collection<String> scopes)
                throws DbxException {
            DbxRefreshResult result = super.refresh(config, host, scopes);
            // Stored in the text form that DbxCredential.Reader parses in connect.
            getDatabase().putString("dropBoxCredentials", this.toString());
            return result;
        }
    }

    // Replaces the scheme and host of each request URL with the given server.
    private static class HostRewriter extends StandardHttpRequestor {
        private final String server;

        HostRewriter(String server) {
            super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
            this.server = server;
        }

        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
            return super.prepRequest(url.replaceFirst("^https?://[^/]+", server), headers, streaming);
        }
    }

    // The remote audio and json that share a base name; either pair stays null when only one of
    // the two files is found.
    private static class RemoteEntry {
        String audioId;
        String audioName;
        String jsonId;
        String jsonName;
    }

    // templateId names the properties template. entries maps a base file name to its remote audio and json,
    // and is null when mapping was not requested.
    private class RemoteListing {
        final String templateId;
        final HashMap<String, RemoteEntry> entries;

        RemoteListing(BackupSystem.BackupAction _action, boolean _mapNow) {
            // The template is resolved first because loadEntries filters property groups by its
            // id.
            this.templateId = resolveTemplate(_action);
            if (_mapNow) {
                this.entries = loadEntries();
            } else {
                this.entries = null;
            }
        }

        /**
         * Looks up the user's templates by name, with one request per template id, and creates the
         * template with its two string fields when none matches. _onNewTemplate runs only when the
         * template is created. Failures are rethrown as DropboxException through SneakyThrows.
         */
        @SneakyThrows
        private String resolveTemplate(BackupSystem.BackupAction _onNewTemplate) {
            try {
                String templateId = null;
                for (String tf : client.fileProperties().templatesListForUser().getTemplateIds()) {
                    if ("TACRPropsTemplate".equals(client.fileProperties().templatesGetForUser(tf).getName())) {
                        templateId = tf;
                        break;
                    }
                }
                if (templateId == null) {
                    PropertyFieldTemplate f1 = new PropertyFieldTemplate("TACR", "The sign that this file was generated by Talker ACR. Don't touch it, please!", PropertyType.STRING);
                    PropertyFieldTemplate f2 = new PropertyFieldTemplate("TACRFLNM", "Original filename of entry made by Talker ACR. Don't touch it, please!", PropertyType.STRING);
                    templateId = client.fileProperties().templatesAddForUser("TACRPropsTemplate", "Talker ACR properties template", new ArrayList<>(Arrays.asList(f1, f2))).getTemplateId();
                    if (_onNewTemplate != null) {
                        _onNewTemplate.run();
                    }
                }
                return templateId;
            } catch (Exception e) {
                throw new DropboxException(e.getMessage());
            }
        }

        /**
         * Lists the folder 500 entries per page, including only this template's property groups,
         * and maps each tagged file by the name part of its original name. A path error gives the
         * entries collected so far instead of throwing.
         */
        @SneakyThrows
        private HashMap<String, RemoteEntry> loadEntries() {
            HashMap<String, RemoteEntry> result = new HashMap<>();
            try {
                ListFolderResult r;
                r = client.files().listFolderBuilder(File.separator + "Talker ACR").withIncludePropertyGroups(TemplateFilterBase.filterSome(Collections.singletonList(templateId))).withLimit(500L).start();
                while (true) {
                    for (Metadata me : r.getEntries()) {
                        if (!(me instanceof FileMetadata)) {
                            continue;
                        }
                        FileMetadata metadata = (FileMetadata)me;

                        // Files uploaded without the property group are skipped, so untagged files
                        // in the folder are ignored.
                        if (metadata.getPropertyGroups() == null) {
                            continue;
                        }

                        String originalName = null;
                        for (PropertyGroup property : metadata.getPropertyGroups()) {
                            if (templateId.equals(property.getTemplateId())) {
                                for (PropertyField field : property.getFields()) {
                                    if ("TACRFLNM".equals(field.getName())) {
                                        originalName = field.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        if (originalName == null) {
                            continue;
                        }

                        // The key is the name part from FileNames.split, so an audio and a json
                        // that split to the same part share one RemoteEntry; a later file of the
                        // same kind replaces the earlier id.
                        String key = FileNames.split(originalName).name;

                        String entryId = metadata.getId();
                        RemoteEntry re = result.get(key);
                        if (re == null) {
                            re = new RemoteEntry();
                            result.put(key, re);
                        }
                        if (".json".equals(FileNames.getExtension(originalName, true))) {
                            re.jsonId = entryId;
                            re.jsonName = originalName;
                        }
                        if (BaseRecorder.isRecordingFile(originalName)) {
                            re.audioId = entryId;
                            re.audioName = originalName;
                        }
                    }

                    String cursor = r.getCursor();
                    // Paging ends on an empty cursor or an empty page; otherwise the next page is
                    // fetched with the cursor.
                    r = TextUtils.isEmpty(cursor) || r.getEntries().isEmpty() ? null : client.files().listFolderContinue(cursor);
                    if (r == null) {
                        break;
                    }
                }
            } catch (Exception e) {
                // A path error, such as a folder that does not exist yet, keeps what was
                // collected; anything else is rethrown.
                if (!(e instanceof ListFolderErrorException && ((ListFolderErrorException) e).errorValue.isPath())) {
                    throw new DropboxException(e.getMessage());
                }
            }
            return result;
        }
    }

    private class DropboxException extends BackupSystem.BackupSystemException {
        public DropboxException(String _message) {
            super("DropBox: " + _message);
        }
    }

    // These static readers use the same strings as getOnlyStarredKey and getSeparateKey below, and
    // the two must match.
    public static boolean isOnlyStarred(PrefStore _db) {
        return _db.getBoolean("dropBoxOnlyStarred", false);
    }

    public static boolean isSeparateByDate(PrefStore _db) {
        return _db.getBoolean("dropBoxSeparateByDate", false);
    }

    public DropboxBackupSystem(Context _ctx, BackupSystem.BackupCallbacks _callbacks, PrefStore _customDb) {
        super(_ctx, _customDb, _callbacks);
        this.callback = null;
        this.awaitingLogin = false;
        // accounts is set before connect, which reads its keys through getDatabase.
        this.accounts = new PrefStore(_ctx, "DropBoxAccounts");

        // A null activity means no options dialog, and network errors during the check return
        // silently.
        connect(null);
    }

    @SneakyThrows
    @Override
    protected void restoreAll(ProgressCallback _callback) {
        // mapNow is true, so entries is never null here.
        RemoteListing remote = new RemoteListing(null, true);
        int i = 0;

        for (Map.Entry<String, RemoteEntry> re : remote.entries.entrySet()) {
            if (_callback.isCancelled()) {
                return;
            }

            RemoteEntry restore = re.getValue();
            // Keys that have only a json file are skipped and do not advance the progress count.
            if (restore.audioName == null || restore.audioId == null) {
                continue;
            }

            String fileName = FileNames.normalize(restore.audioName);
            StorageFile target;
            try {
                // Restored audio goes under "All" with a normalized name, and its json properties
                // are keyed by the same path without the extension.
                target = Storage.resolveFile(getContext(), "All" + File.separator + fileName);
            } catch (Storage.CreateFileException e) {
                throw new DropboxException(e.getMessage());
            }
            try {
                OutputStream content = target.openOutputStream();
                try {
                    downloadTo(restore.audioId, content, -1);
                } finally {
                    content.close();
                }

                if (restore.jsonName != null && restore.jsonId != null) {
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    try {
                        // The json download is capped near 10 KiB. Any failure while reading or
                        // saving it is ignored, so the audio still counts as restored.
                        downloadTo(restore.jsonId, json, (long) 10 * 1024);
                        String jsonStr = json.toString("UTF-8");
                        if (jsonStr.length() != 0) {
                            String jsonRelPath = "All" + File.separator + FileNames.removeExtension(fileName);
                            CallRecord entry = RecordPropertiesStore.findByPath(getContext(), jsonRelPath);
                            entry.setData(jsonStr);
                            RecordPropertiesStore.save(getContext(), jsonRelPath, entry);
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                // The partly written file is removed. A path error skips this entry but still
                // advances the count, while any other error aborts the restore.
                target.delete();
                if (!(e instanceof DownloadErrorException && ((DownloadErrorException) e).errorValue.isPath())) {
                    throw new DropboxException(e.getMessage());
                }
            }

            i++;
            // Percent of keys processed: 3 done of 8 gives 300 / 8 = 37 in integer division. With
            // 2 of 4 keys skipped, the last report is 50.
            _callback.onProgress(i * 100 / remote.entries.size());
        }
    }

    @Override
    protected Object runAction(BackupSystem.BackupAction _action, boolean _map, int _total) {
        // The folder is mapped when asked for or when more than 50 entries are due, for example
        // 51; otherwise each entry runs its own properties search.
        return new RemoteListing(_action, _map || _total > 50);
    }

    @Override
    public String getAccountKey() {
        // Null while disconnected, which makes runManualTask queue nothing.
        return client != null ? lastAccount() : null;
    }

    @Override
    protected void onFinalize(Object _result) {
    }

    @Override
    protected String getSeparateKey() {
        return "dropBoxSeparateByDate";
    }

    @Override
    protected String getOnlyStarredKey() {
        return "dropBoxOnlyStarred";
    }

    @SneakyThrows
    @Override
    protected void backupEntry(Object _backup, boolean _manual, String _localFileKey, JSONObject _action) {
        RemoteListing remote = (RemoteListing)_backup;
        // A key made only of separators, such as "/", splits into no segments and is skipped.
        String[] pathSegs = _localFileKey.split(File.separator);
        if (pathSegs.length == 0) {
            return;
        }

        String fileName = pathSegs[pathSegs.length - 1];
        String fileKey = FileNames.removeExtension(_localFileKey);
        // Properties are looked up by the path without extension, the same form that restoreAll
        // saves.
        CallRecord localEntry = RecordPropertiesStore.findByPath(getContext(), fileKey);

        String remoteName = RecordingNames.buildRecordingInfo(getContext(), fileName, localEntry)
                .buildTitle(getDatabase(), "[\\/]");
        String remoteId;
        // With a map, the lookup gives a Dropbox id by base name; without one, a search gives a
        // folder-relative path. deleteRemote accepts both.
        if (remote.entries != null) {
            RemoteEntry re = remote.entries.get(FileNames.removeExtension(fileName));
            remoteId = re != null ? re.audioId : null;
        } else {
            remoteId = findOriginalName(fileName);
        }
        // A removal deletes the remote audio and its json, and nothing is uploaded.
        if (isRemove(_action)) {
            if (remoteId != null) {
                deleteRemote(remoteId);
            }
            // The json is always found by search, even when a map exists.
            remoteId = findOriginalName(FileNames.removeExtension(fileName) + ".json");
            if (remoteId != null) {
                deleteRemote(remoteId);
            }

            return;
        }

        // A non-null remoteId counts as "exists remotely" for the upload decision.
        if (shouldUpload(remoteId != null, localEntry, _manual, _action)) {
            StorageFile target;
            try {
                target = Storage.resolveFile(getContext(), _localFileKey);
            } catch (Storage.CreateFileException e) {
                throw new DropboxException(e.getMessage());
            }

            // A missing or unreadable local file leaves remoteId unchanged, so the json is
            // still written if the audio already exists remotely.
            if (target.exists() && target.canRead()) {
                remoteId = uploadStreamWithRetry(remote.templateId, fileName, remoteName, target);
            }
        }
        // The json is written whenever the audio is known remotely or was just uploaded. Its
        // remote name follows the audio's remote name, while its stored original name follows the
        // local name.
        if (remoteId != null) {
            String jsonName = FileNames.removeExtension(fileName) + ".json";
            uploadString(remote.templateId, jsonName, FileNames.removeExtension(remoteName) + ".json", localEntry.getData());
        }
    }

    @Override
    public void signIn(Activity _activity, BackupSystem.ResultCallback _callback) {
        // The flag and callback are set before the OAuth flow so that a later prepare call can
        // pick up the credential and finish through connect.
        awaitingLogin = true;
        callback = _callback;

        Auth.startOAuth2PKCE(_activity, "YOUR_DROPBOX_APP_KEY", DbxRequestConfig.newBuilder(getContext().getPackageName()).build(), null);
    }

    @Override
    public void disconnect() {
        // Keys are removed first, so a connect check still in flight sees no login and discards
        // its result.
        getDatabase().remove("dropBoxAccessToken");
        getDatabase().remove("dropBoxCredentials");
        getDatabase().remove("dropBoxLastAccount");
        DbxClientV2 oldClient = client;
        if (oldClient != null) {
            client = null;
            // Revoking the token is a network call, so it runs on the background executor with the
            // old client; failures are ignored.
            AppExecutors.background.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        oldClient.auth().tokenRevoke();
                    } catch (DbxException ignored) {}
                }
            });
        }
        stop();
    }
}
