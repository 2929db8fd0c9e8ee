/*
 * Starts an RMI registry on PORT_Reg in this JVM, binds a MemoRmiServer as "Memo" and a
 * NameRmiServer as "Name" under BASE_URL, then logs each name the registry lists. Other classes
 * read these port and URL constants, and MemoRmiServer.main reuses startRegistry.
 */
package com.bs.rmi;

import com.bs.portlet.Logger4;
import com.bs.portlet.LoggerInf;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

public class Main {
	private static LoggerInf LOG = new Logger4("rmi.Main");
	public static int PORT_Reg = 1099;
	public static int PORT_Memo = 1100;
	public static int PORT_Name = 1102;
	/**
	 * Built once at class load from PORT_Reg, so assigning PORT_Reg later does not change this
	 * URL.
	 */
	public static String BASE_URL = "rmi://localhost:" + PORT_Reg + "/";
	public static String CODE_URL = "http://localhost:4400/";

	public static void main(String[] args) {
		LOG.debug("CodeURL: " + CODE_URL);
		try {
			startRegistry(PORT_Reg);
			Naming.rebind(BASE_URL + "Memo", new MemoRmiServer());
			Naming.rebind(BASE_URL + "Name", new NameRmiServer());

			String[] ns = Naming.list(BASE_URL);
			for (int i = 0; i < ns.length; i++) {
				LOG.debug(ns[i]);
			}

		} catch (RemoteException e) {
			LOG.warn("RemoteException:" + e);
		} catch (MalformedURLException e) {
			LOG.warn("MalformedURLException: " + e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startRegistry(int port) {
		// Zero selects the default registry port, which is what MemoRmiServer.main passes.
		port = (port != 0) ? port : PORT_Reg;
		try {
			LocateRegistry.createRegistry(port);
			LOG.debug("startRegistry: " + port);
		} catch (ExportException e) {
			LOG.debug("startRegistry: has been started");
		} catch (Exception e) {
			e.printStackTrace();
			LOG.err("startRegistry: " + port + " FAIL");
		}
	}

}
