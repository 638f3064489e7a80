// Stand-in for the persistence framework's column reference: a plain holder of the column name
// (the query names the table).
package com.adventnet.ds.query;

public class Column {
    private final String columnName;

    private Column(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The table name is dropped here, whereas the framework's Column keeps it.
     */
    public static Column getColumn(String tableName, String columnName) {
        return new Column(columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
