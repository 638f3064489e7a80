/*
 * Reports whether an application name appears in a comma-separated system property, which is read
 * afresh on every call.
 */
package com.calvodex.sdpod.v3api.integrations;

/**
 * Integrations with other applications. The integrated ones are the comma-separated names in the
 * setting sdp.integratedApps (none by default).
 */
public class IntegrationUtil {

    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMEAppIntegrated(String appName) {
        for (String integratedApp : System.getProperty("sdp.integratedApps", "").split(",")) {
            // Entries are trimmed but compared case-sensitively: "a, b" matches "b" but not "B".
            if (integratedApp.trim().equals(appName)) {
                return true;
            }
        }
        return false;
    }
}
