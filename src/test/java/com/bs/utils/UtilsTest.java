/*
 * Tests the utilities both by direct calls and by running their main methods through
 * JavaProcess.run, then searching the returned output text. Many tests leave files in the working
 * directory: the cert_2d58 certificate and key, counter files, logs, wav files and FTP data. Some
 * also start local endpoints on free ports: a TCP server socket, a UDP receiver and an in-process
 * FTP server. Tests that read the certificate call makeCertificate first, and it does nothing when
 * the key file already exists.
 */
package com.bs.utils;

import static org.junit.Assert.*;

import com.bs.JavaProcess;
import com.bs.portlet.PortletSocket;
import com.bs.run.MyServletInputStream;
import com.bs.run.MyServletOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

public class UtilsTest
{
	@Test
	public void iso8583MainPrintsTheTableTheMessageAndTheDecodedFields() throws Exception
	{
		String out = JavaProcess.run("com.bs.utils.ISO8583");
		// The field table row shows field 2 with maximum length 99 and BCD encoding.
		assertTrue(out, out.indexOf("2\tField: 002 2 99  BCD\tPrimary account number") >= 0);
		assertTrue(out.indexOf("=== ISO8583.printInfo === main.testEncode ===") >= 0);
		// Later checks search only the text after "main.decode", so lines printed during encoding
		// cannot satisfy them.
		String decoded = out.substring(out.indexOf("main.decode"));
		// Field 48 prints with its three-digit length prefix: the text is 37 characters, hence
		// 037.
		assertTrue(decoded.indexOf("- Field.48\t= 037Additional data of the sample message") >= 0);
		assertTrue(decoded.indexOf("- BitMap = {0, 1, 2, 3, 4, 11, 22, 32, 41, 48, 52, 64}") >= 0);
		// Mixed-case hex packs into 8 bytes and unpacks as uppercase.
		assertTrue(out.indexOf("testBCD: 0123456789ABCDef -> :01:23:45:67:89:AB:CD:EF -> 0123456789ABCDEF") >= 0);
	}

	@Test
	public void iso8583ChecksLengthsTypesAndEncodedLengths() throws Exception
	{
		ISO8583BU m = new ISO8583BU();
		String[] bad = new String[5];
		// Each rejected call stores its message, and the messages are compared after all five have
		// run.
		try { m.setField(4, "123"); } catch (encoderException e) { bad[0] = e.getMessage(); }
		try { m.setField(2, "6222"); } catch (encoderException e) { bad[1] = e.getMessage(); }
		try { m.setField(3, new byte[3]); } catch (encoderException e) { bad[2] = e.getMessage(); }
		try { m.setVar(4, "12"); } catch (encoderException e) { bad[3] = e.getMessage(); }
		char[] big = new char[1000];
		Arrays.fill(big, 'x');
		// 1000 characters cannot be written with the three-digit length of field 48, whose largest
		// value is 999.
		try { m.setVar(48, new String(big)); } catch (encoderException e) { bad[4] = e.getMessage(); }
		String llvarTooLong = null;
		// Field 32 carries a two-digit length, so 100 characters are already too many.
		try { m.setVar(32, new String(big, 0, 100)); } catch (encoderException e) { llvarTooLong = e.getMessage(); }
		assertEquals(".setVar.32 Value too long 100", llvarTooLong);
		// The message holds the expected length 12 and the given value 123.
		assertEquals(".setField.4 Length not match 12/123", bad[0]);
		assertEquals(".setField.2 should use setVar", bad[1]);
		assertEquals(".setField.3 Type not match N", bad[2]);
		assertEquals(".setVar.4 should be LLVar/LLLVar", bad[3]);
		assertEquals(".setVar.48 Value too long 1000", bad[4]);

		// reset drops the field set above, so the message holds only type 0800 and field 32.
		m.reset();
		m.setField(0, "0800");
		m.setVar(32, "ab");
		byte[] data = m.encode();
		// The offset skips the 4-character type and the 8-byte bitmap; field 32 is the first data
		// field and is encoded as a two-digit ASCII length "02" followed by "ab".
		int at = 4 + 8;
		assertEquals("02ab", new String(data, at, 4));
		// Replacing the first length digit with 'x' gives "x2", which decode must report as an
		// invalid length.
		data[at] = 'x';
		try
		{
			new ISO8583BU().decode(data);
			fail("a length that is not a number");
		}
		catch (decoderException expected)
		{
			assertEquals(".decodeVar.32 Invalid length x2", expected.getMessage());
		}
		try
		{
			// Field 2 is variable-length, as setField reported above, so getStr must refuse it.
			m.getStr(2);
			fail("getStr of a variable field");
		}
		catch (decoderException expected)
		{
		}
	}

