/*
 * Keeps one shared pool of JDBC connections and a background thread that watches it. The first
 * getInstance call builds the pool. It picks a resource-bundle name from the argument, then the
 * dbbroker.config system property, then JNDI. It reads the driver, URL, credentials, pool size and
 * expiry from that bundle and opens one PooledConnection per slot. pop hands out the free slot
 * that has been popped least, after probing it, and marks it active with a hold time-out. push
 * commits, frees the slot and wakes waiters through notifyAll on the instance. Once a second, run
 * calls checkPool, which force-pushes slots held past their time-out and marks dead idle slots
 * invalid.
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

/**
 *  Jdbc服务<br>
 *  <p>Jdbc联接池，内带线程，自动管理联接<br>
 *  初始化异常时退出系统<br>
 *  池空时将等待并有定时检查，与连接池有关功能<br>
 *  pop()、push()、shutdown()、checkPool()<br>
 *  PooledConnection.avgTime初次分配前无作用<br>
 *  @version 1.5.0811
 */
public class PortletJdbcBroker extends Thread{
    /** 日志引用 */
    private static UtilLog      log = null;
    /** 配置文件名称 */
    private static String configName = null;
    /** 联接池的唯一实例 */
    static private PortletJdbcBroker     instance = null;       // The single instance
    /**
     * Set only by loadResourceBundle in the constructor; expiryTime is in milliseconds and is both
     * the wait interval in pop and the default hold time-out.
     */
    static private String   driverClass;
    static private String   url;
    static private String   username;
    static private String   password;
    static private int      maxConnections;
    static private int      expiryTime;
    /**
     * Holds PooledConnection entries; the constructor adds maxConnections of them and nothing
     * removes any, so only each entry's Con is replaced later.
     */
    private Vector    pool;
    /** 每隔多少次pop()显示一次池状态 */
    private static final int	CHECK_INTERVAL = 10;
    /**
     * Counts pop calls so that every CHECK_INTERVAL-th call logs the pool, e.g. calls 10, 20 and
     * 30.
     */
    static private int popCount   = 0;
    /**
     * Counts openConnection failures in a row; a successful open resets it to 0.
     */
    static private int failCount  = 0;

    /**
     * 主构造子，由getInstance调用，只调用一次
     */
    private PortletJdbcBroker()                     // Constructor is 'private'
    {
        log = new UtilLog("JdbcBroker");

        PooledConnection pConnection;
    
        // Any failure here (no bundle, a missing key, a non-numeric pool size) is logged, and the
        // JVM exits after a 60 second pause.
        try{
	   // The order is: the name given to getInstance(String), then the system property, then JNDI.
	   String names = configName;
           log.debug("getConfig(0)="+names);
           if (names == null){
		names = getSystemConfig();
                log.debug("getSysConfig="+names);
	   }
           if (names == null){
		names = getContextConfig();
                log.debug("getCtxConfig="+names);
	   }
           configName = names;
           loadResourceBundle(configName);

           System.out.println("================= PortletJdbcBroker ====================");
	   System.out.println("Copyright : Example Co. Ltd., Copyleft (1997-2003)");
	   System.out.println("JdbcBroker: Version 1.5.0811, Author, dev@mail.example ");
	   System.out.println("JdbcDriver: " + driverClass);
	   System.out.println("JdbcURL   : " + url + ", " + username);
	   System.out.println("JdbcParams: nCon=" + maxConnections  + ", nExpiry=" + expiryTime + "ms");
	   System.out.println("========================================================");

           log.debug(driverClass);
           log.debug(url + ", " + username);
        }catch(Exception e){
           e.printStackTrace();
           log.err(e.toString()+"...EXIT");
	   sleepSec(60);
           System.exit(-1);
        }
        pool = new Vector();
        for (int i = 0; i < maxConnections; i++){
            Connection cc = openConnection();
            if (cc == null){
                log.err("连数据库失败，请检查网络及帐号");
            }
            // A failed open still adds an entry, with a null Con and bValid false;
            // getFreeConnection reopens it when that slot is chosen.
            pConnection = new PooledConnection(cc, expiryTime);
            pool.addElement(pConnection);
        }
        setName("DBPool");
        new Thread(this).start();           // 启动池检查线程
        log.debug("dbc opened " + pool.size());
    }

