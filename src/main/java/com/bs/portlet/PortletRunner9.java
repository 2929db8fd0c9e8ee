/*
 * Starts a multi-service server from a properties bundle. It first reads runner parameters, then
 * for each configured TCP/SSL service, UDP datagram port and outbound link it starts a dedicated
 * listener or link thread, after loading the handler class once to record its info line. Accepted
 * sockets become new Socklet instances handed to the shared PortletThreads pool, while each
 * received datagram becomes a Datalet queued on a static TaskQueue. One ticker thread calls every
 * configured Ticklet and then sleeps a second between passes. After the threads start, OnInit
 * publishes params, initializer, SMS sender and this runner to PortletContext, and a shutdown hook
 * calls OnExit.
 */
package com.bs.portlet;

import com.bs.run.TickletUpdate;
import com.bs.utils.SendSMInf;
import com.bs.utils.Util;
import com.bs.utils.UtilFile;
import com.bs.utils.UtilLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * A Multi-Threads PortletRunner.
 */
public class PortletRunner9 implements PortletRunnerInf, InitInf {
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Process-wide context singleton; OnInit fills it so other components can reach the params,
     * initializer, SMS sender and runner.
     */
    private static PortletContext context = PortletContext.getInstance();
    /**
     * Pool that runs accepted Socklets; fetched in MultiThreadRunner before OnConf, which needs it
     * for setThreadLimits.
     */
    private static PortletThreads threads = null;
    /**
     * Created by the first OnConf call; later calls update the same object in place.
     */
    private static PortletParams params = null;
    private static InitInf initializer = null;
    private static SendSMInf smsSender = null;
    /**
     * Created at the top of MultiThreadRunner; OnConf and every nested thread class log through
     * it, so it must be set first.
     */
    private static UtilLog log = null;
    /**
     * Receives Datalet jobs from every DataletThread; started at the beginning of
     * MultiThreadRunner.
     */
    private static TaskQueue taskQueue = new TaskQueue("TaskQueue", true);
    /**
     * Startup banner built by MultiThreadRunner, the init helpers and TickletThread's constructor,
     * printed once after OnInit.
     */
    private StringBuffer startupInfo = null;
    /**
     * Set by main and typed as the interface, so main casts it back to register the shutdown hook.
     */
    private static PortletRunnerInf runner = null;

