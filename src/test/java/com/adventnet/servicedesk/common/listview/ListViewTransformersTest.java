/*
 * Exercises list-view column transformers the way a list view drives them: build a context for one
 * column of a named view, fill a row map, resolve the column's link, then render the cell and read
 * back the rendered attribute map. The ctx and cell helpers hold that sequence. Each test only
 * picks a transformer, a view, a column and row values, then checks keys such as VALUE, LINK,
 * ACTION_LINK, LINK_ATTR and CSSCLASS. Request attributes and parameters, user roles, view state
 * parameters and system properties are the switches the tests flip to reach each branch.
 */
package com.adventnet.servicedesk.common.listview;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.contract.action.ContractColumnTransformer;
import com.adventnet.servicedesk.purchase.action.POColumnTransformer;
import com.adventnet.servicedesk.setup.action.RequesterColumnTransformer;
import com.adventnet.servicedesk.setup.task.AEEditDetailsTransformer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class ListViewTransformersTest {

    /**
     * Builds a context for one column, using the column name for all three name slots of the
     * config row and 1 as its position; action is the link action name (null means none), and
     * props holds per-column renderer settings such as TRIM_LENGTH or the CSS keys, or null.
     */
    static DefaultTransformerContext ctx(String view, MockHttpServletRequest rq, String column, String action, HashMap props) {
        return new DefaultTransformerContext(new ViewContext(view, rq),
            DefaultTransformerContext.columnConfigRow(view, 1, column, column, column, true, null, action), props);
    }

    /**
     * Row values arrive as alternating key, value pairs, so the count must be even and every key a
     * String; for example ("Cost", 1500.5) yields the row {Cost=1500.5}.
     */
    static Map cell(SDDefaultTransformer t, DefaultTransformerContext ctx, Object... kv) throws Exception {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        // The steps run in list-view order: set the row, resolve the link from the column config,
        // then render; a reused context is simply given new row values each time.
        ctx.setRowValues(row);
        t.initLinkForActionName(ctx, ctx.getColumnConfigRow());
        t.renderCell(ctx);
        return ctx.getRenderedAttributes();
    }

    @Test
    void contractListRendersCostHeaderCellsAndLinks() throws Exception {
        ContractColumnTransformer t = new ContractColumnTransformer();
        MockHttpServletRequest rq = new MockHttpServletRequest();
        DefaultTransformerContext cost = ctx("ContractListView", rq, "Cost", null, null);
        // The header is rendered on the same context that is later reused for a cell, and its
        // label is expected with the currency sign in brackets.
        t.renderHeader(cost);
        assertEquals("Cost($)", cost.getRenderedAttributes().get("VALUE"));
        // A double of 1500.5 must come back as text with two decimals, "1500.50".
        assertEquals("1500.50", cell(t, cost, "Cost", 1500.5).get("VALUE"));
        Map status = cell(t, ctx("ContractListView", rq, "Status", null, null), "Status", "Yet to be Active");
        // Only the first letter of the stored status text stays capitalised.
        assertEquals("Yet to be active", status.get("VALUE"));
        // TRIM_LENGTH 5 turns "Printers" into its first five characters plus "...", giving
        // "Print...".
        HashMap trim = new HashMap(Map.of("TRIM_LENGTH", 5));
        Map name = cell(t, ctx("ContractListView", rq, "ContractName", null, trim), "ContractId", 7L, "ContractName", "Printers");
        assertEquals("Print...", name.get("TRIMMED_VALUE"));
        // The name link is built from ContractId 7 and placed under ACTION_LINK, and the plain
        // LINK key must stay absent.
        assertEquals("ContractDef.do?contractMode=viewContract&contractID=7", name.get("ACTION_LINK"));
        assertFalse(name.containsKey("LINK"));
    }

    @Test
    void contractCellsEncodeStoredValues() throws Exception {
        ContractColumnTransformer t = new ContractColumnTransformer();
        MockHttpServletRequest rq = new MockHttpServletRequest();
        // Each text column must HTML-escape the ampersand; the column name is the assertion
        // message, so a failure shows which column broke.
        for (String column : new String[] {"ContractName", "CustContractId", "ContractType"}) {
            Map cell = cell(t, ctx("ContractListView", rq, column, null, null), "ContractId", 7L, column, "Tools & Parts");
            assertEquals("Tools &amp; Parts", cell.get("VALUE"), column);
        }
    }

    @Test
    void requesterPopupLinksFollowCriteriaAndInactiveViewDropsThem() throws Exception {
        RequesterColumnTransformer t = new RequesterColumnTransformer();
        MockHttpServletRequest rq = new MockHttpServletRequest();
        // With fromModule set to UserGroups, the full name becomes a javascript link whose
        // argument is wrapped in &quot; and whose apostrophe is escaped.
        rq.setAttribute("fromModule", "UserGroups");
        assertEquals("javascript:addSelectedUser(&quot;O\\x27Neil&quot;)",
            cell(t, ctx("RequesterListView", rq, "FullName", null, null), "FullName", "O'Neil").get("LINK"));
        // With criteria Email-Id and an Email made only of a space, no link is produced at all.
        rq.setParameter("criteria", "Email-Id");
        assertNull(cell(t, ctx("RequesterListView", rq, "FullName", null, null), "FullName", "A", "Email", " ").get("LINK"));

        // A fresh request drops the fromModule attribute and the criteria parameter set above.
        rq = new MockHttpServletRequest();
        rq.setParameter("subModule", "requester");
        // With subModule requester, the login name is HTML-escaped and wrapped in a span whose id
        // is built from USER_ID 5.
        assertEquals("<span id='Div_5'>o&#39;brien</span>",
            cell(t, ctx("RequesterListView", rq, "LoginName", null, null), "LoginName", "o'brien", "USER_ID", 5L).get("VALUE").toString());
        rq.setParameter("citype", "requester");
        DefaultTransformerContext name = ctx("RequesterListView", rq, "FullName", null, null);
        // citype requester links the full name to the CI details page using CI_CIID 3, with
        // deletedUser=true added.
        assertEquals("ViewCIDetails.do?ciId=3&deletedUser=true", cell(t, name, "FullName", "B", "CI_CIID", 3L).get("LINK"));
        // Setting userViewType to inactiveUsers in the same context's view state removes the link
        // for an identical row.
        name.getViewContext().setStateParameter("userViewType", "inactiveUsers");
        assertNull(cell(t, name, "FullName", "B", "CI_CIID", 3L).get("LINK"));
    }

    @Test
    void purchaseOrderLinksFollowViewAndPermission() throws Exception {
        MockHttpServletRequest rq = new MockHttpServletRequest();
        // In the plain PO list, the link is built from PurchaseOrderID 42 and VendorID 3 and ends
        // with a trailing ampersand.
        Map plain = cell(new POColumnTransformer(), ctx("POListView", rq, "POName", "ViewPODetails", null),
            "POName", "Toner", "PurchaseOrderID", 42L, "VendorID", 3L);
        assertEquals("PurchaseOrder.do?operation=viewPO&poID=42&vendorID=3&", plain.get("LINK"));

        // The view_associated_pos operation on the associated-PO view makes the link depend on a
        // role; without the role, neither LINK nor ACTION_LINK appears.
        rq.setAttribute("operation", "view_associated_pos");
        DefaultTransformerContext c = ctx("WOAssociatedPOListView", rq, "POName", "ViewPODetails", null);
        Map denied = cell(new POColumnTransformer(), c, "POName", "Toner", "PurchaseOrderID", 42L);
        assertFalse(denied.containsKey("LINK") || denied.containsKey("ACTION_LINK"));
        // The same context is reused after the ViewPurchaseOrder role is granted; LINK becomes "/"
        // and LINK_ATTR carries the action name and entity id 42.
        rq.addUserRole("ViewPurchaseOrder");
        Map allowed = cell(new POColumnTransformer(), c, "POName", "Toner", "PurchaseOrderID", 42L);
        assertEquals("/", allowed.get("LINK"));
        assertEquals("data-action-name='ShowPODetails' data-entity-id=42", allowed.get("LINK_ATTR"));
    }

    @Test
    void cssRendererPicksSuccessOrFailureClass() throws Exception {
        // TYPE CSS with COLNAME Received selects SUCCESS_CLASS when the Received value is true and
        // FAILURE_CLASS when it is false.
        HashMap css = new HashMap(Map.of("TYPE", "CSS", "COLNAME", "Received", "SUCCESS_CLASS", "ok", "FAILURE_CLASS", "ko"));
        DefaultTransformerContext c = ctx("POListView", new MockHttpServletRequest(), "Received", null, css);
        assertEquals("ok", cell(new POColumnTransformer(), c, "Received", true).get("CSSCLASS"));
        Map failed = cell(new POColumnTransformer(), c, "Received", false);
        assertEquals("ko", failed.get("CSSCLASS"));
        // The failure case also sets NOLINK to the text "true".
        assertEquals("true", failed.get("NOLINK"));
    }

    @Test
    void deletedServiceIsGrayAndServiceNameShowsOnlyWithoutCmdb() throws Exception {
        SDDefaultTransformer t = new AEEditDetailsTransformer();
        MockHttpServletRequest rq = new MockHttpServletRequest();
        // A row whose ServiceISDELETED is true gets the fontgray class on its NAME cell.
        assertEquals("fontgray", cell(t, ctx("ServiceListView", rq, "NAME", null, null), "NAME", "Fax", "ServiceISDELETED", true).get("CSSCLASS"));
        DefaultTransformerContext category = ctx("ServiceListView", rq, "ServiceNAME", "ViewServiceDetails", null);
        // sdp.cmdb true makes the ServiceNAME column unrenderable and false makes it renderable;
        // the finally block restores the previous value, or clears the property if it was unset,
        // so later tests see the JVM as it was.
        String old = System.setProperty("sdp.cmdb", "true");
        try {
            assertFalse(t.checkIfColumnRendererable(category));
            System.setProperty("sdp.cmdb", "false");
            assertTrue(t.checkIfColumnRendererable(category));
        } finally {
            if (old == null) {
                System.clearProperty("sdp.cmdb");
            } else {
                System.setProperty("sdp.cmdb", old);
            }
        }
    }
}
