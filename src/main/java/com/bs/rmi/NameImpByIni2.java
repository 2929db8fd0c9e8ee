/*
 * Answers both lookups from properties that TickletUpdate keeps under the context name
 * rmi.name.file. Before each lookup, OnInit passes TickletUpdate the file named by that system
 * property, defaulting to names.ini. Mobile numbers and node ids are keys in the same table.
 */
package com.bs.rmi;

import com.bs.run.TickletUpdate;
import com.bs.utils.UtilLog;

import java.sql.SQLException;

/**
 * 基于INI文件的静态名称表。
 * 
 * 每次查询前，由TickletUpdate按系统属性rmi.name.file指定的文件更新属性。
 */
public class NameImpByIni2 implements NameRmiInf {
	public static UtilLog _log = new UtilLog("NameImpByIni2");

	/**
	 * Used both as the system property that names the file and as the context key passed to
	 * getCtxProperty.
	 */
	private static String fileProp = "rmi.name.file";

	public NameImpByIni2() {
		// do nothing
	}

	public void OnExit() throws SQLException {
		// do nothing
	}

	public void OnInit() throws SQLException {
		// The property is read on every call, so changing it at runtime switches the file passed
		// to TickletUpdate for the next lookup.
		String fileNames = System.getProperty(fileProp, "names.ini");
		TickletUpdate.doUpdateProperties(fileNames, fileProp);
	}

	@Override
	public void finalize() {
		try {
			OnExit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public synchronized String getUriByMobile(String mobile) throws Exception {
		OnInit();
		String value = TickletUpdate.getCtxProperty(fileProp, mobile);
		_log.debug("getUriByMobile(" + mobile + ")..." + value);
		return value;
	}

	public synchronized String getUriByNodeID(String nodeId) throws Exception {
		OnInit();
		String value = TickletUpdate.getCtxProperty(fileProp, nodeId);
		_log.debug("getUriByMobile(" + nodeId + ")..." + value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		NameRmiInf ns = new NameImpByIni2();

		String uri = ns.getUriByNodeID("00000000");
		NameUri nu = new NameUri(uri);
		nu.printInfo();
		uri = ns.getUriByNodeID("01006000");
		nu = new NameUri(uri);
		nu.printInfo();

		System.exit(0);
	}
}
