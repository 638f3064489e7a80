// Stand-in for the persistence framework's select query.
package com.adventnet.ds.query;

import java.util.List;

/**
 * Only select columns, sort columns and one criteria are kept here; the framework's select query
 * also takes joins and other clauses.
 */
public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);

    String getTableName();

    List<Column> getSelectColumns();

    List<SortColumn> getSortColumns();

    Criteria getCriteria();
}
