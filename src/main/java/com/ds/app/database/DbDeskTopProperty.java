package com.ds.app.database;

import com.ds.app.AppCacheManager;
import com.ds.app.DeskTopPropertyNotFoundException;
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
import com.ds.server.eumus.ConfigCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * Title:DbDeskTopProperty.java Description:桌面属性信息在数据库中的体现
 */

public class DbDeskTopProperty implements Cacheable, Serializable {
    /**
     * Holds one person's desktop settings as a single row. It is read through the configured
     * "DeskTopProperty" query and written back by deleting and reinserting that row.
     */
    protected static Log log = LogFactory.getLog(OrgConstants.CONFIG_KEY
	    .getType(), DbDeskTopProperty.class);

    public DbDeskTopProperty() {
    }

    private OrgConfig getConfig() {
	return OrgConfig.getInstance(configCode);
    }

    // Instance Constant, represent the runtime status of this personal
    // individual.
    public final static String DELETE = "DELETE";

    public final static String UPDATE = "UPDATE";

    public final static String NORMAL = "NORMAL";

    public final static String PUBLIC = "public";

    private String status = NORMAL;

    private String personId;// 人员Id

    private ConfigCode configCode;

    private String backGroundColor;// 背景颜色

    private String fontColor;// 字体颜色

    private String wallPaperId;// 壁纸id

    private String shortcut = "[]";// 快捷方式；

    private String macshortcut = "[]";// OSX快捷方式；

    private String macbar = "[]";// OSX工具栏；

    private String quickStart = "[]";// 快速启动

    private String rightbar = "[\"jame\",\"mainpanel\"]";// 右面板；

    private String wallPaperPosition;// 壁纸位置

    private String themeId;// 主题ID

    private String autorun = "[]";// 自动运行的桌面程序；

    private String widget = "[]";// 控制条

    private String openerwin;// 打开模块时，是否以新窗口打开.

    /**
     * A null config code falls back to OrgConstants.CONFIG_KEY, so getConfig() and the database
     * agents always get a code.
     */
    public DbDeskTopProperty(ConfigCode configCode) {
	if (configCode == null) {
	    configCode = OrgConstants.CONFIG_KEY;
	}
	this.configCode = configCode;
    }

    /**
     * Loads the desktop property of the given person from the database.
     * 
     * @param personId
     * @param configCode
     * @throws DeskTopPropertyNotFoundException
     */
    public DbDeskTopProperty(String personId, ConfigCode configCode)
	    throws DeskTopPropertyNotFoundException {
	// A null or empty id is rejected before any database access.
	if (personId == null || personId.equals("")) {
	    throw new DeskTopPropertyNotFoundException();
	}
	if (configCode == null) {
	    configCode = OrgConstants.CONFIG_KEY;
	}
	this.personId = personId;
	this.configCode = configCode;
	// If no row matches, nothing is thrown. The fields keep their initial values, such as "[]" for
	// the list-like settings.
	loadFromDb();
    }

    /**
     * @throws DeskTopPropertyNotFoundException
     */
    private void loadFromDb() throws DeskTopPropertyNotFoundException {
	// get to load data
	DBAgent db = null;
	// Any exception from loading, including a missing query or clause in the configuration, is
	// reported as DeskTopPropertyNotFoundException.
	try {
	    db = new DBAgent(configCode.getType());
	    loadBasic(db);
	} catch (Exception e) {
	    throw new DeskTopPropertyNotFoundException("DbDeskTopProperty "
		    + personId + " not found.");
	} finally {
	    if (db != null) {
		db.close();
	    }
	}
    }

    /**
     * 设置当前属性为更新属性
     */
    public void update() {
	// commit() writes only after this or a DELETE status has been set. In NORMAL state it returns
	// at once.
	this.status = UPDATE;
    }

    /**
     * Writes pending changes to the database and refreshes the cache.
     * 
     * @throws PersonNotFoundException
     */
    public void commit(Connection cc) throws PersonNotFoundException, SQLException {
	if (status.equals(NORMAL)) {
	    return;
	}

	Connection innerc = null;
	// With a null argument this method opens, commits and closes its own connection. With a
	// caller's connection it only runs the statements and leaves commit and close to the caller.
	if (cc == null) {
	    DBBeanBase db = new DBBeanBase(configCode.getType());
	    innerc = db.getConn();
	} else {
	    innerc = cc;
	}

	try {
	    // Auto-commit is switched off on the caller's connection too, so the delete and the insert
	    // land in the same transaction.
	    innerc.setAutoCommit(false);
	    // Deleting first keeps at most one row per person, whether or not a row existed before. In
	    // DELETE status only this step runs.
	    deleteDeskTopProperty(innerc);
	    if (!status.equals(DELETE)) {
		insertDeskTopProperty(innerc);
	    }
	    if (cc == null) {
		innerc.commit();
		innerc.close();
	    }
	    // The status returns to NORMAL only when no SQLException was raised.
	    status = NORMAL;

	} catch (SQLException e) {
	    e.printStackTrace();
	    // Only a connection opened here is rolled back and closed; a caller's connection is left
	    // to the caller. Either way the error reaches the caller and the cache is left as it was.
	    if (cc == null) {
		try {
		    innerc.rollback();
		    innerc.close();

		} catch (SQLException e1) {
		    e1.printStackTrace();
		}
	    }
	    throw e;
	}
	// The cache entry keyed by personId is replaced with this instance.
	AppCacheManager.getInstance(configCode).getDeskTopPropertyCache().put(personId, this);
    }

