/*
 * Creates a user through an internal API add call, sending input built by getUserInputData. The
 * "orguser" entity is used when MDH setup is active, and "user" otherwise. A success status
 * returns quietly. Any other status is logged and turned into an exception, so callers learn of
 * failure only by catching it.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.authentication.internal.DynamicUser;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DynamicUserImpl implements DynamicUser {


    /**
     * Delegates with a null SAML id.
     */
    public void addDynamicUserDetails(String userName, String userPassword, String domainName) throws Exception {
        addDynamicUserDetails(userName, userPassword, domainName, null);
    }

    public void addDynamicUserDetails(String userName, String userPassword, String domainName, Long samlId) throws Exception {
        JSONObject userInputData = getUserInputData(userName, userPassword, domainName, samlId);
        APIRequest apiRequest = null;
        // The two conditions are complements, so exactly one branch runs and apiRequest is always
        // set.
        if(MDHSettings.getInstance().isMDHSetup()) {
            apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null,
                    null, false, null, true, null);
        } else if(!MDHSettings.getInstance().isMDHSetup()) {
            apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null,
                    null, false, null, true, null);
        }
        JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            // The created user is looked up under "orguser" first and then "user", matching the
            // two entity names chosen above.
            JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
            if (userResponseJSON == null) {
                userResponseJSON=(JSONObject) status.opt("user");
            }
        } else {
                Logger.getLogger(DynamicUserImpl.class.getName()).log(Level.INFO, "Exception occured while adding dynamic User");
                // The detailed reason, the messages array of the first returned message, is logged
                // only at FINE level.
                Logger.getLogger(DynamicUserImpl.class.getName()).log(Level.FINE, "Error while adding user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
                throw new Exception("Exception occured while adding dynamic User. So, User cannot be added");
            }
        }

    protected JSONObject getUserInputData(String userName, String userPassword, String domainName)
            throws Exception {
        return getUserInputData(userName, userPassword, domainName,null);
    }

    /**
     * name and login_name both take userName; "dataFrom" marks the record as coming from this
     * path. A domain object is added only for a non-null domain name, holding the id resolved from
     * that name.
     */
    protected JSONObject getUserInputData( String userName, String userPassword,
            String domainName,Long samlId)  throws Exception {
        JSONObject userInputData = new JSONObject();
        userInputData.put("name", userName);
        userInputData.put("password", userPassword);
        userInputData.put("login_name", userName);
        userInputData.put("dataFrom", "dynamicUser");

        if(domainName!=null){
            JSONObject domainJSON = new JSONObject();
            domainJSON.put("id", CSVAssetUtil.getInstance().getDomainId(domainName));
            userInputData.put("domain", domainJSON);
        }
        return userInputData;
    }
}
