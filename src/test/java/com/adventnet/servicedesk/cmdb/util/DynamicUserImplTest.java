/*
 * Tests DynamicUserImpl's user creation against the database: stored passwords are SHA-256 hex,
 * domain names resolve regardless of case, and duplicates, blank names and unknown domains throw.
 * The same inputs sent straight through SDPAPIUtil.invokeAPICall must return the matching error
 * codes. Rows persist across tests, so each test uses its own login names.
 */
package com.adventnet.servicedesk.cmdb.util;

import static com.adventnet.servicedesk.setup.LoopbackDirectory.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicUserImplTest {

    private final DynamicUserImpl impl = new DynamicUserImpl();

    @BeforeAll
    static void corpDomain() throws Exception {
        // Added once for the class; every test relies on CORP existing.
        sql("INSERT INTO Domain (DOMAINNAME) VALUES (?)", "CORP");
    }

    @Test
    void addsUsersWithHashedPasswords() throws Exception {
        impl.addDynamicUserDetails("dynuser.plain", "Secret1", null);
        // Lower-case corp must resolve to the CORP row's id.
        impl.addDynamicUserDetails("dynuser.corp", "Secret2", "corp");
        assertArrayEquals(new Object[] {sha256("Secret1"), null}, user("dynuser.plain"));
        assertArrayEquals(new Object[] {sha256("Secret2"), ADUtil.getInstance().getDomainIDFromCache("CORP")}, user("dynuser.corp"));
    }

    @Test
    void failedAddsThrowWithTheirCode() throws Exception {
        impl.addDynamicUserDetails("dynuser.twice", "pw", null);
        // Expected to throw because login names compare ignoring case.
        assertThrows(Exception.class, () -> impl.addDynamicUserDetails("DynUser.Twice", "pw", null));
        assertEquals(4008, failureCode(impl.getUserInputData("dynuser.twice", "pw", null)));
        // Succeeds because uniqueness holds per domain.
        impl.addDynamicUserDetails("dynuser.twice", "pw", "CORP");

        assertThrows(Exception.class, () -> impl.addDynamicUserDetails("", "pw", null));
        // A name of one space trims to empty, giving 4012.
        assertEquals(4012, failureCode(impl.getUserInputData(" ", "pw", null)));
        assertThrows(Exception.class, () -> impl.addDynamicUserDetails("dynuser.nodomain", "pw", "NO-SUCH-DOMAIN"));
        assertEquals(4001, failureCode(impl.getUserInputData("dynuser.nodomain", "pw", "NO-SUCH-DOMAIN")));
    }

    @Test
    void mdhSetupAddsAnOrgUser() throws Exception {
        String previous = System.getProperty("sdp.mdh");
        // With sdp.mdh set, an add must still create the Users row; the previous value is restored
        // afterwards so other tests see the original setting.
        System.setProperty("sdp.mdh", "true");
        try {
            impl.addDynamicUserDetails("dynuser.mdh", "pw", null);
        } finally {
            if (previous == null) {
                // System.setProperty rejects a null value, so an unset property is restored by
                // clearing it.
                System.clearProperty("sdp.mdh");
            } else {
                System.setProperty("sdp.mdh", previous);
            }
        }
        assertNotNull(user("dynuser.mdh"));
    }

    private static int failureCode(JSONObject input) throws Exception {
        // Runs as an internal add of entity user; every code except 4004 maps to 400.
        APIResult result = new APIResult(SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, input, null, null, false, null, true, null).er);
        assertEquals(400, result.getFinalHttpStatusCode(EntityOperation.ADD));
        return result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    private static Object[] user(String loginName) throws Exception {
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PASSWORD, DOMAIN_ID FROM Users WHERE LOGIN_NAME = ?")) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                // Null means no row with that exact login name; the match here is case-sensitive,
                // unlike the duplicate check.
                return rs.next() ? new Object[] {rs.getString(1), rs.getObject(2)} : null;
            }
        }
    }

    private static String sha256(String text) throws Exception {
        // Mirrors SDPAPIUtil's hashing: lowercase hex of SHA-256 over the UTF-8 bytes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
