/*
 * Tests the portlet socket and SSL helpers against servers started inside the test JVM (plain and
 * SSL line servers on free ports, a JDK HttpsServer) and against child JVMs run through
 * JavaProcess. makeKeyStores runs once per class and builds two server identities plus a trust
 * store that holds only the localhost certificate, so tests can tell a trusted server from an
 * unknown one. Key and trust store names and passwords travel through JVM-wide system properties
 * (the PortletSSL.KS_* keys and the javax.net.ssl ones), which tests clear and set, so a value set
 * in one test is still set in the next. Certificate-question tests answer the Swing dialog from a
 * second thread, which must be started before the connect that blocks on that dialog.
 */
package com.bs.portlet;

import static org.junit.Assert.*;

import com.bs.JavaProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SocketSslTest
{
	@BeforeClass
	public static void makeKeyStores() throws Exception
	{
		JavaProcess.makeKeyStore("trusted.key", "server", "localhost");
		// The second store has the same alias but a different name, so its certificate is absent
		// from the trust store built below and a handshake with it fails unless a user accepts it.
		JavaProcess.makeKeyStore("other.key", "server", "other");
		JavaProcess.exec("keytool", "-exportcert", "-alias", "server", "-keystore", "trusted.key", "-storepass",
			"changeit", "-file", "trusted.crt");
		// keytool -importcert refuses an alias that already exists in the target store, so the old
		// trust store is removed to let each run rebuild it with only the certificate exported
		// above.
		new File("trusted.ctl").delete();
		JavaProcess.exec("keytool", "-importcert", "-noprompt", "-alias", "trusted", "-file", "trusted.crt",
			"-keystore", "trusted.ctl", "-storepass", "changeit", "-storetype", "JKS");
	}

	/** A server that answers one line with "re: " and the line, on each connection. */
	static int lineServer(final ServerSocket server)
	{
		// Accepts connections one after another until the server socket is closed. A failure on
		// one connection, such as a client that rejects the certificate during the handshake
		// inside readLine, lands in the catch and the loop goes on to the next accept.
		Thread t = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket s = server.accept();
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					new PrintWriter(s.getOutputStream(), true).println("re: " + r.readLine());
					s.close();
				}
				catch (Exception e)
				{
					if (server.isClosed())
						return;
				}
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
		// Servers are bound to port 0, so this returns the port the system picked.
		return server.getLocalPort();
	}

	static int sslServer(String keyStore) throws Exception
	{
		// listenSSL takes the key store from system properties (see the messages checked in the
		// listen test), so they are set first.
		PortletSSL.initSslServer(keyStore, "changeit");
		return lineServer(PortletSSL.listenSSL(0, "ssl"));
	}

	@Test
	public void portletSocketSendsAndReceivesExactLengths() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		PortletSocket client = new PortletSocket("127.0.0.1", server.getLocalPort());
		PortletSocket peer = new PortletSocket(server.accept());
		// The expected text is the remote address and port, then the local port after "L:".
		assertEquals("PS[127.0.0.1:" + server.getLocalPort() + "/L:" + client.getSocket().getLocalPort() + "]",
			client.toString());
		// Sends length 5 from offset 2, so "0123456789" yields "23456" at the peer.
		client.send("0123456789".getBytes(), 2, 5);
		assertEquals("23456", new String(peer.recv(5)));
		peer.getWriter().println("a line");
		assertEquals("a line", client.getReader().readLine());
		assertTrue(client.checkValid(60000));

		// With a read timeout set and nothing sent, recv must end in SocketTimeoutException and
		// not block.
		client.setTimeout(1);
		try
		{
			client.recv(1);
			fail("no data, so the read times out");
		}
		catch (SocketTimeoutException expected)
		{
		}
		// Sleeping 1100 ms leaves the socket idle longer than the limit passed to checkValid on
		// the next line.
		Thread.sleep(1100);
		assertFalse("idle past the time given", client.checkValid(1));

		// Once the peer closes, recv is expected to throw EOFException rather than return fewer
		// bytes.
		peer.close();
		try
		{
			client.recv(1);
			fail("the peer closed");
		}
		catch (EOFException expected)
		{
		}
		client.close();
		assertFalse(client.checkValid(60000));
		// After close the socket is gone, so checkValid fails and toString shows null.
		assertEquals("PS[null]", client.toString());

		// The server's backlog completes this connect without a matching accept call.
		PortletSocket timed = new PortletSocket("127.0.0.1", server.getLocalPort(), 2000);
		assertTrue(timed.isConnected());
		timed.close();
		server.close();
	}

	@Test
	public void listenGivesPlainSslUdpOrNothing() throws Exception
	{
		// The kind string chooses the socket: "tcp" gives a plain server socket, an unknown kind
		// gives null, and "SSL" and "UDP" in upper case are accepted too.
		ServerSocket tcp = PortletSSL.listenSSL(0, "tcp");
		assertFalse(tcp instanceof SSLServerSocket);
		tcp.close();
		assertNull(PortletSSL.listenSSL(0, "http"));
		DatagramSocket udp = PortletSSL.listenUDP(0, "UDP");
		assertNotNull(udp);
		udp.close();
		assertNull(PortletSSL.listenUDP(0, "tcp"));

		// With both properties cleared, the error message must name the first missing property,
		// then the password once the store name is set.
		System.clearProperty(PortletSSL.KS_KEY);
		System.clearProperty(PortletSSL.KS_KEY_PS);
		try
		{
			PortletSSL.listenSSL(0, "ssl");
			fail("no key store named");
		}
		catch (Exception expected)
		{
			assertEquals("getProperty(keystore.key)=null", expected.getMessage());
		}
		System.setProperty(PortletSSL.KS_KEY, "trusted.key");
		try
		{
			PortletSSL.listenSSL(0, "ssl");
			fail("no key store password");
		}
		catch (Exception expected)
		{
			assertEquals("getProperty(keystore.key.pass)=null", expected.getMessage());
		}
		PortletSSL.initSslServer("trusted.key", "changeit");
		ServerSocket ssl = PortletSSL.listenSSL(0, "SSL");
		assertTrue(ssl instanceof SSLServerSocket);
		ssl.close();

		// Checked exceptions from check_jsse are rethrown unchecked inside the lambda. The printed
		// output must name the SunJSSE provider and list cipher suites numbered from 0.
		String out = JavaProcess.captureOut(() -> {
			try
			{
				PortletSSL.check_jsse();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		assertTrue(out.indexOf("SunJSSE") >= 0);
		assertTrue(out.indexOf("CipherSuite.0\t= TLS_") >= 0);
	}

	@Test
	public void connectTrustsOnlyWhatTheTrustStoreHolds() throws Exception
	{
		int trusted = sslServer("trusted.key");
		int other = sslServer("other.key");
		// The "tcp" kind connects without TLS to a plain line server.
		Socket plain = PortletSSL.connectSSL("127.0.0.1", lineServer(new ServerSocket(0)), "tcp");
		assertFalse(plain instanceof SSLSocket);
		assertEquals("re: plain", JavaProcess.ask(plain, "plain"));

		System.clearProperty(PortletSSL.KS_CTL);
		System.clearProperty(PortletSSL.KS_CTL_PS);
		try
		{
			PortletSSL.connectSSL("127.0.0.1", trusted, "ssl");
			fail("no trust store named");
		}
		catch (Exception expected)
		{
			assertEquals("getProperty(keystore.ctl)=null", expected.getMessage());
		}
		System.setProperty(PortletSSL.KS_CTL, "trusted.ctl");
		try
		{
			// Building a trust manager directly also reads the trust store password property and
			// fails on its absence.
			PortletSSL.makeTrustManager(PortletSSL.CTM_CheckOnly);
			fail("no trust store password");
		}
		catch (Exception expected)
		{
			assertEquals("getProperty(keystore.ctl.pass)=null", expected.getMessage());
		}
		// After initSslClient the password is present, so the next call gets past it and fails
		// only on the mode number.
		PortletSSL.initSslClient("trusted.ctl", "changeit");
		try
		{
			PortletSSL.makeTrustManager(7);
			fail("unknown mode");
		}
		catch (Exception expected)
		{
			assertEquals("Unknow TrustManager Type 7", expected.getMessage());
		}

		// The trusted store holds the certificate of the localhost identity, so this handshake
		// succeeds and the line comes back with "re: ".
		assertEquals("re: secret", JavaProcess.ask(PortletSSL.connectSSL("localhost", trusted, "ssl"), "secret"));
		try
		{
			// The other identity's certificate is not in trusted.ctl, so the check-only client
			// fails the handshake.
			PortletSSL.connectSSL("localhost", other, "ssl");
			fail("a certificate the trust store lacks");
		}
		catch (SSLHandshakeException expected)
		{
		}
	}

	/** Waits for the certificate dialog, reads it as a user would, and answers it. */
	static Thread answerDialog(final boolean yes, final StringBuffer seen)
	{
		// Polls every open window up to 300 times, 100 ms apart, so it waits about 30 s for a
		// showing dialog whose title begins with the certificate warning.
		Thread t = new Thread(() -> {
			try
			{
				JDialog dialog = null;
				for (int i = 0; i < 300 && dialog == null; i++)
				{
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()
							&& ((JDialog) w).getTitle().startsWith("Untrusted server certificate"))
							dialog = (JDialog) w;
					Thread.sleep(100);
				}
				final JDialog d = dialog;
				// Swing components are read and clicked on the event thread, and invokeAndWait
				// keeps this thread alive until the answer is given.
				SwingUtilities.invokeAndWait(() -> {
					JComboBox chain = (JComboBox) find(d, JComboBox.class, null);
					seen.append(chain.getItemAt(0)).append('\n');
					JList variables = (JList) find(d, JList.class, null);
					seen.append(variables.getSelectedValue()).append('\n');
					// For text areas find ignores the text argument and skips the one that starts
					// with "The certificate", so this returns the value area.
					JTextArea value = (JTextArea) find(d, JTextArea.class, "Couldn");
					seen.append(value.getText()).append('\n');
					// The selection listener runs at once on the event thread, so the value area
					// already shows the fingerprint text when it is read on the next line.
					variables.setSelectedValue("Certificate Fingerprint", false);
					seen.append(value.getText()).append('\n');
					((JButton) find(d, JButton.class, yes ? "Yes" : "No")).doClick();
				});
			}
			catch (Exception e)
			{
				// A failure, such as a null dialog after the 30 s wait, goes into seen so that it
				// shows in the calling test's assertion message.
				seen.append(e);
			}
		});
		t.start();
		return t;
	}

	/** The first component of the type; for buttons the one with that text, for text areas the value area. */
	static Component find(Container c, Class type, String text)
	{
		// Depth-first search. A component of the wanted type is returned before its children are
		// looked at, and other containers are searched recursively.
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
			{
				// Buttons count only when their label equals text exactly.
				if (child instanceof JButton && !((JButton) child).getText().equals(text))
					continue;
				if (child instanceof JTextArea && ((JTextArea) child).getText().startsWith("The certificate"))
					continue;
				return child;
			}
			if (child instanceof Container)
			{
				Component found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void askAndStoreAsksThenStoresOrRefuses() throws Exception
	{
		int other = sslServer("other.key");
		// Starting with no store file makes the first connection raise the dialog.
		new File("ask.ctl").delete();
		PortletSSL.initSslClient("ask.ctl", "changeit");

		StringBuffer seen = new StringBuffer();
		Thread no = answerDialog(false, seen);
		try
		{
			// The ssl_save kind asks the user about an unknown certificate, and answering No is
			// expected to fail the handshake.
			PortletSSL.connectSSL("localhost", other, "ssl_save");
			fail("No refuses the connection");
		}
		catch (SSLHandshakeException expected)
		{
		}
		no.join();
		// Refusing must not create the store file.
		assertFalse(new File("ask.ctl").exists());

		seen.setLength(0);
		Thread yes = answerDialog(true, seen);
		assertEquals("re: stored", JavaProcess.ask(PortletSSL.connectSSL("localhost", other, "ssl_save"), "stored"));
		yes.join();
		String shown = seen.toString();
		// The expected text is the first chain entry, the variable selected by default, the
		// subject, and then fingerprints in MD5 and SHA1.
		assertTrue(shown, shown.startsWith("1. certificate of chain\nSubject\nCN=other\n"));
		assertTrue(shown, shown.indexOf("MD5: ") >= 0 && shown.indexOf("SHA1: ") >= 0);
		KeyStore stored = KeyStore.getInstance("JKS");
		stored.load(new FileInputStream("ask.ctl"), "changeit".toCharArray());
		assertEquals(1, stored.size());

		long before = System.currentTimeMillis();
		// No answering thread is started here, so the connect must finish from the stored
		// certificate alone.
		assertEquals("re: again", JavaProcess.ask(PortletSSL.connectSSL("localhost", other, "ssl_save"), "again"));
		assertTrue("trusted without a dialog", System.currentTimeMillis() - before < 5000);
	}

	@Test
	public void askAndStoreTrustsWhatWasAcceptedInTheSameRunBesideTheDefaultStore() throws Exception
	{
		int other = sslServer("other.key");
		new File("same.ctl").delete();
		// With no trustStore property, the JSSE default store is the JDK's own.
		System.clearProperty("javax.net.ssl.trustStore");
		System.setProperty(PortletSSL.KS_CTL, "same.ctl");
		System.setProperty(PortletSSL.KS_CTL_PS, "changeit");
		try
		{
			// One trust manager is used for both connects, so a certificate accepted through it
			// must be trusted for the second connect without asking again.
			final X509TrustManager tm = PortletSSL.makeTrustManager(PortletSSL.CTM_AskAndStore);
			Thread yes = answerDialog(true, new StringBuffer());
			assertEquals("re: first", JavaProcess.ask(PortletSSL.connectSSL("localhost", other, tm), "first"));
			yes.join();
			// The second connect runs in a FutureTask so that a repeated dialog shows up as a 5 s
			// timeout and not as a hang.
			FutureTask<String> again = new FutureTask<String>(
				() -> JavaProcess.ask(PortletSSL.connectSSL("localhost", other, tm), "again"));
			new Thread(again).start();
			try
			{
				assertEquals("re: again", again.get(5, TimeUnit.SECONDS));
			}
			catch (TimeoutException asked)
			{
				// Answering No unblocks the waiting connect before the test fails.
				answerDialog(false, new StringBuffer()).join();
				fail("the certificate accepted a moment ago was asked about again");
			}

			// with the local store on disk, the JSSE default store (here trusted.ctl) still counts
			System.setProperty("javax.net.ssl.trustStore", "trusted.ctl");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			StringBuffer issuers = new StringBuffer();
			// The accepted issuers must hold CN=localhost from the default store and CN=other from
			// same.ctl together.
			for (X509Certificate c : PortletSSL.makeTrustManager(PortletSSL.CTM_AskAndStore).getAcceptedIssuers())
				issuers.append(c.getSubjectX500Principal().getName()).append(';');
			assertTrue(issuers.toString(), issuers.indexOf("CN=localhost;") >= 0 && issuers.indexOf("CN=other;") >= 0);
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	public void portletSSLSocketGetsAPageOverHttpsAndHeadlessRefusesAnUnknownServer() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream("trusted.key"), "changeit".toCharArray());
		// The HTTPS server presents the localhost identity, and it is given no trust managers
		// because it never checks client certificates.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// The server is bound to port 443, the port the in-process PortletSSLSocket below also
		// connects to.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", exchange -> {
			byte[] body = "hello over https\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		https.start();
		try
		{
			new File("ssl_ctl.jks").delete();
			// A headless child has no dialog to ask with, so it must fail the handshake and print
			// no page between the BEGIN and END markers.
			JavaProcess headless = new JavaProcess(new String[] { "-Djava.awt.headless=true" },
				"com.bs.portlet.PortletSSLSocket");
			assertTrue(headless.waitExit(60));
			assertTrue(headless.output(), headless.output().indexOf("SSLHandshakeException") >= 0);
			assertTrue(headless.output().indexOf("----- BEGIN -----") < 0);

			// Yes in the dialog stores the certificate, and the next run trusts it without asking.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.setProperty(PortletSSL.KS_CTL, "ssl_ctl.jks");
			System.setProperty(PortletSSL.KS_CTL_PS, "ssl_ctl.pwd");
			Thread yes = answerDialog(true, new StringBuffer());
			// With the dialog answered Yes, the ask-and-store trust manager is expected to write
			// the certificate to ssl_ctl.jks under the password set above.
			new PortletSSLSocket("localhost", 443, PortletSSL.CTM_AskAndStore).close();
			yes.join();
			// The next headless child is expected to find that certificate in ssl_ctl.jks and
			// fetch the page without a dialog.
			JavaProcess next = new JavaProcess(new String[] { "-Djava.awt.headless=true" },
				"com.bs.portlet.PortletSSLSocket");
			assertTrue(next.waitExit(60));
			assertTrue(next.output(), next.output().indexOf("hello over https") >= 0);

			new File("ssl_ctl.jks").delete();
			// A store built by keytool with the trusted certificate and the same name and password
			// lets a normal, non-headless run connect without any question.
			JavaProcess.exec("keytool", "-importcert", "-noprompt", "-alias", "trusted", "-file", "trusted.crt",
				"-keystore", "ssl_ctl.jks", "-storepass", "ssl_ctl.pwd", "-storetype", "JKS");
			JavaProcess p = new JavaProcess("com.bs.portlet.PortletSSLSocket");
			assertTrue(p.waitExit(60));
			String out = p.output();
			assertTrue(out, out.matches("(?s).*----- BEGIN -----\\s+HTTP/1.1 200 OK.*hello over https\\s+----- END -----.*"));
		}
		finally
		{
			// Zero means the server stops without waiting for open exchanges to finish.
			https.stop(0);
		}
	}
}
