/*
 * Backs up call recordings and their JSON metadata to an FTP server and restores them, as one
 * backup system driven by its superclass. Each run opens an FtpSession, which connects with TLS
 * and falls back to plain FTP only when the server refuses TLS. The session then logs in, creates
 * and enters the remote directory, and can list existing files into base-name pairs. backupEntry
 * uploads a recording and then its ".json" sidecar, and restoreAll downloads both into local
 * storage. The account is held encrypted under "ftpCurrentAccount" and is set through the settings
 * dialog in signIn.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import app.helpers.AppExecutors;
import app.helpers.FileNames;
import app.devices.StringIds;
import storage.StorageFile;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.EncryptedStorable;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.ui.components.FtpSettingsDialogs;
import com.evrevia.acr.uafs.Storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

import androidx.core.util.Pair;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTP extends AbstractSeparableBackupSystem {
    /**
     * Per-account store handed to the superclass through openDatabase, kept apart from the db
     * given to the constructor.
     */
    private final PrefStore accountStore;
    /**
     * Never null: starts with default settings and is replaced, never cleared in place, except by
     * reset in disconnect.
     */
    private Properties account = new Properties();

    public FTP(Context context, BackupSystem.BackupCallbacks callbacks, PrefStore db) {
        super(context, db, callbacks);

        accountStore = new PrefStore(context, "ftpAccounts");

        // A saved account means an earlier sign-in, so the system restarts at once with no
        // Activity; if decryption yields null, the defaults stay and nothing starts.
        String securedProperties = db.getString("ftpCurrentAccount", null);
        if (securedProperties != null) {
            Properties p = Properties.load(securedProperties);
            if (p != null) {
                account = p;
                start(null);
            }
        }
    }

    public static boolean isOnlyStarred(PrefStore store) {
        return store.getBoolean("ftpOnlyStarred", false);
    }

    public static boolean isSeparateByDate(PrefStore store) {
        return store.getBoolean("ftpSeparateByDate", false);
    }

    // A maxSize of -1 means no size limit.
    private boolean downloadFile(FTPClient client, String filename, OutputStream stream, long maxSize) throws FtpException {
        // Stays null on success; any failure message is collected and thrown once, after the
        // output stream has been closed.
        String error = null;
        try {
            // A null stream means the server refused the transfer, so there is no pending command
            // to complete.
            InputStream inputStream = client.retrieveFileStream(filename);
            if (inputStream == null) {
                error = getContext().getString(StringIds.downloadFailed, filename);
            } else {
                int total = 0;
                byte[] buffer = new byte[32768];
                int bytesRead;

                // With maxSize 10240 and a 32768-byte buffer, one read can return more than the
                // cap, so the written data may pass maxSize by up to one buffer.
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    stream.write(buffer, 0, bytesRead);
                    total += bytesRead;
                    if (maxSize != -1 && total > maxSize) {
                        break;
                    }
                }

                // The data stream is closed before completePendingCommand, as commons-net needs to
                // read the final transfer reply.
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }

                if (!client.completePendingCommand()) {
                    error = getContext().getString(StringIds.downloadFailed, filename) + " " + client.getReplyString();
                }
            }
        } catch (IOException e) {
            error = e.getLocalizedMessage();
        }

        // The caller's stream is always closed here, including on failure, so callers must not
        // write to it afterwards.
        try {
            stream.close();
        } catch (Exception ignored) {
        }

        if (error != null) {
            throw new FtpException(error);
        }
        // Never returns false: every outcome is either true or a thrown FtpException.
        return true;
    }

    private boolean uploadFile(FTPClient client, String parent, String filename, InputStream inputStream) throws FtpException {
        String error = null;
        boolean started = false;

        // try-with-resources closes the data stream before completePendingCommand below, which
        // needs the transfer finished first.
        try (OutputStream stream = client.storeFileStream(filename)) {
            // A refused store opens no stream and leaves no transfer to complete.
            if (stream == null) {
                throw new IOException(getContext().getString(StringIds.uploadFailed, filename) + " " + client.getReplyString());
            }
            started = true;
            byte[] buffer = new byte[32768];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                stream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            error = e.getLocalizedMessage();
        }
        try {
            // Completion is only checked when a stream was opened; a reply failure here replaces
            // any earlier read error.
            if (started && !client.completePendingCommand()) {
                error = getContext().getString(StringIds.uploadFailed, filename) + " " + client.getReplyString();
            }
        } catch (IOException e) {
            error = e.getLocalizedMessage();
        }

        // The caller's input stream is always closed, whatever the outcome.
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }

        if (error != null) {
            throw new FtpException(error);
        }
        // Always returns false when it returns, so the do-while loops in backupEntry run their
        // upload once.
        return false;
    }

    /**
     * True as soon as an encrypted account string is stored, even if it later fails to decrypt.
     */
    public static boolean isConnected(PrefStore store) {
        return store.getString("ftpCurrentAccount", null) != null;
    }

    public static String normalizePath(String path) {
        // Drops empty segments, so with "/" as the separator "/a//b/" becomes "a/b", with no
        // leading or trailing separator.
        StringTokenizer tokenizer = new StringTokenizer(path, File.separator);
        LinkedList<String> tokens = new LinkedList<>();

        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return TextUtils.join(File.separator, tokens);
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void prepare(Activity activity) {
    }

    @Override
    protected void onFinalize(Object session) {
        // Null when no session was created, for example when runAction threw.
        if (session == null) {
            return;
        }

        ((FtpSession) session).close();
    }

    @Override
    protected Object runAction(BackupSystem.BackupAction onCreated, boolean manual, int entryCount) throws BackupSystem.BackupSystemException {
        // Listing the remote directory costs a round trip, so it is done only for manual runs or
        // more than five entries; with 3 automatic entries files stays null and every entry counts
        // as absent remotely.
        FtpSession session = new FtpSession(account, onCreated, entryCount > 5 || manual);

        // A failed session may still hold a connected client, so it is closed before the error is
        // raised.
        if (session.error != null) {
            session.close();
            throw new FtpException(session.error);
        }

        return session;
    }

    // Downloads every remote recording and its metadata into local storage.
    @Override
    protected void restoreAll(BackupSystem.ProgressCallback onProgress) throws BackupSystem.BackupSystemException {
        // Always preloads, since the listing is the only source of what to restore.
        FtpSession session = new FtpSession(account, null, true);
        if (session.error != null) {
            session.close();
            throw new FtpException(session.error);
        }
        // Counts processed entries, including skipped or failed ones, so progress still reaches
        // 100.
        int i = 0;

        for (FileEntry entry : session.files.values()) {
            if (onProgress.isCancelled()) {
                break;
            }
            try {
                String filename = entry.file.name;
                // Entries holding only a ".json" file have a null recording name and are skipped.
                if (filename != null) {
                    filename = FileNames.normalize(filename);

                    OutputStream outStream;
                    try {
                        // Restored recordings always go under "All", whatever folder they were
                        // backed up from.
                        StorageFile file = Storage.resolveFile(getContext(), "All" + File.separator + filename);
                        outStream = file.openOutputStream();
                    } catch (Storage.CreateFileException e) {
                        throw new FtpException(e.getMessage());
                    }

                    session.applyTimeouts();
                    // downloadFile never returns false, so the metadata download depends only on a
                    // ".json" partner being listed.
                    if (downloadFile(session.client, entry.file.name, outStream, -1) && entry.metadata.name != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        session.applyTimeouts();
                        // Metadata is capped at 10 * 1024 = 10240 bytes, subject to the one-buffer
                        // overrun in downloadFile.
                        if (downloadFile(session.client, entry.metadata.name, outputStream, 10 * 1024)) {
                            // Metadata is keyed by the recording path without its extension, e.g.
                            // "All/x" for "All/x.mp3".
                            String targetName = "All" + File.separator + FileNames.removeExtension(filename);
                            CallRecord record = RecordPropertiesStore.findByPath(getContext(), targetName);
                            record.setData(outputStream.toString("UTF-8"));
                            RecordPropertiesStore.save(getContext(), targetName, record);
                        }
                    }
                }
            } catch (IOException ignored) {
            }
            ++i;
            // Integer percent of entries done: with 4 entries, the third reports 3 * 100 / 4 = 75.
            onProgress.onProgress(i * 100 / session.files.size());
        }
        session.close();
    }

    @Override
    protected String getSeparateKey() {
        return "ftpSeparateByDate";
    }

    @Override
    protected String getOnlyStarredKey() {
        return "ftpOnlyStarred";
    }

    @Override
    protected void backupEntry(Object obj, boolean manual, String filename, JSONObject attributes) throws BackupSystem.BackupSystemException {
        FtpSession session = (FtpSession) obj;

        // Only the last path segment is used remotely, so recordings from every local folder land
        // flat in the session's working directory.
        String[] parts = filename.split(File.separator);
        if (parts.length == 0) {
            return;
        }

        String file = parts[parts.length - 1];
        // The old name of a renamed recording: both remote halves go, nothing is uploaded.
        if (isRemove(attributes)) {
            try {
                session.client.deleteFile(file);
                session.client.deleteFile(FileNames.removeExtension(file) + ".json");
            } catch (IOException ignored) {
            }
            return;
        }
        String remoteName = null;
        // files is null when runAction skipped the listing, and then the recording counts as
        // absent remotely.
        if (session.files != null) {
            // Lookup uses the name without its extension, which must match the base name
            // collectFiles takes from FileNames.split.
            FileEntry entry = session.files.get(FileNames.removeExtension(file));
            if (entry != null) {
                remoteName = entry.file.name;
            }
        }

        CallRecord metadata = RecordPropertiesStore.findByPath(getContext(), FileNames.removeExtension(filename));

        // Whether to upload is left to the superclass rule, given remote presence, metadata,
        // manual mode and attributes.
        if (shouldUpload(remoteName != null, metadata, manual, attributes)) {
            StorageFile storageFile;
            try {
                storageFile = Storage.resolveFile(getContext(), filename);
            } catch (Storage.CreateFileException e) {
                throw new FtpException(e.getMessage());
            }

            // A missing local file is skipped without error, but its metadata is still uploaded
            // below.
            if (storageFile.exists()) {
                boolean readable = storageFile.canRead();
                try {
                    if (readable) {
                        do {
                            session.applyTimeouts();
                        } while (uploadFile(session.client, file, file, storageFile.openInputStream()));
                    } else {
                        throw new FtpException(getContext().getString(StringIds.uploadFailed, file));
                    }
                } catch (IOException e) {
                    // Not counted as backed up: the entry stays pending.
                    throw new FtpException(e.getLocalizedMessage());
                }
            }
        }

        // The sidecar shares the recording's base name, e.g. "x.mp3" gets "x.json".
        file = FileNames.removeExtension(file);

        try {
            // Metadata is uploaded on every call, even when the recording itself was not, and its
            // failures are ignored.
            InputStream configStream = new ByteArrayInputStream(metadata.getData().getBytes("UTF-8"));
            do {
                session.applyTimeouts();
            } while (uploadFile(session.client, file + ".json", file + ".json", configStream));
        } catch (IOException ignored) {
        }
    }

    @Override
    public void signIn(Activity activity, BackupSystem.ResultCallback callback) {
        new FtpSettingsDialogs(activity, new FtpSettingsDialogs.FtpDialogListener() {
            @Override
            public void onSave(Properties properties) {
                account = properties;
                // Stored in the main database, where isConnected and the constructor look for it.
                getDatabase().putString("ftpCurrentAccount", account.save());
                callback.onResult(true);
                start(activity);
            }

            @Override
            public void attemptLogin(final Properties properties, final LoginResultCallback resultCallback) {
                // The login test does network work, so it runs on the background executor and
                // reports on the UI thread in onPostExecute.
                new AsyncTask<Void, Void, String>() {
                    protected String test(Void... voids) {
                        Context context = getContext();
                        String error = null;

                        // Uses the unsaved candidate settings, skips the listing and passes no
                        // creation callback.
                        FtpSession session = new FtpSession(properties, null, false);
                        if (session.error != null) {
                            session.close();
                            return session.error;
                        }

                        try {
                            // A 4-byte file is stored and then deleted, which checks both write
                            // and delete rights in the remote directory.
                            InputStream testStream = new ByteArrayInputStream("test".getBytes(), 0, 4);
                            if (!session.client.storeFile("test.file", testStream)) {
                                error = context.getString(StringIds.uploadFailed, "test.file");
                            } else if (!session.client.deleteFile("test.file")) {
                                error = context.getString(StringIds.deleteFailed, "test.file");
                            }
                            testStream.close();
                        } catch (Exception e) {
                            error = e.getLocalizedMessage();
                        }
                        session.close();
                        return error;
                    }

                    protected void publish(String errorMessage) {
                        // A null message means success, so the callback gets true with no error
                        // text.
                        super.onPostExecute(errorMessage);
                        resultCallback.onResult(errorMessage == null, errorMessage);
                    }

                    @Override
                    protected String doInBackground(Void[] voids) {
                        return test(voids);
                    }

                    @Override
                    protected void onPostExecute(String errorMessage) {
                        publish(errorMessage);
                    }
                }.executeOnExecutor(AppExecutors.background);
            }

            @Override
            public void onCancel() {
                callback.onResult(false);
            }
        }).open();
    }

    @Override
    public String getAccountKey() {
        // An empty host means no configured account, so no key is produced.
        if (account.serverPreferences.host.isEmpty()) {
            return null;
        }

        // With login "u", host "h", port 21 and directory "talker_acr", the key is
        // "u@h:21/talker_acr"; login and directory parts are left out when empty.
        String auth = account.serverPreferences.host + ":" + account.serverPreferences.port;
        if (!account.login.isEmpty()) {
            auth = account.login + "@" + auth;
        }

        if (!account.serverPreferences.remoteDirectory.isEmpty()) {
            auth = auth + "/" + account.serverPreferences.remoteDirectory;
        }
        return auth;
    }

    @Override
    public void disconnect() {
        // Removing the key first makes isConnected false and keeps the constructor from restoring
        // the account.
        getDatabase().remove("ftpCurrentAccount");
        account.reset();
        stop();
    }

    @Override
    protected PrefStore openDatabase() {
        return accountStore;
    }

    public static class ServerPreferences implements Serializable {
        /**
         * Defaults that reset restores: no host, directory "talker_acr", port 21.
         */
        public String host = "", remoteDirectory = "talker_acr";
        public Integer port = 21;
    }

    public static class Properties extends EncryptedStorable implements Serializable {
        /**
         * The same key is used by load and save, so strings saved under one key only load under
         * that key.
         */
        private static final String kSecureKey = "YOUR_SECURE_KEY";
        private static final long serialVersionUID = -6942877383019720418L;

        public ServerPreferences serverPreferences;

        public String login = "";
        public String password = "";

        public Properties() {
            reset();
        }

        /**
         * The constructor treats a null result as "no saved account".
         */
        public static Properties load(String encrypted) {
            return (Properties) EncryptedStorable.load(encrypted, kSecureKey);
        }

        /**
         * Replaces serverPreferences with a new object rather than editing it, so earlier
         * references keep the old values.
         */
        public void reset() {
            serverPreferences = new ServerPreferences();
            login = password = "";
        }

        public String save() {
            return save(kSecureKey);
        }
    }

    private static class RemoteName {
        public String name;
    }

    /**
     * Pairs a recording with its ".json" metadata under one base name; either name stays null if
     * that half is not listed.
     */
    private static class FileEntry {
        final RemoteName file = new RemoteName();
        final RemoteName metadata = new RemoteName();
    }

    private class FtpException extends BackupSystem.BackupSystemException {
        public FtpException(String message) {
            // The "FTP: " prefix marks which backup system raised the message.
            super("FTP: " + message);
        }
    }

    private class FtpSession {
        /**
         * Non-null means the session is unusable; client may still be connected, so callers close
         * it before throwing.
         */
        final String error;
        final FTPClient client;
        /**
         * Null unless preloadFiles was set and listing succeeded; maps base name to its entry.
         */
        final HashMap<String, FileEntry> files;

        FtpSession(Properties properties, BackupSystem.BackupAction onCreated, boolean preloadFiles) {
            InetAddress address;
            try {
                address = InetAddress.getByName(properties.serverPreferences.host);
            } catch (UnknownHostException e) {
                error = e.getLocalizedMessage();
                files = null;
                client = null;
                return;
            }
            // A (null, null) pair means the server refused TLS, which is the only case that
            // retries over plain FTP.
            Pair auth = connectSecure(address, properties.serverPreferences.port);
            if (auth.first == null && auth.second == null) {
                auth = connectPlain(address, properties.serverPreferences.port);
            }
            // After a fallback, second holds the plain connection's error message.
            if (auth.first == null) {
                error = (String) auth.second;
                client = null;
                files = null;
                return;
            }

            // The local error shadows the field so that the final field is assigned exactly once,
            // at the end.
            String error = null;
            FTPClient client = (FTPClient) auth.first;
            this.client = client;
            // 5000 ms default timeout for sockets this client opens.
            client.setDefaultTimeout(5000); // set timeout

            try {
                error = login(properties.login, properties.password);
                if (error == null) {
                    // Passive mode and binary transfer are set only after a successful login,
                    // before the directory walk.
                    client.enterLocalPassiveMode();
                    client.setFileType(FTPClient.BINARY_FILE_TYPE);
                    error = changeDirectory(properties.serverPreferences.remoteDirectory, onCreated);
                }
            } catch (Exception e) {
                error = e.getLocalizedMessage();
            }
            HashMap<String, FileEntry> map = null;
            // The listing runs in the final working directory; its failure replaces any earlier
            // error.
            if (preloadFiles) {
                try {
                    map = collectFiles();
                } catch (IOException e) {
                    error = e.getLocalizedMessage();
                }
            }
            files = map;
            this.error = error;
        }

        private HashMap<String, FileEntry> collectFiles() throws IOException {
            HashMap<String, FileEntry> map = new HashMap<>();
            for (FTPFile file : client.listFiles()) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    // Files sharing a base name merge into one entry, so "x.mp3" and "x.json" fill
                    // the two halves of entry "x".
                    String baseName = FileNames.split(fileName).name;
                    FileEntry entry = map.get(baseName);
                    if (entry == null) {
                        entry = new FileEntry();
                        map.put(baseName, entry);
                    }
                    // Any other extension counts as the recording, so a later non-json file with
                    // the same base name overwrites file.name.
                    if (".json".equals(FileNames.getExtension(fileName, true))) {
                        entry.metadata.name = fileName;
                    } else {
                        entry.file.name = fileName;
                    }
                }
            }
            return map;
        }

        private Pair connectPlain(InetAddress address, int port) {
            FTPClient simple = new FTPClient();
            try {
                simple.connect(address, port);
                return new Pair(simple, null);
            } catch (IOException e) {
                return new Pair(null, e.getLocalizedMessage());
            }
        }

        private Pair connectSecure(InetAddress address, int port) {
            FTPSClient ssl;

            // From Android Q on a plain FTPSClient is used; older versions get the session-sharing
            // subclass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ssl = new FTPSClient();
            } else {
                ssl = new SessionReuseSocket();
            }
            ssl.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
            try {
                ssl.connect(address, port);
                // PROT P asks the server to protect data connections too; a refusal here also
                // makes the server reply code decide about the fallback.
                ssl.execPROT("P");
                return new Pair(ssl, null);
            } catch (IOException e) {
                // Plain FTP only where the server itself turns TLS down (a 4xx or 5xx reply): a
                // failed or broken handshake is the error, so the login never goes out unencrypted.
                return new Pair(null, ssl.getReplyCode() >= 400 ? null : String.valueOf(e.getLocalizedMessage()));
            }
        }

        private String login(String login, String password) throws IOException {
            // An empty login means an anonymous login with an empty password.
            if (login.isEmpty()) {
                login = "anonymous";
                password = "";
            }
            if (!client.login(login, password)) {
                return getContext().getString(StringIds.loginFailed);
            }
            return null;
        }

        private String changeDirectory(String remoteDirectory, BackupSystem.BackupAction onCreated) throws BackupSystem.BackupSystemException, IOException {
            // An empty directory leaves the client in its login directory.
            if (remoteDirectory.isEmpty()) {
                return null;
            }

            boolean created = false;
            // Walks the path one segment at a time, creating each one that is missing.
            StringTokenizer tokens = new StringTokenizer(remoteDirectory, File.separator);
            StringBuilder builder = new StringBuilder();

            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();

                applyTimeouts();
                boolean found = false;
                // Only the current directory is listed, so each name is matched against its direct
                // subdirectories.
                for (FTPFile dir : client.listDirectories()) {
                    if (dir.isDirectory()) {
                        if (dir.getName().equals(token)) {
                            found = true;
                            break;
                        }
                    }
                }

                // Builds "/a/b" step by step so error messages name the full path reached so far.
                builder.append(File.separator).append(token);

                if (!found) {
                    created = true;

                    applyTimeouts();
                    // A failure stops the walk, leaving the client in the last directory it
                    // entered.
                    if (!client.makeDirectory(token)) {
                        return getContext().getString(StringIds.createDirectoryFailed, builder.toString());
                    }
                }

                applyTimeouts();
                if (!client.changeWorkingDirectory(token)) {
                    return getContext().getString(StringIds.changeDirectoryFailed, builder.toString());
                }
            }

            // onCreated runs once, after the whole path is entered, and only if at least one
            // segment was created; for "a/b" with only "a" existing, "b" is made and then the
            // callback runs.
            if (created && onCreated != null) {
                onCreated.run();
            }
            return null;
        }

        void close() {
            if (client == null) {
                return;
            }
            // logout and disconnect are tried separately, so the socket is still closed when
            // logout fails.
            try {
                client.logout();
            } catch (IOException ignored) {
            }
            try {
                client.disconnect();
            } catch (IOException ignored) {
            }
        }

        void applyTimeouts() {
            if (client == null) {
                return;
            }
            // Reapplied before each transfer step: connect, socket read and data timeouts all 5000
            // ms.
            client.setConnectTimeout(5000);
            try {
                // The socket timeout cannot be set without an open socket, and that failure is
                // ignored.
                client.setSoTimeout(5000);
            } catch (SocketException ignored) {
            }
            client.setDataTimeout(5000);
        }
    }

    // Registers the control connection's TLS session under the data socket's host keys,
    // so servers that require TLS session reuse accept the data connection.
    private static class SessionReuseSocket extends FTPSClient {
        @Override
        protected void _prepareDataSocket_(Socket socket) throws IOException {
            if (socket instanceof SSLSocket) {
                // Reads the session of the control connection (_socket_), not of the new data
                // socket.
                SSLSession session = ((SSLSocket) _socket_).getSession();
                if (!session.isValid()) {
                    throw new IOException("Invalid SSL Session");
                }
                SSLSessionContext context = session.getSessionContext();
                try {
                    // Reaches the session cache map inside the JSSE session context through
                    // reflection; any reflective failure below ends up as an IOException.
                    Field currentField = context.getClass().getDeclaredField("sessionsByHostAndPort");
                    currentField.setAccessible(true);
                    Object cache = currentField.get(context);

                    // The cached control-session entry is found by matching the peer port of the
                    // control connection.
                    int port = session.getPeerPort();
                    Set cacheKeys = ((HashMap) cache).keySet();
                    if (cacheKeys.size() == 0) {
                        throw new IOException("Invalid SSL Session");
                    }
                    // Cache keys are read reflectively for their "port" field, assuming all keys
                    // share the first key's class.
                    Field portField = cacheKeys.toArray()[0].getClass().getDeclaredField("port");
                    portField.setAccessible(true);
                    int i;
                    for (i = 0; i < cacheKeys.size(); i++) {
                        if (((int) portField.get(cacheKeys.toArray()[i])) == port) {
                            break;
                        }
                    }
                    if (i >= cacheKeys.size()) {
                        throw new IOException("Invalid SSL Session");
                    }

                    Object cacheKey = cacheKeys.toArray()[i];
                    Constructor keyConstructor = cacheKey.getClass().getDeclaredConstructor(String.class, int.class);
                    keyConstructor.setAccessible(true);

                    // Two keys for the data endpoint, by host name and by IP address, so the
                    // lookup matches either way the socket is resolved.
                    Object loginKey = keyConstructor.newInstance(socket.getInetAddress().getHostName(), socket.getPort());
                    Object ipKey = keyConstructor.newInstance(socket.getInetAddress().getHostAddress(), socket.getPort());
                    // The control connection's cached session is stored under both new keys so the
                    // data connection can resume it.
                    Object cachedSession = ((HashMap) cache).get(cacheKey);

                    Method putMethod = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
                    putMethod.setAccessible(true);

                    putMethod.invoke(cache, loginKey, cachedSession);
                    putMethod.invoke(cache, ipKey, cachedSession);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
