/*
 * Drives the mention-notification path once. It looks up the IDs and mail addresses of two seeded
 * users and wraps a note row in a DataObject placed in a JobInputObjectStore. It hands both, with
 * a JSON job input, to CommonMailNotificationJobExecutor. A local SMTP test server on a free port
 * receives the mail, and the results are read back from its mailboxes and from the
 * TechSpaceNotification table. The SMTP host and port are set as system properties before the
 * executor runs.
 */
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.jobexecutors.CommonMailNotificationJobExecutor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the job scheduler for one note-mention job: a note on request 42 mentions the seeded users
 * administrator and technician. The mail goes to GreenMail on loopback.
 */
public class NoteMentionJobExample {
    public static void main(String[] args) throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", "smtp"));
        greenMail.start();
        try {
            System.setProperty("sdp.smtp.host", "localhost");
            // The server was built with port 0, so it took a free port at start; the actual port
            // is read here.
            System.setProperty("sdp.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
            JSONArray users = new JSONArray();
            StringBuilder emails = new StringBuilder();
            try (Connection conn = DataAccess.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
                    "SELECT USER_ID, EMAIL FROM Users WHERE LOGIN_NAME IN ('administrator', 'technician')")) {
                while (rs.next()) {
                    users.put(rs.getLong(1));
                    // Builds a comma-and-space separated list, adding the separator only before
                    // the second and later addresses.
                    emails.append(emails.length() > 0 ? ", " : "").append(rs.getString(2));
                }
            }
            Row note = new Row("RequestNotes");
            note.set("NOTESTEXT", "@administrator @technician the printer on floor 2 is jammed again.");
            DataObject notesDO = new DataObject();
            notesDO.addRow(note);
            JobInputObjectStore store = new JobInputObjectStore();
            store.putObject("NotesDO", notesDO);
            // The note itself is not in the JSON; it travels in the store under NotesDO. The JSON
            // carries the user IDs, the joined addresses, the template and the parent request.
            JSONObject input = new JSONObject().put("ENTITY_NAME", "NOTES").put("MENTION_EMAILS", emails.toString())
                    .put("MENTION_USERS", users).put("PARENT_ENTITY", "request").put("PARENT_ENTITY_ID", 42)
                    .put("NOTIFY_TEMPLATE", "notes_mention").put("BASE_TABLE", "WorkOrder").put("NOTE_ENTITY", "request_note");

            new CommonMailNotificationJobExecutor(new JobInfoObject(1, new JobInput(input), store)).execute();

            MimeMessage[] received = greenMail.getReceivedMessages();
            // The test server keeps one copy per recipient mailbox, so counting distinct
            // Message-IDs counts the mails actually sent. One mail to two recipients prints as 2
            // copies of 1 mail.
            Set<String> mailIds = new HashSet<>();
            for (MimeMessage mail : received) {
                mailIds.add(mail.getMessageID());
            }
            System.out.println(received.length + " mailbox copies of " + mailIds.size() + " mail");
            // Reads the first copy, so at least one mail must have arrived or this throws
            // ArrayIndexOutOfBoundsException.
            System.out.println("To: " + String.join(", ", received[0].getHeader("To")) + "\nSubject: " + received[0].getSubject());
            System.out.println(GreenMailUtil.getBody(received[0]));
            try (Connection conn = DataAccess.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
                    "SELECT NOTIFY_TYPE, MODULE, ENTITY_ID, USER_ID FROM TechSpaceNotification WHERE ENTITY_ID = 42")) {
                while (rs.next()) {
                    System.out.println("Tech space: " + rs.getString(1) + " " + rs.getString(2) + " #" + rs.getLong(3) + " user " + rs.getLong(4));
                }
            }
        } finally {
            greenMail.stop();
        }
    }
}
