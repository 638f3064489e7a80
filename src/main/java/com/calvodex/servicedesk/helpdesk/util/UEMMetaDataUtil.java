/*
 * Holds no members; the private constructor prevents any instance.
 */
package com.calvodex.servicedesk.helpdesk.util;

/** Endpoint-management metadata; only its name is used, as the prefix of the SSO cache keys. */
public final class UEMMetaDataUtil {

    private UEMMetaDataUtil() {
    }
}
