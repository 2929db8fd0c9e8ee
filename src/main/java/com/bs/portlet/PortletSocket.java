/*
 * Wraps a java.net.Socket with lazily created, cached stream wrappers, blocking send and receive
 * helpers, timeout setters and a last-activity timestamp. Every constructor ends in makeInstance,
 * which sets keep-alive and stamps _time. Each send refreshes the stamp, and checkValid compares
 * its age against a limit. close() closes the cached wrappers and then the socket, and sets _sock
 * to null, after which the null-checking accessors report the socket as closed.
 */
package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Portlet Socket<br>
 * <br>
 */
public class PortletSocket {
	private static final UtilLog LOG =
		new UtilLog("PortletSocket");
	
	/**
	 * Null once close() has run; isClosed, isConnected, getPeerAddr and getPeerName all treat null
	 * as closed.
	 */
	protected Socket _sock = null;
	/**
	 * Milliseconds since the epoch of the last setValid call, read by isTimeout.
	 */
	protected long _time = 0;
	/**
	 * Incremented only after a send has been written and flushed.
	 */
	protected int _sendCount = 0;
	/**
	 * Wrappers are created by their getters on first use, reused afterward, and closed and cleared
	 * by close().
	 */
	private DataInputStream _dataInput = null;
	private DataOutputStream _dataOutput = null;
	private BufferedReader _reader = null;
	private PrintWriter _writer = null;

	protected PortletSocket()
	{
	}

	
	public PortletSocket(String host, int port) throws Exception
	{
		LOG.debug("C: "+host+":"+port+"/...");
		_sock = new Socket(host, port);
		makeInstance(_sock);
	}
	

	/**
	 * PortletSocket<br>
	 * @param host  Host
	 * @param port  Port
	 * @param tmsec Time ms
	 */
	public PortletSocket(String host, int port, int tmsec) throws Exception
	{
		LOG.debug("C: "+host+":"+port+"/t:"+tmsec+"...");
		// Waits at most tmsec milliseconds for the connection; 0 waits without limit under
		// Socket.connect.
		InetSocketAddress inet = new InetSocketAddress(host, port);
		_sock = new Socket();
		_sock.connect(inet, tmsec);
		makeInstance(_sock);
	}
	

	/**
	 * PortletSocket<br>
	 */
	public PortletSocket(Socket sock) throws IOException {
		makeInstance(sock);
	}
	

	
	public boolean checkValid(int tmsec)
		throws SocketException
	{
		// Example: connected, open and last active 200000 ms ago with tmsec 300000 gives true.
		boolean ret = isConnected()
					&& !isClosed()
					&& !isTimeout(tmsec);
		return ret;
	}

	
	/**
	 * 切断する<br>
	 * @param none
	 * @return void
	 */
	public void close() {
		// Makes a second close() a no-op.
		if (_sock == null) return;
		LOG.debug("* "+toString()+"...closed");

		try {

			// Each wrapper field is cleared even if its close throws, but the IOException then
			// jumps to the warning and skips the remaining closes; _sock is nulled in every case.
			try {
				if (_dataInput != null) _dataInput.close();
			} finally { _dataInput = null; }

			try {
				if (_dataOutput != null) _dataOutput.close();
			} finally { _dataOutput = null; }

			try {
				if (_reader != null) _reader.close();
			} finally { _reader = null; }

			try {
				if (_writer != null) _writer.close();
			} finally { _writer = null; }

			_sock.close();

		} catch (IOException ioe) {
			LOG.warn("close(): "+ioe.toString());
		} finally {
			_sock = null;
		}
	}


	protected void finalize()
	{
		if (_sock == null) return;
		
		try {
			close();
		} catch(Exception ex) {
			LOG.err("finalize.1(): "+ex.toString());
		}
		
		try {
			super.finalize();
		} catch(Throwable th) {
			LOG.err("finalize.2(): "+th.toString());
		}
	}
	


	/**
	 * DataInputStreamを取得する
	 * @param none
	 */
	public DataInputStream getDataInputStream() throws IOException {
		// Data and reader wrappers buffer independently, so bytes already buffered by one are not
		// seen by the other.
		if (_dataInput != null)
			return _dataInput;

		_dataInput = new DataInputStream(new BufferedInputStream(_sock.getInputStream()));
		return _dataInput;
	}


	/**
	 * DataOutputStreamを取得する
	 */
	public DataOutputStream getDataOutputStream() throws IOException {
		if (_dataOutput != null)
			return _dataOutput;

		_dataOutput = new DataOutputStream(new BufferedOutputStream(_sock.getOutputStream()));
		return _dataOutput;
	}


	/**
	 * InputStreamを取得する
	 * @param none
	 * @return InputStream
	 */
	public InputStream getInputStream() throws IOException {
		return _sock.getInputStream();
	}

	
	public static String getLocalAddr()
	{
		String ret = null;
		try {
			// Returns null when the local host cannot be resolved.
			ret = InetAddress.getLocalHost().getHostAddress();
		} catch(Exception ex)
		{
		}
		return ret;
	}


	public static String getLocalHost()
	{
		String ret = null;
		try {
			// InetAddress.toString gives the "hostname/address" form.
			ret = InetAddress.getLocalHost().toString();
		} catch(Exception ex)
		{
		}
		return ret;
	}
	
	
	
	/**
	 * OutputStreamを取得する
	 * @param none
	 * @return OutputStream
	 */
	public OutputStream getOutputStream() throws IOException {
		return _sock.getOutputStream();
	}

	

