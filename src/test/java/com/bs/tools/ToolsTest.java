/*
 * Tests the command-line tools either by calling them inside the test JVM or by starting them as
 * child JVMs through JavaProcess. echoServer and relay give the proxies a target and a client on
 * free ports, and type and waitForText drive the DisplayMethods applet in a Frame through the AWT
 * event thread. Each test cleans up its files, processes, or window.
 */
package com.bs.tools;

import static org.junit.Assert.*;

import com.bs.JavaProcess;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class ToolsTest
{
	@Test
	public void jsplitSplitsJoinsAndCleans() throws Exception
	{
		// 25 * 1024 + 7 = 25607 bytes, which -c 10 cuts into 10 KB parts of 10240, 10240 and 25607
		// - 20480 = 5127 bytes. The fixed seed makes the data the same on every run.
		byte[] data = new byte[25 * 1024 + 7];
		new Random(1).nextBytes(data);
		Files.write(new File("split.bin").toPath(), data);
		jsplit.main(new String[] { "-c", "10", "split.bin" });
		assertEquals(10240, new File("split.bin.0").length());
		assertEquals(10240, new File("split.bin.1").length());
		assertEquals(5127, new File("split.bin.2").length());
		assertFalse(new File("split.bin.3").exists());
		// The original is removed so the join must rebuild the data from the parts alone, into
		// split.bin.all.
		new File("split.bin").delete();
		jsplit.main(new String[] { "-u", "split.bin" });
		assertArrayEquals(data, Files.readAllBytes(new File("split.bin.all").toPath()));
		jsplit.main(new String[] { "-d", "split.bin" });
		assertFalse(new File("split.bin.0").exists());
		assertFalse(new File("split.bin.2").exists());
		assertFalse(new File("split.bin.all").exists());
		assertTrue(JavaProcess.captureOut(() -> jsplit.main(new String[] { "-u" })).indexOf("Usage: java split -c 1024 src.ext") >= 0);
		// A missing source file must produce no parts.
		jsplit.main(new String[] { "-c", "10", "no.such.file" });
		assertFalse(new File("no.such.file.0").exists());
	}

	/** An echo server on a free port; answers every byte it gets. */
	static ServerSocket echoServer() throws Exception
	{
		// The accept loop ends when the server socket is closed, and each connection copies bytes
		// back until the client closes.
		final ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					final Socket s = server.accept();
					new Thread(() -> {
						try
						{
							InputStream in = s.getInputStream();
							OutputStream out = s.getOutputStream();
							int c;
							while ((c = in.read()) >= 0)
								out.write(c);
							s.close();
						}
						catch (Exception e)
						{
						}
					}).start();
				}
			}
			catch (Exception e)
			{
			}
		});
		// Daemon, so a blocked accept does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server;
	}

	static String relay(int port, String text) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(10000);
		s.getOutputStream().write(text.getBytes());
		// The buffer holds text.length() bytes, which matches the byte count only for single-byte
		// text such as the ASCII used here.
		byte[] buf = new byte[text.length()];
		int n = 0, r;
		// A read may return fewer bytes than asked for, so reading goes on until the buffer is
		// full, the stream ends, or the 10 s timeout hits.
		while (n < buf.length && (r = s.getInputStream().read(buf, n, buf.length - n)) > 0)
			n += r;
		s.close();
		return new String(buf, 0, n);
	}

	@Test
	public void jproxyRelaysBothWaysAndDropsOnlyTheClientOfARefusingTarget() throws Exception
	{
		ServerSocket echo = echoServer();
		int port = JavaProcess.freePort();
		JavaProcess proxy = new JavaProcess("com.bs.tools.jproxy", "" + port, "127.0.0.1", "" + echo.getLocalPort());
		try
		{
			assertTrue(proxy.waitFor("Proxy(" + port + ")", 20));
			assertEquals("ping", relay(port, "ping"));
			// The proxy logs the byte count, 4 for "ping".
			assertTrue(proxy.waitFor(" / 4 B", 10));
			// With the target closed, the proxy's connect is refused and it must close only this
			// client, which reads end of stream (-1).
			echo.close();
			Socket dropped = new Socket("127.0.0.1", port);
			dropped.setSoTimeout(10000);
			assertEquals(-1, dropped.getInputStream().read());
			dropped.close();
			assertTrue(proxy.waitFor("Exception: java.net.ConnectException", 10));
			ServerSocket echo2 = echoServer();
			// The proxy must still be running after the refused connect.
			assertFalse(proxy.waitExit(1));
			echo2.close();
		}
		finally
		{
			proxy.stop();
		}
	}

	@Test
	public void jproxyDDumpsEachTransferInHex() throws Exception
	{
		ServerSocket echo = echoServer();
		int port = JavaProcess.freePort();
		JavaProcess proxy = new JavaProcess("com.bs.tools.jproxyD", "" + port, "127.0.0.1", "" + echo.getLocalPort(),
			"debug");
		try
		{
			assertTrue(proxy.waitFor("Proxy(" + port + ")", 20));
			assertEquals("ping", relay(port, "ping"));
			// The debug log shows the bytes of "ping" in hex.
			assertTrue(proxy.output(), proxy.waitFor("调试 70696E67", 10));
		}
		finally
		{
			proxy.stop();
			echo.close();
		}
		// With one argument instead of four, jproxyD prints its usage and exits.
		JavaProcess usage = new JavaProcess("com.bs.tools.jproxyD", "1");
		assertTrue(usage.waitExit(20));
		assertTrue(usage.output().indexOf("Usage: java jproxyD <inPort> <toHost> <toPort> <debug>") >= 0);
	}

	@Test
	public void jrunRunsAClassAndRecompilesAChangedSource() throws Exception
	{
		JavaProcess p = new JavaProcess("com.bs.tools.jrun", "com.bs.rmi.NameUri");
		assertTrue(p.waitExit(30));
		assertTrue(p.output(), p.output().indexOf("host = host:4444...area") >= 0);

		// jrun compiles Hello.java before running it and passes the remaining arguments on.
		JavaProcess.write("Hello.java", "public class Hello { public static void main(String[] a) {"
			+ " System.out.println(\"hello \" + String.join(\",\", a)); } }");
		p = new JavaProcess("com.bs.tools.jrun", "Hello", "x", "y");
		assertTrue(p.waitExit(60));
		assertTrue(p.output(), p.output().indexOf("hello x,y") >= 0);
		JavaProcess.write("Hello.java", "public class Hello { public static void main(String[] a) {"
			+ " System.out.println(\"changed \" + a.length); } }");
		// The source is dated 2 s after the class file, so jrun must compile again, and the new
		// main prints 2 for the two arguments.
		new File("Hello.java").setLastModified(new File("Hello.class").lastModified() + 2000);
		p = new JavaProcess("com.bs.tools.jrun", "Hello", "x", "y");
		assertTrue(p.waitExit(60));
		assertTrue(p.output(), p.output().indexOf("changed 2") >= 0);
	}

	@Test
	public void beanDumperPrintsPropertiesMethodsAndEvents() throws Exception
	{
		String out = JavaProcess.captureOut(() -> BeanDumper.dump(SampleBean.class));
		assertTrue(out, out.indexOf("size") >= 0);
		assertTrue(out.indexOf("public int com.bs.tools.SampleBean.getSize()") >= 0);
		assertTrue(out.indexOf("public void com.bs.tools.SampleBean.setSize(int)") >= 0);
		assertTrue(out.indexOf("java.awt.event.ActionListener") >= 0);
		assertTrue(out.indexOf("addActionListener") >= 0);
		JavaProcess p = new JavaProcess("com.bs.tools.BeanDumper", "no.such.Bean");
		assertTrue(p.waitExit(30));
		// A class that cannot be found yields a printed message.
		assertTrue(p.output().indexOf("不能找到类no.such.Bean") >= 0);
	}

	@Test
	public void displayMethodsListsFiltersAndStrips() throws Exception
	{
		DisplayMethods applet = new DisplayMethods();
		Frame frame = new Frame();
		frame.add(applet);
		// init and start are called by hand because the applet runs in a plain Frame.
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
		try
		{
			type(applet.classNameField, "com.bs.tools.SampleBean");
			String out = waitForText(applet, "===== 只显示对外接口 =====");
			assertTrue(out, out.indexOf("public int getSize()") >= 0);
			assertTrue(out.indexOf("public SampleBean()") >= 0);
			assertTrue(out.indexOf("读方法  : public int getSize()") >= 0);

			type(applet.filterField, "setSize");
			out = waitForText(applet, "public void setSize(int)");
			// Only the method list before the interface section is checked, so getSize must be
			// filtered out of it.
			String list = out.substring(0, out.indexOf("===== 只显示对外接口 ====="));
			assertTrue(out, list.indexOf("getSize()") < 0);

			EventQueue.invokeAndWait(() -> {
				// setState fires no item event, so the event is dispatched by hand, and the
				// handler runs inside dispatchEvent on the event thread before the text is read.
				applet.stripCheckbox.setState(false);
				applet.stripCheckbox.dispatchEvent(new ItemEvent(applet.stripCheckbox, ItemEvent.ITEM_STATE_CHANGED,
					applet.stripCheckbox, ItemEvent.DESELECTED));
			});
			assertTrue(applet.outputArea.getText().indexOf("public void com.bs.tools.SampleBean.setSize(int)") >= 0);

			type(applet.classNameField, "no.such.Name");
			// A class that cannot be found shows the no-match text.
			waitForText(applet, "（没有匹配项）");
		}
		finally
		{
			frame.dispose();
		}
	}

	/** Sets a field's text and delivers the change on the event thread, as the window would. */
	static void type(TextField field, String text) throws Exception
	{
		// setText alone delivers no TextEvent to the listeners, so one is dispatched on the event
		// thread.
		EventQueue.invokeAndWait(() -> {
			field.setText(text);
			field.dispatchEvent(new TextEvent(field, TextEvent.TEXT_VALUE_CHANGED));
		});
		// An empty task waits until events queued by the handler have run.
		EventQueue.invokeAndWait(() -> { });
	}

	static String waitForText(DisplayMethods applet, String text) throws Exception
	{
		// Polls up to 100 times, 50 ms apart, for about 5 s in all.
		for (int i = 0; i < 100 && applet.outputArea.getText().indexOf(text) < 0; i++)
			Thread.sleep(50);
		String out = applet.outputArea.getText();
		assertTrue(out, out.indexOf(text) >= 0);
		return out;
	}

	@Test
	public void stripRemovesQualifiers()
	{
		// Qualifiers before a dot are removed from names, while numbers such as 0.5 and quoted
		// text such as 'a.b' stay as they are.
		assertEquals("public String toString()", SqlTokenizer.strip("public java.lang.String java.lang.Object.toString()"));
		assertEquals("select NAME from EMP", SqlTokenizer.strip("select t.NAME from s.EMP"));
		assertEquals("select NAME, 12, 0.5, 'a.b' from EMP\nwhere A / 2 > 1",
			SqlTokenizer.strip("select t.NAME, 12, 0.5, 'a.b' from s.EMP\nwhere t.A / 2 > 1"));
	}
}
