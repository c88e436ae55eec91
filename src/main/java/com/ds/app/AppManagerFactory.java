package com.ds.app;

import com.ds.server.eumus.ConfigCode;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the library: one initialized AppManager per subsystem code.
 */
public class AppManagerFactory {
    private static Map<ConfigCode, AppManager> managers = new HashMap<ConfigCode, AppManager>();

    public static synchronized AppManager getAppManager(ConfigCode configCode) {
        AppManager manager = managers.get(configCode);
        if (manager == null) {
            manager = new DbAppManager();
            manager.init(configCode);
            managers.put(configCode, manager);
        }
        return manager;
    }
}
