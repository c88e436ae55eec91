/*
 * Keeps a module only if its ID is in the given list; a null list keeps every module, while an
 * empty list keeps none.
 */
package com.ds.app.filter;

import com.ds.app.Module;

import java.util.List;

public class RightModuleFilter extends ModuleFilter {
  public List<String> moduleIds;

  public RightModuleFilter(List<String> moduleIds) {
    this.moduleIds = moduleIds;
  }

  @Override
  public boolean filterModule(Module module) {
    if (moduleIds != null) {
      if (!moduleIds.contains(module.getID())) {
        return false;
      }
    }
    return true;
  }

}
