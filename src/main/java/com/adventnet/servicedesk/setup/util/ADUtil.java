/*
 * Singleton of directory-sync helpers used around a user import. Domain IDs are cached by
 * lower-cased name. Directory attributes are mapped onto Users columns through a Properties
 * mapping of column name to attribute name. processUserData returns a manager_dn that
 * setManagerAssociations collects. managerFieldUpdate then resolves the collected DNs to Users
 * rows and sets MANAGER_ID. addFailedUsersAsCSV writes the users that failed, per domain.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Active Directory helpers: domains, the AD configuration and directory error messages.
 */
public class ADUtil {

    private static final ADUtil INSTANCE = new ADUtil();
    private static final Logger logger = Logger.getLogger(ADUtil.class.getName());

    /** The columns of a failed-users CSV after the domain: keys of the failed entries. */
    public static final String[] FAILED_USERS_CSV_HEADERS = {"sAMAccountName", "Error Message"};

    /** Directory error text (matched as a part of the text) -> resource key. */
    private static final String[][] ERROR_MESSAGE_KEYS = {
        {"error code 49", "sdp.ad.error.invalidcredentials"},
        {"CommunicationException", "sdp.ad.error.serverunreachable"},
        {"error code 32", "sdp.ad.error.nosuchobject"},
    };

    /**
     * Only found IDs are stored, so an unknown domain is queried again on every call. Entries are
     * never removed, so a renamed or deleted domain keeps its old ID for the life of the instance.
     */
    private final Map<String, Long> domainIdCache = new ConcurrentHashMap<String, Long>();

    public static ADUtil getInstance() {
        return INSTANCE;
    }

