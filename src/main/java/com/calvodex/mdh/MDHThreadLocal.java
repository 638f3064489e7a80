/*
 * Keeps a per-thread map of string keys and values that code on the same thread can set and
 * remove; each thread gets its own empty HashMap the first time it touches the map.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra information about the work running on the current thread, e.g. that it is a scheduled task.
 */
public final class MDHThreadLocal {

    private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = new ThreadLocal<Map<String, String>>() {
        @Override
        protected Map<String, String> initialValue() {
            return new HashMap<String, String>();
        }
    };

    private MDHThreadLocal() {
    }

    public static void setAdditionalInfo(String key, String value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    /**
     * Only the entry is removed; the thread's map stays attached to the thread.
     */
    public static void removeAdditionalInfo(String key) {
        ADDITIONAL_INFO.get().remove(key);
    }
}
