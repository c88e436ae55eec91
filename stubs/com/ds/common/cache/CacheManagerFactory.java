/*
 * Stand-in for the framework this code was written against: every cache is an
 * unbounded map, so the size and life time arguments are not used.
 */
package com.ds.common.cache;

public class CacheManagerFactory {
    public static <K, V> Cache<K, V> createCache(String type, String name, int maxSize, int lifeTime) {
        return new Cache<K, V>();
    }
}
