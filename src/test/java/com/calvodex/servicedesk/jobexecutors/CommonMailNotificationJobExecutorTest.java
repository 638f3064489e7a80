/*
 * Tests CommonMailNotificationJobExecutor against an in-process GreenMail SMTP server and the
 * database reached through DataAccess. Each test starts the server with startMail, builds a job
 * carrying one note, two mentioned addresses and two user ids, and runs the executor. It then
 * checks the mails received and the TechSpaceNotification rows written for that request id. The
 * executor finds the server only through the sdp.smtp.host and sdp.smtp.port properties, so
 * startMail must come first, and tearDown clears them. Each case uses its own request id because
 * these tests never delete the rows they cause.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommonMailNotificationJobExecutorTest {
    /**
     * Port 0 leaves the choice of port to the server start, so startMail publishes
     * getSmtp().getPort() rather than a fixed number.
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", "smtp"));

    @AfterEach
    void tearDown() {
        greenMail.stop();
        System.clearProperty("sdp.smtp.host");
        System.clearProperty("sdp.smtp.port");
    }

    /**
     * The server has to be started before its port is read and published.
     */
    private void startMail() {
        greenMail.start();
        System.setProperty("sdp.smtp.host", "localhost");
        System.setProperty("sdp.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
    }

    /**
     * The note text is what the first test looks for in the mail body. MENTION_EMAILS is one
     * comma-separated string, while MENTION_USERS is an array of user ids, each of which is
     * expected to give one row.
     */
    private static JobInfoObject job(String entityName, long requestId) {
        Row note = new Row("RequestNotes");
        note.set("NOTESTEXT", "Please check the printer, it's jammed");
        DataObject notesDO = new DataObject();
        notesDO.addRow(note);
        JobInputObjectStore store = new JobInputObjectStore();
        store.putObject("NotesDO", notesDO);
        JSONObject input = new JSONObject().put("ENTITY_NAME", entityName)
                .put("MENTION_EMAILS", "ann@localhost, bob@localhost").put("MENTION_USERS", new JSONArray().put(7001).put(7002))
                .put("PARENT_ENTITY", "request").put("PARENT_ENTITY_ID", requestId).put("NOTIFY_TEMPLATE", "notes_mention")
                .put("BASE_TABLE", "WorkOrder").put("NOTE_ENTITY", "request_note");
        return new JobInfoObject(requestId, new JobInput(input), store);
    }

    /**
     * Gives rows as NOTIFY_TYPE/MODULE/USER_ID, for example REQUEST_NOTE_MENTION/Requests/7001,
     * sorted by USER_ID so the order of the expected list holds; the list is empty when no rows
     * were written.
     */
    private static List<String> techSpaceRows(long requestId) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DataAccess.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "SELECT NOTIFY_TYPE, MODULE, USER_ID FROM TechSpaceNotification WHERE ENTITY_ID = ? ORDER BY USER_ID")) {
            ps.setLong(1, requestId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getLong(3));
                }
            }
        }
        return rows;
    }

    @Test
    void notesJobMailsMentionedAddressesAndAddsTechSpaceRows() throws Exception {
        startMail();
        new CommonMailNotificationJobExecutor(job("NOTES", 910001)).execute();

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length); // one copy per recipient of the same mail
        // Equal Message-IDs show that the two copies come from one mail sent to both addresses,
        // not from two sends.
        assertEquals(received[0].getMessageID(), received[1].getMessageID());
        assertEquals(2, received[0].getRecipients(Message.RecipientType.TO).length);
        assertEquals("You were mentioned in a note on request #910001", received[0].getSubject());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("Please check the printer, it's jammed"));
        assertEquals(List.of("REQUEST_NOTE_MENTION/Requests/7001", "REQUEST_NOTE_MENTION/Requests/7002"), techSpaceRows(910001));
    }

    @Test
    void otherEntitySendsNothingAndMailFailureWritesNoRows() throws Exception {
        startMail();
        // ENTITY_NAME is REQUEST instead of NOTES, and this is expected to send no mail and write
        // no rows.
        new CommonMailNotificationJobExecutor(job("REQUEST", 910002)).execute();
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertEquals(List.of(), techSpaceRows(910002));

        greenMail.stop();
        // The socket only finds a free port and is closed before the executor runs, so the send
        // meets a port where nothing is listening.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("sdp.smtp.port", String.valueOf(free.getLocalPort()));
        }
        assertThrows(javax.mail.MessagingException.class, () -> new CommonMailNotificationJobExecutor(job("NOTES", 910003)).execute());
        // No rows for 910003 means rows must not be written when the mail fails.
        assertEquals(List.of(), techSpaceRows(910003));
    }
}
