/*
 * Serves app and module lookups for one subsystem by delegating to the AppCacheManager picked in
 * init, and changes which persons hold a module or are suspended from it. Role and person lists
 * are read from the resolved Module or DbApp, and an app lookup failure is turned into
 * ModuleNotFoundException. Each membership change validates, then writes, then evicts the module
 * from the cache manager.
 */
package com.ds.app;

import com.ds.app.database.DbApp;
import com.ds.app.proxy.ModuleProxyManager;
import com.ds.org.Person;
import com.ds.org.PersonNotFoundException;
import com.ds.org.Role;
import com.ds.server.OrgManagerFactory;
import com.ds.server.eumus.ConfigCode;

import java.util.ArrayList;
import java.util.List;

public class DbAppManager
        implements AppManager {
    private ConfigCode subSystemId;
    private AppCacheManager appCacheManager;

    /**
     * Package-private. init must be called after construction, since appCacheManager is null until
     * then and every lookup uses it.
     */
    DbAppManager() {
    }

    public void init(ConfigCode subSystemId) {
        this.subSystemId = subSystemId;
        this.appCacheManager = AppCacheManager.getInstance(this.subSystemId);
    }

    public List<App> getAppList() {
        return this.appCacheManager.getAppList();
    }

    public List<App> getTopApps() {
        return this.appCacheManager.getTopApps();
    }

    /**
     * Ids come from the cache manager and each is resolved through getModuleByID. An id whose
     * module is not found is printed and skipped, so the result can be shorter than the id list.
     */
    public List<Module> getModuleList() {
        List<Module> modules = new ArrayList<>();
        List<String> moduleIds = this.appCacheManager.getModuleIdList();
        for (String moduleId : moduleIds) {
            try {
                modules.add(getModuleByID(moduleId));
            } catch (ModuleNotFoundException e) {
                e.printStackTrace();
            }
        }
        return modules;
    }

    public App getAppByID(String appId)
            throws AppNotFoundException {
        return this.appCacheManager.getAppByID(appId);
    }

    public Module getModuleByServiceID(String serviceId) throws ModuleNotFoundException {
        return this.appCacheManager.getModuleByServiceID(serviceId);
    }

    public Module getModuleByID(String moduleId) throws ModuleNotFoundException {
        return this.appCacheManager.getModuleByID(moduleId);
    }

    public List<Role> getRoleByModuleId(String moduleId) throws ModuleNotFoundException {
        return getModuleByID(moduleId).getRoleList();
    }

    public List<Person> getPersonByModuleId(String moduleId) throws ModuleNotFoundException {
        return getModuleByID(moduleId).getAllRightPerson();
    }

    /**
     * Both app-based lookups cast the App from the cache manager to DbApp to reach its role and
     * person lists.
     */
    public List<Role> getRoleByAppId(String appId) throws ModuleNotFoundException {
        return getDbApp(appId).getRoleList();
    }

    public List<Person> getPersonByAppId(String appId) throws ModuleNotFoundException {
        return getDbApp(appId).getAllRightPerson();
    }

    /**
     * An unknown app id ends in the ModuleNotFoundException that the app lookups declare.
     */
    private DbApp getDbApp(String appId) throws ModuleNotFoundException {
        try {
            return (DbApp) getAppByID(appId);
        } catch (AppNotFoundException e) {
            throw new ModuleNotFoundException(e.getMessage());
        }
    }

    /**
     * All four membership changes follow the same pattern. checkModuleAndPerson throws before
     * anything is written when either id is unknown, the write goes through the subsystem's
     * ModuleProxyManager, and only then is the module id passed to appCacheManager.removeModule.
     */
    public void addModule2Person(String personId, String moduleId)
            throws ModuleNotFoundException, PersonNotFoundException {
        checkModuleAndPerson(personId, moduleId);
        ModuleProxyManager.getInstance(this.subSystemId).insertPersonModule(moduleId, personId);
        this.appCacheManager.removeModule(moduleId);
    }

    public void removeModule4Person(String personId, String moduleId)
            throws ModuleNotFoundException, PersonNotFoundException {
        checkModuleAndPerson(personId, moduleId);
        ModuleProxyManager.getInstance(this.subSystemId).deletePersonModule(moduleId, personId);
        this.appCacheManager.removeModule(moduleId);
    }

    public void suspendModule(String personId, String moduleId)
            throws ModuleNotFoundException, PersonNotFoundException {
        checkModuleAndPerson(personId, moduleId);
        ModuleProxyManager.getInstance(this.subSystemId).insertDisablePersonModule(moduleId, personId);
        this.appCacheManager.removeModule(moduleId);
    }

    public void resumeModule(String personId, String moduleId)
            throws ModuleNotFoundException, PersonNotFoundException {
        checkModuleAndPerson(personId, moduleId);
        ModuleProxyManager.getInstance(this.subSystemId).deleteDisablePersonModule(moduleId, personId);
        this.appCacheManager.removeModule(moduleId);
    }

    /**
     * The module is checked first, then the person.
     */
    private void checkModuleAndPerson(String personId, String moduleId)
            throws ModuleNotFoundException, PersonNotFoundException {
        getModuleByID(moduleId);
        // The returned person is discarded; the call is made only so that an unknown id raises
        // PersonNotFoundException.
        OrgManagerFactory.getOrgManager(this.subSystemId).getPersonByID(personId);
    }
}
