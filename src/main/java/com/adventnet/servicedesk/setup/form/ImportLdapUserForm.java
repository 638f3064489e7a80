/*
 * Form bean holding the connection values of an LDAP adapter. The fields are filled and read
 * through getters and setters with no validation or defaults.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The connection values of an LDAP adapter to import users from.
 */
public class ImportLdapUserForm extends ActionForm {

    private String serverName;
    /**
     * Integer rather than int, so an unset port stays null instead of 0.
     */
    private Integer portNo;
    private String userName;
    /**
     * Kept exactly as set; nothing here masks or transforms it.
     */
    private String password;
    private String searchBase;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getPortNo() {
        return portNo;
    }

    public void setPortNo(Integer portNo) {
        this.portNo = portNo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }
}
