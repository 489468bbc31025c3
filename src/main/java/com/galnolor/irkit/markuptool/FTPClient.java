/*
 * Static JNI bindings to a native FTP client: connect returns an opaque handle object, and every
 * other method takes that handle as its first argument for login, directory, transfer, listing and
 * TLS commands.
 */
package com.galnolor.irkit.markuptool;

public class FTPClient {
    /**
     * Convenience overload that enables TLS, automatic AUTH and automatic key handling, with no CA
     * certificate path and the "compat" protocol setting.
     */
    public static int authtls(Object hClient) { return FTPClient.authtls(hClient, true, true, true, null, "compat"); }
    public static native Object connect(String remoteHost, int port, int connTimeout, int sockTimeout, int chunkSize, boolean debug);
    public static native void quit(Object hClient);
    public static native int mkd(Object hClient, String fullPath);
    public static native int disconnect(Object hClient);
    public static native int stor(Object hClient, String FTPFileName, String LocalFileName);
    public static native int retr(Object hClient, String FTPFileName, String LocalFileName);
    public static native int cdup(Object hClient, String fullPath);
    public static native int dele(Object hClient, String fullPath);
    public static native int mkcwd(Object hClient, String path);
    public static native int cwd(Object hClient, String path);
    public static native int cdc(Object hClient);
    public static native int ccc(Object hClient);
    public static native int rename(Object hClient, String from, String to);
    public static native int mv(Object hClient, String from, String to);
    public static native String[] nlst(Object hClient);
    public static native void feat(Object hClient);
    public static native int size(Object hClient, String fullPath);
    public static native int login(Object hClient, String user, String password);
    public static native int rmd(Object hClient, String fullPath);
    public static native int authtls(Object hClient, boolean tls, boolean autoAuth, boolean autoKey, String caCertPath, String protocol);
    public static native int prot(Object hClient);
}
