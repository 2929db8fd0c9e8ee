/*
 * PortletSocket subclass whose connection is a TLS client socket. The three-argument constructor
 * connects through PortletSSL with a trust manager from makeTrustManager, then makeInstance sets
 * keep-alive and the activity stamp. main is a runnable demo that sets the truststore properties,
 * sends an HTTP/1.0 GET to localhost:443 and prints the reply until end of stream.
 */
package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

/**
 * Portlet for SSL<br>
 */
public class PortletSSLSocket extends PortletSocket {
	
	private static final UtilLog LOG =
		new UtilLog("PortletSSLSocket");
	
	
	public static void main(String[] args) throws Exception
	{
		String host = "localhost";
		PortletSocket sock = null;
		PrintWriter writer = null;
		BufferedReader reader = null;
		
		try {
			String ks = "ssl_ctl.jks";
			String ksPass = "ssl_ctl.pwd";
			// These two properties are all makeTrustManager reads, so setting them replaces a call
			// to initSslClient.
			System.setProperty("keystore.ctl", ks);
			System.setProperty("keystore.ctl.pass", ksPass);

			sock = new PortletSSLSocket(host, 443
					, PortletSSL.CTM_AskAndStore);
			writer = sock.getWriter();
			reader = sock.getReader();
	
			// An HTTP/1.0 request without keep-alive makes the server close the connection after
			// replying, which ends the readLine loop with null.
			writer.print("GET / HTTP/1.0\r\n\r\n");
			writer.flush();
			if (writer.checkError())
				System.out.println("SSLSocketClient:  java.io.PrintWriter error");
	
			System.out.println("----- BEGIN -----");
			String line;
			while ((line = reader.readLine()) != null)
				System.out.println(line);
			System.out.println("----- END -----");

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (reader != null) reader.close();
			if (writer != null) writer.close();
			if (sock != null) sock.close();
			System.out.println("----- CLOSE -----");
		}
		System.out.println("----- EXIT -----");
		System.exit(0);
	}
	


	/**
	 * The handshake has already finished when makeInstance runs, so keep-alive and the timestamp
	 * apply to a live TLS connection.
	 */
	public PortletSSLSocket(String host, int port, int trustManager)
		throws Exception
	{
		LOG.debug("connectSSL("+host+":"+port+")...");
		_sock = PortletSSL.connectSSL(host, port
					, PortletSSL.makeTrustManager(trustManager));
		makeInstance(_sock);
		LOG.debug(this.toString());
	}
	
	public PortletSSLSocket(SSLSocket sock) throws IOException {
		super(sock);
		// super(sock) has already run makeInstance, so keep-alive and the timestamp are set a
		// second time here.
		makeInstance(sock);
	}

	
	
	protected void finalize()
	{
		super.finalize();
	}
	

	public SSLSocket getSSLSocket()
	{
		// The cast holds for sockets from both constructors; after close() _sock is null, and so
		// is the result.
		return (SSLSocket)_sock;
	}

	
	public String toString()
	{
		StringBuffer buf = new StringBuffer("SSL");
		buf.append("[").append(getPeerAddr());
		buf.append(":").append(_sock.getPort()).append("/L");
		buf.append(":").append(_sock.getLocalPort()).append("]");
		return buf.toString();
	}

}
