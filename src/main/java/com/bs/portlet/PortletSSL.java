/*
 * Builds plain or TLS client sockets, server sockets and UDP sockets for the portlet layer.
 * Keystore paths and passwords travel through system properties: initSslClient stores the
 * truststore under the KS_CTL names and makeTrustManager reads them back, while initSslServer
 * stores the key store under the KS_KEY names for listenSSL. The matching init method must run
 * first, or those readers throw. The string form of connectSSL maps a mode word to a trust manager
 * mode and passes the resulting manager to the overload that opens the TLS connection and
 * completes the handshake.
 */
package com.bs.portlet;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PortletSSL {


	/**
	 * Property names are shared with PortletSSLSocket.main, which sets the two KS_CTL entries
	 * directly instead of calling initSslClient.
	 */
	public static final String KS_KEY = "keystore.key";
	public static final String KS_KEY_PS = "keystore.key.pass";
    public static final String KS_CTL = "keystore.ctl";
    public static final String KS_CTL_PS = "keystore.ctl.pass";
    
    /**
     * Trust manager modes. CTM_None and CTM_CheckOnly build a TrustManagerCheckOnly. CTM_Default
     * and CTM_AskAndStore build an AskAndStoreTrustManager.
     */
    public static final int CTM_None      = -1;
	public static final int CTM_Default   = 0;
	public static final int CTM_CheckOnly = 1;
	public static final int CTM_AskAndStore = 2;
    

	
	/**
	 * Prints the JSSE providers, cipher suites and default factories.
	 */
	public static void check_jsse() throws Exception {
		Provider[] p = Security.getProviders();
		for (int i = 0; i < p.length; i++) {
			System.out.println("Provider." + i + "\t= " + p[i]);
		}

		SSLServerSocketFactory sslsvrskf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		// Opens a listening socket on the fixed port 5757 only to read its enabled cipher suites;
		// the call throws if that port is already bound.
		SSLServerSocket sslsvrskt = (SSLServerSocket)sslsvrskf.createServerSocket(5757);

		String[] cs = sslsvrskt.getEnabledCipherSuites();
		for(int i = 0; i < cs.length; i++)
			System.out.println("CipherSuite." + i + "\t= " + cs[i]);

		System.out.println("TrustManagerFactory.getDefaultAlgorithm() = "+ TrustManagerFactory.getDefaultAlgorithm());
		System.out.println("KeyManagerFactory.getDefaultAlgorithm()   = "+ KeyManagerFactory.getDefaultAlgorithm());
		System.out.println("SSLServerSocketFactory.getDefault()       = "+ SSLServerSocketFactory.getDefault());
		System.out.println("SSLSocketFactory.getDefault()             = "+ SSLSocketFactory.getDefault());
		System.out.println("ServerSocketFactory.getDefault()          = "+ ServerSocketFactory.getDefault());
		System.out.println("SocketFactory.getDefault()                = "+ SocketFactory.getDefault());
	}


	
	/**
	 * connect<br>
	 * @param host 接続先ホスト名
	 * @param port ポート番号
	 * @param mode tcp/ssl/ssl_save
	 */
	public static Socket connectSSL(String host, int port, String mode) throws Exception
	{
		Socket sock = null;

		// Mode matching is case-sensitive: "TCP" falls through to the TLS branch and, matching
		// neither "ssl" nor "ssl_save", ends up with CTM_Default.
		if (mode==null || mode.length()==0 || mode.equals("tcp"))
			sock = new Socket(host, port);
		else
		{
			// Any other string, such as "SSL", stays CTM_Default and so gets an
			// AskAndStoreTrustManager.
			int tmType = CTM_Default;
			if (mode.equals("ssl"))
				tmType = CTM_CheckOnly;
			else
			if (mode.equals("ssl_save"))
				tmType = CTM_AskAndStore;
			
			// Throws unless the KS_CTL properties were set first, for example by initSslClient.
			X509TrustManager tm = makeTrustManager(tmType);
			sock = connectSSL(host, port, tm);
		}
		return sock;
	}
	

	
	/**
	 * Builds a fresh TLS context with no key managers, so no client certificate is offered, and
	 * only the given trust manager; startHandshake makes a rejected certificate fail here instead
	 * of on the first read or write.
	 */
	public static SSLSocket connectSSL(String host, int port
					, X509TrustManager tm) throws Exception
	{
		TrustManager[] tms = new TrustManager[] {tm};
		SSLContext sslc = SSLContext.getInstance("TLS");
		sslc.init(null, tms, new SecureRandom());

		SSLSocketFactory sf = sslc.getSocketFactory();
		SSLSocket sslsock = (SSLSocket)sf.createSocket(host, port);
		sslsock.startHandshake();
		return sslsock;
	}



	/**
	 * Stores the truststore twice: under the KS_CTL names for makeTrustManager, and under the
	 * standard javax.net.ssl properties for the JSSE default factories.
	 */
	public static void initSslClient(String ks, String ksPass) throws Exception
	{
	    Properties prop = System.getProperties();
	    prop.put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE")); 
		
		System.setProperty(KS_CTL, ks);
		System.setProperty(KS_CTL_PS, ksPass);
		System.setProperty("javax.net.ssl.trustStore", ks);
		System.setProperty("javax.net.ssl.trustStorePassword", ksPass);
	}


	/**
	 * Server-side counterpart of initSslClient; listenSSL reads only the KS_KEY names stored here.
	 */
	public static void initSslServer(String ks, String ksPass) throws Exception
	{
	    Properties prop = System.getProperties();
	    prop.put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE")); 
		
		System.setProperty(KS_KEY, ks);
		System.setProperty(KS_KEY_PS, ksPass);
		System.setProperty("javax.net.ssl.keyStore", ks);
		System.setProperty("javax.net.ssl.keyStorePassword", ksPass);
	}
	

	/**
	 * mode = tcp/ssl
	 */
	public static ServerSocket listenSSL(int port, String mode) throws Exception
	{
		ServerSocket svrsock = null;
		// Lowercasing lets "SSL" work here, unlike in connectSSL; a null mode throws
		// NullPointerException, and any word other than tcp or ssl returns null.
		String mode1 = mode.toLowerCase();
		if (mode1.equals("tcp"))
			svrsock = new ServerSocket(port);
		else
		if (mode1.equals("ssl"))
		{
			// Both properties are checked before the keystore file is opened, so a missing one
			// fails with a message naming the property.
			String ks = System.getProperty(KS_KEY);
			String ksPass = System.getProperty(KS_KEY_PS);
			
			if (ks==null) 
				throw new Exception("getProperty("+KS_KEY+")=null");
			if (ksPass==null) 
				throw new Exception("getProperty("+KS_KEY_PS+")=null");
			
			char[] ksPass1 = ksPass.toCharArray();
			KeyStore ksk = KeyStore.getInstance("JKS");
			// The keystore must be in JKS format, and one password unlocks both the store and its
			// private keys.
			ksk.load(new FileInputStream(ks), ksPass1);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ksk, ksPass1);
	
			SSLContext sslc = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the context use the JSSE defaults
			// for both.
			sslc.init(kmf.getKeyManagers(), null, null);
	
			SSLServerSocketFactory ssf = sslc.getServerSocketFactory();
			svrsock = ssf.createServerSocket(port);
		}
		return svrsock;
	}


	
	/**
	 * mode = udp<br>
	 */
	public static DatagramSocket listenUDP(int port, String mode)
	throws Exception
	{
		DatagramSocket svrsock = null;
		String mode1 = mode.toLowerCase();
		// Only "udp", in any case, yields a socket; any other word returns null.
		if (mode1.equals("udp"))
			svrsock = new DatagramSocket(port);

		return svrsock;
	}
	
	
	
	/**
	 * make TrustManager<br>
	 */
	public static X509TrustManager makeTrustManager(int mode) throws Exception
	{
		String ks = System.getProperty(KS_CTL);
		String ksPass = System.getProperty(KS_CTL_PS);
		
		if (ks==null) 
			throw new Exception("getProperty("+KS_CTL+")=null");
		if (ksPass==null) 
			throw new Exception("getProperty("+KS_CTL_PS+")=null");
		
		X509TrustManager tm = null;
		switch(mode)
		{
		// Modes pair up: Default with AskAndStore and None with CheckOnly; any other value throws.
		case CTM_Default:
		case CTM_AskAndStore:
			tm = new AskAndStoreTrustManager(ks, ksPass);
			break;
			
		case CTM_None:
		case CTM_CheckOnly:
			tm = new TrustManagerCheckOnly(ks, ksPass);
			break;
			
		default:
			throw new Exception("Unknow TrustManager Type "+mode);
		}
		
		return tm;
	}
	



}
