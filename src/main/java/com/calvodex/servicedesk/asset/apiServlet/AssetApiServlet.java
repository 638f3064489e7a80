/*
 * Serves asset-related JSON for GET requests, choosing the payload by the "module" request
 * parameter. Each request gets JSON headers and the response writer first, then an asset license
 * check, then a dispatch on the module name: the two left-navigation modules go through
 * writeAPIResult, configuration flags are assembled inline from role, license and server checks,
 * and resource state details come from a numeric id parameter. Any exception thrown along the way
 * is logged and turned into an entity failure response with code 4004.
 */
package com.calvodex.servicedesk.asset.apiServlet;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetLeftNavApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetTableUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AssetApiServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(AssetApiServlet.class.getName());

    /**
     * Renders an APIResult as a GET response, with the HTTP status taken from the result itself,
     * and closes the writer so nothing else can be added to the body afterwards.
     */
    private void writeAPIResult(HttpServletResponse response, PrintWriter pout, APIResult result, String responseKey) {
        JSONObject responseObject = result.getResultJSON(EntityOperation.GET);
        JSONObject responseData = responseObject.optJSONObject(responseKey);
        response.setStatus(result.getFinalHttpStatusCode(EntityOperation.GET));
        // Unwraps the entry named by responseKey when it holds an object; for "asset_left_nav", a
        // result JSON with an "asset_left_nav" object sends only that inner object, otherwise the
        // whole result JSON is sent.
        pout.print(responseData != null ? responseData : responseObject);
        pout.close();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        PrintWriter pout = null;
        String module = request.getParameter("module");
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // Marks the body as an attachment with a fixed file name, so a browser opening the URL
            // directly gets a download rather than inline text.
            response.setHeader("Content-disposition", "attachment; filename=assetApiResponse.json");
            pout = response.getWriter();
            Boolean isAssetModuleEnabled = SDPAPIUtil.validateLicenseForEntity("asset");
            // A license check that does not yield a valid boolean produces a failure response for
            // the requested module with code 7001.
            if(!CommonUtil.isValidBoolean(isAssetModuleEnabled)){
                EntityMessages em = new EntityMessages();
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module, false);
                em.addFailure(new SDPAPIException(7001));
                er.addMessages(em);
                APIResult result = new APIResult(er);
                pout.print(result.getResultJSON(EntityOperation.GET));
                pout.close();
            }
            if("asset_left_nav".equals(module) ) {
                APIResult result = AssetLeftNavApiUtil.newInstance().getAssetLeftNav();
                writeAPIResult(response, pout, result, "asset_left_nav");
            }
            if("asset_left_nav_search".equals(module) ) {
                APIResult result = AssetLeftNavApiUtil.newInstance().getAssetLeftNavSearch();
                writeAPIResult(response, pout, result, "asset_left_nav_search");
            }
            if("get_configurations".equals(module)){
                JSONObject result = new JSONObject();
                JSONObject configurations = new JSONObject();

                AssetTableUtil assetTableUtil = AssetTableUtil.getInstance();
                Boolean render_subforms = assetTableUtil.reorderSubform();
                configurations.put("reorder_subforms", render_subforms);

                ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
                Long userID = AssetAPIRequestUtil.getUserID();
                // The site-restriction flag is set only when Assets access is restricted for this
                // user and the user lacks the "Resources not in any site" role; otherwise the key
                // is left out rather than set to false.
                if(serviceDeskUtil.isRestrictedAccess("Assets", userID) && !serviceDeskUtil.isUserContainsRole("Resources not in any site")){
                    configurations.put("is_site_restricted_user", Boolean.TRUE);
                }

                // Active Directory details, the import URL and the OS flag are added only for
                // users holding SDAdmin or SDSiteAdmin.
                if(serviceDeskUtil.isUserContainsRole("SDAdmin") || serviceDeskUtil.isUserContainsRole("SDSiteAdmin")) {
                    if (!ServiceDeskUtil.isIT360) {
                        HashMap hm = ADUtil.getInstance().getADConfigDetails();
                        // The stored import time is a string; a missing or non-numeric value makes
                        // Long.valueOf throw, which ends in the 4004 failure response.
                        Long lastADImportTime = Long.valueOf((String) hm.get("LAST_IMPORTED_AT"));
                        JSONObject lastADImport;
                        // Zero means no import has happened; putting null into an org.json object
                        // removes the key, so "is_ad_users_imported" is then absent instead of
                        // holding a date object.
                        if (lastADImportTime == 0L) {
                            lastADImport = null;
                        } else {
                            lastADImport = SDPAPIUtil.getClientDateTimeObj(lastADImportTime);
                        }
                        configurations.put("is_ad_users_imported", lastADImport);
                    }
                    // The import URL is offered when access is not restricted at all, or on an MSP
                    // license to a user who also holds SDAccountAdmin.
                    if (!serviceDeskUtil.isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense() && serviceDeskUtil.isUserContainsRole("SDAccountAdmin"))) {
                        String adUserImportUrl = "/ImportADUsers.do?operation=view";
                        configurations.put("ad_user_import_url", adUserImportUrl);
                    }
                    boolean isWindows = true;
                    // Checks the operating system of the server JVM, not of the client; any
                    // os.name containing "Windows" counts.
                    if (System.getProperty("os.name").indexOf("Windows") == -1) {
                        isWindows = false;
                    }
                    configurations.put("is_windows_os", isWindows);
                }

                result.put("configurations", configurations);
                pout.print(result);
            }
            else if("getResourceStateDetails".equals(module)){
                // A missing or non-numeric resourceStateId makes the Long constructor throw, which
                // is handled by the catch below as a 4004 failure.
                Long resourceStateId = new Long(request.getParameter("resourceStateId"));
                JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
                pout.print(stateJSON);
                pout.close();
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while processing Asset API Servlet.", e);
            try {
                EntityMessages em = new EntityMessages();
                // Falls back to "asset_api" as the entity name when no module parameter was given,
                // so the failure response still has a name.
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module != null ? module : "asset_api", false);
                em.addFailure(new SDPAPIException(4004));
                er.addMessages(em);
                APIResult result = new APIResult(er);
                response.setStatus(result.getFinalHttpStatusCode(EntityOperation.GET));
                pout.print(result.getResultJSON(EntityOperation.GET));
                pout.close();
            } catch (Exception responseException) {
                logger.log(Level.SEVERE, "Unable to write Asset API error response.", responseException);
            }
        }
    }
}
