/*
 * Backup target that sends each recording as a mail to its own account. The constructor restores a
 * stored, encrypted account and starts it. signIn runs a setup wizard that tests the login on a
 * background thread before saving. Each run opens one SMTP transport in runAction, sends one
 * message per entry in backupEntry, and closes the transport in onFinalize. All of these read the
 * account field, and disconnect clears both it and the stored copy.
 */
package com.evrevia.acr.backup.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.EncryptedStorable;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.ui.components.MailingSetupWizard;

import app.devices.StringIds;
import app.helpers.AppExecutors;
import app.helpers.FileNames;
import storage.StorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONObject;

/**
 * Mails each new recording, as an attachment, over SMTP to the configured account's own address.
 * Mails cannot be changed or taken back, so property changes, renames' removals and restores do
 * not apply; there are no options and no manual runs.
 */
public class Mailing extends BackupSystem {
    private static final String KEY_CURRENT = "mailCurrentAccount";
    /**
     * A separate store named "mailAccounts", handed to the base class through openDatabase. The
     * current account itself is kept in db under KEY_CURRENT.
     */
    private final PrefStore accountStore;
    /**
     * Never null: it starts as an empty account and is replaced by a loaded or newly saved one.
     */
    private Properties account = new Properties();

    public Mailing(Context context, BackupCallbacks callbacks, PrefStore db) {
        super(context, db, callbacks);
        accountStore = new PrefStore(context, "mailAccounts");
        String secured = db.getString(KEY_CURRENT, null);
        // Only a stored account that loads back is started. If load returns null, the system stays
        // idle with the empty account.
        if (secured != null) {
            Properties p = Properties.load(secured);
            if (p != null) {
                account = p;
                start(null);
            }
        }
    }

    public static boolean isConnected(PrefStore db) {
        return db.getString(KEY_CURRENT, null) != null;
    }

    public static class ServerSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        public enum SecurityMode {
            SSL_TLS, STARTTLS
        }

        /**
         * The defaults mean implicit TLS on port 465 with no host. getAccountKey reads an empty
         * host as "not configured".
         */
        public String host = "";
        public Integer port = 465;
        public SecurityMode securityMode = SecurityMode.SSL_TLS;

        public ServerSettings() {
        }

