/*
 * Tests the single-sign-on ticket utility by signing mock requests in through the security filter
 * and checking the ticket kept for each session id. It covers one ticket per session until
 * removal, distinct tickets per session, the domain name looked up from the Users and Domain
 * tables, no lost tickets under concurrent adds, and the product name added to plugin URLs. All
 * tests share the instance from getInstance, so tickets from earlier tests may still be held.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SDPAuthenticationUtilTest {

    private final SDPAuthenticationUtil util = SDPAuthenticationUtil.getInstance();

    /**
     * Creates the ticket inside the filter chain, then reads back the ticket stored under the
     * request's session id, which the mock request creates on first use.
     */
    private String signIn(MockHttpServletRequest request) throws Exception {
        new SecurityUtil().doFilter(request, new MockHttpServletResponse(),
                (rq, rs) -> util.createAuthendicationTicket(request, new MockHttpServletResponse()));
        return util.getTicket(request.getSession().getId());
    }

    @Test
    void sessionKeepsOneTicketUntilRemoved() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser("administrator");
        String ticket = signIn(request);
        assertNotNull(ticket);
        // A second sign-in on the same session must return the same ticket, not a new one.
        assertEquals(ticket, signIn(request));

        Properties prop = util.validateTicket(ticket);
        assertEquals("true", prop.getProperty("RESULT"));
        assertEquals("administrator", prop.getProperty("loginUser"));
        // administrator has no domain, so domainName is expected to be absent.
        assertNull(prop.getProperty("domainName"));
        assertEquals("14.0", prop.getProperty("SDP_VERSION"));
        assertEquals("14000", prop.getProperty("SDP_BUILD_NUMBER"));
        String sessionId = request.getSession().getId();
        // The URL already has a query, so ticket and pname are expected to be appended after an
        // ampersand.
        assertEquals("x?a=1&ticket=" + ticket + "&pname=SDPEE", util.appendTicketToPluginURL("x?a=1", sessionId));

        // Removing the session returns its ticket, after which that ticket no longer validates.
        assertEquals(ticket, util.removeSession(sessionId));
        assertEquals("false", util.validateTicket(ticket).getProperty("RESULT"));
        assertFalse(util.isValidTicket(ticket));
    }

    @Test
    void otherSessionGetsOtherTicketWithDomain() throws Exception {
        try (Connection conn = DataAccess.getConnection(); Statement st = conn.createStatement()) {
            // Links the new user to the new domain by DOMAIN_ID, so validation can report
            // SSOTESTDOMAIN for ssotestuser.
            st.executeUpdate("INSERT INTO Domain (DOMAINNAME) VALUES ('SSOTESTDOMAIN')");
            st.executeUpdate("INSERT INTO Users (NAME, LOGIN_NAME, DOMAIN_ID) SELECT 'SSO User', 'ssotestuser', DOMAIN_ID"
                    + " FROM Domain WHERE DOMAINNAME = 'SSOTESTDOMAIN'");
        }
        MockHttpServletRequest first = new MockHttpServletRequest();
        first.setRemoteUser("administrator");
        MockHttpServletRequest second = new MockHttpServletRequest();
        second.setRemoteUser("ssotestuser");
        String ticket = signIn(second);
        assertNotEquals(signIn(first), ticket);
        assertEquals("ssotestuser", util.validateTicket(ticket).getProperty("loginUser"));
        assertEquals("SSOTESTDOMAIN", util.validateTicket(ticket).getProperty("domainName"));
    }

    @Test
    void concurrentTicketsAreAllKept() throws Exception {
        // Four threads each add 500 tickets under distinct prefixes, 2000 in all, and every one
        // must still be valid after the joins, so no concurrent add may be lost.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            String prefix = "concurrent-" + i + "-";
            threads[i] = new Thread(() -> {
                for (int n = 0; n < 500; n++) {
                    util.addTicket(prefix + n, "127.0.0.1", null, "administrator", null);
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        for (int i = 0; i < threads.length; i++) {
            for (int n = 0; n < 500; n++) {
                assertTrue(util.isValidTicket("concurrent-" + i + "-" + n));
            }
        }
    }

    @Test
    void assetBuildNamesAE() {
        System.setProperty("sdp.assetBuild", "true");
        try {
            // No ticket exists for this session id, so only pname=AE is expected to be appended.
            assertEquals("x?a=1&pname=AE", util.appendTicketToPluginURL("x?a=1", "no-such-session"));
        } finally {
            // Cleared in finally so that later tests see the normal build even if the assertion
            // fails.
            System.clearProperty("sdp.assetBuild");
        }
    }
}
