/*
 * Client-side MemoOneInf that forwards each call to a remote MemoRmiInf under its fixed name, so
 * clients using the same name reach the same server-side memo. The stub is looked up on first use
 * and cached. A remote failure is printed and turned into null, or 0 for size. A fresh id comes
 * from append with a null id and a null value, which the server answers without storing anything.
 */
package com.bs.rmi;

import com.bs.utils.MemoOneInf;
import com.bs.utils.Util;

import java.rmi.Naming;

public class MemoOneRmi implements MemoOneInf {
	private String url = null;
	private String name = null;
	private MemoRmiInf remote = null;

	public MemoOneRmi(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * The lookup runs once. After a failed lookup, remote stays null, so the next call tries
	 * again.
	 */
	private MemoRmiInf getRemote() throws Exception {
		if (this.remote == null)
			this.remote = (MemoRmiInf) Naming.lookup(this.url);
		return this.remote;
	}

	public synchronized String append(String id, Object value) {
		try {
			return getRemote().append(this.name, id, value);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("append: " + e);
		}
		return null;
	}

	public static void main(String[] args) {
		String name = "RMI731";
		String url = "rmi://localhost:1099/Memo";

		MemoOneInf one = new MemoOneRmi(name, url);
		one.append("1", "1111");
		Util.sleepMSec(300);
		one.append("2", "2222222");
		Util.sleepMSec(200);
		one.append("3", "3333333333");
		Util.sleepMSec(100);
		one.append("4", "4444");
		Util.sleepMSec(150);
		one.remove("3");
		System.out.println(one);
		System.out.println("RPID=" + one.rpid());

		for (int i = 0; i < 4; i++) {
			one.remove(500L);
			Util.sleepMSec(150);
		}

		System.out.println(one);
	}

	public synchronized Object peek(String id) {
		try {
			return getRemote().peek(this.name, id);
		} catch (Exception e) {
			System.out.println("peek  : " + e);
		}
		return null;
	}

	public Object remove(long life) {
		try {
			return getRemote().remove(this.name, life);
		} catch (Exception e) {
			System.out.println("remove: " + e);
		}
		return null;
	}

	public synchronized Object remove(String id) {
		try {
			return getRemote().remove(this.name, id);
		} catch (Exception e) {
			System.out.println("remove: " + e);
		}
		return null;
	}

	public String rpid() {
		return this.name + serial();
	}

	/**
	 * MemoRmiServer.append returns a generated id without storing anything when both id and value
	 * are null.
	 */
	public String serial() {
		return append(null, null);
	}

	public int size() {
		try {
			return getRemote().size(this.name);
		} catch (Exception e) {
			System.out.println("size: " + e);
		}
		return 0;
	}

	public String toString() {
		return "MemoOneRmi." + this.name + ".size = " + size();
	}

}
