package com.valtarex.protocols.ssl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its initial capacity of entries, dropping the
 * eldest (the least recently used, in access order) when one more is put.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final int maxEntries;

    public LruCache(int maxEntries, float loadFactor, boolean accessOrder) {
        super(maxEntries, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
