/*
 * Answers both lookups from the same ResourceBundle held in _rb, keyed by mobile number or node id
 * alike. OnInit runs before each lookup to refresh that bundle, and OnExit has nothing to release.
 */
package com.bs.rmi;

import com.bs.portlet.PortletClass;
import com.bs.utils.UtilFile;
import com.bs.utils.UtilLog;

import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * 基于属性文件的静态名称表。
 * 
 * 属性文件修改后，下次查询时重新加载。
 */
public class NameImpByIni implements NameRmiInf {
	public static UtilLog _log = new UtilLog("NameImpByIni");

	public static String _rn = "names";
	/**
	 * This stays null until OnInit has loaded the bundle at least once.
	 */
	public ResourceBundle _rb = null;

	public NameImpByIni() {
		// do nothing
	}

	public void OnExit() throws SQLException {
		// do nothing
	}

	public void OnInit() throws SQLException {
		String fileNames = _rn + ".properties";
		if (UtilFile.isModified(fileNames)) {
			_log.debug("更新：" + fileNames);
			_rb = PortletClass.getBundle(_rn);
		}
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
		_log.debug("getUriByMobile() " + mobile);
		// ResourceBundle.getString throws MissingResourceException for an absent key, so an
		// unknown mobile fails instead of returning null.
		String value = _rb.getString(mobile);
		_log.debug(value);
		return value;
	}

	public synchronized String getUriByNodeID(String nodeId) throws Exception {
		OnInit();
		_log.debug("getUriByNodeID() " + nodeId);
		String value = _rb.getString(nodeId);
		_log.debug(value);
		return value;
	}

	public static void main(String[] args) throws Exception {
		NameRmiInf ns = new NameImpByIni();

		String uri = ns.getUriByNodeID("00000000");
		NameUri nu = new NameUri(uri);
		nu.printInfo();
		uri = ns.getUriByNodeID("01006000");
		nu = new NameUri(uri);
		nu.printInfo();

		System.exit(0);
	}
}