    /**
     * ResourceBundle.getString throws for an absent key and parseInt throws for non-numeric text;
     * both reach the constructor's catch.
     */
    private void loadResourceBundle(String file) throws Exception{
	ResourceBundle dbProps = ResourceBundle.getBundle(file);
	driverClass = dbProps.getString("jdbc.driver");
	url = dbProps.getString("jdbc.url");
	username = dbProps.getString("jdbc.username");
	password = dbProps.getString("jdbc.password");
	maxConnections = Integer.parseInt(dbProps.getString("pool.maxConnections"));
	expiryTime = Integer.parseInt(dbProps.getString("pool.expiryTime"));
    }

    /**
     * Treats an unset or empty property as absent, so the constructor falls through to the JNDI
     * lookup.
     */
    private String getSystemConfig(){
       String file = System.getProperty("dbbroker.config", "");
       if (file.length() == 0) return null;
       return file;
    }

    /**
     * A naming failure exits the JVM after a 60 second pause, so the caller gets null only in
     * theory.
     */
    private String getContextConfig(){
       try{
          InitialContext ctx = new InitialContext();
          String file = (String)ctx.lookup("java:/comp/env/dbbroker.config");
          return file;
       }catch(NamingException ne){
           ne.printStackTrace();
           log.err("getCtxConfig()..."+ne+"...EXIT");
           sleepSec(60);
           System.exit(-1);
           return null;
       }
    }

    /**
     * Loads the driver class and opens a connection with the stored settings; on any failure it
     * increments failCount and returns null.
     */
    private Connection openConnection(){
        Connection conn = null;
        try {
            // Fires when failCount is 2, 12, 22 and so on, i.e. on the attempt that follows two,
            // twelve or twenty-two failures in a row.
            if (failCount % 10 == 2){
		PortletContext.sendSMS(16, "Fail "+failCount+" times in " + this);
	    }
            Class.forName(driverClass);
            conn = DriverManager.getConnection(url, username, password);
	    failCount = 0;
        } catch (Exception e) {
	    failCount++;
            log.err("openConnection(): " + e);
	    conn = null;
        }
        log.debug("openConnection() Ok");
        return conn;
    }

    /**
     *  取一个空闲的联接
     *  @return  the least used free connection else null.
     * 
     */
    private synchronized PooledConnection getFreeConnection() throws SQLException{
        // hitRate counts pops, so choosing the lowest spreads use over the slots; null means every
        // slot is active.
        PooledConnection br = null, bn = null;
        Enumeration ee = pool.elements();
        // Every free entry qualifies. The least-popped one wins, and ties go to the earliest entry
        // in the vector.
        long minHits = Long.MAX_VALUE;
        // Find an idle and min hit rate one
        while (ee.hasMoreElements()){
            bn = (PooledConnection) ee.nextElement();
            if (!bn.bActive){
                if (bn.hitRate < minHits){ 
                    minHits = bn.hitRate;
                    br = bn;
                }    
            }
        }
        if (br == null) return null;

        // Covers a closed connection, a null Con (isClosed catches the exception) and a slot
        // marked invalid; a null result makes pop wait and retry.
        if (br.isClosed()){
	      br.bValid = false;
              br.Con = instance.openConnection();
	      if (br.Con == null){
		 log.warn("getFreeConnection():Reopen a dead connection FAIL");
		 return null;
	      }else{
	         br.bValid = true;
	      }
	}

        // Creating and closing a statement probes the link. If the probe fails and the reopen also
        // fails, the SQLException propagates, so pop returns null.
        try{
            Statement q = br.Con.createStatement();
	    q.close();
        }catch(SQLException se){
	      br.bValid = false;
              br.Con = instance.openConnection();
	      if (br.Con == null){
		 log.warn("getFreeConnection():Reopen a dead connection FAIL");
		 throw se;
	      }else{
	         br.bValid = true;
	      }
        }
        return br;
    }

