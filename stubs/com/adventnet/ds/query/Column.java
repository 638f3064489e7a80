// Stand-in for the persistence framework's column reference: a plain holder of table and column name.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;

    private Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableAlias() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
