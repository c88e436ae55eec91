/*
 * Base app filter: non-App objects pass, and each App is judged through an AppProxy that applies
 * this filter to children and the module filter to modules.
 */
package com.ds.app.filter;

import com.ds.app.App;
import com.ds.app.proxy.AppProxy;
import com.ds.common.query.Filter;

public abstract class AppFilter implements Filter {
	public AppFilter() {
	}

	public boolean filterObject(Object app, ModuleFilter moduleFilter) {
		if (app instanceof App) {
			return this.filterApp(new AppProxy((App) app, this, moduleFilter));
		}
		return true;
	}

	/**
	 * A null module filter leaves the proxy's modules unfiltered.
	 */
	public boolean filterObject(Object app, String systemCode) {
		if (app instanceof App) {
			return this.filterApp(new AppProxy((App) app, this, null));
		}
		return true;
	}

	public abstract boolean filterApp(App app);
}
