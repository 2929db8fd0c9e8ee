/*
 * Client helper that looks up the name service at a registry URL on every call. It wraps a
 * returned URI string in a NameUri, or returns null when the service returns none.
 */
package com.bs.rmi;

import java.rmi.Naming;

public class Name2Host {
	/**
	 * This field is static, so each constructor call changes the URL for every instance.
	 */
	private static String url = "rmi://localhost:1099/Name";

	public Name2Host(String inUrl) {
		url = inUrl;
	}

	public NameUri getUriByMobile(String mobile) throws Exception {
		NameRmiInf remote = (NameRmiInf) Naming.lookup(url);
		String uri = remote.getUriByMobile(mobile);
		if (uri != null)
			return new NameUri(uri);
		return null;
	}

	public NameUri getUriByNodeID(String nodeId) throws Exception {
		NameRmiInf remote = (NameRmiInf) Naming.lookup(url);
		String uri = remote.getUriByNodeID(nodeId);
		if (uri != null)
			return new NameUri(uri);
		return null;
	}

	public static void main(String[] args) throws Exception {
		Name2Host nh = new Name2Host("rmi://localhost:1099/Name");

		NameUri nu = nh.getUriByNodeID("00000000");
		nu.printInfo();
		nu = nh.getUriByNodeID("01006000");
		nu.printInfo();
		nu = nh.getUriByNodeID("00006000");
		nu.printInfo();

		nu = nh.getUriByMobile("1390123340000");
		nu.printInfo();
	}
}
