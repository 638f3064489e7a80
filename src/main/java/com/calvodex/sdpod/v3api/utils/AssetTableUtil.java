/*
 * Singleton reading the subform-reorder switch from a system property on each call.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Settings of the asset tables.
 */
public class AssetTableUtil {

    private static final AssetTableUtil INSTANCE = new AssetTableUtil();

    public static AssetTableUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the asset form's subforms may be reordered (setting sdp.asset.reorderSubforms). */
    public Boolean reorderSubform() {
        // Boolean.getBoolean is true only when the property equals "true" ignoring case; an unset
        // property gives false, never null.
        return Boolean.getBoolean("sdp.asset.reorderSubforms");
    }
}
