/*
 * Remote lookup contract; declaring Exception also covers the RemoteException that RMI requires.
 */
package com.bs.rmi;

import java.rmi.Remote;

/**
 * 名称服务：按手机号或节点ID查询URI。
 */
public interface NameRmiInf extends Remote {
	public String getUriByMobile(String mobile) throws Exception;

	public String getUriByNodeID(String nodeId) throws Exception;
}
