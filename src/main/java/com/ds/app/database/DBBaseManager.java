package com.ds.app.database;

import com.ds.common.database.DBBeanBase;
import com.ds.org.conf.OrgConfig;
import com.ds.org.conf.Query;
import com.ds.server.eumus.ConfigCode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * JDBC connections of the data source named by a ConfigCode, and the column helpers of the
 * managers that read through named queries.
 */
public class DBBaseManager {
    protected OrgConfig config;
    protected boolean cacheEnabled;
    private ConfigCode configCode;

    public DBBaseManager(ConfigCode configCode) {
        this.configCode = configCode;
    }

    protected Connection getConnection() {
        return new DBBeanBase(configCode.getType()).getConn();
    }

    protected void freeConnection(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    protected DBBaseManager getManager() {
        return this;
    }

    public void close(Statement ps) {
        close(ps, null);
    }

    public void close(Statement ps, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unmapped column or a read error yields null.
     */
    protected String getString(ResultSet rs, Object column) {
        if (column != null) {
            try {
                return rs.getString(((Query.ColumnMapping) column).getColumnAlias());
            } catch (SQLException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * An unmapped column yields 0, a read error null.
     */
    protected Integer getInt(ResultSet rs, Object column) {
        if (column != null) {
            try {
                return rs.getInt(((Query.ColumnMapping) column).getColumnAlias());
            } catch (SQLException ex) {
                return null;
            }
        }
        return 0;
    }

    protected String generationUUID() {
        return UUID.randomUUID().toString();
    }
}
