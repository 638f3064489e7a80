/*
 * Checks that an RDP connect key is single-use: valid once after generation, then rejected, with
 * unknown and null keys always rejected.
 */
package com.adventnet.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SessionTrackerUtilTest {

    @Test
    void keyValidatesOnce() throws Exception {
        String key = SessionTrackerUtil.generateUniqueRDPConnectKey();
        assertTrue(SessionTrackerUtil.validateRDPConnectKey(key));
        // The second check fails because the first one consumed the key.
        assertFalse(SessionTrackerUtil.validateRDPConnectKey(key));
    }

    @Test
    void unknownOrNullKeyFails() {
        assertFalse(SessionTrackerUtil.validateRDPConnectKey("no-such-key"));
        assertFalse(SessionTrackerUtil.validateRDPConnectKey(null));
    }
}
