/*
 * Keeps an app only when it has at least one module or child; when called through AppFilter, both
 * lists are already filtered.
 */
package com.ds.app.filter;

import com.ds.app.App;

public class RightAppFilter extends AppFilter {

	public RightAppFilter() {
	}

	@Override
	public boolean filterApp(App app) {

		if (app.getModuleList().size() > 0 || app.getChildrenList().size() > 0) {
			return true;
		}
		return false;
	}

}
