/*
 * Integration test of OUImporter against an in-memory LDAP directory. It seeds a small tree of
 * organizational units and a domain with imported-OU rows, then runs the import inside a security
 * filter with a mock request. It checks that every inline script carries that request's CSP nonce,
 * and it parses the HTML to verify nesting, preselection, escaping and the error responses.
 */
package com.adventnet.servicedesk.asset;

import static com.adventnet.servicedesk.setup.LoopbackDirectory.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.SecurityUtil;
import com.unboundid.ldap.listener.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;
import org.junit.jupiter.api.*;
import org.springframework.mock.web.*;

class OUImporterTest {
    static InMemoryDirectoryServer ldap;
    static String host;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=t");
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("l", InetAddress.getByName("localhost"), 0, null));
        ldap = new InMemoryDirectoryServer(cfg);
        ldap.add("dn: dc=t", "objectClass: domain", "dc: t");
        // Each entry is the DN prefix before dc=t; the ou value is the part before the first
        // unescaped comma with backslashes removed, so the last entry yields R&D<Lab>.
        for (String ou : new String[] {"Sales,", "Eng,", "Web,ou=Eng,", "Apps,ou=Eng,", "R&D\\<Lab\\>,ou=Web,ou=Eng,"}) {
            ldap.add("dn: ou=" + ou + "dc=t", "objectClass: organizationalUnit", "ou: " + ou.split("(?<!\\\\),")[0].replace("\\", ""));
        }
        ldap.add("dn: cn=C,ou=Eng,dc=t", "objectClass: organizationalRole", "cn: C");
        // Zed sits under a non-OU entry, cn=C, so the tree is expected to attach it to its nearest
        // OU ancestor, Eng.
        ldap.add("dn: ou=Zed,cn=C,ou=Eng,dc=t", "objectClass: organizationalUnit", "ou: Zed");
        ldap.startListening();
        host = "localhost:" + ldap.getListenPort();
        sql("INSERT INTO Domain (DOMAINNAME) VALUES (?)", "OUTREE");
        // The stored DN differs from the directory's in case and spacing, yet the test expects Web
        // to be checked; the Computer row for Sales must not affect a User import.
        sql("INSERT INTO ImportedOU SELECT DOMAIN_ID, ?, ? FROM Domain WHERE DOMAINNAME = ?", "User", "OU=Web, OU=Eng, DC=t", "OUTREE");
        sql("INSERT INTO ImportedOU SELECT DOMAIN_ID, ?, ? FROM Domain WHERE DOMAINNAME = ?", "Computer", "ou=Sales,dc=t", "OUTREE");
    }

    @AfterAll
    static void stop() { ldap.shutDown(true); }

    static String run(String domain, String server, String base, String password) throws Exception {
        MockHttpServletRequest rq = new MockHttpServletRequest();
        rq.setRemoteUser("administrator");
        String[] out = new String[1];
        new SecurityUtil().doFilter(rq, new MockHttpServletResponse(), (a, b) ->
                out[0] = new OUImporter(domain, server, base, "cn=admin", password, "User", false, false).startOUImport());
        // getCSPNonce returns the value already kept on rq, so this equals the nonce the import
        // used only if the import asked with this request.
        String nonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(rq);
        assertTrue(out[0].contains("<script nonce=\"" + nonce + "\">"), out[0]);
        // Matches any <script not followed by exactly that nonce attribute.
        assertFalse(Pattern.compile("<script(?! nonce=\"" + Pattern.quote(nonce) + "\">)").matcher(out[0]).find(), out[0]);
        return out[0];
    }

    @Test
    void treeNestsOUsInParentCells() throws Exception {
        String html = run("OUTREE", host, "dc=t", "secret");
        // parent of each checkbox: last CE_ cell one table level up
        Map<String, String> parents = new LinkedHashMap<>();
        String[] ce = new String[20];
        int depth = 0;
        Matcher m = Pattern.compile("<(/?)table|id=CE_([^ >]*)|id='ID_([^']*)'").matcher(html);
        while (m.find()) {
            // depth counts open tables; ce[depth] remembers the latest CE_ cell at each level, and
            // a checkbox's parent is the cell one level up, null for the root.
            if (m.group(1) != null) depth += m.group(1).isEmpty() ? 1 : -1;
            else if (m.group(2) != null) ce[depth] = m.group(2);
            else parents.put(m.group(3), ce[depth - 1]);
        }
        // The string also fixes the order: depth first, siblings by name.
        assertEquals("{dc=t=null, ou=Eng,dc=t=dc=t, ou=Apps,ou=Eng,dc=t=ou=Eng,dc=t, ou=Web,ou=Eng,dc=t=ou=Eng,dc=t,"
                + " ou=R&D\\<Lab\\>,ou=Web,ou=Eng,dc=t=ou=Web,ou=Eng,dc=t,"
                + " ou=Zed,cn=C,ou=Eng,dc=t=ou=Eng,dc=t, ou=Sales,dc=t=dc=t}", parents.toString());
        assertTrue(html.contains("value='ou=Web,ou=Eng,dc=t' id='ID_ou=Web,ou=Eng,dc=t' checked='true'>"), html);
        // Splitting on checked= leaves one more piece than there are occurrences.
        assertEquals(1, html.split("checked=").length - 1);
        assertTrue(html.contains(">R&amp;D&lt;Lab&gt;<") && !html.contains("R&D<Lab>"), html);
        // an OU as naming context is the root only, not also its own child
        assertEquals(1, run("OUTREE", host, "ou=Eng,dc=t", "secret").split("ID_ou=Eng,dc=t'").length - 1);
    }

    @Test
    void errorsGiveDiscoveryOrMessage() throws Exception {
        assertTrue(run(" ", host, "dc=t", "secret").contains("\"function\":\"proceedDirectDomainDiscovery\""));
        String wrong = run("OUTREE", host, "dc=t", "wrong");
        assertTrue(wrong.contains("\"function\":\"showErrorMsg\"")
                && wrong.contains("\"message\":\"Invalid user name or password for the domain.\""), wrong);
        int port;
        // Port 0 picks a free local port, and closing the socket right away leaves it without a
        // listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            port = s.getLocalPort();
        }
        assertTrue(run("OUTREE", "localhost:" + port, "dc=t", "secret")
                .contains("\"message\":\"The domain controller cannot be reached.\""));
        // A blank search base must give the enumeration message, not discovery or a credential
        // error.
        assertTrue(run("OUTREE", host, " ", "secret")
                .contains("\"message\":\"Exception occurred while enumerating Organizational Units.\""));
    }
}
