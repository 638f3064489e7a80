// Stand-in for the persistence framework's select query: a plain holder that DataAccess turns into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return table.getTableName();
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
