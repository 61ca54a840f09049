/*
 * Immutable snapshot of one table's column types, paired with the parsed table name. The
 * constructor copies the given map into a case-insensitive sorted map and wraps it as
 * unmodifiable. Later changes to the caller's map therefore do not show, and lookups ignore case.
 */
package de.solnotor.bpc.logservice.db;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The column metadata of one database table: the JDBC type ({@link java.sql.Types}) of each
 * column. Column names are matched ignoring case, since the JSON field names of the log data are
 * compared with the names the database reports.
 */
public class DatabaseTableData {

    private final TableNameExtractor tableNameExtractor;
    private final Map<String, Integer> columnTypes;

    public DatabaseTableData(TableNameExtractor tableNameExtractor, Map<String, Integer> columnTypes) {
        this.tableNameExtractor = tableNameExtractor;
        // Under this ordering "LOG_ID" and "log_id" are one key; if the source holds both
        // spellings, only one entry remains.
        Map<String, Integer> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        types.putAll(columnTypes);
        this.columnTypes = Collections.unmodifiableMap(types);
    }

    public TableNameExtractor getTableNameExtractor() {
        return tableNameExtractor;
    }

    /**
     * The JDBC type of the column, or null when the table has no such column.
     */
    public Integer getTableColumnType(String columnName) {
        // The null check comes first because the case-insensitive comparator throws on a null key.
        return columnName == null ? null : columnTypes.get(columnName);
    }

    public Map<String, Integer> getTableColumnTypes() {
        return columnTypes;
    }

    @Override
    public String toString() {
        return "DatabaseTableData{table=" + tableNameExtractor.getConfiguredTableName() + ", columnTypes=" + columnTypes + "}";
    }
}
