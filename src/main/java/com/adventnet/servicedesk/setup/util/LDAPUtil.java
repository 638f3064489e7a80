/*
 * Reads person entries from an LDAP directory and hands each one to ADUtil's processUserData,
 * counting the userStatus it returns. A caller first fills the form from an LDAPAdapter row with
 * setLDAPFormValues, then opens a context with getLdapEnumeration, then passes that context to
 * importUsers, which always closes it. LDAP_MAPPING does two jobs: it picks the attributes the
 * search returns, and it tells processUserData which Users column each attribute fills.
 * importInProgress is true only while importUsers runs, so other threads can poll
 * isLdapImportInProgress.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Import of the persons of an LDAP adapter (table LDAPAdapter) as Users.
 */
public class LDAPUtil {

    private static final Logger logger = Logger.getLogger(LDAPUtil.class.getName());
    private static final LDAPUtil INSTANCE = new LDAPUtil();
    /** Users column -> attribute of an LDAP person. */
    private static final Properties LDAP_MAPPING = new Properties();

    static {
        // The values of this mapping are also the search's list of returned attributes, so an
        // entry added here widens what importUsers fetches.
        LDAP_MAPPING.setProperty("LOGIN_NAME", "uid");
        LDAP_MAPPING.setProperty("NAME", "cn");
        LDAP_MAPPING.setProperty("EMAIL", "mail");
        LDAP_MAPPING.setProperty("PHONE", "telephoneNumber");
        LDAP_MAPPING.setProperty("JOB_TITLE", "title");
    }

    /**
     * volatile, so a thread polling isLdapImportInProgress sees the change made inside the
     * synchronized importUsers without taking its lock.
     */
    private volatile boolean importInProgress;

    public static LDAPUtil getInstance() {
        return INSTANCE;
    }

    /** Copies the connection values of the LDAPAdapter row into the form. */
    public void setLDAPFormValues(String ldapId, ImportLdapUserForm form, Row ldapRow) {
        form.setServerName((String) ldapRow.get("SERVERNAME"));
        // The PORT value is cast to Integer, so a column read back as another numeric type throws
        // ClassCastException here.
        form.setPortNo((Integer) ldapRow.get("PORT"));
        form.setUserName((String) ldapRow.get("USERNAME"));
        form.setPassword((String) ldapRow.get("PASSWORD"));
        form.setSearchBase((String) ldapRow.get("SEARCHBASE"));
    }

    /** A context bound to the form's server with the form's user and password. */
    public LdapContext getLdapEnumeration(String ldapId, ImportLdapUserForm form) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + form.getServerName() + ":" + form.getPortNo());
        // A 5000 ms connect timeout makes an unreachable server fail within five seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        // With no user name no authentication keys are set, and the JNDI provider then binds
        // anonymously.
        if (form.getUserName() != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, form.getUserName());
            env.put(Context.SECURITY_CREDENTIALS, form.getPassword());
        }
        logger.log(Level.INFO, "Connecting to the server of ldap id::{0}", ldapId);
        // Creating the context connects and binds at once, so bad credentials or an unreachable
        // server surface here as NamingException.
        return new InitialLdapContext(env, null);
    }

    /** Whether an importUsers is running. */
    public boolean isLdapImportInProgress() {
        return importInProgress;
    }

    /**
     * Adds or updates the persons under the form's search base as Users, then closes the context.
     * Returns the count per user status (added, updated, failed) and the total.
     */
    public synchronized TreeMap<String, Integer> importUsers(LdapContext context, ImportLdapUserForm form) throws NamingException {
        // The method is synchronized, so only one import runs at a time on this instance; a second
        // caller blocks until the first returns.
        importInProgress = true;
        TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
        try {
            ArrayList<String> attributes = new ArrayList<String>();
            // Properties gives no fixed order for stringPropertyNames. The search only cares which
            // attributes are listed, and the per-person loop below uses the same list.
            for (String column : LDAP_MAPPING.stringPropertyNames()) {
                attributes.add(LDAP_MAPPING.getProperty(column));
            }
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(attributes.toArray(new String[0]));
            // SUBTREE_SCOPE with the person filter returns every person entry at or below the
            // search base; a search base that cannot be parsed throws InvalidNameException before
            // the search starts.
            NamingEnumeration<SearchResult> results = context.search(new LdapName(form.getSearchBase()), "(objectClass=person)", controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                Properties userProps = new Properties();
                for (String name : attributes) {
                    Attribute attribute = result.getAttributes().get(name);
                    // An attribute the person lacks is left out rather than stored empty, and a
                    // multi-valued attribute keeps all its values in one list.
                    if (attribute != null) {
                        userProps.put(name, new ArrayList<Object>(Collections.list(attribute.getAll())));
                    }
                }
                String status = (String) ADUtil.getInstance().processUserData(userProps, null, null, LDAP_MAPPING).get("userStatus");
                // Each person raises two counters, its own status and "total"; for example, three
                // persons where two share one status give that status 2, the other 1 and total 3.
                for (String key : new String[]{status, "total"}) {
                    counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
                }
            }
        } finally {
            // The flag is cleared and the context closed even when the search or one person's
            // processing throws, so a failed import leaves no stale in-progress state.
            importInProgress = false;
            context.close();
        }
        // If the search finds nobody, the map is empty and has no total key.
        return counts;
    }
}
