/*
 * Contract for adding a user account from credentials. The second overload also carries a samlId,
 * whose use is left to the implementation.
 */
package com.adventnet.servicedesk.authentication.internal;

/**
 * Adds a user account on the fly from a name, a password and an optional domain.
 */
public interface DynamicUser {

    void addDynamicUserDetails(String userName, String userPassword, String domainName) throws Exception;

    void addDynamicUserDetails(String userName, String userPassword, String domainName, Long samlId) throws Exception;
}
