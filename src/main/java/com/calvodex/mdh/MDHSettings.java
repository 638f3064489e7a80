/*
 * Reads two setup-kind flags from JVM system properties on every call. sdp.mdh is off by default.
 * sdp.itHelpdesk is on by default and goes off when set to anything other than true.
 */
package com.calvodex.mdh;

/**
 * The setup's kind, from the settings sdp.mdh (multiple help desks) and sdp.itHelpdesk.
 */
public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    public boolean isMDHSetup() {
        return Boolean.getBoolean("sdp.mdh");
    }

    public boolean isITHelpdesk() {
        return Boolean.parseBoolean(System.getProperty("sdp.itHelpdesk", "true"));
    }
}
