// Stand-in for the persistence framework's row: column values of one table row, in column order.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class Row {
    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    /** The row this one was copied from, so that DataObject.updateRow can write the copy back. */
    Row source;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    /** 1-based, in column order. */
    public Object get(int index) {
        return values.get(index - 1);
    }

    /** The column name is matched ignoring case; an unknown column gives null. */
    public Object get(String columnName) {
        int index = indexOf(columnName);
        return index < 0 ? null : values.get(index);
    }

    public Boolean getBoolean(String columnName) {
        return (Boolean) get(columnName);
    }

    public void set(String columnName, Object value) {
        int index = indexOf(columnName);
        if (index < 0) {
            columns.add(columnName);
            values.add(value);
        } else {
            values.set(index, value);
        }
    }

    Row copy() {
        Row copy = new Row(tableName);
        copy.columns.addAll(columns);
        copy.values.addAll(values);
        copy.source = this;
        return copy;
    }

    void setValuesFrom(Row other) {
        columns.clear();
        values.clear();
        columns.addAll(other.columns);
        values.addAll(other.values);
    }

    private int indexOf(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return tableName + columns + values;
    }
}
