// Stand-in for the AD library's directory search: a JNDI subtree search under the domain's naming
// context, with the server, port, bind user and password of the domain's Domain row.
package com.calvodex.ads.fw.adsync;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

public final class ADSyncUtil {

    private ADSyncUtil() {
    }

    /**
     * The first matching entry (each requested attribute a List of values), null when nothing
     * matches; on a failure a Properties holding only ERROR_MESSAGE, the exception's text.
     */
    public static Properties getObjectUsingSearchString(String domain, String filter, List<String> attributes) {
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT SERVERNAME, PORT, USERNAME, PASSWORD, NAMINGCONTEXT FROM Domain WHERE LOWER(DOMAINNAME) = ?")) {
            ps.setString(1, domain.toLowerCase());
            Hashtable<String, String> env = new Hashtable<>();
            String namingContext;
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new NameNotFoundException("No Domain row for " + domain);
                }
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, "ldap://" + rs.getString(1) + ":" + rs.getInt(2));
                env.put("com.sun.jndi.ldap.connect.timeout", "5000");
                if (rs.getString(3) != null) {
                    env.put(Context.SECURITY_AUTHENTICATION, "simple");
                    env.put(Context.SECURITY_PRINCIPAL, rs.getString(3));
                    env.put(Context.SECURITY_CREDENTIALS, rs.getString(4));
                }
                namingContext = rs.getString(5);
            }
            DirContext ctx = new InitialDirContext(env);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(attributes.toArray(new String[0]));
                NamingEnumeration<SearchResult> results = ctx.search(new LdapName(namingContext), filter, controls);
                if (!results.hasMore()) {
                    return null;
                }
                SearchResult result = results.next();
                results.close();
                Properties props = new Properties();
                for (String name : attributes) {
                    Attribute attribute = result.getAttributes().get(name);
                    if (attribute != null) {
                        props.put(name, new ArrayList<Object>(Collections.list(attribute.getAll())));
                    }
                }
                return props;
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            Properties error = new Properties();
            error.put("ERROR_MESSAGE", e.toString());
            return error;
        }
    }
}