    /**
     * Runs startup in a fixed order: log and task queue, OnConf, listeners, links, ticklet names,
     * optional initializer and SMS sender, ticker thread, then OnInit. An exception from a handler
     * load, socket listen or number parse propagates to main, and threads already started keep
     * running.
     */
    public void MultiThreadRunner(String runnerCfg) throws Exception {
        int serviceCount, datagramCount, linkingCount, tickingCount;
        
        String realName = Util.TrimClassName(getClass().getName());
        log = new UtilLog(realName);
        threads = PortletThreads.getInstance();
        
        log.debug("-----------------------");
        log.info("START:" + Util.sDateTime());
        log.debug("-----------------------");
        // Started before any listener so DataletThreads can queue jobs as soon as datagrams
        // arrive.
        taskQueue.start();
        
        UtilFile.isModified(runnerCfg  + ".properties");
        UtilFile.isModified(Logger4.getCfg());
        System.setProperty("runner.properties", runnerCfg);
        ResourceBundle rb = ResourceBundle.getBundle(runnerCfg);
        // OnConf runs before any listener starts, since accepting threads read params.Timeout and
        // params.useCCL.
        OnConf(rb);

        // Created after OnConf, which prints its own block; each init helper appends one line per
        // handler below this header.
        startupInfo = new StringBuffer();
        startupInfo.append("================= PortletRunner ======================================").append(LINE_SEPARATOR);
        startupInfo.append(Util.pn("CopyRight", 16)).append(": Example Corp.   CopyLeft(1997-2003)").append(LINE_SEPARATOR);
        startupInfo.append(Util.pn(realName, 16)).append(": v9.8.1014, author@mail.example ").append(LINE_SEPARATOR);
        startupInfo.append(Util.pn("PortletContext", 16)).append(": v1.7.0415, author@mail.example ").append(LINE_SEPARATOR);
        startupInfo.append(Util.pn("PortletThreads", 16)).append(": v1.3.0312, author@mail.example ").append(LINE_SEPARATOR);
        
        // Each service i names a section; e.g. service.n=1 and service.0=web make the loop read
        // web.name, web.port and web.type, with tcp when the type is absent.
        serviceCount = Integer.parseInt(Util.getString(rb, "service.n", "0"));
        SockletThread[] onesock = new SockletThread[serviceCount];
        for (int i = 0; i < serviceCount; i++) {
            String sname = rb.getString("service." + i);
            String className = rb.getString(sname + ".name");
            int iport = Integer.parseInt(rb.getString(sname + ".port"));
            String stype = Util.getString(rb, sname + ".type", "tcp");
            // Loads the class only to add its info line; a failure here aborts startup before the
            // port is opened.
            initSocklet(className, iport, stype);
            ServerSocket ss = PortletSSL.listenSSL(iport, stype);
            // Each accepted connection later gets a fresh handler instance of className, not the
            // one loaded above.
            onesock[i] = new SockletThread(this, className, ss);
            onesock[i].setName("Portlet-" + i);
            onesock[i].start();
        }
        
        // Same key scheme as services, with udp as the default type.
        datagramCount = Integer.parseInt(Util.getString(rb, "datagram.n", "0"));
        DataletThread[] onegram = new DataletThread[datagramCount];
        for (int i = 0; i < datagramCount; i++) {
            String sname = rb.getString("datagram." + i);
            String className = rb.getString(sname + ".name");
            int iport = Integer.parseInt(rb.getString(sname + ".port"));
            String stype = Util.getString(rb, sname + ".type", "udp");
            initDatalet(className, iport, stype);
            DatagramSocket ss = PortletSSL.listenUDP(iport, stype);
            onegram[i] = new DataletThread(this, className, ss);
            onegram[i].setName("Datalet-" + i);
            onegram[i].start();
        }
        
        // Outbound links read host and port instead of a type; initLinklet returns a configured
        // instance that the thread runs itself.
        linkingCount = Integer.parseInt(Util.getString(rb, "linking.n", "0"));
        LinkletThread[] onelink = new LinkletThread[linkingCount];
        for (int i = 0; i < linkingCount; i++) {
            String sname = rb.getString("linking." + i);
            String className = rb.getString(sname + ".name");
            String host = rb.getString(sname + ".host");
            int iport = Integer.parseInt(rb.getString(sname + ".port"));
            Linklet linklet = initLinklet(className, host, iport);
            onelink[i] = new LinkletThread(this, linklet);
            onelink[i].setName("Linklet-" + i);
            onelink[i].start();
        }
        
        // Ticklets are only collected here; the ticker thread that loads them starts after the
        // initializer and SMS sender are set up.
        tickingCount = Integer.parseInt(Util.getString(rb, "ticking.n", "0"));
        String[] tkname = new String[tickingCount];
        int[] tksecs = new int[tickingCount];
        for (int i = 0; i < tickingCount; i++) {
            String tickname = rb.getString("ticking." + i);
            tkname[i] = rb.getString(tickname + ".name");
            // The interval is in seconds, as the banner's s/tick suffix shows.
            tksecs[i] = Integer.parseInt(rb.getString(tickname + ".interval"));
        }
        
        // runner.OnInit names an optional InitInf class; an empty value skips it, and a load or
        // OnConf failure is logged without stopping startup.
        String initClassName = rb.getString("runner.OnInit");
        if (initClassName != null) {
            initClassName = initClassName.trim();
        }
        if (initClassName.length() > 0) {
            try {
                initializer = (InitInf)PortletClass.forName(initClassName).newInstance();
                // The initializer gets the bundle here because the earlier OnConf call ran while
                // initializer was still null.
                initializer.OnConf(rb);
            }
            catch (Exception e) {
                log.warn(e.toString());
            }
        }
        
        // The SMS sender class and its receiver and server settings have defaults; the local host
        // becomes the sender, and any failure is logged while startup continues.
        String smsClassName = Util.getString(rb, "runner.SMS", "com.bs.mpsp.common.SendSM272");
        if (smsClassName != null) {
            smsClassName = smsClassName.trim();
        }
        if (smsClassName.length() > 0) {
            try {
                smsSender = (SendSMInf)PortletClass.forName(smsClassName).newInstance();
                log.debug(smsClassName);
                String localHost = PortletSocket.getLocalHost();
                log.debug("SMS.e0 = " + localHost);
                smsSender.setSender(localHost);
                String smsTo = Util.getString(rb, "runner.SMS.TO", "13800000000");
                log.debug("SMS.to = " + smsTo);
                smsSender.setReceiver(smsTo);
                String smsIp = Util.getString(rb, "runner.SMS.IP", "203.0.113.23");
                log.debug("SMS.ip = " + smsIp);
                smsSender.setServer(smsIp);
            }
            catch (Exception e) {
                log.warn(e.toString());
            }
        }    
        
        // Started even with no ticklets configured, in which case it only sleeps in one-second
        // steps.
        Thread tick = new TickletThread(this, tkname, tksecs);
        tick.setName("Ticklet");
        tick.start();

        startupInfo.append("======================================================================").append(LINE_SEPARATOR);
        OnInit();
        // Printed only after the ticker thread is constructed, so every handler and ticklet line
        // is included.
        System.out.print(startupInfo.toString());
        
        Util.sleepSec(1);
        log.info("Startup()......OK");
    }

