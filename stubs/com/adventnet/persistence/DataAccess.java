// Stand-in for the persistence framework's data access: runs select and update queries as
// parameterised SQL on the H2 database of the setting sdp.db.url, and hands out JDBC connections.
// The first connection runs schema.sql, unless the database holds its tables already.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

public final class DataAccess {
    private static boolean schemaLoaded;

    private DataAccess() {
    }

    /**
     * The framework hands out connections to the product's configured database; this stub opens a
     * new H2 connection from DriverManager on every call, and on the first call runs schema.sql
     * unless a TECHSPACENOTIFICATION table already exists.
     */
    public static synchronized Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty("sdp.db.url", "jdbc:h2:mem:sdp;DB_CLOSE_DELAY=-1"));
        if (!schemaLoaded) {
            try (ResultSet lastTable = conn.getMetaData().getTables(null, null, "TECHSPACENOTIFICATION", null);
                 Reader script = new InputStreamReader(DataAccess.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
                if (!lastTable.next()) {
                    RunScript.execute(conn, script);
                }
            } catch (java.io.IOException e) {
                throw new SQLException("Cannot read schema.sql", e);
            }
            schemaLoaded = true;
        }
        return conn;
    }

    public static DataObject get(SelectQuery query) throws SQLException {
        List<String> columns = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            columns.add(column.getColumnName());
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(columns.isEmpty() ? "*" : String.join(", ", columns))
                .append(" FROM ").append(query.getTableName());
        List<Object> params = new ArrayList<>();
        appendWhere(sql, query.getCriteria(), params);
        List<String> order = new ArrayList<>();
        for (SortColumn sort : query.getSortColumns()) {
            order.add(sort.getColumn().getColumnName() + (sort.isAscending() ? " ASC" : " DESC"));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        DataObject dataObject = new DataObject();
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(query.getTableName());
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), rs.getObject(i));
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    public static int update(UpdateQuery query) throws SQLException {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            sets.add(entry.getKey() + " = ?");
            params.add(entry.getValue());
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ").append(String.join(", ", sets));
        appendWhere(sql, query.getCriteria(), params);
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /**
     * Only the criteria's column and value are read: a null value becomes IS NULL and any other
     * value an equality test, whatever comparator the criteria was built with.
     */
    private static void appendWhere(StringBuilder sql, Criteria criteria, List<Object> params) {
        if (criteria == null) {
            return;
        }
        sql.append(" WHERE ").append(criteria.getColumn().getColumnName());
        if (criteria.getValue() == null) {
            sql.append(" IS NULL");
        } else {
            sql.append(" = ?");
            params.add(criteria.getValue());
        }
    }

    private static PreparedStatement prepare(Connection conn, CharSequence sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
