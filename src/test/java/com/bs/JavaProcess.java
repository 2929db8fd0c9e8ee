package com.bs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A program of the project started as a user starts it: a new JVM in the working directory with
 * the same class path, its output collected.
 */
public class JavaProcess
{
	private final Process process;
	private final StringBuffer output = new StringBuffer();
	private final Thread reader;

	public JavaProcess(String[] jvmOptions, String mainClass, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(jvmOptions));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final InputStream in = process.getInputStream();
		reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			int n;
			try
			{
				while ((n = in.read(buf)) > 0)
					output.append(new String(buf, 0, n));
			}
			catch (IOException e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public JavaProcess(String mainClass, String... args) throws IOException
	{
		this(new String[0], mainClass, args);
	}

	/** Waits until the output holds text; false when the time runs out first. */
	public boolean waitFor(String text, int seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (output.indexOf(text) < 0)
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	/** Waits for the program to end by itself; false when it is still running. */
	public boolean waitExit(int seconds) throws InterruptedException
	{
		return process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	public String output()
	{
		return output.toString();
	}

	/** Stops the program as a user's kill does, and waits for it to end. */
	public String stop() throws InterruptedException
	{
		process.toHandle().destroy();
		process.waitFor();
		reader.join(5000);
		return output();
	}

	/** Runs a program to its end and gives its output. */
	public static String run(String mainClass) throws Exception
	{
		JavaProcess p = new JavaProcess(mainClass);
		if (!p.waitExit(60))
			throw new IOException(mainClass + " did not end: " + p.stop());
		return p.output();
	}

	/** What r prints on standard output. */
	public static String captureOut(Runnable r)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut(old);
		}
		return buf.toString();
	}

	/** Sends a line on s, reads the one line answered and closes s. */
	public static String ask(Socket s, String line) throws IOException
	{
		new PrintWriter(s.getOutputStream(), true).println(line);
		String answer = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		s.close();
		return answer;
	}

	public static int freePort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Runs a command (keytool, openssl) in the working directory and waits for it. */
	public static void exec(String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IOException("failed: " + Arrays.toString(cmd));
	}

	/** A JKS key store holding a new key pair for CN=name under alias. */
	public static void makeKeyStore(String file, String alias, String name) throws Exception
	{
		new File(file).delete();
		exec("keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
			"-validity", "30", "-keystore", file, "-storepass", "changeit", "-keypass", "changeit", "-storetype", "JKS");
	}

	public static void write(String fileName, String text) throws IOException
	{
		FileWriter w = new FileWriter(new File(fileName));
		w.write(text);
		w.close();
	}
}
