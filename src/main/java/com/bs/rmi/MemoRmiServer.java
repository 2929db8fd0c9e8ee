/*
 * RMI server keeping one MemoOne per rid in a static table that every instance shares.
 * Construction loads the table from MemoRmi.dat and registers a shutdown hook that writes it back.
 * Every tenth getMemo call also saves it. Each remote call goes through getMemo, which creates a
 * memo for an unknown rid, and then delegates to that memo.
 */
package com.bs.rmi;

import com.bs.portlet.Logger4;
import com.bs.portlet.LoggerInf;
import com.bs.utils.MemoOne;
import com.bs.utils.MemoOneInf;
import com.bs.utils.Serial;
import com.bs.utils.Util;
import com.bs.utils.coder;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Map;

public class MemoRmiServer extends UnicastRemoteObject implements MemoRmiInf {
	private static final long serialVersionUID = -7892624907842900503L;
	private static LoggerInf LOG = new Logger4("MemoRmiServer");
	/**
	 * This table is static, so each new instance's OnInit replaces it with what the file holds.
	 */
	private static Map memos = null;
	private static int saveCounter = 0;
	private static int idLength = 8;
	private static Serial serial = new Serial("MemoRmi.id");

	public MemoRmiServer() throws RemoteException {
		OnInit();
		LOG.debug(Main.BASE_URL + "Memo");
	}

	public MemoRmiServer(int port) throws RemoteException {
		super(port);
		OnInit();
		LOG.debug(Main.BASE_URL + "Memo " + port);
	}

	public void OnExit() {
		Util.writeObject("MemoRmi.dat", memos);
		LOG.debug("Memo.Save(" + memos.size() + ") = " + memos.entrySet());
	}

	public void OnInit() {
		Object obj = null;
		try {
			obj = Util.readObject("MemoRmi.dat");
		} catch (Exception ex) {
			LOG.warn("OnInit(): " + ex.toString());
		}
		// A failed read, or one yielding null, starts an empty table.
		memos = (obj != null) ? (Map) obj : new Hashtable();
		// An unreadable file is kept aside, so saving the empty table does not overwrite it.
		if (obj == null && new File("MemoRmi.dat").renameTo(new File("MemoRmi.dat.bad")))
			LOG.warn("OnInit(): MemoRmi.dat unreadable, kept as MemoRmi.dat.bad");
		LOG.debug("Memo.Load(" + memos.size() + ") = " + memos.entrySet());

		addHook();
	}

	// saves the memos to file on every tenth access
	private void autoSave() {
		// The counter is static and counts getMemo calls across all rids. Counts 1 to 9 return
		// early, and the tenth writes the file.
		saveCounter += 1;
		if ((saveCounter % 10) != 0) {
			return;
		}
		OnExit();
	}

	private static void print(String str) {
		System.out.println(str);
	}

	private String genId() {
		try {
			int id = serial.getInt();
			// Once the counter passes 9999999, serial.create(1) is called. The id just read is
			// still returned, padded to idLength digits.
			if (id > 9999999) {
				serial.create(1);
			}
			return coder.zeroInt(id, idLength);
		} catch (Exception ex) {
			LOG.warn("genID(): " + ex);
		}
		return null;
	}

	private synchronized MemoOneInf getMemo(String rid) {
		MemoOneInf memo = (MemoOneInf) memos.get(rid);
		if (memo == null) {
			memo = new MemoOne(rid);
			memos.put(rid, memo);
		}
		autoSave();
		return memo;
	}

	public void addHook() {
		Runtime.getRuntime().addShutdownHook(new ExitHook(this));
	}

	public String append(String rid, String id, Object value) throws RemoteException {
		if (id == null) {
			id = genId();
			print(rid + ".rpid():" + id);
		}
		// A null value stores nothing and only returns the id, which is how clients obtain a fresh
		// id.
		if (value == null) {
			return id;
		}
		print(rid + ".append(" + id + ")+++" + value);
		MemoOneInf one = getMemo(rid);
		one.append(id, value);

		return id;
	}

	public static void main(String[] args) {
		// Standalone start: exports this server on PORT_Memo and binds it as "Memo", reusing a
		// registry already on the default port or creating one there.
		System.setSecurityManager(new RMISecurityManager());
		System.setProperty("java.rmi.server.codebase", Main.CODE_URL);

		int port = Main.PORT_Memo;
		try {
			Main.startRegistry(0);
			Naming.rebind(Main.BASE_URL + "Memo", new MemoRmiServer(port));

		} catch (RemoteException e) {
			LOG.warn("RemoteException:" + e);
		} catch (MalformedURLException e) {
			LOG.warn("MalformedURLException: " + e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object peek(String rid, String id) throws RemoteException {
		Object obj = getMemo(rid).peek(id);

		print(rid + ".remove(" + id + ")---" + obj);
		return obj;
	}

	public Object remove(String rid, long life) throws RemoteException {
		Object obj = getMemo(rid).remove(life);

		print(rid + ".remove(T:" + life + "ms)---" + obj);
		return obj;
	}

	public Object remove(String rid, String id) throws RemoteException {
		Object obj = getMemo(rid).remove(id);

		print(rid + ".remove(" + id + ")---" + obj);
		return obj;
	}

	public int size() {
		return memos.size();
	}

	public int size(String rid) {
		print(rid + ".size()");
		return getMemo(rid).size();
	}

	/**
	 * Shutdown-hook thread that saves the table through OnExit when the JVM shuts down.
	 */
	private static class ExitHook extends Thread {
		private final MemoRmiServer server;

		ExitHook(MemoRmiServer server) {
			this.server = server;
		}

		public void run() {
			setName("Hooking");
			this.server.OnExit();
		}
	}
}
