/*
 * Writes one SystemLog row with plain JDBC and returns the key the database generated for it. Each
 * call opens its own connection from DataAccess, and try-with-resources closes it, even when the
 * insert throws.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The system log (table SystemLog).
 */
public class ErrorLogUtil {

    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /** Adds one SystemLog row and returns its LOG_ID. */
    public Long populateCommonSystemLogRetID(String module, String category, String description, String details, int severity, int logType) throws Exception {
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO SystemLog (MODULE, CATEGORY, DESCRIPTION, DETAILS, SEVERITY, LOG_TYPE, LOGGED_AT) VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, module);
            ps.setString(2, category);
            ps.setString(3, description);
            ps.setString(4, details);
            ps.setInt(5, severity);
            ps.setInt(6, logType);
            // LOGGED_AT is stored as epoch milliseconds taken when the insert runs, not as a SQL
            // timestamp.
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The insert adds exactly one row, so the first generated key is its LOG_ID; the
                // return value is read from the key's first column.
                keys.next();
                return keys.getLong(1);
            }
        }
    }
}
