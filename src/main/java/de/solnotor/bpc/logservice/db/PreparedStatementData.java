/*
 * Immutable pairing of SQL text with the values for its placeholders. The map's iteration order is
 * the binding order: the nth entry belongs to the nth "?". The map is stored as given, not copied.
 */
package de.solnotor.bpc.logservice.db;

import java.util.LinkedHashMap;

/**
 * An SQL statement with "?" placeholders and the column values to bind, in placeholder order
 * (column name to value).
 */
public class PreparedStatementData {

    private final String sqlStatement;
    private final LinkedHashMap<String, Object> orderedColumnData;

    public PreparedStatementData(String sqlStatement, LinkedHashMap<String, Object> orderedColumnData) {
        this.sqlStatement = sqlStatement;
        this.orderedColumnData = orderedColumnData;
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public LinkedHashMap<String, Object> getOrderedColumnData() {
        return orderedColumnData;
    }

    @Override
    public String toString() {
        // Shows only the column names, not the bound values.
        return "PreparedStatementData{sqlStatement='" + sqlStatement + "', columns=" + orderedColumnData.keySet() + "}";
    }
}
