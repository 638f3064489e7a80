/*
 * Adjusts the rendered links and styling of service and CI cells in a list view. renderCell lets
 * the default transformer render first and then rewrites the LINK, TARGET and CSSCLASS attributes
 * it produced. ServiceNAME links point to CI pages when the row has a CI id, and NAME and Edit
 * links carry the "impact" forwardTo value. checkIfColumnRendererable hides the ServiceNAME column
 * when CMDB is enabled for the request.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AEEditDetailsTransformer extends SDDefaultTransformer
{
        @Override
        public void  renderCell(TransformerContext tableContext) throws Exception {
                super.renderCell(tableContext);
                
                HashMap columnProperties = tableContext.getRenderedAttributes();
                String propName = tableContext.getPropertyName();
                if("ServiceNAME".equals(propName)) {
                	Object obj =columnProperties.get("LINK");
                	String link =obj.toString();
                	// String.valueOf turns a missing forwardTo parameter into the text "null",
                	// which is then URL-encoded; the existing LINK is assumed to already end in
                	// "?" or "&".
                	link =link+"forwardTo="+URLEncoder.encode(String.valueOf(tableContext.getViewContext().getRequest().getParameter("forwardTo")), "UTF-8");
                	  // A row linked to a CI replaces the whole link, dropping the forwardTo just
                	  // appended, and opens the target in the same window.
                	  if(tableContext.getAssociatedPropertyValue("CI_CIID") != null){
                		  if (CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest())) {
                			  // The CMDB link ends with "&" so that a forwardTo appended later for
                			  // the impact case still forms a valid query string; the AddCI edit
                			  // link has no trailing separator.
                			  link=   "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&";
                               columnProperties.put("TARGET", "_self"); 
                		  }else {
                			  link=   "AddCI.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&mode=edit";
                              columnProperties.put("TARGET", "_self"); 
                		  }
                          
                         }
                	columnProperties.put("LINK",link);
                }
                // Applies to every column, not just ServiceNAME; only the exact value "impact"
                // triggers it.
                String forwaerdTo = tableContext.getViewContext().getRequest().getParameter("forwardTo");
                if(forwaerdTo != null && forwaerdTo.equals("impact")){
                    if(propName.equals("NAME") || propName.equals("Edit")){
                    	 	Object obj =columnProperties.get("LINK");
                    	   	String link =obj.toString();
                    	   	// Appended without URL encoding, unlike the ServiceNAME case, since
                    	   	// only the literal "impact" reaches here.
                    	   	link =link+"forwardTo="+tableContext.getViewContext().getRequest().getParameter("forwardTo");
                        	columnProperties.put("LINK",link);
                    }
                }
                // Rows of deleted services are shown in gray.
                Boolean colName= (Boolean) tableContext.getAssociatedPropertyValue("ServiceISDELETED");
                if(colName)
                         {
                         columnProperties.put("CSSCLASS","fontgray");
                         }
        }
        @Override
        protected boolean checkIfColumnRendererable(TransformerContext tableContext)
        {
            // Falls back to the COLUMNALIAS of the column configuration when the value read from
            // the config row is null.
            String propName = (String)tableContext.getColumnConfigRow().get(3);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            try{
            	boolean isCmdbEnabled = CMDBUtil.getInstance().isCMDBEnabled(request);
                if(propName==null){
                        propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
                }
                // ServiceNAME is shown only when CMDB is disabled, and every other column is
                // always shown.
                if(propName.equals("ServiceNAME")){
                    return !isCmdbEnabled;
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return true;
            }
        }
}