    /**
     * Reads runner.* values with defaults (Timeout 66, threads 5..20, maxCount 10000, useCCL 1),
     * pushes thread limits to the pool, sets charset, keystore and RMI name system properties,
     * forwards the bundle to the initializer if present and prints a settings block. Needs log and
     * threads set first.
     */
    public void OnConf(ResourceBundle rb) {
        
        if (params == null) {
            params = new PortletParams();
        }
        
        // Timeout is in seconds; SockletThread multiplies it by 1000 for the socket read timeout,
        // e.g. 66 gives 66000 ms.
        params.Timeout = Util.getInteger(rb, "runner.Timeout", 66);
        params.minThread = Util.getInteger(rb, "runner.minThread", 5);
        params.maxThread = Util.getInteger(rb, "runner.maxThread", 20);
        params.maxCount = Util.getInteger(rb, "runner.maxCount", 10*1000);
        // A value of 1 makes createInstance load handlers through PortletClass; any other value
        // uses Class.forName.
        params.useCCL = Util.getInteger(rb, "runner.useCCL", 1);
        params.update = "Runner.OnConf()";
        setThreadLimits(params.minThread, params.maxThread);

        String oldEnc, enc = Util.getString(rb, "runner.charset", "ISO8859_1");
        // setProperty returns the previous value, which is logged as old => new.
        oldEnc = System.setProperty("file.encoding", enc);
        log.debug(oldEnc + " => " + enc);

        String  skey = null;
        // Keystore names and passwords reach the rest of the program through system properties;
        // only the store file names are logged.
        skey = Util.getString(rb, "keystore.key.pass", "ssl_key");
        System.setProperty("keystore.key.pass", skey);
        skey = Util.getString(rb, "keystore.key", "ssl_key.jks");
        System.setProperty("keystore.key", skey);
        log.debug("keystore.key = " + skey);

        skey = Util.getString(rb, "keystore.ctl.pass", "ssl_ctl");
        System.setProperty("keystore.ctl.pass", skey);
        skey = Util.getString(rb, "keystore.ctl", "ssl_ctl.jks");
        System.setProperty("keystore.ctl", skey);
        log.debug("keystore.ctl = " + skey);

        // No default here, so rmi.name.url is set only when configured.
        skey = Util.getString(rb, "rmi.name.url", null);
        log.info("rmi.name.url  = " + skey);

        if (skey != null) {
            System.setProperty("rmi.name.url", skey);
        }
        skey = Util.getString(rb, "rmi.name.file", "names.ini");
        log.info("rmi.name.file = " + skey);
        
        if (skey != null) {
            System.setProperty("rmi.name.file", skey);
        }
        TickletUpdate.doUpdateProperties(skey, "rmi.name.file");
        
        // On the first call initializer is still null; MultiThreadRunner calls its OnConf itself
        // once it is created.
        if (initializer != null) {
            initializer.OnConf(rb);
        }
        
        StringBuffer sbr = new StringBuffer();
        sbr.append("================= PortletRunner.OnConf() =============================").append(LINE_SEPARATOR);
        sbr.append(Util.pn("JVM Version", 16)).append(": ").append(System.getProperty("java.vm.name")).append(", v").append(System.getProperty("java.vm.version")).append(LINE_SEPARATOR);
        sbr.append(Util.pn("JVM Memory", 16)).append(": ").append(getMemoryInfo()).append(LINE_SEPARATOR);
        // With the defaults this prints MT=[5..20]*10000, Timeout=66s, CCL=1, Runner.OnConf().
        sbr.append(Util.pn("PortletParams", 16)).append(": MT=[").append(params.minThread).append("..").append(params.maxThread).append("]*").append(params.maxCount)
           .append(", Timeout=").append(params.Timeout).append("s, CCL=").append(params.useCCL).append(", ").append(params.update).append(LINE_SEPARATOR);
        sbr.append("======================================================================").append(LINE_SEPARATOR);
        System.out.print(sbr.toString());
        
        log.debug("OnConf()...OK");
    }

