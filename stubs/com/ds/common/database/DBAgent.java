/*
 * Stand-in for the framework this code was written against: runs plain SQL
 * statements on one connection of a data source.
 */
package com.ds.common.database;

import com.ds.common.JDSException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBAgent {
    private final Connection connection;
    private Statement statement;

    public DBAgent(String dataSource) throws JDSException, SQLException {
        String url = DBBeanBase.getUrl(dataSource);
        if (url == null) {
            throw new JDSException("data source '" + dataSource + "' has no " + dataSource + ".jdbc.url");
        }
        connection = DriverManager.getConnection(url);
    }

    /**
     * Runs the statement, closing the one before it: 1 when it gave a result set, 0 when it gave
     * an update count, -1 when it failed.
     */
    public int execute(String sql) {
        try {
            if (statement != null) {
                statement.close();
            }
            statement = connection.createStatement();
            return statement.execute(sql) ? 1 : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public ResultSet getQueryResult() {
        try {
            return statement.getResultSet();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        try {
            if (statement != null) {
                statement.close();
            }
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
