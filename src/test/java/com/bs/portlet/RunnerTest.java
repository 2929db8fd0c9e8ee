/*
 * Starts com.bs.portlet.Main in its own JVM with the runnertest bundle and drives it over real
 * sockets. EchoSocklet serves a TCP port and an SSL port, PrintDatalet serves a UDP port, one
 * LinkletEcho talks to a line server inside the test and another to a port where nothing listens,
 * and three ticklets run on intervals. The plug-in sources are written to the working directory
 * before the start, and the bundle names them by class. The tests read the child's combined output
 * and wait for marker text. Some tests start more runners with other bundles: PortletRunner9, a
 * bundle without the init hook, and one whose start-up fails.
 */
package com.bs.portlet;

import static org.junit.Assert.*;

import com.bs.JavaProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The runner started as Main starts it, from a bundle with one of each kind of plug-in.
 */
public class RunnerTest
{
	static JavaProcess runner;
	/**
	 * Nothing ever listens on deadPort, so every connect attempt by the dead linklet fails.
	 */
	static int tcpPort, sslPort, udpPort, deadPort;
	static ServerSocket lineServer;
	static List<String> lineServerGot = new ArrayList<String>();
	/**
	 * Counts the connections the line server has accepted; the linklet test expects 2.
	 */
	static int lineServerConnections = 0;

	/**
	 * The reply carries the socklet instance's identity hash and the worker thread's name, which
	 * lets a test tell instances and threads apart.
	 */
	static final String SOCKLET = "import com.bs.portlet.*;\n"
		+ "public class EchoSocklet extends SockletGeneric {\n"
		+ "  public void service(PortletSocket ps) throws Exception {\n"
		+ "    String line = ps.getReader().readLine();\n"
		+ "    ps.getWriter().println(line + \" by \" + System.identityHashCode(this) + \" on \" + Thread.currentThread().getName());\n"
		+ "    ps.close();\n"
		+ "  }\n"
		+ "}\n";

	/**
	 * The 200 ms sleep keeps the first datagram in service while the second one arrives.
	 */
	static final String DATALET = "import com.bs.portlet.*;\n"
		+ "public class PrintDatalet extends DataletGeneric {\n"
		+ "  public void service(byte[] data, int len) throws Exception {\n"
		+ "    Thread.sleep(200);\n"
		+ "    System.out.println(\"datalet[\" + new String(data, 0, len) + \"] on \" + Thread.currentThread().getName());\n"
		+ "  }\n"
		+ "}\n";

	/**
	 * The printed state is "set" only if OnInit ran before the first OnTick.
	 */
	static final String TICKLET = "import com.bs.portlet.*;\n"
		+ "public class InitTicklet extends TickletGeneric {\n"
		+ "  String state = \"unset\";\n"
		+ "  public void OnInit() { state = \"set\"; }\n"
		+ "  public void OnTick() { System.out.println(\"InitTicklet state \" + state); }\n"
		+ "}\n";

	/**
	 * The settings shared by every bundle: timeout, thread bounds, key store, name file, three
	 * ticklets on a 5-second interval, the MyInit hook and the SMS sender. The caller's services
	 * text is placed in the middle.
	 */
	static String bundle(String services) throws Exception
	{
		return "runner.Timeout=30\nrunner.minThread=2\nrunner.maxThread=5\n"
			+ "keystore.key=runner.jks\nkeystore.key.pass=changeit\n"
			+ "rmi.name.file=runnertest.ini\n" + services
			+ "ticking.n=3\nticking.2=init\ninit.name=InitTicklet\ninit.interval=5\nticking.0=show\nshow.name=com.bs.run.TickletShow\nshow.interval=5\n"
			+ "ticking.1=update\nupdate.name=com.bs.run.TickletUpdate\nupdate.interval=5\n"
			+ "runner.OnInit=com.bs.run.MyInit\nOnInit.test=hello from the test bundle\n"
			+ "runner.SMS=com.bs.mpsp.common.SendSM272\nrunner.SMS.TO=13800000009\nrunner.SMS.IP=127.0.0.1\n";
	}

