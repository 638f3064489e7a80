/*
 * Singleton reading build facts from JVM system properties on every call, so values set at runtime
 * take effect.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * Facts about this build, from the settings sdp.demoBuild, sdp.releaseNumber and sdp.buildNumber.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public boolean isDemoBuild() {
        return Boolean.getBoolean("sdp.demoBuild");
    }

    public String getReleaseNumber() {
        // Unset properties give the fixed defaults here and in getBuildNumber; isDemoBuild is
        // false unless its property is true.
        return System.getProperty("sdp.releaseNumber", "14.0");
    }

    public String getBuildNumber() {
        return System.getProperty("sdp.buildNumber", "14000");
    }
}