    /**
     * Runs from the shutdown hook and from finalize; lets the initializer clean up first, then
     * logs memory figures.
     */
    public void OnExit() {
        if (initializer != null) {
            initializer.OnExit();
        }
        
        Runtime rt = Runtime.getRuntime();
        log.debug("Free:" + rt.freeMemory() + ", Total:" + rt.totalMemory());
        log.debug("OnExit()...OK");
    }
    
    /**
     * Publishes the shared state to PortletContext, then lets the initializer run its own init;
     * MultiThreadRunner calls it after all threads have started.
     */
    public void OnInit() {
        context.useParams(params);
        context.useMyInit(initializer);
        context.useSender(smsSender);
        context.useRunner(this);

        if (initializer != null) {
            initializer.OnInit();
        }
        log.debug("OnInit()...OK");
    }

    /**
     * Registered from main before startup, so OnExit also runs at JVM shutdown when startup fails
     * partway.
     */
    private void addShutdownHook() {
        Runtime rt = Runtime.getRuntime();
        rt.addShutdownHook(new ShutdownHook(this));
    }


    /**
     * Static because OnConf calls it; threads must already be assigned.
     */
    private static void setThreadLimits(int minThreads, int maxThreads) {
        threads.setMinThread(minThreads);
        threads.setMaxThread(maxThreads);
    }

    /**
     * Creates a new handler for each connection or datagram, with the class loader chosen by
     * params.useCCL.
     */
    private Object createInstance(String sSockletName) throws Exception {
        if (params.useCCL == 1) {
            return PortletClass.forName(sSockletName).newInstance();
        } else {
            return Class.forName(sSockletName).newInstance();
        }
    }

    /**
     * Loads the class only to read getInfo for the banner and returns the short class name; a load
     * or cast failure is logged and rethrown to abort startup.
     */
    private String initSocklet(String sSockletName, int iPort, String type) throws Exception {
        String sName = null, info = null;
        Socklet socklet = null;
        try {
            socklet = (Socklet)PortletClass.forName(sSockletName).newInstance();
            info = socklet.getInfo();
        }
        catch (Exception e) {
            log.warn("initOneService(): " + e.toString());
            throw e;
        }
        sName = Util.TrimClassName(sSockletName);
        startupInfo.append(Util.pn(sName, 16)).append(": ").append(Util.pn(info, 43, '.')).append(iPort).append("/").append(type).append(LINE_SEPARATOR);
        return sName;
    }

