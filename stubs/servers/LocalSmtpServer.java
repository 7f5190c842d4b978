package servers;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * Replacement server (not part of the app): a real SMTP server from GreenMail on 127.0.0.1, on a
 * free port, with one account that must log in (AUTH PLAIN/LOGIN). It keeps the mails it receives.
 * Plain SMTP without STARTTLS: the app's STARTTLS setting upgrades only when a server offers it.
 * The user types host, port, login and password into the app's mail setup wizard.
 */
public class LocalSmtpServer {
    private final GreenMail mail;

    public LocalSmtpServer(String address, String password) {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.withConfiguration(GreenMailConfiguration.aConfig().withUser(address, address, password));
        mail.start();
    }

    /** The port the server listens on. */
    public int getPort() {
        return mail.getSmtp().getPort();
    }

    /** Waits up to timeoutMs for count mails in all, and returns every mail received. */
    public MimeMessage[] waitForMails(int count, long timeoutMs) {
        mail.waitForIncomingEmail(timeoutMs, count);
        return mail.getReceivedMessages();
    }

    public void stop() {
        mail.stop();
    }
}
