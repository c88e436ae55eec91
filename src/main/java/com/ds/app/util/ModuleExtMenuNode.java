package com.ds.app.util;

/**
 * One item of an Ext JS menu: an app or a module, with its sub-items.
 */
public class ModuleExtMenuNode extends ExtNode {
}
