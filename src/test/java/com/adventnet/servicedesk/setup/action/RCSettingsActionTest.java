/*
 * Drives RCSettingsAction through the ActionServlet with mock requests passed through the security
 * filter, against a seeded RdsMethods row 9501. Setup maps the action class and its forward names,
 * then inserts the row. Teardown deletes the row and its audit entries and restores four system
 * properties. The run helper either lists methods, when no id is given, or sends a changeStatus
 * request; tests then check the JSON body or forward and read back the row state and audit count
 * through SQL.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.LoopbackDirectory.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

class RCSettingsActionTest {

    private static final String ENABLED = "SELECT ISENABLED FROM RdsMethods WHERE RDSID = 9501";
    private static final String AUDITS = "SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITYID = 9501";
    private final ActionServlet servlet = new ActionServlet();
    /**
     * The snapshot is taken when the test instance is built, so teardown can put back the
     * properties that tests change.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private MockHttpServletRequest request;

    @BeforeEach
    void setUp() throws Exception {
        MockServletConfig config = new MockServletConfig();
        // Forward names map to JSP paths, which the tests check through getForwardedUrl.
        config.addInitParameter("action", RCSettingsAction.class.getName());
        config.addInitParameter("forward.viewRCSettings", "/view.jsp");
        config.addInitParameter("forward.AuthError", "/autherror.jsp");
        servlet.init(config);
        // The row starts enabled, as the tests that expect "TRUE" after a refused or demo request
        // show.
        sql("INSERT INTO RdsMethods VALUES (9501, 'RcTest on', NULL, TRUE, FALSE)");
    }

    @AfterEach
    void tearDown() throws Exception {
        sql("DELETE FROM AdminAuditHistory WHERE ENTITYID = 9501");
        sql("DELETE FROM RdsMethods WHERE RDSID = 9501");
        // Each key is removed and put back only if it existed in the snapshot, so a property that
        // was absent before stays absent.
        for (String key : List.of("sdp.itHelpdesk", "sdp.module.Assets", "sdp.demoBuild", "sdp.integratedApps")) {
            System.getProperties().remove(key);
            if (saved.containsKey(key)) {
                System.setProperty(key, saved.getProperty(key));
            }
        }
    }

    @Test
    void toggleChangesRowAnswersJsonAndAudits() throws Exception {
        // Disabling answers with status, id and new state, all as strings; it flips ISENABLED to
        // FALSE and writes exactly one audit row.
        JSONObject json = new JSONObject(run("9501", "false").getContentAsString());
        assertTrue(json.similar(new JSONObject().put("STATUS", "SUCCESS").put("RDSID", "9501").put("ISENABLED", "false")), json.toString());
        assertEquals("FALSE", sql(ENABLED));
        assertEquals("1", sql(AUDITS));
        // Module, operation, the old and new values as JSON, and the acting user's login name are
        // joined with spaces into one string.
        assertEquals("remote_control edit {\"ISENABLED\":{\"new\":false,\"old\":true}} administrator", sql("SELECT MODULE || ' ' || OPERATION || ' ' || CHANGES || ' '"
                + "|| (SELECT LOGIN_NAME FROM Users WHERE USER_ID = USERID) FROM AdminAuditHistory WHERE ENTITYID = 9501"));
    }

    @Test
    void auditOnlyWhenTheStateReallyChanges() throws Exception {
        // Enabling an already enabled row is not a change, so no audit row is written.
        run("9501", "true");
        assertEquals("0", sql(AUDITS));
        // anything but "true" disables, so "TRUE" on an enabled row is a change
        run("9501", "TRUE");
        assertEquals("FALSE", sql(ENABLED));
        assertEquals("1", sql(AUDITS));
    }

    @Test
    void nonNumericIdFails() throws Exception {
        JSONObject json = new JSONObject(run("x9", "false").getContentAsString());
        // The number-parse failure text is returned in MESSAGE, with the quotes around the input
        // escaped.
        assertEquals("FAILED For input string: \\x22x9\\x22", json.get("STATUS") + " " + json.get("MESSAGE"));
    }

    @Test
    void listsMethodsInOrderWithUemDisplayName() throws Exception {
        System.setProperty("sdp.integratedApps", "UEM Products");
        // Without an id, the action forwards to the list page and puts an iterator of rows under
        // rdsList.
        assertEquals("/view.jsp", run(null, null).getForwardedUrl());
        List<String> keys = new ArrayList<>();
        for (Iterator<?> it = (Iterator<?>) request.getAttribute("rdsList"); it.hasNext();) {
            Row row = (Row) it.next();
            keys.add(row.get("ISJREPLUGINREQUIRED") + " " + row.get("NAME") + " " + row.get("DISPLAYNAME"));
        }
        // The list must already be in ascending text order of flag, name and display name, so rows
        // whose flag is false come first.
        assertEquals(keys.stream().sorted().toList(), keys);
        // The integrated-apps property is what gives that product row its display name.
        assertTrue(keys.containsAll(List.of("false RcTest on null", "false UEM Product UEM Central", "true VNC Viewer null")), keys.toString());
    }

    @Test
    void otherSetupsGetAuthError() throws Exception {
        // Either setup property set to false sends the request to the auth-error page; the change
        // request is refused as well and the row stays enabled.
        System.setProperty("sdp.itHelpdesk", "false");
        assertEquals("/autherror.jsp", run(null, null).getForwardedUrl());
        System.clearProperty("sdp.itHelpdesk");
        System.setProperty("sdp.module.Assets", "false");
        assertEquals("/autherror.jsp", run("9501", "false").getForwardedUrl());
        assertEquals("TRUE", sql(ENABLED));
    }

    @Test
    void demoBuildAnswersErrorWithoutChange() throws Exception {
        // In a demo build, the answer is a JSON errorStr with no forward, and the row is left
        // untouched.
        System.setProperty("sdp.demoBuild", "true");
        MockHttpServletResponse response = run("9501", "false");
        assertEquals("This operation is not allowed in the demo build.", new JSONObject(response.getContentAsString()).getString("errorStr"));
        assertNull(response.getForwardedUrl());
        assertEquals("TRUE", sql(ENABLED));
    }

    /**
     * Each call builds a new request and keeps it in the field so the listing test can read its
     * attributes; the changeStatus parameters are added only when an id is given.
     */
    private MockHttpServletResponse run(String rdsId, String changeStatus) throws Exception {
        request = new MockHttpServletRequest("GET", "/RCSettings.do");
        request.setRemoteUser("administrator");
        if (rdsId != null) {
            request.addParameter("action", "changeStatus");
            request.addParameter("rdsId", rdsId);
            request.addParameter("changeStatus", changeStatus);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SecurityUtil().doFilter(request, response, (rq, rs) -> servlet.service(rq, rs));
        return response;
    }
}
