/*
 * Stand-in for the framework this code was written against: rough byte counts.
 */
package com.ds.common.cache;

import java.util.List;

public class CacheSizes {
    public static int sizeOfString(String value) {
        return value == null ? 0 : 4 + value.length() * 2;
    }

    public static int sizeOfObject(Object value) {
        if (value == null) {
            return 0;
        }
        return value instanceof String ? sizeOfString((String) value) : 8;
    }

    public static int sizeOfList(List list) {
        if (list == null) {
            return 0;
        }
        int size = 4;
        for (Object value : list) {
            size += sizeOfObject(value);
        }
        return size;
    }
}