    /**
     * 做孤立链接回收
     */
    public synchronized void checkPool(){
        // Called every second from run, and holds the same monitor as pop and push.
        Enumeration ee = pool.elements();
        PooledConnection pc = null;
        int ncount = 0;
        long now = System.currentTimeMillis();
	while (ee.hasMoreElements()){
	    pc = (PooledConnection) ee.nextElement();
	    // 空闲连接只做存活测试
            if (pc.isIdle()){
		// 测试死连接
		boolean bAlive = isConnectionAlive(pc.Con);
		// A dead idle slot is only marked invalid here; the next getFreeConnection that picks it
		// reopens it.
		if (!bAlive){
		   pc.setClosed();
		}
		continue;
	    }	
	    // 检查所有超时
	    long held = now - pc.timeTaken;
	    // Example: timeTaken 1000 and now 31000 give held 30000; with timeOut 20000 the slot is
	    // reclaimed.
	    if (held > pc.timeOut){
		log.debug("checkPool."+ncount+" ["+pc.timeTaken+"~"+now+"]...("+held+">"+pc.timeOut+")ms...Force push()");
		// Monitors are reentrant, so push can lock the instance while checkPool already holds it.
		// The slot becomes free even if its borrower still uses the connection.
		push(pc.Con);
		ncount++;
	    }
        }
        if (ncount>0) showPool();
    }

    /**
     * Treats a null connection or a failing createStatement as dead; the probe statement is closed
     * in every case.
     */
    private boolean isConnectionAlive(Connection con){
	Statement st = null;
	try{
            if (con == null){
                return false;
            }
	    st = con.createStatement();
            return true;
        }catch(SQLException se){
            log.warn(se.toString());
	    log.warn("需要重新连接数据库"); 
            return false;	
        }catch(Exception e){
            log.warn(e.toString());
            return false;
        }finally{
	    if (st != null){
	       try{st.close();}catch(Exception eEx){}
	    }
	}
    }

    /**
     *  返回一个取自 连接池 的有效的联接
     *  @return 联接或null
     */
    public Connection pop(){
	// Uses expiryTime as the hold time-out that checkPool enforces.
	return pop(expiryTime);
    }
       
    /**
     * iTimeOut is stored on the slot and compared against milliseconds since the pop.
     */
    public Connection pop(int iTimeOut){
	PooledConnection pc = null;
	
	if ((++popCount) % CHECK_INTERVAL == 0){
	   instance.showPool();
	}

        // All slot changes happen under the instance monitor, so the wait here pairs with
        // notifyAll in push.
        synchronized(instance)	{
            try{	
                // Wait if there was no free block
                for (;;){
                    // wait releases the monitor and returns on a push's notifyAll or after
                    // expiryTime ms; the loop then searches again.
                    pc = instance.getFreeConnection();
                    // 1. Found a free connection
                    if (pc != null) break;
                    // 2. Not found, wait for a push()notifyAll() unless the pool is empty
                    if (instance.pool.size() != 0){
                        try {
                            log.warn("pop(): NoFree: wait("+expiryTime+")...");
                            instance.wait(expiryTime);
                            log.warn("pop(): NoFree: wait("+expiryTime+")...break");
                        }catch (Exception e) {}
                    }
                }
                if (instance.pool.size() == 0){
                    log.warn("pop(): No free connections");
                    return null;
                }
                // setActive stamps timeTaken and increments hitRate, which feeds the least-used
                // choice in getFreeConnection.
                pc.setActive();
                log.debug(">>> pop()");
                pc.timeOut = iTimeOut;
                return pc.Con;
            }catch(SQLException se){
                log.warn("pop(): "+se);
                return null;
            }
	}
    }

    /**
     * Identical to push.
     */
    public void close (Connection con){
        push(con);
    }
                          
