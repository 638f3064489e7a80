/*
 * Reads the remote-scanning switch from a JVM system property on each call, so it can change at
 * runtime.
 */
package com.adventnet.servicedesk.asset.util;

/**
 * Asset settings.
 */
public class AssetUtil {

    /** Whether assets are scanned by a remote server (setting sdp.remoteAsset, off by default). */
    public static boolean getIsRemote() {
        return Boolean.getBoolean("sdp.remoteAsset");
    }
}
