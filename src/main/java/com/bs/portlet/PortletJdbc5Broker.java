/*
 * Keeps a fixed-size pool of JDBC connections behind a lazily created singleton, with static
 * executeQuery and executeUpdate helpers that check a connection out with pop and hand it back
 * with push in a finally block. Settings come from a resource bundle whose name is taken from
 * getInstance(cfgFile), then the dbbroker.config system property, then a JNDI entry. Each slot is
 * a PooledConnection tracking checkout state, usability and hold-time statistics. pop waits on the
 * instance monitor until push frees a slot and calls notifyAll, while a background thread runs
 * checkPool every 10 seconds to drop dead idle connections and force back ones held past their
 * timeout.
 */
package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class PortletJdbc5Broker extends Thread {

    /**
     * One pool slot. Its connection can be replaced in place when found dead, so slots are matched
     * to caller connections by reference; timeTaken holds the checkout time in ms and is 0
     * whenever the slot is not checked out.
     */
    class PooledConnection {
        public Connection con = null;
        public boolean active;
        public boolean valid;
        public long timeTaken;
        /**
         * Despite the name, a running sum of hold times under two minutes; getAverage divides it
         * by hitRate.
         */
        public long avgTime;
        /**
         * Stays -1 until the first release is recorded by setInActive.
         */
        public long maxTime;
        public int hitRate;
        /**
         * Checkout limit in ms, overwritten on every pop; checkPool forces a push once a hold
         * exceeds it.
         */
        public long timeOut;
        public PooledConnection(Connection connection, int iTimeOut) {
            con = connection;
            active = false;
            // A slot created without a connection starts invalid, so the first checkout reopens
            // it.
            valid = con != null;
            timeTaken = 0;
            avgTime = 0;
            hitRate = 0;
            maxTime = -1;
            timeOut = iTimeOut;
        }
        protected long getAverage() {
            // Example: holds of 100, 200 and 300 ms give avgTime 600 and hitRate 3, so 200. Holds
            // excluded from the sum still count in hitRate and pull the result down.
            return hitRate != 0 ? avgTime / hitRate : 0;
        }
        protected boolean isClosed() {
            // Closed if the driver says so or the slot is marked invalid; a null con throws inside
            // the try and is also reported closed.
            try {
                if (con.isClosed())
                    return true;
                if (valid) {
                    return false;
                }
            } catch (Exception exception) { return true; }
            return true;
        }
        protected boolean isIdle() {
            // Idle means not checked out, or marked active without a recorded checkout time.
            if (!active)
                return true;
            if (timeTaken == 0)
                return true;
            else
                return false;
        }
        protected void setActive() {
            active = true;
            timeTaken = System.currentTimeMillis();
            hitRate++;
        }
        protected void setClosed() {
            active = false;
            valid = false;
        }
        protected void setInActive() {
            active = false;
            // An entry that is not checked out has no hold to measure.
            long held = timeTaken == 0 ? 0 : System.currentTimeMillis() - timeTaken;
            // The limit is 120000 ms. A 150000 ms hold is left out of the sum but can still become
            // maxTime.
            if (held < 2 * 60 * 1000)
                avgTime += held;
            timeTaken = 0;
            if (held > maxTime)
                maxTime = held;
        }
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Use:").append(active);
            buf.append(",Valid=").append(valid);
            buf.append(",Hit:").append(hitRate);
            buf.append(",Avg:").append(getAverage());
            buf.append(",Max:").append(maxTime);
            return buf.toString();
        }
    }
