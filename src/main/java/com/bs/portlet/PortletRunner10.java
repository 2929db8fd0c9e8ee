/*
 * Starts a multi-threaded server from a properties bundle. MultiThreadRunner loads settings
 * through OnConf, then builds TCP/SSL listeners, UDP listeners, outbound linklets and a one-second
 * ticklet scheduler. OnInit then publishes the parameters, the init hook and the SMS sender into
 * the shared PortletContext, and only after that are the threads started. The nested thread
 * classes read shared state straight from static fields (params, threads, log, taskQueue), so log
 * and threads must be set before OnConf runs. A JVM shutdown hook registered in main calls OnExit.
 */
package com.bs.portlet;

import com.bs.run.TickletUpdate;
import com.bs.utils.SendSMInf;
import com.bs.utils.Util;
import com.bs.utils.UtilFile;
import com.bs.utils.UtilLog;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Serves as both the runner and an init hook; main creates the single instance and keeps it in the
 * static runner field.
 */
public class PortletRunner10 implements PortletRunnerInf, InitInf {
		private static final String LINE_SEPARATOR = System.getProperty("line.separator");

		/**
		 * Shared context singleton that OnInit fills before any listener thread starts, so
		 * handlers can look up params, hook, sender and runner through it.
		 */
		private static PortletContext context = PortletContext.getInstance();

		/**
		 * Thread pool obtained in MultiThreadRunner before OnConf, because setThreadRange writes
		 * its bounds; ServiceListener hands each socklet to it.
		 */
		private static PortletThreads threads = null;

		/**
		 * Created once by OnConf and later reused, so every field update lands on the same object;
		 * listeners read Timeout and useCCL from it at run time.
		 */
		private static PortletParams params = null;

		/**
		 * Optional hook named by runner.OnInit; stays null when none is configured or its class
		 * cannot be loaded.
		 */
		private static InitInf initHook = null;

		private static SendSMInf smsSender = null;

		private static UtilLog log = null;

		/**
		 * Created at class load but only started at the top of MultiThreadRunner, before any
		 * DatagramListener can put a datalet on it.
		 */
		private static TaskQueue taskQueue = new TaskQueue("TaskQueue", true);

		/**
		 * Per-instance buffer that the init helpers and the TickletScheduler constructor append
		 * to; it must exist before those run, and it is printed only after every thread has
		 * started.
		 */
		private StringBuffer banner = null;

		private static PortletRunnerInf runner = null;

