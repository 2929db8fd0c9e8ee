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

/**
 * Fixed-size connection pool, created once through getInstance. This object is also the Runnable
 * of a background thread that checks the pool every 10 seconds.
 */
public class PortletJdbc5Broker extends Thread {

    class PooledConnection {
        public Connection con = null;
        public boolean active;
        public boolean valid;
        public long timeTaken;
        public long avgTime;
        public long maxTime;
        public int hitRate;
        public long timeOut;
        public PooledConnection(Connection connection, int i) {
            con = connection;
            active = false;
            valid = con != null;
            timeTaken = 0;
            avgTime = 0;
            hitRate = 0;
            // Starting at -1 makes the first release always set maxTime.
            maxTime = -1;
            timeOut = i;
        }
        protected long getAverage() {
            return hitRate != 0 ? avgTime / hitRate : 0;
        }
        /**
         * Also true when the entry is marked invalid, or when con is null, because the resulting
         * exception is caught.
         */
        protected boolean isClosed() {
            try {
                if (con.isClosed())
                    return true;
                if (valid) {
                    return false;
                }
            } catch (Exception exception) { return true; }
            return true;
        }
        /**
         * An entry counts as idle when it is not checked out, or when no checkout start time is
         * recorded.
         */
        protected boolean isIdle() {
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
        /**
         * Only holds under 2 minutes are added to avgTime, but hitRate counts every pop. So holds
         * of 1000 ms, 3000 ms and 150000 ms give an average of 4000/3, about 1333 ms, while
         * maxTime becomes 150000.
         */
        protected void setInActive() {
            active = false;
            // An entry that is not checked out has no hold to measure.
            long l = timeTaken == 0 ? 0 : System.currentTimeMillis() - timeTaken;
            if (l < 2 * 60 * 1000)
                avgTime += l;
            timeTaken = 0;
            if (l > maxTime)
                maxTime = l;
        }
        public String toString() {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("Use:").append(active);
            stringbuffer.append(",Valid=").append(valid);
            stringbuffer.append(",Hit:").append(hitRate);
            stringbuffer.append(",Avg:").append(getAverage());
            stringbuffer.append(",Max:").append(maxTime);
            return stringbuffer.toString();
        }
    }
//===========================================================
// Thread: pool[未使用] & pool[busy] checking.
//===========================================================
    @Override
	public void run() {
        // One pass per second. GC runs every 999 passes, the pool dump every 777 and the health
        // check every j = 10 passes.
        int i = 0;
        int j = 10;
        do {
            i++;
            sleepSec(1);
            gcIfDue(i, 999);
            showPoolIfDue(i, 777);
            checkPoolIfDue(i, j);
        } while (true);
    }
    private static UtilLog log = null;
    private static String configName = null;
    private static PortletJdbc5Broker instance = null;
    private static String driverClass;
    private static String url;
    private static String username;
    private static String password;
    private static int maxConnections;
    private static int expiryTime;
    private Vector pool;
    private static final int CHECK_INTERVAL = 10;
    private static int popCount = 0;
    private static int failCount = 0;
    private PortletJdbc5Broker() {
        log = new UtilLog("JdbcBroker5");
        try {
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
            sleepSec(60);
            System.exit(-1);
        }
        // A slot is added even when its connection failed to open. It starts invalid, so
        // getFreeConnection reopens it on first use.
        pool = new Vector(maxConnections);
        for (int i = 0; i < maxConnections; i++)
        {
            Connection connection = openConnection();
            if (connection == null)
                log.err("连数据库失败，请检查网络及帐号");
            PooledConnection pooledconnection = new PooledConnection(connection, expiryTime);
            pool.addElement(pooledconnection);
        }

        setName("DBPool");
        // The started thread wraps this object and runs run() above. The name set just before
        // belongs to this object, not to that thread.
        new Thread(this).start();
        log.debug("dbc opened " + pool.size());
    }
    /**
     * Lookup order: a name given to getInstance(String), then the dbbroker.config system property,
     * then JNDI. The first non-null one wins.
     */
    private String resolveConfig() {
        String s = null;
        if (s == null) {
            s = configName;
            log.debug("getConfig(0)=" + s);
        }
        if (s == null) {
            s = getSystemConfig();
            log.debug("getSysConfig=" + s);
        }
        if (s == null) {
            s = getContextConfig();
            log.debug("getCtxConfig=" + s);
        }
        return s;
    }
    private void gcIfDue(int i, int j) {
        if (i % j == 0) {
            System.gc();
            System.runFinalization();
        }
    }
    private void loadConfig(String s) throws Exception {
        ResourceBundle resourcebundle = ResourceBundle.getBundle(s);
        driverClass = resourcebundle.getString("jdbc.driver");
        url = resourcebundle.getString("jdbc.url");
        username = resourcebundle.getString("jdbc.username");
        password = resourcebundle.getString("jdbc.password");
        maxConnections = Integer.parseInt(resourcebundle.getString("pool.maxConnections"));
        expiryTime = Integer.parseInt(resourcebundle.getString("pool.expiryTime"));
    }
    private void closeQuietly(Connection connection) {
        try {
            log.debug("* closeConnection()");
            connection.close();
        } catch (Exception exception) { }
    }
    private String getSystemConfig() {
        // An empty property is treated as unset.
        String s = System.getProperty("dbbroker.config", "");
        if (s.length() == 0)
        return null;
        else
        return s;
    }
    private void showPoolIfDue(int i, int j) {
        if (i % j == 0)
            instance.showPool();
    }
    /**
     * Matching is by reference identity. A connection that did not come from this pool yields
     * null.
     */
    private synchronized PooledConnection findEntry(Connection connection) {
        PooledConnection pooledconnection = null;
        Enumeration enumeration = pool.elements();
        for (; enumeration.hasMoreElements();) {
        PooledConnection pooledconnection1 = (PooledConnection) enumeration.nextElement();
        if (pooledconnection1.con != connection)
        continue;
        pooledconnection = pooledconnection1;
        break;
        }
        return pooledconnection;
    }
    /**
     * A failed JNDI lookup ends the process, so this must stay the last source tried.
     */
    private String getContextConfig() {
        String s = null;
        try {
            InitialContext initialcontext = new InitialContext();
            s = (String) initialcontext.lookup("java:/comp/env/" + "dbbroker.config");
        } catch (NamingException namingexception) {
            namingexception.printStackTrace();
            log.err("getCtxConfig()..." + namingexception + "...EXIT");
            sleepSec(60);
            System.exit(-1);
        }
        return s;
    }
    private void checkPoolIfDue(int i, int j) {
        if (i % j == 0)
            instance.checkPool();
    }
    private boolean testConnection(Connection connection) {
        boolean flag = false;
        Statement statement = null;
        try {
            if (connection == null) {
                return false;
            }
            statement = connection.createStatement();
            flag = true;
        } catch (SQLException sqlexception) {
            log.warn("checkPool() " + sqlexception.toString()
            + "...需要重连数据库");
        flag = false;
        } catch (Exception exception) {
            log.warn("checkPool() " + exception.toString());
            flag = false;
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (Exception _ex) { }
        }
        return flag;
    }

