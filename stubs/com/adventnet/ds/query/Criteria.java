// Stand-in for the persistence framework's criteria: one column compared with one value.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Objects;

public class Criteria {
    private final Column column;
    private final Object value;

    /**
     * Any comparator but EQUAL throws here, whereas the framework's Criteria also accepts others,
     * such as LIKE.
     */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != QueryConstants.EQUAL) {
            throw new UnsupportedOperationException("Only QueryConstants.EQUAL is supported: " + comparator);
        }
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    /** The in-memory form of the criteria, for rows already read. */
    public boolean matches(Row row) {
        return Objects.equals(row.get(column.getColumnName()), value);
    }
}