    public void push(Connection con){
        // A connection that is not in the pool, compared by identity in findPooled, is ignored.
        if ((instance == null) || (con == null)) return;

	synchronized(instance)	{
            PooledConnection pConnection = instance.findPooled(con);
            if (pConnection != null){
               try{
		  // Commit ends any open transaction before reuse; if commit or clearWarnings fails, the
		  // connection is closed, so the isClosed check below reopens it.
		  pConnection.Con.commit();
                  pConnection.Con.clearWarnings();
               }catch(Exception eSe){
		  instance.closeQuietly(pConnection.Con);
	       }
               // Free again either way; a slot whose reopen fails is reopened by getFreeConnection.
               pConnection.setInActive();
               // 判断连接是否死
	       if (pConnection.isClosed()){
		   // If the reopen fails, the method returns without notifyAll; waiters still wake when
		   // their wait times out.
		   pConnection.Con = instance.openConnection();
		   if (pConnection.Con == null){
		       log.warn("push(): Reopen a dead connection FAIL");
		       return;
		   }
	       }else{
	           log.debug("<<< push()");
	       }
	       instance.notifyAll();
            }
        }
    }

    /**
     * count is in seconds: checkPool runs every second, showPool every 753 s, and gc with
     * finalization every 987 s.
     */
    public void run(){
	int count = 0;
        for(;;){
            count++;
            sleepSec(1);
	    gcIfDue(count, 987);
	    showPoolIfDue(count, 753);
	    checkPoolIfDue(count, 1);
        }
    }
    // ================>> PRIVATE
    /**
     *  @param con Connection
     *  @return pc PooledConnection
     */
    private synchronized PooledConnection findPooled(Connection con){
            // Compares by identity, so only the exact object handed out by pop matches.
            Enumeration ee = pool.elements();
            PooledConnection pc = null;
            while (ee.hasMoreElements()){
                pc = (PooledConnection) ee.nextElement();
                if (pc.Con == con) return pc;
            }
        return null;
    }

    // =========== INNER CLASS =====================

    /**
     *  包含一个数据库联接的类型
     */
    class PooledConnection{
        public Connection Con;
        public boolean bActive;
        public boolean bValid;
        public long timeTaken;
        public long avgTime;
        public long maxTime;
        public int hitRate;
        public long timeOut;
        
        /**
         *  构造子
         */
        public PooledConnection(Connection con, int iTimeOut){
            Con = con;
            bActive = false;               // false=空闲
            bValid = con != null;
            timeTaken = 0;
            avgTime = 0;
            hitRate = 0;
            maxTime = -1;
            timeOut = iTimeOut;
        }
        
        /**
         * Example: avgTime 900 and hitRate 3 give 300 ms; holds of 120000 ms or more count in
         * hitRate but not in the sum.
         */
        protected long getAverage(){
            if (hitRate == 0) return 0;
            return (avgTime / hitRate);
        }
                
        /**
         * An invalid flag or any exception, including a null Con, counts as closed.
         */
        protected boolean isClosed(){
	    try{
                if (this.Con.isClosed()) return true;
		if (bValid == false) return true;
		return false;
            }catch(Exception eE){
		return true;
            }
        }
        /**
         * setInActive resets timeTaken to 0, so a slot with no pop time also counts as idle.
         */
        protected boolean isIdle(){
            if (bActive == false) return true;
            if (timeTaken == 0) return true;
	    return false;
        }
	
	protected void setActive(){
	    bActive = true;
	    timeTaken = System.currentTimeMillis();
            hitRate = hitRate + 1;
	}
	
	protected void setClosed(){
	    bValid = false;
	    bActive=false;
	}

	/**
	 * Example: a 150000 ms hold is left out of avgTime but still raises maxTime to 150000.
	 */
	protected void setInActive(){
	    bActive = false;
	    long held = System.currentTimeMillis() - timeTaken;
            if (held < 120000) {
		avgTime = avgTime + held;        
	    }
	    timeTaken = 0;
            if (held > maxTime) maxTime = held;
	}

        public String toString(){
            return ("Use:"+bActive+",Valid="+bValid+",Hit:"+hitRate+",Avg:"+getAverage()+",Max:"+maxTime);
        }
    }

    /**
     *  关闭所有数据库联接，对象注销前调用
     */
    protected void finalize() {  
        // Closes every connection in the pool, then logs each slot.
        shutdown();
	showPool();
        log.debug("* "+this.getClass().getName());
    }

