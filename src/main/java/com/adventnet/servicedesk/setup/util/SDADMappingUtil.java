/*
 * Builds a map from Users column to directory attribute out of every SDADMapping row, read fresh
 * through ResourcesUtil on each call.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.Properties;

/**
 * The mapping of Users columns to directory attributes (table SDADMapping).
 */
public class SDADMappingUtil {

    private static final SDADMappingUtil INSTANCE = new SDADMappingUtil();

    public static SDADMappingUtil getInstance() {
        return INSTANCE;
    }

    /** Users column -> AD attribute; one mapping serves every domain. */
    public Properties getSDADMapping(String domain) throws Exception {
        Properties mapping = new Properties();
        // A null criteria leaves the query unfiltered, so every row of the table is read.
        for (Iterator<Row> it = ResourcesUtil.getInstance().get("SDADMapping", null).getRows("SDADMapping"); it.hasNext();) {
            Row row = it.next();
            // If two rows name the same column, the later row wins; a null COLUMNNAME or ATTRIBUTE
            // makes setProperty throw NullPointerException, because Properties is a Hashtable.
            mapping.setProperty((String) row.get("COLUMNNAME"), (String) row.get("ATTRIBUTE"));
        }
        return mapping;
    }
}
