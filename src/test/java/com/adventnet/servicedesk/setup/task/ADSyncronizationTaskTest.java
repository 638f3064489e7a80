/*
 * Runs ADSyncronizationTask against the in-memory directory from LoopbackDirectory, configured
 * through LDAPAdapter rows that point at it. One server serves the whole class, and the adapters
 * are deleted after each test by the suffix of their search base. The tests check three things.
 * Only adapters marked as imported bring users in, and a second run updates a changed mail. An
 * adapter that fails is logged and leaves no import marked as in progress.
 */
package com.adventnet.servicedesk.setup.task;

import static com.adventnet.servicedesk.setup.LoopbackDirectory.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.setup.LoopbackDirectory;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.taskengine.TaskContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ADSyncronizationTaskTest {

    private static final String BASE = "dc=ldapsync,dc=local";
    /**
     * LISTAGG joins the sorted mails of all lsync users into one comma-separated string, so one
     * assertEquals checks the whole set.
     */
    private static final String USERS = "SELECT LISTAGG(EMAIL) WITHIN GROUP (ORDER BY EMAIL) FROM Users WHERE LOGIN_NAME LIKE 'lsync%'";
    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startDirectory() throws Exception {
        // The tree holds ou=one with amy and ben inside it, and cal directly under the base.
        server = LoopbackDirectory.start(BASE, new String[] {"dn: ou=one," + BASE, "objectClass: top"}, person("amy,ou=one"), person("ben,ou=one"), person("cal"));
    }

    private static String[] person(String nameAndOu) {
        String uid = "lsync." + nameAndOu.substring(0, 3);
        return new String[] {"dn: uid=" + uid + nameAndOu.substring(3) + "," + BASE, "objectClass: person", "uid: " + uid, "mail: " + uid + "@sync.local"};
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    @AfterEach
    void removeAdapters() throws Exception {
        // Matches every adapter whose search base ends with BASE, so both adapters of a test are
        // removed.
        sql("DELETE FROM LDAPAdapter WHERE SEARCHBASE LIKE ?", "%" + BASE);
    }

    /**
     * The search base is the given RDN path followed by BASE, and the credentials are the extra
     * bind the server was started with.
     */
    private static void addAdapter(boolean imported, int port, String ou) throws Exception {
        sql("INSERT INTO LDAPAdapter (ISIMPORTED, SERVERNAME, PORT, USERNAME, PASSWORD, SEARCHBASE) VALUES (?, 'localhost', ?, 'cn=admin', 'secret', ?)",
                imported, port, ou + "," + BASE);
    }

    @Test
    void importsPersonsOfImportedAdaptersAndUpdatesThemNextRun() throws Exception {
        addAdapter(true, server.getListenPort(), "ou=one");
        // This adapter is not marked as imported, so cal must not appear among the users.
        addAdapter(false, server.getListenPort(), "uid=lsync.cal");
        new ADSyncronizationTask().executeTask(new TaskContext());
        assertEquals("lsync.amy@sync.local,lsync.ben@sync.local", sql(USERS));
        server.modify("uid=lsync.ben,ou=one," + BASE, new Modification(ModificationType.REPLACE, "mail", "ben@new.local"));
        new ADSyncronizationTask().executeTask(new TaskContext());
        assertEquals("ben@new.local,lsync.amy@sync.local", sql(USERS));
    }

    @Test
    void failingAdaptersAreLoggedAndLeaveNoImportRunning() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger(ADSyncronizationTask.class.getName());
        logger.addHandler(handler);
        // A port that was opened and then closed again has no listener, so connecting to it fails
        // with a communication error.
        try (ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            addAdapter(true, closed.getLocalPort(), "ou=one");
            new ADSyncronizationTask().executeTask(new TaskContext());
            // StreamHandler buffers its output, so it is flushed before the log is read.
            handler.flush();
            assertTrue(log.toString().contains("javax.naming.CommunicationException"));
            removeAdapters();
            // A search base under an OU that does not exist; after the run, the import-in-progress
            // flag must be false.
            addAdapter(true, server.getListenPort(), "ou=missing");
            new ADSyncronizationTask().executeTask(new TaskContext());
            assertFalse(LDAPUtil.getInstance().isLdapImportInProgress());
        } finally {
            // The handler is detached so later tests do not write into this buffer.
            logger.removeHandler(handler);
        }
    }
}
