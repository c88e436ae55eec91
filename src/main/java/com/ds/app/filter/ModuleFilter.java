/*
 * Base module filter: objects that are not Module instances pass, each Module is decided by the
 * subclass's filterModule, and systemCode is not consulted.
 */
package com.ds.app.filter;

import com.ds.app.Module;
import com.ds.common.query.Filter;

public abstract class ModuleFilter implements Filter {
    public ModuleFilter() {
    }
    public boolean filterObject(Object module, String systemCode) {
        if (module instanceof Module) {
            return this.filterModule((Module) module);
        }
        return true;
    }
    public abstract boolean filterModule(Module module);
}