    /**
     * Same as initSocklet, for Datalet classes.
     */
    private String initDatalet(String sSockletName, int iPort, String type) throws Exception {
        String sName = null, info = null;
        Datalet datalet = null;
        try {
            datalet = (Datalet)PortletClass.forName(sSockletName).newInstance();
            info = datalet.getInfo();
        }
        catch (Exception e) {
            log.warn("initOneService(): " + e.toString());
            throw e;
        }
        sName = Util.TrimClassName(sSockletName);
        startupInfo.append(Util.pn(sName, 16)).append(": ").append(Util.pn(info, 43, '.')).append(iPort).append("/").append(type).append(LINE_SEPARATOR);
        return sName;
    }

    /**
     * Unlike the other init helpers, returns the instance itself, already given its host and port,
     * because the LinkletThread runs this exact object.
     */
    private Linklet initLinklet(String sClassName, String host, int port) throws Exception {
        String sName = null, info = null;
        Linklet linklet = null;
        try {
            linklet = (Linklet)PortletClass.forName(sClassName).newInstance();
            info = linklet.getInfo();
            linklet.setServerInfo(host, port);
        }
        catch (Exception e) {
            log.warn("Runner3.initOneLinking(): " + e.toString());
            throw e;
        }
        sName = Util.TrimClassName(sClassName);
        startupInfo.append(Util.pn(sName, 16)).append(": ").append(Util.pn(info, 38, '.')).append(host).append("/").append(port).append(LINE_SEPARATOR);
        return linklet;
    }

