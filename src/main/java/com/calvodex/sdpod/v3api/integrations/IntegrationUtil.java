package com.calvodex.sdpod.v3api.integrations;

import java.util.Arrays;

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
        return Arrays.stream(System.getProperty("sdp.integratedApps", "").split(",")).map(String::trim).anyMatch(appName::equals);
    }
}
