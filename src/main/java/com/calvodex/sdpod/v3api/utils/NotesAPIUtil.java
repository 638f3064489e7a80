/*
 * Notifies users mentioned in a note in two independent ways: one SMTP mail whose subject and body
 * come from resource-bundle templates filled with the parent entity, its id and the note text, and
 * one TechSpaceNotification row per user. The notify type and module name for those rows are
 * derived from the parent entity by the two helper methods. Every getInstance call returns the
 * same stateless object.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

/**
 * Notifications for the users a note mentions: a mail from a template and tech-space rows.
 */
public class NotesAPIUtil {
    private static final NotesAPIUtil INSTANCE = new NotesAPIUtil();

    /** One util serves every parent entity; each method takes the parent entity it works on. */
    public static NotesAPIUtil getInstance(String parentEntity) {
        return INSTANCE;
    }

    /**
     * Sends one mail to all toAddresses (comma separated). Subject and body are the template's
     * texts sdp.notify.TEMPLATE.subject/.body with {0} parent entity, {1} its id, {2} the note text
     * (NOTESTEXT of the entity's row in notesDO). Mail is the only channel here; notifyVia,
     * extraParams and baseTable are not used.
     */
    public void sendImmediateMentionNotification(String template, String toAddresses, String notifyVia, DataObject notesDO,
            JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {
        SDResourceBundle texts = new SDResourceBundle(Locale.getDefault());
        // The id is passed as text so MessageFormat prints it plainly; a Long would be formatted
        // as a number with grouping, e.g. 12345 as "12,345".
        Object[] args = {parentEntity, String.valueOf(parentEntityId), notesDO.getFirstValue(entity.getTableName(), "NOTESTEXT")};
        String subject = MessageFormat.format(texts.getString("sdp.notify." + template + ".subject"), args);
        String body = MessageFormat.format(texts.getString("sdp.notify." + template + ".body"), args);
        Properties props = new Properties();
        // Host, port and sender come from system properties on each send, defaulting to localhost
        // port 25; a new mail Session is built per call.
        props.put("mail.smtp.host", System.getProperty("sdp.smtp.host", "localhost"));
        props.put("mail.smtp.port", System.getProperty("sdp.smtp.port", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(System.getProperty("sdp.smtp.from", "servicedesk@localhost")));
        // InternetAddress.parse splits the comma-separated list and throws AddressException on a
        // malformed address, before anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddresses));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport.send(message);
    }

    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        // Locale.ROOT keeps the upper-casing independent of the default locale; e.g. "request"
        // gives "REQUEST_NOTE_MENTION".
        return parentEntity.toUpperCase(Locale.ROOT) + "_NOTE_MENTION";
    }

    /** The module text sdp.notes.module.PARENTENTITY; a parent entity without one throws. */
    public String getModuleNameForDynamicNotification(String parentEntity) {
        return new SDResourceBundle(Locale.getDefault()).getString("sdp.notes.module." + parentEntity);
    }

    /** Adds one TechSpaceNotification row per user. */
    public void sendTechSpaceNotification(String notifyType, String module, Long entityId, List<Long> userIds) throws Exception {
        try (Connection conn = DataAccess.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO TechSpaceNotification (NOTIFY_TYPE, MODULE, ENTITY_ID, USER_ID) VALUES (?, ?, ?, ?)")) {
            // One prepared statement is reused, rebinding all four parameters per user and running
            // one insert each; an empty list inserts nothing, and a null entityId or user id fails
            // when unboxed for setLong.
            for (Long userId : userIds) {
                ps.setString(1, notifyType);
                ps.setString(2, module);
                ps.setLong(3, entityId);
                ps.setLong(4, userId);
                ps.executeUpdate();
            }
        }
    }
}
