/*
 * Static helpers for hex and BCD conversion, big-endian packing of integers, bit flags in byte
 * bitmaps, timestamp strings, configuration lookups, and file, TCP and UDP I/O. The hex printers
 * px, px0 and the pi overloads build their digits through appendByteHex, while bcd(byte[]) and
 * toString index the two digit tables directly. int2str and str2int are inverse 4-byte big-endian
 * packings, and getBit and setBit share one 1-based bit numbering. The only mutable shared state
 * is serialNumber, advanced by getSerialNumber. I/O helpers print failures and return null or
 * nothing rather than throwing, except connectTCP and udp_send.
 */
package com.bs.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;

public class Util
{

	/**
	 * Counter behind getSerialNumber; it starts at 0, so the first number handed out is 1.
	 */
	private static int			serialNumber = 0;

	/**
	 * Uppercase digit table used by appendByteHex and bcd(byte[]); HEX_CHARS holds the same digits
	 * for toString.
	 */
	private static String hexDigits = "0123456789ABCDEF";

	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
			'F' };

	/**
	 * Accepts either letter case, so 'c' and 'C' both give 12, and throws on any other character,
	 * unlike hexDigitValue, which returns -1.
	 */
	public static int Chr2Int(char ch)
	{
		if (ch >= '0' && ch <= '9') { return ch - '0'; }
		if (ch >= 'A' && ch <= 'F') { return ch - 'A' + 10; }
		if (ch >= 'a' && ch <= 'f') { return ch - 'a' + 10; }
		throw new IllegalArgumentException("invalid hex digit '" + ch + "'");
	}

	/**
	 * Splits on spa as a regular expression and appends extSpa after every piece, including the
	 * last, so "a,b" with "," and ";" becomes "a;b;".
	 */
	protected String Replace(String srcString, String spa, String extSpa)
	{
		String bfSources[] = srcString.split(spa);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bfSources.length; i++)
		{
			sb.append(bfSources[i]).append(extSpa);
		}
		return sb.toString();
	}

	/**
	 * An odd-length input puts its first digit alone in the first byte, as if a leading 0 were
	 * present: "ABC" allocates (3+1)/2 = 2 bytes and yields {0x0A, 0xBC}.
	 */
	public static byte[] Str2Hex(String s)
	{
		byte[] buff = new byte[(s.length() + 1) / 2];
		int src = 0, dst = 0;
		if (s.length() % 2 == 1)
		{
			buff[dst++] = (byte) Chr2Int(s.charAt(src++));
		}
		while (src < s.length())
		{
			buff[dst++] = (byte) ((Chr2Int(s.charAt(src++)) << 4) | Chr2Int(s.charAt(src++)));
		}
		return buff;
	}

	public static String Trim(String src)
	{
		byte[] b = src.getBytes();
		int iCount = b.length;
		// Only the ASCII space byte is stripped, not tabs or other whitespace as String.trim does.
		// An empty or all-space input leaves iEndCount at -1, below iCount.
		int iEndCount = -1;
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] != (byte) ' ')
			{
				iCount = i;
				break;
			}
		}
		for (int i = b.length - 1; i >= 0; i--)
		{
			if (b[i] != (byte) ' ')
			{
				iEndCount = i;
				break;
			}
		}
		// nothing but spaces
		if (iEndCount < iCount) { return ""; }
		return new String(b, iCount, iEndCount - iCount + 1);
	}

	/**
	 * Keeps the text after the last dot, so "java.util.Map" gives "Map"; a name with no dot is
	 * returned unchanged.
	 */
	public static String TrimClassName(String cn)
	{
		int nPos = cn.lastIndexOf('.');
		if (nPos != -1) { return cn.substring(nPos + 1); }
		return cn;
	}

	private static String appendByteHex(byte b, String separator)
	{
		// A negative byte is shifted into 0..255 before splitting into two digits: -1 becomes 255,
		// giving separator + "FF".
		int bi = b;
		if (bi < 0) bi += 256;
		int hi = bi / 16, lo = bi % 16;
		char hc = hexDigits.charAt(hi), lc = hexDigits.charAt(lo);
		return separator + hc + lc;
	}

	private static int hexDigitValue(char c) // return -1 on error
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		else if (c >= 'A' && c <= 'F')
			return c - 'A' + 0x0A;
		else if (c >= 'a' && c <= 'f')
			return c - 'a' + 0x0a;
		else
			return -1;
	}

	/**
	 * Lengths are compared first so the loop never indexes past b.
	 */
	public static boolean areEqual(byte[] a, byte[] b)
	{
		int length = a.length;
		if (length != b.length) { return false; }
		for (int i = 0; i < length; i++)
			if (a[i] != b[i]) return false;
		return true;
	}

	public static byte[] bcd(String s)
	{
		return bcd(s, 'F');
	}

	/**
	 * An odd-length string is padded on the right with fill before pairing digits: "123" becomes
	 * "123F" and yields {0x12, 0x3F}. The length test counts bytes in the platform default
	 * charset.
	 */
	public static byte[] bcd(String s, char fill)
	{
		if (s.getBytes().length % 2 != 0)
		{
			s += fill;
		}
		int len = s.getBytes().length / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int hi = hexDigitValue(s.charAt(2 * i)) * 16;
			int lo = hexDigitValue(s.charAt(2 * i + 1));
			bytes[i] = (byte) (hi + lo);
		}
		return bytes;
	}

	public static String bcd(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		int ui;
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xff reads the byte as unsigned, so (byte)0xAB gives "AB" rather than a
			// negative index.
			ui = bytes[i] & 0xff;
			char hc = hexDigits.charAt(ui / 16), lc = hexDigits.charAt(ui % 16);
			sb.append(hc).append(lc);
		}
		return sb.toString();
	}

	/**
	 * length counts digits, not bytes, so {0x12, 0x3F} with length 3 gives "123", dropping the pad
	 * digit that bcd(String) added.
	 */
	public static String bcd(byte[] bytes, int length)
	{
		String s = bcd(bytes);
		return s.substring(0, length);
	}

	/**
	 * Resolves the host name first, then opens a connected socket; lookup and connection failures
	 * reach the caller.
	 */
	public static Socket connectTCP(String hostname, int port) throws Exception
	{
		return new Socket(InetAddress.getByName(hostname), port);
	}

	/**
	 * Asks the JVM for a collection and then for pending finalizers to run; synchronized on the
	 * class so concurrent callers take turns.
	 */
	public static synchronized void gc()
	{
		System.gc();
		System.runFinalization();
	}

	/**
	 * Bit 1 is the most significant bit of bytes[0]. For bitno 10, bn = 9 / 8 = 1 and the mask is
	 * 0x80 >>> 1 = 0x40.
	 */
	public static boolean getBit(byte[] bytes, int bitno)
	{ // bitno = 1...
		int bn = (bitno - 1) / 8;
		byte ba = (byte) (0x80 >>> ((bitno - 1) % 8));
		int bi = bytes[bn] & ba;
		if (bi == 0) return false;
		return true;

	}

	public static String getEncoding()
	{
		// Prints the value to standard output as well as returning it.
		String rtnStr = System.getProperty("file.encoding");
		System.out.println("GET ENCODING OK ! " + rtnStr);
		return rtnStr;
	}

	/**
	 * Any failure, whether the key is missing or its text is not an integer, leaves the default in
	 * place.
	 */
	public static int getInteger(ResourceBundle rb, String key, int default_value)
	{
		int v = default_value;
		try
		{
			v = Integer.parseInt(rb.getString(key));
		}
		catch (Exception e)
		{
		}
		return v;
	}

	/**
	 * A missing key gives the default; a present value must be a String holding an integer, or a
	 * cast or parse exception reaches the caller.
	 */
	public static int getMapValue(Map prop, String key, int default_value)
	{
		Object o = prop.get(key);
		if (o == null) { return default_value; }
		return Integer.parseInt((String) o);
	}

	/**
	 * Unlike the other overloads there is no default: a missing key throws ClassCastException, and
	 * a null type skips the type check.
	 */
	public static Object getMapValue(Map prop, String key, Class type)
	{
		Object o = prop.get(key);
		if (o == null) { throw new ClassCastException("getMapValue(" + key + ")=null"); }
		if (type != null && !type.isAssignableFrom(o.getClass())) { throw new ClassCastException("getMapValue(" + key + ")="
				+ o.getClass() + ", required " + type); }
		return o;
	}

	/**
	 * A present value that is not a String throws ClassCastException.
	 */
	public static String getMapValue(Map prop, String key, String default_value)
	{
		Object o = prop.get(key);
		if (o == null) { return default_value; }
		return (String) o;
	}

	public static int getSerialNumber()
	{
		return ++serialNumber;
	}

	/**
	 * A missing key keeps the default; the result is trimmed, and a null default with a missing
	 * key gives null.
	 */
	public static String getString(ResourceBundle rb, String key, String default_value)
	{
		String v = default_value;
		try
		{
			v = rb.getString(key);
		}
		catch (Exception e)
		{
		}
		if (v != null) { return v.trim(); }
		return null;
	}

	/**
	 * Returns a new array data.length + size_increase long with data copied to the front; the
	 * added bytes are zero.
	 */
	protected byte[] increase(byte[] data, int size_increase)
	{
		byte[] buf2 = new byte[data.length + size_increase];
		System.arraycopy(data, 0, buf2, 0, data.length);
		return buf2;
	}

	/**
	 * Big-endian: 0x01020304 written at pos 0 gives {1, 2, 3, 4}. The bounds check runs before any
	 * byte is written.
	 */
	public static void int2buf(int i, byte[] buf4, int pos) throws IOException
	{
		if (buf4.length < pos + 4) throw new IOException("buf4 too small");
		buf4[pos + 0] = (byte) ((i >>> 24) & 0xFF);
		buf4[pos + 1] = (byte) ((i >>> 16) & 0xFF);
		buf4[pos + 2] = (byte) ((i >>> 8) & 0xFF);
		buf4[pos + 3] = (byte) ((i >>> 0) & 0xFF);
	}

	/**
	 * Same big-endian byte order as int2buf, giving a 4-character string.
	 */
	public static String int2str(int i)
	{
		byte[] buf = new byte[4];
		buf[0] = (byte) ((i >>> 24) & 0xFF);
		buf[1] = (byte) ((i >>> 16) & 0xFF);
		buf[2] = (byte) ((i >>> 8) & 0xFF);
		buf[3] = (byte) ((i >>> 0) & 0xFF);
		// Each byte becomes the char of the same value (ISO-8859-1), which str2int reads back.
		return new String(buf, StandardCharsets.ISO_8859_1);
	}

	public static void main(String args[])
	{
		System.out.println(Util.sTime15());
	}

	public static int max(int a, int b)
	{
		if (a > b)
			return a;
		else
			return b;
	}

	public static int min(int a, int b)
	{
		if (a < b)
			return a;
		else
			return b;
	}

	public static String myDateTime(String df)
	{
		// A new SimpleDateFormat is built on each call, so no formatter is shared between threads.
		// An invalid pattern prints a stack trace and returns null.
		String rtnStr = null;
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(df);
			Date date = new Date();
			rtnStr = fmt.format(date);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rtnStr;
	}

	/**
	 * ts is milliseconds since the epoch, as taken by Date(long).
	 */
	public static String myDateTime(String df, long ts)
	{
		String rtnStr = null;
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(df);
			Date date = new Date(ts);
			rtnStr = fmt.format(date);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rtnStr;
	}

	/**
	 * Gives "0x" and two digits, so (byte)-1 gives "0xFF".
	 */
	public static String pi(byte b)
	{
		byte[] buf = new byte[1];
		buf[0] = (byte) (b & 0xff);
		return "0x" + px0(buf);
	}

	/**
	 * Always eight digits with leading zeros: 255 gives "0x000000FF".
	 */
	public static String pi(int i)
	{
		byte[] buf = new byte[4];
		buf[0] = (byte) ((i >>> 24) & 0xFF);
		buf[1] = (byte) ((i >>> 16) & 0xFF);
		buf[2] = (byte) ((i >>> 8) & 0xFF);
		buf[3] = (byte) ((i >>> 0) & 0xFF);
		return "0x" + px0(buf);
	}

	public static String pi(long l)
	{
		byte[] buf = new byte[8];
		buf[0] = (byte) ((l >>> 56) & 0xFF);
		buf[1] = (byte) ((l >>> 48) & 0xFF);
		buf[2] = (byte) ((l >>> 40) & 0xFF);
		buf[3] = (byte) ((l >>> 32) & 0xFF);
		buf[4] = (byte) ((l >>> 24) & 0xFF);
		buf[5] = (byte) ((l >>> 16) & 0xFF);
		buf[6] = (byte) ((l >>> 8) & 0xFF);
		buf[7] = (byte) ((l >>> 0) & 0xFF);
		return "0x" + px0(buf);
	}

	/**
	 * The short is sign-extended by the shift, but only its low 16 bits are kept, so (short)-1
	 * gives "0xFFFF".
	 */
	public static String pi(short s)
	{
		byte[] buf = new byte[2];
		buf[0] = (byte) ((s >>> 8) & 0xFF);
		buf[1] = (byte) ((s >>> 0) & 0xFF);
		return "0x" + px0(buf);
	}

	public static String pn(String s, int n)
	{
		return pn(s, n, ' ');
	}

	/**
	 * Right-pads with c up to n characters; a string already n or longer is returned unchanged, so
	 * "ab" with n = 4 gives "ab  ".
	 */
	public static String pn(String s, int n, char c)
	{
		int l = s.length();
		for (int i = l; i < n; i++)
			s += c;
		return s;
	}

	public static String px(byte[] bytes)
	{
		return px(bytes, bytes.length);
	}

	/**
	 * Each byte is preceded by ":", so {0x01, 0xAB} gives ":01:AB". length may be smaller than the
	 * array to print a prefix.
	 */
	public static String px(byte[] bytes, int length)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++)
		{
			sb.append(appendByteHex(bytes[i], ":"));
		}
		return sb.toString();
	}

	public static String px0(byte[] bytes)
	{
		return px0(bytes, bytes.length);
	}

	/**
	 * Same digits as px with no separator: {0x01, 0xAB} gives "01AB".
	 */
	public static String px0(byte[] bytes, int length)
	{
		String s = "";
		for (int i = 0; i < length; i++)
		{
			s += appendByteHex(bytes[i], "");
		}
		return s;
	}

	/**
	 * Read a file as bytes.
	 */

	public static byte[] readBinary(String filename)
	{
		// The buffer is sized from File.length cast to int; any failure is printed and null is
		// returned instead of this initial array.
		byte[] bytes = { 0x00 };
		try
		{
			File file = new File(filename);
			long len = file.length();
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			bytes = new byte[(int) len];
			try
			{
				in.read(bytes, 0, (int) len);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception : " + filename + "\n" + e.toString());
			return null;
		}
		return bytes;
	}

	/**
	 * Read a Object from file.
	 */

	public static Object readObject(String fileName)
	{
		// Any failure, including a class not found while deserializing, is printed and null is
		// returned.
		Object oRtn = null;
		ObjectInputStream ois = null;

		try
		{
			ois = new ObjectInputStream(new FileInputStream(fileName));
			oRtn = ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				ois.close();
			}
			catch (Exception e)
			{
			}
		}
		return oRtn;
	}

	/**
	 * Read a text file as a String.
	 */
	public static String readText(String filename)
	{
		// Lines are joined without their terminators, so a file holding "a" and "b" on two lines
		// gives "ab". FileReader decodes with the platform default charset.
		String text = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					text += line;
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception : " + filename + "\n" + e.toString());
			return null;
		}
		return text;
	}

	public static String sDate8()
	{
		return myDateTime("yyyyMMdd");
	}

	public static String sDateTime()
	{
		return myDateTime("yyyy-MM-dd HH:mm:ss");
	}

	public static String sGsmTime()
	{
		// Twelve digits from year to second, then the fixed suffix "08+".
		String ts = myDateTime("yyMMddHHmmss");
		ts += "08+";
		return ts;
	}

	public static String sTime()
	{
		// Standard offset is -8 h = -28,800,000 ms; daylight time runs from the first Sunday of
		// April to the last Sunday of October, switching at 02:00.
		SimpleTimeZone pdt = new SimpleTimeZone(-8 * 60 * 60 * 1000, "PST");

		pdt.setStartRule(Calendar.APRIL, 1, Calendar.SUNDAY, 2 * 60 * 60 * 1000);
		pdt.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * 60 * 60 * 1000);

		// Pacific time on the 24-hour clock; the bracketed result ends with a space.
		SimpleDateFormat formatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
		formatter.setTimeZone(pdt);

		return formatter.format(new Date());
	}

	public static String sTime15()
	{
		// Fourteen digits from year to second in the JVM's default time zone.
		return myDateTime("yyyyMMddHHmmss");
	}

	public static String sTime6()
	{
		return myDateTime("HHmmss");
	}

	public static String sTimeMSec()
	{
		// Bracketed like sTime with a trailing space, but in the default zone and with
		// milliseconds.
		return myDateTime("[HH:mm:ss.SSS] ");
	}

	public static void saveFile(String filename, byte[] data)
	{
		FileOutputStream fos = null;
		try
		{
			// Errors are printed by type and not thrown to the caller.
			System.out.println("SAV : " + filename);
			// the bytes as they are, not through a charset
			fos = new FileOutputStream(filename);
			fos.write(data);
			fos.close();
		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println("FileNotFoundException : " + filename);
		}
		catch (IOException ioe)
		{
			System.out.println("IOException : " + filename);
		}
	}

	/**
	 * Uses the same 1-based numbering as getBit; it only sets bits and never clears them.
	 */
	public static void setBit(byte[] bytes, int bitno)
	{ // bitno = 1...
		int bn = (bitno - 1) / 8;
		byte ba = (byte) (0x80 >>> ((bitno - 1) % 8));
		bytes[bn] |= ba;
	}

	public static void setEncoding(String encoding)
	{
		// The property is read back after being set, and that value is what gets printed.
		System.setProperty("file.encoding", encoding);
		encoding = System.getProperty("file.encoding");
		System.out.println("SET ENCODING OK ! " + encoding);
	}

	/**
	 * Writes only the low 16 bits, big-endian: 0x1234 gives {0x12, 0x34}, and higher bits are
	 * dropped.
	 */
	public static void short2buf(int i, byte[] buf2, int pos) throws IOException
	{
		if (buf2.length < pos + 2) throw new IOException("buf2 too small");
		buf2[pos + 0] = (byte) ((i >>> 8) & 0xFF);
		buf2[pos + 1] = (byte) ((i >>> 0) & 0xFF);
	}

	public static void sleepMSec(int mSec)
	{
		try
		{
			// An interruption is swallowed, so the call can return early without signalling it.
			Thread.sleep(mSec);
		}
		catch (Exception e)
		{
		}
	}

	public static void sleepSec(int nSec)
	{
		try
		{
			// The seconds are converted to milliseconds in int arithmetic before sleeping.
			Thread.sleep(nSec * 1000);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Inverse of int2str. A shorter string fills from the high byte, so "A" gives 0x41000000; null
	 * gives 0, and characters past the fourth are ignored.
	 */
	public static int str2int(String s)
	{
		if (s == null) { return 0; }
		int i = 0;
		int _b;
		int l = s.length();
		if (l > 0)
		{
			// Each char is cut to its low 8 bits, read as an unsigned byte.
			_b = (s.charAt(0)) & 0xFF;
			i += _b << 24;
		}
		if (l > 1)
		{
			_b = (s.charAt(1)) & 0xFF;
			i += _b << 16;
		}
		if (l > 2)
		{
			_b = (s.charAt(2)) & 0xFF;
			i += _b << 8;
		}
		if (l > 3)
		{
			_b = (s.charAt(3)) & 0xFF;
			i += _b;
		}
		return i;
	}

	/**
	 * The sign is taken off before splitting, so "-1234" gives b = 12 and a = 34, then "-12.34".
	 * "5" gives "0.05", padding cents below 10 with a zero.
	 */
	public static String strCent2Yuan(String s)
	{
		boolean minus = false;
		int n = Integer.parseInt(s.trim());
		if (n < 0)
		{
			minus = true;
			n = -n;
		}
		int b = n / 100;
		int a = n % 100;
		String rtnStr = null;
		if (a == 0)
		{
			rtnStr = (b + ".00");
		}
		else if (a < 10)
		{
			rtnStr = (b + ".0" + a);
		}
		else if (a < 100)
		{
			rtnStr = (b + "." + a);
		}
		if (minus) return "-" + rtnStr;
		return rtnStr;
	}

	public static String toChinese(String value)
	{
		if (value == null) { return null; }
		try
		{
			// Turns each char back into its ISO-8859-1 byte and decodes those bytes as GBK; any
			// failure returns null.
			return new String(value.getBytes("ISO8859_1"), "GBK");
		}
		catch (Exception exc)
		{
		}
		return null;
	}

	public static String toChinese(String value, String java_encoding)
	{
		if (value == null) { return null; }
		try
		{
			return new String(value.getBytes(java_encoding), "GBK");
		}
		catch (Exception exc)
		{
		}
		return null;
	}

	public static String toDefault(String value)
	{
		if (value == null) { return null; }
		try
		{
			// Same byte recovery as toChinese, but decoded with the platform default charset.
			return new String(value.getBytes("ISO8859_1"));
		}
		catch (Exception exc)
		{
		}
		return null;
	}

	public static String toString(byte[] buf)
	{
		int l = buf.length;
		char[] chars = new char[l * 2];
		for (int i = 0, j = 0; i < l;)
		{
			byte b = buf[i++];
			// b >>> 4 promotes the byte to a sign-extended int, so & 0xf is needed: (byte)0xAB is
			// -85, and masking recovers digit A.
			chars[j++] = HEX_CHARS[b >>> 4 & 0xf];
			chars[j++] = HEX_CHARS[b & 0xf];
		}
		return new String(chars);
	}

	public static void udp_send(String destIP, int destPort, byte[] data) throws Exception
	{
		// Logs before and after; the "ok" line is printed only if the send did not throw.
		System.out.println("Util.udp_send(" + destIP + ":" + destPort + ")...");
		udp_send(InetAddress.getByName(destIP), destPort, data);
		System.out.println("Util.udp_send(" + destIP + ":" + destPort + ")...ok");
	}

	public static void udp_send(InetAddress destAddr, int destPort, byte[] data) throws Exception
	{
		DatagramPacket p = new DatagramPacket(data, data.length, destAddr, destPort);
		// A fresh socket on a system-chosen port per call, closed in finally even when send fails.
		DatagramSocket s = new DatagramSocket();
		try
		{
			s.send(p);
		}
		finally
		{
			s.close();
		}
	}

	public static void writeBinary(String filename, byte[] bytes)
	{
		BufferedOutputStream bos = null;
		try
		{
			// Open and write failures are printed rather than thrown; the stream is closed in
			// finally only if it was opened.
			bos = new BufferedOutputStream(new FileOutputStream(filename));
			try
			{
				bos.write(bytes, 0, bytes.length);
				bos.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bos != null) try
			{
				bos.close();
			}
			catch (Exception e)
			{
			}
		}

	}

	/**
	 * Write a Object to file.
	 */
	public static void writeObject(String fileName, Object oValue)
	{
		ObjectOutputStream oos = null;
		try
		{
			// Serialization failures, such as a value that is not Serializable, are printed and
			// not thrown.
			oos = new ObjectOutputStream(new FileOutputStream(fileName));
			oos.writeObject(oValue);
			oos.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				oos.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
