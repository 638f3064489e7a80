/*
 * Gathers helpers for the signed-in user, the setup's flags and error codes. User lookups start
 * from the remote user of the current request, found through SecurityUtil. queryValue's small JDBC
 * queries map that login to a Users row and then read columns such as the domain or the site
 * restriction. Setup flags come from JVM system properties or LicenseManager and are read on every
 * call, except isIT360, which is fixed when the class loads. ERROR_NAMES maps codes and names both
 * ways, and the messages come from ApplicationResources in the user's language.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.licensing.LicenseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The signed-in user, the setup's flags (settings named sdp.*) and small formatting helpers.
 */
public class ServiceDeskUtil {

    /** Whether this is an IT360 setup (setting sdp.it360). */
    public static final boolean isIT360 = Boolean.getBoolean("sdp.it360");

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    /**
     * SDAuthorizationUtil has no fields, so one instance serves every caller.
     */
    private static final SDAuthorizationUtil AUTHORIZATION_UTIL = new SDAuthorizationUtil();

    /** Error names by numeric code; the message of each is sdp.error.&lt;name&gt; in ApplicationResources. */
    private static final Map<Integer, String> ERROR_NAMES = Map.of(
            4001, "ER_NO_AD_SERVER",
            4002, "ER_AD_AUTH_FAILED",
            4003, "ER_AD_SERVER_UNREACHABLE");

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** The login name of the request being served, null outside a request. */
    public String getLoginName() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        // getRemoteUser is null when the container has not authenticated the request, so the
        // result is null then too.
        return request == null ? null : request.getRemoteUser();
    }

    /** Users.USER_ID of the signed-in user, null when nobody is signed in or the user is unknown. */
    public Long getUserId() throws Exception {
        String loginName = getLoginName();
        if (loginName == null) {
            return null;
        }
        // ORDER BY USER_ID with only the first row read means that when several rows share a login
        // name, the lowest USER_ID wins.
        return (Long) queryValue("SELECT USER_ID FROM Users WHERE LOGIN_NAME = ? ORDER BY USER_ID", loginName);
    }

    public Long getLoginId() throws Exception {
        return getUserId();
    }

    /** The name of the user's domain, null when the user has none. */
    public String getDomainNameForUserId(Long userId) throws Exception {
        // The inner join yields no row for a user without a DOMAIN_ID or without a matching Domain
        // row, and that is how the null result arises.
        return (String) queryValue("SELECT d.DOMAINNAME FROM Users u JOIN Domain d ON d.DOMAIN_ID = u.DOMAIN_ID WHERE u.USER_ID = ?", userId);
    }

    public boolean isUserContainsRole(String role) {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        // Outside a request this returns false instead of throwing.
        return request != null && request.isUserInRole(role);
    }

    /** Whether the signed-in user is restricted to the sites he is associated with. */
    public boolean isRestrictedAccess() throws Exception {
        return isRestrictedAccess(null, getUserId());
    }

    public boolean isRestrictedAccess(String module, Long userId) throws Exception {
        // Only a Boolean TRUE from the driver counts; no row or a null column gives false.
        return Boolean.TRUE.equals(queryValue("SELECT ISSITERESTRICTED FROM Users WHERE USER_ID = ?", userId));
    }

    /** Setting sdp.module.&lt;name&gt;, on by default. */
    public boolean isModuleEnabled(String moduleName) {
        // parseBoolean is true only for "true", ignoring case, so any other value of the property
        // turns the module off.
        return Boolean.parseBoolean(System.getProperty("sdp.module." + moduleName, "true"));
    }

    public boolean isAssetBuild() {
        // Boolean.getBoolean reads a JVM system property and is false unless the property equals
        // "true", ignoring case.
        return Boolean.getBoolean("sdp.assetBuild");
    }

    public static boolean isMSPLicense() {
        return LicenseManager.isLicensed("MSP");
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || LicenseManager.isLicensed("SCP");
    }

    public static boolean isUnapprovedRequesterEnabled() {
        return Boolean.getBoolean("sdp.unapprovedRequester");
    }

    public String getDefaultCurrency() {
        return System.getProperty("sdp.currency", "$");
    }

    public String getDouble2DecStr(Double value) {
        // The ENGLISH locale keeps the decimal separator a dot whatever the server locale; 1234.5
        // gives "1234.50", without grouping.
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /** The numeric code of an error name, -1 for an unknown name. */
    public int getAdventNetErrorCode(String errorName) {
        // A linear scan over the three entries; names are unique, so the first match is the only
        // one, e.g. "ER_AD_AUTH_FAILED" gives 4002.
        for (Map.Entry<Integer, String> error : ERROR_NAMES.entrySet()) {
            if (error.getValue().equals(errorName)) {
                return error.getKey();
            }
        }
        return -1;
    }

    /** The error name of a numeric code, null for an unknown code. */
    public String getAdventNetErrorString(Integer errorCode) {
        // A map from Map.of rejects null lookups, so a null code throws NullPointerException; a
        // code not in the map gives null.
        return ERROR_NAMES.get(errorCode);
    }

    /** The message of an error name in the signed-in user's language. */
    public String getAdventNetErrorMsg(String errorName) throws Exception {
        // The key is "sdp.error." plus the name, e.g. sdp.error.ER_AD_AUTH_FAILED, looked up in
        // the signed-in user's language, or the default when nobody is signed in.
        return new SDResourceBundle(getUserId()).getString("sdp.error." + errorName);
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return AUTHORIZATION_UTIL;
    }

    private static Object queryValue(String sql, Object param) throws Exception {
        // Each call borrows its own connection, and try-with-resources closes it even when the
        // query throws.
        try (Connection conn = DataAccess.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read; no row gives null.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
