package com.ds.app;

import java.util.List;

/**
 * An app in the app tree: its place in the tree and the modules under it.
 */
public interface App {
    String getID();

    String getName();

    String getBrief();

    String getIcon();

    Integer getIndex();

    int getTier();

    String getParentId();

    App getParent();

    List<App> getAllParent();

    List<App> getChildrenList();

    List<App> getChildrenRecursivelyList();

    List<Module> getModuleList();

    List<Module> getModuleListRecursively();

    int compareTo(App o);
}
