/*
 * Runs one JDBC step per scheduled tick against a demo table, chosen by a shared counter, so
 * consecutive ticks drop, create, fill, query, empty the table and then call a stored procedure.
 * OnTick advances the static counter, fetches the SMS sender from the portlet context the first
 * time, and calls doQuery. doQuery opens a PortletJdbc4 connection, runs the step for count % 6,
 * and closes the connection in its finally block. Errors are printed and logged rather than
 * rethrown, so the next tick still runs.
 */
package com.bs.run;

import com.bs.portlet.Logger4;
import com.bs.portlet.LoggerInf;
import com.bs.portlet.PortletContext;
import com.bs.portlet.PortletJdbc;
import com.bs.portlet.PortletJdbc4;
import com.bs.portlet.TickletGeneric;
import com.bs.utils.SendSMInf;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class TickletJdbc extends TickletGeneric
{
	/**
	 * Static, so every instance shares it; each constructor call replaces it.
	 */
	private static LoggerInf logger = null;
	/**
	 * Cached from the portlet context on the first tick and reused after that.
	 */
	private static SendSMInf sender = null;
	/**
	 * Starts at 5 so the first OnTick raises it to 6, and 6 % 6 = 0 makes the first step the drop.
	 */
	private static int count = 5;

	/** 构造函数 */
	public TickletJdbc()
	{
		logger = new Logger4("TickletJdbc");
	}

	/** 初始化 */
	public void OnInit() throws Exception { }

	/** 定时调度 */
	public void OnTick()
	{
		count++;
		logger.info("----- START for " + count + " -----");
		// Looked up only while still null, so a sender obtained once is kept for all later ticks.
		if (sender == null)
			sender = PortletContext.getInstance().getSender();
		doQuery();
		logger.info("----- END/" + interval +"s -----");
	}
	/** 说明消息 */
	public String getInfo()
	{
		// Fixed version and contact string reported for this ticklet.
		return "v1.3.0807, dev@mail.example";
	}
	/** 测试JDBC数据库连接池 */
	private void doQuery()
	{
		PortletJdbc jdbc = null;
		Statement stmt = null;
		try
		{
			jdbc = new PortletJdbc4();

			if (jdbc == null)
				logger.warn("连接数据库失败！");
			else
				stmt = jdbc.createStatement();

			PreparedStatement pstmt = null;
			CallableStatement cstmt = null;
			String sql = null;
			// Step mapping: 0 drop, 1 create, 2 insert, 3 select, 4 delete, 5 procedure call. The
			// sequence then repeats, so a drop always precedes the next create.
			switch (count % 6)
			{
				case 0 :
					sql = "drop table test.empdemo";
					stmt.execute(sql);
					logger.info("SUCC : " + sql);
					return;
				case 1 :
					sql = "create table test.empdemo (empid int, name varchar(30), dept int)";
					stmt.execute(sql);
					logger.info("SUCC : " + sql);
					return;
				// Both rows get dept 12, the value that the select and the delete in the next two
				// steps match on; n is the row count from executeUpdate.
				case 2 :
					sql = "insert into test.empdemo values (0, 'John Smith', 12)";
					int n = stmt.executeUpdate(sql);
					logger.info("SUCC : " + sql + "/inserted:" + n);
					sql = "insert into test.empdemo values (1, 'Jane Doe', 12)";
					n = stmt.executeUpdate(sql);
					logger.info("SUCC : " + sql + "/inserted:" + n);
					return;
				case 3 :
					sql = "SELECT * from test.empdemo where dept=?";
					// The placeholder is bound to 12 before executeQuery, and printRS then prints
					// the matching rows.
					pstmt = jdbc.prepareStatement(sql);
					pstmt.setInt(1, 12);
					ResultSet rs = pstmt.executeQuery();
					PortletJdbc.printRS(rs);
					logger.info("SUCC : 预编译SQL " + sql);
					return;
				case 4 :
					sql = "delete from test.empdemo where dept = 12";
					// Removes the rows inserted two steps earlier, and n reports how many were
					// deleted.
					n = stmt.executeUpdate(sql);
					logger.info("SUCC : " + sql + "/deleted:" + n);
					return;
				case 5 :
					sql = "{call mobile.payreq(?,?,?,?,?,?)}";
					// Four inputs and two outputs; the outputs must be registered before execute
					// and can only be read after it.
					cstmt = jdbc.prepareCallStatement(sql);
					// set information items
					cstmt.setString(1, "13800000001  ");
					cstmt.setInt(2, 100000);
					cstmt.setString(3, "1257");
					cstmt.setString(4, "20030804");
					// output parameters
					cstmt.registerOutParameter(5, java.sql.Types.INTEGER);
					cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
					// execute
					cstmt.execute();
					// get output result
					int ret = cstmt.getInt(5);
					String msg = cstmt.getString(6);
					logger.info("SUCC : 调用存储过程 " + sql + "...[" + ret + "] " + msg);
					return;
				case 6 :
					if (sender != null)
						sender.sendSM("13800000002", 16, "TickletJdbc-" + count);
					break;
			}
			logger.info("switch(COUNT % 7)...default");
		}
		catch (Exception t)
		{
			t.printStackTrace();
			logger.err("doQuery(): " + t.toString());
		}
		finally
		{
			// Runs after each early return in the switch and after any exception, so the
			// connection is released on every path once created.
			if (jdbc != null)
				jdbc.close();
		}
	}
}
