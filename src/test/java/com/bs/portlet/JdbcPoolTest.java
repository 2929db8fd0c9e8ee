/*
 * Runs the same checks on PortletJdbc5Broker and PortletJdbcBroker through the small Pool
 * interface, against the HSQLDB file database that jsql builds from schema.sql. Both brokers read
 * one properties bundle that caps each pool at two connections. Every test loops over both pools
 * and pushes back each connection it borrows, so the next test starts with a full pool. A pop that
 * should block is run on a helper thread, and the test judges it by whether that thread is still
 * alive after a timed join.
 */
package com.bs.portlet;

import static org.junit.Assert.*;

import com.bs.JavaProcess;
import com.bs.tools.jsql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both pools and PortletJdbc4 on the file database that jsql builds from schema.sql.
 */
public class JdbcPoolTest
{
	/** What the tests use of each pool. */
	interface Pool
	{
		Connection pop();
		Connection pop(int timeout);
		void push(Connection c);
		void checkPool();
	}

	/**
	 * pool5 wraps PortletJdbc5Broker and pool wraps PortletJdbcBroker; both come from
	 * pooltest.properties.
	 */
	static Pool pool5, pool;

	@BeforeClass
	public static void makeDatabase() throws Exception
	{
		// Builds the database before either broker opens a connection to it.
		jsql.getCmds("schema.sql");
		jsql.doCmds();
		// pool.maxConnections=2 is what the blocking tests rely on: two pops empty a pool and a
		// third one waits.
		JavaProcess.write("pooltest.properties", "jdbc.driver=org.hsqldb.jdbc.JDBCDriver\n"
			+ "jdbc.url=jdbc:hsqldb:file:db/portlet;hsqldb.lock_file=false\njdbc.username=SA\njdbc.password=\n"
			+ "pool.maxConnections=2\npool.expiryTime=30000\n");
		// getInstance("pooltest") reads the file written just above, so the write has to come
		// first.
		final PortletJdbc5Broker b5 = PortletJdbc5Broker.getInstance("pooltest");
		pool5 = new Pool() {
			public Connection pop() { return b5.pop(); }
			public Connection pop(int t) { return b5.pop(t); }
			public void push(Connection c) { b5.push(c); }
			public void checkPool() { b5.checkPool(); }
		};
		final PortletJdbcBroker b = PortletJdbcBroker.getInstance("pooltest");
		pool = new Pool() {
			public Connection pop() { return b.pop(); }
			public Connection pop(int t) { return b.pop(t); }
			public void push(Connection c) { b.push(c); }
			public void checkPool() { b.checkPool(); }
		};
	}

	@Test
	public void poolsLendConnectionsAndRunStatements() throws Exception
	{
		for (Pool p : new Pool[] { pool5, pool })
		{
			Connection c = p.pop();
			ResultSet rs = c.createStatement().executeQuery("select URI from MOBILE.NS_HOST where HOSTID='01006000'");
			assertTrue(rs.next());
			assertEquals("xmop://127.0.0.1:9001/area01", rs.getString(1));
			p.push(c);
		}
		// The static executeUpdate helpers report success as true or false; bad SQL gives false
		// rather than an exception.
		assertTrue(PortletJdbc5Broker.executeUpdate("insert into MOBILE.NS_HOST values ('02000000', 'xmop://h:1/five')"));
		assertTrue(PortletJdbcBroker.executeUpdate("insert into MOBILE.NS_HOST values ('03000000', 'xmop://h:1/four')"));
		assertFalse(PortletJdbc5Broker.executeUpdate("insert into NO_SUCH_TABLE values (1)"));
		// The count of 2 covers one insert made through each broker, so both brokers see the same
		// database.
		ResultSet rs = PortletJdbc5Broker.executeQuery("select count(*) from MOBILE.NS_HOST where URI like 'xmop://h:1/%'");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		rs = PortletJdbcBroker.executeQuery("select HOSTID from MOBILE.NS_HOST where URI='xmop://h:1/five'");
		assertTrue(rs.next());
		assertEquals("02000000", rs.getString(1));
		for (Pool p : new Pool[] { pool5, pool })
		{
			// the queries gave their connections back: both can be borrowed at once
			Connection a = popSoon(p);
			// If either query had kept its connection, the pool would hold only one free
			// connection and this second pop would still be waiting.
			Connection b = popSoon(p);
			assertNotNull("a query keeps no connection", b);
			p.push(a);
			p.push(b);
		}
	}

	/** A pop on another thread; null when it still waits after three seconds. */
	static Connection popSoon(final Pool p) throws InterruptedException
	{
		// A one-element array lets the lambda hand its result back to this thread.
		final Connection[] got = new Connection[1];
		Thread t = new Thread(() -> got[0] = p.pop());
		// Marked as a daemon so that a pop which never returns does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		// If pop is still blocked after the join, got[0] stays null.
		t.join(3000);
		return got[0];
	}

	/** A pop on another thread into got[0]; it is still waiting a second later. */
	static Thread popWaiting(final Pool p, final Connection[] got) throws InterruptedException
	{
		// Not a daemon and not stopped here; the caller must push a connection and join the
		// thread.
		Thread t = new Thread(() -> got[0] = p.pop());
		t.start();
		t.join(1000);
		assertTrue("pop waits while the pool is empty", t.isAlive());
		return t;
	}

