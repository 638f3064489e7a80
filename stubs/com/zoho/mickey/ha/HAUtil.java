// Stand-in for the framework's high-availability utility: HA is on when the setting sdp.ha is true.
package com.zoho.mickey.ha;

public class HAUtil {
    public static boolean isHAEnabled() {
        return Boolean.getBoolean("sdp.ha");
    }
}