		/**
		 * Reads the given properties bundle, starts all configured services, datagram listeners,
		 * linklets and ticklets, and prints the startup banner.
		 * @param propertiesFileName : base name of the properties bundle
		 */
		public void MultiThreadRunner(String propertiesFileName) throws Exception {
				String portletRunnerName = Util.TrimClassName(getClass().getName());
				log = new UtilLog(portletRunnerName);
				threads = PortletThreads.getInstance();

				log.debug("-----------------------");
				log.info("START:" + Util.sDateTime());
				log.debug("-----------------------");

				taskQueue.start();

				UtilFile.isModified(propertiesFileName + ".properties");
				UtilFile.isModified(Logger4.getCfg());
				System.setProperty("runner.properties", propertiesFileName);
				// ResourceBundle resolves the base name on the classpath, e.g. "portlet" finds
				// portlet.properties.
				ResourceBundle properties = ResourceBundle.getBundle(propertiesFileName);
				// Runs before the component loops so that params exists and the thread pool is
				// sized before any listener is built.
				OnConf(properties);

				banner = new StringBuffer();

				banner.append("================= PortletRunner ======================================").append(
						LINE_SEPARATOR);

				banner.append(Util.pn("CopyRight", 16)).append(": Acme Co. Ltd.   CopyLeft(1997-2003)").append(
						LINE_SEPARATOR);
				banner.append(Util.pn(portletRunnerName, 16)).append(": v9.10.0206, dev@mail.example ").append(
						LINE_SEPARATOR);
				banner.append(Util.pn("PortletContext", 16)).append(": v1.7.0415,  dev@mail.example ").append(
						LINE_SEPARATOR);
				banner.append(Util.pn("PortletThreads", 16)).append(": v1.3.0312,  dev@mail.example ").append(
						LINE_SEPARATOR);

				// With the default "0" the array is empty and no TCP service is created. Each
				// index points to a section whose keys hold the details, e.g. service.0=web reads
				// web.name, web.port and optional web.type (default "tcp"). A missing key makes
				// getString throw MissingResourceException, and a non-numeric port throws
				// NumberFormatException; either one aborts startup.
				int serviceSize = Integer.parseInt(Util.getString(properties, "service.n", "0"));
				ServiceListener[] pnode = new ServiceListener[serviceSize];
				for (int i = 0; i < serviceSize; i++) {
						String nodeProperties = properties.getString("service." + i);
						String nodePackage = properties.getString(nodeProperties + ".name");
						String port = properties.getString(nodeProperties + ".port");
						int portno = Integer.parseInt(port);
						String secure = Util.getString(properties, nodeProperties + ".type", "tcp");

						// Creates one throwaway instance to check that the class loads and to
						// write its banner line; a failure here stops startup before the socket is
						// opened.
						initSocklet(nodePackage, portno, secure);

						// The socket is obtained now, but no connection is accepted until the
						// thread is started after OnInit.
						ServerSocket ssock = PortletSSL.listenSSL(portno, secure);

						pnode[i] = new ServiceListener(this, nodePackage, ssock);
						pnode[i].setName("Portlet-" + i);
				}

				// Same layout as the services under the "datagram." prefix, with the type
				// defaulting to "udp".
				int datagramSize = Integer.parseInt(Util.getString(properties, "datagram.n", "0"));
				DatagramListener[] lnode = new DatagramListener[datagramSize];
				for (int i = 0; i < datagramSize; i++) {
						String nodeProperties = properties.getString("datagram." + i);
						String nodePackage = properties.getString(nodeProperties + ".name");
						String port = properties.getString(nodeProperties + ".port");
						int portno = Integer.parseInt(port);
						String secure = Util.getString(properties, nodeProperties + ".type", "udp");

						initDatalet(nodePackage, portno, secure);

						DatagramSocket usock = PortletSSL.listenUDP(portno, secure);

						lnode[i] = new DatagramListener(this, nodePackage, usock);
						lnode[i].setName("Datalet-" + i);
				}

				// Unlike socklets, the linklet instance created here is the one its starter thread
				// later runs; its host and port come from the section's .host and .port keys.
				int linkingSize = Integer.parseInt(Util.getString(properties, "linking.n", "0"));
				LinkletStarter[] linknode = new LinkletStarter[linkingSize];
				for (int i = 0; i < linkingSize; i++) {
						String nodeProperties = properties.getString("linking." + i);
						String className = properties.getString(nodeProperties + ".name");
						String host = properties.getString(nodeProperties + ".host");
						int port = Integer.parseInt(properties.getString(nodeProperties + ".port"));

						Linklet linklet = initLinklet(className, host, port);

						linknode[i] = new LinkletStarter(this, linklet);
						linknode[i].setName("Linklet-" + i);

				}

				// Only names and intervals are collected here; the TickletScheduler constructor
				// creates the instances.
				int tickingSize = Integer.parseInt(Util.getString(properties, "ticking.n", "0"));
				String[] tickletClass = new String[tickingSize];
				int[] tickletTime = new int[tickingSize];
				for (int i = 0; i < tickingSize; i++) {
						String nodeProperties = properties.getString("ticking." + i);
						tickletClass[i] = properties.getString(nodeProperties + ".name");
						tickletTime[i] = Integer.parseInt(properties.getString(nodeProperties + ".interval"));
				}

				// The empty default means no hook; a hook whose class fails to load is only
				// logged, and startup goes on without it.
				String initName = Util.getString(properties, "runner.OnInit", "");
				if (initName != null) {
						initName = initName.trim();
				}
				if (initName.length() > 0) {
						try {
								initHook = (InitInf) PortletClass.forName(initName).newInstance();
								// The hook gets its OnConf call here because the earlier OnConf
								// ran while initHook was still null.
								initHook.OnConf(properties);
						}
						catch (Exception e) {
								log.warn(e.toString());
						}
				}

				// A default class is used when runner.SMS is absent. Any exception is logged and
				// startup continues, so if a later setter throws, smsSender can remain set but
				// only partly configured.
				String smsClassName = Util.getString(properties, "runner.SMS", "com.bs.mpsp.common.SendSM272");
				if (smsClassName != null) {
						smsClassName = smsClassName.trim();
				}
				if (smsClassName.length() > 0) {
						try {
								smsSender = (SendSMInf) PortletClass.forName(smsClassName).newInstance();
								log.debug(smsClassName);
								String localHost = PortletSocket.getLocalHost();
								log.debug("SMS.e0 = " + localHost);
								smsSender.setSender(localHost);

								String smsTo = Util.getString(properties, "runner.SMS.TO", "10000000000");
								log.debug("SMS.to = " + smsTo);
								smsSender.setReceiver(smsTo);

								String smsIP = Util.getString(properties, "runner.SMS.IP", "10.10.1.51");
								log.debug("SMS.ip = " + smsIP);
								smsSender.setServer(smsIP);
						}
						catch (Exception e) {
								log.warn(e.toString());
						}
				}

				// Constructing the scheduler instantiates every ticklet; a class that fails to
				// load throws out of MultiThreadRunner before any thread is started.
				TickletScheduler tickletRunner = new TickletScheduler(this, tickletClass, tickletTime);
				tickletRunner.setName("Ticklet");

				// Publishes the shared objects to the context before any thread starts, so no
				// handler can run against an empty context.
				OnInit();

				tickletRunner.start();

				for (int i = 0; i < pnode.length; i++) {
						pnode[i].start();
				}

				for (int i = 0; i < lnode.length; i++) {
						lnode[i].start();
				}

				for (int i = 0; i < linknode.length; i++) {
						linknode[i].start();
				}

				banner.append("======================================================================").append(
						LINE_SEPARATOR);
				System.out.print(banner.toString());
				// Pauses one second after printing; each LinkletStarter also waits one second
				// before running its linklet.
				Util.sleepSec(1);

				log.info("Startup()......OK");
		}

