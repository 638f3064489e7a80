/*
 * Hands the desktop-central plugin a user's domain name by passing the id to ServiceDeskUtil
 * through one shared instance; the class keeps no state.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * User details that the desktop-central plugin asks for.
 */
public class DCPluginUtil {

    private static final DCPluginUtil INSTANCE = new DCPluginUtil();

    public static DCPluginUtil getInstance() {
        return INSTANCE;
    }

    /** The name of the user's domain, null when the user has none. */
    public String getLoginUserDomainName(Long loginId) throws Exception {
        return ServiceDeskUtil.getInstance().getDomainNameForUserId(loginId);
    }
}
