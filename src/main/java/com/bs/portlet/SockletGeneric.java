/*
 * Base class for connection handlers. setSocket wraps the accepted Socket in a PortletSocket, and
 * run calls init unless isInitial is true, applies maxCount from PortletContext's params, then
 * calls the subclass's service with that socket. Any exception from these steps closes the socket,
 * and only IOExceptions whose message begins "Peer Closed" are logged as warnings without a stack
 * trace.
 */
package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.io.IOException;
import java.net.Socket;

/**
 * Socklet Generic class.<br>
 * <br>
 */
public abstract class SockletGeneric implements Socklet {
	
	private static UtilLog LOG = null;
	
	/**
	 * Static, so setCount from any instance changes the value for all.
	 */
	protected static int MaxCount = 20;
	protected static boolean blnDisposed = false;
	protected PortletSocket p_sock;		// Socket
	
	
	/**
	 * constructor.<br>
	 */
	public SockletGeneric() {
		// Each construction replaces the shared static logger.
		LOG = new UtilLog("SockletGeneric");
	}


	
	
	/**
	 * destory<br>
	 */
	public void destory() {
	}

	
	public void finalize() {
		// A static flag, so it applies to every instance at once.
		if(blnDisposed) return;
		LOG.debug("* "+getClass().getName());
		
		try {
			destory();
		} catch(Throwable th) {
			th.printStackTrace();
		}
	}



	public String getInfo() {
		return "Socklet/1.3";
	}
	
	
	public PortletParams getParams() {
		// Defaults for subclasses to override: port 8210, timeout 35, two to five threads, no
		// trust manager mode.
		PortletParams pp = new PortletParams();
		pp.Port = 8210;
		pp.Timeout = 35;
		pp.minThread = 2;
		pp.maxThread = 5;
		pp.crlType = PortletSSL.CTM_None;
		pp.encType = PortletSSL.CTM_None;
		pp.update = "SockletGeneric";
		pp.maxCount = 100;
		return pp;
	}
	

	public PortletSocket getSocket()
	{
		return p_sock;
	}


	
	public void init() throws Exception {
	}
	

	public boolean isInitial() {
		return false;
	}
	

	/**
	 * run<br>
	 */
	public void run()
	{
		try
		{
			// isInitial returns false here, so init runs on every run unless a subclass overrides
			// it.
			if (!isInitial())
				init();
			
			PortletParams pp = PortletContext.getInstance().getParams();
			// A null params object leaves MaxCount unchanged.
			if(pp != null) setCount(pp.maxCount);
			
			LOG.debug(p_sock.toString());

			service(p_sock);
		}
		catch (IOException ioex)
		{
			p_sock.close();
			
			String strMsg = ioex.getMessage();
			if (strMsg != null && strMsg.startsWith("Peer Closed"))
				LOG.warn("run() "+ioex.toString());
			else
				ioex.printStackTrace();
		}
		catch(Exception ex)
		{
			p_sock.close();
			ex.printStackTrace();
		}
	}


	/**
	 * service<br>
	 */
	public abstract void service(PortletSocket ps) throws Exception;

	

	/**
	 * setCount
	 * @param nCount
	 * @return void
	 */
	public void setCount(int nCount) {
		MaxCount = nCount;
	}
	
	
	/**
	 * setSocket<br>
	 * @param sock
	 * @return void
	 */
	public void setSocket(Socket sock) throws IOException {
		// PortletSocket(Socket) runs makeInstance, so keep-alive and the activity stamp are set on
		// the accepted socket.
		p_sock = new PortletSocket(sock);
	}
}
