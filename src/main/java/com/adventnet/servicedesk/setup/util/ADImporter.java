/*
 * Imports a comma-separated list of Active Directory users into the service desk, either for a
 * login or as an admin import whose progress is published in the HTTP session. importSelectedUsers
 * resolves the domain id and resets per-run state through initialize. It then looks each user up
 * by userPrincipalName or sAMAccountName, passes the found properties to ADUtil.processUserData
 * and counts added, updated and failed users. Manager DNs are collected during the loop and
 * resolved in one call afterwards. In admin mode, updateImportStatus writes a JSON snapshot under
 * the session attribute ADI_PROGRESS after every user and reports the failed users once the run is
 * finished or has stopped with an error.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADImporter {

    private static Logger logger = Logger.getLogger(ADImporter.class.getName());

    /**
     * Domain name and id of the current run; the id may be resolved from cache when the caller
     * passes null.
     */
    private String domainName;
    private Long domainId;

    /**
     * Run counters; their sum against totalRequestersCount gives the users still left in the
     * progress snapshot.
     */
    private int totalRequestersCount;
    private int addedRequestersCount;
    private int updatedRequestersCount;
    private int failedRequestersCount;
    /**
     * One map per failed user, later exported as CSV; it is created only for non-login runs.
     */
    private List<HashMap<String, String>> failedUsersList;

    /**
     * Session that receives the progress snapshot; setOperations synchronizes on it.
     */
    private HttpSession session;
    private String errMsg;

    /**
     * Counters and the failure list are reset only for non-login runs, so a login run keeps
     * earlier values, and on a fresh instance the list stays null.
     */
    private void initialize(String domain, Long domainID, HttpSession session, boolean isFromLogin) {

        this.domainName = domain;
        this.domainId = domainID;
        this.session = session;
        if (!isFromLogin) {
            this.totalRequestersCount = 0;
            this.addedRequestersCount = 0;
            this.updatedRequestersCount = 0;
            this.failedRequestersCount = 0;
            this.failedUsersList = new ArrayList<HashMap<String, String>>();
        }
    }

    public String importSelectedUsers(String domain, Long domainID, String loginName, HttpSession session, boolean isFromLogin) {

        // A login run replaces this with the sAMAccountName from the directory; otherwise the
        // input string is returned unchanged.
        String returnLoginName = loginName;
        try {
            String[] userList = loginName.split(",");
            Properties selectedProps = SDADMappingUtil.getInstance().getSDADMapping(domain);
            ArrayList<String> attributes = ADUtil.getInstance().getAttributeListForDomain(domain, null);
            LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();
            // Declared outside the loop and never reset, so after the first
            // userPrincipalName-style entry every later entry is also escaped with all characters.
            Boolean escapeAllCharacters = false;

            if (domainID == null) {
                domainID = ADUtil.getInstance().getDomainIDFromCache(domain);
            }

            initialize(domain, domainID, session, isFromLogin);
            if (!isFromLogin) {
                // String.valueOf(null) stores the text "null", which clears any progress left from
                // an earlier run in this session.
                setOperations(null);
                setTotalRequestersCount(userList.length);
            }

            for(int i=0; i < userList.length; i++) {
                String searchString;
                String modifiedUserName = null;
                if (userList[i].contains("@" + domain.toLowerCase())) {
                    escapeAllCharacters = true;
                    searchString = "(&(objectClass=user)(objectCategory=person)(userPrincipalName=";
                }
                else {
                    searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=";
                }
                try {
                    modifiedUserName = ADUtil.getInstance().escapeLDAPCharacters(userList[i], escapeAllCharacters, null);
                    // The closing "))" completes the filter, for example
                    // "(&(objectClass=user)(objectCategory=person)(samAccountName=alice))".
                    Properties userProps = ADSyncUtil.getObjectUsingSearchString(domain, searchString + modifiedUserName + "))", attributes);
                    if (userProps != null) {
                        // A directory-level error stops the whole loop. Remaining users are not
                        // counted as failed, but the finally block still runs and the error
                        // message triggers the final report in updateImportStatus.
                        if (userProps.get("ERROR_MESSAGE") != null) {
                            if (!isFromLogin) {
                                try {
                                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                                    String errorKey = ADUtil.getInstance().getErrorMessageKey((String) userProps.get("ERROR_MESSAGE"));

                                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));

                                    if (errorKey != null) {
                                        setErrorMessage(bnd.getString(ADUtil.getInstance().getErrorMessageKey((String) userProps.get("ERROR_MESSAGE"))));
                                    }
                                    else {
                                        setErrorMessage(bnd.getString("sdp.api.internalerror"));
                                    }
                                }
                                catch (Exception exception) {
                                    // When the bundle cannot be loaded, the raw resource key is
                                    // stored instead of translated text.
                                    setErrorMessage("sdp.api.errormessage.unknownerror");
                                    logger.log(Level.SEVERE, "Error in getting user resource bundle", exception);
                                }
                            }
                            logger.log(Level.SEVERE, "Error in importing user - {0}. Cause: {1}", new Object[] { SecurityUtil.getInstance().getMaskedContent(userList[i]), userProps.get("ERROR_MESSAGE") });
                            break;
                        }

                        // The result map carries userStatus ("added", "updated" or other),
                        // errorMessage, manager_dn and userid; these decide the counters and
                        // manager handling below.
                        HashMap result = ADUtil.getInstance().processUserData(userProps, domainID, domain, selectedProps);
                        if (!isFromLogin) {
                            if ("added".equals(result.get("userStatus"))) {
                                upDateAddedRequestersCount();
                            }
                            else if ("updated".equals(result.get("userStatus"))) {
                                upDateOverWrittenRequestersCount();
                            }
                            else {
                                upDateFailedRequestersCount(userList[i], (String) result.get("errorMessage"));
                            }
                        }
                        else {
                            // A login run returns the first sAMAccountName value, which may differ
                            // from the userPrincipalName that was entered.
                            returnLoginName = (String) ((List) userProps.get("sAMAccountName")).get(0);
                        }

                        String manager_dn = (String)result.get("manager_dn");
                        Long userId = (Long)result.get("userid");
                        // Only users that did not fail and have both a manager DN and an id are
                        // queued; managers are resolved after all users are processed.
                        if(!"failed".equals(result.get("userStatus")) && manager_dn != null && userId != null) {
                            ADUtil.getInstance().setManagerAssociations(managerAssociations, manager_dn, userId);
                        }
                    }
                    else {
                        if (!isFromLogin) {
                            upDateFailedRequestersCount(userList[i], "User properties returned from AD is null");
                        }
                        logger.log(Level.SEVERE, "Error in importing user - {0}. Cause: user properties returned from AD is null", SecurityUtil.getInstance().getMaskedContent(userList[i]));
                    }
                }
                catch(Exception e) {
                    if (!isFromLogin) {
                        upDateFailedRequestersCount(userList[i], e.getMessage());
                    }
                    logger.log(Level.SEVERE, "Error in importing user - " + SecurityUtil.getInstance().getMaskedContent(userList[i]), e);
                }
                finally {
                    if (!isFromLogin) {
                        // Runs after every entry, whether it succeeded, failed, threw or ended the
                        // loop; the name is HTML-encoded before it goes into the progress JSON.
                        updateImportStatus(XSSEncoder.getInstance().encodeHTML(userList[i]));
                    }
                }
            }

            if (!managerAssociations.isEmpty()) {
                logger.log(Level.INFO, "AD: Manager Processing:");
                ADUtil.getInstance().managerFieldUpdate(managerAssociations, attributes, domain, domainID, selectedProps, "AD");
            }

            return returnLoginName;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Error in importing users by login name", e);
            if (!isFromLogin) {
                try {
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                    setErrorMessage(bnd.getString("sdp.api.errormessage.unknownerror"));
                }
                catch (Exception exception) {
                    setErrorMessage("sdp.api.errormessage.unknownerror");
                    logger.log(Level.SEVERE, "Error in getting user resource bundle", exception);
                }
            }
        }
        return returnLoginName;
    }

    //Getters and Setters
    public String getDomainName() {
        return this.domainName;
    }

    public Long getDomainId() {
        return this.domainId;
    }

    private HttpSession getSession() {
        return this.session;
    }

    private void setTotalRequestersCount(int requesters) {
        this.totalRequestersCount = requesters;
    }

    public int getTotalRequestersCount() {
        return this.totalRequestersCount;
    }

    public int getAddedRequestersCount() {
        return this.addedRequestersCount;
    }

    private void upDateAddedRequestersCount() {
        this.addedRequestersCount += 1;
    }

    public int getOverWrittenRequestersCount() {
        return this.updatedRequestersCount;
    }

    private void upDateOverWrittenRequestersCount() {
        this.updatedRequestersCount += 1;
    }

    public int getFailedRequestersCount() {
        return this.failedRequestersCount;
    }

    private void upDateFailedRequestersCount(String requester, String errorMessage) {
        this.failedRequestersCount += 1;
        HashMap<String, String> failedEntry = new HashMap<>();
        // The raw entry is stored under this key even when the user was given in userPrincipalName
        // form.
        failedEntry.put("sAMAccountName", requester);
        // Quote the message for CSV; a missing message is recorded as empty
        failedEntry.put("Error Message", "\"" + (errorMessage == null ? "" : errorMessage.replace("\"","\"\"")) + "\"");
        this.failedUsersList.add(failedEntry);
    }

    public List<HashMap<String, String>> getFailedUsersList() {
        return this.failedUsersList;
    }

    public String getErrorMessage() {
        return this.errMsg;
    }

    private void setErrorMessage(String message) {
        this.errMsg = message;
    }

    /**
     * Stores the JSON as a string while holding the session's monitor.
     */
    private void setOperations(JSONObject obj) {
        HttpSession sess = getSession();
        synchronized (sess) {
            sess.setAttribute("ADI_PROGRESS", String.valueOf(obj));
        }
    }

    private void updateImportStatus(String lastImportedUser) {
        JSONObject obj = new JSONObject();
        obj.put("added_users", getAddedRequestersCount());
        obj.put("updated_users", getOverWrittenRequestersCount());
        obj.put("failed_users", getFailedRequestersCount());
        // For example, with 5 total, 2 added, 1 updated and 1 failed, users_left is 1.
        obj.put("users_left", getTotalRequestersCount() - (getAddedRequestersCount() + getOverWrittenRequestersCount() + getFailedRequestersCount()));
        obj.put("last_imported_user", lastImportedUser);
        // The final report happens when every user has been counted, or earlier when an error
        // message was set before the loop was broken.
        if (obj.getInt("users_left") == 0 || getErrorMessage() != null) {
            if (!getFailedUsersList().isEmpty()) {
                try {
                    HashMap<String, List<HashMap<String, String>>> failedUsersMap = new HashMap<String, List<HashMap<String, String>>>();
                    failedUsersMap.put(getDomainName(), getFailedUsersList());
                    // The returned system log id links the CSV of failed users and is sent to the
                    // client as errId.
                    Long errorId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "DomainName:" + getDomainName() + "\n" + getFailedUsersList().size() + " " + "users got failed during AD import.\n" + "Manual Import", "", 2, 4);
                    ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorId, ADUtil.FAILED_USERS_CSV_HEADERS);
                    obj.put("errId", errorId);
                }
                catch (Exception exc) {
                    logger.log(Level.SEVERE, "Error in sending error log", exc);
                }
            }
            // With no error message, org.json's put with a null value leaves errMsg out of the
            // snapshot.
            obj.put("errMsg", getErrorMessage());
        }
        setOperations(obj);
    }
}
