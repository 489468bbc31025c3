/*
 * Stand-in for the native library "ftp" (libftp.so) behind FTPClient, which this repository does
 * not hold: a Robolectric shadow that hands the FTP work on to commons-net's FTPSClient. It
 * implements the natives that the app calls, each returning what ProjectsManager reads: 0 for
 * success and -1 for failure, a null handle when there is no connection.
 */
package com.galnolor.irkit.stubs;

import com.galnolor.irkit.markuptool.FTPClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FTPClient.class)
public class ShadowFTPClient {

    /** Explicit TLS whose handshake waits for authtls instead of running inside connect. */
    private static class Client extends FTPSClient {
        private boolean authRequested;

        Client() {
            super(false);
        }

        @Override
        public void execAUTH() throws IOException {
            if (authRequested) super.execAUTH();
        }

        @Override
        protected void sslNegotiation() throws IOException {
            if (authRequested) super.sslNegotiation();
        }
    }

    @Implementation
    protected static Object connect(String remoteHost, int port, int connTimeout, int sockTimeout, int chunkSize, boolean debug) {
        if (remoteHost == null) return null;
        Client client = new Client();
        client.setConnectTimeout(connTimeout * 1000);
        client.setDefaultTimeout(sockTimeout * 1000);
        client.setDataTimeout(Duration.ofSeconds(sockTimeout));
        try {
            client.connect(remoteHost, port);
            return client;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static int authtls(Object hClient, boolean tls, boolean autoAuth, boolean autoKey, String caCertPath, String protocol) {
        Client client = (Client) hClient;
        if (caCertPath == null) client.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        client.authRequested = true;
        try {
            client.execAUTH();
            client.sslNegotiation();
            client.execPBSZ(0);
            client.execPROT("P");
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int login(Object hClient, String user, String password) {
        FTPSClient client = (FTPSClient) hClient;
        try {
            if (!client.login(user, password) || !client.setFileType(FTP.BINARY_FILE_TYPE)) return -1;
            client.setUseEPSVwithIPv4(true);
            client.enterLocalPassiveMode();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int cwd(Object hClient, String path) {
        try {
            return ((FTPSClient) hClient).changeWorkingDirectory(path) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static String[] nlst(Object hClient) {
        try {
            // NLST without an argument: the server names the entries of the current folder. No
            // listing (an error reply, as many servers give for an empty folder) is null.
            return ((FTPSClient) hClient).listNames();
        } catch (IOException e) {
            return null;
        }
    }

    /** The local file is written only when the whole remote file arrived. */
    @Implementation
    protected static int retr(Object hClient, String FTPFileName, String LocalFileName) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            if (!((FTPSClient) hClient).retrieveFile(FTPFileName, data)) return -1;
            try (FileOutputStream out = new FileOutputStream(LocalFileName)) {
                data.writeTo(out);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int stor(Object hClient, String FTPFileName, String LocalFileName) {
        try (InputStream in = new FileInputStream(LocalFileName)) {
            return ((FTPSClient) hClient).storeFile(FTPFileName, in) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int size(Object hClient, String fullPath) {
        try {
            String size = ((FTPSClient) hClient).getSize(fullPath);
            return size == null ? -1 : Integer.parseInt(size.trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    @Implementation
    protected static void quit(Object hClient) {
        try {
            ((FTPSClient) hClient).logout();
        } catch (IOException ignored) {
            // the connection is closed by disconnect in any case
        }
    }

    @Implementation
    protected static int disconnect(Object hClient) {
        try {
            ((FTPSClient) hClient).disconnect();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
