/*
 * True only when the system property sdp.fips equals true, ignoring case.
 */
package com.calvodex.servicedesk.utils;

/**
 * FIPS mode, from the setting sdp.fips.
 */
public class FIPSUtil {

    public static boolean isFIPSModeEnabled() {
        return Boolean.getBoolean("sdp.fips");
    }
}
