/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.common.query;

public interface Filter {
    boolean filterObject(Object object, String systemCode);
}