		/**
		 * Loads runner parameters from the bundle and publishes settings as system properties.
		 * @param properties : configuration bundle
		 */
		public void OnConf(ResourceBundle properties) {
				// On a repeated call the existing params object is updated in place instead of
				// being replaced.
				if (params == null) {
						params = new PortletParams();
				}
				// The default 66 seconds becomes a 66000 ms read timeout on every accepted socket
				// in ServiceListener.
				params.Timeout = Util.getInteger(properties, "runner.Timeout", 66);
				params.minThread = Util.getInteger(properties, "runner.minThread", 5);
				params.maxThread = Util.getInteger(properties, "runner.maxThread", 20);
				params.maxCount = Util.getInteger(properties, "runner.maxCount", 10000);
				// A value of 1 makes createInstance load through PortletClass; any other value
				// uses Class.forName, and only 0 turns off ticklet reloading in refreshTicklet.
				params.useCCL = Util.getInteger(properties, "runner.useCCL", 1);
				params.update = "Runner.OnConf()";
				// Depends on the static threads field, which MultiThreadRunner assigns before it
				// calls OnConf.
				setThreadRange(params.minThread, params.maxThread);
				String charset = Util.getString(properties, "runner.charset", "ISO8859_1");
				// System.setProperty returns the previous value, which is logged as "old => new".
				String oldCharset = System.setProperty("file.encoding", charset);
				log.debug(oldCharset + " => " + charset);
				System.setProperty("keystore.key.pass", Util.getString(properties, "keystore.key.pass", "ssl_key"));
				String keyStore = Util.getString(properties, "keystore.key", "ssl_key.jks");
				System.setProperty("keystore.key", keyStore);
				log.debug("keystore.key = " + keyStore);
				System.setProperty("keystore.ctl.pass", Util.getString(properties, "keystore.ctl.pass", "ssl_ctl"));
				String trustStore = Util.getString(properties, "keystore.ctl", "ssl_ctl.jks");
				System.setProperty("keystore.ctl", trustStore);
				log.debug("keystore.ctl = " + trustStore);
				// No default here, so rmi.name.url is set only when configured; rmi.name.file
				// falls back to "names.ini".
				String rmiName = Util.getString(properties, "rmi.name.url", null);
				log.info("rmi.name.url  = " + rmiName);
				if (rmiName != null) {
						System.setProperty("rmi.name.url", rmiName);
				}
				rmiName = Util.getString(properties, "rmi.name.file", "names.ini");
				log.info("rmi.name.file = " + rmiName);
				if (rmiName != null) {
						System.setProperty("rmi.name.file", rmiName);
				}
				TickletUpdate.doUpdateProperties(rmiName, "rmi.name.file");
				String tickletProperties = "ticking.n";
				String tickletCount = Util.getString(properties, tickletProperties, "0");
				System.setProperty(tickletProperties, tickletCount);
				int iTicklets = Integer.parseInt(tickletCount);
				// each ticklet's interval is stored as a system property keyed by its class name
				for (int index = 0; index < iTicklets; index++) {
						// Missing keys fall back to placeholder defaults instead of throwing. For
						// example, ticking.0=clock, clock.name=a.b.Clock, clock.interval=30 sets
						// system property "a.b.Clock" to "30", which refreshTicklet later reads
						// back by class name.
						tickletProperties = Util.getString(properties, "ticking." + index, "TickletName");
						String tickletClassName = Util.getString(properties, tickletProperties + ".name",
								"TickletClassName");
						String tickletInterval = Util.getString(properties, tickletProperties + ".interval", "60");
						System.setProperty(tickletClassName, tickletInterval);
				}
				// On the first call from MultiThreadRunner initHook is still null, so only later
				// calls forward to the hook from here.
				if (initHook != null) {
						initHook.OnConf(properties);
				}

				StringBuffer paramsSb = new StringBuffer();
				paramsSb.append("================= PortletRunner.OnConf() =============================")
						.append(LINE_SEPARATOR);
				paramsSb.append(Util.pn("JVM Version", 16)).append(": ").append(System.getProperty("java.vm.name"))
						.append(", v").append(System.getProperty("java.vm.version")).append(LINE_SEPARATOR);
				paramsSb.append(Util.pn("JVM Memory", 16)).append(": ").append(getMemoryInfo()).append(LINE_SEPARATOR);
				paramsSb.append(Util.pn("PortletParams", 16)).append(": MT=[").append(params.minThread).append("..")
						.append(params.maxThread).append("]*").append(params.maxCount).append(", Timeout=").append(
								params.Timeout).append("s, CCL=").append(params.useCCL).append(", ").append(
								params.update).append(LINE_SEPARATOR);
				paramsSb.append("======================================================================").append(
						LINE_SEPARATOR);

				// Printed at once, ahead of the startup banner, which appears only after the
				// threads start.
				System.out.print(paramsSb.toString());

				log.debug("OnConf()...OK");
		}

