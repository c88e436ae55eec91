package com.ds.app;

import com.ds.org.Person;
import com.ds.org.PersonNotFoundException;
import com.ds.org.Role;
import com.ds.server.eumus.ConfigCode;

import java.util.List;

/**
 * The app and module catalogue of one subsystem, as AppManagerFactory hands it out.
 */
public interface AppManager {
    void init(ConfigCode subSystemId);

    List<App> getAppList();

    List<App> getTopApps();

    List<Module> getModuleList();

    App getAppByID(String appId) throws AppNotFoundException;

    Module getModuleByServiceID(String serviceId) throws ModuleNotFoundException;

    Module getModuleByID(String moduleId) throws ModuleNotFoundException;

    List<Role> getRoleByModuleId(String moduleId) throws ModuleNotFoundException;

    List<Person> getPersonByModuleId(String moduleId) throws ModuleNotFoundException;

    List<Role> getRoleByAppId(String appId) throws ModuleNotFoundException;

    List<Person> getPersonByAppId(String appId) throws ModuleNotFoundException;

    void addModule2Person(String personId, String moduleId) throws ModuleNotFoundException, PersonNotFoundException;

    void removeModule4Person(String personId, String moduleId) throws ModuleNotFoundException, PersonNotFoundException;

    void suspendModule(String personId, String moduleId) throws ModuleNotFoundException, PersonNotFoundException;

    void resumeModule(String personId, String moduleId) throws ModuleNotFoundException, PersonNotFoundException;
}
