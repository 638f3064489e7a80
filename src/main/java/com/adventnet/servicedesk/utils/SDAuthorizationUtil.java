/*
 * Answers a permission check by asking the servlet container whether the request's user has a role
 * with exactly that name; nothing else is consulted.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permissions of the signed-in user: a permission is a role of the request's user.
 */
public class SDAuthorizationUtil {

    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        return request.isUserInRole(permission);
    }
}