	@Test
	public void popWaitsWhileAllAreBorrowedAndPushWakesIt() throws Exception
	{
		for (final Pool p : new Pool[] { pool5, pool })
		{
			Connection a = p.pop();
			Connection b = p.pop();
			final Connection[] third = new Connection[1];
			// Both connections are already borrowed, so this pop has to wait.
			Thread t = popWaiting(p, third);
			p.push(a);
			t.join(5000);
			// The waiting pop is expected to receive exactly the connection that was pushed.
			assertSame(a, third[0]);
			p.push(b);
			p.push(third[0]);
		}
	}

	@Test
	public void checkPoolTakesBackABorrowHeldPastItsTimeout() throws Exception
	{
		for (Pool p : new Pool[] { pool5, pool })
		{
			// Borrowed with a 100 ms timeout, while kept uses the plain pop(). After 300 ms
			// checkPool must reclaim held, so the next pop returns it without any push.
			Connection held = p.pop(100);
			Connection kept = p.pop();
			Thread.sleep(300);
			p.checkPool();
			assertSame(held, p.pop());
			p.push(held);
			p.push(kept);
		}
	}

	@Test
	public void aClosedConnectionIsReopened() throws Exception
	{
		for (Pool p : new Pool[] { pool5, pool })
		{
			Connection a = p.pop();
			Connection b = p.pop();
			p.push(a);
			p.push(b);
			// The connections are closed while they sit in the pool, so the next pop must hand out
			// a new, open connection and not a or b.
			a.close();
			b.close();
			Connection c = p.pop();
			assertFalse(c.isClosed());
			assertNotSame(a, c);
			assertNotSame(b, c);
			assertTrue(c.createStatement().executeQuery("select * from MOBILE.NS_HOST").next());
			p.push(c);
		}
	}

	@Test
	public void aConnectionClosedWhileBorrowedIsFreeAgainAfterItsPush() throws Exception
	{
		for (Pool p : new Pool[] { pool5, pool })
		{
			Connection a = p.pop();
			Connection b = p.pop();
			// The connection is closed while it is borrowed; its push must still free a slot, so
			// popSoon gets a reopened connection instead of blocking.
			a.close();
			p.push(a);
			Connection c = popSoon(p);
			assertNotNull("the reopened slot is free", c);
			assertFalse(c.isClosed());
			p.push(b);
			p.push(c);
		}
	}

	@Test
	public void pushOfAForeignConnectionDoesNothing() throws Exception
	{
		// A connection to a separate in-memory database that neither pool handed out.
		Connection foreign = DriverManager.getConnection("jdbc:hsqldb:mem:foreign", "SA", "");
		for (Pool p : new Pool[] { pool5, pool })
		{
			Connection a = p.pop();
			Connection b = p.pop();
			// Pushing a connection the pool did not lend must neither close it nor free a slot, so
			// the third pop below still waits until a is pushed.
			p.push(foreign);
			assertFalse(foreign.isClosed());
			final Connection[] third = new Connection[1];
			Thread t = popWaiting(p, third);
			p.push(a);
			t.join(5000);
			p.push(b);
			p.push(third[0]);
		}
		foreign.close();
	}

	@Test
	public void portletJdbc4RunsStatementsOnAPooledConnection() throws Exception
	{
		// PortletJdbc4 borrows through PortletJdbc5Broker.getInstance(). The assertSame at the end
		// expects that to be the same broker as pool5.
		PortletJdbc jdbc = new PortletJdbc4();
		Statement stmt = jdbc.createStatement();
		stmt.execute("create table TEST.T4 (ID int, NAME varchar(10))");
		assertEquals(1, jdbc.executeUpdate("insert into TEST.T4 values (1, 'one')"));
		PreparedStatement ps = jdbc.prepareStatement("select NAME from TEST.T4 where ID=?");
		ps.setInt(1, 1);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("one", rs.getString(1));
		// The procedure's fifth and sixth parameters are out parameters: a positive request number
		// and a text built from the inputs. The first input is sent with trailing blanks, and the
		// expected text shows it without them.
		CallableStatement cs = jdbc.prepareCallStatement("{call mobile.payreq(?,?,?,?,?,?)}");
		cs.setString(1, "13800000001  ");
		cs.setInt(2, 500);
		cs.setString(3, "77");
		cs.setString(4, "20240101");
		cs.registerOutParameter(5, Types.INTEGER);
		cs.registerOutParameter(6, Types.VARCHAR);
		cs.execute();
		assertTrue(cs.getInt(5) > 0);
		assertEquals("request " + cs.getInt(5) + ": 13800000001 pays 500 for 77 on 20240101", cs.getString(6));
		Connection c = jdbc.getConn();
		jdbc.close();
		// close() pushed the connection back, and the test expects pool5's next pop to return that
		// same connection.
		assertSame("close gave the connection back", c, pool5.pop());
		pool5.push(c);
		Connection other = pool5.pop();
		pool5.push(other);
	}
}
