/*
 * Base list-view transformer that writes into the context's rendered-attribute map. renderHeader
 * and initLinkForActionName run once per column, then renderCell once per row.
 * initLinkForActionName stores the column's menu item in an instance field that renderCell and
 * constructActionLink read. One instance therefore serves one column and must be initialised
 * before its cells are rendered. Subclasses can override checkIfColumnRendererable to hide a
 * column and the render methods to change output.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Default rendering of list-view headers and cells: the display name as header, the HTML-encoded
 * value (trimmed past the renderer property TRIM_LENGTH) and the link of the column's menu item.
 */
public class SDDefaultTransformer {

    /**
     * Null when the column has no action name, which leaves its cells without a link.
     */
    private DataObject menuItem;

    public void renderHeader(TransformerContext ctx) {
        ctx.getRenderedAttributes().put("VALUE", ctx.getDisplayName());
    }

    public void renderCell(TransformerContext ctx) throws Exception {
        HashMap renAttr = ctx.getRenderedAttributes();
        Object value = ctx.getPropertyValue();
        String text = value == null ? null : value.toString();
        XSSEncoder encoder = XSSEncoder.getInstance();
        HashMap props = ctx.getRendererConfigProps();
        Object trimLength = props == null ? null : props.get("TRIM_LENGTH");
        // Trims the raw text before encoding, so an entity such as &amp; is never cut. With
        // TRIM_LENGTH 20, a 32-character value gets its first 20 characters plus ... as
        // TRIMMED_VALUE and the whole text as ACTUAL_VALUE. A value of 20 characters or fewer gets
        // neither. A non-numeric TRIM_LENGTH throws NumberFormatException.
        if (text != null && trimLength != null) {
            int length = Integer.parseInt(trimLength.toString());
            if (text.length() > length) {
                renAttr.put("TRIMMED_VALUE", encoder.encodeHTML(text.substring(0, length)) + "...");
                renAttr.put("ACTUAL_VALUE", encoder.encodeHTML(text));
            }
        }
        renAttr.put("VALUE", encoder.encodeHTML(text));
        if (menuItem != null) {
            constructActionLink(ctx);
        }
    }

    protected boolean checkIfColumnRendererable(TransformerContext ctx) throws Exception {
        return true;
    }

    /** Applies the renderer property CSSCLASS to the cell. */
    public void processRendererProps(TransformerContext ctx) {
        HashMap props = ctx.getRendererConfigProps();
        if (props != null && props.get("CSSCLASS") != null) {
            ctx.getRenderedAttributes().put("CSSCLASS", props.get("CSSCLASS"));
        }
    }

    /** Reads the menu item named by ACTIONNAME (index 8) of the column row. */
    protected void initLinkForActionName(TransformerContext ctx, Row columnRow) throws Exception {
        String actionName = (String) columnRow.get(8);
        menuItem = actionName == null ? null : MenuVariablesGenerator.getCompleteMenuItemData(actionName);
    }

    /** ACTIONLINK plus NAME=(row value of the column VALUE names)& per ACParams row. */
    public void constructActionLink(TransformerContext ctx) throws Exception {
        HashMap renAttr = ctx.getRenderedAttributes();
        String actionLink = (String) menuItem.getFirstValue("WebMenuItem", "ACTIONLINK");
        StringBuilder link = new StringBuilder(actionLink);
        // Chooses the joiner so parameters continue any existing query: a.do becomes a.do? and
        // a.do?x=1 becomes a.do?x=1&. A link already ending in ? or & is left as is.
        if (actionLink.indexOf('?') < 0) {
            link.append('?');
        } else if (!actionLink.endsWith("?") && !actionLink.endsWith("&")) {
            link.append('&');
        }
        for (Iterator<Row> it = menuItem.getRows("ACParams"); it.hasNext();) {
            Row param = it.next();
            Object value = ctx.getAssociatedPropertyValue((String) param.get("VALUE"));
            link.append(param.get("NAME")).append('=');
            // Every parameter ends with &. With one ACParams row named id whose row value is 42,
            // the link a.do yields a.do?id=42&. Null values give an empty parameter; the rest are
            // URL-encoded, a space as +.
            link.append(value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8)).append('&');
        }
        Object target = menuItem.getFirstValue("WebMenuItem", "TARGET");
        if (target != null) {
            renAttr.put("TARGET", target);
        }
        // A trimmed cell keeps its link under ACTION_LINK instead of LINK.
        renAttr.put(renAttr.containsKey("ACTUAL_VALUE") ? "ACTION_LINK" : "LINK", link.toString());
    }
}