    /** Domain.DOMAIN_ID for the name (ignoring case), null for an unknown domain. */
    public Long getDomainIDFromCache(String domainName) throws Exception {
        // Lower-casing both the key and the DOMAINNAME column makes Example.Local and
        // example.local share one entry and one row. Two threads missing at once may both query
        // and put the same value.
        String key = domainName.toLowerCase();
        Long domainId = domainIdCache.get(key);
        if (domainId == null) {
            try (Connection conn = DataAccess.getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT DOMAIN_ID FROM Domain WHERE LOWER(DOMAINNAME) = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        domainId = rs.getLong(1);
                        domainIdCache.put(key, domainId);
                    }
                }
            }
        }
        return domainId;
    }

    /** The resource key of the message for a directory error, null when there is none. */
    public String getErrorMessageKey(String error) {
        if (error != null) {
            // Entries are checked in table order and the first match wins. A message containing
            // [LDAP: error code 49 - ...] maps to the invalid-credentials key.
            for (String[] errorKey : ERROR_MESSAGE_KEYS) {
                if (error.contains(errorKey[0])) {
                    return errorKey[1];
                }
            }
        }
        return null;
    }

    /** The columns of the ADConfig row. */
    public HashMap getADConfigDetails() throws Exception {
        HashMap<String, Object> details = new HashMap<String, Object>();
        Row row = ResourcesUtil.getInstance().get("ADConfig", null).getFirstRow("ADConfig");
        // With no ADConfig row the map is empty, never null.
        if (row != null) {
            for (String column : row.getColumns()) {
                details.put(column, row.get(column));
            }
        }
        return details;
    }

    /** The attributes to read for a domain: its mapping's (null: read it) plus sAMAccountName and manager. */
    public ArrayList<String> getAttributeListForDomain(String domain, Properties mapping) throws Exception {
        if (mapping == null) {
            mapping = SDADMappingUtil.getInstance().getSDADMapping(domain);
        }
        // The two fixed attributes come first and every mapped attribute is added once. The
        // mapping LOGIN_NAME=sAMAccountName, EMAIL=mail gives [sAMAccountName, manager, mail].
        ArrayList<String> attributes = new ArrayList<String>(List.of("sAMAccountName", "manager"));
        for (String attribute : mapping.stringPropertyNames()) {
            if (!attributes.contains(mapping.getProperty(attribute))) {
                attributes.add(mapping.getProperty(attribute));
            }
        }
        return attributes;
    }

    /**
     * RFC 4515 escaping of a filter value: NUL, '*', '(', ')' and '\' become \xx (UTF-8 bytes); with
     * escapeAll every character that is not a letter or digit. Characters in keep stay as they are.
     */
    public String escapeLDAPCharacters(String value, boolean escapeAll, String keep) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            // Decides per code point, so a surrogate pair is escaped as its four UTF-8 bytes
            // rather than two halves. Without escapeAll, cn=a*(b) becomes cn=a\2a\28b\29. With
            // escapeAll, a space becomes \20. A keep of * leaves a wildcard unescaped.
            boolean special = escapeAll ? !Character.isLetterOrDigit(cp) : "\0*()\\".indexOf(cp) >= 0;
            if (!special || (keep != null && keep.indexOf(cp) >= 0)) {
                escaped.appendCodePoint(cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    // b & 0xff turns the signed byte into 0 to 255, so each byte prints as two
                    // lower-case hex digits; € gives \e2\82\ac.
                    escaped.append(String.format("\\%02x", b & 0xff));
                }
            }
        }
        return escaped.toString();
    }

    /**
     * Adds or updates the Users row of a directory user (keyed by login name and domain) with the
     * values of the mapping's attributes and stamps ADConfig.LAST_IMPORTED_AT. Returns userStatus
     * (added, updated or failed), userid, manager_dn and errorMessage.
     */
    public HashMap processUserData(Properties userProps, Long domainId, String domain, Properties mapping) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Read before the database work, so the manager DN comes back even when the user fails.
        result.put("manager_dn", firstValue(userProps, "manager"));
        try (Connection conn = DataAccess.getConnection()) {
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            for (String column : mapping.stringPropertyNames()) {
                // Column names are joined into the SQL text, so only upper-case letters and
                // underscores pass. One bad name fails the whole user.
                if (!column.matches("[A-Z_]+")) {
                    throw new IllegalArgumentException("Not a Users column: " + column);
                }
                // A mapped attribute the user lacks still becomes a column, set to null on insert
                // or cleared on update.
                values.put(column, firstValue(userProps, mapping.getProperty(column)));
            }
            // The login name is the match key, so the mapping must include LOGIN_NAME.
            if (values.get("LOGIN_NAME") == null) {
                throw new IllegalArgumentException("The directory user of domain " + domain + " has no login name");
            }
            Long userId = queryUserId(conn, "LOGIN_NAME", values.get("LOGIN_NAME"), domainId);
            // Keys and values share the LinkedHashMap order, so the placeholders line up. With
            // LOGIN_NAME and EMAIL, an insert reads INSERT INTO Users (LOGIN_NAME, EMAIL,
            // DOMAIN_ID) VALUES (?, ?, ?). An update reads UPDATE Users SET LOGIN_NAME = ?, EMAIL
            // = ? WHERE USER_ID = ?. Either way the last placeholder is index values.size() + 1.
            String sql = userId == null
                    ? "INSERT INTO Users (" + String.join(", ", values.keySet()) + ", DOMAIN_ID) VALUES (" + "?, ".repeat(values.size()) + "?)"
                    : "UPDATE Users SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE USER_ID = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                int i = 1;
                for (String value : values.values()) {
                    ps.setString(i++, value);
                }
                ps.setObject(i, userId == null ? domainId : userId);
                ps.executeUpdate();
                result.put("userStatus", userId == null ? "added" : "updated");
                if (userId == null) {
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        keys.next();
                        userId = keys.getLong(1);
                    }
                }
            }
            // Has no WHERE, so every ADConfig row is stamped, on update as well as insert, with
            // the time in milliseconds as text.
            try (PreparedStatement ps = conn.prepareStatement("UPDATE ADConfig SET LAST_IMPORTED_AT = ?")) {
                ps.setString(1, String.valueOf(System.currentTimeMillis()));
                ps.executeUpdate();
            }
            result.put("userid", userId);
        } catch (Exception e) {
            // Any failure, including the checks above, is logged and reported as failed with no
            // userid. The caller gets a status instead of an exception.
            logger.log(Level.SEVERE, "Error in adding or updating a directory user", e);
            result.put("userStatus", "failed");
            result.put("errorMessage", e.getMessage());
        }
        return result;
    }

    /** Notes that the user's manager is the entry managerDn. */
    public void setManagerAssociations(LinkedHashMap<String, JSONArray> associations, String managerDn, Long userId) {
        // The map keeps managers in first-seen order, and each array lists their reports; a user
        // added twice appears twice.
        if (!associations.containsKey(managerDn)) {
            associations.put(managerDn, new JSONArray());
        }
        associations.get(managerDn).put(userId);
    }

    /**
     * Sets Users.MANAGER_ID of the associated users. A manager not yet in Users (by DN and domain) is
     * read from the directory and added first.
     */
    public void managerFieldUpdate(LinkedHashMap<String, JSONArray> associations, ArrayList<String> attributes, String domain, Long domainId, Properties mapping, String source) throws Exception {
        try (Connection conn = DataAccess.getConnection()) {
            for (Map.Entry<String, JSONArray> association : associations.entrySet()) {
                Long managerId = queryUserId(conn, "DN", association.getKey(), domainId);
                if (managerId == null) {
                    // The DN is filter-escaped so parentheses or backslashes in it cannot break
                    // the search filter.
                    Properties managerProps = ADSyncUtil.getObjectUsingSearchString(domain, "(distinguishedName=" + escapeLDAPCharacters(association.getKey(), false, null) + ")", attributes);
                    if (managerProps != null && managerProps.get("ERROR_MESSAGE") == null) {
                        // A manager missing from Users is imported with the same mapping; its
                        // userid stays null if that fails.
                        managerId = (Long) processUserData(managerProps, domainId, domain, mapping).get("userid");
                    }
                }
                if (managerId == null) {
                    // The DN is masked before logging, and the manager's reports keep their
                    // current MANAGER_ID.
                    logger.log(Level.WARNING, "{0}: manager {1} not found", new Object[] {source, SecurityUtil.getInstance().getMaskedContent(association.getKey())});
                    continue;
                }
                try (PreparedStatement ps = conn.prepareStatement("UPDATE Users SET MANAGER_ID = ? WHERE USER_ID = ?")) {
                    for (Object userId : association.getValue()) {
                        ps.setLong(1, managerId);
                        ps.setLong(2, ((Number) userId).longValue());
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /** Writes the failed users of each domain to the CSV file errorId.csv in the folder of setting sdp.ad.csvDir. */
    public void addFailedUsersAsCSV(HashMap<String, List<HashMap<String, String>>> failedUsers, Long errorId, String[] headers) throws IOException {
        // Without sdp.ad.csvDir the folder is sdp-ad-failed under java.io.tmpdir, created if
        // missing. An errorId of 17 writes 17.csv, replacing any file of that name.
        Path dir = Paths.get(System.getProperty("sdp.ad.csvDir", Paths.get(System.getProperty("java.io.tmpdir"), "sdp-ad-failed").toString()));
        StringBuilder csv = new StringBuilder("Domain,").append(String.join(",", headers)).append('\n');
        for (Map.Entry<String, List<HashMap<String, String>>> domainUsers : failedUsers.entrySet()) {
            for (HashMap<String, String> user : domainUsers.getValue()) {
                csv.append(domainUsers.getKey());
                for (String header : headers) {
                    // A key missing from the user map is written as null.
                    csv.append(',').append(user.get(header));
                }
                csv.append('\n');
            }
        }
        Files.createDirectories(dir);
        Files.write(dir.resolve(errorId + ".csv"), csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Attribute values are held as a List per name. A null name, a missing attribute or an empty
     * list gives null; otherwise the result is the first value as text.
     */
    private static String firstValue(Properties props, String attribute) {
        List values = attribute == null ? null : (List) props.get(attribute);
        return values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
    }

    private static Long queryUserId(Connection conn, String column, String value, Long domainId) throws Exception {
        // IS NOT DISTINCT FROM lets a null domainId match users with no domain, which = would
        // never do. ORDER BY USER_ID makes the lowest ID win when several rows match. The column
        // name is spliced in, and callers pass only LOGIN_NAME or DN.
        try (PreparedStatement ps = conn.prepareStatement("SELECT USER_ID FROM Users WHERE " + column + " = ? AND DOMAIN_ID IS NOT DISTINCT FROM ? ORDER BY USER_ID")) {
            ps.setString(1, value);
            ps.setObject(2, domainId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }
}
