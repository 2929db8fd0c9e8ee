/*
 * Starts the RMI servers and clients as separate JVMs through JavaProcess and checks what they
 * print, then tests NameUri, MemoOne, MemoRmiServer and NameImpByIni inside the test JVM. Server
 * processes are stopped in finally blocks, and waitFor gives each one a time limit to print a
 * marker line before the clients run.
 */
package com.bs.rmi;

import static org.junit.Assert.*;

import com.bs.JavaProcess;
import com.bs.utils.MemoOne;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The RMI services and clients started as programs on the registry port the code fixes (1099),
 * then the rules they rest on.
 */
public class RmiTest
{
	/**
	 * JVM option given to the standalone servers, naming rmi.policy as the security policy file.
	 */
	static final String[] POLICY = { "-Djava.security.policy=rmi.policy" };

	@Test
	public void mainBindsMemoAndNameForTheClients() throws Exception
	{
		JavaProcess main = new JavaProcess("com.bs.rmi.Main");
		try
		{
			// Main prints the URL of each binding, and Name2Host runs only after the Name binding
			// has appeared.
			assertTrue(main.output(), main.waitFor("//localhost:1099/Name", 30));
			assertTrue(main.output().indexOf("//localhost:1099/Memo") >= 0);
			String out = JavaProcess.run("com.bs.rmi.Name2Host");
			assertTrue(out, out.indexOf("host = 127.0.0.1:9000...center") >= 0);
			assertTrue(out.indexOf("Url  = XMOP://127.0.0.1:9001/area01") >= 0);
			assertTrue(out.indexOf("host = 127.0.0.1:9002...area00") >= 0);
			assertTrue(out.indexOf("host = 127.0.0.1:9003...mobile") >= 0);
		}
		finally
		{
			main.stop();
		}
	}

	@Test
	public void standaloneServersServeTheClientsAndMemosSurviveARestart() throws Exception
	{
		// Removing the saved memo file keeps entries from earlier runs out of the reload check at
		// the end.
		new File("MemoRmi.dat").delete();
		JavaProcess memo = new JavaProcess(POLICY, "com.bs.rmi.MemoRmiServer");
		assertTrue(memo.output(), memo.waitFor("rmi://localhost:1099/Memo 1100", 30));
		JavaProcess name = new JavaProcess(POLICY, "com.bs.rmi.NameRmiServer");
		try
		{
			assertTrue(name.output(), name.waitFor("rmi://localhost:1099/Name 1102", 30));
			String out = JavaProcess.run("com.bs.rmi.MemoRmiClient");
			assertTrue(out, out.indexOf("RMI://localhost:1099/Name") >= 0);
			// Splitting on a pattern gives one more piece than there are matches, so "xOKyOKz"
			// split on "OK" gives 3 pieces, meaning 2 matches. This only holds while text follows
			// the last match, because split drops trailing empty strings.
			assertEquals(5, out.split("Memo  : append\\(\\)\\.\\.\\.OK").length - 1);
			assertEquals(5, out.split("Memo  : remove\\(\\)\\.\\.\\.OK 中文").length - 1);
			assertTrue(out.indexOf("循环#5次，耗时") >= 0);

			out = JavaProcess.run("com.bs.rmi.MemoOneRmi");
			assertTrue(out, out.indexOf("MemoOneRmi.RMI731.size = 3") >= 0);
			// Each memo id is the memo name RMI731 followed by eight digits.
			assertTrue(out.matches("(?s).*RPID=RMI731\\d{8}.*"));
			assertTrue(out.indexOf("MemoOneRmi.RMI731.size = 0") >= 0);

			out = JavaProcess.run("com.bs.rmi.Name2Host");
			assertTrue(out, out.indexOf("host = 127.0.0.1:9003...mobile") >= 0);
			assertTrue(name.output().indexOf("getUriByMobile(1390123340000) => xmop://127.0.0.1:9003/mobile") >= 0);
		}
		finally
		{
			name.stop();
		}

		// Appended from the test JVM through the running server, so the server has something to
		// save on stop.
		new MemoOneRmi("kept", "rmi://localhost:1099/Memo").append("k1", "survivor");
		// stop returns the server's output, which must show the save done on shutdown.
		String out = memo.stop();
		assertTrue(out, out.indexOf("Memo.Save(") >= 0);

		memo = new JavaProcess(POLICY, "com.bs.rmi.MemoRmiServer");
		try
		{
			// The restarted server must reload the saved memo and print its contents.
			assertTrue(memo.output(), memo.waitFor("kept=Hash={k1=survivor}", 30));
		}
		finally
		{
			memo.stop();
		}
	}

