/*
 * Static helpers for the v3 API: a licence query per entity, a date object with raw and formatted
 * values, and an in-process call that serves only user creation. invokeAPICall checks the
 * operation, lets addUser check input, domain and uniqueness on one connection before inserting,
 * and reports a failure as an error code in the response's messages rather than by throwing.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.calvodex.licensing.LicenseManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Licence checks, date values and internal calls of the v3 API.
 */
public class SDPAPIUtil {

    /** Whether the installation is licensed for the entity (asked of the licence server). */
    public static Boolean validateLicenseForEntity(String entityName) {
        return LicenseManager.isLicensed(entityName);
    }

    /** {"value": millis as text, "display_value": e.g. "Mar 5, 2024 02:30 PM"} in the server's zone. */
    public static JSONObject getClientDateTimeObj(Long millis) {
        return new JSONObject().put("value", String.valueOf(millis))
                .put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.ENGLISH).format(new Date(millis)));
    }

    /**
     * Runs a v3 API call inside the server. Only the ADD of a "user" or "orguser" is served; the
     * entity id, parent, list and caller arguments take no part in it.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData,
            String parentEntityName, Long parentEntityId, boolean isList, JSONObject listInfo, boolean isInternalCall,
            Long callerId) throws Exception {
        if (operation != EntityOperation.ADD || !("user".equals(entityName) || "orguser".equals(entityName))) {
            // Any other operation or entity throws rather than returning an error message.
            throw new UnsupportedOperationException(operation + " of " + entityName);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName, false);
        int failureCode = addUser(inputData, er);
        // A nonzero code becomes a single failure message, so the result carries status 400 unless
        // the code is 4004.
        if (failureCode != 0) {
            EntityMessages em = new EntityMessages();
            em.addFailure(new SDPAPIException(failureCode));
            er.addMessages(em);
        }
        return new APIRequest(er);
    }

    /**
     * Adds the Users row and sets it as er's data. Returns 0, or the error code: 4012 name or
     * login_name missing, 4001 unknown domain, 4008 login name taken in the domain.
     */
    private static int addUser(JSONObject input, EntityOrRelationshipResponse er) throws Exception {
        // optString gives an empty string for a missing key, so absent and blank values both end
        // as 4012.
        String name = input.optString("name").trim();
        String loginName = input.optString("login_name").trim();
        if (name.isEmpty() || loginName.isEmpty()) {
            return 4012;
        }
        JSONObject domain = input.optJSONObject("domain");
        // A domain object without an id leaves domainId null but still counts as given, so the
        // check below returns 4001; no domain object at all means a user without a domain.
        Long domainId = domain == null || !domain.has("id") ? null : domain.getLong("id");
        String password = input.optString("password", null);
        try (Connection conn = DataAccess.getConnection()) {
            if (domain != null && (domainId == null || !exists(conn, "SELECT 1 FROM Domain WHERE DOMAIN_ID = ?", domainId))) {
                return 4001;
            }
            // Login names match ignoring case within one domain, and IS NOT DISTINCT FROM treats
            // two null domains as equal; e.g. "dynuser.twice" then "DynUser.Twice" with no domain
            // gives 4008, while the same name in another domain is accepted.
            if (exists(conn, "SELECT 1 FROM Users WHERE LOWER(LOGIN_NAME) = LOWER(?) AND DOMAIN_ID IS NOT DISTINCT FROM ?", loginName, domainId)) {
                return 4008;
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO Users (NAME, LOGIN_NAME, PASSWORD, DOMAIN_ID) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, name);
                ps.setString(2, loginName);
                // Stores the lowercase hex SHA-256 of the UTF-8 password, 64 characters, or NULL
                // when none was given.
                ps.setString(3, password == null ? null : sha256Hex(password));
                ps.setObject(4, domainId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    // The response data holds only id, name and login_name; the password is not
                    // echoed.
                    er.setData(new JSONObject().put("id", keys.getLong(1)).put("name", name).put("login_name", loginName));
                }
            }
        }
        return 0;
    }

    private static boolean exists(Connection conn, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Parameters bind by position from 1; true when the query returns any row.
                return rs.next();
            }
        }
    }

    private static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
