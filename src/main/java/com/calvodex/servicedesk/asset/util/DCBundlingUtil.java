/*
 * Reports the integrated endpoint product's name from a system property, defaulting to UEMCentral,
 * and offers an immutable map from such names to display names.
 */
package com.calvodex.servicedesk.asset.util;

import java.util.Map;

/**
 * The integrated UEM product: its name (setting sdp.integProdName) and the name it is shown with.
 */
public class DCBundlingUtil {

    /** Product name to display name. */
    public static final Map<String, String> PRODUCT_TO_KEY_MAP = Map.of(
            "UEMCentral", "UEM Central",
            "RemoteAccess", "Remote Access",
            "PatchManager", "Patch Manager");

    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    public String getIntegProdName() {
        // Read on every call; a value absent from PRODUCT_TO_KEY_MAP gets null from its get.
        return System.getProperty("sdp.integProdName", "UEMCentral");
    }
}