		/**
		 * Reached from the shutdown hook and from finalize; the hook's OnExit runs before the
		 * memory figures are logged.
		 */
		public void OnExit() {
				if (initHook != null) {
						initHook.OnExit();
				}

				Runtime rt = Runtime.getRuntime();
				log.debug("Free:" + rt.freeMemory() + ", Total:" + rt.totalMemory());

				log.debug("OnExit()...OK");
		}

		/**
		 * Registers this runner and the shared objects with the context, then lets the hook
		 * initialise against them.
		 */
		public void OnInit() {
				context.useParams(params);
				context.useMyInit(initHook);
				context.useSender(smsSender);
				context.useRunner(this);

				if (initHook != null) {
						initHook.OnInit();
				}

				log.debug("OnInit()...OK");
		}

		// --------------------------------------------------------

		private void addShutdownHook() {
				// Registered from main before startup, so OnExit runs at JVM shutdown even when
				// MultiThreadRunner throws.
				Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
		}

		private static void setThreadRange(int minThread, int maxThread) {
				threads.setMinThread(minThread);
				threads.setMaxThread(maxThread);
		}

		/**
		 * Creates an instance of the named class, through PortletClass when useCCL is 1.
		 * @param packageName : class name
		 * @return Object
		 */
		private Object createInstance(String packageName) throws Exception {
				// For example, useCCL 0 or 2 goes through Class.forName; both paths need a public
				// no-argument constructor.
				if (params.useCCL == 1) {
						return PortletClass.forName(packageName).newInstance();
				}

				return Class.forName(packageName).newInstance();
		}