	@Test
	public void utilJceDigestsCryptsSignsAndReadsKeys() throws Exception
	{
		// The MD5 digest of "abc" has a fixed, well-known value.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Util.px0(UtilJce.digest("abc".getBytes(), "MD5")));
		// The plaintext is 23 bytes, not a multiple of the 8-byte DES block, so crypt must accept
		// and restore a partial last block.
		byte[] plain = "a message of any length".getBytes();
		for (String alg : new String[] { "DES", "DESede", "TripleDES" })
		{
			byte[] key = UtilJce.genKey(alg);
			byte[] enc = UtilJce.crypt(alg, key, UtilJce.ENCODE, plain);
			assertFalse(Arrays.equals(plain, enc));
			assertArrayEquals(alg, plain, UtilJce.crypt(alg, key, UtilJce.DECODE, enc));
		}
		try
		{
			// genKey accepts HmacMD5, but crypt must reject it with this exact message.
			UtilJce.crypt("HmacMD5", UtilJce.genKey("HmacMD5"), UtilJce.ENCODE, plain);
			fail("crypt does not take HmacMD5");
		}
		catch (Exception expected)
		{
			assertEquals("Unknown ALG=HmacMD5", expected.getMessage());
		}

		makeCertificate();
		X509Certificate cert = UtilJce.getX509Cert("cert_2d58.crt");
		// Reading the certificate by file name and from its bytes must give equal objects.
		assertEquals(cert, UtilJce.getX509Cert(Files.readAllBytes(new File("cert_2d58.crt").toPath())));
		byte[] p8 = UtilJce.readBinary("cert_2d58.key.p8");
		PrivateKey key = UtilJce.getX509VKey(p8);
		// The bytes after offset 26 are passed as RAW and must yield the same key as the full
		// PKCS#8 input.
		byte[] raw = Arrays.copyOfRange(p8, 26, p8.length);
		assertEquals(key, UtilJce.getX509VKey(raw, "RAW"));
		assertEquals(key, UtilJce.getX509VKey(p8, "PKCS#8"));
		assertEquals(cert.getPublicKey(), UtilJce.getX509PKey(cert.getPublicKey().getEncoded()));
		byte[] sig = UtilJce.doSign(plain, key, "SHA1withRSA");
		assertTrue(UtilJce.doVerify(plain, cert.getPublicKey(), "SHA1withRSA", sig));
		String pem = UtilJce.doSignPEM(plain, key, "MD5withRSA");
		assertTrue(UtilJce.doVerifyPEM(plain, cert.getPublicKey(), "MD5withRSA", pem));
		assertFalse(UtilJce.doVerifyPEM("changed".getBytes(), cert.getPublicKey(), "MD5withRSA", pem));

		String out = JavaProcess.run("com.bs.utils.UtilJce");
		for (String alg : new String[] { "DES", "DESede", "TripleDES" })
			assertTrue(out, out.indexOf("--------- " + alg + " ---------") >= 0);
		// Splitting on the sample text and subtracting one counts its occurrences: one per
		// algorithm, three in all.
		assertEquals(3, out.split("STR : UtilJce.java : 1234567890 : 2002-7-22 17:27").length - 1);
	}