	@Test
	public void nameTablesPrintTheirLookups() throws Exception
	{
		String out = JavaProcess.run("com.bs.rmi.NameImpByIni");
		assertTrue(out, out.indexOf("host = 127.0.0.1:9000...center") >= 0);
		assertTrue(out.indexOf("host = 127.0.0.1:9001...area01") >= 0);
		out = JavaProcess.run("com.bs.rmi.NameImpByIni2");
		assertTrue(out, out.indexOf("host = 127.0.0.1:9000...center") >= 0);
		assertTrue(out.indexOf("host = 127.0.0.1:9001...area01") >= 0);
		out = JavaProcess.run("com.bs.rmi.NameUri");
		assertTrue(out, out.indexOf("host = host:4444...area") >= 0);
		assertTrue(out.indexOf("Url  = XMOP://host:9999/") >= 0);
	}

	@Test
	public void nameUriParsesAndRejects() throws Exception
	{
		NameUri uri = new NameUri("XMOP://10.1.2.3:8080/code");
		assertEquals("10.1.2.3", uri.host);
		assertEquals(8080, uri.port);
		assertEquals("code", uri.code);
		// Each bad URI lacks one part: the xmop scheme, the "//", the port, or the code after the
		// slash.
		for (String bad : Arrays.asList("http://h:1/c", "xmop:h:1/c", "xmop://h/c", "xmop://h:1"))
		{
			try
			{
				new NameUri(bad);
				fail(bad);
			}
			catch (Exception expected)
			{
				assertTrue(expected.getMessage().startsWith("Error FORMAT of "));
			}
		}
	}

	@Test
	public void memoOneExpiresFromTheHeadAndReappendMovesToTheTail() throws Exception
	{
		MemoOne memo = new MemoOne("T");
		memo.append("a", "A");
		memo.append("b", "B");
		Thread.sleep(60);
		// Appending an existing key again moves it to the tail with a fresh time. After the 60 ms
		// sleep, B is therefore the only entry older than 50 ms.
		memo.append("a", "A2");
		assertEquals("B", memo.remove(50L));
		// remove takes only from the head, and the head A2 is younger than 50 ms, so nothing comes
		// back even though the memo is not empty.
		assertNull("the new head is not yet expired", memo.remove(50L));
		Thread.sleep(60);
		assertEquals("A2", memo.remove(50L));
		// With the memo empty, even an age limit of zero returns null.
		assertNull(memo.remove(0L));
	}

	@Test
	public void memoServerIdsComeFromItsSerialAndMemosAreSavedAndReloaded() throws Exception
	{
		// Ids are eight-digit serial numbers, so two appends in a row differ by exactly one.
		MemoRmiServer server = new MemoRmiServer(0);
		String first = server.append("ids", null, "one");
		String second = server.append("ids", null, "two");
		assertTrue(first.matches("\\d{8}"));
		assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(second));
		server.OnExit();
		// The remove comes after the save by OnExit, so the reloaded server still holds both
		// entries.
		server.remove("ids", first);
		MemoRmiServer reloaded = new MemoRmiServer(0);
		assertEquals("one", reloaded.peek("ids", first));
		assertEquals("two", reloaded.peek("ids", second));
	}

	@Test
	public void nameImpByIniReloadsAChangedFile() throws Exception
	{
		// The static name is used for the properties file, so this points NameImpByIni at the file
		// written on the next line.
		NameImpByIni._rn = "namestest";
		JavaProcess.write("namestest.properties", "00000000=xmop://h:1/old\n");
		NameImpByIni names = new NameImpByIni();
		assertEquals("xmop://h:1/old", names.getUriByNodeID("00000000"));
		JavaProcess.write("namestest.properties", "00000000=xmop://h:1/new\n");
		// Setting the modification time 2 s ahead makes the rewritten file count as changed even
		// where file times are coarse.
		new File("namestest.properties").setLastModified(System.currentTimeMillis() + 2000);
		assertEquals("xmop://h:1/new", names.getUriByNodeID("00000000"));
	}
}
