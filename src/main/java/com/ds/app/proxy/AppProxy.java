/*
 * Wraps an App and presents filtered views of it: children pass only if the AppFilter accepts
 * them, modules only if the ModuleFilter accepts them, and a null filter lets everything through.
 * The AppFilter in turn wraps each child in a new AppProxy carrying the same module filter, so a
 * child is judged on its own filtered contents and the test recurses down the tree. Every list is
 * rebuilt on each call with duplicates dropped by equals, and the remaining getters delegate to
 * the wrapped app.
 */
package com.ds.app.proxy;

import com.ds.app.App;
import com.ds.app.Module;
import com.ds.app.database.DbApp;
import com.ds.app.filter.AppFilter;
import com.ds.app.filter.ModuleFilter;

import java.util.ArrayList;
import java.util.List;

public class AppProxy implements App {
  public AppFilter appFilter;
  public ModuleFilter moduleFilter;
  public App app;
  private List moduleIdList;
  private List childIdList;

  public AppProxy(App dapp, AppFilter appFilter, ModuleFilter moduleFilter) {
    this.app = dapp;
    this.appFilter = appFilter;
    this.moduleFilter = moduleFilter;
  }

  public int compareTo(App o) {
    return app.compareTo(o);
  }

  public List<App> getAllParent() {
    return this.app.getAllParent();
  }

  public String getBrief() {
    return this.app.getBrief();
  }

  /**
   * Keeps the IDs of filtered children that also appear in the wrapped app's own child ID list, in
   * getChildrenList order; the wrapped app must be a DbApp or the cast throws ClassCastException.
   */
  public List<String> getChildIdList() {
    List<String> appIdList = new ArrayList<String>();
    List<App> cappList = this.getChildrenList();
    for (int k = 0; k < cappList.size(); k++) {
      App appProxy = cappList.get(k);
      if (((DbApp) this.app).getChildIdList().contains(appProxy.getID())) {
        appIdList.add(appProxy.getID());
      }

    }

    return appIdList;

  }

  public List<App> getChildrenList() {

    List<App> appList = new ArrayList<App>();
    List<App> cappList = this.app.getChildrenList();
    for (int k = 0; k < cappList.size(); k++) {
      App app = cappList.get(k);
      // With RightAppFilter, a child whose modules all fail the module filter and that has no
      // passing children is dropped here.
      if ((appFilter == null || this.appFilter.filterObject(app, this.moduleFilter))) {
        if (!appList.contains(app)) {
          appList.add(app);
        }
      }

    }
    return appList;
  }

  public List<App> getChildrenRecursivelyList() {
    List<App> appList = new ArrayList<App>();
    // Each filtered child is followed by its descendants that pass the filter, depth first, and
    // each is added at most once.
    List<App> cappList = this.getChildrenList();
    App app;
    for (int k = 0; k < cappList.size(); k++) {
      app = cappList.get(k);
      if (!appList.contains(app)) {
        appList.add(app);
      }
      // app is the child as the wrapped app returned it, not rewrapped here, so its descendants
      // are not filtered by this proxy and are tested one by one below, apart from how the apps
      // between them fared.
      List<App> dappList = app.getChildrenRecursivelyList();
      for (int j = 0; j < dappList.size(); j++) {
        App dapp = dappList.get(j);
        if ((this.appFilter == null || this.appFilter.filterObject(dapp, moduleFilter))) {
          if (!appList.contains(dapp)) {
            appList.add(dapp);
          }
        }
      }

    }
    return appList;

  }

  public String getID() {
    return this.app.getID();
  }

  public Integer getIndex() {
    return this.app.getIndex();
  }

  /**
   * Same DbApp requirement as getChildIdList; returns the IDs of modules passing the module
   * filter, in getModuleList order.
   */
  public List<String> getModuleIdList() {
    List<String> moduleIdList = new ArrayList<String>();
    List<Module> cmoduleList = this.getModuleList();

    for (int k = 0; k < cmoduleList.size(); k++) {
      Module moduleProxy = cmoduleList.get(k);
      if (((DbApp) this.app).getModuleIdList().contains(moduleProxy.getID())) {
        moduleIdList.add(moduleProxy.getID());
      }

    }

    return moduleIdList;
  }

  public List<Module> getModuleList() {
    List<Module> moduleList = new ArrayList<Module>();
    List<Module> cmoduleList = this.app.getModuleList();
    for (int k = 0; k < cmoduleList.size(); k++) {
      Module module = cmoduleList.get(k);
      if ((this.moduleFilter == null || this.moduleFilter.filterObject(module, null))) {
        if (!moduleList.contains(module)) {
          moduleList.add(module);
        }
      }
    }
    return moduleList;
  }

  public List<Module> getModuleListRecursively() {
    List<Module> moduleList = new ArrayList<Module>();
    // Only the module filter applies here: modules come from the wrapped app's whole subtree, with
    // no app filter on the apps that own them.
    List<Module> cmoduleList = this.app.getModuleListRecursively();
    for (int k = 0; k < cmoduleList.size(); k++) {
      Module module = cmoduleList.get(k);
      if ((this.moduleFilter == null || this.moduleFilter.filterObject(module, null))) {
        if (!moduleList.contains(module)) {
          moduleList.add(module);
        }
      }
    }
    return moduleList;
  }

  public String getName() {
    return app.getName();
  }

  public App getParent() {
    return this.app.getParent();
  }

  public String getParentId() {
    return this.app.getParentId();
  }

  public int getTier() {
    return app.getTier();

  }

  public String getIcon() {
    return app.getIcon();
  }

}
