// Stand-in for the external cache service: keeps the cached objects in an in-memory map. Maps are
// held and handed out as copies, as a cache in another process would, so a caller's change to a
// map reaches the cache only when the map is added again.
package com.calvodex.externalcache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalCacheRepositoryImpl {
    private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public static ExternalCacheRepositoryImpl getInstance() {
        return INSTANCE;
    }

    public void addToCache(String key, Object value) {
        cache.put(key, copy(value));
    }

    /** The object cached under the key, null when there is none. */
    public Object getFromCache(String key) {
        return copy(cache.get(key));
    }

    private static Object copy(Object value) {
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }
}
