/*
 * Exercises the list-view transformers outside the web framework. Each call to render builds a
 * config row and a DefaultTransformerContext per column and instantiates that column's transformer
 * reflectively. It hides the column if the transformer refuses it, otherwise renders the header
 * and reads the menu item. It then renders every kept column's cell for each data row. The four
 * views differ in transformer class, renderer properties, action names and request attributes.
 * Their row values include ampersands, quotes, apostrophes, empty strings and long text.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Plays the list-view framework for a contract, a purchase-order, a requester popup and a service
 * list: per column its transformer, whether it shows, its header and menu item; then two rows.
 */
public class ListViewExample {

    public static void main(String[] args) throws Exception {
        // Only ContractName has renderer properties. TRIM_LENGTH 20 trims the 32-character first
        // name and leaves the 12-character second one alone.
        render("ContractListView", "contract.action.ContractColumnTransformer", new MockHttpServletRequest(),
            new Object[][] {{"ContractName", "sdp.contract.listview.name", null, row("TRIM_LENGTH", 20)},
                {"Cost", "sdp.contract.listview.cost", null, null}, {"Status", "sdp.contract.listview.status", null, null}},
            row("ContractId", 7L, "ContractName", "Printer maintenance, third floor", "Cost", 1500.5, "Status", "Active"),
            row("ContractId", 8L, "ContractName", "Laptop lease", "Cost", 99.0, "Status", "Yet to be Active"));
        render("PurchaseOrderListView", "purchase.action.POColumnTransformer", new MockHttpServletRequest(),
            new Object[][] {{"POName", "PO Name", "ViewPODetails", null}, {"Total Price", "sdp.purchase.listview.totalprice", null, null},
                {"Received", "&nbsp;", null, row("TYPE", "CSS", "COLNAME", "ItemsReceived", "SUCCESS_CLASS", "received", "FAILURE_CLASS", "pending")}},
            row("PurchaseOrderID", 42L, "VendorID", 3L, "POName", "Toner & paper", "Total Price", 1234.5, "ItemsReceived", true),
            row("PurchaseOrderID", 43L, "VendorID", 4L, "POName", "Monitors", "Total Price", 880.0, "ItemsReceived", false));
        MockHttpServletRequest popup = new MockHttpServletRequest();
        popup.setAttribute("fromModule", "UserGroups");
        // Only this view gets a request carrying fromModule, for its transformer to read.
        render("RequesterListView", "setup.action.RequesterColumnTransformer", popup,
            new Object[][] {{"FullName", "Name", null, null}, {"Email", "E-Mail", null, null}},
            row("USER_ID", 901L, "FullName", "Dan O'Brien", "Email", "dan@localhost"),
            row("USER_ID", 902L, "FullName", "Ann \"Lee\"", "Email", ""));
        render("ServiceListView", "setup.task.AEEditDetailsTransformer", new MockHttpServletRequest(),
            new Object[][] {{"NAME", "Service", null, null}, {"ServiceNAME", "Category", "ViewServiceDetails", null}},
            row("ServiceID", 5L, "NAME", "Mail", "ServiceNAME", "Communication", "ServiceISDELETED", false),
            row("ServiceID", 6L, "NAME", "Fax", "ServiceNAME", "Communication", "ServiceISDELETED", true));
    }

    /**
     * Each columns entry holds property name, display name, action name and renderer properties,
     * in that order. The property name serves as both column name and property name of the config
     * row. The boolean argument is false only for a header of &nbsp;.
     */
    static void render(String view, String transformer, MockHttpServletRequest request, Object[][] columns, HashMap... rows) throws Exception {
        System.out.println("== " + view);
        ViewContext viewContext = new ViewContext(view, request);
        // Holds the kept columns in their declared order, each with its own transformer instance,
        // since a transformer holds the menu item read for its column.
        Map<DefaultTransformerContext, SDDefaultTransformer> shown = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            Object[] c = columns[i];
            Row config = DefaultTransformerContext.columnConfigRow(view, i, c[0], c[0], c[1], !"&nbsp;".equals(c[1]),
                "com.adventnet.servicedesk." + transformer, c[2]);
            DefaultTransformerContext ctx = new DefaultTransformerContext(viewContext, config, (HashMap) c[3]);
            SDDefaultTransformer t = (SDDefaultTransformer) Class.forName((String) config.get("TRANSFORMER")).getDeclaredConstructor().newInstance();
            if (!t.checkIfColumnRendererable(ctx)) {
                System.out.println("column " + c[0] + ": hidden");
                continue;
            }
            t.renderHeader(ctx);
            t.initLinkForActionName(ctx, config);
            System.out.println("header " + c[0] + ": " + ctx.getRenderedAttributes().get("VALUE"));
            shown.put(ctx, t);
        }
        for (HashMap values : rows) {
            for (Map.Entry<DefaultTransformerContext, SDDefaultTransformer> column : shown.entrySet()) {
                // One context per column is reused for every row, so its row values are replaced
                // before each cell. TreeMap sorts the attributes for stable output.
                column.getKey().setRowValues(values);
                column.getValue().renderCell(column.getKey());
                System.out.println("  cell " + column.getKey().getPropertyName() + ": " + new TreeMap<>(column.getKey().getRenderedAttributes()));
            }
        }
    }

    /**
     * Pairs alternate arguments as key and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static HashMap row(Object... keysAndValues) {
        HashMap row = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }
}
