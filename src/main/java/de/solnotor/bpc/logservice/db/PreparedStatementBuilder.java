/*
 * Turns a map of column values into parameterized UPDATE, INSERT and DELETE statements for the
 * database log service. Every method first copies the data into a case-insensitive sorted map;
 * keysData checks and extracts the configured key columns, and whereClause turns them into the
 * condition. The returned PreparedStatementData pairs the SQL with the values in the order of
 * their "?", and they must be bound by position in that order. The connection is only stored and
 * handed out; no method here uses it.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the UPDATE, INSERT and DELETE statements of the database log service for one
 * connection. Table and column names are written into the SQL; every value is a "?" parameter,
 * listed in placeholder order in the returned {@link PreparedStatementData}. Columns are written
 * in the order of their names, so the same columns always give the same SQL text.
 */
public class PreparedStatementBuilder {

    private final Connection connection;

    public PreparedStatementBuilder(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * {@code UPDATE table SET c1=?, c2=? WHERE k1=? AND k2=?}: the non-key columns are set, the
     * key columns select the row. When every column is a key, the keys are set to themselves, so
     * the statement still tells whether the row exists.
     */
    public PreparedStatementData createUpdateStatement(String tableName, Map<String, Object> columnData, List<String> keyColumns) throws LogServiceException {
        // Sorting keeps the SET list stable: data {b=2, a=1, id=7} with key id gives SET a=?, b=?
        // WHERE id=?.
        TreeMap<String, Object> sortedColumnData = sorted(columnData);
        LinkedHashMap<String, Object> keysData = keysData(tableName, sortedColumnData, keyColumns);

        // Non-key values go in first and key values last, so the map matches the SET placeholders
        // followed by the WHERE placeholders; the example above binds 1, 2, 7.
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();
        List<String> assignments = new ArrayList<>();
        for (Map.Entry<String, Object> entry : sortedColumnData.entrySet()) {
            if (!keysData.containsKey(entry.getKey())) {
                assignments.add(entry.getKey() + "=?");
                orderedColumnData.put(entry.getKey(), entry.getValue());
            }
        }
        // When every column is a key: data {id=7} with key id gives UPDATE t SET id=id WHERE id=?
        // and binds only 7, since these assignments add no placeholder.
        if (assignments.isEmpty()) {
            for (String keyColumn : keysData.keySet()) {
                assignments.add(keyColumn + "=" + keyColumn);
            }
        }
        orderedColumnData.putAll(keysData);

        String sql = "UPDATE " + tableName + " SET " + String.join(", ", assignments) + whereClause(keysData);
        return new PreparedStatementData(sql, orderedColumnData);
    }

    /**
     * {@code INSERT INTO table (c1, c2) VALUES (?, ?)} with all given columns.
     */
    public PreparedStatementData createInsertStatement(String tableName, Map<String, Object> columnData) {
        // The column list and the values share this one sorted order; null or empty data gives
        // empty parentheses.
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>(sorted(columnData));
        List<String> placeholders = new ArrayList<>();
        // One "?" per column: {b=2, a=1} gives (a, b) VALUES (?, ?), binding 1 and 2.
        for (int i = 0; i < orderedColumnData.size(); i++) {
            placeholders.add("?");
        }
        String sql = "INSERT INTO " + tableName + " (" + String.join(", ", orderedColumnData.keySet()) + ") VALUES ("
                + String.join(", ", placeholders) + ")";
        return new PreparedStatementData(sql, orderedColumnData);
    }

    /**
     * {@code DELETE FROM table WHERE k1=? AND k2=?}, the values taken from keysData.
     */
    public PreparedStatementData createDeleteStatement(String tableName, Map<String, Object> keysData, List<String> keyColumns) throws LogServiceException {
        // Only the configured key columns are taken from keysData; other entries are ignored, and
        // the WHERE order follows keyColumns.
        LinkedHashMap<String, Object> orderedColumnData = keysData(tableName, sorted(keysData), keyColumns);
        String sql = "DELETE FROM " + tableName + whereClause(orderedColumnData);
        return new PreparedStatementData(sql, orderedColumnData);
    }

    private static TreeMap<String, Object> sorted(Map<String, Object> columnData) {
        TreeMap<String, Object> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (columnData != null) {
            result.putAll(columnData);
        }
        return result;
    }

    /**
     * The key columns in the configured order with their values, named as in the data. Keys are
     * matched ignoring case; a key without a value in the data is an input error.
     */
    private static LinkedHashMap<String, Object> keysData(String tableName, TreeMap<String, Object> sortedColumnData, List<String> keyColumns) throws LogServiceException {
        // Without key columns whereClause would have no condition, so the input is refused before
        // any SQL is built.
        if (keyColumns == null || keyColumns.isEmpty()) {
            throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT,
                    "No key columns are configured for the database table '${table}'.", MapUtil.mapOf("table", tableName));
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (String keyColumn : keyColumns) {
            // ceilingEntry gives the smallest name not below keyColumn under case-insensitive
            // order, along with the data's own spelling; key "ID" against {id=7, name=x} finds
            // "id".
            Map.Entry<String, Object> entry = sortedColumnData.ceilingEntry(keyColumn);
            // A key with a null value is rejected like a missing one, because "k=?" bound to null
            // matches no row in SQL.
            if (entry == null || !entry.getKey().equalsIgnoreCase(keyColumn) || entry.getValue() == null) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT,
                        "The key column '${column}' of the database table '${table}' has no value in the given data.",
                        MapUtil.mapOf("table", tableName, "column", keyColumn));
            }
            // The data's spelling of the column goes into the SQL, not the configured spelling.
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static String whereClause(Map<String, Object> keysData) {
        List<String> conditions = new ArrayList<>();
        for (String keyColumn : keysData.keySet()) {
            conditions.add(keyColumn + "=?");
        }
        // keysData is never empty here, because keysData() throws when there are no keys, so the
        // clause always has at least one condition.
        return " WHERE " + String.join(" AND ", conditions);
    }
}