		/**
		 * Checks that the datalet class can be loaded and adds its info line to the banner.
		 * @return the trimmed class name
		 */
		private String initDatalet(String packageName, int port, String secure) throws Exception {
				// The instance exists only to check the class and read its info text; the listener
				// creates a fresh datalet for each packet.
				Datalet instance = null;
				String serviceName = null;

				try {
						instance = (Datalet) PortletClass.forName(packageName).newInstance();
						serviceName = instance.getInfo();
				}
				catch (Exception ce) {
						log.warn("initOneService(): " + ce.toString());
						throw ce;
				}

				// Builds a line with the trimmed name padded to 16, the info padded with dots to
				// 43, then port and type, e.g. "...: 5000/udp".
				packageName = Util.TrimClassName(packageName);
				banner.append(Util.pn(packageName, 16)).append(": ").append(Util.pn(serviceName, 43, '.')).append(
						port).append("/").append(secure).append(LINE_SEPARATOR);

				return packageName;
		}

		/**
		 * Creates the linklet, sets its server and adds its info line to the banner.
		 * @return the linklet
		 */
		private Linklet initLinklet(String packageName, String host, int port) throws Exception {
				// Creates the linklet and gives it its server address; a load failure is logged
				// and rethrown, which aborts startup.
				Linklet linklet = null;
				String serviceName = null;

				try {
						linklet = (Linklet) PortletClass.forName(packageName).newInstance();
						serviceName = linklet.getInfo();
						linklet.setServerInfo(host, port);
				}
				catch (Exception e) {
						log.warn("Runner3.initOneLinking(): " + e.toString());
						throw e;
				}

				packageName = Util.TrimClassName(packageName);
				// The info field is padded to 38 here, and the line ends with host/port instead of
				// port/type.
				banner.append(Util.pn(packageName, 16)).append(": ").append(Util.pn(serviceName, 38, '.')).append(host)
						.append("/").append(port).append(LINE_SEPARATOR);

				return linklet;
		}

		/**
		 * Checks that the socklet class can be loaded and adds its info line to the banner.
		 * @return the trimmed class name
		 */
		private String initSocklet(String packageName, int port, String secure) throws Exception {
				// Used the same way as initDatalet, but for TCP service classes, which must
				// implement Socklet.
				Socklet instance = null;
				String serviceName = null;

				try {
						instance = (Socklet) PortletClass.forName(packageName).newInstance();
						serviceName = instance.getInfo();
				}
				catch (Exception ce) {
						log.warn("initOneService(): " + ce.toString());
						throw ce;
				}

				packageName = Util.TrimClassName(packageName);
				banner.append(Util.pn(packageName, 16)).append(": ").append(Util.pn(serviceName, 43, '.')).append(
						port).append("/").append(secure).append(LINE_SEPARATOR);

				return packageName;
		}

		/**
		 * Called by the garbage collector. Any Throwable from OnExit is printed rather than
		 * propagated, and OnExit may therefore run here as well as from the shutdown hook.
		 */
		public void finalize() {
				log.debug("* " + getClass().getName());

				try {
						OnExit();
				}
				catch (Throwable ex) {
						ex.printStackTrace();
				}
		}

		/**
		 * Reports the two Runtime byte counts as a "Free:..., Total:..." string used in the OnConf
		 * banner.
		 */
		public static String getMemoryInfo() {
				Runtime rt = Runtime.getRuntime();
				StringBuffer bs = new StringBuffer();
				bs.append("Free:").append(rt.freeMemory()).append(", Total:").append(rt.totalMemory());
				return bs.toString();
		}

		// --------------------------------------------------------

		public static void main(String[] args) {
				// With no argument the usage line is printed and startup still goes ahead with the
				// "portlet" bundle.
				String bundleName = "portlet";

				runner = new PortletRunner10();
				if (args.length < 1) {
						System.out.println("Usage java " + runner.getClass().getName() + " [properties]");
				}
				else {
						bundleName = args[0];
				}

				try {
						((PortletRunner10) runner).addShutdownHook();
						runner.MultiThreadRunner(bundleName);
				}
				catch (Exception e) {
						e.printStackTrace();
				}
		}

		// --------------------------------------------------------

		/**
		 * Accepts connections on a server socket and hands each one to a new socklet.
		 */
		private static class ServiceListener extends Thread {
				private final PortletRunner10 runner;

				private ServerSocket ssock;

				private String serviceName;

