/*
 * Reads and writes HTTP messages as text lines over sockets and streams. readHead collects header
 * lines into a String array that ends at the first blank line, and the getStr/getInt lookups scan
 * that array by key prefix. A body is read either to end of stream or for an exact Content-Length
 * taken from those headers, so a socket's head must be read before its body. The writers send
 * header lines and then the body bytes, and sendHttp writes its own Content-Length line.
 */
package com.bs.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class HttpSocket {

  private static UtilLog log = new UtilLog("HttpSocket");

  /**
   * Uses the platform line separator rather than a literal "\r\n"; sendHead ends lines with it,
   * but sendHttp does not.
   */
  public static final String CRLF = System.getProperty("line.separator");
  
  public static final String CONTENT_LENGTH = "Content-Length";

  public static final String CONTENT_TYPE = "Content-Type";
  
  
  /**
   * Returns -1 when the header is absent or empty; a non-numeric value makes parseInt throw
   * NumberFormatException.
   */
  public static int getInt(String[] ss, String key) {
    String s = getStr(ss, key);
    if (s == null || s.length() == 0) return -1;
    return Integer.parseInt(s);
    }
  
  public static int getIntLower(String[] ss, String key) {
    String s = getStrLower(ss, key);
    log.debug("getIntLower() = " + s);
    if (s == null || s.length() == 0) return -1;
    return Integer.parseInt(s);
    }


  /**
   * Matches a line that starts with key and skips one extra character for the colon. For
   * "Content-Length: 42", substring(15) gives " 42", which trims to "42". The scan stops at the
   * blank line that ends the head.
   */
  public static String getStr(String[] ss, String key) {
    String s = null;
    for (int i=0; i<ss.length; i++) {
      if (ss[i].equals("")) break;
      if (ss[i].equals("\r\n")) break;
      if (ss[i].indexOf(key) == 0) {
	s = ss[i].substring(key.length()+1).trim();
	break;
	}
      }
    return s;
    }
    
  
  public static String getStrLower(String[] ss, String key) {
    String s = null;
    for (int i=0; i<ss.length; i++) {
      if (ss[i].equals("")) break;
      if (ss[i].equals("\r\n")) break;
      // Lowercasing both sides makes the match case-insensitive, while the returned value keeps
      // its original case.
      key = key.toLowerCase();
      if (ss[i].toLowerCase().indexOf(key) == 0) {
	s = ss[i].substring(key.length()+1).trim();
	break;
	}
      }
    return s;
    }
    
  
  // Reads the stream until EOF, collecting 1024-byte chunks.
  public static byte[] readBody(DataInputStream din) throws IOException {
    Vector v = new Vector();
    int len, size = 0;
    while(true) {
      // Each chunk records its own length because read may fill fewer than 1024 bytes.
      class BData {
        public byte[] data;
        public int size = 0;
        public BData(int size) {
          data = new byte[size];
          }
        }
      BData d = new BData(1024);
      len = din.read(d.data, 0, d.data.length);
      log.debug("readBody()..."+ len);
      if (len != -1) {
	d.size = len;
	v.add(d);
	size += len;
	continue;
	}
      // Reached only after read returns -1, so the stream is closed and size holds the exact
      // total.
      byte[] data = new byte[size];
      int pos = 0;
      for(Enumeration e = v.elements(); e.hasMoreElements();) {
        BData d2 = (BData)e.nextElement();
	System.arraycopy(d2.data, 0, data, pos, d2.size);
	pos += d2.size;
	}
      return data;
      }
    }
  

  public static byte[] readBody(DataInputStream din, int contlen) throws IOException {
    if (contlen < 0) throw new IOException("readBody: invalid content length " + contlen);
    // Caps the initial capacity so a large declared length does not allocate up front; a contlen
    // of 0 returns an empty array.
    ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(contlen, 1024));
    byte[] buf = new byte[1024];
    int remaining = contlen;
    while (remaining > 0) {
      // Loops because read may return fewer bytes than asked; a stream that ends early throws
      // instead of returning a short body.
      int n = din.read(buf, 0, Math.min(buf.length, remaining));
      if (n == -1) throw new EOFException("readBody: unexpected end of stream");
      bout.write(buf, 0, n);
      remaining -= n;
      }
    return bout.toByteArray();
    }    


  public static byte[] readBody(Socket soc, int contlen) throws IOException {
    DataInputStream din = new DataInputStream(new BufferedInputStream(soc.getInputStream()));
    return readBody(din, contlen);
    }
  

  public static String[] readHead(DataInputStream din) throws IOException {
    // Allows at most 32 lines, counting the blank line, which is stored as "" and serves as the
    // terminator; unused slots stay null.
    String[] ss = new String[32];
    int i = 0;
    String s;
    while(true) {
      s = din.readLine();
      if (s == null) throw new EOFException("readHead.readLine()=NULL");
      if (i >= ss.length) throw new IOException("readHead: too many header lines");
      ss[i++] = s;
      if (s.equals("")) break;
      }
    return ss;
    }


  public static String[] readHead(Socket soc) throws IOException {
    // Unbuffered, so the body bytes after the blank line stay in the socket's stream.
    DataInputStream din = new DataInputStream(soc.getInputStream());
    return readHead(din);
    }

  
  public static void sendBody(Socket soc, byte[] data, int contlen) throws IOException {
    OutputStream out = soc.getOutputStream();
    out.write(data, 0, contlen);
    }

  
  public static void sendHead(Socket soc, String code) throws IOException {
    StringBuffer sb = new StringBuffer();
    // The second separator makes an empty header block after the status line.
    sb.append(code).append(CRLF).append(CRLF);
    String s = sb.toString();
    sendBody(soc, s.getBytes(), s.length());
    }
  
  
  public static void sendHead(Socket soc, String[] head) throws IOException {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<head.length; i++) {
      sb.append(head[i]).append(CRLF);
      // Breaks only after appending, so the blank terminator line is sent too.
      if (head[i].length() == 0) break;
      }
    String s = sb.toString();
    sendBody(soc, s.getBytes(), s.length());
    }
  
  
  public static void sendHttp(DataOutputStream dout, String[] head, byte[] data) throws IOException {
    // head[0] is the first line, and the computed Content-Length always comes second.
    dout.writeBytes(head[0] +"\r\n");
    if (data != null) dout.writeBytes(CONTENT_LENGTH +": "+ data.length +"\r\n");
    else dout.writeBytes(CONTENT_LENGTH +": 0\r\n");
    for (int i=1; i<head.length; i++) {
      if (head[i] == null) break;
      dout.writeBytes(head[i] +"\r\n");
      if (head[i].length() == 0) break;
      }
    if (data != null) {
      // Flushing pushes the header bytes out before the body is written.
      dout.flush();
      dout.write(data, 0, data.length);
      }
    dout.flush();
    }
  
  
  public static void showHead(String[] ss, String txt) {
    System.out.println("===== "+ txt +" =====");
    for (int i=0; i<ss.length; i++) {
      // Stops at either a null slot or the blank line, matching the array layout that readHead
      // produces.
      if (ss[i] == null) break;
      System.out.println("- "+ ss[i]);
      if (ss[i].length() == 0) break;
      }

    }

  
  }