    /**
     * @param db
     * @throws Exception
     */
    private void loadBasic(DBAgent db) throws Exception {
	ResultSet rs = null;
	Query query = null;
	Query.SqlClause sqlClause = null;
	Map columnMap = null;
	String strSql = null;

	// Both the "DeskTopProperty" query and its "basic" clause must be configured. Otherwise
	// loading fails before a connection is opened.
	query = getConfig().getQuery("DeskTopProperty");
	if (query == null) {
	    log.error("The DeskTopProperty-query-sql is null, please specify it!");
	    throw new DeskTopPropertyNotFoundException();
	}

	sqlClause = query.getSqlClause("basic");
	if (sqlClause == null) {
	    log.error("The DeskTopProperty-query-sql is null, please specify it!");
	    throw new DeskTopPropertyNotFoundException();
	}

	columnMap = sqlClause.getColumnMappings();
	strSql = buildSql(sqlClause);

	Connection c = new DBBeanBase(configCode.getType()).getConn();
	PreparedStatement ps = null;
	try {
	    ps = c.prepareStatement(strSql);
	    // The person id is the only bound parameter, matching the single "?" that buildSql
	    // appends.
	    ps.setString(1, personId);
	    rs = ps.executeQuery();
	    // Only the first matching row is read.
	    if (rs.next()) {

		// The id is replaced by the stored value, which is null if the "personId" mapping is
		// absent.
		this.personId = getString(rs, columnMap.get("personId"));

		this.backGroundColor = getString(rs, columnMap
			.get("backGroundColor"));
		// The macshortcut, macbar and rightbar columns are read only when mapped. Otherwise their
		// defaults stay.
		if (columnMap.get("macshortcut") != null
			&& !columnMap.get("macshortcut").equals("")) {
		    this.macshortcut = getString(rs, columnMap.get("macshortcut"));
		}
		if (columnMap.get("macbar") != null&& !columnMap.get("macbar").equals("")) {
		    this.macbar = getString(rs, columnMap.get("macbar"));
		}
		this.fontColor = getString(rs, columnMap.get("fontColor"));
		this.themeId = getString(rs, columnMap.get("themeId"));
		this.wallPaperId = getString(rs, columnMap.get("wallPaperId"));
		this.shortcut = getString(rs, columnMap.get("shortcut"));
		this.autorun = getString(rs, columnMap.get("autorun"));
		this.widget = getString(rs, columnMap.get("widget"));
		this.quickStart = getString(rs, columnMap.get("quickStart"));
		this.openerwin = getString(rs, columnMap.get("openerwin"));
		if (columnMap.get("rightbar") != null && !columnMap.get("rightbar").equals("")) {
		    this.rightbar = getString(rs, columnMap.get("rightbar"));
		}
		this.wallPaperPosition = getString(rs, columnMap
			.get("wallPaperPosition"));

	    }
	} finally {
	    if (rs != null) {
		rs.close();
	    }
	    if (ps != null) {
		ps.close();
	    }
	    c.close();
	}
    }

    /**
     * Return the size of this object in bytes. Used for evaluating the quality
     * of a MemoryCache implementation.
     * 
     * @return the cached size of this object in bytes.
     */
    public int getCachedSize() {
	// This is an approximate byte count the cache uses for sizing. settingId and status are not
	// counted.
	int size = 0;
	size += CacheSizes.sizeOfString(backGroundColor);
	size += CacheSizes.sizeOfString(personId);
	size += CacheSizes.sizeOfObject(fontColor);
	size += CacheSizes.sizeOfObject(themeId);
	size += CacheSizes.sizeOfObject(wallPaperId);
	size += CacheSizes.sizeOfObject(shortcut);
	size += CacheSizes.sizeOfObject(macshortcut);
	size += CacheSizes.sizeOfObject(macbar);
	size += CacheSizes.sizeOfObject(autorun);
	size += CacheSizes.sizeOfObject(widget);
	size += CacheSizes.sizeOfObject(quickStart);
	size += CacheSizes.sizeOfObject(openerwin);
	size += CacheSizes.sizeOfObject(rightbar);
	size += CacheSizes.sizeOfObject(wallPaperPosition);

	return size;
    }