    //-----------------------------------------------------
    private Connection openConnection() {
        Connection connection = null;
        try {
            // failCount counts consecutive failures and resets on success. An SMS goes out before
            // attempts 3, 13, 23 and so on.
            if (failCount % 10 == 2)
                PortletContext.sendSMS(0x10, "Fail " + failCount + " times in " + this);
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
        PooledConnection pooledconnection = null;
        Enumeration enumeration = pool.elements();
        while (enumeration.hasMoreElements()) {
            PooledConnection pooledconnection1 = (PooledConnection) enumeration
            .nextElement();
            if (!pooledconnection1.active) {
                pooledconnection = pooledconnection1;
                break;
            }
        }
        if (pooledconnection == null) {
            return null;
        }
        if (pooledconnection.isClosed()) {
            pooledconnection.valid = false;
            pooledconnection.con = instance.openConnection();
            if (pooledconnection.con == null) {
                log
                .warn("getFreeConnection():Reopen a dead connection FAIL");
                return null;
            }
            pooledconnection.valid = true;
        }
        // The statement probe catches connections that look open but no longer work. If reopening
        // fails, the original SQLException goes to the caller.
        try {
            Statement statement = pooledconnection.con.createStatement();
            statement.close();
        } catch (SQLException sqlexception) {
            pooledconnection.valid = false;
            instance.closeQuietly(pooledconnection.con);
            pooledconnection.con = instance.openConnection();
        if (pooledconnection.con == null) {
            log.warn("getFreeConnection():Reopen a dead connection FAIL");
            throw (sqlexception);
        }
        pooledconnection.valid = true;
        }
        return pooledconnection;
    }
    /**
     * Closes idle entries that fail the probe. Forces back busy entries held past their own
     * timeOut. With timeTaken 1000, now 40000 and timeOut 30000, the 39000 ms hold is pushed.
     */
    public synchronized void checkPool() {
        int i = 0;
        Enumeration enumeration = pool.elements();
        long l = System.currentTimeMillis();
        while (enumeration.hasMoreElements()) {
        PooledConnection pooledconnection = (PooledConnection) enumeration.nextElement();
        // Closed or invalid entries are left for getFreeConnection to reopen.
        if (pooledconnection.isClosed())
        continue;
        if (pooledconnection.isIdle()) {
        boolean flag = testConnection(pooledconnection.con);
        if (!flag) {
        closeQuietly(pooledconnection.con);
        pooledconnection.setInActive();
        pooledconnection.setClosed();
        i++;
        }
        } else {
        long l1 = l - pooledconnection.timeTaken;
        if (l1 > pooledconnection.timeOut) {
        log.debug("checkPool.[" + pooledconnection.timeTaken + "~" + l + "]...(" + l1 + ">" + pooledconnection.timeOut + ")ms...Force push()");
        push(pooledconnection.con);
        i++;
        }
        }
        }
        if (i > 0)
        showPool();
    }
    public void close(Connection connection) {
        push(connection);
    }
    /**
     * The rows are copied into a disconnected CachedRowSet; the statement is closed and the
     * connection pushed back before it is returned. i is the checkout timeout meanwhile.
     */
    public static ResultSet executeQuery(String s) throws SQLException {
        getInstance(); // loads expiryTime
        return executeQuery(s, expiryTime);
    }
    public static ResultSet executeQuery(String s, int i) throws SQLException {
        PortletJdbc5Broker jdbcbroker = getInstance();
        Connection connection = jdbcbroker.pop(i);
        if (connection == null)
            throw new SQLException("executeQuery(): No free connections");
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet resultset = statement.executeQuery(s);
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(resultset);
            return rows;
        } finally {
            if (statement != null)
                statement.close();
            jdbcbroker.push(connection);
        }
    }
    public static boolean executeUpdate(String s) {
        boolean flag = false;
        PortletJdbc5Broker jdbcbroker;
        Connection connection;
        Statement statement = null;
        jdbcbroker = getInstance();
        connection = jdbcbroker.pop();
        if (connection == null)
            return flag;
        try {
        // The return inside try still runs finally. The connection is pushed, and so committed,
        // before the statement is closed.
        statement = connection.createStatement();
        statement.executeUpdate(s);
        flag = true;
        return flag;
        } catch (SQLException sqlexception) {
        log.err("executeUpdate():" + sqlexception.getMessage());
        } finally {
        try {
        if (connection != null) {
        jdbcbroker.push(connection);
        }
        if (statement != null)
        statement.close();
        } catch (SQLException _ex) { }
        }
        return flag;
    }
    @Override
	protected void finalize() {
        // Closes all pooled connections when the broker is collected.
        shutdown();
        showPool();
        log.debug("* " + getClass().getName());
    }
    public synchronized static PortletJdbc5Broker getInstance() {
        if (instance == null)
            instance = new PortletJdbc5Broker();
        return instance;
    }
    /**
     * s is used only if no instance exists yet. Later calls ignore it.
     */
    public synchronized static PortletJdbc5Broker getInstance(String s) {
        if (instance == null) {
            configName = s;
            instance = new PortletJdbc5Broker();
        }
        return instance;
    }

