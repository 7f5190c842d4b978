/*
 * Tests mail backup, system 4, against a local SMTP server that accepts one login. setUpMail walks
 * the setup wizard: the manual provider entry, the server dialog with STARTTLS, and the login
 * form, whose check runs against the server. One test checks that a wrong and then a right
 * password decide the connected state and the reported account. The other checks that a saved
 * recording arrives as a mail whose attachment holds the audio.
 */
package com.evrevia.acr.backup.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.devices.IdIds;
import app.devices.StringIds;
import com.evrevia.acr.backup.BackupRig;
import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.PrefStore;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import servers.LocalSmtpServer;

/** Mail backup: the setup wizard and the service against a real SMTP server. */
@RunWith(RobolectricTestRunner.class)
public class MailingTest extends BackupRig {
    /**
     * Serves as the login and, as the test below shows, also as the recipient of every backup
     * mail.
     */
    private static final String ADDRESS = "rec@example.test";
    private LocalSmtpServer smtp;

    @Before
    public void startServer() {
        // The server accepts only this address with this password, so any other password fails the
        // wizard's check.
        smtp = new LocalSmtpServer(ADDRESS, "secret");
    }

    @After
    public void stopServer() {
        smtp.stop();
    }

    /** Manual server entry with STARTTLS, then the login form; returns that form after its check. */
    private AlertDialog setUpMail(String password) throws InterruptedException {
        signIn(4);
        LinearLayout providers = dialog().findViewById(IdIds.provider_list);
        // The last entry in the provider list is the manual server entry.
        providers.getChildAt(providers.getChildCount() - 1).performClick();
        // Lets the click open the server dialog before dialog() reads it.
        idle();
        AlertDialog server = dialog();
        type(server, IdIds.smtp_host, "127.0.0.1");
        type(server, IdIds.smtp_port, String.valueOf(smtp.getPort()));
        ((RadioButton) server.findViewById(IdIds.security_starttls)).setChecked(true);
        press(server, DialogInterface.BUTTON_POSITIVE);
        AlertDialog login = dialog();
        type(login, IdIds.login, ADDRESS);
        type(login, IdIds.password, password);
        press(login, DialogInterface.BUTTON_POSITIVE);
        // Succeeds either when the form closes, because the login passed, or when its progress bar
        // hides after a failure, so both outcomes return the form.
        await("the login check", () -> !login.isShowing()
                || login.findViewById(IdIds.progress_bar).getVisibility() == View.GONE);
        return login;
    }

    @Test
    public void wizardChecksLoginAgainstServerAndSaves() throws Exception {
        AlertDialog login = setUpMail("wrong");
        assertTrue(login.isShowing());
        // startsWith accepts further text after the failure message.
        assertTrue(((TextView) login.findViewById(IdIds.progress_text)).getText().toString().startsWith(app.getString(StringIds.loginFailed)));
        assertFalse(Mailing.isConnected(new PrefStore(app)));

        type(login, IdIds.password, "secret");
        press(login, DialogInterface.BUTTON_POSITIVE);
        await("the login check", () -> !login.isShowing());
        assertEquals(Boolean.TRUE, signedIn);
        assertTrue(Mailing.isConnected(new PrefStore(app)));
        // The account is the login address and the server's port.
        assertEquals(ADDRESS + ":" + smtp.getPort(), service.getSystemAccount(4));
    }

    @Test
    public void newRecordingIsMailedAsAttachment() throws Exception {
        watchRewardVideo();
        setUpMail("secret");
        String path = record("phone_20240106-060606_Hal.m4a", "Hal", "hal-audio");
        BackupService.notifyRecordSaved(app, path);
        // Waits for up to one mail within the limit and ends once exactly one has arrived.
        await("the mail", () -> smtp.waitForMails(1, 10).length == 1);
        MimeMessage mail = smtp.waitForMails(1, 10)[0];
        // The mail is addressed to the account itself.
        assertEquals(ADDRESS, mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().endsWith("phone_20240106-060606_Hal.m4a"));
        // Body part 1 holds the recording, sent under its local file name.
        Part attachment = ((Multipart) mail.getContent()).getBodyPart(1);
        assertEquals("phone_20240106-060606_Hal.m4a", attachment.getFileName());
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        attachment.getDataHandler().writeTo(audio);
        assertEquals("hal-audio", audio.toString());
    }
}
