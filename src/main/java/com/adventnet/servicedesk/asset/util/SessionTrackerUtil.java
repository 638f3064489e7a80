/*
 * Issues single-use random keys stamped with their creation time, and validates a key by removing
 * it, so each key passes at most once. The key-to-timestamp map sits in a static field and is
 * mirrored in an external cache under a fixed name. Each read prefers the cached copy, and each
 * change writes the whole map back. Both public methods are synchronized on the class, so
 * generation and validation in one JVM do not interleave. Before each new key is added, the map
 * size is checked, and the map is trimmed or cleared past set thresholds.
 */
package com.adventnet.servicedesk.asset.util;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionTrackerUtil {
    /**
     * Fallback map, used only while the cache holds nothing under the name; it is replaced by
     * whatever map the cache returns.
     */
    private static Map<String, Long> rdpConnectMap = new ConcurrentHashMap<String, Long>();
    public static final String RDPIDENTIFIER = "RDPIDENTIFIER";
    private static final int CLEANUP_TIME_IN_MINUTES = 5;

    /**
     * Cache name built from the class's simple name, giving "SESSIONTRACKERUTIL_RDPCONNECTMAP".
     */
    private static final String SESSIONTRACKERUTIL_RDPCONNECTMAP = SessionTrackerUtil.class.getSimpleName().toUpperCase() + "_RDPCONNECTMAP";


    private static Logger logger = Logger.getLogger(SessionTrackerUtil.class.getName());

    private static void setRdpConnectMap(Map<String, Long> rdpConnectMap) {
        SessionTrackerUtil.rdpConnectMap = rdpConnectMap;
        ExternalCacheRepositoryImpl.getInstance().addToCache(SESSIONTRACKERUTIL_RDPCONNECTMAP, rdpConnectMap);
    }

    /**
     * A cached map, when present, also overwrites the static field, so a later cache miss falls
     * back to the last map seen.
     */
    private static Map<String, Long> getRdpConnectMap() {
        Object rdpConnectMapObj = ExternalCacheRepositoryImpl.getInstance()
                .getFromCache(SESSIONTRACKERUTIL_RDPCONNECTMAP);
        if (rdpConnectMapObj != null) {
            rdpConnectMap = (Map<String, Long>) rdpConnectMapObj;
        }

        return rdpConnectMap;
    }

    public static synchronized String generateUniqueRDPConnectKey() throws Exception {
        Map<String, Long> rdpConnectMap = getRdpConnectMap();
        String key = UUID.randomUUID().toString();
        // The size is checked before the insert, so at exactly 5000 entries nothing is cleared and
        // the map reaches 5001; the next call clears it and leaves 1 entry.
        manageMapSize("rdpConnectMap", rdpConnectMap);
        rdpConnectMap.put(key, System.currentTimeMillis());
        setRdpConnectMap(rdpConnectMap);
        return key;
    }

    public static synchronized boolean validateRDPConnectKey(String key) {
        Map<String, Long> rdpConnectMap = getRdpConnectMap();
        boolean valid = validateToken(rdpConnectMap, key);
        // Written back like a new key, so that the removal reaches the cached map.
        setRdpConnectMap(rdpConnectMap);
        return valid;
    }

    private static void removeOlderEntries(String name, Map<String, Long> map, int mins) {
        logger.log(Level.WARNING, "Before cleanup {0} size is {1}", new Object[] { name, map.size() });
        // With mins = 5 the cutoff is now minus 300000 ms, and entries stamped strictly earlier
        // are dropped.
        Long time = System.currentTimeMillis() - mins * 60 * 1000;
        Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue().longValue() < time.longValue()) {
                it.remove();
            }
        }
        logger.log(Level.WARNING, "After cleanup {0} size is {1}", new Object[] { name, map.size() });
    }

    /**
     * A null key fails without touching the map; otherwise remove succeeds only for a present key,
     * which makes each key single-use.
     */
    private static boolean validateToken(Map<String, Long> map, String key) {
        if (key == null) {
            logger.warning("Random Access Key is null");
            return false;
        }
        if (map.remove(key) != null)
            return true;
        return false;
    }

    /**
     * Above 5000 entries everything is cleared; from 3000 to 5000, entries older than five minutes
     * are dropped and a log is written only at multiples of 100, so a size of 3150 trims silently;
     * from 500 to 2999 it only warns at multiples of 100.
     */
    private static void manageMapSize(String mapName, Map<String, Long> map) {
        int mapSize = map.size();
        if (mapSize > 5000) {
            logger.log(Level.SEVERE, "Map {0} size is {1} which is really critical.. check the system for errors. Clearing the all the entries.", new Object[] { mapName, Integer.valueOf(mapSize) });
            map.clear();
        } else if (mapSize >= 3000) {
            if (mapSize % 100 == 0)
                logger.log(Level.SEVERE, "Map {0} size is {1} which is really critical.. check the system for errors. Clearing {2} mins older entries ", new Object[] { mapName, Integer.valueOf(mapSize), Integer.valueOf(5) });
            removeOlderEntries(mapName, map, 5);
        } else if (mapSize >= 500 && mapSize % 100 == 0) {
            logger.log(Level.WARNING, "Map {0} size is {1} which is a abnormal value. Check for system errors.", new Object[] { mapName, Integer.valueOf(mapSize) });
        }
    }
}
