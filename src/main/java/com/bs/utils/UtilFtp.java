/*
 * Wraps an Apache Commons Net FTPClient in short commands that print each server reply to standard
 * output. A session starts with fLogin, which connects, checks the greeting and login replies and
 * asks for the system type. After that the caller may switch to passive mode, change directory,
 * list, delete, rename or set the transfer type before fGet and fPut move files. Both transfers
 * copy through streamCopy and then call completePendingCommand so the client reads the server's
 * final reply before the next command, and fLogout or fClose ends the session.
 */
package com.bs.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class UtilFtp {
    /**
     * The one connection every method of an instance shares, so commands run in the order callers
     * issue them.
     */
    private FTPClient client;
    /**
     * Holds the last code read by fLogin or fRename; the other methods do not update it.
     */
    private int replyCode;

    public UtilFtp() {
        this.client = new FTPClient();
        this.replyCode = 0;
    }

    public void fBIN(boolean binary) throws IOException {
        this.client.setFileType(binary ? FTPClient.BINARY_FILE_TYPE : FTPClient.ASCII_FILE_TYPE);
        if (binary)
            fCommand("TYPE I");
        else
            fCommand("TYPE A");
    }

    public void fCD(String spath) throws IOException {
        // The CWD reply is printed, not checked, so a failed change raises nothing; the following
        // PWD prints where the session really is.
        fCommand("CWD " + spath);
        fCommand("PWD");
    }

    public void fClose() {
        // Returns quietly when not connected and swallows disconnect errors, so it can be called
        // from catch blocks.
        if (!this.client.isConnected())
            return;
        try {
            this.client.disconnect();
        } catch (IOException ex) {
        }
    }

    public void fCommand(String command) throws IOException {
        // The reply code returned by sendCommand is not checked here; callers see the printed
        // reply, and fRename reads the code afterwards.
        this.client.sendCommand(command);
        System.out.print("$ " + command + "\n" + this.client.getReplyString());
    }

    public void fDelete(String filename) throws IOException {
        fCommand("DELE " + filename);
    }

    public void fGet(String filename) throws IOException {
        fGet(filename, filename);
    }

    public void fGet(String sfilename, String dfilename) throws IOException {
        InputStream inStrm = null;
        OutputStream outStrm = null;
        try {
            // A null stream means the server refused the transfer; its reply text goes into the
            // exception.
            inStrm = this.client.retrieveFileStream(sfilename);
            if (inStrm == null)
                throw new IOException("GET " + sfilename + ": " + this.client.getReplyString());
            outStrm = new FileOutputStream(dfilename);
            System.out.print(this.client.getReplyString());
            System.out.print(" - GET");
            streamCopy(inStrm, outStrm);
        } finally {
            if (inStrm != null)
                inStrm.close();
            if (outStrm != null)
                outStrm.close();
        }

        boolean ok = this.client.completePendingCommand();
        System.out.print(this.client.getReplyString());
        if (!ok)
            throw new IOException("completePendingCommand() FAIL");
    }

    public void fList(String spath) throws IOException {
        // listNames gives null when the listing fails; the reply is still printed and nothing else
        // is shown.
        String[] files = this.client.listNames(spath);
        System.out.print(this.client.getReplyString());
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++)
            System.out.println(" - " + files[i]);
    }

    public void fLogin(String ip, String user, String pawd) throws IOException {
        this.client.connect(ip);
        System.out.print(this.client.getReplyString());

        this.replyCode = this.client.getReplyCode();
        // Positive completion means a 2xx code, so a 220 greeting passes while 421 disconnects and
        // throws.
        if (!FTPReply.isPositiveCompletion(this.replyCode)) {
            this.client.disconnect();
            System.err.println("FTP server refused connection.");
            throw new IOException("ReplyCode=" + this.replyCode);
        }

        // The boolean result of login is not used; success is judged by the reply code, for
        // example 230 passes and 530 throws.
        this.client.login(user, pawd);
        System.out.print(this.client.getReplyString());

        this.replyCode = this.client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(this.replyCode)) {
            this.client.disconnect();
            System.err.println("FTP server refused connection.");
            throw new IOException("ReplyCode=" + this.replyCode);
        }
        fCommand("SYST");
    }

    public void fLogout() throws IOException {
        this.client.logout();
        this.client.disconnect();
    }

    public void fPASV() throws IOException {
        // The raw command prints the server's reply; the client then opens each data
        // connection in passive mode.
        fCommand("PASV");
        this.client.enterLocalPassiveMode();
    }

    public void fPut(String filename) throws IOException {
        fPut(filename, filename);
    }

    public void fPut(String sfilename, String dfilename) throws IOException {
        InputStream inStrm = null;
        OutputStream outStrm = null;
        try {
            inStrm = new FileInputStream(sfilename);
            // A null stream means the server refused the upload, reported with its reply text.
            outStrm = this.client.storeFileStream(dfilename);
            if (outStrm == null)
                throw new IOException("PUT " + dfilename + ": " + this.client.getReplyString());
            System.out.print(this.client.getReplyString());
            System.out.print(" - PUT");
            streamCopy(inStrm, outStrm);
        } finally {
            if (inStrm != null)
                inStrm.close();
            if (outStrm != null)
                outStrm.close();
        }

        boolean ok = this.client.completePendingCommand();
        System.out.print(this.client.getReplyString());
        if (!ok)
            throw new IOException("completePendingCommand() FAIL");
    }

    public boolean fRename(String from, String to) throws IOException {
        fCommand("RNFR " + from);
        fCommand("RNTO " + to);
        // Only the code of the RNTO reply counts: 250 means renamed, and any other code, including
        // a rejection after a failed RNFR, returns false.
        this.replyCode = this.client.getReplyCode();
        return this.replyCode == FTPReply.FILE_ACTION_OK;
    }

    /**
     * Changes made through the returned client affect every later call on this wrapper.
     */
    public FTPClient getFTPClient() throws IOException {
        return this.client;
    }

    public static void main(String[] args) throws Exception {
        test_ftp2();
    }

    public void setConnTimeoutMS(int timeout) throws IOException {
        // Zero leaves the client's current setting in place; the default timeout is used for
        // sockets opened by connect, so set it before fLogin.
        if (timeout == 0)
            return;
        this.client.setDefaultTimeout(timeout);
    }

    public void setDataTimeoutMS(int timeout) throws IOException {
        if (timeout == 0)
            return;
        this.client.setDataTimeout(timeout);
    }

    public void setSockTimeoutMS(int timeout) throws IOException {
        if (timeout == 0)
            return;
        this.client.setSoTimeout(timeout);
    }

    /**
     * Copies until read returns -1, printing a dot per chunk; for 1300 bytes it reads 512, 512 and
     * 276, prints three dots and "1300 bytes". Neither stream is closed here.
     */
    public int streamCopy(InputStream src, OutputStream dest) throws IOException {
        int cnt = 0;
        int BUFSIZE = 512;

        byte[] buffer = new byte[BUFSIZE];

        for (int readCnt = src.read(buffer, 0, BUFSIZE); readCnt >= 0; readCnt = src.read(buffer, 0, BUFSIZE)) {
            System.out.print(".");
            dest.write(buffer, 0, readCnt);
            cnt += readCnt;
        }

        System.out.println(cnt + " bytes");
        return cnt;
    }

    /**
     * Any IOException stops the remaining steps, closes the connection and prints the trace.
     */
    public static void test_ftp1() {
        UtilFtp tf = new UtilFtp();
        try {
            System.out.println("---------------------------");
            tf.fLogin("203.0.113.20", "db2inst1", "<password>");
            System.out.println("---------------------------");
            tf.fPASV();
            tf.fList(".");
            System.out.println("---------------------------");
            tf.fCD("temp");
            tf.fList(".");
            System.out.println("---------------------------");
            tf.fDelete("新建 文本文档.txt");
            tf.fDelete("DZ090820030404");
            tf.fList(".");
            System.out.println("---------------------------");
            tf.fBIN(true);
            tf.fPut("1.txt");
            System.out.println("---------------------------");
            tf.fBIN(true);
            tf.fPut("J:/Java/FTP/DZ090820030404", "/home/db2inst1/temp/DZ090820030404");
            System.out.println("---------------------------");
            tf.fList(".");
            System.out.println("---------------------------");
            tf.fBIN(false);
            tf.fGet("1.txt");
            System.out.println("---------------------------");
            tf.fLogout();
        } catch (IOException e) {
            tf.fClose();
            e.printStackTrace();
        }
    }

    /**
     * Logs in, switches to passive mode and lists the home and one subdirectory, closing the
     * connection on failure.
     */
    public static void test_ftp2() throws Exception {
        UtilFtp tf = new UtilFtp();
        try {
            tf.fLogin("10.110.165.36", "ftppurse", "<password>");
            System.out.println("---------------------------");
            tf.fPASV();
            tf.fList(".");
            System.out.println("---------------------------");
            tf.fCD("scope");
            tf.fList(".");
        } catch (IOException e) {
            tf.fClose();
            e.printStackTrace();
        }
    }

}
