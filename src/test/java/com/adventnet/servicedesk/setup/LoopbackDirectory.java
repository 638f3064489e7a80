/*
 * Shared helpers for the directory tests: start an in-memory LDAP server filled with the given
 * entries, and run one parameterised SQL statement, returning a query's first value.
 */
package com.adventnet.servicedesk.setup;

import com.adventnet.persistence.DataAccess;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** An in-memory directory on loopback (bind cn=admin / secret, no schema) and plain SQL. */
public final class LoopbackDirectory {

    /**
     * Each entry is an LDIF-style array of lines; the listener binds to port 0 so the system picks
     * a free port, which callers read back with getListenPort.
     */
    public static InMemoryDirectoryServer start(String base, String[]... entries) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        // Without a schema the server accepts any objectClass and attribute, so tests can add
        // AD-style entries without defining them.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The base entry must exist before any entry beneath it is added.
        server.add("dn: " + base, "objectClass: top");
        for (String[] entry : entries) {
            server.add(entry);
        }
        // Listening starts only after every entry is in place, so clients never see a partial
        // tree.
        server.startListening();
        return server;
    }

    /** Runs a statement with its parameters; a query gives its first value as text. */
    public static String sql(String sql, Object... params) throws Exception {
        try (Connection conn = DataAccess.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, so array index i maps to position i + 1.
                ps.setObject(i + 1, params[i]);
            }
            // execute() returns true only when there is a result set; updates, and queries with no
            // rows, both give null, and otherwise only the first column of the first row is
            // returned.
            ResultSet rs = ps.execute() ? ps.getResultSet() : null;
            return rs != null && rs.next() ? rs.getString(1) : null;
        }
    }
}
