package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The mapping of Users columns to directory attributes (table SDADMapping).
 */
public class SDADMappingUtil {

    private static final SDADMappingUtil INSTANCE = new SDADMappingUtil();

    public static SDADMappingUtil getInstance() {
        return INSTANCE;
    }

    /** Users column -> AD attribute: the domain's rows, else the default rows (DOMAIN_ID null). */
    public Properties getSDADMapping(String domain) throws Exception {
        Long domainId = ADUtil.getInstance().getDomainIDFromCache(domain);
        Properties mapping = readMapping(domainId);
        return mapping.isEmpty() && domainId != null ? readMapping(null) : mapping;
    }

    private Properties readMapping(Long domainId) throws Exception {
        Properties mapping = new Properties();
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COLUMNNAME, ATTRIBUTE FROM SDADMapping WHERE DOMAIN_ID IS NOT DISTINCT FROM ?")) {
            ps.setObject(1, domainId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    mapping.setProperty(rs.getString(1), rs.getString(2));
                }
            }
        }
        return mapping;
    }
}
