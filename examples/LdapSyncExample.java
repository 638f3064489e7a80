/*
 * Runs one directory synchronisation end to end against a throwaway directory. An in-memory LDAP
 * server is filled from the LDIF text and listens on loopback. An LDAPAdapter row pointing at its
 * port is inserted, and ADSyncronizationTask runs once with an empty TaskContext. The Users table
 * is then printed so the imported rows can be checked. The server must be listening before the
 * task runs, and the finally block shuts it down whether or not the sync succeeds.
 */
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.setup.task.ADSyncronizationTask;
import com.adventnet.taskengine.TaskContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Plays the task engine: starts a small directory on loopback, adds an imported LDAP adapter for it,
 * runs the LDAP sync task once and prints the Users rows it left.
 */
public class LdapSyncExample {

    /**
     * Two person entries sit under ou=people, which is the search base given to the adapter. The
     * second has no telephoneNumber, so one user is synced without that attribute.
     */
    private static final String LDIF = String.join("\n",
            "dn: dc=example,dc=local", "objectClass: domain", "dc: example", "",
            "dn: ou=people,dc=example,dc=local", "objectClass: organizationalUnit", "ou: people", "",
            "dn: uid=jsmith,ou=people,dc=example,dc=local", "objectClass: inetOrgPerson", "uid: jsmith", "cn: Jane Smith",
            "sn: Smith", "mail: jsmith@example.local", "telephoneNumber: 555-0101", "title: Analyst", "",
            "dn: uid=pjones,ou=people,dc=example,dc=local", "objectClass: inetOrgPerson", "uid: pjones", "cn: Paul Jones",
            "sn: Jones", "mail: pjones@example.local", "title: Engineer", "");

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=local");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the system pick a free port; the real one is read back with getListenPort
        // when the adapter row is written.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true argument clears the directory before the entries are added.
        server.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(LDIF.getBytes(StandardCharsets.UTF_8))));
        server.startListening();
        try (Connection conn = DataAccess.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO LDAPAdapter (ISIMPORTED, SERVERNAME, PORT, USERNAME, PASSWORD, SEARCHBASE)"
                    + " VALUES (TRUE, 'localhost', ?, 'cn=admin', 'secret', 'ou=people,dc=example,dc=local')")) {
                ps.setInt(1, server.getListenPort());
                ps.executeUpdate();
            }
            new ADSyncronizationTask().executeTask(new TaskContext());
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT USER_ID, LOGIN_NAME, NAME, EMAIL, PHONE, JOB_TITLE FROM Users ORDER BY USER_ID")) {
                while (rs.next()) {
                    System.out.printf("%d %s | %s | %s | %s | %s%n", rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));
                }
            }
        } finally {
            server.shutDown(true);
        }
    }
}
