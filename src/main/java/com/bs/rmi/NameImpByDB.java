/*
 * Name lookup backed by database tables. Each query opens a connection through PortletJdbc4,
 * prepares both statements, runs one of them, and closes everything before returning the uri
 * column of the first row. The connection and statements are static and reset to null on close, so
 * OnExit can safely run any number of times.
 */
package com.bs.rmi;

import com.bs.portlet.PortletJdbc;
import com.bs.portlet.PortletJdbc4;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NameImpByDB implements NameRmiInf {
	private static PortletJdbc jdbc = null;
	private static PreparedStatement mobileStatement = null;
	/**
	 * A mobile matches a row when it lies strictly between M_START and M_END. Both placeholders
	 * get the same number.
	 */
	private static String SQL_MOBILE = "select * from MOBILE.NS_MOBILE where ?>M_START and ?<M_END";

	private static PreparedStatement hostStatement = null;
	private static String SQL_HOST = "select * from MOBILE.NS_HOST where hostid=?";

	public void OnExit() throws SQLException {
		if (mobileStatement != null) {
			mobileStatement.close();
			mobileStatement = null;
		}

		if (hostStatement != null) {
			hostStatement.close();
			hostStatement = null;
		}

		if (jdbc != null) {
			jdbc.close();
			jdbc = null;
		}
	}

	public void OnInit() throws SQLException {
		// Closing first releases anything left open when an earlier query threw before reaching
		// its own OnExit.
		this.OnExit();

		jdbc = new PortletJdbc4();
		mobileStatement = jdbc.prepareStatement(SQL_MOBILE);
		hostStatement = jdbc.prepareStatement(SQL_HOST);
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
		mobileStatement.setString(1, mobile);
		mobileStatement.setString(2, mobile);
		ResultSet result = mobileStatement.executeQuery();

		String uri = null;
		// No matching row leaves the result null.
		if (result.next())
			uri = result.getString("uri");
		OnExit();
		return uri;
	}

	public synchronized String getUriByNodeID(String nodeId) throws Exception {
		OnInit();
		hostStatement.setString(1, nodeId);
		ResultSet result = hostStatement.executeQuery();

		String uri = null;
		// Only the first matching host row is used.
		if (result.next())
			uri = result.getString("uri");
		OnExit();
		return uri;
	}

	public static void main(String[] args) throws Exception {
		NameImpByDB ns = new NameImpByDB();

		String uri = ns.getUriByMobile("1390123340000");
		NameUri nu = new NameUri(uri);
		nu.printInfo();

		uri = ns.getUriByNodeID("00000000");
		nu = new NameUri(uri);
		nu.printInfo();
		uri = ns.getUriByNodeID("01006000");
		nu = new NameUri(uri);
		nu.printInfo();

		System.exit(0);
	}
}