    public String getPersonId() {
	return personId;
    }

    public void setPersonId(String personId) {
	this.personId = personId;
    }

    /**
     * @param sqlClause
     * @return the select statement for the current person
     */
    private String buildSql(Query.SqlClause sqlClause) {
	Map columnMap = sqlClause.getColumnMappings();
	String strSql = sqlClause.getMainClause();
	String strWhere = sqlClause.getWhereClause();
	// the person id is bound as the statement's single parameter
	if (strWhere != null && !strWhere.equals("")) {
	    // Example: main "SELECT ... FROM T" with where "WHERE A=1" becomes "SELECT ... FROM T
	    // WHERE A=1 AND PID=?". With no where clause it becomes "SELECT ... FROM T WHERE PID=?".
	    strSql += " " + strWhere + " AND "
		    + ((Query.ColumnMapping) columnMap.get("personId"))
			    .getColumn() + "=?";
	} else {
	    strSql += " WHERE "
		    + ((Query.ColumnMapping) columnMap.get("personId"))
			    .getColumn() + "=?";
	}
	return strSql;
    }

    /**
     * @param c
     * @throws SQLException
     */
    public void deleteDeskTopProperty(Connection c) throws SQLException {
	// compose the query string;
	Query query = getConfig().getQuery("DeskTopProperty");
	Query.SqlClause sqlClause = query.getSqlClause("basic");
	Map columnMap = sqlClause.getColumnMappings();
	PreparedStatement ps = null;

	// build the sql
	StringBuffer _sql = new StringBuffer(sqlClause.getDeleteClause()
		+ " where ");
	// All rows for this person id are removed.
	_sql.append(columnMap.get("personId")).append("=?");

	// execute the statement
	ps = c.prepareStatement(_sql.toString());
	ps.setString(1, personId);
	ps.executeUpdate();
	ps.close();
    }

