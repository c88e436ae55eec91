/*
 * Loads, caches and stores one saved module layout for a module and person: its ID, position (x,
 * y), width, height and an optional desktop location. All SQL text comes from the "basic" clause
 * of the "ModuleProperty" query in the OrgConfig chosen by configCode. The loading constructors
 * read the row through loadFromDb and loadBasic, keyed either by ID or by moduleId plus personId.
 * Saving takes two steps: update() caches the object and marks it UPDATE, then commit() deletes
 * the row by ID and inserts it again, unless status is DELETE, all in one transaction.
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
import java.util.Map;

/**
 * Implements Cacheable so the application cache can weigh each entry through getCachedSize.
 */
public class DbModuleProperty implements Cacheable, Serializable
{

    protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY.getType(), DbModuleProperty.class);
    /**
     * Status values read by commit: NORMAL makes it a no-op, UPDATE deletes then reinserts, and
     * DELETE only deletes.
     */
    public static final String DELETE = "DELETE";
    public static final String UPDATE = "UPDATE";
    public static final String NORMAL = "NORMAL";
    /**
     * Stored as personId when the module-based constructor receives a null person.
     */
    public static final String PUBLIC = "public";
    /**
     * A newly built object starts NORMAL, so committing it before update() writes nothing.
     */
    private String status = NORMAL;
    /** identifier field */
    private String ID;
    /** persistent field */
    private String moduleId;
    /** persistent field */
    private String personId;
    /** persistent field */
    private Integer x;
    private Integer y;
    /** persistent field */
    private Integer width;
    
    private String desktopLocation;

    /** persistent field */
    private Integer height;
    /**
     * Chooses the OrgConfig, the database type handed to DBAgent and DBBeanBase, and the
     * AppCacheManager instance.
     */
    private ConfigCode configCode;
    /**
     * When true, loadBasic looks the row up by moduleId and personId; otherwise it looks it up by
     * ID.
     */
    private boolean isPublic=false;
    private OrgConfig getConfig() {
		return OrgConfig.getInstance(this.configCode);
	}

    /**
     * Builds an empty, unloaded instance (clone uses it); a null code falls back to
     * OrgConstants.CONFIG_KEY.
     */
    public DbModuleProperty(ConfigCode orgCode)
    {
        if(orgCode==null){
        	orgCode=OrgConstants.CONFIG_KEY;
        }
        this.configCode=orgCode;
    }

    /**
     * An empty or null moduleId throws at once; a null personId becomes PUBLIC. The lookup is
     * always the module-and-person one, even when a real personId is passed. Unlike the other
     * constructors, orgCode is stored as given.
     */
    public DbModuleProperty(String moduleId,ConfigCode orgCode,String personId) throws ModuleNotFoundException
    {
        if (moduleId == null || moduleId.equals(""))
        {
            throw new ModuleNotFoundException();
        }
        this.moduleId = moduleId;
        if(personId==null){
        	personId=PUBLIC;
        }
        this.personId = personId;
        this.isPublic=true;
        this.configCode=orgCode;
        loadFromDb();

    }

    /**
     * Loads by primary ID; an empty or null ID throws before any database access.
     */
    public DbModuleProperty(String ID,ConfigCode orgCode) throws ModuleNotFoundException
    {
        if (ID == null || ID.equals(""))
        {
            throw new ModuleNotFoundException();
        }
        this.ID = ID;
        if(orgCode==null){
        	orgCode=OrgConstants.CONFIG_KEY;
        }
        this.configCode=orgCode;
        loadFromDb();
    }

    /**
     * Any failure while loading, including a missing row, is logged and swallowed, so callers get
     * an object holding only the key fields they passed. The DBAgent is closed in every case.
     */
    private void loadFromDb() throws ModuleNotFoundException
    {
        DBAgent db = null;
        try
        {
            db = new DBAgent(this.configCode.getType());
            loadBasic(db);
        }
        catch (Exception e)
        {
            if(this.ID!=null){
            	log.error("ModuleProperty ID["+this.ID+"] not found.");
            }else{
            	log.error("ModuleProperty  moduleId["+this.moduleId+"] not found.");
            }
            return;
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * The person lookup result is discarded, and a PersonNotFoundException is only printed, so the
     * object is cached under its ID and marked UPDATE regardless.
     */
    public void update()
    {

        try {
			OrgManagerFactory.getOrgManager().getPersonByID(personId);
		} catch (PersonNotFoundException e) {
			e.printStackTrace();
		}
        AppCacheManager.getInstance(this.configCode).getModulePrivateProcertyCache().put(this.ID, this);
        status = UPDATE;
    }

    /**
     * Nothing happens while status is NORMAL. With a null connection, commit opens its own
     * connection and then commits and closes it. With a caller's connection, it only turns off
     * auto-commit, and the commit is left to the caller.
     */
    public void commit(Connection c) throws PersonNotFoundException, SQLException
    {
        if (status.equals(NORMAL)){
            return;
        }
        Connection innerc = null;
        if (c == null){
            DBBeanBase db = new DBBeanBase(this.configCode.getType());
            innerc = db.getConn();
        }
        else
            innerc = c;
        try
        {

            innerc.setAutoCommit(false);
            // The row is deleted before it is inserted, so an update replaces the existing row
            // with the same ID instead of adding a second one.
            deleteModuleProperty(innerc);
            if (!status.equals(DELETE))
            {
                insertModuleProperty(innerc);
            }
            if (c == null){
                innerc.commit();
                innerc.close();
            }
            // Reset only after the SQL succeeds, so a failed commit keeps its status and can be
            // retried.
            status = NORMAL;
        }
        catch (SQLException | RuntimeException e)
        {
            e.printStackTrace();
            // Only a connection opened here is rolled back and closed; a caller's connection is
            // left to the caller. Either way the error reaches the caller.
            if (c == null)
            {
                try
                {
                    innerc.rollback();
                    innerc.close();
                }
                catch (SQLException e1)
                {
                    e1.printStackTrace();
                }
            }
            throw e;
        }
    }



    /**
     * Throws ModuleNotFoundException if the query or its "basic" clause is not configured, if
     * execute does not report 1, or if there are no rows. Only the first row is read.
     */
    private void loadBasic(DBAgent db) throws Exception
    {  
    	
        ResultSet rs = null;
        Query query = null;
        Query.SqlClause sqlClause = null;
        Map columnMap = null;
        String strSql = null;
        query = getConfig().getQuery("ModuleProperty");
        if (query == null)
        {
            log.error("The ModuleProperty-query-sql is null, please specify it!");
            throw new ModuleNotFoundException();
        }
        sqlClause = query.getSqlClause("basic");
        if (sqlClause == null)
        {
            log.error("The ModuleProperty-query-sql is null, please specify it!");
            throw new ModuleNotFoundException();
        }
        columnMap = sqlClause.getColumnMappings();

        // public lookups go by moduleId and personId, others by ID
        if(isPublic){
			strSql = buildModuleIdSql(sqlClause);
        }else{
			strSql = buildSql(sqlClause);
        }

        // A return value of 1 from execute is taken as a successful query that produced a result
        // set.
        if (db.execute(strSql) == 1) {
			rs = db.getQueryResult();
			if (rs.next()) {
				this.ID = getString(rs, columnMap.get("ID"));
				this.moduleId = getString(rs, columnMap.get("moduleId"));
                // desktopLocation is read only when the configuration maps that column; otherwise
                // the field keeps its current value.
                if (columnMap.get("desktopLocation")!= null && !columnMap.get("desktopLocation").equals("")) {
                    this.desktopLocation = getString(rs, columnMap.get("desktopLocation"));
                }
				this.personId = getString(rs, columnMap.get("personId"));
                // getInt gives 0 for an unmapped column and null if the read fails.
                this.height= getInt(rs, columnMap.get("height"));
                this.width= getInt(rs, columnMap.get("width"));
                this.x= getInt(rs, columnMap.get("x"));
                this.y= getInt(rs, columnMap.get("y"));

			} else {
				throw new ModuleNotFoundException("ModuleProperty " + ID + " not found.");
			}
		}else{
			throw new ModuleNotFoundException("ModuleProperty " + ID + " not found.");
		}
    }

    /**
     * Adds the sizes of the three string keys and the four Integer dimensions.
     */
    public int getCachedSize()
    {
        int size = 0;
        size += CacheSizes.sizeOfString(this.ID);
        size += CacheSizes.sizeOfString(this.moduleId);
        size += CacheSizes.sizeOfString(this.personId);
        size += CacheSizes.sizeOfObject(this.x);
        size += CacheSizes.sizeOfObject(this.y);
        size += CacheSizes.sizeOfObject(this.width);
        size += CacheSizes.sizeOfObject(this.height);
        return size;
    }

    public String getModuleId()
    {
        return this.moduleId;
    }

    public void setModuleId(String moduleId)
    {
        this.moduleId = moduleId;
    }

    public String getPersonId()
    {
        return this.personId;
    }

    public void setPersonId(String personId)
    {
        this.personId = personId;
    }


    public Integer getHeight()
    {
        return this.height;
    }

    public void setHeight(Integer height)
    {
        this.height = height;
    }

    public Integer getWidth()
    {
        return this.width;
    }

    public void setWidth(Integer width)
    {
        this.width = width;
    }

    public Integer getX()
    {
        return this.x;
    }

    public void setX(Integer x)
    {
        this.x = x;
    }

    public Integer getY()
    {
        return this.y;
    }

    public void setY(Integer y)
    {
        this.y = y;
    }


    /**
     * The ID filter is added with AND after a configured where clause, or as a new WHERE. For
     * example, if the where clause is empty, the ID column is C and the ID is ab'c, it appends
     * WHERE C='ab''c'.
     */
    private String buildSql(Query.SqlClause sqlClause)
    {
        Map columnMap = sqlClause.getColumnMappings();

        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        if (strWhere != null && !strWhere.equals(""))
        {
            strSql += " " + strWhere + " AND " + ((Query.ColumnMapping) columnMap.get("ID")).getColumn() + "='" + quoteLiteral(this.ID) + "'";
        }else{
            strSql += " WHERE " + ((Query.ColumnMapping) columnMap.get("ID")).getColumn() + "='" + quoteLiteral(this.ID) + "'";
        }
        return strSql;
    }

    /**
     * Escapes the value for a single-quoted SQL literal by doubling each quote. A null stays null
     * and so is written into the SQL as the text null.
     */
    private static String quoteLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Same joining rule as buildSql, but it filters on both moduleId and personId, with each value
     * escaped by quoteLiteral.
     */
    private String buildModuleIdSql(Query.SqlClause sqlClause)
    {
        Map columnMap = sqlClause.getColumnMappings();

        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        if (strWhere != null && !strWhere.equals(""))
        {
            strSql += " " + strWhere + " AND " + ((Query.ColumnMapping) columnMap.get("moduleId")).getColumn() + "='" + quoteLiteral(this.moduleId) + "' AND "+ columnMap.get("personId") + "='" + quoteLiteral(this.personId) + "'";
        }else{
            strSql += " WHERE " + ((Query.ColumnMapping) columnMap.get("moduleId")).getColumn() + "='" + quoteLiteral(this.moduleId) + "' AND "+ columnMap.get("personId") + "='" + quoteLiteral(this.personId) + "'";
        }
        return strSql;
    }

    public String getID()
    {
        return this.ID;
    }

    public void setID(String id)
    {
        this.ID = id;
    }

    /**
     * Deletes by ID using a bound parameter. It also evicts the ID from the private-property
     * cache, so the entry placed there by update() is removed once commit runs.
     */
    public void deleteModuleProperty(Connection c) throws SQLException
    {
        Query query = getConfig().getQuery("ModuleProperty");
        Query.SqlClause sqlClause = query.getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();
        PreparedStatement ps = null;
        // The mapping object is appended through its string form to name the column.
        StringBuffer _sql = new StringBuffer(sqlClause.getDeleteClause()+" where ");
        _sql.append(columnMap.get("ID")).append("=?");

        ps = c.prepareStatement(_sql.toString());
        ps.setString(1, this.ID);
        ps.executeUpdate();
        ps.close();
        AppCacheManager.getInstance(this.configCode).getModulePrivateProcertyCache().remove(this.ID);
    }

    /**
     * Column names and placeholders are built from one counter, so their counts always match. That
     * is eight when desktopLocation is mapped and seven when it is not. The ID is written as it
     * stands and is not generated here.
     */
    public void insertModuleProperty(Connection c) throws SQLException {
        Query query = getConfig().getQuery("ModuleProperty");
        Query.SqlClause sqlClause = query.getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();
        StringBuffer _sql = new StringBuffer(sqlClause.getInsertClause()+"(");
        int _dirtyCount = 0;
        _sql.append(columnMap.get("ID")).append(",");
        _dirtyCount += 1;
        _sql.append(columnMap.get("moduleId")).append(",");
        _dirtyCount += 1;
        if (columnMap.get("desktopLocation")!= null && !columnMap.get("desktopLocation").equals("")) {
            _sql.append(columnMap.get("desktopLocation")).append(",");
            _dirtyCount += 1;
        }
        _sql.append(columnMap.get("personId")).append(",");
        _dirtyCount += 1;
        _sql.append(columnMap.get("height")).append(",");
        _dirtyCount += 1;
        _sql.append(columnMap.get("width")).append(",");
        _dirtyCount += 1;
        _sql.append(columnMap.get("x")).append(",");
        _dirtyCount += 1;
        _sql.append(columnMap.get("y")).append(",");
        _dirtyCount += 1;
        // Drops the trailing comma left by the last column.
        _sql.setLength(_sql.length() - 1);
        _sql.append(") values (");
        for (int i = 0; i < _dirtyCount; i++) {
            _sql.append("?,");
        }
        _sql.setLength(_sql.length() - 1);
        _sql.append(")");

		PreparedStatement ps = c.prepareStatement(_sql.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

		// The counter is reused as a 1-based parameter index, so values must be bound in the same
		// order as the column list above, including the same desktopLocation condition.
		_dirtyCount = 0;
		_dirtyCount += 1;
		ps.setString(_dirtyCount, getID());
		_dirtyCount += 1;
		ps.setString(_dirtyCount, getModuleId());
		if (columnMap.get("desktopLocation")!= null && !columnMap.get("desktopLocation").equals("")) {
            _dirtyCount += 1;
		    ps.setString(_dirtyCount, getDesktopLocation());
		}
		_dirtyCount += 1;
		ps.setString(_dirtyCount, getPersonId());
        _dirtyCount += 1;
        // setInt takes a primitive int, so height, width, x and y must be non-null when inserting.
        ps.setInt(_dirtyCount, getHeight());
        _dirtyCount += 1;
        ps.setInt(_dirtyCount, getWidth());
        _dirtyCount += 1;
        ps.setInt(_dirtyCount, getX());
        _dirtyCount += 1;
        ps.setInt(_dirtyCount, getY());

		ps.executeUpdate();
		ps.close();
	}
    /**
     * Returns null when the column is unmapped or the read fails, letting unmapped fields load as
     * null.
     */
    private String getString(ResultSet rs, Object column)
    {
        if (column == null || column.toString().equals(""))
        {
            return null;
        }
        try
        {
            return rs.getString(((Query.ColumnMapping) column).getColumnAlias());
        }
        catch (SQLException ex)
        {
            return null;
        }
    }
    /**
     * Returns 0 for an unmapped column but null when the read fails.
     */
    private Integer getInt(ResultSet rs, Object column)
    {
        if (column == null || column.toString().equals(""))
        {
            return 0;
        }
        try
        {
            return rs.getInt(((Query.ColumnMapping) column).getColumnAlias());
        }
        catch (SQLException ex)
        {
            return null;
        }
    }

    @Override
    public DbModuleProperty clone(){
        DbModuleProperty moduleProperty = new DbModuleProperty(this.configCode);
        moduleProperty.setHeight(this.height);
        moduleProperty.setID(this.ID);
        moduleProperty.setModuleId(this.moduleId);
        moduleProperty.setWidth(this.width);
        moduleProperty.setPersonId(this.personId);
        moduleProperty.setDesktopLocation(this.desktopLocation);
        moduleProperty.setX(this.x);
        moduleProperty.setY(this.y);
        return moduleProperty;
    }


    public String getDesktopLocation() {
        return desktopLocation;
    }

    public void setDesktopLocation(String desktopLocation) {
        this.desktopLocation = desktopLocation;
    }
}
