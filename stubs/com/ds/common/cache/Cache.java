/*
 * Stand-in for the framework this code was written against: a cache kept in a
 * synchronized map.
 */
package com.ds.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Cache<K, V> {
    private final Map<K, V> map = Collections.synchronizedMap(new HashMap<K, V>());

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(Object key) {
        return map.remove(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public void clear() {
        map.clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
