/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.common.cache;

public interface Cacheable {
    int getCachedSize();
}
