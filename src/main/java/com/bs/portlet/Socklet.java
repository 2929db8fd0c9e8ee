/*
 * Contract for a per-connection handler that is also a Runnable: setSocket supplies the
 * connection, and run is expected to initialise and then call service with it.
 */
package com.bs.portlet;

import java.net.Socket;

public interface Socklet extends Runnable {
	
	/**
	 * destory<br>
	 */
	public void destory();

	public String getInfo();

	public PortletParams getParams();

	public void init() throws Exception;
	
	public boolean isInitial();
	
	/**
	 * service<br>
	 */
	public void service(PortletSocket ps) throws Exception;
	
	/**
	 * setSocket<br>
	 * @param sock
	 * @return void
	 */
	public void setSocket(Socket sock) throws Exception;
}