        ServerSettings(String host, int port, SecurityMode securityMode) {
            this.host = host;
            this.port = port;
            this.securityMode = securityMode;
        }
    }

    public static class Properties extends EncryptedStorable implements Serializable {
        private static final long serialVersionUID = 1L;
        private static final String kSecureKey = "mailing-account";

        /**
         * Always set, because the constructor and reset each assign a fresh ServerSettings.
         */
        public ServerSettings serverPreferences;
        public String login = "";
        public String password = "";

        public Properties() {
            reset();
        }

        /**
         * Decrypted with the same kSecureKey that save() uses, so the two must stay paired.
         */
        static Properties load(String encrypted) {
            return (Properties) EncryptedStorable.load(encrypted, kSecureKey);
        }

        public void reset() {
            serverPreferences = new ServerSettings();
            login = password = "";
        }

        String save() {
            return save(kSecureKey);
        }
    }

    public static class ProviderPreset {
        /** 0: no icon. */
        public final int iconRes;
        public final String name;
        public final ServerSettings serverSettings;

        ProviderPreset(String name, String host, int port, ServerSettings.SecurityMode securityMode) {
            this.iconRes = 0;
            this.name = name;
            this.serverSettings = new ServerSettings(host, port, securityMode);
        }
    }

    /**
     * Builds a new array and new settings on each call, so changes made through the wizard never
     * reach shared presets.
     */
    private static ProviderPreset[] presets() {
        return new ProviderPreset[]{
                new ProviderPreset("Gmail", "smtp.gmail.com", 465, ServerSettings.SecurityMode.SSL_TLS),
                new ProviderPreset("Outlook", "smtp.office365.com", 587, ServerSettings.SecurityMode.STARTTLS),
                new ProviderPreset("Yahoo", "smtp.mail.yahoo.com", 465, ServerSettings.SecurityMode.SSL_TLS),
        };
    }

    /** STARTTLS is used when the server offers it, as the FTP client falls back to plain too. */
    private static Transport connect(Properties p) throws MessagingException {
        java.util.Properties props = new java.util.Properties();
        // Timeouts are in milliseconds: 30 s to connect and 60 s per read.
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "60000");
        // SMTP authentication is used only when a login is set; otherwise connect below passes
        // null credentials.
        props.put("mail.smtp.auth", String.valueOf(!p.login.isEmpty()));
        if (p.serverPreferences.securityMode == ServerSettings.SecurityMode.SSL_TLS) {
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.starttls.enable", "true");
        }
        // The caller owns the returned connected transport and must close it.
        Transport transport = Session.getInstance(props).getTransport("smtp");
        transport.connect(p.serverPreferences.host, p.serverPreferences.port,
                p.login.isEmpty() ? null : p.login, p.login.isEmpty() ? null : p.password);
        return transport;
    }

    /** The login when it is an address, else login@host. */
    private static String address(Properties p) {
        // A login that already contains @ is used as it is; otherwise login "me" on host H gives
        // "me@H".
        return p.login.contains("@") ? p.login : p.login + "@" + p.serverPreferences.host;
    }

    @Override
    public void signIn(final Activity activity, final ResultCallback callback) {
        new MailingSetupWizard(activity, new MailingSetupWizard.MailingSetupListener() {
            @Override
            public void onCancel() {
                callback.onResult(false);
            }

            @Override
            public ProviderPreset[] getPresets() {
                return presets();
            }

            @Override
            public void testLogin(final Properties properties, final LoginCallback loginCallback) {
                // Created here on the calling thread, but bound to the main looper so the result
                // reaches loginCallback on the UI thread.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                AppExecutors.background.execute(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;
                        try {
                            // Runs off the main thread, since the platform forbids network access
                            // there. A successful connect is closed at once; it only proves the
                            // login works.
                            connect(properties).close();
                        } catch (MessagingException e) {
                            // The failure text is the localized loginFailed string, a space, then
                            // the exception's message.
                            error = getContext().getString(StringIds.loginFailed) + " " + e.getLocalizedMessage();
                        }
                        final String message = error;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loginCallback.onLoginResult(message == null, message);
                            }
                        });
                    }
                });
            }

            @Override
            public void saveSettings(Properties properties) {
                account = properties;
                // Stored encrypted under KEY_CURRENT, which is also the key isConnected checks.
                getDatabase().putString(KEY_CURRENT, account.save());
                callback.onResult(true);
                // Started after the caller has been told of success, using the activity that ran
                // the wizard.
                start(activity);
            }
        }).start();
    }

    @Override
    public String getAccountKey() {
        // No host means no configured account, so there is no key.
        if (account.serverPreferences.host.isEmpty()) {
            return null;
        }
        // For example, login "me", host H and port 587 give "me@H:587".
        return address(account) + ":" + account.serverPreferences.port;
    }

    @Override
    public void disconnect() {
        // Removing the stored account first makes isConnected false, and reset clears the
        // in-memory credentials before stop.
        getDatabase().remove(KEY_CURRENT);
        account.reset();
        stop();
    }

    @Override
    protected PrefStore openDatabase() {
        return accountStore;
    }

    /** The connected transport is the state backupEntry sends through. */
    @Override
    protected Object runAction(BackupAction action, boolean manual, int entryCount) throws BackupSystemException {
        try {
            return connect(account);
        } catch (MessagingException e) {
            throw new BackupSystemException("Mail: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void backupEntry(Object state, boolean force, String path, JSONObject props) throws BackupSystemException {
        // Entries flagged as removals or other operations are skipped, since a sent mail cannot be
        // changed.
        if (isRemove(props) || isOp(props)) {
            return;
        }
        Transport transport = (Transport) state;
        try {
            StorageFile file = Storage.resolveFile(getContext(), path);
            // A recording whose file is missing is skipped without an error.
            if (!file.exists()) {
                return;
            }
            CallRecord record = RecordPropertiesStore.findByPath(getContext(), FileNames.getRecordKey(path));
            MimeBodyPart text = new MimeBodyPart();
            // The text part has three lines: the file name, the callee and the comment.
            text.setText(file.getName() + "\n" + record.getCallee() + "\n" + record.getComment(), "UTF-8");
            MimeBodyPart audio = new MimeBodyPart();
            // The MIME type is guessed from the file extension, with application/octet-stream when
            // it is unknown.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            try (InputStream in = file.openInputStream()) {
                // ByteArrayDataSource reads the whole file into memory, and the stream is closed
                // when the try block ends.
                audio.setDataHandler(new DataHandler(new ByteArrayDataSource(in, type != null ? type : "application/octet-stream")));
            }
            audio.setFileName(file.getName());
            MimeMultipart content = new MimeMultipart();
            content.addBodyPart(text);
            content.addBodyPart(audio);
            // This session only builds the message; sending goes through the transport connected
            // in runAction.
            MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
            InternetAddress self = new InternetAddress(address(account));
            message.setFrom(self);
            // Sender and recipient are the same address.
            message.setRecipient(Message.RecipientType.TO, self);
            message.setSubject(getContext().getString(StringIds.appName) + ": " + file.getName(), "UTF-8");
            message.setContent(content);
            // Updates headers such as Message-ID and the MIME types before sending.
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
        } catch (Storage.CreateFileException | IOException | MessagingException e) {
            throw new BackupSystemException("Mail: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onFinalize(Object state) {
        // A null state has no transport to close.
        if (state != null) {
            try {
                ((Transport) state).close();
            } catch (MessagingException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void restoreAll(ProgressCallback progressCallback) throws BackupSystemException {
        // Always throws, since nothing can be fetched back from a sent mail.
        throw new BackupSystemException("Mail: sent mails cannot be restored");
    }

    /** Property changes are not mailed again. */
    @Override
    public boolean isBackupSupported() {
        return false;
    }

    /** No scan on connect: recordings made before connecting are not mailed. */
    @Override
    public boolean isAutoBackupSupported() {
        return false;
    }

    @Override
    protected boolean getOnlyStarred() {
        return false;
    }

    /** No manual backup/restore buttons. */
    @Override
    public String[] getActionLabels() {
        return new String[0];
    }

    /** No options. */
    @Override
    public String[] getOptionLabels() {
        return new String[0];
    }

    @Override
    public boolean isOptionSet(int option) {
        // No option is ever set, which matches the empty option list.
        return false;
    }

    @Override
    public void updateOption(int option, boolean enabled) {
        // no options
    }

    @Override
    public void runManualTask(int action) {
        // no manual actions
    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void prepare(Activity activity) {
        // nothing to pick up after an activity result
    }
}
