/*
 * Stand-in for the framework this code was written against: JDBC connections of
 * a data source, whose URL is the setting <dataSource>.jdbc.url.
 */
package com.ds.common.database;

import com.ds.common.CommonConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBBeanBase {
    private final String dataSource;

    public DBBeanBase(String dataSource) {
        this.dataSource = dataSource;
    }

    static String getUrl(String dataSource) {
        return CommonConfig.getValue(dataSource + ".jdbc.url");
    }

    /**
     * A new connection; an unset URL or a failed connect is an IllegalStateException.
     */
    public Connection getConn() {
        String url = getUrl(dataSource);
        if (url == null) {
            throw new IllegalStateException("data source '" + dataSource + "' has no " + dataSource + ".jdbc.url");
        }
        try {
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new IllegalStateException("data source '" + dataSource + "' can't be reached", e);
        }
    }
}
