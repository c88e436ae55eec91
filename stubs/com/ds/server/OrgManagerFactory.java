/*
 * Stand-in for the framework this code was written against: hands out the org
 * directory, one per subsystem code, and the subsystems by type.
 */
package com.ds.server;

import com.ds.common.CommonConfig;
import com.ds.org.OrgManager;
import com.ds.org.conf.OrgConstants;
import com.ds.server.eumus.ConfigCode;

import java.util.HashMap;
import java.util.Map;

public class OrgManagerFactory {
    private static final OrgManagerFactory factory = new OrgManagerFactory();
    private static final Map<ConfigCode, OrgManager> managers = new HashMap<ConfigCode, OrgManager>();

    public static OrgManagerFactory getInstance() {
        return factory;
    }

    public static OrgManager getOrgManager() {
        return getOrgManager(OrgConstants.CONFIG_KEY);
    }

    /**
     * Every code's directory reads the "org" data source.
     */
    public static synchronized OrgManager getOrgManager(ConfigCode code) {
        OrgManager manager = managers.get(code);
        if (manager == null) {
            manager = new OrgManager("org");
            managers.put(code, manager);
        }
        return manager;
    }

    /**
     * Subsystem type to subsystem, for every code.
     */
    public Map getSystemMap() {
        Map<String, SubSystem> systems = new HashMap<String, SubSystem>();
        for (ConfigCode code : ConfigCode.values()) {
            systems.put(code.getType(), new SubSystem(CommonConfig.getValue(code.getType() + ".name")));
        }
        return systems;
    }
}
