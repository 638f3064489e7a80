/*
 * Serves the remote control settings admin page, which opens only when the product runs as an IT
 * helpdesk with the Assets module enabled; otherwise the request forwards to AuthError. A normal
 * request loads the RdsMethods rows into the "rdsList" attribute and forwards to viewRCSettings. A
 * request with action=changeStatus instead writes a JSON reply straight to the response and
 * returns null. On a demo build that reply is an error message; otherwise it is the result of
 * changeRDSStatus, which sets one method's ISENABLED flag and records an admin audit entry when
 * the value actually changes.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RCSettingsAction {

    private static Logger logger = Logger.getLogger(RCSettingsAction.class.getName());

    /**
     * Any exception in the try block is only printed, and the request still forwards to
     * viewRCSettings, possibly without rdsList set.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

        if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            try {

                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

                String action = request.getParameter("action");
                String changeStatus = request.getParameter("changeStatus");
                // The JSON path needs both an action of changeStatus and a non-empty changeStatus
                // value; anything else falls through to the listing.
                if (action != null && ("changeStatus").equals(action) && changeStatus != null && !"".equals(changeStatus)) {
                    // Demo builds refuse the change and reply with a localized error under
                    // errorStr. Null is returned because the response body is already written and
                    // closed.
                    if (SDDataManager.getInstance().isDemoBuild()) {
                        JSONObject responseError = new JSONObject();
                        response.setContentType("application/json ");
                        response.setHeader("Content-disposition", "attachment; filename=viewRCSettings.json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter pout = response.getWriter();
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        responseError.put("errorStr", bnd.getString("sdp.setup.orgdef.demoonline.jserror"));
                        pout.print(responseError);
                        pout.close();
                        return null;
                    } else {
                        this.changeRDSStatus(request, response);
                        return null;
                    }
                } else {
                    Iterator itr = getRDSMethodList();
                    request.setAttribute("rdsList", itr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mapping.findForward("viewRCSettings");
        } else {
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Reads every RdsMethods row, sorted by ISJREPLUGINREQUIRED and then NAME, and returns an
     * iterator over the rows of the fetched DataObject.
     */
    private Iterator getRDSMethodList() throws Exception {
        SelectQuery rdsMethodSQ = new SelectQueryImpl(Table.getTable("RdsMethods"));
        rdsMethodSQ.addSelectColumn(Column.getColumn("RdsMethods", "*"));
        SortColumn sc = new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true);
        rdsMethodSQ.addSortColumn(sc);
        SortColumn sc1 = new SortColumn(Column.getColumn("RdsMethods", "NAME"), true);
        rdsMethodSQ.addSortColumn(sc1);
        DataObject rdsDO = DataAccessUtil.getInstance().get(rdsMethodSQ);
        // When a UEM product is integrated, the row named "UEM Product" gets its DISPLAYNAME
        // replaced in the DataObject by the label mapped from the integrated product's name, so
        // the list shows that label.
        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            Criteria crit = new Criteria(Column.getColumn("RdsMethods", "NAME"), "UEM Product", QueryConstants.EQUAL);
            Row row = rdsDO.getRow("RdsMethods", crit);
            String dispName = (String) DCBundlingUtil.PRODUCT_TO_KEY_MAP.get(DCBundlingUtil.getInstance().getIntegProdName());
            row.set("DISPLAYNAME", dispName);
            rdsDO.updateRow(row);
        }
        return rdsDO.getRows("RdsMethods");
    }

    /**
     * The reply is always a JSON object. With an rdsId it holds ISENABLED, STATUS SUCCESS and
     * RDSID; without rdsId it is empty. On any exception, such as a non-numeric rdsId making
     * Long.parseLong throw, STATUS is FAILED and MESSAGE holds the JS-encoded exception message.
     */
    private void changeRDSStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonObj = new JSONObject();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=viewRCSettings.json");
        PrintWriter pout = response.getWriter();
        try {
            String changeStatus = request.getParameter("changeStatus");
            String rdsIdStr = request.getParameter("rdsId");
            if (rdsIdStr != null) {
                // The current row is fetched before the update so its ISENABLED value can be
                // compared afterwards and serve as the before-image for the audit.
                DataObject oldDo = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.parseLong(rdsIdStr), QueryConstants.EQUAL));//No I18N
                UpdateQuery uq = new UpdateQueryImpl("RdsMethods");//No I18N
                uq.setCriteria(new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.parseLong(rdsIdStr), QueryConstants.EQUAL));//No I18N
                // Only the exact string "true" enables; any other value, such as "TRUE" or "1",
                // disables.
                if ("true".equals(changeStatus)) {
                    uq.setUpdateColumn("ISENABLED", true);
                    jsonObj.put("ISENABLED", "true");
                } else {
                    uq.setUpdateColumn("ISENABLED", false);
                    jsonObj.put("ISENABLED", "false");
                }
                ResourcesUtil.getInstance().update(uq);
                jsonObj.put("STATUS", "SUCCESS");
                jsonObj.put("RDSID", rdsIdStr);
                
                // Both sides are compared as strings. With an old flag of false and changeStatus
                // "true", "true" differs from "false" and an audit entry is written; setting the
                // same value again writes none.
                Boolean oldStatus = oldDo.getFirstRow("RdsMethods").getBoolean("ISENABLED");
				if(!jsonObj.getString("ISENABLED").equals(oldStatus.toString()))
				{
					// The row is read again after the update so the audit receives the stored new
					// state alongside the old one.
					DataObject newDo = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.parseLong(rdsIdStr), QueryConstants.EQUAL));//No I18N
					HashMap<String,Object> paraMap = new HashMap<String, Object>();
					paraMap.put("module", "remote_control");
					paraMap.put("operation", "edit");
					paraMap.put("entityId", Long.parseLong(rdsIdStr));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDo, oldDo, paraMap);
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObj.put("STATUS", "FAILED");
            jsonObj.put("MESSAGE", XSSEncoder.getInstance().encodeJS(e.getMessage()));
        }
        pout.print(jsonObj.toString());
        pout.close();
    }
}