    /**
     * @param c
     * @throws SQLException
     */
    public void insertDeskTopProperty(Connection c) throws SQLException {

	// compose the query string;
	Query query = getConfig().getQuery("DeskTopProperty");
	Query.SqlClause sqlClause = query.getSqlClause("basic");
	Map columnMap = sqlClause.getColumnMappings();

	// build the sql
	StringBuffer _sql = new StringBuffer(sqlClause.getInsertClause() + "(");
	// The count of listed columns decides how many "?" placeholders follow. The column list and
	// the later parameter binding must test the same optional mappings in the same order. With
	// every mapping present there are 15 columns; without macshortcut, macbar and rightbar there
	// are 12.
	int _dirtyCount = 0;
	_sql.append(columnMap.get("settingId")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("personId")).append(",");
	_dirtyCount++;
	if (columnMap.get("macshortcut") != null
		&& !columnMap.get("macshortcut").equals("")) {
	    _sql.append(columnMap.get("macshortcut")).append(",");
	    _dirtyCount++;
	}
	if (columnMap.get("macbar") != null && !columnMap.get("macbar").equals("")) {
	    _sql.append(columnMap.get("macbar")).append(",");
	    _dirtyCount++;
	}
	_sql.append(columnMap.get("fontColor")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("backGroundColor")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("wallPaperId")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("shortcut")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("themeId")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("autorun")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("widget")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("quickStart")).append(",");
	_dirtyCount++;
	if (columnMap.get("rightbar") != null && !columnMap.get("rightbar").equals("")) {
	    _sql.append(columnMap.get("rightbar")).append(",");
	    _dirtyCount++;
	}
	_sql.append(columnMap.get("openerwin")).append(",");
	_dirtyCount++;
	_sql.append(columnMap.get("wallPaperPosition")).append(",");
	_dirtyCount++;
	// Drops the trailing comma after the last column name.
	_sql.setLength(_sql.length() - 1);
	_sql.append(") values (");
	for (int i = 0; i < _dirtyCount; i++) {
	    _sql.append("?,");
	}
	// Drops the trailing comma after the last placeholder.
	_sql.setLength(_sql.length() - 1);
	_sql.append(")");
	// execute the statement
	PreparedStatement ps = c.prepareStatement(_sql.toString(),
		ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

	// populate the params;
	_dirtyCount = 0;
	// The counter restarts at 1 so each value lines up with its column in the order listed above.
	_dirtyCount++;
	// Each insert stores a fresh random settingId. Because commit deletes and reinserts the row,
	// the id changes on every commit.
	ps.setString(_dirtyCount, UUID.randomUUID().toString());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getPersonId());
	if (columnMap.get("macshortcut") != null
		&& !columnMap.get("macshortcut").equals("")) {
	    _dirtyCount++;
	    ps.setString(_dirtyCount, this.getMacshortcut());
	}
	if (columnMap.get("macbar") != null && !columnMap.get("macbar").equals("")) {
	    _dirtyCount++;
	    ps.setString(_dirtyCount, this.getMacbar());
	    
	}
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getFontColor());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getBackGroundColor());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getWallPaperId());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getShortcut());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getThemeId());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getAutorun());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getWidget());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getQuickStart());
	if (columnMap.get("rightbar") != null && !columnMap.get("rightbar").equals("")) {
	    _dirtyCount++;
	    ps.setString(_dirtyCount, this.getRightbar());
	}
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getOpenerwin());
	_dirtyCount++;
	ps.setString(_dirtyCount, this.getWallPaperPosition());

	ps.executeUpdate();
	ps.close();
    }

    /**
     * @param rs
     * @param column
     * @return the column value, or null if the column is not mapped or cannot be read
     */
    private String getString(ResultSet rs, Object column) {
	// An unmapped column yields null, and so does a read that throws SQLException. This leaves the
	// field null rather than at its initial value.
	if (column == null || column.toString().equals("")) {
	    return null;
	} else {
	    try {
		return rs.getString(((Query.ColumnMapping) column)
			.getColumnAlias());
	    } catch (SQLException ex) {
		return null;
	    }
	}
    }

    /**
     * @return the backGroundColor
     */
    public String getBackGroundColor() {
	return backGroundColor;
    }

    /**
     * @param backGroundColor
     *                the backGroundColor to set
     */
    public void setBackGroundColor(String backGroundColor) {
	this.backGroundColor = backGroundColor;
    }

    /**
     * @return the fontColor
     */
    public String getFontColor() {
	return fontColor;
    }

    /**
     * @param fontColor
     *                the fontColor to set
     */
    public void setFontColor(String fontColor) {
	this.fontColor = fontColor;
    }

    /**
     * @return the shortcut
     */
    public String getShortcut() {
	return shortcut;
    }

    /**
     * @param shortcut
     *                the shortcut to set
     */
    public void setShortcut(String shortcut) {
	this.shortcut = shortcut;
    }

    /**
     * @return the themeId
     */
    public String getThemeId() {
	return themeId;
    }

    /**
     * @param themeId
     *                the themeId to set
     */
    public void setThemeId(String themeId) {
	this.themeId = themeId;
    }

    /**
     * @return the wallPaperId
     */
    public String getWallPaperId() {
	return wallPaperId;
    }

    /**
     * @param wallPaperId
     *                the wallPaperId to set
     */
    public void setWallPaperId(String wallPaperId) {
	this.wallPaperId = wallPaperId;
    }

    /**
     * @return the autorun
     */
    public String getAutorun() {
	return autorun;
    }

    /**
     * @return the widget
     */
    public String getWidget() {
	return widget;
    }

    /**
     * @param autorun
     *                the autorun to set
     */
    public void setAutorun(String autorun) {
	this.autorun = autorun;
    }

    /**
     * @param widget
     *                the widget to set
     */
    public void setWidget(String widget) {
	this.widget = widget;
    }

    /**
     * @return the quickStart
     */
    public String getQuickStart() {
	return quickStart;
    }

    /**
     * @param quickStart
     *                the quickStart to set
     */
    public void setQuickStart(String quickStart) {
	this.quickStart = quickStart;
    }

    /**
     * @return the openerwin
     */
    public String getOpenerwin() {
	return openerwin;
    }

    /**
     * @param openerwin
     *                the openerwin to set
     */
    public void setOpenerwin(String openerwin) {
	this.openerwin = openerwin;
    }

    /**
     * @return the wallPaperPosition
     */
    public String getWallPaperPosition() {
	return wallPaperPosition;
    }

    /**
     * @param wallPaperPosition
     *                the wallPaperPosition to set
     */
    public void setWallPaperPosition(String wallPaperPosition) {
	this.wallPaperPosition = wallPaperPosition;
    }

    /**
     * @return the rightbar
     */
    public String getRightbar() {
        return rightbar;
    }

    /**
     * @param rightbar the rightbar to set
     */
    public void setRightbar(String rightbar) {
        this.rightbar = rightbar;
    }

    /**
     * @return the macbar
     */
    public String getMacbar() {
        return macbar;
    }

    /**
     * @param macbar the macbar to set
     */
    public void setMacbar(String macbar) {
        this.macbar = macbar;
    }

    /**
     * @return the macshortcut
     */
    public String getMacshortcut() {
        return macshortcut;
    }

    /**
     * @param macshortcut the macshortcut to set
     */
    public void setMacshortcut(String macshortcut) {
        this.macshortcut = macshortcut;
    }

}
