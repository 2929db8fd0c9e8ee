/*
 * Drives a reconnecting socket client: subclasses supply the On* hooks, and this class owns the
 * PortletSocket, opening it in doConnect, closing it in closeSocket and sending through doWriting.
 * run is the read loop a thread executes: it calls OnInit, then on each pass makes sure a
 * connection exists, sends an OnIdle ping after a timed-out read and reads through OnRead. Each
 * failure closes the socket and counts toward the shared MaxCount limit, which ends the loop.
 * setServerInfo must be called before any connect, since doConnect builds the socket from _host
 * and _port.
 */
package com.bs.portlet;

import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class LinkletGeneric implements Linklet {
    private static UtilLog log = new UtilLog("LinkletGeneric");

    /**
     * Set by doConnect and cleared by closeSocket; isConnected reports this flag, not the socket's
     * own state.
     */
    private boolean        connected  = false;
    /**
     * Static, so setCount changes the limit for every instance; each run reads it once, when it
     * starts.
     */
    protected static int   MaxCount   = 999999;

    /**
     * Static; when true, finalize skips OnDestory for every instance.
     */
    protected static boolean blnDisposed = false;
    protected String        _host;
    protected int           _port;
    /**
     * Null until the first doConnect and again after closeSocket; each reconnect replaces it with
     * a new PortletSocket.
     */
    protected PortletSocket _sock      = null;

    public abstract void   OnClose  () throws Exception;
    public abstract void   OnConnect() throws Exception;
    public abstract void   OnDestory();

    public byte[] OnIdle   () throws Exception { return null; }
    public abstract void   OnInit   ();
    public abstract byte[] OnRead   () throws Exception;
    public byte[] OnWrite  (byte[] data) throws Exception { return data; }

    private void closeSocket(int sleepSec)
    {
        // The flag drops even when there is no socket, so isConnected is false after any close.
        connected = false;
        if(_sock == null) return;

        // OnClose runs while the socket is still open, so the hook can still use it; each step
        // catches its own exception, so a failing hook doesn't stop the socket from closing.
        try {
            OnClose();
        } catch (Exception ce) {
            log.warn("doClosing.1(): " + ce);
        }
        try {
            _sock.close();
        } catch (Exception ce) {
            log.warn("doClosing.2(): " + ce);
        }
        _sock = null;
        // The pause only happens when a socket was actually closed; run passes 15 seconds after
        // network errors to space out reconnect attempts.
        if(sleepSec > 0) Util.sleepSec(sleepSec);
    }

    public void doClosing()
    {
        closeSocket(0);
    }

    /**
     * Synchronized so the read loop and writing threads don't replace the socket at the same time.
     * A reconnect happens when it is forced or when the socket is missing, closed or unconnected;
     * otherwise only the flag is set.
     */
    public synchronized void doConnect(boolean forceReconnect) throws Exception
    {
        boolean blnReset = forceReconnect;

        if(_sock == null) {
            blnReset = true;
        } else if(_sock.isClosed()) {
            blnReset = true;
        } else if( !_sock.isConnected()) {
            blnReset = true;
        }
        if(blnReset) {
            // Closing first runs OnClose on the old socket before it is dropped.
            doClosing();
            _sock = new PortletSocket(_host, _port);
            // OnConnect is called after the new socket exists, so the hook can use it.
            OnConnect();
        }
        connected = true;
        return;
    }

    public byte[] doReading() throws Exception
    {
        // Doesn't connect first; run calls doConnect before each read.
        return OnRead();
    }

    public void doWriting(byte[] data) throws Exception
    {
        doConnect(false);
        // OnWrite is applied once, so the retry below resends the same transformed bytes; the
        // default OnWrite returns the data unchanged.
        byte[] msg = OnWrite(data);
        try {
            _sock.send(msg);
        } catch (Exception ce) {
            doConnect(true);
            _sock.send(msg);
        }
        return;
    }

    protected void finalize()
	{
        if(blnDisposed) return;
        log.debug("* " + this.getClass().getName());
        try { OnDestory();
        } catch(Throwable ce) {
            ce.printStackTrace();
        }
	}

    public String getInfo() {
        return "Linket/1.4.1116";
    }

    public PortletSocket getSocket() { return _sock; }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInitial() {
        // Always false here, so run calls OnInit; a subclass that returns true skips it.
        return false;
    }

    /**
     * Reads in a loop, reconnecting on failures and sending the idle
     * message after a read timeout; gives up after maxCount failures.
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // The loop ends only after this many consecutive failures (setCount).
        final int  maxCount = MaxCount;
        // run sends a warning whenever failCount % 100 equals this value, e.g. at 5, 105 and 205.
        final int  dWARNING = 5;
        // Seconds to pause before the warning SMS and after closing on a network error.
        final int  sek15    = 15;
        // Consecutive failures; a successful read resets it to 0.
        int        failCount = 0;
        int        loopCount = 0;
        boolean    timeout  = false;

        boolean wasTimeout = false;

        if(!isInitial()) OnInit();
        try {
            while (failCount < maxCount) {
                if(failCount > 0)
                    log.warn("## Fail=" + failCount + "/" + loopCount);
                try {

                    // Incrementing failCount at once moves it off the warning value, e.g. 5
                    // becomes 6, so the next pass doesn't warn again; the loop then pauses 15
                    // seconds and sends the SMS.
                    if (failCount % 100 == dWARNING) {
                        log.warn("## Fail=" + failCount + "/" + loopCount);
                        failCount++; Util.sleepSec(sek15);
                        sendSmWarning("Fail#" + failCount + " in " + this);
                    }
                    // doConnect normally leaves a usable socket; the three checks below pause
                    // briefly and force another reconnect if it didn't.
                    doConnect(false);
                    if (getSocket() == null) {
                        log.debug("run() Socket==null");
                        Util.sleepSec(1);
                        doConnect(true);
                    }
                    if (getSocket().isClosed()) {
                        log.debug("run() isClosed=true");
                        Util.sleepSec(1);
                        doConnect(true);
                    }
                    if (!getSocket().isConnected()) {
                        log.debug("run() isConnected=false");
                        Util.sleepSec(3);
                        doConnect(true);
                    }
                    // Only after the previous pass timed out; OnIdle may return bytes to write,
                    // and null skips the write.
                    if(wasTimeout) {
                        byte[] ping = OnIdle();
                        if(ping != null) {
                            doWriting(ping);
                        }
                    }
                    doReading();
                    // A recovery SMS is sent only when the failure streak went past 5, the point
                    // where the first warning was sent.
                    if(failCount > 5) sendSmWarning(
                      "Succ after Fail#" + failCount + " in " + this);
                    // Only a successful read clears the count and the timeout flag; a
                    // SocketTimeoutException sets timeout without counting a failure, so the flag
                    // stays set until a read succeeds.
                    failCount = 0; timeout = false;
                } catch (SocketTimeoutException ce) {
                    // no data arrived within the socket timeout
                    timeout = true;
                } catch (EOFException cee) {
                    try {
                        log.warn("run() " + cee);
                        failCount++; closeSocket(sek15);
                    } catch (Exception ce2) {}
                } catch (ConnectException ce) {
                    // ConnectException has to be caught before its superclass SocketException. End
                    // of stream, a refused connection and other socket errors each count as a
                    // failure and close the socket with a 15 second pause.
                    try {
                        log.warn("run() " + ce);
                        failCount++; closeSocket(sek15);
                    } catch (Exception ce2) {}
                } catch(SocketException ce0) {
                    try {
                        log.warn("run() " + ce0);
                        failCount++; closeSocket(sek15);
                    } catch (Exception ce2) {}
                } catch(LinkletException e) {
                    try {
                        e.printStackTrace();
                        log.warn("run() " + e);
                        // Link errors and other exceptions close the socket at once, without the
                        // pause.
                        failCount++; closeSocket(0);
                    } catch (Exception ce2) {
                    }
                } catch (Exception ce) {
                    try {
                        ce.printStackTrace();
                        log.warn("run() " + ce);
                        failCount++; closeSocket(0);
                    } catch (Exception ce2) {
                    }
                } catch (Error e) {
                    try {
                        e.printStackTrace();
                        // Errors are counted and the socket closed as for exceptions, and they are
                        // also reported by SMS.
                        log.err("run()..." + e + "...closing");
                        failCount++; closeSocket(0);
                        sendSmWarning("catch(Error) " + e.toString() + " in " + this);
                    } catch(Exception ce2) {}
                }
                // Carries this pass's timeout into the next pass, which then sends the idle ping.
                wasTimeout = timeout;
                loopCount++;
            }
            sendSmWarning("EXIT after Fail#" + failCount + " in " + this);
            // Thrown only to reach the catch below, which prints it; run then returns normally
            // after doClosing.
            throw new Exception("EXIT after MAXFAIL#" + maxCount);
        } catch(Exception ce) {
            ce.printStackTrace();
        } finally {
            // Runs on every exit, so the socket is closed and OnClose is called.
            doClosing();
        }
    }

    /**
     * Returns false only when sendSMS throws; when no sender is configured, sendSMS returns false
     * but this method still returns true.
     */
    protected boolean sendSmWarning(String msg) {
        boolean ret = true;
        try {
            PortletContext.sendSMS(16, msg);
        } catch(Exception ce) {
            log.warn("sendWarning() " + ce.toString()); ret = false;
        }
        return ret;
    }

    /**
     * Takes effect for run loops started afterwards, in every instance.
     */
    public void setCount(int count) { MaxCount = count;}
    public void setServerInfo(String host, int port) {
        _host = host; _port = port;
    }
}
