/*
 * Renders headers and cells for purchase order list views. renderHeader localizes the column
 * title, adds the default currency to the Total Price header and replaces hidden headers with a
 * spacer image. renderCell formats Total Price to two decimals and rewrites Status in the
 * work-order associated PO view. For other columns it renders through the parent, adds an action
 * link and applies CSS renderer settings. initLinkForActionName loads menu item data into
 * actionDataObj, and renderCell builds links only once that field is set.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POColumnTransformer extends SDDefaultTransformer
{
	/**
	 * Menu item data for a column's action, set by initLinkForActionName and read by
	 * constructActionLink; it stays on this transformer instance across cells.
	 */
	private DataObject actionDataObj = null;
	private static final Logger LOGGER = Logger.getLogger(POColumnTransformer.class.getName());
    private static SDResourceBundle bnd=null;
    
    

	@Override
	public void renderHeader(TransformerContext transCtx) 
	{
		// The parent renders first, so the attributes adjusted below start from its output.
		super.renderHeader(transCtx);
		try{
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = transCtx.getColumnConfiguration();
	        String propName = transCtx.getPropertyName();
	        // When no property name is set, the column alias is used instead, and the Total Price
	        // check below compares against that name.
	        if (propName == null) {propName = (String)colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");}
	        HttpServletRequest req =transCtx.getViewContext().getRequest();
	        String dispName = transCtx.getDisplayName();
	        // If the bundle lookup fails, the raw display name stays. "&nbsp;" is a placeholder
	        // header, so that miss is not logged.
	        try{
	        ((DefaultTransformerContext) transCtx ).setDisplayName(new SDResourceBundle(req).getString(dispName));
	        }catch(Exception ex){
	        	if(!"&nbsp;".equals(dispName)) {
				    LOGGER.log(Level.FINE,"Error !!!. Table header value not found for key - {0}",dispName);
				}
	        }
	        // Appends the HTML-encoded default currency in parentheses; for example "Total Price"
	        // with currency "USD" becomes "Total Price(USD)".
	        if("Total Price".equals(propName)){
	        String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
			((DefaultTransformerContext) transCtx ).setDisplayName(transCtx.getDisplayName()+"("+XSSEncoder.getInstance().encodeHTML(defcurr)+")");
	        }
			renAttr.put("VALUE" ,transCtx.getDisplayName()); 
			// ISHEADERVISIBLE is unboxed to boolean, so a null value throws and is caught below,
			// and VALUE keeps the display name already set.
			boolean isHeaderVisible = (boolean)colDO.getFirstValue("ACColumnConfiguration","ISHEADERVISIBLE");
			if(!isHeaderVisible) 
			{
				// Hidden headers show a 16 by 1 pixel spacer image instead of the title.
				renAttr.put("VALUE" ,"<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
		} 
	}

	@Override
	public void renderCell(TransformerContext transCtx) throws Exception 
	{ 
		HttpServletRequest request =transCtx.getViewContext().getRequest();
		HashMap columnProperties = transCtx.getRenderedAttributes();
		String propName = transCtx.getPropertyName();
        if (propName == null)
        {
            propName = (String)transCtx.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        // Total Price is rendered only when a value exists; a null price leaves the rendered
        // attributes untouched and skips the parent.
        if("Total Price".equals(propName))
        {
        	/** configure price field **/
            Double value = (Double)transCtx.getAssociatedPropertyValue("Total Price");
            if(value != null)
            {
            	super.renderCell(transCtx);
                // The price goes through POUtil.format with the arguments 2 and 2, and the result
                // replaces the VALUE set by the parent.
                String data = ""+new POUtil().format(new Double(value), 2,2);
                columnProperties.put("VALUE",data);
            }
        }
        else if("Status".equals(propName))
        {
        	/** configure purchase order status in ticket details page for invoice received & payment done **/ 
        	String viewName = 	transCtx.getViewContext().getModel().getViewName();
        	String value = (String)transCtx.getAssociatedPropertyValue("Status");
        	// VALUE is set only in WOAssociatedPOListView, where Invoice Received and Payment Done
        	// both show as Items Received and other statuses show unchanged; in other views this
        	// branch sets no VALUE.
        	if(viewName != null &&  "WOAssociatedPOListView".equals(viewName))
		    {
				if("Invoice Received".equals(value) || "Payment Done".equals(value))
				{
					value = "Items Received";
				}
        		columnProperties.put("VALUE",value);
        	}
        }
        else
        {
        	super.renderCell(transCtx);
            // The link is built before processRendererProps runs, so the CSS settings applied
            // afterwards can still empty VALUE and set NOLINK.
            if(actionDataObj != null ){
                constructActionLink(transCtx);
            }      
            processRendererProps(transCtx);
        }
	}

	@Override
    public void processRendererProps(TransformerContext transCtx) 
	{
		// Acts only when the renderer config has TYPE "CSS"; any other type, or no config at all,
		// leaves the attributes unchanged.
		HashMap map = transCtx.getRendererConfigProps();
		HashMap renAttr = transCtx.getRenderedAttributes();
		if(map != null)
		{
			String type = (String)map.get("TYPE");
			if(type != null ) 
			{
				if(type.equals("CSS"))
				{
					String colName = (String) map.get("COLNAME");
					String successClass = (String) map.get("SUCCESS_CLASS");
					String failureClass = (String) map.get("FAILURE_CLASS");
					// Without COLNAME the success class is used. With COLNAME, the named property
					// counts as success unless it is null, empty or the text "false"; for example
					// Boolean.FALSE or "" gives the failure class plus NOLINK. Every CSS case
					// empties VALUE, so the cell keeps only its class.
					if(colName == null){
						renAttr.put("CSSCLASS", successClass);
						renAttr.put("VALUE","");
					}
					else
					{
						Object obj = transCtx.getAssociatedPropertyValue(colName);
						if(obj != null && !obj.toString().equals("") && !obj.toString().equals("false")){
							renAttr.put("CSSCLASS", successClass);
							renAttr.put("VALUE","");
						}
						else{
							renAttr.put("CSSCLASS",failureClass);
							renAttr.put("NOLINK","true");
						    renAttr.put("VALUE","");
						}
					}
				}	
			}
		}
	}

	@Override
    protected void initLinkForActionName(TransformerContext transCtx, Row columnRow) throws Exception 
	{
        // Index 8 of the column row holds the action name; when it is null, actionDataObj keeps
        // its previous value.
        if (columnRow.get(8) != null) 
		{
            String actionName = (String) columnRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }

	@Override
    public void constructActionLink(TransformerContext transCtx) throws Exception 
	{
		String nonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
		SDResourceBundle bnd = new SDResourceBundle(transCtx.getRequest());
        HashMap renAttr = transCtx.getRenderedAttributes();        
        DataObject colDO = transCtx.getColumnConfiguration();
        String propName = transCtx.getPropertyName();
        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        String target = (String)actionDataObj.getFirstValue("WebMenuItem","TARGET");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        Iterator ite;
        if (propName == null) {
            propName = (String)colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        // Makes the link end in '?' or '&' before the parameters are added: "a.do" becomes
        // "a.do?", "a.do?x=1" becomes "a.do?x=1&", and "a.do?" stays as it is.
        if (configuredLink.indexOf('?') == -1)
        {
            linkBuf.append('?');
        }
        int lastChar = linkBuf.charAt(linkBuf.length() - 1);

        if ((lastChar != '?') && (lastChar != '&'))
        {
            linkBuf.append('&');
        }
        // Each ACParams row appends NAME=value&, where value is the current row's property named
        // by VALUE; for example a row id→PurchaseOrderID gives "a.do?id=42&".
        ite = actionDataObj.getRows("ACParams");
        while (ite.hasNext())
        {
            Row paramDet = (Row)ite.next();
            linkBuf.append(paramDet.get("NAME"));
            linkBuf.append('=');
            linkBuf.append(transCtx.getAssociatedPropertyValue((String)paramDet.get("VALUE")));
            linkBuf.append('&');
        }
        // TARGET defaults to _self when the menu item sets none.
        if(target == null)
        {
        	renAttr.put("TARGET", "_self");
        }
        else
        {
        	renAttr.put("TARGET", target);
        }
        // When the parent rendered ACTUAL_VALUE, the link goes in ACTION_LINK and any LINK is
        // removed; otherwise it goes in LINK. When NOLINK is present, no link is set at all.
        if (renAttr.get("NOLINK") == null)
        {
            if(renAttr.containsKey("ACTUAL_VALUE") ) 
			{
				if (renAttr.containsKey("LINK"))
				{
					renAttr.remove("LINK");
				}
				renAttr.put("ACTION_LINK", linkBuf.toString());
			}
			else
			{
				renAttr.put("LINK", linkBuf.toString());
			}
        }
		/** configure purchase ticket details page to show po details link **/
		String viewName = 	transCtx.getViewContext().getModel().getViewName();
		// In views whose name contains WOAssociatedPOListView, the configured link is replaced by
		// a "/" link carrying ShowPODetails and the purchase order id. For the view_associated_pos
		// operation, that link is added only if the user has the ViewPurchaseOrder permission, so
		// other users get no link.
		if(viewName.contains("WOAssociatedPOListView"))
		{
			Long value = (Long)transCtx.getAssociatedPropertyValue("PurchaseOrderID");
			transCtx.getRenderedAttributes().remove("ACTION_LINK");
            transCtx.getRenderedAttributes().remove("LINK");
			HttpServletRequest request = transCtx.getViewContext().getRequest();
			String operation = (String)request.getAttribute("operation");
			if("view_associated_pos".equals(operation))
			{
				boolean canUserViewPO = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder");
				if(canUserViewPO)
				{
					transCtx.getRenderedAttributes().put("LINK","/");
					transCtx.getRenderedAttributes().put("LINK_ATTR","data-action-name='ShowPODetails' data-entity-id="+value);
				}
			}
			else
			{
				transCtx.getRenderedAttributes().put("LINK","/");
				transCtx.getRenderedAttributes().put("LINK_ATTR","data-action-name='ShowPODetails' data-entity-id="+value);
			}
        }		
	}
}
