/*
 * Keeps in-memory caches of apps, module proxies, module and per-person module properties and
 * desktop properties, with one manager per ConfigCode. getInstance builds a manager, registers it
 * in a static map and then runs init. init reads the enabled flag, creates the caches that
 * OrgConfig enables, bulk-loads them from configured SQL queries and, when caching is enabled,
 * schedules a periodic reload of apps and role links. Lookup methods read a cache and load and
 * store an entry on a miss, or bypass the caches when caching is off. The Cache getters refill an
 * empty cache from storage, and the list methods query storage directly on each call.
 */
package com.ds.app;

import com.ds.app.database.DBAppDataBaseManager;
import com.ds.app.database.DbApp;
import com.ds.app.database.DbDeskTopProperty;
import com.ds.app.database.DbModule;
import com.ds.app.database.DbModuleProperty;
import com.ds.app.database.DbPersonModuleProperty;
import com.ds.app.inner.EIModule;
import com.ds.app.proxy.ModuleProxy;
import com.ds.app.proxy.ModuleProxyManager;
import com.ds.common.CommonConfig;
import com.ds.common.JDSException;
import com.ds.common.cache.Cache;
import com.ds.common.cache.CacheManagerFactory;
import com.ds.common.database.DBAgent;
import com.ds.common.logging.Log;
import com.ds.common.logging.LogFactory;
import com.ds.org.OrgManager;
import com.ds.org.Role;
import com.ds.org.RoleNotFoundException;
import com.ds.org.conf.OrgConfig;
import com.ds.org.conf.OrgConstants;
import com.ds.org.conf.Query;
import com.ds.server.OrgManagerFactory;
import com.ds.server.SubSystem;
import com.ds.server.eumus.ConfigCode;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one ConfigCode and owns the caches, the org manager, the app database
 * manager and the module proxy manager for that code; callers obtain it through getInstance rather
 * than the package-private constructor.
 */
public class AppCacheManager implements Serializable {
    /**
     * Default code, used both for the class logger and when getInstance receives null.
     */
    private static ConfigCode configKey = OrgConstants.CONFIG_KEY;
    protected static Log log = LogFactory.getLog(configKey.getType(), AppCacheManager.class);

    /**
     * Registry of managers per config code; it is a plain HashMap, read and written only inside
     * the synchronized getInstance.
     */
    private static Map<ConfigCode, AppCacheManager> CacheManagerMap = new HashMap<ConfigCode, AppCacheManager>();
    private OrgConfig config;
    /**
     * App objects keyed by app id, filled by loadApps and by misses in getAppByID; stays null
     * unless the config supports apps.
     */
    private Cache<String, App> appCache;
    private Cache<String, String> appNameCache;
    /**
     * Module properties keyed by property ID; every row of the ModuleProperty query lands here.
     */
    private Cache<String, DbModuleProperty> modulePrivateProcertyCache;
    /**
     * Module properties whose personId is "public", keyed by module id, so there is one entry per
     * module.
     */
    private Cache<String, DbModuleProperty> modulePublicProcertyCache;
    /**
     * Module proxies keyed by module id, filled lazily by getModuleByID and getModuleByServiceID,
     * and by the Module-App and Module-PersonRole loaders through getModuleByID.
     */
    private Cache<String, Module> moduleProxyCache;
    /**
     * Per-person module properties keyed by property ID.
     */
    private Cache<String, DbPersonModuleProperty> personModulePrivateProcertyCache;
    /**
     * Per-person module properties whose personId is "public", keyed by module id.
     */
    private Cache<String, DbPersonModuleProperty> personModulePublicProcertyCache;
    /**
     * Desktop settings keyed by person id, so a later row for the same person replaces an earlier
     * one.
     */
    private Cache<String, DbDeskTopProperty> deskTopPropertyCache;

    /**
     * When false, the by-id lookup methods bypass the caches and build or load a fresh object on
     * each call.
     */
    private boolean cacheEnabled;
    private ConfigCode configCode;
    private OrgManager orgManager;
    private DBAppDataBaseManager appManager;
    /**
     * Static, so it is shared by the managers of all config codes. The first loadData of any
     * manager loads the property caches from the ORGID database, and every later loadData, for any
     * code, skips that phase.
     */
    private static boolean orgInit = false;

