/*
 * Contract for a socket client. The On* methods are hooks an implementation supplies, and the do*
 * methods connect, read, write and close through them. run, inherited from Runnable, is the loop
 * that drives reading, and setServerInfo gives the host and port to connect to.
 */
package com.bs.portlet;

public interface Linklet extends Runnable {
    public void     OnClose  () throws Exception;
    public void     OnConnect() throws Exception;
    public void     OnDestory();
    public byte[]   OnIdle   () throws Exception;
    public void     OnInit   ();
    public byte[]   OnRead   () throws Exception;
    public byte[]   OnWrite  (byte[] data) throws Exception;

    public void     doClosing() ;
    public void     doConnect(boolean forceReconnect)
                              throws Exception;
    public byte[]   doReading() throws Exception;
    public void     doWriting(byte[] data) throws Exception;

    public String   getInfo  ();

    public boolean  isConnected();
    public boolean  isInitial();

    public void     setServerInfo(String ip, int port);
}
