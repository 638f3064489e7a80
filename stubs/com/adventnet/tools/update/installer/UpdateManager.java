// Stand-in for the update installer: the region the build was made for, from the setting sdp.region.
package com.adventnet.tools.update.installer;

public class UpdateManager {
    public static String getRegion() {
        return System.getProperty("sdp.region", "US");
    }
}
