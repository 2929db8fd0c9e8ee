/*
 * Benchmark client that lists the registry at localhost:1099, appends count values to the memo
 * "client" with server-generated ids, removes them again by rebuilding those ids, and prints
 * elapsed time and throughput. The start and end times are static fields shared by t_begin, t_end
 * and t_show, which must run in that order.
 */
package com.bs.rmi;

import com.bs.utils.coder;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Date;

public class MemoRmiClient {
	private static Date startTime = null;

	private static Date endTime = null;

	private static int count = 5;

	public static int doRMI(String rid, int count) throws Exception {
		int ids = 0;

		MemoRmiInf remote = (MemoRmiInf) Naming.lookup("rmi://localhost:1099/Memo");

		for (int i = 0; i < count; i++) {
			String aID = remote.append(rid, null, "中文");

			System.out.println("Memo  : append()...OK " + aID);
			// Only the last returned id is kept. doRemove counts back from it.
			ids = Integer.parseInt(aID);
		}
		return ids;
	}

	public static void doRemove(String rid, int ids, int count) throws Exception {
		MemoRmiInf remote = (MemoRmiInf) Naming.lookup("rmi://localhost:1099/Memo");

		// With ids 105 and count 5, this visits 105 down to 101, padded to 8 digits like the
		// server's ids. It finds the appended values only if they received those consecutive ids.
		for (int i = ids; i > ids - count; i--) {
			String id = coder.zeroInt(i, 8);
			Object obj = remote.remove(rid, id);
			if (obj != null)
				System.out.println("Memo  : remove()...OK " + obj);
		}
	}

	public static void main(String[] args) {
		System.setProperty("java.rmi.server.codebase", "http://localhost:4400/");
		try {
			String url = "rmi://localhost:1099/";
			rmiList(url);

			t_begin();

			String rid = "client";
			int ids = doRMI(rid, count);
			doRemove(rid, ids, count);

			t_end();
			t_show(count);
		} catch (RemoteException e) {
			System.out.println("RemoteException: " + e);
		} catch (NotBoundException e) {
			System.out.println("NotBoundException: " + e);
		} catch (MalformedURLException e) {
			System.out.println("MalformedURLException:" + e);
		} catch (ClassCastException e) {
			System.out.println("ClassCastException:" + e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void rmiList(String url) throws RemoteException, MalformedURLException {
		String[] aryRegService = Naming.list(url);
		for (int i = 0; i < aryRegService.length; i++)
			System.out.println("RMI:" + aryRegService[i]);
	}

	public static void t_begin() {
		startTime = new Date();

		// The collection request runs after startTime is set, so its cost falls inside the
		// measured time.
		System.gc();
	}

	public static void t_end() {
		endTime = new Date();
	}

	public static void t_show(int loop) {
		long spendTime = endTime.getTime() - startTime.getTime();

		// For example, 250 ms over 5 loops gives 50 ms per request and 20 requests per second.
		float perClient = (float) spendTime / loop;

		System.out.println("循环#" + loop + "次，耗时" + spendTime + "(毫秒)，处理能力" + perClient + "毫秒/请求，或" + 1000.0F / perClient + "请求/秒");
	}
}
