// Stand-in for the persistence framework's data object: the rows a query read, held in memory.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> tableRows = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                tableRows.add(row);
            }
        }
        return tableRows.iterator();
    }

    /** The names of the tables that have rows here, in the order first read. */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Row row : rows) {
            if (!names.contains(row.getTableName())) {
                names.add(row.getTableName());
            }
        }
        return names;
    }

    public Row getFirstRow(String tableName) {
        Iterator<Row> it = getRows(tableName);
        return it.hasNext() ? it.next() : null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    /** A copy of the first row that matches; updateRow writes a changed copy back. */
    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> it = getRows(tableName);
        while (it.hasNext()) {
            Row row = it.next();
            if (criteria.matches(row)) {
                return row.copy();
            }
        }
        return null;
    }

    /** Writes the row into this data object only; nothing goes to the database. */
    public void updateRow(Row row) {
        if (row.source == null || !rows.contains(row.source)) {
            throw new IllegalArgumentException("Row is not from this data object: " + row);
        }
        row.source.setValuesFrom(row);
    }
}
