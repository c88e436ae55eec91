package com.ds.app.util;

/**
 * Writes a node and its children as Ext JS menu JSON, the sub-items under "menu".
 */
public class ModuleExtMenuTree extends ExtTree {
    @Override
    protected String getChildrenKey() {
        return "menu";
    }
}
