/*
 * Loads apps and their linked ids from the database and inserts app rows, using SQL text held in
 * the subsystem's OrgConfig queries. Each loader takes a named query's "basic" clause, appends a
 * "column=?" filter on the app id or parent app id, and binds the app id as the only parameter.
 * Columns are read through the clause's column mappings. getInstance keeps one manager per
 * ConfigCode. loadFromDb chains loadBasic, loadModules and loadChildren, while the other loaders
 * fill one id list each on a DbApp. Each method that opens a connection releases its statement and
 * connection in finally.
 */
package com.ds.app.database;

import com.ds.app.AppNotFoundException;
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
import java.util.HashMap;
import java.util.Map;

public class DBAppDataBaseManager
        extends DBBaseManager {
    /**
     * Logger under the org config type, used for missing-query errors in loadBasic.
     */
    protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY.getType(), DBAppDataBaseManager.class);
    /**
     * One manager per subsystem code. It is read and filled only inside the synchronized
     * getInstance, so two threads asking for the same code get one instance.
     */
    private static Map<ConfigCode, DBAppDataBaseManager> managers = new HashMap();
    private ConfigCode systemId;
    private OrgConfig config;
    private boolean cacheEnabled;

    /**
     * Config is looked up by systemId on every call; the loaders, decodeRow and insert all go
     * through here.
     */
    private OrgConfig getConfig() {
        return OrgConfig.getInstance(this.systemId);
    }

    /**
     * The first call for a code builds and stores the manager; later calls with an equal code
     * return that same object.
     */
    public static synchronized DBAppDataBaseManager getInstance(ConfigCode systemId) {
        DBAppDataBaseManager appManager = managers.get(systemId);
        if (appManager == null) {
            appManager = new DBAppDataBaseManager(systemId);
            managers.put(systemId, appManager);
        }
        return appManager;
    }

    /**
     * Builds an empty DbApp tied to this subsystem; nothing reaches the database unless it is
     * passed to insert.
     */
    public DbApp creatApp() {
        return new DbApp(this.systemId);
    }

    /**
     * Returns only the basic row fields, with no modules or children. Any exception from
     * loadBasic, including its own more specific AppNotFoundException, is replaced by one with a
     * generic not-found message.
     */
    public synchronized DbApp loadAppByKey(String appId)
            throws AppNotFoundException {
        try {
            return loadBasic(appId);
        } catch (Exception e) {
            throw new AppNotFoundException("app '" + appId + "' not found!");
        }

    }

    /**
     * Registers systemId with DBBaseManager first, then reads the cache flag from CommonConfig.
     */
    DBAppDataBaseManager(ConfigCode systemId) {
        super(systemId);
        this.systemId = systemId;

        // The key is the config type plus ".cache.enabled". Boolean.valueOf gives true only for
        // the text "true" in any letter case, so a missing value (null) or "yes" leaves caching
        // off.
        String enabled = CommonConfig.getValue(OrgConstants.CONFIG_KEY.getType() + ".cache.enabled");
        this.cacheEnabled = Boolean.valueOf(enabled).booleanValue();

        this.config = OrgConfig.getInstance();
    }

    /**
     * Decodes the row the result set is already positioned on, so the caller must have called
     * rs.next. Column names come from the "App" query's basic clause, which is fetched again on
     * each call.
     */
    public DbApp decodeRow(ResultSet rs, Boolean all) {
        Query.SqlClause sqlClause = getConfig().getQuery("App").getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();

        DbApp app = new DbApp(this.systemId);

        String ID = getString(rs, columnMap.get("appId"));
        app.setID(ID);

        // With all false only the id is set.
        if (all) {
            String name = getString(rs, columnMap.get("appName"));
            String enName = getString(rs, columnMap.get("enName"));
            String icon = getString(rs, columnMap.get("icon"));
            Integer index = getInt(rs, columnMap.get("index"));

            String parentId = getString(rs, columnMap.get("parentAppId"));

            // appBrief is optional in the mapping; the other mapped columns are read
            // unconditionally.
            if (columnMap.containsKey("appBrief")) {
                String appBrief = getString(rs, columnMap.get("appBrief"));
                app.setBrief(appBrief);
            }
            app.setName(name);
            app.setEnName(enName);
            app.setIcon(icon);
            app.setParentId(parentId);
            app.setIndex(index);
        }

        return app;
    }

    /**
     * Reads the single app row for ID. A missing "App" query or "basic" clause is logged and
     * throws before any connection is opened.
     */
    private DbApp loadBasic(String ID)
            throws AppNotFoundException {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;
        DbApp app = null;

        query = getConfig().getQuery("App");
        if (query == null) {
            log.error("The app-query-sql is null, please specify it!");
            throw new AppNotFoundException();
        }
        sqlClause = query.getSqlClause("basic");
        if (sqlClause == null) {
            log.error("The app-query-sql is null, please specify it!");
            throw new AppNotFoundException();
        }
        columnMap = sqlClause.getColumnMappings();
        // Yields the basic clause's SQL with an appId=? filter; ID is bound to that placeholder
        // below.
        strSql = buildSql(sqlClause, ID);
        try {
            c = getConnection();
            ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, ID);
            // When execute reports no result set, the app counts as not found.
            if (ps.execute()) {
                rs = ps.executeQuery();
                // Only the first matching row is decoded, with all fields; an empty result throws
                // AppNotFoundException.
                if (rs.next())
                    app = decodeRow(rs, Boolean.valueOf(true));
                else
                    throw new AppNotFoundException("App " + ID + " not found.");
            } else {
                throw new AppNotFoundException("App " + ID + " not found.");
            }
        } catch (SQLException e) {
            // A SQLException is printed and reported as AppNotFoundException, like a missing row.
            e.printStackTrace();
            throw new AppNotFoundException("App " + ID + ": " + e.getMessage());
        } finally {
            // Runs on success and after every throw above, so the connection is freed in both
            // cases.
            getManager().close(ps, rs);
            freeConnection(c);
        }
        return app;
    }

    /**
     * Fills the app's child id list with the appId of every row whose parentAppId column equals
     * this app's id. For app A with rows B and C pointing at A, the list gets B and C. SQL errors
     * are printed, not thrown.
     */
    void loadChildren(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildGetChildrenSql(sqlClause, app.getID());
                // The list is marked initialized and reset before the query runs. After a SQL
                // failure it is still marked and holds only the ids read before the failure.
                app.setChildIdList_is_initialized(true);
                app.setChildIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    // As in loadBasic, no result set means nothing is added, though the list has
                    // already been reset.
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            // getString reads the column named by the appId mapping from the
                            // current row.
                            app.addChild(getString(rs, columnMap.get("appId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Same steps as loadChildren, but filtered on the appId column of the "App-Person" query; each
     * row's personId goes into the person id list. A missing query or clause leaves the list and
     * its flag untouched.
     */
    synchronized void loadPersons(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-Person");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setPersonIdList_is_initialized(true);
                app.setPersonIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addPerson(getString(rs, columnMap.get("personId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Like loadPersons, using the "App-Org" query and adding each row's orgId to the org id list.
     */
    synchronized void loadOrgs(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-Org");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setOrgIdList_is_initialized(true);
                app.setOrgIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addOrg(getString(rs, columnMap.get("orgId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Like loadPersons, using "App-DisablePerson" and filling the disabled person id list from
     * personId.
     */
    synchronized void loadDisablePersons(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-DisablePerson");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setDisablePersonIdList_is_initialized(true);
                app.setDisablePersonIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addDisablePerson(getString(rs, columnMap.get("personId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Like loadPersons, using "App-PersonRole". It resets the role id list with
     * setRoleIdList(null) before adding each personRoleId.
     */
    synchronized void loadRoles(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-PersonRole");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setRoleIdList_is_initialized(true);
                app.setRoleIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addRole(getString(rs, columnMap.get("personRoleId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Duty ids from "App-PersonDuty" are added with addRole into the same role id list, which this
     * method does not reset. A later loadRoles call resets that list, so duties remain only when
     * they are loaded after roles.
     */
    synchronized void loadDuties(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-PersonDuty");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setRoleIdList_is_initialized(true);
                app.setRecursiveChildIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addRole(getString(rs, columnMap.get("personDutyId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Same as loadDuties for "App-PersonPosition": each personPositionId is added to the role id
     * list through addRole.
     */
    synchronized void loadPositions(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-PersonPosition");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setRoleIdList_is_initialized(true);
                app.setRecursiveChildIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addRole(getString(rs, columnMap.get("personPositionId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    /**
     * Same as loadDuties for "App-PersonGroup": each personGroupId is added to the role id list
     * through addRole.
     */
    synchronized void loadGroups(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("App-PersonGroup");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause, app.getID());
                app.setRoleIdList_is_initialized(true);
                app.setRecursiveChildIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addRole(getString(rs, columnMap.get("personGroupId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    // The parent id is bound by the caller as the first statement parameter.
    private String buildGetChildrenSql(Query.SqlClause sqlClause, String ID) {
        Map columnMap = sqlClause.getColumnMappings();
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        // The configured where clause is appended after one space, so it must carry its own WHERE
        // keyword. For example, main "SELECT A FROM T", where "WHERE S=1" and parent column P give
        // "SELECT A FROM T WHERE S=1 AND P=?". With no where clause the result is "SELECT A FROM T
        // WHERE P=?". The clause must map parentAppId, or columnMap.get returns null and the
        // getColumn call fails.
        if ((strWhere != null) && (!(strWhere.equals("")))) {
            strSql = strSql + " " + strWhere + " AND " + ((Query.ColumnMapping) columnMap.get("parentAppId")).getColumn() + "=?";
        } else {
            strSql = strSql + " WHERE " + ((Query.ColumnMapping) columnMap.get("parentAppId")).getColumn() + "=?";
        }
        return strSql;
    }

    /**
     * loadBasic runs first and throws for an unknown id, so modules and children are loaded only
     * for an app that exists. The later loads print their own SQL errors instead of throwing.
     */
    private synchronized DbApp loadFromDb(String ID)
            throws AppNotFoundException {
        DbApp app = loadBasic(ID);
        loadModules(app);
        loadChildren(app);
        return app;
    }

    /**
     * Uses the "Module-App" query with buildGetChildrenSql, so modules are matched on that query's
     * parentAppId column. Each row's moduleId is added to the app's module id list, which is reset
     * first as in loadChildren.
     */
    void loadModules(DbApp app) {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        Connection c = null;
        PreparedStatement ps = null;

        query = getConfig().getQuery("Module-App");
        if (query != null) {
            sqlClause = query.getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildGetChildrenSql(sqlClause, app.getID());
                app.setModuleIdList_is_initialized(true);
                app.setModuleIdList(null);
                try {
                    c = getConnection();
                    ps = c.prepareStatement(strSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps.setString(1, app.getID());
                    if (ps.execute()) {
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            app.addModule(getString(rs, columnMap.get("moduleId")));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getManager().close(ps, rs);

                    freeConnection(c);
                }
            }
        }
    }

    // The app id is bound by the caller as the first statement parameter.
    private String buildSql(Query.SqlClause sqlClause, String ID) {
        Map columnMap = sqlClause.getColumnMappings();
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        // Same shape as buildGetChildrenSql but filtered on the appId column, for example "SELECT
        // A FROM T WHERE S=1 AND C=?" when appId maps to C.
        if ((strWhere != null) && (!(strWhere.equals("")))) {
            strSql = strSql + " " + strWhere + " AND " + ((Query.ColumnMapping) columnMap.get("appId")).getColumn() + "=?";
        } else {
            strSql = strSql + " WHERE " + ((Query.ColumnMapping) columnMap.get("appId")).getColumn() + "=?";
        }
        return strSql;
    }

    /**
     * Builds an insert that names seven mapped columns in a fixed order and binds the app's fields
     * in that same order. A column added to one list needs a matching entry in the other.
     */
    public void insert(DbApp app) throws SQLException {
        Connection c = null;
        PreparedStatement ps = null;
        Query query = getConfig().getQuery("App");

        Query.SqlClause sqlClause = query.getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();
        StringBuffer _sql = new StringBuffer(sqlClause.getInsertClause() + "(");
        try {
            c = getConnection();
            // Counts the columns appended, so the placeholder loop emits the same number of
            // question marks: seven columns give "values (?,?,?,?,?,?,?)".
            int _dirtyCount = 0;
            _sql.append(columnMap.get("appId")).append(",");
            _dirtyCount++;
            _sql.append(columnMap.get("appName")).append(",");
            _dirtyCount++;
            _sql.append(columnMap.get("enName")).append(",");
            _dirtyCount++;
            _sql.append(columnMap.get("icon")).append(",");
            _dirtyCount++;
            _sql.append(columnMap.get("index")).append(",");
            _dirtyCount++;
            _sql.append(columnMap.get("parentAppId")).append(",");
            _dirtyCount++;
            _sql.append(columnMap.get("sysid")).append(",");
            _dirtyCount++;
            // Drops the trailing comma after the last column; the same trim after the loop removes
            // the last placeholder's comma.
            _sql.setLength(_sql.length() - 1);
            _sql.append(") values (");
            for (int i = 0; i < _dirtyCount; i++) {
                _sql.append("?,");
            }
            _sql.setLength(_sql.length() - 1);
            _sql.append(")");
            ps = c.prepareStatement(_sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Reused as the 1-based parameter index: each increment moves to the next placeholder,
            // matching the column order above.
            _dirtyCount = 0;
            _dirtyCount++;
            ps.setString(_dirtyCount, app.getID());
            _dirtyCount++;
            ps.setString(_dirtyCount, app.getName());
            _dirtyCount++;
            ps.setString(_dirtyCount, app.getEnName());
            _dirtyCount++;
            ps.setString(_dirtyCount, app.getIcon());
            _dirtyCount++;
            // index is bound with setInt, the only non-string parameter.
            ps.setInt(_dirtyCount, app.getIndex());
            _dirtyCount++;
            ps.setString(_dirtyCount, app.getParentId());
            _dirtyCount++;
            // The sysid column takes the app's own subsystem code type, not this manager's
            // systemId.
            ps.setString(_dirtyCount, app.getSubSystemId().getType());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Insert failures are printed and handed on to the caller.
            e.printStackTrace();
            throw e;
        } finally {
            getManager().close(ps);
            freeConnection(c);
        }
    }
}
