/*
 * Wraps one JDBC Connection, kept in the protected conn field, which a subclass passes in through
 * the constructor and releases in its own close(). The statement factories call straight through
 * to that connection and let SQLException reach the caller. executeUpdate instead opens its own
 * Statement, closes it on every path and turns a failure into a logged -1. printRS is a static
 * helper that writes any result set to standard output.
 */
package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC work over one connection; a subclass says where the connection comes from and where
 * close() hands it.
 */
public abstract class PortletJdbc implements PortletJdbcInf
{
    /**
     * Shared by every instance and created by the first constructor call.
     */
    private static UtilLog log = null;

    /**
     * PortletJdbc4.close() sets this to null, so after close the methods here have no connection
     * to use.
     */
    protected Connection conn = null;

    protected PortletJdbc(Connection conn)
    {
        if (log == null) log = new UtilLog("PortletJdbc");
        this.conn = conn;
    }

    public Statement createStatement() throws SQLException
    {
        return conn.createStatement();
    }

    /**
     * Returns the update count, or -1 when the statement fails.
     */
    public int executeUpdate(String sql)
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            // The count is taken before the finally block closes the statement.
            return stmt.executeUpdate(sql);
        }
        catch (SQLException e)
        {
            log.err("executeUpdate(): " + e.getMessage());
            return -1;
        }
        finally
        {
            // An error from close is dropped so it cannot replace the count or the -1 already
            // chosen.
            try { if (stmt != null) stmt.close(); } catch (SQLException e) { }
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return conn.prepareStatement(sql);
    }

    public CallableStatement prepareCallStatement(String sql) throws SQLException
    {
        return conn.prepareCall(sql);
    }

    public Connection getConn()
    {
        return conn;
    }

    /**
     * Prints the column names, then one line a row, and closes the result set.
     */
    public static void printRS(ResultSet rs) throws SQLException
    {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        StringBuffer buf = new StringBuffer();
        // JDBC columns are numbered from 1, so the loop runs from 1 through columns.
        for (int i = 1; i <= columns; i++)
            buf.append(rsmd.getColumnName(i)).append('\t');
        System.out.println(buf);
        int rows = 0;
        while (rs.next())
        {
            // Empties the buffer so each printed line holds only the current row.
            buf.setLength(0);
            for (int i = 1; i <= columns; i++)
                buf.append(rs.getString(i)).append('\t');
            System.out.println(buf);
            rows++;
        }
        // For example, 3 columns and 2 rows end the output with "...(3,2)".
        System.out.println("...(" + columns + "," + rows + ")");
        rs.close();
    }
}
