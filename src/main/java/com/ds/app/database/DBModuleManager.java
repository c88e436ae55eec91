package com.ds.app.database;

import com.ds.app.ModuleNotFoundException;
import com.ds.org.conf.OrgConfig;
import com.ds.org.conf.OrgConstants;
import com.ds.org.conf.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Reads DbModule rows through the "Module" query's basic clause, by module id or by service id.
 */
public class DBModuleManager extends DBBaseManager {
    private static DBModuleManager manager;

    public static synchronized DBModuleManager getInstance() {
        if (manager == null) {
            manager = new DBModuleManager();
        }
        return manager;
    }

    DBModuleManager() {
        super(OrgConstants.CONFIG_KEY);
        this.config = OrgConfig.getInstance(OrgConstants.CONFIG_KEY);
    }

    public DbModule loadModuleByKey(String moduleId) throws ModuleNotFoundException {
        return load("moduleId", moduleId);
    }

    public DbModule loadModuleByServiceKey(String serviceId) throws ModuleNotFoundException {
        return load("serviceId", serviceId);
    }

    private DbModule load(String key, String value) throws ModuleNotFoundException {
        Query query = config.getQuery("Module");
        Query.SqlClause sqlClause = query == null ? null : query.getSqlClause("basic");
        if (sqlClause == null) {
            throw new ModuleNotFoundException("The module-query-sql is null, please specify it!");
        }
        Map columnMap = sqlClause.getColumnMappings();
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        String column = ((Query.ColumnMapping) columnMap.get(key)).getColumn();
        if (strWhere != null && !strWhere.equals("")) {
            strSql = strSql + " " + strWhere + " AND " + column + "=?";
        } else {
            strSql = strSql + " WHERE " + column + "=?";
        }
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = getConnection();
            ps = c.prepareStatement(strSql);
            ps.setString(1, value);
            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new ModuleNotFoundException("Module " + key + " " + value + " not found.");
            }
            return decodeRow(rs, columnMap);
        } catch (SQLException e) {
            throw new ModuleNotFoundException("Module " + key + " " + value + ": " + e.getMessage());
        } finally {
            close(ps, rs);
            freeConnection(c);
        }
    }

    /**
     * Only the mapped columns are read; the others keep DbModule's defaults.
     */
    private DbModule decodeRow(ResultSet rs, Map columnMap) {
        DbModule module = new DbModule();
        module.setID(getString(rs, columnMap.get("moduleId")));
        module.setName(getString(rs, columnMap.get("name")));
        module.setEnName(getString(rs, columnMap.get("enName")));
        module.setUrl(getString(rs, columnMap.get("url")));
        module.setIcon(getString(rs, columnMap.get("icon")));
        module.setThumb(getString(rs, columnMap.get("thumb")));
        module.setSsoId(getString(rs, columnMap.get("ssoId")));
        module.setMemo(getString(rs, columnMap.get("memo")));
        module.setServiceId(getString(rs, columnMap.get("serviceId")));
        module.setServiceClass(getString(rs, columnMap.get("serviceClass")));
        module.setServiceProvider(getString(rs, columnMap.get("serviceProvider")));
        module.setIndex(getInt(rs, columnMap, "index", module.getIndex()));
        module.setEnabled(getInt(rs, columnMap, "enabled", module.getEnabled()));
        module.setNeedRight(getInt(rs, columnMap, "needRight", module.getNeedRight()));
        module.setIfSSO(getInt(rs, columnMap, "ifSSO", null));
        module.setModuleType(getInt(rs, columnMap, "moduleType", null));
        module.setFeeType(getInt(rs, columnMap, "feeType", null));
        module.setFeeValue(getInt(rs, columnMap, "feeValue", null));
        module.setServiceType(getInt(rs, columnMap, "serviceType", null));
        module.setServiceNumber(getInt(rs, columnMap, "serviceNumber", null));
        module.setServiceState(getInt(rs, columnMap, "serviceState", null));
        module.setServiceLowConSumPtion(getInt(rs, columnMap, "serviceLowConSumPtion", null));
        return module;
    }

    private Integer getInt(ResultSet rs, Map columnMap, String key, Integer unmapped) {
        return columnMap.containsKey(key) ? getInt(rs, columnMap.get(key)) : unmapped;
    }
}
