/*
 * Remote contract of the memo service: values are stored per rid under string ids. append returns
 * the id it used, and the server generates one when id is null.
 */
package com.bs.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MemoRmiInf extends Remote {
	public abstract String append(String rid, String id, Object value) throws RemoteException;

	public abstract Object peek(String rid, String id) throws RemoteException;

	public abstract Object remove(String rid, long life) throws RemoteException;

	public abstract Object remove(String rid, String id) throws RemoteException;

	public abstract int size() throws RemoteException;

	public abstract int size(String rid) throws RemoteException;
}
