// Stand-in for the licence server. There is no licence here: every question is answered
// "not licensed", always.
package com.calvodex.licensing;

public final class LicenseManager {
    private LicenseManager() {
    }

    /** Whether the installation is licensed for the given edition or entity: never. */
    public static boolean isLicensed(String editionOrEntity) {
        return false;
    }
}
