/*
 * Runs a local FTP server for each test, rooted in a fresh temporary folder, and stops it
 * afterwards.
 */
package com.evrevia.acr.backup;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import servers.LocalFtpServer;

/** The backup set-up with a local FTP server: user "rec", password "secret", uploads under calls/. */
public abstract class FtpRig extends BackupRig {
    protected LocalFtpServer ftp;
    protected File folder;

    @Before
    public void startServer() throws Exception {
        ftp = new LocalFtpServer(tmp.newFolder("ftp"), "rec", "secret");
        // Where uploads made under the calls path end up on the server.
        folder = new File(ftp.home, "calls");
    }

    @After
    public void stopServer() {
        ftp.stop();
    }
}
