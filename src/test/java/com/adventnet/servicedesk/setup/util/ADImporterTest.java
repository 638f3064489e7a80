/*
 * Exercises ADImporter.importSelectedUsers against the in-memory directory, which holds AD-style
 * user entries. Two Domain rows point at the server, identical except for their name and bind
 * password, one right and one wrong. On the import path, the last argument false, progress is
 * reported as JSON in the session attribute ADI_PROGRESS and read back by importUsers. On the
 * login path, the last argument true, the call returns an account name.
 */
package com.adventnet.servicedesk.setup.util;

import static com.adventnet.servicedesk.setup.LoopbackDirectory.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.setup.LoopbackDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class ADImporterTest {

    private static final String BASE = "dc=aditest,dc=local";
    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startDirectory() throws Exception {
        // Only adi.jdoe has a manager that exists in the directory, adi.boss; the others point at
        // an absent entry.
        server = LoopbackDirectory.start(BASE, user("adi.ann", "nobody"), user("adi.bob", "nobody"), user("adi.jdoe", "adi.boss"), user("adi.boss", "nobody"));
        for (String[] domain : new String[][] {{"ADITEST", "secret"}, {"ADIBAD", "wrong"}}) {
            sql("INSERT INTO Domain (DOMAINNAME, PASSWORD, SERVERNAME, PORT, USERNAME, NAMINGCONTEXT) VALUES (?, ?, 'localhost', ?, 'cn=admin', ?)",
                    domain[0], domain[1], server.getListenPort(), BASE);
        }
    }

    /**
     * Each entry carries sAMAccountName, a userPrincipalName under aditest.local, its own DN, and
     * a manager DN built from the given login.
     */
    private static String[] user(String login, String manager) {
        return new String[] {"dn: cn=" + login + "," + BASE, "objectClass: user", "objectCategory: person", "sAMAccountName: " + login,
            "userPrincipalName: " + login + "@aditest.local", "distinguishedName: cn=" + login + "," + BASE, "manager: cn=" + manager + "," + BASE};
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    private static JSONObject importUsers(String domain, String logins) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser("administrator");
        MockHttpSession session = new MockHttpSession();
        // The import runs inside the security filter as administrator, with the session passed in
        // directly so its progress attribute can be read afterwards.
        new SecurityUtil().doFilter(request, new MockHttpServletResponse(),
                (rq, rs) -> new ADImporter().importSelectedUsers(domain, null, logins, session, false));
        return new JSONObject((String) session.getAttribute("ADI_PROGRESS"));
    }

    @Test
    void importCountsUsersLinksManagersAndWritesFailedOnesToCsv() throws Exception {
        // adi.ghost is not in the directory, so the counts are 2 added, 1 failed and 0 left.
        JSONObject progress = importUsers("ADITEST", "adi.ann,adi.jdoe,adi.ghost");
        assertEquals(2, progress.getInt("added_users"));
        assertEquals(1, progress.getInt("failed_users"));
        assertEquals(0, progress.getInt("users_left"));
        // Failed users are written to sdp-ad-failed/<errId>.csv under the temp directory, as a
        // line of domain, login and a quoted reason; the file is deleted after the check.
        Path csv = Path.of(System.getProperty("java.io.tmpdir"), "sdp-ad-failed", progress.getLong("errId") + ".csv");
        assertTrue(Files.readString(csv).contains("\nADITEST,adi.ghost,\""));
        Files.delete(csv);
        // adi.jdoe's MANAGER_ID must point at adi.boss, resolved from the manager DN even though
        // adi.boss was not in the list.
        assertEquals("adi.boss", sql("SELECT m.LOGIN_NAME FROM Users u JOIN Users m ON m.USER_ID = u.MANAGER_ID WHERE u.LOGIN_NAME = 'adi.jdoe'"));
        // Importing the same two users again counts both as updated.
        assertEquals(2, importUsers("ADITEST", "adi.ann,adi.jdoe").getInt("updated_users"));
    }

    @Test
    void wrongBindPasswordStopsTheRunWithMessage() throws Exception {
        // A wrong bind password stops the run with this message, and both requested users are
        // still counted as left.
        JSONObject progress = importUsers("ADIBAD", "adi.ann,adi.bob");
        assertEquals("Invalid user name or password for the domain.", progress.getString("errMsg"));
        assertEquals(2, progress.getInt("users_left"));
    }

    @Test
    void loginPathEscapesFilterAndReturnsAccountName() throws Exception {
        ADImporter importer = new ADImporter();
        // The asterisk is escaped in the search filter, so it does not match adi.bob or adi.boss,
        // and the input comes back unchanged.
        assertEquals("adi.b*", importer.importSelectedUsers("ADITEST", null, "adi.b*", new MockHttpSession(), true));
        // A userPrincipalName login resolves to the entry's sAMAccountName.
        assertEquals("adi.boss", importer.importSelectedUsers("ADITEST", null, "adi.boss@aditest.local", new MockHttpSession(), true));
    }
}
