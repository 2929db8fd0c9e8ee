/*
 * Runs a SQL script over JDBC. main has getCmds read the file's statements into the shared
 * commands array, has init print the connection settings, then has doCmds execute each statement
 * on one static connection and statement. getCmds must run before doCmds, because doCmds only
 * walks the first commandCount entries. Statements that return rows are printed by printRS, with
 * each value re-encoded by toGBK.
 */
package com.bs.tools;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;

public class jsql {
	static Connection connection = null;
	static Statement statement = null;
	static ResultSet resultSet = null;
	/**
	 * Holds at most 999 statements; the 1000th store in getCmds throws
	 * ArrayIndexOutOfBoundsException, which getCmds does not catch.
	 */
	static String[] commands = new String[999];
	static int commandCount = 0;

	/**
	 * These run when the class is first used, so a missing bundle or key fails class
	 * initialization before main does anything.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("jdbc",
			Locale.getDefault());
	static String driver = bundle.getString("jdbc.driver");
	static String url = bundle.getString("jdbc.url");
	static String username = bundle.getString("jdbc.username");
	static String password = bundle.getString("jdbc.password");
	static String charset = bundle.getString("jsql.charset");

	/**
	 * Any failure is only printed, which leaves statement null.
	 */
	public static void connect() {
		try {
			Class.forName(driver);
			connection = DriverManager.getConnection(url, username, password);
			statement = connection.createStatement();
			System.out.println("\n >>> connected");
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public static void disconnect() {
		try {
			System.out.println("\n <<< disconnected");
			// Closes run in this order, and the first SQLException skips the remaining closes and
			// prints its whole chain.
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			SQLException sqlException = e;
			System.out.println("\n***SQLException caught***\n");
			while (sqlException != null) {
				System.out.println("SQLState:" + sqlException.getSQLState());
				System.out.println(" Message:" + sqlException.getMessage());
				System.out.println("  Vendor:" + sqlException.getErrorCode());
				System.out.println("\n");
				sqlException = sqlException.getNextException();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public static void doCmd2(String cmd) throws SQLException {
		try {
			// execute returns true only when the first result is a result set, so updates print
			// just the SUCC line.
			boolean result = statement.execute(cmd);
			if (result) {
				resultSet = statement.getResultSet();
				printRS(resultSet);
			}
			System.out.println("SUCC # " + cmd + "..." + result);
		} catch (SQLException e) {
			System.out.println("FAIL # " + cmd);
			// The new message embeds the command text, and doCmds relies on that for its drop
			// check.
			throw new SQLException("执行语句" + cmd + "失败\n" + e);
		} finally {
			// Clearing resultSet here keeps disconnect from closing it a second time.
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		}
	}

	public static void doCmds() {
		connect();
		for (int i = 0; i < commandCount; ++i) {
			try {
				doCmd2(commands[i]);
			} catch (SQLException e) {
				String err = e.toString();
				System.out.println(err);
				// The search covers the whole error text, including the command. A failed "DROP
				// TABLE t" therefore moves on to the next statement, while a failed insert ends
				// the loop.
				if (err.indexOf("drop") == -1 && err.indexOf("DROP") == -1) {
					break;
				}
			}
		}
		disconnect();
	}

	/**
	 * Runs one fixed query and prints the first three columns of each row; main never calls it.
	 */
	public static void doTest() {
		connect();
		try {
			resultSet = statement
					.executeQuery("select * from cntele.t_userinfo");
			while (resultSet.next()) {
				System.out.print(resultSet.getString(1) + "\t");
				System.out.print(resultSet.getString(2) + "\t");
				System.out.println(resultSet.getString(3) + "\t");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		disconnect();
	}

	// Reads statements terminated by ';', skipping block comments and
	// lines starting with '-', ';' or '#'.
	public static void getCmds(String fileName) {
		try {
			BufferedReader infile = new BufferedReader(new FileReader(fileName));
			String line = "";
			String cmd = "";
			// Stays true while inside a block comment that spans several lines.
			boolean isLongNotation = false;
			while ((line = infile.readLine()) != null) {
				if (line.equals(""))
					continue;
				if (line.indexOf("/*") == 0) {
					// a comment closed on the same line ends there
					isLongNotation = line.indexOf("*/", 2) < 0;
					continue;
				}
				if (line.indexOf("*/") >= 0) {
					isLongNotation = false;
					continue;
				}
				// A leading '-' also skips "--" comment lines.
				if (isLongNotation || line.indexOf("-") == 0
						|| line.indexOf(";") == 0 || line.indexOf("#") == 0)
					continue;
				// The whole line holding ';' is appended, so text after the ';' stays in the same
				// statement. Lines are joined with a space, and a last statement without ';' is
				// never stored.
				if (line.indexOf(";") >= 0) {
					commands[commandCount++] = cmd + line.trim();
					cmd = "";
					continue;
				}
				cmd += line + " ";
			}
			infile.close();
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundException : " + fileName);
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}

	public static void init(String prg, String param) {
		System.out.println("Usage     : java " + prg + " " + param);
		System.out.println("=========== jSQL : jdbc.properties =====================");
		System.out.println("jSQL      : Version 0.9.0821, Alex Sample, alex.sample@mail.example");
		System.out.println(" driver   : " + driver);
		System.out.println(" url      : " + url + ", " + username + ", " + "******");
		System.out.println("========================================================");
	}

	public static void main(String args[]) {
		String fileName;
		// With no argument it falls back to mysql.sql. If that file is missing, commandCount stays
		// 0, and doCmds only connects and disconnects.
		if (args.length < 1) {
			System.out.println("Usage java mySQl [your.sql]");
			fileName = "mysql.sql";
		} else {
			fileName = args[0];
		}

		getCmds(fileName);
		init("com.bs.tools.jsql", fileName);
		doCmds();
	}

	public static void printRS(ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		int numRow = 0;
		System.out.println("-------------------------------------------------");
		while (rs.next()) {
			for (int i = 1; i <= numberOfColumns; i++) {
				// Values are printed only for searchable columns, while the footer names every
				// column. A row can therefore show fewer values than there are headers.
				if (rsmd.isSearchable(i)) {
					String outVal = rs.getString(i);
					System.out.print(toGBK(outVal) + "\t");
				}
			}
			System.out.println("");
			++numRow;
		}
		System.out.println("-------------------------------------------------");
		for (int i = 1; i <= numberOfColumns; i++) {
			System.out.print(" " + rsmd.getColumnName(i));
		}
		// For example, 3 columns and 2 rows print "...(3,2)".
		System.out.println("...(" + numberOfColumns + "," + numRow + ")");
		System.out.println("-------------------------------------------------");
	}

	public static String toGBK(String src) {
		String dest = null;
		if (src == null)
			return null;
		try {
			// Encodes the text into bytes with the charset named by jsql.charset, then decodes
			// those bytes as GB2312. Any exception is swallowed, leaving dest null, and printRS
			// then prints "null".
			dest = new String(src.getBytes(charset), "GB2312");
		} catch (Exception e) {
		}
		return dest;
	}
}
