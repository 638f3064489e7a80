/*
 * Reports whether auto-upgrade is on by reading the JVM system property sdp.autoUpgrade on every
 * call; it is off unless the property is set to true.
 */
package com.calvodex.au;

/**
 * Auto-upgrade state, from the setting sdp.autoUpgrade.
 */
public class SDAutoUpgradeUtil {

    private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();

    public static SDAutoUpgradeUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAUEnabled() {
        return Boolean.getBoolean("sdp.autoUpgrade");
    }
}
