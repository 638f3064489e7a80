/*
 * Builds the HTML fragment for choosing Active Directory organizational units to import.
 * startOUImport checks the domain and naming context, passes the connection settings to OUHandler
 * to get the OU list, and renders that list as a nested table tree with one checkbox per unit.
 * Units the list flags as already imported come out pre-checked. Failures are not thrown to the
 * caller; they come back as a script tag whose JSON names a client function (showErrorMsg with a
 * message, or proceedDirectDomainDiscovery), stamped with the nonce captured when the object was
 * built.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OUImporter
{
	private String domainName, serverName, userName, passWord, objectType;
	private boolean isRefresh,isFullSync;
	private String defatultNamingContext;
	/**
	 * Read once, when the object is created, from the request current at that moment. Every script
	 * tag this class emits carries it so the page's content security policy lets the tag run.
	 */
	private String sdpNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance()
			.getCSPNonce(SecurityUtil.getCurrentRequest());

	private static Logger logger = Logger.getLogger(OUImporter.class.getName());

	public OUImporter(String formDomainName, String formServerName,String defaultNamingContext, String formUserName,
			String formPassWord, String objectTypeArg, boolean formRefresh, boolean isFullSync) {
		this.domainName = formDomainName;
		this.serverName = formServerName;
		this.userName = formUserName;
		this.passWord = formPassWord;
		this.objectType = objectTypeArg;
		this.isRefresh = formRefresh;
		this.isFullSync = isFullSync;
		this.defatultNamingContext  = defaultNamingContext;

	}

	public String startOUImport() {
		String resultHtml = "";
		try {
			// A null or blank domain raises ER_NO_AD_SERVER, which getErrorOutput may turn into a
			// proceedDirectDomainDiscovery call instead of an error message.
			boolean nullDC = (domainName == null);
			boolean emptyDC = (domainName != null && "".equals(domainName
					.trim()));
			if (nullDC || emptyDC) {
				ServiceDeskException sde = new ServiceDeskException(
						"ER_NO_AD_SERVER");
				throw sde;
			}
			// A blank naming context raises a plain Exception, so the caller gets only the generic
			// message from the second catch.
			if (defatultNamingContext == null || defatultNamingContext.trim().isEmpty()){
				throw new Exception("defaultNamingContext passed to the method is null or empty. defaultNamingContext: "+defatultNamingContext+".");
			}

			OUHandler ouHandler = new OUHandler();
			ArrayList ouList = ouHandler.processOUInfo(serverName, domainName,
					defatultNamingContext, userName, passWord, objectType,
					isRefresh, isFullSync);
			// The naming context also serves as the root DN that OUHandler uses when it builds the
			// tree.
			StringBuffer htmlStr = constructOUTree(ouList,
					defatultNamingContext);
			if (htmlStr != null) {
				resultHtml = htmlStr.toString();

			}
		} catch (ServiceDeskException sde) {
			logger.log(Level.SEVERE, "ServiceDesk Exception while Processing Domain OUs",sde);
			resultHtml = getErrorOutput(sde);

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while Processing Domain OUs",ex);
			String errorMsg = "Exception occurred while enumerating Organizational Units.";
			resultHtml = "<script nonce=\""+sdpNonce+"\">" +
					String.valueOf(new JSONObject().put("function", "showErrorMsg").put("message", errorMsg))
					+"</script>";
		}
		return resultHtml;
	}

	/**
	 * Starts from the generic message. It then uses the exception message as a key into ADUtil's
	 * table; a hit is resolved from the resource bundle for the current user's locale. On a miss
	 * it maps the numeric error code to a name and then to a message.
	 */
	String getErrorOutput(ServiceDeskException sde)
	{
		String errorMsg = "Exception occurred while enumerating Organizational Units.";

		String outputData = "<script nonce=\""+sdpNonce+"\">" +
				String.valueOf(new JSONObject().put("function", "showErrorMsg").put("message", errorMsg))
				+ "</script> ";
		try {
			String errorCode = sde.getMessage();
			String sdpErrorCode = ADUtil.getInstance().getErrorMessageKey(
					errorCode);

			if (sdpErrorCode != null) {
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				ResourceBundle bnd = ResourcesUtil.getInstance()
						.getResourceBundle(
								ResourcesUtil.getInstance().getLocale(userId));
				errorMsg = bnd.getString(sdpErrorCode);
				outputData = "<script nonce=\""+sdpNonce+"\">" +
						String.valueOf(new JSONObject().put("function", "showErrorMsg").put("message", errorMsg))
						+ "</script> ";

			} else {
				String errorCodeMsg = ServiceDeskUtil.getInstance()
						.getAdventNetErrorString(
								new Integer(sde.getErrorCode()));
				if (errorCodeMsg != null) {
					// Only this code switches the client from showing an error to trying direct
					// domain discovery.
					if (errorCodeMsg.equals("ER_NO_AD_SERVER")) {
						outputData =  "<script nonce=\""+sdpNonce+"\">"+String.valueOf(new JSONObject().put("function", "proceedDirectDomainDiscovery")) +"</script>";
					} else {
						errorMsg = ServiceDeskUtil.getInstance()
								.getAdventNetErrorMsg(errorCodeMsg);
						outputData = "<script nonce=\""+sdpNonce+"\">" +
								String.valueOf(new JSONObject().put("function", "showErrorMsg").put("message", errorMsg))+"</script>";
					}
				}
			}

		} catch (Exception e) {
			// Any failure during lookup keeps whichever output was last assigned, which is the
			// generic message unless a later branch had already finished.
			logger.log(Level.SEVERE,
					"Exception occured while getting errorstirng for SDException",sde);
		}
		return outputData;
	}

	/**
	 * Constructs the Organizational Unit Tree String.
	 *
	 * @param ouList - Organizational Unit Info
	 * @param rootDN - Root DN
	 */
	private StringBuffer constructOUTree(ArrayList ouList, String rootDN)
			throws Exception {
		StringBuffer htmlStr = new StringBuffer();
		int ouCount = 0;
		if (ouList != null) {
			ouCount = ouList.size();
		}
		OUHandler ouHandler = new OUHandler();

		TreeNode rootNode = ouHandler.getOUsASTreeNode(ouList, rootDN);
		// Collects the ouId of each entry whose isNodeImported is "true", ignoring case and
		// surrounding spaces. A checkbox is pre-checked only when its node key equals one of these
		// ids.
		ArrayList checkedNodeList = new ArrayList();
		int i = 0;
		int ouListSize = ouList.size();
		for (i = 0; i < ouListSize; i++) {
			Properties ouProp = (Properties) ouList.get(i);
			String isNodeImported = ouProp.getProperty("isNodeImported");
			if (isNodeImported != null
					&& "true".equalsIgnoreCase(isNodeImported.trim())) {
				String ouId = ouProp.getProperty("ouId");
				if (ouId != null && !"".equals(ouId.trim())) {
					checkedNodeList.add(ouId);
				}

			}

		}
		// Walks the tree depth first without recursion. Each node opens a table whose first row
		// holds its icons, checkbox and name, and whose second row holds a cell that contains the
		// child tables. Those open tags are closed while climbing back up.
		TreeNode thisNode = rootNode;

		String mainKey = "main";
		String rootNodeKey = thisNode.getNodeKey();
		String rootNodeName = (String) thisNode.getNodeValue();
		i = 1;
		while (thisNode != null) {
			boolean isFirstLevel = false;
			String ouName = (String) thisNode.getNodeValue();
			String nodeKey = thisNode.getNodeKey();
			// Any node whose name matches the root's name, ignoring case, counts as first level,
			// so its child container is never hidden.
			if (ouName.equalsIgnoreCase(rootNodeName)) {
				isFirstLevel = true;
			} else {
				String parentNodeName = (String) thisNode.getParent()
						.getNodeValue();
				if (parentNodeName != null
						&& ("ROOT_NODE")
								.equalsIgnoreCase(parentNodeName.trim())) {

				}
			}
			htmlStr.append("<table id=\"tn\" cellpadding=\"0\" cellspacing=\"0\">");
			htmlStr.append("<tr align='left'>");

			htmlStr.append("<td width='10'>");
			boolean isLastChild = false;
			// A node is drawn as its parent's last child when the parent reports no further child
			// at the moment the node is rendered.
			if (!thisNode.isRoot()) {
				isLastChild = !(thisNode.getParent().hasNextChild());
			}
			if (thisNode.isRoot()) {
				htmlStr.append("<img id=\"ceimg_" + nodeKey
						+ "\" src='images/m.gif' class=\"cursorptr\">");
			} else if (isLastChild) {

				if (!thisNode.isLeaf()) {
					// Above 5000 units, branch nodes get the plus ("-p") connector because their
					// child cells are hidden. Otherwise they get the minus ("-m") connector. For
					// example, 6000 units makes a last-child branch show jn-p.gif.
					if (ouCount > 5000) { // for large datas we need use
											// class="hide" property
											// and collapse it..
						htmlStr.append("<img id=\"ceimg_" + nodeKey
								+ "\" src='images/jn-p.gif' class=\"cursorptr\">");
					} else {
						htmlStr.append("<img id=\"ceimg_" + nodeKey
								+ "\" src='images/jn-m.gif' class=\"cursorptr\">");
					}
				} else {
					htmlStr.append("<img src='images/j.gif' align='center'>");
				}
			} else {
				if (!thisNode.isLeaf()) {
					if (ouCount > 5000) { // for large datas we need use
											// class="hide" property
											// and collapse it..
						htmlStr.append("<img id=\"ceimg_" + nodeKey
								+ "\" src='images/jb-p.gif' class=\"cursorptr\">");
					} else {
						htmlStr.append("<img id=\"ceimg_" + nodeKey
								+ "\" src='images/jb-m.gif' class=\"cursorptr\">");
					}
				} else {
					htmlStr.append("<img src='images/jb.gif' align='center'>");
				}
			}

			htmlStr.append("</td>");

			htmlStr.append("<td>");
			if (thisNode.isRoot()) {
				htmlStr.append("<img src='images/rf.gif'>");
			} else {
				htmlStr.append("<img src='images/f.gif'>");
			}

			// The id is "ID_" plus the node key and the value is the key itself, so the submitted
			// selectedOUs values are node keys.
			if (checkedNodeList.contains(nodeKey)) {
				htmlStr.append("<input type='checkbox'  name=\"selectedOUs\" value='"
						+ nodeKey + "' id='ID_" + nodeKey
						+ "' checked='true'>");
			} else {
				htmlStr.append("<input type='checkbox' name=\"selectedOUs\" id='ID_"
						+ nodeKey
						+ "' value='"
						+ nodeKey
						+ "'>");
			}
			// The OU name comes from the directory and is HTML-encoded before it is written into
			// the page.
			htmlStr.append(XSSEncoder.getInstance().encodeHTML(ouName));
			int childLen = 0;
			ArrayList childList = thisNode.getChildren();
			if (childList != null) {
				childLen = childList.size();
			}
			if (childLen > 0) {
				ArrayList childs = new ArrayList();
				for (int j = 0; j < childLen; j++) {
					TreeNode childNode = (TreeNode) childList.get(j);
					childs.add(childNode.getNodeKey());
				}
				// Emits a JSON object that pairs this node's key with the list of its direct
				// children's keys.
				htmlStr.append("<script nonce=\""+sdpNonce+"\">" +
						String.valueOf(new JSONObject().put("key", nodeKey).put("value", childs))
						+ "</script>");
			}
			htmlStr.append("</td>");

			htmlStr.append("</tr>");
			// The vertical-line background is used only when the parent still has children left to
			// draw, so the line continues down to the next sibling.
			if (thisNode.hasNextChild()) {
				htmlStr.append("<tr>");
				boolean nextSibling = false;
				if (!thisNode.isRoot()) {
					nextSibling = thisNode.getParent().hasNextChild();
				}
				if (nextSibling && !thisNode.isRoot()) {
					htmlStr.append("<td width='10' BACKGROUND='images/jl.gif'>");
				} else {
					htmlStr.append("<td>");
				}
			}

			htmlStr.append("</td>");

			// Each container cell's id is "CE_" plus the node key.
			if (!isFirstLevel) {
				if (ouCount > 5000) {
					htmlStr.append("<td valign='top' id=CE_" + nodeKey
							+ " class=\"hide\">");
				} else {
					htmlStr.append("<td valign='top' id=CE_" + nodeKey + ">");
				}
			} else {
				htmlStr.append("<td id=CE_" + nodeKey + " valign='top'>");
			}
			// Descends into the next undrawn child. If there is none, it climbs instead and closes
			// one td/tr/table set for each finished ancestor.
			TreeNode childNode = thisNode.getNextChildNode();
			if (childNode != null) {

				thisNode = childNode;

			} else {
				TreeNode parentNode = thisNode.getParent();
				while (parentNode != null && !parentNode.hasNextChild()) {
					parentNode = parentNode.getParent();
					htmlStr.append("</td>");
					htmlStr.append("</tr>");
					htmlStr.append("</table>");
				}
				// Moving to the parent's next child closes the current level's table first. When
				// no ancestor has children left, the walk ends.
				if (parentNode != null && parentNode.hasNextChild()) {
					thisNode = parentNode.getNextChildNode();
					htmlStr.append("</td>");
					htmlStr.append("</tr>");
					htmlStr.append("</table>");
				} else {
					thisNode = null;
				}
			}
		}

		return htmlStr;
	}

}
