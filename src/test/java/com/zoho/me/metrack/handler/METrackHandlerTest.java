/*
 * Checks that the Application_Specific_Details JSON of METrackHandler's installation details
 * follows the sdp.ha, sdp.autoUpgrade, sdp.fips and sdp.region system properties, first with none
 * set and then with all set.
 */
package com.zoho.me.metrack.handler;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class METrackHandlerTest {

    private static void assertDetails(String expected) {
        String json = new METrackHandler().getInstallationDetails().getProperty("Application_Specific_Details");
        // similar compares keys and values, so key order and spacing don't matter; the actual JSON
        // is the failure message.
        assertTrue(new JSONObject(expected).similar(new JSONObject(json)), json);
    }

    @Test
    void installationDetailsFollowSettings() {
        assertDetails("{HighAvailability:false, AutoUpdate:false, FIPSMode:false, BuildGeneratedRegion:US}");
        String[] names = {"sdp.ha", "sdp.autoUpgrade", "sdp.fips", "sdp.region"};
        try {
            for (String name : names) {
                System.setProperty(name, "true");
            }
            System.setProperty("sdp.region", "EU");
            assertDetails("{HighAvailability:true, AutoUpdate:true, FIPSMode:true, BuildGeneratedRegion:EU}");
        } finally {
            for (String name : names) {
                System.clearProperty(name);
            }
        }
    }
}
