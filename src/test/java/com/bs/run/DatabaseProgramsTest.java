/*
 * Runs jsql on schema.sql once before the tests and keeps its output for the first test. Later
 * tests start jsql on other scripts, NameImpByDB, and the portlet runner as child JVMs against the
 * database that script builds. NameImpByDB and the runner are given -Ddbbroker.config=jdbc to
 * select the JDBC configuration.
 */
package com.bs.run;

import static org.junit.Assert.*;

import com.bs.JavaProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * jsql, the runner's TickletJdbc and NameImpByDB started as programs on the database that
 * schema.sql makes.
 */
public class DatabaseProgramsTest
{
	static String schemaRun;

	@BeforeClass
	public static void loadSchema() throws Exception
	{
		// The output is kept in a static field because the schema must exist before the other
		// tests run, yet only the first test checks the output.
		JavaProcess p = new JavaProcess("com.bs.tools.jsql", "schema.sql");
		assertTrue(p.waitExit(60));
		schemaRun = p.output();
	}

	@Test
	public void jsqlRunsTheSchemaAndPrintsSelects()
	{
		assertTrue(schemaRun.indexOf("SUCC # CREATE SCHEMA MOBILE AUTHORIZATION DBA;...false") >= 0);
		assertTrue(schemaRun.indexOf("SUCC # CREATE PROCEDURE MOBILE.PAYREQ") >= 0);
		assertTrue(schemaRun.indexOf("01006000\txmop://127.0.0.1:9001/area01") >= 0);
		assertTrue(schemaRun.indexOf(" HOSTID URI...(2,2)") >= 0);
		assertTrue(schemaRun.indexOf("SUCC # SELECT * FROM MOBILE.NS_HOST;...true") >= 0);
	}

	@Test
	public void jsqlPrintsNonAsciiValuesAsTheDatabaseGivesThem()
	{
		// toGBK is expected to return Chinese and accented Latin text unchanged.
		assertEquals("张三 José", com.bs.tools.jsql.toGBK("张三 José"));
	}

	@Test
	public void jsqlGoesOnAfterADropAndStopsAtOtherFailures() throws Exception
	{
		// jsql is run with no argument, so it reads mysql.sql. A failed drop must not stop the
		// script, while a failed insert must, so J2 is never created.
		JavaProcess.write("mysql.sql", "drop table TEST.NOT_THERE;\ncreate table TEST.J1 (ID int);\n"
			+ "insert into TEST.NOT_THERE values (1);\ncreate table TEST.J2 (ID int);\n");
		JavaProcess p = new JavaProcess("com.bs.tools.jsql");
		assertTrue(p.waitExit(60));
		String out = p.output();
		assertTrue(out.indexOf("FAIL # drop table TEST.NOT_THERE;") >= 0);
		assertTrue(out.indexOf("SUCC # create table TEST.J1 (ID int);") >= 0);
		assertTrue(out.indexOf("FAIL # insert into TEST.NOT_THERE values (1);") >= 0);
		assertTrue(out.indexOf("TEST.J2") < 0);
	}

	@Test
	public void jsqlSkipsAOneLineCommentAndJoinsAStatementsLines() throws Exception
	{
		// The one-line comment is skipped and the two lines of the statement are joined with a
		// space.
		JavaProcess.write("lines.sql", "/* a comment on one line */\ncreate table\nTEST.J3 (ID int);\n");
		JavaProcess p = new JavaProcess("com.bs.tools.jsql", "lines.sql");
		assertTrue(p.waitExit(60));
		assertTrue(p.output(), p.output().indexOf("SUCC # create table TEST.J3 (ID int);") >= 0);
	}

	@Test
	public void nameImpByDBPrintsEachLookup() throws Exception
	{
		JavaProcess p = new JavaProcess(new String[] { "-Ddbbroker.config=jdbc" }, "com.bs.rmi.NameImpByDB");
		assertTrue(p.waitExit(60));
		String out = p.output();
		assertTrue(out.indexOf("host = 127.0.0.1:9003...mobile") >= 0);
		assertTrue(out.indexOf("host = 127.0.0.1:9000...center") >= 0);
		assertTrue(out.indexOf("Url  = XMOP://127.0.0.1:9001/area01") >= 0);
	}

	@Test
	public void tickletJdbcRunsItsSixSteps() throws Exception
	{
		JavaProcess runner = new JavaProcess(new String[] { "-Ddbbroker.config=jdbc" }, "com.bs.portlet.Main",
			"portlet-jdbc");
		try
		{
			// Waits for the stored-procedure step, which prints after the earlier steps checked
			// below.
			assertTrue(runner.output(), runner.waitFor("SUCC : 调用存储过程", 60));
			String out = runner.output();
			// The first query runs before the table exists, so the error it prints is expected.
			assertTrue(out.indexOf("doQuery(): java.sql.SQLSyntaxErrorException") >= 0);
			assertTrue(out.indexOf("SUCC : create table test.empdemo") >= 0);
			assertTrue(out.indexOf("SUCC : insert into test.empdemo values (1, 'Jane Doe', 12)/inserted:1") >= 0);
			assertTrue(out.indexOf("1\tJane Doe\t12\t") >= 0);
			// Two rows are deleted, so two rows must be in the table by then.
			assertTrue(out.indexOf("/deleted:2") >= 0);
			assertTrue(out.matches("(?s).*\\.\\.\\.\\[\\d+\\] request \\d+: 13800000001 pays 100000 for 1257 on 20030804.*"));
			// The table is dropped as the last step.
			assertTrue(runner.waitFor("SUCC : drop table test.empdemo", 10));
		}
		finally
		{
			runner.stop();
		}
	}
}