    /**
     * Being static synchronized guarantees a single construction even under concurrent first
     * calls.
     */
    static public synchronized PortletJdbcBroker getInstance(){
        if (instance==null){
            instance = new PortletJdbcBroker();      // 初始线程所属的类
        }
        return instance;
    }
    
    /**
     * cfgFile takes effect only if this call creates the instance; later calls ignore it.
     */
    static public synchronized PortletJdbcBroker getInstance(String cfgFile){
        if (instance==null){
	    configName = cfgFile;
            instance = new PortletJdbcBroker();      // 初始线程所属的类
        }
        return instance;
    }

    /**
     *  给静态方法调用，执行更新语句，返回是否成功
     */
    static public boolean executeUpdate(String sql){
        // Returns false when no connection is available or the SQL fails; the connection goes back
        // to the pool in finally.
        Connection con = null;
        Statement q = null;
	PortletJdbcBroker broker = getInstance();
        try{
            con = broker.pop();
	    if (con == null) return false;
            q = con.createStatement();
	    q.executeUpdate(sql);
	    return true;
        }catch (SQLException se){
            log.err("executeUpdate():" + se.getMessage());
	    return false;
        }finally{
            try{
                if (con !=null) broker.push(con);
	        if (q !=null) q.close();
            }catch (SQLException eSe) {}
        }
    }

    /**
     *  给静态方法调用，表达式有返回值
     */
    static public ResultSet executeQuery(String query) throws SQLException{
	// expiryTime is set only by the constructor; without this call a first use would pass 0, and
	// checkPool would reclaim the connection almost at once.
	getInstance(); // loads expiryTime
	return executeQuery(query, expiryTime);
    }

    static public ResultSet executeQuery(String query, int iTimeOut) throws SQLException{
	Connection con = null;
        Statement q = null;
	PortletJdbcBroker broker = getInstance();
        // The rows are copied into a disconnected CachedRowSet, so the statement is closed and the
        // connection pushed back before the rows are returned.
        con = broker.pop(iTimeOut);
	// The statement is closed and the connection pushed back even when the query throws; the
	// exception still reaches the caller.
	if (con == null) throw new SQLException("executeQuery(): No free connections");
	try{
	    q = con.createStatement();
	    CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
	    rows.populate(q.executeQuery(query));
	    return rows;
	}finally{
	    if (q != null) q.close();
	    broker.push(con);
	}
    }

    /**
     * Logs each slot's toString with its index, with no locking.
     */
    public void showPool(){
        Enumeration ee = pool.elements();
        PooledConnection pc;
	int ns = 0;
	while (ee.hasMoreElements()){
            pc = (PooledConnection) ee.nextElement();
            log.debug("C."+ns+" "+pc.toString());
	    ns++;
        }
    }
    
    /**
     * Closes the connections but keeps the entries; a later pop sees them as closed and reopens
     * them.
     */
    public static void shutdown(){
        if (instance == null) return;
        PooledConnection pConnection = null;
        Enumeration ee = instance.pool.elements();
        while (ee.hasMoreElements()){
            pConnection = (PooledConnection) ee.nextElement();
	    instance.closeQuietly(pConnection.Con);
        }
    }

    // ============= private up =====================

    private void gcIfDue(int count, int every){
	// Example: with every 987, this runs when count is 987, 1974 and so on.
	if (count % every == 0){
	    System.gc();
	    System.runFinalization();
	}
    }

    private void showPoolIfDue(int count, int every){
	if (count % every == 0){
	     instance.showPool();
	}
    }

    private void checkPoolIfDue(int count, int every){
	if (count % every == 0){
	     instance.checkPool();
	}
    }

    /**
     * Swallows every exception, including the one a null connection causes.
     */
    private void closeQuietly(Connection con){
	try{
	     con.close();
	}catch(Exception e){}
    }

    /**
     * s is in seconds; an interrupt just ends the sleep early.
     */
    public static void sleepSec(int s){
        try {
            Thread.sleep(s * 1000);
	} catch (Exception e) { }
    }

}
// JdbcBroker
