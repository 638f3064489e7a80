/*
 * Singleton that answers whether the CMDB module is on.
 */
package com.adventnet.servicedesk.cmdb.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The configuration management database (CMDB) module's switch.
 */
public class CMDBUtil {

    private static final CMDBUtil INSTANCE = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return INSTANCE;
    }

    /** Setting sdp.cmdb, on by default. */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        // The request is ignored. Any value but true, in any letter case, turns the module off.
        return Boolean.parseBoolean(System.getProperty("sdp.cmdb", "true"));
    }
}