	@BeforeClass
	public static void start() throws Exception
	{
		tcpPort = JavaProcess.freePort();
		sslPort = JavaProcess.freePort();
		udpPort = JavaProcess.freePort();
		deadPort = JavaProcess.freePort();
		lineServer = new ServerSocket(0);
		// Sends two greeting lines on each connection, then answers every line with "got " and
		// records it. When the peer closes, the loop goes back to accept the next connection.
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = lineServer.accept();
					lineServerConnections++;
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter w = new PrintWriter(s.getOutputStream(), true);
					w.println("greeting 1");
					w.println("greeting 2");
					String line;
					while ((line = r.readLine()) != null)
					{
						lineServerGot.add(line);
						w.println("got " + line);
					}
				}
			}
			catch (Exception e)
			{
			}
		});
		t.setDaemon(true);
		t.start();

		// The key store must exist before the runner reads keystore.key for the ssl service.
		JavaProcess.makeKeyStore("runner.jks", "server", "localhost");
		JavaProcess.write("EchoSocklet.java", SOCKLET);
		JavaProcess.write("PrintDatalet.java", DATALET);
		JavaProcess.write("InitTicklet.java", TICKLET);
		JavaProcess.write("runnertest.ini", "00000000=xmop://127.0.0.1:9000/center\n");
		JavaProcess.write("runnertest-log4j.properties", "log4j.rootLogger=DEBUG, console\n"
			+ "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.console.layout=org.apache.log4j.PatternLayout\n"
			+ "log4j.appender.console.layout.ConversionPattern=%-5p [%c] %m%n\n");
		JavaProcess.write("runnertest.properties", bundle("service.n=2\n"
			+ "service.0=plain\nplain.name=EchoSocklet\nplain.port=" + tcpPort + "\nplain.type=tcp\n"
			+ "service.1=secure\nsecure.name=EchoSocklet\nsecure.port=" + sslPort + "\nsecure.type=ssl\n"
			+ "datagram.n=1\ndatagram.0=print\nprint.name=PrintDatalet\nprint.port=" + udpPort + "\n"
			+ "linking.n=2\nlinking.0=live\nlive.name=com.bs.run.LinkletEcho\nlive.host=127.0.0.1\nlive.port="
			+ lineServer.getLocalPort() + "\nlinking.1=dead\ndead.name=com.bs.run.LinkletEcho\ndead.host=127.0.0.1\n"
			+ "dead.port=" + deadPort + "\n"));
		// -Dlogger names the log4j file written above. Start-up counts as done only when the OK
		// marker appears, and the wait allows 60 seconds.
		runner = new JavaProcess(new String[] { "-Dlogger=runnertest-log4j" }, "com.bs.portlet.Main", "runnertest");
		assertTrue(runner.output(), runner.waitFor("Startup()......OK", 60));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		runner.stop();
		lineServer.close();
	}

	@Test
	public void startUpShowsEveryEntry() throws Exception
	{
		String out = runner.output();
		assertTrue(out.indexOf("PortletRunner.OnConf()") >= 0);
		assertTrue(out.indexOf("[MyInit] hello from the test bundle") >= 0);
		assertTrue(out.indexOf("[MyInit] OnInit()...Ok") >= 0);
		assertTrue(out.indexOf("EchoSocklet     : Socklet/1.3") >= 0);
		assertTrue(out.indexOf(sslPort + "/ssl") >= 0);
		assertTrue(out.indexOf("PrintDatalet    : Datalet/1.0") >= 0);
		assertTrue(out.indexOf("127.0.0.1/" + deadPort) >= 0);
		assertTrue(out.indexOf("TickletUpdate   : ") >= 0);
	}

	@Test
	public void eachTcpAndSslConnectionGetsItsOwnSocklet() throws Exception
	{
		String first = JavaProcess.ask(new Socket("127.0.0.1", tcpPort), "one");
		String second = JavaProcess.ask(new Socket("127.0.0.1", tcpPort), "two");
		// In the reply, split(" ")[2] is the identity hash, so different values on the next line
		// mean each connection got its own socklet.
		assertTrue(first, first.matches("one by \\d+ on Worker#\\d+"));
		assertTrue(second.startsWith("two by "));
		assertNotEquals(first.split(" ")[2], second.split(" ")[2]);

		// Trusts the key pair the runner serves from runner.jks, so the TLS handshake succeeds.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream("runner.jks"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		assertTrue(JavaProcess.ask(ctx.getSocketFactory().createSocket("127.0.0.1", sslPort), "secret").startsWith("secret by "));
	}

	@Test
	public void eachDatagramRunsADataletWithItsOwnBytes() throws Exception
	{
		sendBackToBack(runner, udpPort);
	}

	/**
	 * Sends two datagrams without waiting between them. Each output line must show only its own
	 * bytes, for example "xyz" and not "xyzdef", and must name a TaskQueue thread.
	 */
	static void sendBackToBack(JavaProcess process, int port) throws Exception
	{
		DatagramSocket ds = new DatagramSocket();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ds.send(new DatagramPacket("abcdef".getBytes(), 6, local, port));
		ds.send(new DatagramPacket("xyz".getBytes(), 3, local, port));
		assertTrue(process.output(), process.waitFor("datalet[xyz] on TaskQueue", 10));
		assertTrue(process.output(), process.output().indexOf("datalet[abcdef] on TaskQueue") >= 0);
		ds.close();
	}

	@Test
	public void linkletEchoTalksAndReconnectsEveryFifthRead() throws Exception
	{
		// Waits for the sixth hello. The test then expects the first line received to be Hello#1
		// and exactly two connections, that is, one reconnect.
		assertTrue(runner.output(), runner.waitFor("LinkletEcho.OnRead()......got Hello#6", 40));
		assertEquals("Hello#1", lineServerGot.get(0));
		assertTrue(runner.output().indexOf("LinkletEcho: greeting 2") >= 0);
		assertEquals(2, lineServerConnections);
	}

	@Test
	public void aDeadPeerSendsRetryWarningsToTheSmsSender() throws Exception
	{
		// The dead linklet's retries are expected to reach the SMS sender as type 16 messages,
		// with the receiver and server taken from runner.SMS.TO and runner.SMS.IP.
		assertTrue(runner.output(), runner.waitFor("sendSM type=16", 40));
		assertTrue(runner.output().indexOf("receiver=13800000009, server=127.0.0.1, text=Fail#6") >= 0);
	}

	@Test
	public void tickletsShowAndReloadChangedFiles() throws Exception
	{
		assertTrue(runner.waitFor("[TickletShow] OnTick()...INFO /5 s", 20));
		assertTrue(runner.waitFor("InitTicklet state set", 20));
		assertTrue(runner.output().indexOf("InitTicklet state unset") < 0);
		assertTrue(runner.waitFor("[TickletUpdate] com.bs.run.MyInit...OK", 20));
		// Waits more than a second so the rewritten file's modification time differs even where it
		// is stored in whole seconds.
		Thread.sleep(1100);
		JavaProcess.write("runnertest.ini", "00000000=xmop://127.0.0.1:9100/changed\n");
		assertTrue(runner.waitFor("rmi.name.file = {00000000=xmop://127.0.0.1:9100/changed}", 20));
		String bundle = new String(java.nio.file.Files.readAllBytes(new File("runnertest.properties").toPath()));
		// A changed runner.Timeout is expected to reload and show up as "Timeout=77s".
		JavaProcess.write("runnertest.properties", bundle.replace("runner.Timeout=30", "runner.Timeout=77"));
		assertTrue(runner.waitFor("Timeout=77s", 20));
		JavaProcess.write("runnertest-log4j.properties", "log4j.rootLogger=DEBUG, console\n"
			+ "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.console.layout=org.apache.log4j.PatternLayout\n"
			+ "log4j.appender.console.layout.ConversionPattern=RELOADED %m%n\n");
		// The new pattern starts every log line with RELOADED, which shows that the log4j file was
		// reloaded.
		assertTrue(runner.waitFor("RELOADED ", 20));
	}

	@Test
	public void shippedConfigStartsAndStopRunsTheExitHooks() throws Exception
	{
		// Uses the shipped portlet bundle. stop() ends the JVM the way a user's kill does, and the
		// exit hooks must then print after the start-up marker.
		JavaProcess shipped = new JavaProcess("com.bs.portlet.Main", "portlet");
		assertTrue(shipped.output(), shipped.waitFor("Startup()......OK", 30));
		String out = shipped.stop();
		assertTrue(out.indexOf("TickletShow     : Ticklet/1.3") >= 0);
		assertTrue(out, out.indexOf("MyInit.OnExit()...") > out.indexOf("Startup()......OK"));
		assertTrue(out.indexOf("OnExit()...OK") >= 0);
	}

	@Test
	public void runner9StartsAndServes() throws Exception
	{
		int port = JavaProcess.freePort();
		int udp = JavaProcess.freePort();
		JavaProcess.write("runner9test.properties", bundle("service.n=1\nservice.0=plain\nplain.name=EchoSocklet\n"
			+ "plain.port=" + port + "\ndatagram.n=1\ndatagram.0=print\nprint.name=PrintDatalet\nprint.port=" + udp + "\n"));
		// PortletRunner9 is started directly, and only the text "Startup" is awaited.
		JavaProcess old = new JavaProcess("com.bs.portlet.PortletRunner9", "runner9test");
		try
		{
			assertTrue(old.output(), old.waitFor("Startup", 30));
			assertTrue(JavaProcess.ask(new Socket("127.0.0.1", port), "nine").startsWith("nine by "));
			sendBackToBack(old, udp);
		}
		finally
		{
			old.stop();
		}
	}

	@Test
	public void aBundleWithoutTheInitHookStarts() throws Exception
	{
		// Removes the runner.OnInit line, so the bundle has no init hook.
		JavaProcess.write("nohooktest.properties", bundle("").replace("runner.OnInit=com.bs.run.MyInit\n", ""));
		JavaProcess p = new JavaProcess("com.bs.portlet.Main", "nohooktest");
		try
		{
			assertTrue(p.output(), p.waitFor("Startup()......OK", 30));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void aMissingServiceClassStopsStartUpBeforeItsPort() throws Exception
	{
		int port = JavaProcess.freePort();
		JavaProcess.write("badtest.properties", bundle("service.n=1\nservice.0=bad\nbad.name=NoSuchSocklet\n"
			+ "bad.port=" + port + "\n"));
		JavaProcess bad = new JavaProcess("com.bs.portlet.Main", "badtest");
		// The runner must end by itself, log a ClassNotFoundException and never print the start-up
		// OK marker.
		assertTrue(bad.waitExit(30));
		assertTrue(bad.output(), bad.output().indexOf("initOneService(): java.lang.ClassNotFoundException") >= 0);
		assertTrue(bad.output().indexOf("Startup()......OK") < 0);
		// Binding the port succeeds only because the runner stopped before opening it.
		new ServerSocket(port).close();
	}
}
