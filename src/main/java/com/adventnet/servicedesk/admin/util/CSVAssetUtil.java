/*
 * Singleton facade for lookups during file imports, delegating to ADUtil.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.setup.util.ADUtil;

/**
 * Lookups used when assets and users are brought in from files.
 */
public class CSVAssetUtil {

    private static final CSVAssetUtil INSTANCE = new CSVAssetUtil();

    public static CSVAssetUtil getInstance() {
        return INSTANCE;
    }

    /** Domain.DOMAIN_ID for the name, null for an unknown domain. */
    public Long getDomainId(String domainName) throws Exception {
        // Shares ADUtil's cache, so the match ignores case and a repeated known name costs one
        // query.
        return ADUtil.getInstance().getDomainIDFromCache(domainName);
    }
}