				public ServiceListener(PortletRunner10 runner, String serviceName, ServerSocket ssock)
						throws IOException {
						this.runner = runner;
						this.ssock = ssock;
						this.serviceName = serviceName;
				}

				public void run() {
						Socket csock = null;
						Socklet instance = null;

						try {
								while (true) {
										// Blocks until a client connects; each client socket gets
										// the configured read timeout in milliseconds.
										csock = ssock.accept();
										csock.setSoTimeout(params.Timeout * 1000);
										try {
												// Honors useCCL through createInstance, unlike the
												// startup check, which always uses PortletClass.
												instance = (Socklet) runner.createInstance(serviceName);
												instance.setSocket(csock);

												threads.run(instance);
										}
										catch (Exception ce) {
												// Only this client socket is closed; the loop keeps
												// accepting.
												csock.close();
												log.warn(getClass().getName() + ".run(): " + ce.toString() + " >> csock.close()");
												ce.printStackTrace();
										}
								}
						}
						catch (Exception e) {
								log.warn(getClass().getName() + ".run(): " + e.toString() + " >> csock.close()");
						}
						finally {
								try {
										ssock.close();
								}
								catch (IOException e) {
								}
						}
				}
		}

		// --------------------------------------------------------

		/**
		 * Receives datagrams and queues a new datalet for each packet.
		 */
		private static class DatagramListener extends Thread {
				private final PortletRunner10 runner;

				private DatagramSocket dsock;

				private String datalet;

				private byte[] buffer;

				private DatagramPacket packet;

				public DatagramListener(PortletRunner10 runner, String dataletClassName, DatagramSocket dsock)
						throws IOException {
						this.runner = runner;
						// Datagrams longer than 1000 bytes are truncated to the buffer size. The
						// same buffer backs every packet; each datalet gets its own copy of its
						// datagram's bytes.
						buffer = new byte[1000];
						packet = new DatagramPacket(buffer, buffer.length);
						this.dsock = dsock;
						datalet = dataletClassName;
				}

				public void run() {
						Datalet instance = null;

						try {
								while (true) {
										// Blocks until a datagram arrives and fills the shared
										// buffer.
										dsock.receive(packet);
										log.debug(PortletDatagram.toString(packet));

										try {
												instance = (Datalet) runner.createInstance(datalet);
												// Copies only the received bytes, e.g. 120 bytes for
												// a 120-byte datagram, so the next receive cannot
												// overwrite data that is still queued.
												instance.setData(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getLength());

												taskQueue.putJob(instance);
										}
										catch (Exception ce) {
												log.warn(getClass().getName() + ".run(): " + ce.toString());
												ce.printStackTrace();
										}
								}
						}
						catch (Exception e) {
								log.warn(getClass().getName() + ".run(): " + e.toString());
						}
						finally {
								// Any exception that leaves the loop closes the socket and ends
								// this listener for good.
								dsock.close();
						}
				}
		}

		// --------------------------------------------------------

		/**
		 * Runs a linklet after a one-second delay.
		 */
		private static class LinkletStarter extends Thread {
				private final PortletRunner10 runner;

				private Linklet linklet;

				public LinkletStarter(PortletRunner10 runner, Linklet linklet) throws IOException {
						this.runner = runner;
						this.linklet = linklet;
				}

				public void run() {
						try {
								Util.sleepSec(1);
								linklet.run();
						}
						catch (Exception ce) {
								log.warn("OneLinking.run(): " + ce.toString() + " >> csock.close()");
						}
				}
		}

		// --------------------------------------------------------

		/**
		 * Ticks once per second and fires each ticklet whose interval divides the tick count.
		 */
		private static class TickletScheduler extends Thread {
				private final PortletRunner10 runner;

				/**
				 * The lower bound on intervals: a configured 2 becomes 5. It also keeps the modulo
				 * in doTicklet from dividing by zero.
				 */
				private int minInterval = 5;

				private String[] names = null;

				private int[] intervals = null;

				private Ticklet[] ticklets = null;

				private long tick = 0;

