package com.bs.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MemoRmiInf extends Remote {
	public abstract String append(String paramString1, String paramString2, Object paramObject) throws RemoteException;

	public abstract Object peek(String paramString1, String paramString2) throws RemoteException;

	public abstract Object remove(String paramString1, long paramLong) throws RemoteException;

	public abstract Object remove(String paramString1, String paramString2) throws RemoteException;

	public abstract int size() throws RemoteException;

	public abstract int size(String paramString) throws RemoteException;
}
