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
     * Appends the node, with its children nested, as the one element of a JSON array: the list
     * of nodes that an Ext tree loader reads.
     */
    public void serializChild(StringBuffer json) {
        json.append("[");
        serializ(json);
        json.append("]");
    }
}