    /**
     * Must run after the constructor has set config and configCode, because initCache and the key
     * lookups use both; getInstance calls it once for each new instance.
     */
    private void init() {

        // Boolean.valueOf yields true only for "true" in any letter case; a missing key gives null
        // and therefore false, which leaves caching off.
        String enabled = CommonConfig.getValue(configCode.getType() + ".cache.enabled");
        cacheEnabled = Boolean.valueOf(enabled);
        // Caches are created whether or not caching is enabled, because only the support flags in
        // OrgConfig decide which ones exist; the loaders below write into them, so they must exist
        // first.
        initCache();
        if (cacheEnabled) {
            try {
                // A failed initial load is printed and ignored; the manager is still returned, and
                // later lookups fill the caches on demand.
                loadData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Default reload interval: one hour in milliseconds.
            long interval = 3600000;
            String lifeTime = CommonConfig.getValue(configCode + ".cache.lifeTime");
            try {
                // Any parse failure keeps the default. A missing key gives Long.parseLong(null),
                // which throws NumberFormatException, so the interval stays 3600000.
                interval = Long.parseLong(lifeTime);
            } catch (Exception e) {
            }
            // The refresh runs on a daemon thread, so a program using the library can still exit.
            ScheduledExecutorService reloader = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, configCode + " cache reload");
                thread.setDaemon(true);
                return thread;
            });
            // The first reload runs one interval after init, and each later run starts one
            // interval after the previous one finished, so runs never overlap. Each run executes
            // reloadCache, not the full loadData.
            reloader.scheduleWithFixedDelay(new ReloadCacheTask(), interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only wires the per-code collaborators; no data is read until init runs.
     */
    AppCacheManager(ConfigCode configCode) {
        this.config = OrgConfig.getInstance(configCode);
        this.configCode = configCode;
        this.orgManager = OrgManagerFactory.getOrgManager(configCode
                );
        this.appManager = DBAppDataBaseManager.getInstance(configCode);

        this.moduleManager = ModuleProxyManager.getInstance(configCode);
    }

    /**
     * A null code is replaced by the default key, so getInstance(null) and
     * getInstance(OrgConstants.CONFIG_KEY) return the same manager. The whole method is
     * synchronized, so the first caller for a code runs the full initial load while holding the
     * class lock, and other callers wait.
     */
    public static synchronized AppCacheManager getInstance(ConfigCode configCode) {
        if (configCode == null) {
            configCode = OrgConstants.CONFIG_KEY;
        }
        AppCacheManager cacheManager = CacheManagerMap.get(configCode);
        if (cacheManager == null) {
            cacheManager = new AppCacheManager(configCode);
            // The instance is registered before init, so an exception from init still leaves it in
            // the map, and a later call does not rebuild it.
            CacheManagerMap.put(configCode, cacheManager);
            cacheManager.init();
        }

        return cacheManager;
    }

    /**
     * Each cache is created only when its matching OrgConfig support flag is set; for an
     * unsupported feature the fields stay null.
     */
    private void initCache() {

        if (this.config.isSupportApp()) {
            appCache = CacheManagerFactory.createCache(configCode.getType(), "app",-1,0);
            appNameCache = CacheManagerFactory.createCache(configCode.getType(), "appName",-1,0);
        }

        if (this.config.isSupportModule()) {
            moduleProxyCache = CacheManagerFactory.createCache(configCode.getType(), "moduleProxy",-1,0);
        }

        if (this.config.isSupportModuleProperty()) {
            modulePrivateProcertyCache = CacheManagerFactory.createCache(configCode.getType(), "modulePrivateProcerty",-1,0);
            modulePublicProcertyCache = CacheManagerFactory.createCache(configCode.getType(), "modulePublicProcerty",-1,0);
        }

        if (this.config.isSupportPersonModuleProperty()) {
            personModulePrivateProcertyCache = CacheManagerFactory.createCache(configCode.getType(),
                    "personModulePrivateProcertyCache",-1,0);
            personModulePublicProcertyCache = CacheManagerFactory.createCache(configCode.getType(),
                    "personModulePublicProcertyCache",-1,0);
        }

        if (this.config.isSupportDeskTopProperty()) {
            deskTopPropertyCache = CacheManagerFactory.createCache(configCode.getType(), "deskTopProperty",-1,0);
        }
       
    }

    /**
     * Runs in two phases with separate connections. The property phase reads the ModuleProperty,
     * PersonModuleProperty and DeskTopProperty queries from the ORGID database, and runs only
     * while orgInit is false. The second phase reads this configCode's own database: apps first,
     * then Module-App links, which attach to the app objects in appCache, then module-role links,
     * and finally app-role links.
     */
    private void loadData() {
        long start = System.currentTimeMillis();
        DBAgent db = null;
        if (!orgInit) {
            try {
                // Property tables are read through the database named by ORGID, not the one for
                // this config code.
                db = new DBAgent(ORGID);
                log.info(configCode + " loadData start ");
                // load 用户关于app 的私有属性
                if (this.config.isSupportModuleProperty()) {
                    loadModuleProperties(db);
                }
                if (this.config.isSupportPersonModuleProperty()) {
                    loadPersonModuleProperties(db);
                }
                // load deskTopProperty
                if (this.config.isSupportDeskTopProperty()) {
                    loadDeskTopProperty(db);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JDSException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
                // Set in finally, so it becomes true whether this phase succeeded or threw, and no
                // later call repeats the phase.
                orgInit = true;
            }
        }

        try {
            db = new DBAgent(configCode.getType());
            if (this.config.isSupportModule()) {
                // loadModuleApp attaches module ids to the app objects now in appCache, so the
                // apps must be loaded before it.
                loadApps(db);// 先加载app
                loadModuleApp(db);// 再加载Module
                loadModuleRelevant(db);
            }

            if (this.config.isSupportApp()) {
                loadAppRelevant(db);
            }
            setInitializedFlag();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JDSException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Elapsed time in milliseconds for both phases.
        log.info(configCode + " tooks " + (System.currentTimeMillis() - start));
    }

    private void setInitializedFlag() {
    }

    /**
     * Runs the "basic" clause of the App query and rebuilds appCache from it; without an App query
     * the cache is left unchanged. The cache is cleared only after the query executed with result
     * 1, so any other result keeps the previous content. A SQLException during reading leaves only
     * the rows decoded before it.
     */
    private void loadApps(DBAgent db) {
        ResultSet rs = null;
        if (config.getQuery("App") == null) {
            return;
        }
        Query.SqlClause sqlClause = config.getQuery("App").getSqlClause("basic");

        Map columnMap = sqlClause.getColumnMappings();

        String strSql = buildSql(sqlClause);
        if (db.execute(strSql) == 1) {
            appCache.clear();
            rs = db.getQueryResult();
            try {
                while (rs.next()) {
                    // decodeRow turns the current row into a DbApp. Its id becomes the cache key,
                    // so when ids repeat the last row wins.
                    DbApp app = appManager.decodeRow(rs, true);
                    appCache.put(app.getID(), app);

                }
                rs.close();
            } catch (SQLException ex) {
                log.error("", ex);
                return;
            }
        }
    }

    /**
     * Links modules and apps in both directions from the Module-App query. Each module is resolved
     * through getModuleByID, which may load and cache its proxy. Because the catch takes any
     * exception, a ModuleNotFoundException for one row ends the loop and leaves the remaining rows
     * unlinked.
     */
    private void loadModuleApp(DBAgent db) {
        ResultSet rs = null;
        if (config.getQuery("Module-App") == null) {
            return;
        }
        Query.SqlClause sqlClause = config.getQuery("Module-App").getSqlClause("basic");
        if (sqlClause != null) {
            Map columnMap = sqlClause.getColumnMappings();

            String strSql = buildSql(sqlClause);
            if (db.execute(strSql) == 1) {
                rs = db.getQueryResult();
                try {
                    while (rs.next()) {

                        String moduleId = getString(rs, columnMap.get("moduleId"));
                        String appId = getString(rs, columnMap.get("appId"));

                        ModuleProxy module = (ModuleProxy) getModuleByID(moduleId);

                        // Only apps already in appCache are linked; this lookup does not load
                        // missing apps.
                        DbApp app = (DbApp) appCache.get(appId);

                        // The module's own app list is already loaded, so only a new link is added.
                        if (module != null && !module.getAppIdList().contains(appId)) {
                            module.addApp(appId);
                        }
                        if (app != null) {
                            app.addModule(moduleId);
                        }

                    }
                } catch (Exception ex1) {
                    log.error("", ex1);
                    return;
                }
            }
        }
    }

    /**
     * Attaches person-role ids to module proxies from the Module-PersonRole query, only when the
     * config supports person roles. Unlike loadModuleApp, a module or role that cannot be found
     * affects only its own row; only a SQLException stops the loop.
     */
    private void loadModuleRelevant(DBAgent db) {
        ResultSet rs = null;

        if (config.isSupportPersonRole()) {
            if (config.getQuery("Module-PersonRole") == null) {
                return;
            }
            Query q = config.getQuery("Module-PersonRole");
            if (q != null) {
                Query.SqlClause sqlClause = q.getSqlClause("basic");
                if (sqlClause != null) {
                    Map columnMap = sqlClause.getColumnMappings();

                    String strSql = buildSql(sqlClause);
                    if (db.execute(strSql) == 1) {
                        rs = db.getQueryResult();
                        try {
                            while (rs.next()) {

                                String moduleId = getString(rs, columnMap.get("moduleId"));
                                String personRoleId = getString(rs, columnMap.get("personRoleId"));

                                ModuleProxy module = null;
                                Role role = null;
                                try {
                                    module = (ModuleProxy) getModuleByID(moduleId);

                                    role = orgManager.getRoleByID(personRoleId);

                                } catch (ModuleNotFoundException e) {
                                    log.error("", e);
                                } catch (RoleNotFoundException e) {
                                    log.error("", e);
                                }

                                // A role id is attached only when both the module and the role
                                // resolve and the module does not hold it yet. Unresolved lookups
                                // are logged and the row is skipped.
                                if (module != null && role != null && !module.getRoleIdList().contains(personRoleId)) {
                                    module.addRole(personRoleId);
                                }

                            }
                        } catch (SQLException ex2) {
                            log.error("", ex2);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Attaches person-role ids to apps from the App-PersonRole query when person roles are
     * supported. getAppByID may load and cache an app that loadApps did not load. Any exception in
     * a row, including AppNotFoundException, ends the loop, so later rows are not linked.
     */
    private void loadAppRelevant(DBAgent db) {
        ResultSet rs = null;

        if (config.isSupportPersonRole()) {
            if (config.getQuery("App-PersonRole") == null) {
                return;
            }
            Query q = config.getQuery("App-PersonRole");
            if (q != null) {
                Query.SqlClause sqlClause = q.getSqlClause("basic");
                if (sqlClause != null) {
                    Map columnMap = sqlClause.getColumnMappings();

                    String strSql = buildSql(sqlClause);
                    if (db.execute(strSql) == 1) {
                        rs = db.getQueryResult();
                        try {
                            while (rs.next()) {

                                String appId = getString(rs, columnMap.get("appId"));
                                String personRoleId = getString(rs, columnMap.get("personRoleId"));

                                DbApp app = (DbApp) getAppByID(appId);

                                // The returned role is not used. The call matters only if it
                                // throws, in which case the catch below ends the loop.
                                orgManager.getPersonRoleByID(personRoleId);

                                if (app != null) {
                                    app.addRole(personRoleId);
                                }

                            }
                        } catch (Exception ex2) {
                            log.error("", ex2);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both per-person module property caches from the PersonModuleProperty query. Every
     * row goes into the private cache under its ID. Rows whose personId is "public" also go into
     * the public cache under their module id, so when two public rows share a module id the later
     * one wins.
     */
    private void loadPersonModuleProperties(DBAgent db) {
        ResultSet rs = null;

        if (config.getQuery("PersonModuleProperty") == null) {
            return;
        }
        Query.SqlClause sqlClause = config.getQuery("PersonModuleProperty").getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();

        String strSql = buildSql(sqlClause);
        if (db.execute(strSql) == 1) {
            // Cleared only after the query executed with result 1, so a missing query or any other
            // result keeps the old entries.
            personModulePrivateProcertyCache.clear();
            personModulePublicProcertyCache.clear();
            rs = db.getQueryResult();
            try {
                while (rs.next()) {

                    String ID = getString(rs, columnMap.get("ID"));
                    String name = getString(rs, columnMap.get("name"));
                    String moduleId = getString(rs, columnMap.get("moduleId"));
                    String path = getString(rs, columnMap.get("path"));
                    // getInt gives 0 when the column is not mapped, and also 0 for SQL NULL, as
                    // ResultSet.getInt does.
                    int index = getInt(rs, columnMap.get("index"));
                    int moduleStatus = getInt(rs, columnMap.get("moduleStatus"));
                    String personId = getString(rs, columnMap.get("personId"));
                    String exprocession = getString(rs, columnMap.get("exprocession"));
                    String type = getString(rs, columnMap.get("type"));
                    String winConfig = getString(rs, columnMap.get("winConfig"));
                    String url = getString(rs, columnMap.get("url"));
                    String childModule = getString(rs, columnMap.get("childModule"));
                    String cls = getString(rs, columnMap.get("cls"));
                    String icon = getString(rs, columnMap.get("icon"));
                    String thumb = getString(rs, columnMap.get("thumb"));

                    Date creatTime = getDate(rs, columnMap.get("creatTime"));
                    Date lastModified = getDate(rs, columnMap.get("lastModified"));

                    DbPersonModuleProperty moduleProperty = new DbPersonModuleProperty(configCode);
                    moduleProperty.setChildModule(childModule);
                    moduleProperty.setID(ID);
                    moduleProperty.setName(name);
                    moduleProperty.setIndex(index);
                    moduleProperty.setModuleStatus(moduleStatus);
                    moduleProperty.setPath(path);
                    moduleProperty.setModuleId(moduleId);
                    moduleProperty.setExprocession(exprocession);
                    moduleProperty.setPersonId(personId);
                    moduleProperty.setUrl(url);
                    moduleProperty.setType(type);
                    moduleProperty.setWinConfig(winConfig);
                    moduleProperty.setCls(cls);
                    moduleProperty.setIcon(icon);
                    moduleProperty.setThumb(thumb);

                    moduleProperty.setCreatTime(creatTime);
                    moduleProperty.setLastModified(lastModified);

                    this.personModulePrivateProcertyCache.put(ID, moduleProperty);
                    if (personId.equals("public")) {
                        this.personModulePublicProcertyCache.put(moduleId, moduleProperty);
                    }
                }
                rs.close();
            } catch (SQLException ex) {
                log.error("", ex);
            }
        }
    }

    /**
     * Follows the same pattern as loadPersonModuleProperties for the ModuleProperty query. All
     * rows go into the private cache by ID, and "public" rows also go into the public cache by
     * module id.
     */
    private void loadModuleProperties(DBAgent db) {
        ResultSet rs = null;

        if (config.getQuery("ModuleProperty") == null) {
            return;
        }
        Query.SqlClause sqlClause = config.getQuery("ModuleProperty").getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();

        String strSql = buildSql(sqlClause);
        if (db.execute(strSql) == 1) {
            modulePrivateProcertyCache.clear();
            modulePublicProcertyCache.clear();
            rs = db.getQueryResult();
            try {
                while (rs.next()) {

                    String ID = getString(rs, columnMap.get("ID"));
                    String moduleId = getString(rs, columnMap.get("moduleId"));
                    String personId = getString(rs, columnMap.get("personId"));
                    // Size and position columns that are not mapped become 0.
                    int height = getInt(rs, columnMap.get("height"));
                    int width = getInt(rs, columnMap.get("width"));
                    int x = getInt(rs, columnMap.get("x"));
                    int y = getInt(rs, columnMap.get("y"));

                    DbModuleProperty moduleProperty = new DbModuleProperty(configCode);

                    moduleProperty.setID(ID);
                    moduleProperty.setModuleId(moduleId);
                    moduleProperty.setPersonId(personId);
                    moduleProperty.setX(x);
                    moduleProperty.setY(y);
                    moduleProperty.setHeight(height);
                    moduleProperty.setWidth(width);
                    moduleProperty.setDesktopLocation(getString(rs, columnMap.get("desktopLocation")));

                    modulePrivateProcertyCache.put(ID, moduleProperty);
                    if (personId.equals("public")) {
                        this.modulePublicProcertyCache.put(moduleId, moduleProperty);
                    }
                }
                rs.close();
            } catch (SQLException ex) {
                log.error("", ex);
            }
        }
    }

    /**
     * Rebuilds the desktop settings cache from the DeskTopProperty query, one object per personId;
     * a second row for the same person replaces the first.
     */
    private void loadDeskTopProperty(DBAgent db) {
        ResultSet rs = null;

        if (config.getQuery("DeskTopProperty") == null) {
            return;
        }
        Query.SqlClause sqlClause = config.getQuery("DeskTopProperty").getSqlClause("basic");
        Map columnMap = sqlClause.getColumnMappings();

        String strSql = buildSql(sqlClause);
        if (db.execute(strSql) == 1) {
            deskTopPropertyCache.clear();
            rs = db.getQueryResult();
            try {
                while (rs.next()) {

                    String personId = getString(rs, columnMap.get("personId"));
                    String backGroundColor = getString(rs, columnMap.get("backGroundColor"));
                    String fontColor = getString(rs, columnMap.get("fontColor"));
                    String themeId = getString(rs, columnMap.get("themeId"));
                    String wallPaperId = getString(rs, columnMap.get("wallPaperId"));
                    String shortcut = getString(rs, columnMap.get("shortcut"));
                    String autorun = getString(rs, columnMap.get("autorun"));
                    String widget = getString(rs, columnMap.get("widget"));

                    String quickStart = getString(rs, columnMap.get("quickStart"));
                    String openerwin = getString(rs, columnMap.get("openerwin"));
                    String wallPaperPosition = getString(rs, columnMap.get("wallPaperPosition"));

                    DbDeskTopProperty dbDeskTopProperty = new DbDeskTopProperty(configCode);
                    dbDeskTopProperty.setPersonId(personId);
                    dbDeskTopProperty.setAutorun(autorun);
                    dbDeskTopProperty.setWidget(widget);
                    dbDeskTopProperty.setFontColor(fontColor);
                    dbDeskTopProperty.setShortcut(shortcut);
                    dbDeskTopProperty.setBackGroundColor(backGroundColor);
                    dbDeskTopProperty.setThemeId(themeId);
                    dbDeskTopProperty.setWallPaperId(wallPaperId);
                    dbDeskTopProperty.setOpenerwin(openerwin);
                    dbDeskTopProperty.setQuickStart(quickStart);

                    // The macbar, macshortcut and rightbar values are read only when their column
                    // mapping exists. Otherwise the setter is not called and the object keeps
                    // whatever its constructor set.
                    if (columnMap.get("macbar") != null && !columnMap.get("macbar").equals("")) {
                        dbDeskTopProperty.setMacbar(getString(rs, columnMap.get("macbar")));
                    }

                    if (columnMap.get("macshortcut") != null && !columnMap.get("macshortcut").equals("")) {
                        dbDeskTopProperty.setMacshortcut(getString(rs, columnMap.get("macshortcut")));
                    }

                    if (columnMap.get("rightbar") != null && !columnMap.get("rightbar").equals("")) {
                        dbDeskTopProperty.setRightbar(getString(rs, columnMap.get("rightbar")));
                    }

                    dbDeskTopProperty.setWallPaperPosition(wallPaperPosition);
                    deskTopPropertyCache.put(personId, dbDeskTopProperty);

                }
                rs.close();
            } catch (SQLException ex) {
                log.error("", ex);
            }
        }
    }

    /**
     * With caching off, each call loads the module record through AppRoManager and builds a new
     * proxy from it. With caching on, a cached proxy is returned, and a miss loads, builds and
     * stores one under moduleId. Later calls then get the same object until removeModule or a
     * cache clear.
     */
    public Module getModuleByID(String moduleId) throws ModuleNotFoundException {

        if (!cacheEnabled) {
            DbModule module = AppRoManager.getInstance().getModuleByID(moduleId);
            return moduleManager.loadModuleByKey(module);
        }
        else {

            Module module = moduleProxyCache.get(moduleId);
            if (module == null) {
                EIModule dbmodule = AppRoManager.getInstance().getModuleByID(moduleId);
                module = moduleManager.loadModuleByKey(dbmodule);
                moduleProxyCache.put(moduleId, module);
            }

            return module;
        }
    }

    /**
     * The module record is always looked up by service id through AppRoManager, even with caching
     * on; only the proxy is cached. The proxy is stored under the module's own id, so it shares
     * cache entries with getModuleByID.
     */
    public Module getModuleByServiceID(String serviceId) throws ModuleNotFoundException {

        DbModule dbmodule = AppRoManager.getInstance().getModuleByServiceID(serviceId);

        if (!cacheEnabled) {

            return moduleManager.loadModuleByKey(dbmodule);
        }
        else {
            Module module = moduleProxyCache.get(dbmodule.getID());
            if (module == null) {

                module = moduleManager.loadModuleByKey(dbmodule);
                moduleProxyCache.put(dbmodule.getID(), module);
            }

            return module;
        }
    }

    /**
     * Evicts the cached proxy so the next getModuleByID rebuilds it; an id that is not in the
     * cache is ignored.
     */
    public void removeModule(String moduleId) {
        if (this.moduleProxyCache.containsKey(moduleId)) {
            synchronized (moduleId) {
                moduleProxyCache.remove(moduleId);
            }
        }
    }

    /**
     * Never returns null. With caching off a new object is built on each call; with caching on a
     * miss builds one for the person and caches it under personId.
     */
    public DbDeskTopProperty getDeskTopPropertyByID(String personId) throws DeskTopPropertyNotFoundException {
        if (!cacheEnabled) {
            return new DbDeskTopProperty(personId, configCode);
        }
        else {
            DbDeskTopProperty dbDeskTopProperty = deskTopPropertyCache.get(personId);
            if (dbDeskTopProperty == null) {
                dbDeskTopProperty = new DbDeskTopProperty(personId, configCode);
                deskTopPropertyCache.put(personId, dbDeskTopProperty);
            }

            return dbDeskTopProperty;
        }
    }

    /**
     * With caching on, looks first in the private cache by ID, then in the public cache, which is
     * keyed by module id. On a miss in both, a new property is built with personId and stored in
     * the private cache under modulePropertyId. With caching off, personId is not used.
     */
    public DbPersonModuleProperty getPersonModulePropertyByID(String modulePropertyId, String personId)
            throws ModuleNotFoundException {
        if (!cacheEnabled) {
            return new DbPersonModuleProperty(modulePropertyId, configCode);
        }

        DbPersonModuleProperty moduleProperty = personModulePrivateProcertyCache
                .get(modulePropertyId);
        if (moduleProperty == null) {
            moduleProperty = personModulePublicProcertyCache.get(modulePropertyId);
            if (moduleProperty == null) {
                moduleProperty = new DbPersonModuleProperty(modulePropertyId, configCode, personId);
                personModulePrivateProcertyCache.put(modulePropertyId, moduleProperty);
            }
        }

        return moduleProperty;
    }

    /**
     * Reads only the private cache, keyed by property ID; a miss builds a property for that id and
     * caches it there.
     */
    public DbModuleProperty getModulePropertyByID(String modulePropertyId) throws ModuleNotFoundException {
        if (!cacheEnabled) {
            return new DbModuleProperty(modulePropertyId, configCode);
        }
        DbModuleProperty moduleProperty = modulePrivateProcertyCache.get(modulePropertyId);

        if (moduleProperty == null) {
            moduleProperty = new DbModuleProperty(modulePropertyId, configCode);
            modulePrivateProcertyCache.put(modulePropertyId, moduleProperty);

        }

        return moduleProperty;
    }

    /**
     * Reads the public cache, keyed by module id; a miss builds a property for the module with a
     * null person id and caches it under moduleId.
     */
    public DbModuleProperty getModulePropertyByModuleId(String moduleId) throws ModuleNotFoundException {
        if (!cacheEnabled) {
            return new DbModuleProperty(moduleId, configCode, null);
        }
        DbModuleProperty moduleProperty = modulePublicProcertyCache.get(moduleId);
        if (moduleProperty == null) {
            moduleProperty = new DbModuleProperty(moduleId, configCode, null);
            modulePublicProcertyCache.put(moduleId, moduleProperty);

        }

        return moduleProperty;
    }

    /**
     * With caching on, a miss loads the app through appManager and stores it in appCache, so the
     * next call returns the same object.
     */
    public App getAppByID(String appId) throws AppNotFoundException {

        if (!cacheEnabled) {

            return appManager.loadAppByKey(appId);
        }
        else {
            App app = appCache.get(appId);
            if (app == null) {

                app = appManager.loadAppByKey(appId);
                appCache.put(appId, app);
            }

            return app;
        }
    }

    /**
     * Evicts one app; the next getAppByID reloads it from storage.
     */
    public void removeApp(String appId) {
        if (this.appCache.containsKey(appId)) {
            synchronized (appId) {
                appCache.remove(appId);
            }
        }
    }

    /**
     * Joins the main, where and order clauses with single spaces, skipping null or empty parts. No
     * keyword is added, so each clause must carry its own. For example, main "SELECT ID FROM T"
     * with an empty where and order "ORDER BY ID" gives "SELECT ID FROM T ORDER BY ID".
     */
    private String buildSql(Query.SqlClause sqlClause) {
        String strSql = sqlClause.getMainClause();
        String strWhere = sqlClause.getWhereClause();
        String strOrder = sqlClause.getOrderClause();

        if (strWhere != null && !strWhere.equals("")) {
            strSql = strSql + " " + strWhere;
        }

        if (strOrder != null && !strOrder.equals("")) {
            strSql = strSql + " " + strOrder;
        }

        return strSql;
    }

    /**
     * The column argument is a Query.ColumnMapping taken from the clause's mappings, and the value
     * is read by its alias. An unmapped column or a SQLException yields null.
     */
    private String getString(ResultSet rs, Object column) {
        if (column != null) {
            try {
                return rs.getString(((Query.ColumnMapping) column).getColumnAlias());
            } catch (SQLException ex) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Reads a timestamp by the mapping's alias and returns it as a Date; unmapped columns or
     * failing reads yield null.
     */
    private Date getDate(ResultSet rs, Object column) {
        if (column != null) {
            try {
                return rs.getTimestamp(((Query.ColumnMapping) column).getColumnAlias());
            } catch (SQLException ex) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * An unmapped or empty column gives 0, while a SQLException gives null.
     */
    private Integer getInt(ResultSet rs, Object column) {
        if (column != null && !column.toString().equals("")) {
            try {
                return rs.getInt(((Query.ColumnMapping) column).getColumnAlias());
            } catch (SQLException ex) {
                return null;
            }
        }
        else {
            return 0;
        }
    }

    // ////////////////////////////////////////
    // 对外暴露接口
    // ////////////////////////////////////////
    public void reloadAll() {
        // Runs the full load again. Because orgInit is already true after the first load, only the
        // app and module phase is repeated; the property caches are not reloaded here.
        this.loadData();
    }

    /**
     * Builds module proxies for this config code; set in the constructor.
     */
    private ModuleProxyManager moduleManager;
    /**
     * Name of the database used for the property tables in loadData.
     */
    private static final String ORGID = "org";

    /**
     * Called by the scheduled task. It rebuilds appCache, then re-attaches module-role and
     * app-role links, all on one connection for this config code. It does not check the OrgConfig
     * support flags, does not run loadModuleApp and does not reload any property cache.
     */
    public void reloadCache() {
        DBAgent db = null;
        try {
            db = new DBAgent(configCode.getType());
            loadApps(db);// 先加载app
            loadModuleRelevant(db);
            loadAppRelevant(db);

        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        catch (JDSException e) {
            e.printStackTrace();
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Runs reloadCache on the reload thread. reloadCache handles SQLException and JDSException
     * itself; by the ScheduledExecutorService contract, any other exception escaping run cancels
     * all later runs.
     */
    private class ReloadCacheTask implements Runnable {
        @Override
        public void run() {
            reloadCache();
        }
    }

    /**
     * Unlike getInt, an unmapped column gives null here, and a SQL NULL gives 0.0, as
     * ResultSet.getDouble does.
     */
    private Double getDouble(ResultSet rs, Object column) {
        if (column != null && !column.toString().equals("")) {
            try {
                return rs.getDouble(((Query.ColumnMapping) column).getColumnAlias());
            } catch (SQLException ex) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Loads lazily when the cache is absent or empty: the apps first, then their role links, each
     * attached to its app in the cache.
     */
    public Cache getAppCache() {
        // The reload happens on every call that finds the cache empty, so an App query that
        // returns no rows sends each call back to storage.
        if (appCache == null || appCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());

                // load app
                loadApps(db);

                // load app与角色的关系
                loadAppRelevant(db);

            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }

            }

        }
        return appCache;
    }

    public Cache getAppNameCache() {
        // An empty appNameCache triggers the same app and app-role load as getAppCache, on its own
        // connection.
        if (appNameCache == null || appNameCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());
                // load app
                loadApps(db);
                // load app与角色的关系
                loadAppRelevant(db);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }

            }
        }
        return appNameCache;
    }

    public void setAppNameCache(Cache appNameCache) {
        this.appNameCache = appNameCache;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Only switches between the cache path and the bypass path. Caches exist whenever their
     * support flag is set, but turning caching on later neither bulk-loads them nor schedules the
     * reload task, so they fill only through misses and the refilling getters.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public Cache getDeskTopPropertyCache() {
        // Refills through loadDeskTopProperty on this config code's database, whereas loadData
        // runs the same query against the ORGID database.
        if (deskTopPropertyCache == null || deskTopPropertyCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());

                loadDeskTopProperty(db);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        return deskTopPropertyCache;
    }

    public Cache getModulePrivateProcertyCache() {
        // loadModuleProperties clears and refills both the private and the public module property
        // cache, so this also replaces the public one.
        if (modulePrivateProcertyCache == null || modulePrivateProcertyCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());

                loadModuleProperties(db);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        return modulePrivateProcertyCache;
    }

    public Cache getModulePublicProcertyCache() {
        // Uses the same loader as the private getter, so an empty public cache triggers a refill
        // of both caches.
        if (modulePublicProcertyCache == null || modulePublicProcertyCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());

                loadModuleProperties(db);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        return modulePublicProcertyCache;
    }

    public Cache getPersonModulePrivateProcertyCache() {
        // loadPersonModuleProperties rebuilds both per-person caches together.
        if (personModulePrivateProcertyCache == null || personModulePrivateProcertyCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());

                loadPersonModuleProperties(db);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        return personModulePrivateProcertyCache;
    }

    public Cache getPersonModulePublicProcertyCache() {
        // Runs the same refill as the private getter, which also replaces the private cache.
        if (personModulePublicProcertyCache == null || personModulePublicProcertyCache.isEmpty()) {
            DBAgent db = null;
            try {
                db = new DBAgent(configCode.getType());

                loadPersonModuleProperties(db);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        return personModulePublicProcertyCache;
    }

    /**
     * Scratch list reused by getTopApps and cleared at the start of each call; the method is
     * synchronized, so calls do not interleave on it.
     */
    private List<String> topAppIds = new ArrayList<String>();

    /**
     * Reads the "top" clause of the App query. If the clause carries topIds, those ids are used;
     * otherwise its SQL is run and the appId column is collected. Each id is then resolved through
     * getAppByID, and ids that are not found are printed and skipped.
     */
    public synchronized List<App> getTopApps() {
        OrgConfig config = OrgConfig.getInstance(this.configCode);
        Query.SqlClause sqlClause = config.getQuery("App").getSqlClause("top");
        List<App> appList = new ArrayList<App>();
        this.topAppIds.clear();
        // Ids from the configured string take precedence over the query.
        if (sqlClause.getTopIds() == null || sqlClause.getTopIds().equals("")) {
            DBAgent db = null;
            ResultSet rs = null;
            try {
                sqlClause = config.getQuery("App").getSqlClause("top");

                Map columnMap = sqlClause.getColumnMappings();

                String strSql = buildSql(sqlClause);
                db = new DBAgent(configCode.getType());
                if (db.execute(strSql) == 1) {
                    rs = db.getQueryResult();
                    while (rs.next()) {
                        String appId = getString(rs, columnMap.get("appId"));
                        this.topAppIds.add(appId);
                    }
                }
            }
            catch (SQLException e) {
                // A SQLException returns an empty list at once, so the fallback app below is not
                // created.
                return new ArrayList<App>();
            }
            catch (JDSException e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        else {
            // Ids are separated by semicolons. For "a1;a2" the list becomes a1 then a2, in that
            // order, and a trailing separator as in "a1;a2;" adds nothing, since String.split
            // drops trailing empty entries.
            String[] topIds = sqlClause.getTopIds().split(";");
            for (int k = 0; k < topIds.length; k++) {
                this.topAppIds.add(topIds[k]);
            }

        }

        for (int k = 0; k < topAppIds.size(); k++) {
            try {
                appList.add(this.getAppByID(this.topAppIds.get(k)));
            }
            catch (AppNotFoundException e) {
                e.printStackTrace();
            }
        }
        // When no top app resolves, a root app named after the subsystem is created with a random
        // UUID and the all-zero parent id, stored, and returned. As a result, this method returns
        // at least one app unless the query or the insert failed.
        if (appList.size() == 0) {
            DbApp app = this.appManager.creatApp();
            // The subsystem is looked up by this code's type in the factory's system map, and its
            // name becomes the new app's name.
            SubSystem system = (SubSystem) OrgManagerFactory.getInstance().getSystemMap().get(this.configCode.getType());
            app.setID(UUID.randomUUID().toString());
            app.setName(system.getName());
            app.setSubSystemId(this.configCode);
            app.setParentId("00000000-0000-0000-0000-000000000000");
            try {
                appManager.insert(app);
            }
            catch (SQLException e) {
                // An app that could not be stored is not returned.
                return new ArrayList<App>();
            }
            appList.add(app);
        }
        return appList;
    }

    /**
     * Reads apps straight from storage without touching appCache. Each app's module ids from
     * Module-App are attached as its module ids.
     */
    public List getAppList() {
        // Both queries share one connection, which is closed in finally.
        DBAgent db = null;
        OrgConfig config = OrgConfig.getInstance(this.configCode);
        ResultSet rs = null;
        List<App> appList = new ArrayList<App>();
        // Indexes the decoded apps by id so the link rows below can find their app.
        Map<String, App> appMap = new HashMap<String, App>();
        try {
            Query.SqlClause sqlClause = config.getQuery("App").getSqlClause("basic");
            Map columnMap = sqlClause.getColumnMappings();

            String strSql = buildSql(sqlClause);
            db = new DBAgent(configCode.getType());
            if (db.execute(strSql) == 1) {
                rs = db.getQueryResult();
                while (rs.next()) {
                    DbApp app = this.appManager.decodeRow(rs, true);
                    appList.add(app);
                    appMap.put(app.getID(), app);
                }
            }

            // The Module-App query is optional; without it the apps are returned with no links
            // attached here.
            sqlClause = config.getQuery("Module-App") == null ? null : config.getQuery("Module-App").getSqlClause("basic");
            if (sqlClause != null) {
                columnMap = sqlClause.getColumnMappings();
                strSql = buildSql(sqlClause);
                if (db.execute(strSql) == 1) {
                    rs = db.getQueryResult();
                    while (rs.next()) {
                        // Link rows whose appId is not among the decoded apps are skipped.
                        DbApp app = (DbApp) appMap.get(getString(rs, columnMap.get("appId")));
                        if (app != null) {
                            app.addModule(getString(rs, columnMap.get("moduleId")));
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            return new ArrayList<App>();
        }
        catch (JDSException e) {
            e.printStackTrace();
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        // Reached when both queries ran or a JDSException was printed; a SQLException has already
        // returned an empty list.
        for (int i = 0; i < appList.size(); i++) {
            ((DbApp) appList.get(i)).moduleIdList_is_initialized = true;
        }

        return appList;
    }

    /**
     * Collects the moduleId column of the "basic" clause of the Module query, in result order and
     * with duplicates kept. A SQLException returns an empty list, while a JDSException returns
     * whatever ids were gathered before it.
     */
    @SuppressWarnings("unchecked")
    public List<String> getModuleIdList() {
        List moduleIdList = new ArrayList();
        DBAgent db = null;
        OrgConfig config = OrgConfig.getInstance(this.configCode);
        ResultSet rs = null;
        try {
            Query.SqlClause sqlClause = config.getQuery("Module").getSqlClause("basic");
            Map columnMap = sqlClause.getColumnMappings();
            String strSql = buildSql(sqlClause);
            db = new DBAgent(configCode.getType());
            if (db.execute(strSql) == 1) {
                rs = db.getQueryResult();
                while (rs.next()) {
                    String moduleId = getString(rs, columnMap.get("moduleId"));
                    moduleIdList.add(moduleId);
                }

            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList();
        }
        catch (JDSException e) {
            e.printStackTrace();
            return moduleIdList;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return moduleIdList;
    }
}
