/*
 * Adjusts how cells of a user list view are rendered after the default transformer has filled
 * them. renderCell works out the calling module and whether the inactive-users view is shown, lets
 * the parent render, then rewrites the VALUE and LINK attributes per column. Login names get a
 * span wrapper, full names get icons and CI detail links, and the list gets JavaScript picker
 * links when it is used to choose users for user groups or editors. On the inactive-users view,
 * full name links are stripped last. checkIfColumnRendererable hides the first, middle and last
 * name columns in one MSP or SCP case.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequesterColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(RequesterColumnTransformer.class.getName());

    /**
     * Turns any value, null included, into its string form and encodes it for embedding inside a
     * JavaScript string literal.
     */
    private static String jsArg(Object value) throws Exception {
        return XSSEncoder.getInstance().encodeJS(String.valueOf(value));
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String popup = (String) tableContext.getViewContext().getRequest().getParameter("pop");
        if (popup == null) {
            popup = (String) tableContext.getViewContext().getStateParameter("pop");
        }
        // fromModule comes from the request attribute and falls back to the view's state parameter
        // when that attribute is absent.
        String fromModule = (String) tableContext.getRequest().getAttribute("fromModule");
        if (fromModule == null) {
            fromModule = (String) tableContext.getViewContext().getStateParameter("fromModule");
        }
		String userViewType = (String) tableContext.getViewContext().getStateParameter("userViewType");
		boolean isInactiveUserView = userViewType != null && "inactiveUsers".equals(userViewType);

        logger.log(Level.FINE, "Pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});

        // When the context has no property name, the column alias from the column configuration is
        // used instead.
        String propName = tableContext.getPropertyName();
        if (propName == null) {            
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }         
        // The parent renders first so the VALUE and LINK attributes exist before the branches
        // below read or replace them; the MSP branch reads VALUE from it.
        super.renderCell(tableContext);
        if (propName.equals("LoginName")) {
            String subModule = tableContext.getRequest().getParameter("subModule");
            // With a subModule parameter, the login name is HTML-encoded and wrapped in a span
            // whose id is Div_ followed by the user id, for example Div_42 for USER_ID 42.
            if (subModule != null) {
                StringBuffer value = new StringBuffer("<span id='Div_");
                value.append(tableContext.getAssociatedPropertyValue("USER_ID"));
                value.append("'>");
                value.append(XSSEncoder.getInstance().encodeHTML(String.valueOf(tableContext.getPropertyValue())));
                value.append("</span>");
                tableContext.getRenderedAttributes().put("VALUE", value);
            }
        }
        // On builds other than the asset build, active-user full names get the account manager
        // icon on MSP licenses and then the VIP icon, both added to the already rendered value.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && propName.equals("FullName")) {
			if (!isInactiveUserView) {
				if (ServiceDeskUtil.isMSPLicense()) {
					Long userId = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
					String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
					reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName, userId);
					tableContext.getRenderedAttributes().put("VALUE", reqName);
				}
				UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
			}
            //CI_CIID has to be added in the query to get the CIID when the property column is fullname
                if (("requester").equals(tableContext.getViewContext().getRequest().getParameter("citype")) || ("requester").equals((String) tableContext.getViewContext().getStateParameter("citype"))) {
                    logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester1");
                    String link = "ViewCIDetails.do?ciId=" + tableContext.getAssociatedPropertyValue("CI_CIID") + "&deletedUser=true";  //NOI18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }
        }
        // For full names, both remote and local installs set the same CI details link whenever
        // citype is requester in either the request or the view state.
        if (propName.equals("FullName")) {
            if (AssetUtil.getIsRemote()) {
                //CI_CIID has to be added in the query to get the CIID when the property column is fullname
                if (("requester").equals(tableContext.getViewContext().getRequest().getParameter("citype")) || ("requester").equals((String) tableContext.getViewContext().getStateParameter("citype"))) {
                    logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester");
                    String link = "ViewCIDetails.do?ciId=" + tableContext.getAssociatedPropertyValue("CI_CIID") + "&deletedUser=true";  //NOI18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }
            } else
            {
                if (("requester").equals(tableContext.getViewContext().getRequest().getParameter("citype")) || ("requester").equals((String) tableContext.getViewContext().getStateParameter("citype"))) {
                    logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester1");
                    String link = "ViewCIDetails.do?ciId=" + tableContext.getAssociatedPropertyValue("CI_CIID") + "&deletedUser=true";  //NOI18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }

            }
        }// To check if he is coming from the config page or from the edit page
        //popup page selection
        if ("UserGroups".equalsIgnoreCase(fromModule)) {
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name"; //No I18N
            }
            String email = (String) tableContext.getAssociatedPropertyValue("Email");
            // An email that is null, blank or the literal text null counts as missing.
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
                email = null;
            }
            // With Email-Id criteria and no email, the method returns, keeping whatever link the
            // parent set and skipping the inactive-view cleanup at the end.
            if (cr.equals("Email-Id") && email == null) {
                return;
            } else if (cr.equals("Name")) {
                // &quot; keeps the quotes valid inside the HTML attribute, and jsArg encodes the
                // value for the JavaScript string.
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"); //No I18N
            } else if (cr.equals("Phone")) { //No I18N
                // Example: with criteria Phone and a phone of 555-0100, LINK becomes
                // javascript:addSelectedUser(&quot;555-0100&quot;), with the value passed through
                // jsArg first.
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("Phone")) + "&quot;)"); //No I18N
            } else if (cr.equals("Job Title")) { //No I18N
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("JobTitle")) + "&quot;)"); //No I18N
            } else if (cr.equals("Email-Id")) { //No I18N
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("Email")) + "&quot;)"); //No I18N
            } else if (cr.equals("Employee Id")) {
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"); //No I18N
            } else if (cr.equals("Mobile")) {
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"); //No I18N
            } else {
                tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"); //No I18N
            }
        } else if ("Intermediate_Editing".equals(fromModule)) {
            // In the editor picker only Name criteria builds a link, calling addEditor with the
            // encoded full name and user id; other criteria leave the earlier link in place.
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name"; //No I18N
            }
            String email = (String) tableContext.getAssociatedPropertyValue("Email");
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
                email = null;
            }
            if (cr.equals("Email-Id") && email == null) {
                return;
            } else if (cr.equals("Name")) {
                tableContext.getRenderedAttributes().put("LINK", "javascript:addEditor(&quot;" + jsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;,&quot;" + jsArg(tableContext.getAssociatedPropertyValue("USER_ID")) + "&quot;)"); //No I18N
            }
        }
		// This runs last so that on the inactive-users view no link set above or by the parent
		// stays on the full name cell.
		if(isInactiveUserView && "FullName".equals(propName)) {
			tableContext.getRenderedAttributes().remove("LINK");
			tableContext.getRenderedAttributes().remove("ACTION_LINK");
		}
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        // In MSP or SCP mode the parent's decision is not consulted. Every column renders except
        // the FIRSTNAME, MIDDLENAME and LASTNAME columns when unapproved requesters are enabled
        // and the fromModule request parameter is requester.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
                // Index 3 of the column configuration row is read as the column's property name.
                String propName = (String) tableContext.getColumnConfigRow().get(3);
                String fromModule = tableContext.getViewContext().getRequest().getParameter("fromModule");
                if ("requester".equals(fromModule)) {
                    if ("FIRSTNAME".equals(propName) || "MIDDLENAME".equals(propName) || "LASTNAME".equals(propName)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return super.checkIfColumnRendererable(tableContext);
        }
    }
}
