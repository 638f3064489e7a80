package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponseWrapper;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

class RCSettingsActionTest {

    private final ActionServlet servlet = new ActionServlet();
    private MockHttpServletRequest request;

    @BeforeEach
    void setUp() throws Exception {
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("action", RCSettingsAction.class.getName());
        config.addInitParameter("forward.viewRCSettings", "/view.jsp");
        config.addInitParameter("forward.AuthError", "/autherror.jsp");
        servlet.init(config);
        sql("INSERT INTO RdsMethods VALUES (9501, 'RcTest on', NULL, TRUE, FALSE)");
    }

    @AfterEach
    void tearDown() throws Exception {
        sql("DELETE FROM AdminAuditHistory WHERE MODULE = 'remote_control' AND ENTITYID = 9501");
        sql("DELETE FROM RdsMethods WHERE RDSID = 9501");
        for (String key : new String[] {"sdp.itHelpdesk", "sdp.module.Assets", "sdp.demoBuild", "sdp.integratedApps"}) {
            System.clearProperty(key);
        }
    }

    @Test
    void toggleChangesRowAnswersJsonAndAudits() throws Exception {
        JSONObject json = new JSONObject(run("changeStatus", "9501", "false").getContentAsString());
        assertTrue(json.similar(new JSONObject().put("STATUS", "SUCCESS").put("RDSID", "9501").put("ISENABLED", "false")), json.toString());
        assertEquals("FALSE", value("SELECT ISENABLED FROM RdsMethods WHERE RDSID = 9501"));
        assertEquals("1", value("SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITYID = 9501"));
        JSONObject changes = new JSONObject(value("SELECT CHANGES FROM AdminAuditHistory WHERE ENTITYID = 9501"));
        assertEquals("{\"ISENABLED\":{\"new\":false,\"old\":true}}", changes.toString());
        assertEquals(value("SELECT USER_ID FROM Users WHERE LOGIN_NAME = 'administrator' ORDER BY USER_ID"),
                value("SELECT USERID FROM AdminAuditHistory WHERE ENTITYID = 9501"));
    }

    @Test
    void auditOnlyWhenTheStateReallyChanges() throws Exception {
        run("changeStatus", "9501", "true");
        assertEquals("0", value("SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITYID = 9501"));
        // anything but "true" disables, so "TRUE" on an enabled row is a change
        run("changeStatus", "9501", "TRUE");
        assertEquals("FALSE", value("SELECT ISENABLED FROM RdsMethods WHERE RDSID = 9501"));
        assertEquals("1", value("SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITYID = 9501"));
    }

    @Test
    void nonNumericIdFails() throws Exception {
        JSONObject json = new JSONObject(run("changeStatus", "x9", "false").getContentAsString());
        assertEquals("FAILED", json.getString("STATUS"));
        assertTrue(json.getString("MESSAGE").contains("x9"));
    }

    @Test
    void listsMethodsInOrderWithUemDisplayName() throws Exception {
        System.setProperty("sdp.integratedApps", "UEM Products");
        assertEquals("/view.jsp", run(null, null, null).getForwardedUrl());
        List<String> keys = new ArrayList<>();
        String uem = null;
        for (Iterator<?> it = (Iterator<?>) request.getAttribute("rdsList"); it.hasNext();) {
            Row row = (Row) it.next();
            keys.add((Boolean.TRUE.equals(row.get("ISJREPLUGINREQUIRED")) ? "1" : "0") + row.get("NAME"));
            uem = "UEM Product".equals(row.get("NAME")) ? (String) row.get("DISPLAYNAME") : uem;
        }
        List<String> sorted = new ArrayList<>(keys);
        sorted.sort(null);
        assertEquals(sorted, keys);
        assertTrue(keys.containsAll(List.of("0RcTest on", "1VNC Viewer")));
        assertEquals("UEM Central", uem);
    }

    @Test
    void otherSetupsGetAuthError() throws Exception {
        System.setProperty("sdp.itHelpdesk", "false");
        assertEquals("/autherror.jsp", run(null, null, null).getForwardedUrl());
        System.clearProperty("sdp.itHelpdesk");
        System.setProperty("sdp.module.Assets", "false");
        assertEquals("/autherror.jsp", run("changeStatus", "9501", "false").getForwardedUrl());
        assertEquals("TRUE", value("SELECT ISENABLED FROM RdsMethods WHERE RDSID = 9501"));
    }

    @Test
    void demoBuildAnswersErrorWithoutChange() throws Exception {
        System.setProperty("sdp.demoBuild", "true");
        MockHttpServletResponse response = run("changeStatus", "9501", "false");
        assertEquals("This operation is not allowed in the demo build.", new JSONObject(response.getContentAsString()).getString("errorStr"));
        assertNull(response.getForwardedUrl());
        assertEquals("TRUE", value("SELECT ISENABLED FROM RdsMethods WHERE RDSID = 9501"));
    }

    private MockHttpServletResponse run(String action, String rdsId, String changeStatus) throws Exception {
        request = new MockHttpServletRequest("GET", "/RCSettings.do");
        request.setRemoteUser("administrator");
        request.addUserRole("SDAdmin");
        if (action != null) {
            request.addParameter("action", action);
            request.addParameter("rdsId", rdsId);
            request.addParameter("changeStatus", changeStatus);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // the mock's setContentType needs spring-web, which the build lacks
        HttpServletResponseWrapper noContentType = new HttpServletResponseWrapper(response) {
            @Override
            public void setContentType(String type) {
            }
        };
        new SecurityUtil().doFilter(request, noContentType, (rq, rs) -> servlet.service(rq, rs));
        return response;
    }

    private static void sql(String sql) throws Exception {
        try (Connection conn = DataAccess.getConnection(); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    private static String value(String sql) throws Exception {
        try (Connection conn = DataAccess.getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
