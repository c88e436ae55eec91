/*
 * Loads and edits the database links between a module and its apps, persons, organisations, roles
 * and disabled persons, using named SQL queries from org configuration. One shared instance,
 * created by getInstance, fills a ModuleProxy. loadFromDb creates the proxy and fills its app
 * list, and the other load methods each fill one more id list the same way. Each loader builds its
 * SELECT with buildSql, binds the module id, reads one mapped column per row and gives the
 * connection back to the base manager. The insert and delete methods add or remove single
 * module-person rows through the Module-Person and Module-DisablePerson queries, turning SQL
 * errors into ModuleNotFoundException.
 */
package com.ds.app.proxy;

import com.ds.app.ModuleNotFoundException;
import com.ds.app.database.DBBaseManager;
import com.ds.app.inner.EIModule;
import com.ds.common.CommonConfig;
import com.ds.common.logging.Log;
import com.ds.common.logging.LogFactory;
import com.ds.org.conf.OrgConfig;
import com.ds.org.conf.OrgConstants;
import com.ds.org.conf.Query;
import com.ds.server.eumus.ConfigCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Connection handling (getConnection, freeConnection, getManager) and generationUUID come from
 * DBBaseManager. The synchronized load methods all lock this one shared instance, so loads run one
 * at a time, while the insert and delete methods take no lock.
 */
public class ModuleProxyManager extends DBBaseManager {

    protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY.getType(), ModuleProxyManager.class);

    /**
     * Subsystem given to the first getInstance call; getConfig uses it to pick the per-subsystem
     * OrgConfig, and every ModuleProxy built here receives it.
     */
    private ConfigCode subSystemId;

    /**
     * Holds the shared instance that getInstance creates on its first call.
     */
    static ModuleProxyManager manager;

    /**
     * Creates the manager lazily under the class lock. Only the first caller's subSystemId is
     * used; later calls get that same instance whatever id they pass.
     */
    public static synchronized ModuleProxyManager getInstance(ConfigCode subSystemId) {
        if (manager == null) {
            manager = new ModuleProxyManager(subSystemId);
        }
        return manager;
    }

    ModuleProxyManager(ConfigCode subSystemId) {
        super(subSystemId);
        // Boolean.valueOf gives true only for the text true in any letter case, so a missing or
        // other value leaves caching off.
        String enabled = CommonConfig.getValue(OrgConstants.CONFIG_KEY.getType() + ".cache.enabled"); //$NON-NLS-1$
        cacheEnabled = Boolean.valueOf(enabled);
        this.subSystemId = subSystemId;
        // This default OrgConfig, not the per-subsystem one from getConfig, is where loadApps
        // reads its query.
        config = OrgConfig.getInstance();
    }

    /**
     * Public entry for loading a module; every call builds a new proxy from the database rather
     * than returning an earlier one.
     */
    public ModuleProxy loadModuleByKey(EIModule module) throws ModuleNotFoundException {
        return loadFromDb(module);
    }

    private OrgConfig getConfig() {
        return OrgConfig.getInstance(subSystemId);
    }



    /**
     * Creates the proxy for the module and fills only its app id list; the other lists are left to
     * the separate load methods.
     */
    synchronized ModuleProxy loadFromDb(EIModule module) throws  ModuleNotFoundException {
        ModuleProxy moduleProxy = new ModuleProxy(module,subSystemId);
        loadApps(moduleProxy);
        return moduleProxy;
    }


    /**
     * Fills the proxy's app ids from the Module-App query. A missing query or a missing basic
     * clause makes it return with the proxy untouched and not marked initialized.
     */
    synchronized void loadApps(ModuleProxy proxy) {

        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        /* -------------------------------------------------------------------- */
        /* Get the named query from the configuration */
        /* -------------------------------------------------------------------- */
        query = config.getQuery("Module-App"); //$NON-NLS-1$

        if (query != null) {
            sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
            if (sqlClause == null) {
                return;
            }
        } else {
            return;
        }

        PreparedStatement ps = null;
        Connection c = null;
        columnMap = sqlClause.getColumnMappings();
        strSql = buildSql(sqlClause, proxy.getID());


        try {
            // The list is marked initialized and cleared before the query runs, so after a
            // SQLException the proxy still counts as loaded and holds only the rows read so far.
            proxy.setAppIdList_is_initialized(true);
            proxy.setAppIdList(null);
            c = getConnection();
            ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, proxy.getID());
            // Rows are read only when execute reports a result set; they are then taken from the
            // result of executeQuery.
            if (ps.execute()) {
                rs = ps.executeQuery();

                while(rs.next()) {
                    // Each row adds the value of the column that the appId mapping names.
                    proxy.addApp(getString(rs, columnMap.get("appId")));
                }
            }

        } catch (SQLException e) {
            // The error is printed and not rethrown, so callers cannot tell a failed load from an
            // empty one.
            e.printStackTrace();
        } finally {
            // Runs on every path, closing the statement and result set and returning the
            // connection even after a failure.
            getManager().close(ps, rs);
            freeConnection(c);
        }
        return;
    }





    /**
     * Same steps as loadApps, for person ids from the Module-Person query, but the query comes
     * from the per-subsystem config returned by getConfig.
     */
    synchronized void loadPersons(ModuleProxy proxy) {

        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        /* -------------------------------------------------------------------- */
        /* Get the named query from the configuration */
        /* -------------------------------------------------------------------- */
        query = getConfig().getQuery("Module-Person"); //$NON-NLS-1$

        if (query != null) {
            sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
            if (sqlClause == null) {
                return;
            }
        } else {
            return;
        }

        PreparedStatement ps = null;
        Connection c = null;
        columnMap = sqlClause.getColumnMappings();
        strSql = buildSql(sqlClause, proxy.getID());


        try {
            proxy.setPersonIdList_is_initialized(true);
            proxy.setPersonIdList(null);
            c = getConnection();
            ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, proxy.getID());
            if (ps.execute()) {
                rs = ps.executeQuery();

                while(rs.next()) {
                    proxy.addPerson(getString(rs, columnMap.get("personId")));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            getManager().close(ps, rs);
            freeConnection(c);
        }
        return;
    }




    /**
     * Same steps as loadPersons, for organisation ids, reading the orgId column of the Module-Org
     * query.
     */
    synchronized void loadOrgs(ModuleProxy proxy) {

        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        /* -------------------------------------------------------------------- */
        /* Get the named query from the configuration */
        /* -------------------------------------------------------------------- */
        query = getConfig().getQuery("Module-Org"); //$NON-NLS-1$

        if (query != null) {
            sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
            if (sqlClause == null) {
                return;
            }
        } else {
            return;
        }

        PreparedStatement ps = null;
        Connection c = null;
        columnMap = sqlClause.getColumnMappings();
        strSql = buildSql(sqlClause, proxy.getID());


        try {
            proxy.setOrgIdList_is_initialized(true);
            proxy.setOrgIdList(null);
            c = getConnection();
            ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, proxy.getID());
            if (ps.execute()) {
                rs = ps.executeQuery();

                while(rs.next()) {
                    proxy.addOrg(getString(rs, columnMap.get("orgId")));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            getManager().close(ps, rs);
            freeConnection(c);
        }
        return;
    }

    /**
     * Fills disabled person ids from the Module-DisablePerson query, reading its personId column;
     * here the list is cleared before the initialized flag is set.
     */
    synchronized void loadDisablePersons(ModuleProxy proxy) {

        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        /* -------------------------------------------------------------------- */
        /* Get the named query from the configuration */
        /* -------------------------------------------------------------------- */
        query = getConfig().getQuery("Module-DisablePerson"); //$NON-NLS-1$

        if (query != null) {
            sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
            if (sqlClause == null) {
                return;
            }
        } else {
            return;
        }

        PreparedStatement ps = null;
        Connection c = null;
        columnMap = sqlClause.getColumnMappings();
        strSql = buildSql(sqlClause, proxy.getID());


        try {
            proxy.setDisablePersonIdList(null);
            proxy.setDisablePersonIdList_is_initialized(true);
            c = getConnection();
            ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, proxy.getID());
            if (ps.execute()) {
                rs = ps.executeQuery();

                while (rs.next()) {
                    proxy.addDisablePerson(getString(rs, columnMap.get("personId")));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            getManager().close(ps, rs);
            freeConnection(c);
        }
        return;
    }

    /**
     * Fills role ids from the Module-PersonRole query, taking each row's personRoleId column.
     */
    synchronized void loadRoles(ModuleProxy proxy) {

        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        /* -------------------------------------------------------------------- */
        /* Get the named query from the configuration */
        /* -------------------------------------------------------------------- */
        query = getConfig().getQuery("Module-PersonRole"); //$NON-NLS-1$

        if (query != null) {
            sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
            if (sqlClause == null) {
                return;
            }
        } else {
            return;
        }

        PreparedStatement ps = null;
        Connection c = null;
        columnMap = sqlClause.getColumnMappings();
        strSql = buildSql(sqlClause, proxy.getID());


        try {
            proxy.setRoleIdList(null);
            proxy.setRoleIdList_is_initialized(true);
            c = getConnection();
            ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, proxy.getID());
            if (ps.execute()) {
                rs = ps.executeQuery();

                while (rs.next()) {
                    proxy.addRole(getString(rs, columnMap.get("personRoleId")));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            getManager().close(ps, rs);
            freeConnection(c);
        }
        return;
    }

    // The module id is bound as the first statement parameter by the caller.
    private String buildSql(Query.SqlClause sqlClause, String ID) {
        Map columnMap = sqlClause.getColumnMappings();
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        String orderClause = sqlClause.getOrderClause();

        // A configured where clause must already carry its own WHERE, because only AND and the
        // module filter are added after it. Example: main SELECT * FROM T, where WHERE X=1 and
        // module column MOD give SELECT * FROM T WHERE X=1 AND MOD=?; with a null or empty where
        // clause the result is SELECT * FROM T WHERE MOD=?. A missing moduleId mapping fails with
        // a NullPointerException.
        if ((strWhere != null) && !strWhere.equals("")) { //$NON-NLS-1$
            strSql = strSql
                    + " " + strWhere + " AND " //$NON-NLS-1$ //$NON-NLS-2$
                    + ((Query.ColumnMapping) columnMap.get("moduleId"))
                    .getColumn() + "=?";//$NON-NLS-1$
        } else {
            strSql = strSql
                    + " WHERE " //$NON-NLS-1$
                    + ((Query.ColumnMapping) columnMap.get("moduleId"))
                    .getColumn() + "=?";//$NON-NLS-1$
        }

        // The order clause goes last so that it follows the filter; a null one adds nothing.
        if (orderClause != null) {
            strSql = strSql + " " + orderClause; //$NON-NLS-1$
        }

        return strSql;
    }




    /**
     * Inserts one row linking a person to a module through the disabled-person query, with a
     * freshly generated uuid. A missing query or basic clause fails with a NullPointerException
     * before any connection is taken.
     */
    public void insertDisablePersonModule(String moduleId, String personId) throws ModuleNotFoundException {
        Query query = getConfig().getQuery("Module-DisablePerson"); //$NON-NLS-1$
        Query.SqlClause sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
        Map columnMap = sqlClause.getColumnMappings();

        StringBuffer _sql = new StringBuffer(sqlClause.getInsertClause() + "("); //$NON-NLS-1$
        int _dirtyCount = 0;


        // Column names come from the mapping objects as they stand, through their string form,
        // whereas buildSql calls getColumn.
        _sql.append(columnMap.get("uuid")).append(","); //$NON-NLS-1$
        _dirtyCount++;


        _sql.append(columnMap.get("moduleId")).append(","); //$NON-NLS-1$
        _dirtyCount++;


        _sql.append(columnMap.get("personId")).append(","); //$NON-NLS-1$
        _dirtyCount++;


        // Drops the trailing comma. With the three columns this yields the insert clause followed
        // by (uuid column,module column,person column) values (?,?,?).
        _sql.setLength(_sql.length() - 1);
        _sql.append(") "); //$NON-NLS-1$
        _sql.append("values ("); //$NON-NLS-1$
        for (int i = 0; i < _dirtyCount; i++) {
            _sql.append("?,"); //$NON-NLS-1$
        }

        _sql.setLength(_sql.length() - 1); //strip last ','
        _sql.append(")"); //$NON-NLS-1$

        PreparedStatement ps = null;
        Connection c = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(_sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // The counter is reset and reused as the parameter index, so values must be bound in
            // the order the columns were listed: uuid at 1, module at 2, person at 3.
            _dirtyCount = 0;


            _dirtyCount++;

            ps.setString(_dirtyCount, generationUUID());


            _dirtyCount++;

            ps.setString(_dirtyCount, moduleId);


            _dirtyCount++;

            ps.setString(_dirtyCount, personId);


            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            // SQL failures are wrapped with the module id and the driver message; the finally
            // block still closes the statement and returns the connection.
            throw new ModuleNotFoundException("Module " + moduleId + ": " + e.getMessage());
        } finally {
            getManager().close(ps);
            freeConnection(c);
        }
    }

    /**
     * Deletes every row that matches both the person and the module under the disabled-person
     * query; when no row matches, the update simply changes nothing and no error is raised.
     */
    public void deleteDisablePersonModule(String moduleId, String personId) throws ModuleNotFoundException {
        Query query = getConfig().getQuery("Module-DisablePerson"); //$NON-NLS-1$
        Query.SqlClause sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
        Map columnMap = sqlClause.getColumnMappings();

        String _sql = sqlClause.getDeleteClause() + " WHERE " + ((Query.ColumnMapping)columnMap.get("personId")).getColumn() + " = ? AND " + ((Query.ColumnMapping)columnMap.get("moduleId")).getColumn() + " = ?";

        PreparedStatement ps = null;
        Connection c = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(_sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // The person is bound first because its column comes first in the WHERE clause built
            // above.
            ps.setString(1,personId);
            ps.setString(2,moduleId);

            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ModuleNotFoundException("Module " + moduleId + ": " + e.getMessage());
        } finally {
            getManager().close(ps);
            freeConnection(c);
        }
    }


    /**
     * Same as insertDisablePersonModule, but writes the link through the Module-Person query.
     */
    public void insertPersonModule(String moduleId, String personId) throws ModuleNotFoundException {
        Query query = getConfig().getQuery("Module-Person"); //$NON-NLS-1$
        Query.SqlClause sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
        Map columnMap = sqlClause.getColumnMappings();

        StringBuffer _sql = new StringBuffer(sqlClause.getInsertClause() + "("); //$NON-NLS-1$
        int _dirtyCount = 0;


        _sql.append(columnMap.get("uuid")).append(","); //$NON-NLS-1$
        _dirtyCount++;


        _sql.append(columnMap.get("moduleId")).append(","); //$NON-NLS-1$
        _dirtyCount++;


        _sql.append(columnMap.get("personId")).append(","); //$NON-NLS-1$
        _dirtyCount++;


        _sql.setLength(_sql.length() - 1);
        _sql.append(") "); //$NON-NLS-1$
        _sql.append("values ("); //$NON-NLS-1$
        for (int i = 0; i < _dirtyCount; i++) {
            _sql.append("?,"); //$NON-NLS-1$
        }

        _sql.setLength(_sql.length() - 1); //strip last ','
        _sql.append(")"); //$NON-NLS-1$

        PreparedStatement ps = null;
        Connection c = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(_sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            _dirtyCount = 0;


            _dirtyCount++;

            ps.setString(_dirtyCount, generationUUID());


            _dirtyCount++;

            ps.setString(_dirtyCount, moduleId);


            _dirtyCount++;

            ps.setString(_dirtyCount, personId);


            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ModuleNotFoundException("Module " + moduleId + ": " + e.getMessage());
        } finally {
            getManager().close(ps);
            freeConnection(c);
        }
    }

    /**
     * Same as deleteDisablePersonModule, but works against the Module-Person query, again binding
     * the person and then the module.
     */
    public void deletePersonModule(String moduleId, String personId) throws ModuleNotFoundException {
        Query query = getConfig().getQuery("Module-Person"); //$NON-NLS-1$
        Query.SqlClause sqlClause = query.getSqlClause("basic"); //$NON-NLS-1$
        Map columnMap = sqlClause.getColumnMappings();

        String _sql = sqlClause.getDeleteClause() + " WHERE " + ((Query.ColumnMapping)columnMap.get("personId")).getColumn() + " = ? AND " + ((Query.ColumnMapping)columnMap.get("moduleId")).getColumn() + " = ?";

        PreparedStatement ps = null;
        Connection c = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(_sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            ps.setString(1,personId);
            ps.setString(2,moduleId);

            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ModuleNotFoundException("Module " + moduleId + ": " + e.getMessage());
        } finally {
            getManager().close(ps);
            freeConnection(c);
        }
    }
}