	/** cert_2d58.crt and cert_2d58.key.p8 in the working directory, made as the README says. */
	static void makeCertificate() throws Exception
	{
		// Only the key file is checked, so the first caller runs openssl and later callers reuse
		// both files.
		if (new File("cert_2d58.key.p8").exists())
			return;
		// Makes a self-signed 2048-bit RSA certificate in DER form, as getX509Cert reads it, and
		// leaves the key in PEM.
		JavaProcess.exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "cert_2d58.key.pem",
			"-out", "cert_2d58.crt", "-outform", "DER", "-days", "30", "-subj", "/CN=cert_2d58");
		// Converts the PEM key to unencrypted DER PKCS#8, the form getX509VKey is given above.
		JavaProcess.exec("openssl", "pkcs8", "-topk8", "-nocrypt", "-in", "cert_2d58.key.pem", "-outform", "DER",
			"-out", "cert_2d58.key.p8");
	}

	@Test
	public void utilSignMainSignsAndVerifiesEachAlgorithm() throws Exception
	{
		makeCertificate();
		String out = JavaProcess.run("com.bs.utils.UtilSign");
		for (String alg : new String[] { "SHA1withRSA", "MD5withRSA" })
		{
			// A 2048-bit RSA signature is 256 bytes, which main prints after OK.
			assertTrue(out, out.indexOf("doSign(" + alg + ")...OK 256") >= 0);
			assertTrue(out.indexOf("doSignPEM(" + alg + ")...OK") >= 0);
			// The regex escapes the parentheses and dots; each algorithm must report two
			// successful PEM verifications.
			assertEquals(2, out.split("doVerifyPEM\\(" + alg + "\\)\\.\\.\\.OK true").length - 1);
		}
	}

	@Test
	public void serialMainsPrintWhatTheirCommentsSay() throws Exception
	{
		String out = JavaProcess.run("com.bs.utils.Serial");
		// The nine-digit counter climbs to 099999999 and then wraps to 000000001, not 000000000.
		assertTrue(out, out.indexOf("Serial.getStr()...099999996\nSerial.getStr()...099999997\n"
			+ "Serial.getStr()...099999998\nSerial.getStr()...099999999\nSerial.getStr()...000000001\n") >= 0);
		assertTrue(out.indexOf("Serial.getStr()...000000006") >= 0);
		// Removing Serial.id first keeps Serial2's expected numbers independent of earlier runs.
		new File("Serial.id").delete();
		out = JavaProcess.run("com.bs.utils.Serial2");
		assertTrue(out, out.indexOf("Serial.getStr()...000000002\n") >= 0);
		assertTrue(out.indexOf("Serial.getStr()...000000107\n") >= 0);
		out = JavaProcess.run("com.bs.utils.SerialMemory");
		// Nine varying digits are followed by a fixed 003.
		assertTrue(out, out.matches("(?s)Serial\\.getStr12\\(\\)\\.\\.\\.\\d{9}003\n.*"));
		out = JavaProcess.run("com.bs.utils.MemoOne");
		assertTrue(out, out.indexOf("T List=[3:") >= 0);
		assertTrue(out.indexOf("A Hash={4=4444, 3=333}") >= 0);
		assertTrue(out.matches("(?s).*RPID=BS0731\\d{8}.*"));
	}

	@Test
	public void serialWrapsAtMaxValue() throws Exception
	{
		// The maximum is 3: starting from 2, getInt gives 3, wraps to 1, then gives 2 padded to
		// four digits, and peek(0) still shows 2.
		Serial s = new Serial("wrap.id", 3);
		s.create(2);
		assertEquals(3, s.getInt());
		assertEquals(1, s.getInt());
		assertEquals("0002", s.getStr(4));
		assertEquals(2, s.peek(0));
		// A number wider than the requested width is kept whole, not cut.
		assertEquals("1000", coder.zeroInt(1000, 3));
		Serial past99 = new Serial("str8.id");
		past99.create(150);
		// Starting from 150, the next value 151 shows up only as its last two digits 51, after six
		// other digits.
		assertTrue(past99.getStr8().matches("\\d{6}51"));
	}

	@Test
	public void serial2WritesTheNextBlockAhead() throws Exception
	{
		// Deleting the file makes create start a fresh counter.
		new File("ahead.id").delete();
		Serial2 s = new Serial2("ahead.id");
		s.create(3);
		assertEquals(4, s.getInt());
		assertEquals(5, s.getInt());
		// peek shows the value stored in the file: still 3 after 4 and 5 are issued, then 105 once
		// the third call has written the next block ahead.
		assertEquals(3, s.peek());
		assertEquals(6, s.getInt());
		assertEquals(105, s.peek());
		Serial2 restarted = new Serial2("ahead.id");
		// A new instance resumes above the stored 105 and at once stores 205.
		assertEquals(106, restarted.getInt());
		assertEquals(205, restarted.peek());
		// The directory does not exist, so writing a block start must throw IOException within ten
		// calls.
		Serial2 unsaved = new Serial2("no/such/dir/lost.id");
		try
		{
			for (int i = 0; i < 10; i++)
				unsaved.getInt();
			fail("the next block start could not be written");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void queryStringDecodesAndEncodes() throws Exception
	{
		// The later duplicate of a wins, %20 decodes to a space, and both an empty value and a
		// bare key map to "".
		Map m = QueryString.decode("a=1&b=x%20y&empty=&bare&a=2");
		assertEquals("2", QueryString.getValue(m, "a"));
		assertEquals("x y", m.get("b"));
		assertEquals("", m.get("empty"));
		assertEquals("", m.get("bare"));
		Map one = new HashMap();
		one.put("k", "a b&c");
		// Encoding turns the space into + and & into %26, and decoding restores the original.
		assertEquals("k=a+b%26c", QueryString.encode(one));
		assertEquals("a b&c", QueryString.decode(QueryString.encode(one)).get("k"));
		String out = JavaProcess.run("com.bs.utils.QueryString");
		assertTrue(out, out.indexOf("ContractID = 0227315343") >= 0);
		assertTrue(out.indexOf("name99=...") >= 0);
	}

	@Test
	public void httpSocketReadsAndSendsHeadsAndBodies() throws Exception
	{
		// Port 0 takes any free port; connecting before accept works because the pending
		// connection waits in the backlog.
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket peer = server.accept();
		// The 5-second timeout makes a stalled read fail rather than hang the test.
		peer.setSoTimeout(5000);
		HttpSocket.sendHttp(new DataOutputStream(client.getOutputStream()),
			new String[] { "POST /x HTTP/1.0", "Content-Type: text/plain", "" }, "body!".getBytes());
		String[] head = HttpSocket.readHead(peer);
		assertEquals("POST /x HTTP/1.0", head[0]);
		// No Content-Length line was given, so sendHttp must have added it from the 5-byte body.
		assertEquals(5, HttpSocket.getInt(head, HttpSocket.CONTENT_LENGTH));
		assertEquals("text/plain", HttpSocket.getStr(head, HttpSocket.CONTENT_TYPE));
		// A header that is not present reads as -1.
		assertEquals(-1, HttpSocket.getInt(head, "X-None"));
		assertEquals("body!", new String(HttpSocket.readBody(peer, 5)));

		HttpSocket.sendHead(peer, new String[] { "HTTP/1.0 200 OK", "" });
		HttpSocket.sendBody(peer, "to the end".getBytes(), 10);
		// Closing the peer ends the stream, which the length-less readBody below reads up to.
		peer.close();
		DataInputStream cin = new DataInputStream(client.getInputStream());
		assertEquals("HTTP/1.0 200 OK", HttpSocket.readHead(cin)[0]);
		assertEquals("to the end", new String(HttpSocket.readBody(cin)));
		client.close();
		server.close();
	}

	@Test
	public void httpSocketRejectsTooManyLinesAndAShortBody() throws Exception
	{
		StringBuffer many = new StringBuffer();
		// 40 header lines with no blank line after them must exceed readHead's line limit.
		for (int i = 0; i < 40; i++)
			many.append("H").append(i).append(": v\r\n");
		try
		{
			HttpSocket.readHead(new DataInputStream(new ByteArrayInputStream(many.toString().getBytes())));
			fail("too many lines");
		}
		catch (IOException expected)
		{
			assertEquals("readHead: too many header lines", expected.getMessage());
		}
		try
		{
			// Ten bytes are asked for but only 3 exist, so the read hits end of stream.
			HttpSocket.readBody(new DataInputStream(new ByteArrayInputStream("abc".getBytes())), 10);
			fail("short body");
		}
		catch (EOFException expected)
		{
		}
	}

	@Test
	public void udpSendDeliversAndClosesItsSocket() throws Exception
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		DatagramSocket receiver = new DatagramSocket(0, local);
		// Open descriptors are counted through /proc/self/fd; 50 sends may add at most 9 before
		// the check fails.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			Util.udp_send(local, receiver.getLocalPort(), "ping".getBytes());
		assertTrue("no socket is left open", new File("/proc/self/fd").list().length < before + 10);
		DatagramPacket p = new DatagramPacket(new byte[16], 16);
		// The datagrams queue at the receiver, and one of them is read back here.
		receiver.receive(p);
		assertEquals("ping", new String(p.getData(), 0, p.getLength()));
		receiver.close();
	}

	@Test
	public void utilPacksHexBcdBitsAndNumbers() throws Exception
	{
		assertEquals(":0A:FF", Util.px(new byte[] { 10, -1 }));
		// An odd-length hex string gets a leading zero nibble: "ABC" becomes 0A BC.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, Util.Str2Hex("ABC"));
		assertEquals("A5", Util.toString(new byte[] { (byte) 0xA5 }));
		// bcd pads an odd digit count with F, and the two-argument form unpacks the given number
		// of digits.
		assertArrayEquals(new byte[] { 0x12, 0x3F }, Util.bcd("123"));
		assertEquals("123", Util.bcd(Util.bcd("123"), 3));
		byte[] bits = new byte[2];
		// Bits count from 1 at the high bit of byte 0, so bit 1 is 0x80 of byte 0 and bit 10 is
		// 0x40 of byte 1.
		Util.setBit(bits, 1);
		Util.setBit(bits, 10);
		assertArrayEquals(new byte[] { (byte) 0x80, 0x40 }, bits);
		assertTrue(Util.getBit(bits, 10));
		assertFalse(Util.getBit(bits, 2));
		byte[] buf = new byte[6];
		Util.int2buf(0x01020304, buf, 0);
		Util.short2buf(0xABCD, buf, 4);
		// int2buf and short2buf write big-endian.
		assertEquals("01020304ABCD", Util.px0(buf));
		assertEquals(128, Util.str2int(Util.int2str(128)));
		assertEquals(-2, Util.str2int(Util.int2str(-2)));
		try
		{
			// Offset 3 leaves only 3 of the 4 needed bytes, so int2buf must throw.
			Util.int2buf(1, buf, 3);
			fail("no room");
		}
		catch (IOException expected)
		{
		}
		// Cents become yuan with two decimals, keeping the sign: -1234 gives -12.34 and 5 gives
		// 0.05.
		assertEquals("-12.34", Util.strCent2Yuan("-1234"));
		assertEquals("0.05", Util.strCent2Yuan("5"));
		assertEquals("a\tb", Util.Trim("  a\tb "));
		// GBK bytes misread as ISO8859_1 must be turned back into the original characters.
		assertEquals("中文", Util.toChinese(new String("中文".getBytes("GBK"), "ISO8859_1")));
		Util.writeObject("object.dat", new HashMap(Map.of("k", "v")));
		assertEquals(Map.of("k", "v"), Util.readObject("object.dat"));
		assertNull(Util.readObject("no-such.dat"));

		JavaProcess.write("watched.txt", "1");
		// The first check reports a change, and a repeat with no change reports none.
		assertTrue(UtilFile.isModified("watched.txt"));
		assertFalse(UtilFile.isModified("watched.txt"));
		// Moving the modification time 2 seconds ahead must count as a change.
		new File("watched.txt").setLastModified(System.currentTimeMillis() + 2000);
		assertTrue(UtilFile.isModified("watched.txt"));
		assertFalse(UtilFile.isModified("no-such.txt"));
		assertTrue(UtilFile.isModified("watched.txt", "no-such.txt"));
	}

	@Test
	public void loggersWriteWhereTheySay() throws Exception
	{
		// Deleting the log first means the file compared below holds only this run's lines.
		new File("logger.txt").delete();
		String out = JavaProcess.run("com.bs.portlet.Logger0");
		assertTrue(out, out.indexOf("Debug : main") >= 0);
		assertEquals("Logger...\nLogger..fdsfdsf.\n", new String(Files.readAllBytes(new File("logger.txt").toPath())));
		// With a logger configuration that does not exist, Logger4 must still print its debug
		// line.
		JavaProcess l4 = new JavaProcess(new String[] { "-Dlogger=no-such-config" }, "com.bs.portlet.Logger4");
		assertTrue(l4.waitExit(30));
		assertTrue(l4.output(), l4.output().indexOf("DEBUG [Log4jTest] main") >= 0);
		// The pattern %m%n writes bare messages to trace.log, replacing the old file, so the
		// prefixes below can be matched exactly.
		JavaProcess.write("trace-log4j.properties", "log4j.rootLogger=DEBUG, f\n"
			+ "log4j.appender.f=org.apache.log4j.FileAppender\nlog4j.appender.f.File=trace.log\n"
			+ "log4j.appender.f.Append=false\nlog4j.appender.f.layout=org.apache.log4j.PatternLayout\n"
			+ "log4j.appender.f.layout.ConversionPattern=%m%n\n");
		// The property names the configuration without its .properties extension.
		System.setProperty("logger", "trace-log4j");
		new UtilLog("T").trace(new IOException("outer", new EOFException("inner")), "P:");
		String trace = new String(Files.readAllBytes(new File("trace.log").toPath()));
		// Each trace line carries the P: prefix, with frames as "at" lines and the nested
		// exception under CAUSE.
		assertTrue(trace, trace.startsWith("P:TRACE java.io.IOException: outer\nP: at "));
		assertTrue(trace.indexOf("P:CAUSE java.io.EOFException: inner") >= 0);
	}

	@Test
	public void servletStreamsCarryBytesBetweenPeers() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		PortletSocket writer = new PortletSocket("127.0.0.1", server.getLocalPort());
		Socket accepted = server.accept();
		accepted.setSoTimeout(5000);
		PortletSocket reader = new PortletSocket(accepted);
		// Each PortletSocket wraps one end of the same local connection; the writer must flush
		// before the reader can see the line.
		MyServletOutputStream out = new MyServletOutputStream(writer);
		out.print("servlet ");
		out.write(new byte[] { 'o', 'k', '\n' });
		out.flush();
		MyServletInputStream in = new MyServletInputStream(reader);
		byte[] line = new byte[20];
		int n = in.readLine(line, 0, line.length);
		assertEquals("servlet ok\n", new String(line, 0, n));
		writer.close();
		// After the writer closes, the next read returns end of stream.
		assertEquals(-1, in.read());
		reader.close();
		server.close();
	}

	@Test
	public void utilFtpTalksToAnFtpServerAndReportsARefusedLogin() throws Exception
	{
		File home = new File("ftphome");
		// The FTP home directory gets a sub directory that the client later changes into.
		new File(home, "sub").mkdirs();
		int port = JavaProcess.freePort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		// The user is stored with write permission, which the upload, rename and delete below
		// need.
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try
		{
			JavaProcess.write("upload.txt", "ftp\r\npayload\n");
			final UtilFtp ftp = new UtilFtp();
			// Setting the default port points the client at the in-process server.
			ftp.getFTPClient().setDefaultPort(port);
			// captureOut collects the printed command and reply transcript, which is checked after
			// the calls finish.
			String out = JavaProcess.captureOut(() -> {
				try
				{
					ftp.fLogin("127.0.0.1", "tester", "secret");
					ftp.fPASV();
					assertEquals(FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE, ftp.getFTPClient().getDataConnectionMode());
					ftp.fCD("sub");
					ftp.fBIN(true);
					ftp.fPut("upload.txt", "put.txt");
					// The uploaded file is 13 bytes, 3 + 2 + 7 + 1, so binary mode left its CRLF
					// untouched.
					assertEquals(13, new File(home, "sub/put.txt").length());
					ftp.fList(".");
					assertTrue(ftp.fRename("put.txt", "renamed.txt"));
					ftp.fGet("renamed.txt", "download.txt");
					ftp.fDelete("renamed.txt");
					try
					{
						// Fetching a deleted file must throw and must leave no local file.
						ftp.fGet("renamed.txt", "gone.txt");
						fail("the file was deleted");
					}
					catch (IOException expected)
					{
					}
					assertFalse(new File("gone.txt").exists());
					try
					{
						ftp.fPut("upload.txt", "no/such/dir/put.txt");
						fail("the server refuses the path");
					}
					catch (IOException expected)
					{
					}
					ftp.fLogout();
				}
				catch (IOException e)
				{
					// The lambda cannot throw a checked IOException, so it is wrapped.
					throw new RuntimeException(e);
				}
			});
			assertTrue(out, out.indexOf("230 ") >= 0);
			// Each command prints as "$ " plus the command, followed on the next line by the
			// server's reply code.
			assertTrue(out.indexOf("$ PASV\n227 ") >= 0);
			assertTrue(out.indexOf("$ PWD\n257 \"/sub\"") >= 0);
			assertTrue(out.indexOf("$ TYPE I\n200 ") >= 0);
			assertTrue(out.indexOf(" - put.txt") >= 0);
			assertTrue(out.indexOf("$ RNTO renamed.txt\n250 ") >= 0);
			assertTrue(out.indexOf("$ DELE renamed.txt\n250 ") >= 0);
			assertEquals("ftp\r\npayload\n", new String(Files.readAllBytes(new File("download.txt").toPath())));
			assertFalse(new File(home, "sub/renamed.txt").exists());

			UtilFtp refused = new UtilFtp();
			refused.getFTPClient().setDefaultPort(port);
			try
			{
				refused.fLogin("127.0.0.1", "tester", "wrong");
				fail("a wrong password logs in");
			}
			catch (IOException expected)
			{
				// A refused login surfaces as the 530 reply code in the exception message.
				assertEquals("ReplyCode=530", expected.getMessage());
			}
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	static void writeWav(String file, int seconds) throws Exception
	{
		float rate = 8000f;
		// At 8000 samples a second, each second needs 8000 one-byte samples.
		byte[] b = new byte[(int) rate * seconds];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (50 * Math.sin(2 * Math.PI * 440 * i / rate));
		AudioFormat f = new AudioFormat(rate, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, b.length), AudioFileFormat.Type.WAVE,
			new File(file));
	}

	@Test
	public void utilAudioPlaysFilesAndSaysWords() throws Exception
	{
		// The names contain backslashes exactly as UtilAudio's main uses them, so the files are
		// found under those names.
		writeWav("music\\eagle2.wav", 3);
		writeWav("music\\ringin.wav", 3);
		// Deleting the raw file first means its size afterwards shows that playback happened
		// during this run.
		new File("/tmp/portlet-audio.raw").delete();
		String out = JavaProcess.run("com.bs.utils.UtilAudio");
		assertTrue(out, out.indexOf("getLine()...com.sun.media.sound.DirectAudioDevice") >= 0);
		assertTrue(out.indexOf("sayPhoneWord(Hello)...ok") >= 0);
		// Each word is split into its letters joined by |, one phoneme per letter.
		assertTrue(out.indexOf("lost -> l|o|s|t") >= 0);
		assertTrue(new File("/tmp/portlet-audio.raw").length() > 0);

		new File("/tmp/portlet-audio.raw").delete();
		UtilAudio.playAudioFile("music\\ringin.wav", 300);
		assertTrue(new File("/tmp/portlet-audio.raw").length() > 0);
	}
}