    /**
     * Calls OnExit when the runner is garbage-collected; any throwable is printed and swallowed.
     */
    public void finalize() {
        log.debug("* " + getClass().getName());
        try {
            OnExit();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Names itself and calls OnExit on the runner when the JVM shuts down.
     */
    private static class ShutdownHook extends Thread {
        private final PortletRunner9 runner;
        ShutdownHook(PortletRunner9 runner) {
            this.runner = runner;
        }
        public void run() {
            this.setName("Shutdown");
            log.debug("OneHooking()......");
            runner.OnExit();
        }
    }
    
    /**
     * Owns the ticklet instances, created in the constructor so their info lines reach the banner
     * before it is printed.
     */
    private static class TickletThread extends Thread {
        private final PortletRunner9 runner;
        private String[] names = null;
        private int[] intervals =null;
        private Ticklet[] ticklets = null;
        /**
         * names and intervals are parallel arrays of equal length; any load or cast failure
         * propagates out of MultiThreadRunner.
         */
        public TickletThread(PortletRunner9 runner, String[] names, int[] intervals) throws Exception {
            this.runner = runner;
            ticklets = new Ticklet[names.length];
            this.names = names;
            this.intervals = intervals;
            for (int i = 0; i < ticklets.length; i++) {
                ticklets[i] = (Ticklet)PortletClass.forName(names[i]).newInstance();
                ticklets[i].setInterval(intervals[i]);
                String sName = Util.TrimClassName(names[i]);
                String info = ticklets[i].getInfo();
                runner.startupInfo.append(Util.pn(sName, 16)).append(": ").append(Util.pn(info, 43, '.')).append(intervals[i]).append("s/tick").append(LINE_SEPARATOR);
            }
        }
        /**
         * execute is called on every pass; each interval is only handed to its ticklet through
         * setInterval.
         */
        public void run() {
            for(;;) {
                for (int i = 0; i < ticklets.length; i++) {
                    try {
                        ticklets[i].execute();
                    }
                    catch (Exception e) {
                        log.warn("OneTicking.run(): " + e.toString());
                    }
                    catch (Throwable th) {
                        log.warn("OneTicking.run(): " + th.toString());
                    }
                }
                Util.sleepSec(1);
            }
        }
    }

    /**
     * Runs one configured Linklet in its own thread; an exception from it ends the thread after a
     * warning.
     */
    private static class LinkletThread extends Thread {
        private final PortletRunner9 runner;
        private Linklet linklet = null;
        public LinkletThread(PortletRunner9 runner, Linklet linklet) throws IOException {
            this.runner = runner;
            this.linklet = linklet;
        }
        public void run() {
            try {
                // Waits a second before the linklet runs.
                Util.sleepSec(1);
                linklet.run();
            }
            catch(Exception e) {
                log.warn("OneLinking.run(): " + e.toString() + " >> csock.close()");
            }
        }
    }
    
    /**
     * Accept loop for one listening socket; each connection gets a new handler that the
     * PortletThreads pool runs.
     */
    private static class SockletThread extends Thread {
        private final PortletRunner9 runner;
        private ServerSocket serverSocket = null;
        private String name = null;
        public SockletThread(PortletRunner9 runner, String name, ServerSocket serversocket) throws IOException {
            this.runner = runner;
            this.serverSocket = serversocket;
            this.name = name;
        }
        public void run() {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // The read timeout applies to the accepted connection, in milliseconds derived
                    // from params.Timeout seconds.
                    socket.setSoTimeout(params.Timeout * 1000);
                    try {
                        Socklet socklet = (Socklet)runner.createInstance(name);
                        socklet.setSocket(socket);
                        threads.run(socklet);
                    }
                    catch (Exception e) {
                        // A failed handler creation or hand-off closes only this connection; the
                        // loop keeps accepting.
                        socket.close();
                        log.warn(getClass().getName() + ".run(): " + e.toString() + " >> csock.close()");
                        e.printStackTrace();
                    } 
                }
            }
            catch(IOException e) {
            }
            finally {
                try {
                    // Reached once accept or close throws an IOException, which ends the thread;
                    // the listener is closed and a close error ignored.
                    serverSocket.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Receive loop for one UDP socket; each datagram becomes a new Datalet queued on the shared
     * TaskQueue instead of running on this thread.
     */
    private static class DataletThread extends Thread {
        private final PortletRunner9 runner;
        private DatagramSocket socket = null;
        private String name = null;
        private byte[] buffer;
        private DatagramPacket packet;    
        public DataletThread(PortletRunner9 runner, String name, DatagramSocket socket) throws IOException {
            this.runner = runner;
            // Reused for every receive; DatagramSocket truncates datagrams longer than 1000 bytes
            // to fit.
            buffer = new byte[1000];
            packet = new DatagramPacket(buffer, buffer.length);
            this.socket = socket;
            this.name = name;
        }
        public void run() {
            try {
                for(;;) {
                    // receive() shrinks the packet length to the last datagram; restore the full buffer
                    packet.setLength(buffer.length);
                    socket.receive(packet);
                    log.debug(PortletDatagram.toString(packet));
                    try {
                        Datalet datalet = (Datalet)runner.createInstance(name);
                        // Passes a copy of the datagram's bytes, as long as the datagram, so the next
                        // receive does not overwrite them.
                        datalet.setData(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getLength());
                        // Queued rather than executed here, so the loop returns to receive at
                        // once.
                        taskQueue.putJob(datalet);
                    }
                    catch (Exception e) {
                        log.warn(getClass().getName() + ".run(): " + e.toString());
                        e.printStackTrace();
                    } 
                }                                 
            }
            catch(Exception e) {
            }
            finally {
                // Any exception ends the receive loop, and the socket is closed.
                socket.close();
            }
        }
    }
    
    /**
     * Also shown in the OnConf banner.
     */
    public static String getMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return "Free:" + rt.freeMemory() + ", Total:" + rt.totalMemory();
    }

    /**
     * @param args[0] means the runner configuration. Ex. if you want to load a configuration named "mysocket.properties",
     *                then you give the startup configuration as "mysocket". Do not give the filename extension ".properties".
     *                (actually any extension Not allowed)
     */
    public static void main(String[] args) {
        String bundleName;
        runner = new PortletRunner9();
        // Without an argument, prints the usage line and falls back to the bundle named portlet.
        if (args.length < 1) {
            System.out.println("Usage java " + runner.getClass().getName() + " [properties]");
            bundleName = "portlet";
        } else {
            bundleName = args[0];
        }
        try {
            ((PortletRunner9)runner).addShutdownHook();
            runner.MultiThreadRunner(bundleName);
        }
        catch (Exception e) {
            // Startup exceptions are printed; threads already started keep running.
            e.printStackTrace();
        }
    }

}
