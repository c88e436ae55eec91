package com.ds.app.util;

/**
 * Writes a node and its children as Ext JS tree JSON.
 */
public class ExtTree {
    private ExtNode node;

    public void setNode(ExtNode node) {
        this.node = node;
    }

    /**
     * The key under which a node's children are nested.
     */
    protected String getChildrenKey() {
        return "children";
    }

    /**
     * Appends the node with its children nested.
     */
    public void serializ(StringBuffer json) {
        node.serializ(json, getChildrenKey());
    }

    /**
     * Appends only the node's children, as a JSON array: the answer to an Ext tree loader that
     * expands the node.
     */
    public void serializChild(StringBuffer json) {
        node.serializChildren(json, getChildrenKey());
    }
}
