package servers;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Replacement server (not part of the app): a real FTP server from Apache FtpServer on 127.0.0.1,
 * on a free port, serving one user whose home is a given folder. Plain FTP only: the app's client
 * asks for AUTH TLS first, is refused, and reconnects in plain FTP as it would with such a server.
 * The user types host, port, login and password into the app's FTP dialogs.
 */
public class LocalFtpServer {
    public final File home;
    private final FtpServer server;
    private final Listener listener;

    public LocalFtpServer(File home, String user, String password) throws FtpException {
        this.home = home;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        listener = listenerFactory.createListener();
        factory.addListener("default", listener);

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        factory.setUserManager(users.createUserManager());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(account);

        server = factory.createServer();
        server.start();
    }

    /** The port the server listens on. */
    public int getPort() {
        return listener.getPort();
    }

    public void stop() {
        server.stop();
    }
}
