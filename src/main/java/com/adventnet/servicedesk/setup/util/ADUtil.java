package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Active Directory helpers: domains, the AD configuration and directory error messages.
 */
public class ADUtil {

    private static final ADUtil INSTANCE = new ADUtil();

    /**
     * Directory error text or error name (matched as a part of the text) -> resource key.
     * ER_NO_AD_SERVER has no key on purpose: the OU tree turns it into direct domain discovery.
     */
    private static final String[][] ERROR_MESSAGE_KEYS = {
        {"ER_AD_AUTH_FAILED", "sdp.ad.error.invalidcredentials"},
        {"error code 49", "sdp.ad.error.invalidcredentials"},
        {"ER_AD_SERVER_UNREACHABLE", "sdp.ad.error.serverunreachable"},
        {"CommunicationException", "sdp.ad.error.serverunreachable"},
        {"error code 32", "sdp.ad.error.nosuchobject"},
    };

    private final Map<String, Long> domainIdCache = new ConcurrentHashMap<String, Long>();

    public static ADUtil getInstance() {
        return INSTANCE;
    }

    /** Domain.DOMAIN_ID for the name (ignoring case), null for an unknown domain. */
    public Long getDomainIDFromCache(String domainName) throws Exception {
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
            for (String[] errorKey : ERROR_MESSAGE_KEYS) {
                if (error.contains(errorKey[0])) {
                    return errorKey[1];
                }
            }
        }
        return null;
    }

    /** The columns of the ADConfig row, as strings. */
    public HashMap getADConfigDetails() throws Exception {
        HashMap<String, String> details = new HashMap<String, String>();
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM ADConfig");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    details.put(meta.getColumnLabel(i), rs.getString(i));
                }
            }
        }
        return details;
    }
}
