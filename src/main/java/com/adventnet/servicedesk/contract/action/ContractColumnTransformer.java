/*
 * Customizes contract list-view rendering on top of SDDefaultTransformer. Headers are localized,
 * and the Cost header gets the default currency. Cells get HTML-encoded values, links to the
 * contract view, a formatted cost and localized status labels. Both methods let the superclass
 * fill the rendered-attributes map first and then overwrite keys such as VALUE, LINK, ACTION_LINK,
 * TRIMMED_VALUE and ACTUAL_VALUE, so the order of these writes decides the output. A column is
 * identified by its property name, falling back to the column alias in the column configuration.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContractColumnTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(ContractColumnTransformer.class.getName());
	@Override
	public void renderHeader(TransformerContext transCtx)
	{
		// The superclass renders first; the VALUE written below replaces its header text.
		super.renderHeader(transCtx);
		try
		{

			HashMap renAttr = transCtx.getRenderedAttributes();
			String propName = transCtx.getPropertyName();
			if (propName == null) {
				DataObject colDO = transCtx.getColumnConfiguration();
				propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();
			// The display name is used as a resource-bundle key. If the lookup throws, the raw
			// name stays, and the miss is logged unless it is the "&nbsp;" placeholder.
			try {
				((DefaultTransformerContext)transCtx).setDisplayName(new SDResourceBundle(req).getString(dispName));
			} catch (Exception ex) {
				if (!"&nbsp;".equals(dispName)) {
					logger.log(Level.FINE, "Error !!!. Table header value not found for key - {0}", dispName);
				}
			}
			// Example: a localized label "Cost" with default currency "EUR" becomes "Cost(EUR)",
			// with the currency HTML-encoded.
			if("Cost".equals(propName)){
				String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
				((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getDisplayName() + "(" + XSSEncoder.getInstance().encodeHTML(defcurr) + ")");
			}
			renAttr.put("VALUE", transCtx.getDisplayName());
		}
		catch(Exception ex){
			// Any failure leaves the header as the superclass rendered it, rather than failing the
			// view.
			logger.log(Level.INFO, "Exception occurs while rendering headers of listview : {0}", ex.getMessage());
		}
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// The column name is resolved before super runs, and every branch below overrides what
		// super produced.
		super.renderCell(tableContext);
		if (propName.equals("CustContractId"))
		{
			// For CustContractId, VALUE becomes the encoded raw id; the link block below sets it
			// again the same way.
			tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML((String) tableContext.getAssociatedPropertyValue("CustContractId")));
		}
		if (propName.equals("MaintenanceVendor"))
		{
			// When super shortened the text, TRIMMED_VALUE is kept; otherwise VALUE is kept;
			// ACTUAL_VALUE is written back in both cases.
			String MaintenanceVendorActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
			if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
				String maintenanceVendorTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
				tableContext.getRenderedAttributes().put("TRIMMED_VALUE", maintenanceVendorTrimValue);
			}
			else{
				String maintenanceVendor = (String) tableContext.getRenderedAttributes().get("VALUE");
				tableContext.getRenderedAttributes().put("VALUE", maintenanceVendor);
			}
			tableContext.getRenderedAttributes().put("ACTUAL_VALUE", MaintenanceVendorActualValue);
		}
		if (propName.equals("ContractName") || propName.equals("CustContractId")) 
		{
			Long ContractId = (Long)tableContext.getAssociatedPropertyValue("ContractId");
			String fromAccTab = "";
			// Under an MSP license, fromAccTab comes from the request parameter, or else from the
			// view's state, and is saved to state so later renders of the view keep it.
			if(ServiceDeskUtil.isMSPLicense()){
				fromAccTab = tableContext.getViewContext().getRequest().getParameter("fromAccTab");
				if(fromAccTab == null){
					fromAccTab = (String)tableContext.getViewContext().getStateParameter("fromAccTab");
				}
				if(fromAccTab != null ){
					tableContext.getViewContext().setStateParameter("fromAccTab", fromAccTab);
				}
			}
			// The "true" case renders LINK "/" plus data attributes for a client-side action;
			// otherwise a direct URL is built, e.g. id 42 gives
			// "ContractDef.do?contractMode=viewContract&contractID=42".
			if(ServiceDeskUtil.isMSPLicense() && "true".equals(fromAccTab)){
				tableContext.getRenderedAttributes().put("LINK", "/");
				tableContext.getRenderedAttributes().put("LINK_ATTR", "data-action-name='displayContractView' data-entity-id=" + ContractId);
			} else {
				tableContext.getRenderedAttributes().put("LINK", "ContractDef.do?contractMode=viewContract&contractID=" + ContractId);

			}
			// When ACTUAL_VALUE is present, whichever LINK was chosen is removed and the direct
			// URL goes to ACTION_LINK instead; LINK_ATTR is left in place.
			if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
				if(tableContext.getRenderedAttributes().containsKey("LINK")) {
					tableContext.getRenderedAttributes().remove("LINK");
				}
				tableContext.getRenderedAttributes().put("ACTION_LINK", "ContractDef.do?contractMode=viewContract&contractID=" + ContractId);
			}

			if (propName.equals("ContractName"))
			{
				String ContractNameActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
					String contractNameTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
					tableContext.getRenderedAttributes().put("TRIMMED_VALUE", contractNameTrimValue);
				}
				else{
					// An untrimmed ContractName shows the encoded raw property instead of the text
					// from super.
					String contractName = (String) tableContext.getAssociatedPropertyValue("ContractName");
					tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(contractName));
				}
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE", ContractNameActualValue);
			}
			else if (propName.equals("CustContractId"))
			{
				String ContractIdActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				// VALUE is always reset to the encoded raw id, whether or not super trimmed it.
				String contractIdTrimValue = (String) tableContext.getAssociatedPropertyValue("CustContractId");
				tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(contractIdTrimValue));
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE", ContractIdActualValue);

			}
		}
		if (propName.equals("Cost")) {
			// A null cost renders as an empty string; otherwise getDouble2DecStr formats it.
			Double cost = (Double) tableContext.getAssociatedPropertyValue("Cost");
			String costStr = "";
			if (cost != null) {
				costStr = ServiceDeskUtil.getInstance().getDouble2DecStr(cost);
			}
			tableContext.getRenderedAttributes().put("VALUE", costStr);
		}
		// Same handling as ContractName: a trimmed value is kept, an untrimmed one is replaced by
		// the encoded raw property.
		if (propName.equals("ContractType")) {
            String ContractTypeActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
			if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
				String contractTypeTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
				tableContext.getRenderedAttributes().put("TRIMMED_VALUE", contractTypeTrimValue);
			}
			else{
				String contractType = (String) tableContext.getAssociatedPropertyValue("ContractType");
				tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(contractType));
			}
			tableContext.getRenderedAttributes().put("ACTUAL_VALUE", ContractTypeActualValue);
		}

		// UDF_CHAR columns are handled only when super produced a VALUE.
		if (propName.startsWith("UDF_CHAR")) {
			String udf = (String) tableContext.getRenderedAttributes().get("VALUE");
			if(udf != null)
			{
				String udfField = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				if(tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
					String udfValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
					tableContext.getRenderedAttributes().put("TRIMMED_VALUE", udfValue);
				}
				else{
					tableContext.getRenderedAttributes().put("VALUE", udf);
				}
				tableContext.getRenderedAttributes().put("ACTUAL_VALUE", udfField);
			}
		}

		// equals is called on VALUE, so super must have set it. The three exact English statuses
		// map to bundle keys using the JVM default locale, not the request's; any other status
		// text is left as is.
		if(propName.startsWith("Status")){
			String statusValue = (String) tableContext.getRenderedAttributes().get("VALUE");
			SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
			if(statusValue.equals("Active")){
				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.active"));}
			else if(statusValue.equals("Expired")){
				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.expired"));}
			else if(statusValue.equals("Yet to be Active")){
				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.yet.to.active"));}
		}
	}
}
