/*
 * Builds the OU picker data for a domain. processOUInfo binds to the directory with the given
 * credentials, lists every organizationalUnit below the naming context and flags those recorded in
 * ImportedOU. getOUsASTreeNode turns that flat list into a TreeNode hierarchy, relying on the
 * ouId, ouName and parentDN keys the first method writes. Bind failures become
 * ServiceDeskExceptions named for the cause; other directory errors propagate.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.TreeNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Reads a domain's organisational units from its directory and builds their tree.
 */
public class OUHandler {

    /**
     * One Properties per OU under the naming context: ouId (its DN), ouName, parentDN and
     * isNodeImported (chosen in ImportedOU for the domain and object type). The OUs are read from
     * the server every time, so refresh and full sync change nothing here.
     */
    public ArrayList processOUInfo(String serverName, String domainName, String namingContext, String userName,
            String password, String objectType, boolean isRefresh, boolean isFullSync) throws Exception {
        // Read before connecting, so a database error fails before any bind.
        Set<LdapName> importedOUs = getImportedOUs(domainName, objectType);
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // serverName goes straight into the URL, so it may carry a port as host:port.
        env.put(Context.PROVIDER_URL, "ldap://" + serverName);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        DirContext ctx;
        try {
            ctx = new InitialDirContext(env);
        } catch (AuthenticationException e) {
            // initCause keeps the JNDI exception as the cause; it returns Throwable, hence the
            // cast.
            throw (ServiceDeskException) new ServiceDeskException("ER_AD_AUTH_FAILED").initCause(e);
        } catch (CommunicationException e) {
            throw (ServiceDeskException) new ServiceDeskException("ER_AD_SERVER_UNREACHABLE").initCause(e);
        }
        ArrayList ouList = new ArrayList();
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // An empty attribute list asks for no attributes, since only the entry names are used.
            controls.setReturningAttributes(new String[0]);
            NamingEnumeration<SearchResult> results = ctx.search(namingContext, "(objectClass=organizationalUnit)", controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                // A subtree search returns the base entry too when it is an OU; that result is
                // recognised by its empty relative name.
                if (result.getName().isEmpty()) {
                    continue; // the naming context itself is the root of the tree
                }
                LdapName dn = new LdapName(result.getNameInNamespace());
                Properties ou = new Properties();
                ou.setProperty("ouId", result.getNameInNamespace());
                // LdapName counts RDNs from the right, so index size-1 is the entry's own RDN. For
                // ou=Sales,ou=East,dc=example,dc=local the name is Sales and the parent is
                // ou=East,dc=example,dc=local.
                ou.setProperty("ouName", String.valueOf(dn.getRdn(dn.size() - 1).getValue()));
                ou.setProperty("parentDN", dn.getPrefix(dn.size() - 1).toString());
                // Both sides are parsed DN objects, so membership uses LdapName equality rather
                // than text comparison.
                ou.setProperty("isNodeImported", String.valueOf(importedOUs.contains(dn)));
                ouList.add(ou);
            }
        } finally {
            ctx.close();
        }
        return ouList;
    }

    /**
     * The tree of the OUs, each node keyed by its DN and valued by its name, the root keyed and
     * valued by rootDN; children in name order. An OU inside another entry hangs under its nearest
     * OU above.
     */
    public TreeNode getOUsASTreeNode(ArrayList ouList, String rootDN) throws Exception {
        TreeNode root = new TreeNode(rootDN, rootDN);
        Map<LdapName, TreeNode> nodes = new HashMap<LdapName, TreeNode>();
        nodes.put(new LdapName(rootDN), root);
        // Sorting a copy leaves the caller's list as it was. The sort ignores case, so alpha comes
        // before Beta, and each parent gets its children in that order.
        ArrayList<Properties> ous = new ArrayList<Properties>(ouList);
        ous.sort(new Comparator<Properties>() {
            @Override
            public int compare(Properties ou1, Properties ou2) {
                return String.CASE_INSENSITIVE_ORDER.compare(ou1.getProperty("ouName"), ou2.getProperty("ouName"));
            }
        });
        // All nodes exist before any is linked, so a child can be attached whatever position its
        // parent has in the list.
        for (Properties ou : ous) {
            nodes.put(new LdapName(ou.getProperty("ouId")), new TreeNode(ou.getProperty("ouId"), ou.getProperty("ouName")));
        }
        for (Properties ou : ous) {
            TreeNode parent = null;
            // Walks up the parent DN one RDN at a time until a known node turns up, so an OU under
            // the container cn=Staff,ou=East,... hangs under ou=East. The root is in the map, so
            // reaching rootDN stops the walk. A DN outside the root runs out of RDNs and falls
            // back to the root.
            for (LdapName dn = new LdapName(ou.getProperty("parentDN")); parent == null && !dn.isEmpty();
                    dn = (LdapName) dn.getPrefix(dn.size() - 1)) {
                parent = nodes.get(dn);
            }
            (parent == null ? root : parent).addChild(nodes.get(new LdapName(ou.getProperty("ouId"))));
        }
        return root;
    }

    /** The DNs chosen for import for the domain and object type. */
    private Set<LdapName> getImportedOUs(String domainName, String objectType) throws Exception {
        Set<LdapName> importedOUs = new HashSet<LdapName>();
        // Uses the shared domain-ID cache, and the stored DNs are parsed so they compare with the
        // search results.
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT OUDN FROM ImportedOU WHERE DOMAIN_ID = ? AND OBJECTTYPE = ?")) {
            ps.setObject(1, ADUtil.getInstance().getDomainIDFromCache(domainName));
            ps.setString(2, objectType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    importedOUs.add(new LdapName(rs.getString(1)));
                }
            }
        }
        return importedOUs;
    }
}