    public Connection pop() {
        return pop(expiryTime);
    }
    /**
     * i becomes the checkout timeout in ms that checkPool enforces for this connection.
     */
    public Connection pop(int i) {
        showPoolIfDue(++popCount, 10);
        synchronized (instance) {
            PooledConnection pooledconnection;
            do {
                try {
                    pooledconnection = instance.getFreeConnection();
                } catch (SQLException sqlexception)
                {
                    log.warn("pop(): " + sqlexception);
                    return null;
                }
                if (pooledconnection != null)
                    break;
                // an empty pool can never yield a connection
                if (instance.pool.size() == 0)
                    break;
                if (pooledconnection == null && instance.pool.size() != 0)
                {
                    try {
                        log.warn("pop(): NoFree: wait(" + expiryTime + ")...");
                        // wait releases the monitor so push can return connections. Each push ends
                        // in notifyAll, and otherwise the loop retries after expiryTime ms.
                        instance.wait(expiryTime);
                        log.warn("pop(): NoFree: wait(" + expiryTime + ")...break");
                    } catch (Exception _ex) { }
                }
            } while (true);
            if (instance.pool.size() == 0)
            {
                log.warn("pop(): No free connections");
                return null;
            }
            // setActive records the start time that checkPool and setInActive measure from.
            pooledconnection.setActive();
            log.debug(">>> pop()");
            pooledconnection.timeOut = i;
            return pooledconnection.con;
        }
    }
    public void push(Connection connection)
    {
        if (instance == null)
            return;
        if (connection == null)
            return;
        synchronized (instance) {
            PooledConnection pooledconnection = instance.findEntry(connection);
            if (pooledconnection == null)
            {
                return;
            }
            // Commits pending work before reuse. If commit or clearWarnings fails, the connection
            // is closed so it is reopened just below.
            try {
                pooledconnection.con.commit();
                pooledconnection.con.clearWarnings();
            } catch (Exception _ex) {
                instance.closeQuietly(pooledconnection.con);
            }
            // Free again either way; a slot whose reopen fails is reopened by getFreeConnection.
            pooledconnection.setInActive();
            if (pooledconnection.isClosed())
            {
                pooledconnection.con = instance.openConnection();
                if (pooledconnection.con == null)
                {
                    log.warn("push(): Reopen a dead connection FAIL");
                    // Returning here skips notifyAll, so waiters in pop resume only when their
                    // wait times out.
                    return;
                }
            } else
            {
                log.debug("<<< push()");
            }
        instance.notifyAll();
        }
    }
    public String showPool()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        Enumeration enumeration = pool.elements();
        stringbuffer.append("DBC.\tInUse,\tValid,\tHit,\tAVG\n");
        for (; enumeration.hasMoreElements();)
        {
            PooledConnection pooledconnection = (PooledConnection) enumeration.nextElement();
            log.debug("C." + i + " " + pooledconnection.toString());
            stringbuffer.append("DBC.").append(i);
            stringbuffer.append('\t').append(pooledconnection.active);
            stringbuffer.append('\t').append(pooledconnection.valid);
            stringbuffer.append('\t').append(pooledconnection.hitRate);
            stringbuffer.append('\t').append(pooledconnection.getAverage());
            stringbuffer.append('\t').append(pooledconnection.maxTime);
            stringbuffer.append('\n');
            i++;
        }
        return stringbuffer.toString();
    }
    /**
     * Closes every connection but keeps the entries. A later pop reopens them through isClosed.
     */
    public static void shutdown()
    {
        if (instance == null)
            return;
        for (Enumeration enumeration = instance.pool.elements(); enumeration.hasMoreElements();)
        {
            PooledConnection pooledconnection = (PooledConnection) enumeration
            .nextElement();
            instance.closeQuietly(pooledconnection.con);
        }
    }
//===========================================================
    public static void sleepSec(int i)
    {
        try {
            // An interrupt is swallowed and simply ends the sleep early.
            Thread.sleep(i * 1000);
        } catch (Exception _ex) { }
    }
}