//===========================================================
// Thread: pool[未使用] & pool[busy] checking.
//===========================================================
    @Override
    public void run() {
        // One pass per second. GC runs every 999 passes, the pool dump every 777 and the health
        // check every 10 passes.
        int count = 0;
        do {
            count++;
            sleepSec(1);
            gcIfDue(count, 999);
            showPoolIfDue(count, 777);
            checkPoolIfDue(count, 10);
        } while (true);
    }
    /**
     * Static state shared by the singleton: configuration read once in the constructor and
     * counters updated by pop and openConnection.
     */
    private static UtilLog log = null;
    private static String configName = null;
    private static PortletJdbc5Broker instance = null;
    private static String driverClass;
    private static String url;
    private static String username;
    private static String password;
    private static int maxConnections;
    /**
     * Default checkout timeout in ms, also used as the wait length in pop.
     */
    private static int expiryTime;
    private Vector pool;
    private static final int CHECK_INTERVAL = 10;
    private static int popCount = 0;
    /**
     * Consecutive failed opens since the last success; a successful open resets it to 0.
     */
    private static int failCount = 0;
    private PortletJdbc5Broker() {
        log = new UtilLog("JdbcBroker5");
        try {
            // A missing bundle, a missing key or a non-numeric pool setting lands in the catch
            // below and ends the JVM.
            configName = resolveConfig();
            loadConfig(configName);
            System.out.println("================= PortletJdbc5Broker ====================");
            System.out.println("Copyright : Sample Corp., Copyleft (1997-2004)");
            System.out.println("JdbcBroker: Version 1.6.0805, Jane Doe, jdoe@mail.example ");  
            System.out.println("JdbcDriver: " + driverClass);
            System.out.println("JdbcURL   : " + url + ", " + username);
            System.out.println("JdbcParams: nCon=" + maxConnections + ", nExpiry=" + expiryTime + "ms");
            System.out.println( "========================================================");
            log.debug(driverClass);
            log.debug(url + ", " + username);
        } catch (Exception exception) {
            exception.printStackTrace();
            log.err(exception.toString() + "...EXIT");
            // Waits 60 seconds before exiting so the logged error can be seen.
            sleepSec(60);
            System.exit(-1);
        }
        pool = new Vector(maxConnections);
        // Every slot is added even when its connection fails to open; such slots stay invalid
        // until getFreeConnection reopens them.
        for (int i = 0; i < maxConnections; i++)
        {
            Connection connection = openConnection();
            if (connection == null)
                log.err("连数据库失败，请检查网络及帐号");
            pool.addElement(new PooledConnection(connection, expiryTime));
        }

        setName("DBPool");
        // Starts the monitoring loop in run; it reaches checkPool and showPool through the static
        // instance.
        new Thread(this).start();
        log.debug("dbc opened " + pool.size());
    }
    private String resolveConfig() {
        // Non-null only when getInstance(cfgFile) set it before construction.
        String name = configName;
        log.debug("getConfig(0)=" + name);
        if (name == null) {
            name = getSystemConfig();
            log.debug("getSysConfig=" + name);
        }
        if (name == null) {
            name = getContextConfig();
            log.debug("getCtxConfig=" + name);
        }
        return name;
    }
    private void gcIfDue(int count, int every) {
        if (count % every == 0) {
            System.gc();
            System.runFinalization();
        }
    }
    private void loadConfig(String file) throws Exception {
        // getBundle takes a base name, so the value is a bundle name on the classpath rather than
        // a file path.
        ResourceBundle dbProps = ResourceBundle.getBundle(file);
        driverClass = dbProps.getString("jdbc.driver");
        url = dbProps.getString("jdbc.url");
        username = dbProps.getString("jdbc.username");
        password = dbProps.getString("jdbc.password");
        maxConnections = Integer.parseInt(dbProps.getString("pool.maxConnections"));
        expiryTime = Integer.parseInt(dbProps.getString("pool.expiryTime"));
    }
    private void closeQuietly(Connection connection) {
        try {
            log.debug("* closeConnection()");
            connection.close();
        } catch (Exception e) { }
    }
    private String getSystemConfig() {
        // An empty or absent property is treated as not set, so lookup falls through to JNDI.
        String file = System.getProperty("dbbroker.config", "");
        if (file.length() == 0)
            return null;
        return file;
    }
    private void showPoolIfDue(int count, int every) {
        if (count % every == 0)
            instance.showPool();
    }
    private synchronized PooledConnection findEntry(Connection connection) {
        Enumeration entries = pool.elements();
        while (entries.hasMoreElements()) {
            PooledConnection pc = (PooledConnection) entries.nextElement();
            // Reference equality, because push receives the same object that pop handed out.
            if (pc.con == connection)
                return pc;
        }
        return null;
    }
    private String getContextConfig() {
        String file = null;
        try {
            InitialContext ctx = new InitialContext();
            // A failed lookup exits the JVM, so there is no further fallback after this source.
            file = (String) ctx.lookup("java:/comp/env/dbbroker.config");
        } catch (NamingException ne) {
            ne.printStackTrace();
            log.err("getCtxConfig()..." + ne + "...EXIT");
            sleepSec(60);
            System.exit(-1);
        }
        return file;
    }
    private void checkPoolIfDue(int count, int every) {
        if (count % every == 0)
            instance.checkPool();
    }
    private boolean testConnection(Connection connection) {
        boolean alive = false;
        Statement statement = null;
        try {
            if (connection == null) {
                return false;
            }
            // Only creating a statement is checked; no SQL is sent to the server.
            statement = connection.createStatement();
            alive = true;
        } catch (SQLException se) {
            log.warn("checkPool() " + se.toString() + "...需要重连数据库");
        } catch (Exception e) {
            log.warn("checkPool() " + e.toString());
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (Exception e) { }
        }
        return alive;
    }

    //-----------------------------------------------------
    private Connection openConnection() {
        Connection connection = null;
        try {
            // With the counter reset on success, this fires on the 3rd, 13th, 23rd consecutive
            // failed attempt and so on.
            if (failCount % 10 == 2)
                PortletContext.sendSMS(16, "Fail " + failCount + " times in " + this);
            Class.forName(driverClass);
            connection = DriverManager.getConnection(url, username, password);
            failCount = 0;
        } catch (Exception e) {
            failCount++;
            log.err("openConnection(): " + e);
            connection = null;
        }
        log.debug("openConnection() Ok");
        return connection;
    }

    //------------------------------------------------
    private synchronized PooledConnection getFreeConnection()
    throws SQLException {
        PooledConnection pc = null;
        Enumeration entries = pool.elements();
        while (entries.hasMoreElements()) {
            PooledConnection entry = (PooledConnection) entries.nextElement();
            // Takes the first slot not checked out, in vector order; null is returned when every
            // slot is active.
            if (!entry.active) {
                pc = entry;
                break;
            }
        }
        if (pc == null) {
            return null;
        }
        // Slots that never connected, were invalidated or were closed by shutdown are reopened
        // here before being handed out.
        if (pc.isClosed()) {
            pc.valid = false;
            pc.con = instance.openConnection();
            if (pc.con == null) {
                log.warn("getFreeConnection():Reopen a dead connection FAIL");
                return null;
            }
            pc.valid = true;
        }
        // Probes the connection; a connection the driver still reports open can fail here and is
        // replaced.
        try {
            Statement statement = pc.con.createStatement();
            statement.close();
        } catch (SQLException se) {
            pc.valid = false;
            instance.closeQuietly(pc.con);
            pc.con = instance.openConnection();
            if (pc.con == null) {
                log.warn("getFreeConnection():Reopen a dead connection FAIL");
                // Rethrows the probe's exception; pop logs it and returns null.
                throw se;
            }
            pc.valid = true;
        }
        return pc;
    }
    public synchronized void checkPool() {
        int count = 0;
        Enumeration entries = pool.elements();
        long now = System.currentTimeMillis();
        while (entries.hasMoreElements()) {
            PooledConnection pc = (PooledConnection) entries.nextElement();
            // Closed slots are skipped here and reopened lazily by getFreeConnection or push.
            if (pc.isClosed())
                continue;
            if (pc.isIdle()) {
                // Idle slots whose probe fails are closed and marked invalid; the count triggers a
                // pool dump below.
                if (!testConnection(pc.con)) {
                    closeQuietly(pc.con);
                    pc.setInActive();
                    pc.setClosed();
                    count++;
                }
            } else {
                // Example: timeTaken 1000, now 40000 and timeOut 30000 give a 39000 ms hold, so
                // the slot is pushed back from under its holder.
                long held = now - pc.timeTaken;
                if (held > pc.timeOut) {
                    log.debug("checkPool.[" + pc.timeTaken + "~" + now + "]...(" + held + ">" + pc.timeOut + ")ms...Force push()");
                    push(pc.con);
                    count++;
                }
            }
        }
        if (count > 0)
            showPool();
    }
    public void close(Connection connection) {
        push(connection);
    }
    /**
     * The rows are copied into a disconnected CachedRowSet; the statement is closed and the
     * connection pushed back before it is returned. iTimeOut is the checkout timeout meanwhile.
     */
    public static ResultSet executeQuery(String query) throws SQLException {
        getInstance(); // loads expiryTime
        return executeQuery(query, expiryTime);
    }
    public static ResultSet executeQuery(String query, int iTimeOut) throws SQLException {
        PortletJdbc5Broker broker = getInstance();
        Connection connection = broker.pop(iTimeOut);
        // pop returns null when a probe fails and its reopen also fails, or when the pool has no
        // slots.
        if (connection == null)
            throw new SQLException("executeQuery(): No free connections");
        Statement statement = null;
        try {
            statement = connection.createStatement();
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(statement.executeQuery(query));
            return rows;
        } finally {
            if (statement != null)
                statement.close();
            // Runs on both success and failure, so a thrown query never leaves the slot checked
            // out.
            broker.push(connection);
        }
    }
    public static boolean executeUpdate(String sql) {
        PortletJdbc5Broker broker = getInstance();
        Connection connection = broker.pop();
        Statement statement = null;
        // Failure to obtain a connection is reported as false rather than thrown.
        if (connection == null)
            return false;
        try {
            statement = connection.createStatement();
            statement.executeUpdate(sql);
            return true;
        } catch (SQLException se) {
            log.err("executeUpdate():" + se.getMessage());
        } finally {
            try {
                // Pushes before closing the statement; any SQLException from close is ignored.
                broker.push(connection);
                if (statement != null)
                    statement.close();
            } catch (SQLException e) { }
        }
        return false;
    }
    @Override
    protected void finalize() {
        shutdown();
        showPool();
        log.debug("* " + getClass().getName());
    }
    /**
     * Synchronized on the class, so concurrent first callers create only one instance.
     */
    public synchronized static PortletJdbc5Broker getInstance() {
        if (instance == null)
            instance = new PortletJdbc5Broker();
        return instance;
    }
    /**
     * cfgFile is used only if no instance exists yet. Later calls ignore it.
     */
    public synchronized static PortletJdbc5Broker getInstance(String cfgFile) {
        if (instance == null) {
            configName = cfgFile;
            instance = new PortletJdbc5Broker();
        }
        return instance;
    }

    public Connection pop() {
        return pop(expiryTime);
    }
    /**
     * iTimeOut becomes the checkout timeout in ms that checkPool enforces for this connection.
     */
    public Connection pop(int iTimeOut) {
        // Every 10th pop across all callers writes the pool table to the log.
        showPoolIfDue(++popCount, CHECK_INTERVAL);
        // The same monitor push notifies on, so waiting here releases it to pushers.
        synchronized (instance) {
            PooledConnection pc;
            do {
                try {
                    pc = instance.getFreeConnection();
                } catch (SQLException se)
                {
                    log.warn("pop(): " + se);
                    return null;
                }
                if (pc != null)
                    break;
                // an empty pool can never yield a connection
                if (instance.pool.size() == 0)
                    break;
                try {
                    log.warn("pop(): NoFree: wait(" + expiryTime + ")...");
                    // Wakes on push's notifyAll or after expiryTime ms, then rescans; the loop has
                    // no limit, so a caller blocks as long as every slot stays checked out.
                    instance.wait(expiryTime);
                    log.warn("pop(): NoFree: wait(" + expiryTime + ")...break");
                } catch (Exception e) { }
            } while (true);
            if (instance.pool.size() == 0)
            {
                log.warn("pop(): No free connections");
                return null;
            }
            pc.setActive();
            log.debug(">>> pop()");
            // Set after setActive, so this checkout is judged against the caller's timeout rather
            // than the previous one.
            pc.timeOut = iTimeOut;
            return pc.con;
        }
    }
    public void push(Connection connection)
    {
        // Connections that do not belong to this pool, or null, are ignored.
        if (instance == null)
            return;
        if (connection == null)
            return;
        synchronized (instance) {
            PooledConnection pc = instance.findEntry(connection);
            if (pc == null)
            {
                return;
            }
            try {
                // Commits pending work before the slot is reused; a failure closes the connection
                // so the reopen below replaces it.
                pc.con.commit();
                pc.con.clearWarnings();
            } catch (Exception e) {
                instance.closeQuietly(pc.con);
            }
            // Free again either way; a slot whose reopen fails is reopened by getFreeConnection.
            pc.setInActive();
            if (pc.isClosed())
            {
                pc.con = instance.openConnection();
                if (pc.con == null)
                {
                    log.warn("push(): Reopen a dead connection FAIL");
                    // Returns without notifyAll, so waiters in pop resume only after their wait
                    // times out.
                    return;
                }
            } else
            {
                log.debug("<<< push()");
            }
            // Wakes every thread waiting in pop so they rescan for the freed slot.
            instance.notifyAll();
        }
    }
    public String showPool()
    {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        Enumeration entries = pool.elements();
        // Rows also carry the max hold time as a sixth column.
        buf.append("DBC.\tInUse,\tValid,\tHit,\tAVG\n");
        while (entries.hasMoreElements())
        {
            PooledConnection pc = (PooledConnection) entries.nextElement();
            log.debug("C." + i + " " + pc.toString());
            buf.append("DBC.").append(i);
            buf.append('\t').append(pc.active);
            buf.append('\t').append(pc.valid);
            buf.append('\t').append(pc.hitRate);
            buf.append('\t').append(pc.getAverage());
            buf.append('\t').append(pc.maxTime);
            buf.append('\n');
            i++;
        }
        return buf.toString();
    }
    public static void shutdown()
    {
        // Nothing to close if the pool was never created.
        if (instance == null)
            return;
        for (Enumeration entries = instance.pool.elements(); entries.hasMoreElements();)
        {
            PooledConnection pc = (PooledConnection) entries.nextElement();
            // Slot flags are left unchanged; the closed connections are reported closed by
            // isClosed and reopened on their next checkout.
            instance.closeQuietly(pc.con);
        }
    }
//===========================================================
    public static void sleepSec(int s)
    {
        try {
            // An interrupt ends the sleep early and is not propagated.
            Thread.sleep(s * 1000);
        } catch (Exception e) { }
    }
}