				public TickletScheduler(PortletRunner10 runner, String[] ticklets, int[] intervals) throws Exception {
						this.runner = runner;
						// The intervals array is the caller's own, so clamped values are written
						// back into it.
						this.ticklets = new Ticklet[ticklets.length];
						this.names = ticklets;
						this.intervals = intervals;

						for (int i = 0; i < this.ticklets.length; i++) {
								if (this.intervals[i] < minInterval) {
										this.intervals[i] = minInterval;
								}
								// Always loads through PortletClass, whatever useCCL says.
								this.ticklets[i] = (Ticklet) PortletClass.forName(this.names[i]).newInstance();
								this.ticklets[i].setInterval(this.intervals[i]);

								String packageName = Util.TrimClassName(this.names[i]);
								String serviceName = this.ticklets[i].getInfo();
								runner.banner.append(Util.pn(packageName, 16)).append(": ").append(
										Util.pn(serviceName, 43, '.')).append(this.intervals[i]).append("s/tick")
										.append(LINE_SEPARATOR);
						}
				}

				/**
				 * Tick starts at 0, so the first pass uses 1; after Long.MAX_VALUE it restarts at
				 * 1, never reaching 0 or going negative.
				 */
				private void advanceTick() {
						if (tick == Long.MAX_VALUE) {
								// 溢出
								tick = 1;
						}
						else {
								tick++;
						}
				}

				private void doTicklet(int index) {
						try {
								int interval = ticklets[index].getInterval();
								// Fires only on multiples of the interval; with interval 30 the
								// ticklet runs at ticks 30, 60, 90 and so on.
								if ((tick % interval) != 0) {
										return;
								}

								// The refresh happens before OnInit and OnTick, so a reloaded class or a
								// changed interval takes effect on this tick. The decision to fire
								// was made with the previous interval.
								ticklets[index] = refreshTicklet(ticklets[index]);
								// OnInit runs whenever isInitial() reports false, so a freshly
								// reloaded instance is initialised before its first OnTick.
								if (!ticklets[index].isInitial())
										ticklets[index].OnInit();
								ticklets[index].OnTick();
						}
						catch (Exception e) {
								log.warn("doTicklet(): " + e.toString());
						}
						catch (Throwable t) {
								log.warn("doTicklet(): " + t.toString());
						}
				}

				/**
				 * Reloads the ticklet when its source file is newer than its class file, and re-reads
				 * its interval from the system properties.
				 */
				private Ticklet refreshTicklet(Ticklet instance) {
						// With useCCL 0 there is no reload and no interval refresh; the instance
						// keeps its startup interval.
						if (params.useCCL == 0) {
								return instance;
						}

						Ticklet ticklet = instance;

						try {
								String packageName = instance.getClass().getName();
								// Builds relative paths from the class name, e.g. a.b.Clock
								// becomes a/b/Clock.java and a/b/Clock.class, resolved against the
								// working directory.
								String path = packageName.replace('.', File.separatorChar);

								String java = path + ".java";
								String clazz = path + ".class";
								if (UtilFile.isModified(java, clazz)) {
										log.debug("\u66f4\u65b0\uff1a" + packageName);
										ticklet = (Ticklet) runner.createInstance(packageName);
								}
								// Reads the interval that OnConf stored under the class name. If
								// the property is missing, parseInt throws; the catch logs it and
								// returns whichever instance has been obtained so far, possibly a
								// new one without a refreshed interval.
								int interval = Integer.parseInt(System.getProperty(packageName));
								ticklet.setInterval(interval < minInterval ? minInterval : interval);
						}
						catch (Exception e) {
								e.printStackTrace();
								log.warn("getTicklet(): " + e.toString());
						}

						return ticklet;
				}

				/**
				 * Loops for the life of the JVM: advance, give every ticklet a chance to fire,
				 * then sleep one second.
				 */
				public void run() {
						while (true) {
								advanceTick();
								for (int i = 0; i < ticklets.length; i++) {
										doTicklet(i);
								}

								Util.sleepSec(1);
						}
				}
		}

		// --------------------------------------------------------

		/**
		 * Calls the runner's OnExit() when the JVM shuts down.
		 */
		private static class ShutdownHook extends Thread {
				private final PortletRunner10 runner;

				ShutdownHook(PortletRunner10 runner) {
						this.runner = runner;
				}

				public void run() {
						setName("Shutdown");

						log.debug("OneHooking()......");
						runner.OnExit();
						log.debug("OneHooking()......ok");
				}
		}

}
