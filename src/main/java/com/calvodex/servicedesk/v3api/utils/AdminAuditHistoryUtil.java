/*
 * Compares the first row of each table in the new DataObject with the old one, column by column,
 * and inserts one audit row holding the differences as JSON together with module, operation,
 * entity id, current user and time.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Writes the admin audit trail (table AdminAuditHistory).
 */
public class AdminAuditHistoryUtil {

    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Writes one row for the signed-in user with params "module", "operation" and "entityId", and
     * the columns whose first-row values differ between oldDo and newDo as
     * {"COLUMN":{"old":...,"new":...}}.
     */
    public void populateAdminAuditHistory(DataObject newDo, DataObject oldDo, Map<String, Object> params) throws Exception {
        JSONObject changes = new JSONObject();
        for (String table : newDo.getTableNames()) {
            Row newRow = newDo.getFirstRow(table);
            // Tables only in oldDo are never visited; a table missing from oldDo yields a null
            // oldRow, so every non-null new value counts as changed.
            Row oldRow = oldDo.getFirstRow(table);
            for (String column : newRow.getColumns()) {
                Object oldValue = oldRow == null ? null : oldRow.get(column);
                if (!Objects.equals(oldValue, newRow.get(column))) {
                    // JSONObject.wrap turns a null into JSONObject.NULL, which keeps the key
                    // instead of dropping it; e.g. STATUS Open to Closed gives
                    // {"STATUS":{"old":"Open","new":"Closed"}}.
                    changes.put(column, new JSONObject().put("old", JSONObject.wrap(oldValue)).put("new", JSONObject.wrap(newRow.get(column))));
                }
            }
        }
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO AdminAuditHistory (MODULE, OPERATION, ENTITYID, USERID, AUDITTIME, CHANGES) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Absent params bind as SQL NULL; an unchanged object still writes a row, with CHANGES
            // "{}" and AUDITTIME as epoch milliseconds.
            ps.setObject(1, params.get("module"));
            ps.setObject(2, params.get("operation"));
            ps.setObject(3, params.get("entityId"));
            ps.setObject(4, ServiceDeskUtil.getInstance().getUserId());
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, changes.toString());
            ps.executeUpdate();
        }
    }
}
