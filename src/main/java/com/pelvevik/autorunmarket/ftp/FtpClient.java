package com.pelvevik.autorunmarket.ftp;

import com.pelvevik.autorunmarket.config.AppLog;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FTP access over Apache commons-net. The fragment calls it from several threads, so every method
 * holds the lock of this object.
 */
public class FtpClient {
    private static final String TAG = "FtpClient";
    private static final int TIMEOUT = 15000;

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private FTPClient client;

    public FtpClient(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Opens a new connection and logs in; false when the server refuses or cannot be reached.
     */
    public synchronized boolean login() {
        // Closes any earlier connection first, so calling login again never leaves a second
        // session open. client stays null until this login succeeds.
        disconnect();
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDataTimeout(TIMEOUT);
        try {
            ftp.connect(host, port);
            // connect can return without throwing while the server's greeting is a refusal, so the
            // reply code is checked before sending the credentials.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
                AppLog.log(TAG, "login refused: " + ftp.getReplyString());
                ftp.disconnect();
                return false;
            }
            // Passive mode is set after connect because connect resets commons-net to active mode.
            // The file type is also a per-session setting.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // client is assigned only here, so the other methods see null unless a login
            // succeeded.
            client = ftp;
            return true;
        } catch (IOException e) {
            AppLog.log(TAG, "login fail: " + e);
            try {
                ftp.disconnect();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Lists the entries of remotePath, directories first; with recursive, each directory gets its
     * children. path is the full remote path of the entry.
     */
    public synchronized List<FtpFileInfo> listFiles(String remotePath, boolean recursive) throws IOException {
        List<FtpFileInfo> list = new ArrayList<FtpFileInfo>();
        if (client == null) {
            throw new IOException("not logged in");
        }
        FTPFile[] files = client.listFiles(normalize(remotePath));
        // A null listing is treated as an empty directory.
        if (files == null) {
            return list;
        }
        for (FTPFile file : files) {
            // Skipping "." and ".." keeps the recursion from listing the same directory or its
            // parent again.
            if (file == null || ".".equals(file.getName()) || "..".equals(file.getName())) {
                continue;
            }
            FtpFileInfo info = new FtpFileInfo();
            info.name = file.getName();
            // Collapses the doubled slash when remotePath already ends in "/", e.g. "/apps/" + "/"
            // + "a.apk" gives "/apps/a.apk".
            info.path = normalize(remotePath + "/" + file.getName());
            info.size = file.getSize();
            info.directory = file.isDirectory();
            if (info.directory && recursive) {
                // Recursing while holding the lock is fine because synchronized is reentrant.
                info.children = listFiles(info.path, true);
            }
            list.add(info);
        }
        // The order comes from FtpFileInfo's compareTo.
        Collections.sort(list);
        return list;
    }

    /**
     * Fetches remoteDir + name into localDir/name; the file is written under a temporary name and
     * renamed when complete.
     */
    public synchronized boolean download(String name, String localDir, String remoteDir) {
        if (client == null) {
            return false;
        }
        File target = new File(localDir, name);
        File temp = new File(localDir, name + ".tmp");
        boolean result = false;
        OutputStream out = null;
        try {
            target.getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(temp));
            // remoteDir and name are joined without a separator, so remoteDir must end in "/".
            // normalize only collapses repeated slashes.
            result = client.retrieveFile(normalize(remoteDir + name), out);
            // Closed before the rename so every buffered byte is on disk.
            out.close();
            out = null;
            if (result) {
                // renameTo does not reliably replace an existing file, so the old target is
                // removed first.
                target.delete();
                result = temp.renameTo(target);
            } else {
                AppLog.log(TAG, "download " + name + " fail: " + client.getReplyString());
            }
        } catch (IOException e) {
            AppLog.log(TAG, "download " + name + " fail: " + e);
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (!result) {
                // Any failure removes the partial .tmp file, so it does not linger in localDir.
                temp.delete();
            }
        }
        return result;
    }

    /**
     * Closes the connection if there is one; never throws.
     */
    public synchronized void disconnect() {
        if (client == null) {
            return;
        }
        try {
            // Logout and disconnect are guarded separately, so a failing logout still closes the
            // socket.
            if (client.isConnected()) {
                client.logout();
            }
        } catch (IOException ignored) {
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException ignored) {
        }
        // Cleared even when closing failed, so later calls treat the client as logged out.
        client = null;
    }

    private static String normalize(String path) {
        // A null path becomes "/". Runs of slashes collapse, e.g. "//a///b" gives "/a/b".
        return path == null ? "/" : path.replaceAll("/{2,}", "/");
    }
}
