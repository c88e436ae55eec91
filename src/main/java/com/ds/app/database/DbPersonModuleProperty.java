/*
 * Represents one person's module-property row. It loads the row from the database either by row ID
 * or by module ID plus person ID, using SQL text and column names taken from the "basic" clause of
 * the "PersonModuleProperty" query in the OrgConfig for its config code. Edits are staged by
 * update, which caches the object and marks it UPDATE. They are written by commit, which deletes
 * the row by ID and inserts the current field values in one transaction. The status field links
 * the two: commit does nothing while status is NORMAL and resets it to NORMAL after a successful
 * write. Child modules named in a comma-separated field are resolved lazily through
 * AppCacheManager.
 */
package com.ds.app.database;

import com.ds.app.AppCacheManager;
import com.ds.app.ModuleNotFoundException;
import com.ds.common.cache.CacheSizes;
import com.ds.common.cache.Cacheable;
import com.ds.common.database.DBAgent;
import com.ds.common.database.DBBeanBase;
import com.ds.common.logging.Log;
import com.ds.common.logging.LogFactory;
import com.ds.org.PersonNotFoundException;
import com.ds.org.conf.OrgConfig;
import com.ds.org.conf.OrgConstants;
import com.ds.org.conf.Query;
import com.ds.server.OrgManagerFactory;
import com.ds.server.eumus.ConfigCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements Cacheable so instances can sit in AppCacheManager caches keyed by ID, where update
 * stores them and deleteModuleProperty evicts them.
 */
public class DbPersonModuleProperty implements Cacheable, Serializable {

    protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY.getType(), DbPersonModuleProperty.class);
    /**
     * Status values read by commit: NORMAL means nothing to write, UPDATE means delete then
     * insert, DELETE means delete only.
     */
    public static final String DELETE = "DELETE";
    public static final String UPDATE = "UPDATE";
    public static final String NORMAL = "NORMAL";
    /**
     * Same text that the module-and-person constructor substitutes for a null person ID.
     */
    public static final String PUBLIC = "public";
    /**
     * Starts as NORMAL, so a freshly loaded or cloned object has nothing to persist until update
     * is called.
     */
    private String status = NORMAL;
    private String ID;
    private String path;
    /**
     * Defaults to 0; insert also binds 0 when this is null.
     */
    private Integer index = 0;
    private String moduleId;
    private String personId;
    private String name;
    private String type;
    public String icon;
    public String thumb;
    private Integer moduleStatus = 0;
    private String childModule;
    private String url;
    private String winConfig;
    private Date creatTime;
    private Date lastModified;
    private String exprocession;


    /**
     * Selects both the OrgConfig query set and the database type for every connection this object
     * opens.
     */
    private ConfigCode configCode;

    private OrgConfig getConfig() {
        return OrgConfig.getInstance(configCode);
    }

    /**
     * Builds an empty instance without touching the database; clone uses it before copying fields
     * across.
     */
    public DbPersonModuleProperty(ConfigCode configCode) {
        this.configCode = configCode;
    }

    private String cls;
    /**
     * Filled lazily by getChildModuleList and reused after that; setChildModuleList replaces it.
     */
    private List<DbPersonModuleProperty> childModuleList;

    /**
     * Loads by module ID and person ID. A null personId becomes "public", and isPublic makes
     * loadBasic use the two-parameter query. A null config code falls back to
     * OrgConstants.CONFIG_KEY. An empty module ID, or any load failure, raises
     * ModuleNotFoundException.
     */
    public DbPersonModuleProperty(String moduleId, ConfigCode configCode, String personId) throws ModuleNotFoundException {
        if (moduleId == null || moduleId.equals("")) {
            throw new ModuleNotFoundException();
        }
        this.moduleId = moduleId;

        if (personId == null) {
            personId = "public";
        }


        this.personId = personId;
        isPublic = true;
        if (configCode == null) {
            configCode = OrgConstants.CONFIG_KEY;
        }
        this.configCode = configCode;
        loadFromDb();

    }

    /**
     * Loads by row ID alone. isPublic keeps its false default, so loadBasic builds its SQL with
     * buildSql and binds only the ID.
     */
    public DbPersonModuleProperty(String ID, ConfigCode configCode) throws ModuleNotFoundException {
        if (ID == null || ID.equals("")) {
            throw new ModuleNotFoundException();
        }
        this.ID = ID;
        if (configCode == null) {
            configCode = OrgConstants.CONFIG_KEY;
        }
        this.configCode = configCode;
        loadFromDb();
    }

    /**
     * Turns every failure from loadBasic, including a missing row or missing query config, into
     * ModuleNotFoundException, and closes the DBAgent on all paths. loadBasic reads through a
     * connection it opens itself, not through this agent.
     */
    private void loadFromDb() throws ModuleNotFoundException {
        DBAgent db = null;
        try {
            db = new DBAgent(configCode.getType());
            loadBasic(db);
        } catch (Exception e) {
            throw new ModuleNotFoundException("ModuleProperty " + name + " not found.");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Stages the current values by putting this object into the private-property cache under ID
     * and marking it UPDATE, so the next commit writes it. A missing person is only printed, not
     * thrown, so staging still goes ahead.
     */
    public void update() {
        try {
            OrgManagerFactory.getOrgManager().getPersonByID(personId);
        } catch (PersonNotFoundException e) {
            e.printStackTrace();
        }
        AppCacheManager.getInstance(configCode).getModulePrivateProcertyCache().put(ID, this);
        status = UPDATE;

    }

    /**
     * Deletes the row with this ID and, unless status is DELETE, inserts the current values. With
     * a null connection it opens its own, then commits and closes it. With a caller's connection
     * it turns auto-commit off and leaves commit and close to the caller.
     */
    public void commit(Connection c) throws PersonNotFoundException, SQLException {
        if (status.equals(NORMAL)) {
            return;
        }


        Connection innerc = null;
        if (c == null) {
            DBBeanBase db = new DBBeanBase(configCode.getType());
            innerc = db.getConn();
        } else {
            innerc = c;
        }
        try {
            innerc.setAutoCommit(false);
            // The delete runs first so the insert replaces the row rather than adding a second
            // one. It also evicts ID from the cache, so the entry that update put there is gone
            // after commit.
            deleteModuleProperty(innerc);
            if (!status.equals(DELETE)) {
                insertModuleProperty(innerc);
            }

            if (c == null) {
                innerc.commit();
                innerc.close();
            }
            // Reached only after both statements succeed, so a failed write keeps its status and a
            // later commit tries again.
            status = NORMAL;
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            // Only a connection opened here is rolled back and closed; a caller's connection is
            // left to the caller. Either way the error reaches the caller.
            if (c == null) {
                try {
                    innerc.rollback();
                    innerc.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            throw e;
        }
    }

    /**
     * 加载模块属性基本信息。
     *
     * @param db
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void loadBasic(DBAgent db) throws Exception {
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;

        // The query text and the column mappings both come from configuration. Without them there
        // is nothing to run, so loading stops with ModuleNotFoundException.
        query = getConfig().getQuery("PersonModuleProperty");
        if (query == null) {
            log.error("The ModuleProperty-query-sql is null, please specify it!");
            throw new ModuleNotFoundException();
        }
        sqlClause = query.getSqlClause("basic");
        if (sqlClause == null) {
            log.error("The ModuleProperty-query-sql is null, please specify it!");
            throw new ModuleNotFoundException();
        }

        // Keys are property names such as "ID" or "moduleId"; values are Query.ColumnMapping
        // objects whose aliases getString, getInt and getDate read.
        columnMap = sqlClause.getColumnMappings();

        if (isPublic) {
            strSql = buildModuleIdSql(sqlClause);
        } else {
            strSql = buildSql(sqlClause);
        }

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = new DBBeanBase(configCode.getType()).getConn();
            ps = conn.prepareStatement(strSql);
            // Binding order must match the placeholders each builder appends: moduleId then
            // personId, or ID alone.
            if (isPublic) {
                ps.setString(1, moduleId);
                ps.setString(2, personId);
            } else {
                ps.setString(1, ID);
            }
            rs = ps.executeQuery();
            // Only the first matching row is read. It overwrites every loaded field, including the
            // ID, moduleId and personId that were used to find it.
            if (rs.next()) {

                name = getString(rs, columnMap.get("name"));
                ID = getString(rs, columnMap.get("ID"));
                path = getString(rs, columnMap.get("path"));
                index = getInt(rs, columnMap.get("index"));
                moduleStatus = getInt(rs, columnMap.get("moduleStatus"));
                moduleId = getString(rs, columnMap.get("moduleId"));
                personId = getString(rs, columnMap.get("personId"));
                exprocession = getString(rs, columnMap.get("exprocession"));
                type = getString(rs, columnMap.get("type"));
                winConfig = getString(rs, columnMap.get("winConfig"));
                url = getString(rs, columnMap.get("url"));
                childModule = getString(rs, columnMap.get("childModule"));
                cls = getString(rs, columnMap.get("cls"));
                icon = getString(rs, columnMap.get("icon"));
                thumb = getString(rs, columnMap.get("thumb"));
                creatTime = getDate(rs, columnMap.get("creatTime"));
                lastModified = getDate(rs, columnMap.get("lastModified"));

            } else {
                // No row means not found; loadFromDb rewraps this exception with its own message.
                throw new ModuleNotFoundException("PersonModuleProperty " + ID + " not found.");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

    }

    /**
     * Sums per-field estimates from CacheSizes. status, isPublic, configCode and childModuleList
     * are not counted.
     */
    public int getCachedSize() {
        int size = 0;
        size += CacheSizes.sizeOfString(name);
        size += CacheSizes.sizeOfString(ID);
        size += CacheSizes.sizeOfString(path);
        size += CacheSizes.sizeOfObject(index);
        size += CacheSizes.sizeOfObject(moduleStatus);
        size += CacheSizes.sizeOfString(moduleId);
        size += CacheSizes.sizeOfString(personId);
        size += CacheSizes.sizeOfObject(exprocession);
        size += CacheSizes.sizeOfObject(type);
        size += CacheSizes.sizeOfObject(winConfig);
        size += CacheSizes.sizeOfObject(url);
        size += CacheSizes.sizeOfObject(childModule);
        size += CacheSizes.sizeOfObject(cls);
        size += CacheSizes.sizeOfObject(icon);
        size += CacheSizes.sizeOfObject(thumb);
        size += CacheSizes.sizeOfObject(creatTime);
        size += CacheSizes.sizeOfObject(lastModified);
        return size;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * Set to true only by the module-and-person constructor. Field initializers run before
     * constructor bodies, so that assignment is kept.
     */
    private boolean isPublic = false;

    @SuppressWarnings("unchecked")
    private String buildSql(Query.SqlClause sqlClause) {
        Map columnMap = sqlClause.getColumnMappings();
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        if (strWhere != null && !strWhere.equals("")) {
            strSql += " " + strWhere + " AND " + ((Query.ColumnMapping) columnMap.get("ID")).getColumn() + "=?";
        } else {
            strSql += " WHERE " + ((Query.ColumnMapping) columnMap.get("ID")).getColumn() + "=?";
        }
        return strSql;
    }

    @SuppressWarnings("unchecked")
    private String buildModuleIdSql(Query.SqlClause sqlClause) {
        Map columnMap = sqlClause.getColumnMappings();
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        if (strWhere != null && !strWhere.equals("")) {
            strSql += " " + strWhere + " AND " + ((Query.ColumnMapping) columnMap.get("moduleId")).getColumn()
                    + "=? AND " + columnMap.get("personId") + "=?";
        } else {
            strSql += " WHERE " + ((Query.ColumnMapping) columnMap.get("moduleId")).getColumn() +
                    "=? AND " + columnMap.get("personId") + "=?";
        }
        return strSql;
    }


    public String getID() {
        return ID;
    }


    public void setID(String ID) {
        this.ID = ID;
    }


    @SuppressWarnings("unchecked")
    public void deleteModuleProperty(Connection c) throws SQLException {
        Query query = getConfig().getQuery("PersonModuleProperty");
        Query.SqlClause sqlClause = query.getSqlClause("basic");

        Map columnMap = sqlClause.getColumnMappings();
        PreparedStatement ps = null;
        // The delete clause comes from configuration and gets " where <ID column>=?" appended.
        StringBuffer _sql = new StringBuffer(sqlClause.getDeleteClause() + " where ");
        _sql.append(columnMap.get("ID")).append("=?");
        ps = c.prepareStatement(_sql.toString());
        ps.setString(1, ID);
        ps.executeUpdate();
        ps.close();
        AppCacheManager.getInstance(configCode).getModulePrivateProcertyCache().remove(ID);

    }

    @SuppressWarnings("unchecked")
    public void insertModuleProperty(Connection c) throws SQLException {
        Query query = getConfig().getQuery("PersonModuleProperty");
        Query.SqlClause sqlClause = query.getSqlClause("basic");

        Map columnMap = sqlClause.getColumnMappings();


        StringBuffer _sql = new StringBuffer(sqlClause.getInsertClause() + "(");
        // Counts the appended columns so the placeholder list matches; with 17 columns it yields
        // seventeen "?" separated by commas.
        int _dirtyCount = 0;


        _sql.append(columnMap.get("ID")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("path")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("index")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("moduleStatus")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("name")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("moduleId")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("personId")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("exprocession")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("type")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("winConfig")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("url")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("childModule")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("cls")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("icon")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("thumb")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("creatTime")).append(",");
        _dirtyCount++;

        _sql.append(columnMap.get("lastModified")).append(",");
        _dirtyCount++;

        // Trims the trailing comma left by the last column name.
        _sql.setLength(_sql.length() - 1);
        _sql.append(") values (");

        for (int i = 0; i < _dirtyCount; i++) {
            _sql.append("?,");
        }
        _sql.setLength(_sql.length() - 1);
        _sql.append(")");


        PreparedStatement ps = c.prepareStatement(_sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        // The counter is reused as the 1-based parameter index, giving positions 1 to 17 in column
        // order.
        _dirtyCount = 0;

        _dirtyCount++;
        ps.setString(_dirtyCount, getID());

        _dirtyCount++;
        ps.setString(_dirtyCount, getPath());

        _dirtyCount++;
        // A null index or module status is bound as 0, because setInt takes a primitive.
        ps.setInt(_dirtyCount, getIndex() == null ? 0 : getIndex());

        _dirtyCount++;
        ps.setInt(_dirtyCount, getModuleStatus() == null ? 0 : getModuleStatus());

        _dirtyCount++;
        ps.setString(_dirtyCount, getName());

        _dirtyCount++;
        ps.setString(_dirtyCount, getModuleId());

        _dirtyCount++;
        ps.setString(_dirtyCount, getPersonId());

        _dirtyCount++;
        ps.setString(_dirtyCount, getExprocession());

        _dirtyCount++;
        ps.setString(_dirtyCount, getType());

        _dirtyCount++;
        ps.setString(_dirtyCount, getWinConfig());

        _dirtyCount++;
        ps.setString(_dirtyCount, getUrl());

        _dirtyCount++;
        ps.setString(_dirtyCount, getChildModule());

        _dirtyCount++;
        ps.setString(_dirtyCount, getCls());

        _dirtyCount++;
        ps.setString(_dirtyCount, getIcon());

        _dirtyCount++;
        ps.setString(_dirtyCount, getThumb());

        _dirtyCount++;
        // Both dates must be set before inserting, because getTime is called on them directly.
        ps.setTimestamp(_dirtyCount, new Timestamp(getCreatTime().getTime()));

        _dirtyCount++;
        ps.setTimestamp(_dirtyCount, new Timestamp(getLastModified().getTime()));

        ps.executeUpdate();
        ps.close();

    }


    @SuppressWarnings("unchecked")
    private String getString(ResultSet rs, Object column) {
        if (column == null || column.toString().equals("")) {
            return null;
        }
        try {
            return rs.getString(((Query.ColumnMapping) column).getColumnAlias());
        } catch (SQLException ex) {
            return null;
        }

    }

    @SuppressWarnings("unchecked")
    private java.util.Date getDate(ResultSet rs, Object column) {
        if (column == null || column.toString().equals("")) {
            return null;
        }
        try {
            return rs.getTimestamp(((Query.ColumnMapping) column).getColumnAlias());
        } catch (SQLException ex) {
            return null;
        }

    }

    @SuppressWarnings("unchecked")
    private Integer getInt(ResultSet rs, Object column) {
        if (column == null || column.toString().equals("")) {
            return 0;
        }
        try {
            return rs.getInt(((Query.ColumnMapping) column).getColumnAlias());
        } catch (SQLException ex) {
            return null;
        }

    }

    @Override
    public DbPersonModuleProperty clone() {
        DbPersonModuleProperty moduleProperty = new DbPersonModuleProperty(this.configCode);
        moduleProperty.setChildModule(this.childModule);
        moduleProperty.setID(this.ID);
        moduleProperty.setPath(this.path);
        moduleProperty.setIndex(this.index);
        moduleProperty.setName(this.name);

        moduleProperty.setModuleStatus(this.moduleStatus);
        moduleProperty.setModuleId(this.moduleId);
        moduleProperty.setExprocession(this.exprocession);
        moduleProperty.setPersonId(this.personId);
        moduleProperty.setUrl(this.url);
        moduleProperty.setType(this.type);
        moduleProperty.setWinConfig(this.winConfig);
        moduleProperty.setCls(this.cls);
        moduleProperty.setIcon(this.icon);
        moduleProperty.setThumb(this.thumb);
        moduleProperty.setCreatTime(this.creatTime);
        moduleProperty.setLastModified(this.lastModified);

        return moduleProperty;
    }


    public String getChildModule() {
        return childModule;
    }

    public void setChildModule(String childModule) {
        this.childModule = childModule;
    }

    public String getExprocession() {
        return exprocession;
    }

    public void setExprocession(String exprocession) {
        this.exprocession = exprocession;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWinConfig() {
        return winConfig;
    }

    public void setWinConfig(String winConfig) {
        this.winConfig = winConfig;
    }

    /**
     * On the first call, builds the list from the comma-separated childModule IDs, resolving each
     * through AppCacheManager with this object's personId; later calls return the same list.
     * Example: "a,b" looks up "a" and then "b", while null or empty gives an empty list.
     */
    public List<DbPersonModuleProperty> getChildModuleList() throws ModuleNotFoundException {
        if (childModuleList == null) {
            childModuleList = new ArrayList<DbPersonModuleProperty>();
            if (this.getChildModule() != null && !this.getChildModule().equals("")) {
                String[] modules = this.getChildModule().split(",");
                for (int k = 0; k < modules.length; k++) {
                    String moduleId = modules[k];
                    childModuleList.add(AppCacheManager.getInstance(configCode).getPersonModulePropertyByID(moduleId, this.personId));
                }
            }

        }
        return childModuleList;

    }

    /**
     * Replaces the stored child list, so getChildModuleList returns it without doing any lookups.
     */
    public void setChildModuleList(List<DbPersonModuleProperty> childModuleList) {
        this.childModuleList = childModuleList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(Integer moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }


}
