// Stand-in for the list-view framework's menu-item reader: a menu item's WebMenuItem row and its
// ACParams rows, read from the database.
package com.adventnet.client.action.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class MenuVariablesGenerator {

    /** The menu item's row and its parameters in PARAMINDEX order; null when there is no such item. */
    public static DataObject getCompleteMenuItemData(String menuItemName) throws Exception {
        DataObject item = DataAccess.get(query("WebMenuItem", menuItemName));
        if (item.getFirstRow("WebMenuItem") == null) {
            return null;
        }
        SelectQuery params = query("ACParams", menuItemName);
        params.addSortColumn(new SortColumn(Column.getColumn("ACParams", "PARAMINDEX"), true));
        for (Iterator<Row> it = DataAccess.get(params).getRows("ACParams"); it.hasNext();) {
            item.addRow(it.next());
        }
        return item;
    }

    private static SelectQuery query(String table, String menuItemName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.setCriteria(new Criteria(Column.getColumn(table, "MENUITEMNAME"), menuItemName, QueryConstants.EQUAL));
        return query;
    }
}
