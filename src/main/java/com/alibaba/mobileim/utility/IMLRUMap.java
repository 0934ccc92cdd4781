/*
 * Keeps at most maxSize entries; the default limit is 100.
 */
package com.alibaba.mobileim.utility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxSize entries, dropping the least recently used one when full.
 */
public class IMLRUMap<K, V> extends LinkedHashMap<K, V> {

    private static final int DEFAULT_MAX_SIZE = 100;

    private final int maxSize;

    public IMLRUMap() {
        this(DEFAULT_MAX_SIZE);
    }

    public IMLRUMap(int maxSize) {
        // accessOrder true makes get and put move an entry to the end. With maxSize 2, after put
        // a, put b, get a and put c, b is the entry dropped.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