	public String getPeerAddr()
	{
		if (_sock == null) return null;
		InetAddress inet = _sock.getInetAddress();
		if (inet == null) return null;
		return inet.getHostAddress();
	}

	
	public String getPeerName()
	{
		if (_sock == null) return null;
		InetAddress inet = _sock.getInetAddress();
		if (inet == null) return null;
		return inet.getHostName();
	}
	
	

	/**
	 * BufferedReaderを取得する
	 * @param none
	 * @return BufferedReader
	 */
	public BufferedReader getReader() throws IOException {
		if (_reader != null) return _reader;
		// Decodes with the platform default charset.
		_reader = new BufferedReader(new InputStreamReader(_sock.getInputStream()));
		return _reader;
	}


	public int getSendCount()
	{
		return _sendCount;
	}
	
	
	public Socket getSocket()
	{
		return _sock;
	}

	
	/**
	 * PrintWriterを取得する
	 * @param none
	 * @return PrintWriter
	 */
	public PrintWriter getWriter() throws IOException {
		if (_writer != null) return _writer;
		// Autoflush only applies to println, printf and format, so callers that use print must
		// flush themselves, as PortletSSLSocket.main does.
		_writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(_sock.getOutputStream())), true);
		return _writer;
	}


	/**
	 * @param none
	 * @return boolean コネクションがクローズされている場合true, されていない場合false
	 */
	public boolean isClosed() {
		if (_sock == null) return true;
		return _sock.isClosed();
	}


	public boolean isConnected()
	{
		if (_sock == null) return false;
		return _sock.isConnected();
	}
	
	
	/**
	 * isTimeout<br>
	 * @param tmsec  millisec/ex: 300000(5min)
	 */
	protected boolean isTimeout(int tmsec) throws SocketException
	{
		if (_sock == null) return false;
		// Example: tmsec 300000 and 301500 ms idle gives 301500 > 301024, so true. With tmsec 0 it
		// uses SO_TIMEOUT, and if that is also 0, anything idle for more than 1024 ms counts as
		// timed out.
		long past = System.currentTimeMillis() - _time;
		if (tmsec == 0) tmsec = _sock.getSoTimeout();
		if (past <= tmsec + 1024) return false;
		return true;
	}
	
	
	protected void makeInstance(Socket sock) throws IOException
	{
		_sock = sock;
		setKeepAlive(true);
		// The streams are fetched only so that a closed or unconnected socket throws during
		// construction.
		getInputStream();
		getOutputStream();
		setValid();
	}
	
	

	/**
	 * 受信する
	 */
	public byte[] recv(int length) throws IOException
	{
		byte[] buff = new byte[length];
		// The shown recv(byte[], int) returns length whenever it returns, so this gives the full
		// buffer or propagates the exception.
		int recvLength = recv(buff, length);
		if (recvLength == length) return buff;
		return null;
	}


	/**
	 * 受信する
	 */
	public int recv(byte[] buff, int length) throws IOException
	{
		DataInputStream din = getDataInputStream();
		// Blocks until length bytes arrive; an earlier end of stream throws EOFException, and an
		// expired SO_TIMEOUT throws SocketTimeoutException.
		din.readFully(buff, 0, length);
		return length;
	}



	/**
	 * 送信する
	 */
	public void send(byte[] buff) throws IOException
	{
		send(buff, 0, buff.length);
	}


	/**
	 * 送信する
	 */
	public void send(byte[] buff, int length) throws IOException
	{
		send(buff, 0, length);	
	}


	/**
	 * 送信する
	 */
	public void send(byte[] buff, int offset, int length) throws IOException
	{
		// The stamp is refreshed before writing, so even a failed write counts as activity.
		setValid();
		// Locking on the socket keeps concurrent senders from interleaving their bytes.
		synchronized(_sock)
		{
			OutputStream out = getDataOutputStream();
			out.write(buff, offset, length);
			out.flush();
			_sendCount++;
		}
	}
	


	
	/**
	 * KeepAliveをセットする<br>
	 * @param on
	 */
	public boolean setKeepAlive(boolean on) {
		try {
			_sock.setKeepAlive(on);
			return true;
		} catch (SocketException ex) {
			LOG.warn("setKeepAlive() FAIL "+ex);
			return false;
		}
	}
	


	/**
	 * タイムアウトをセットする<br>
	 * @param sec
	 */
	public boolean setTimeout(int sec) {
		// Seconds are converted to milliseconds; values above 2147483 overflow int.
		return setTimeout(_sock, sec*1000);
	}

	
	/**
	 * タイムアウトをセットする<br>
	 * 0は無限を示す<br>
	 * @param msec
	 */
	public static boolean setTimeout(Socket sock, int msec)
	{
		try {
			sock.setSoTimeout(msec);
			return true;
		} catch (SocketException ex) {
			LOG.warn("setTimeout() FAIL "+ex);
			return false;
		}
	}
	


	/**
	 * ミリ秒単位でタイムアウトをセットする<br>
	 * 0は無限を示す<br>
	 * @param millisec
	 */
	public boolean setTimeoutMSec(int millisec) {
		return setTimeout(_sock, millisec);
	}

	
	/**
	 * タイムアウトをセットする<br>
	 * @param sec
	 */
	public boolean setTimeoutSec(int sec) {
		return setTimeout(_sock, sec*1000);
	}
	

	/**
	 * makeValid<br>
	 */
	public void setValid()
	{
		_time = System.currentTimeMillis();
	}
	
	

	public String toString()
	{
		if (_sock == null)
			return "PS"+"["+_sock+"]";
		
		StringBuffer buf = new StringBuffer();
		buf.append("PS").append("[").append(getPeerAddr());
		buf.append(":").append(_sock.getPort());
		buf.append("/L:").append(_sock.getLocalPort());
		buf.append("]");
		
		return buf.toString();
	}

}
