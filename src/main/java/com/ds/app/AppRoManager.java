/*
 * Looks up DbModule records by module id or by service id, either straight from DBModuleManager
 * or, when cacheEnabled is set, through three caches: modules by id, module names by id, and
 * module ids by service id. A shared instance comes from getInstance. A cached service-id hit
 * resolves through getModuleByID, so both lookups fill the same module cache.
 */
package com.ds.app;

import com.ds.app.database.DBModuleManager;
import com.ds.app.database.DbModule;
import com.ds.common.cache.Cache;

public class AppRoManager {
    private Cache moduleCache;
    private Cache moduleServerIDCache;
    private Cache moduleNameCache;

    /**
     * Double-checked locking: volatile makes a fully built instance visible to threads that skip
     * the synchronized block.
     */
    private static volatile AppRoManager cacheManager;

    public static final String THREAD_LOCK = "Thread Lock";

    public static AppRoManager getInstance() {
        if (cacheManager == null) {
            synchronized (THREAD_LOCK) {
                if (cacheManager == null) {
                    cacheManager = new AppRoManager();
                }
            }
        }

        return cacheManager;
    }
    private boolean cacheEnabled;
    private DBModuleManager moduleManager = DBModuleManager.getInstance();

    public DbModule getModuleByID(String moduleId) throws ModuleNotFoundException {
        if (!cacheEnabled) {
            return moduleManager.loadModuleByKey(moduleId);
        }
        DbModule module = (DbModule) moduleCache.get(moduleId);
        // On a miss the loaded module is stored under its id in both the module and name caches; a
        // load that throws stores nothing.
        if (module == null) {
            module = moduleManager.loadModuleByKey(moduleId);
            moduleCache.put(moduleId, module);
            moduleNameCache.put(moduleId, module.getName());
        }
        return module;
    }

    public DbModule getModuleByServiceID(String serviceId) throws ModuleNotFoundException {
        if (!cacheEnabled) {
            return moduleManager.loadModuleByServiceKey(serviceId);
        }
        String moduleId = (String) moduleServerIDCache.get(serviceId);
        DbModule module = null;
        if (moduleId == null) {
            module = moduleManager.loadModuleByServiceKey(serviceId);
            moduleCache.put(module.getID(), module);
            moduleNameCache.put(module.getID(), module.getName());
        } else {
            module = getModuleByID(moduleId);
        }

        // Recorded on both branches, so a later call with the same service id goes through
        // getModuleByID.
        moduleServerIDCache.put(serviceId, module.getID());
        return module;
    }


    public void removeModule(String moduleId) {
        // While caching is off there is nothing to remove. Only the module cache entry is removed;
        // name and service id mappings for the same id stay in place.
        if (cacheEnabled && this.moduleCache.containsKey(moduleId))
            synchronized (moduleId) {
                this.moduleCache.remove(moduleId);
            }
    }

}
