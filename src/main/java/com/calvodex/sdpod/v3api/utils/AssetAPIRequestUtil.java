/*
 * Static accessor that returns the signed-in user's id from ServiceDeskUtil, passing on any
 * exception it raises.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The caller of an asset API request.
 */
public class AssetAPIRequestUtil {

    /** Users.USER_ID of the signed-in user. */
    public static Long getUserID() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }
}
