/*
 * Declares a JDBC wrapper that creates plain and prepared statements, runs an update that returns
 * an int, closes itself and exposes its Connection.
 */
package com.bs.portlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface PortletJdbcInf
{
    public Statement createStatement() throws SQLException;

    int executeUpdate(String sql);

    PreparedStatement prepareStatement( String sql) throws SQLException;

    void close();

    Connection getConn();
}
