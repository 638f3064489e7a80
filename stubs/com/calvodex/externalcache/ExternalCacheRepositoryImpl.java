// Stand-in for the external cache service: keeps the cached objects in an in-memory map.
package com.calvodex.externalcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalCacheRepositoryImpl {
    private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public static ExternalCacheRepositoryImpl getInstance() {
        return INSTANCE;
    }

    public void addToCache(String key, Object value) {
        cache.put(key, value);
    }

    /** The object cached under the key, null when there is none. */
    public Object getFromCache(String key) {
        return cache.get(key);
    }
}
