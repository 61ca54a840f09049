/*
 * Parses and checks a configured "[schema.]table" name once, in the constructor, and throws
 * LOG_SERVICE_DB_WRONG_TABLE_NAME for any other form. It keeps both parts without their quotes,
 * plus a flag per part that tells whether it was quoted. DatabaseTableDataCache reads the flags to
 * decide whether to change a part's case before the metadata lookup. The configured text is kept
 * unchanged for display.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;

/**
 * Splits a configured table name of the form {@code [schema.]table} into its schema and table
 * parts. A part in double quotes keeps its case; the other parts are compared in the case the
 * database stores unquoted identifiers in.
 */
public class TableNameExtractor {

    private final String configuredTableName;
    private final String schemaName;
    private final boolean schemaNameQuoted;
    private final String tableName;
    private final boolean tableNameQuoted;

    public TableNameExtractor(String configuredTableName) throws LogServiceException {
        this.configuredTableName = configuredTableName;
        // Rejects null, empty and blank names, e.g. a name of only spaces.
        if (StringUtil.isNullOrEmpty(configuredTableName) || configuredTableName.trim().isEmpty()) {
            throw wrongTableName(configuredTableName);
        }
        List<String> parts = StringUtil.explode(configuredTableName.trim(), ".");
        // More than one dot, e.g. "db.s.t", is rejected, as is any part that comes out empty.
        if (parts.size() > 2 || parts.stream().anyMatch(String::isEmpty)) {
            throw wrongTableName(configuredTableName);
        }
        // The last part is always the table; with a single part there is no schema, e.g. "LOG"
        // gives table LOG and schema null.
        String table = parts.get(parts.size() - 1);
        // The flag is read before unquoting, from the raw part.
        this.tableNameQuoted = isQuoted(table);
        this.tableName = unquote(table);
        if (parts.size() == 2) {
            this.schemaNameQuoted = isQuoted(parts.get(0));
            this.schemaName = unquote(parts.get(0));
        } else {
            this.schemaNameQuoted = false;
            this.schemaName = null;
        }
        // A part of just two double quotes passes the earlier checks but unquotes to empty, so it
        // is rejected here.
        if (this.tableName.isEmpty() || (this.schemaName != null && this.schemaName.isEmpty())) {
            throw wrongTableName(configuredTableName);
        }
    }

    private static LogServiceException wrongTableName(String configuredTableName) {
        return new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_WRONG_TABLE_NAME,
                "The database table name '${table}' is invalid. Expected [schema.]table.",
                MapUtil.mapOf("table", configuredTableName));
    }

    private static boolean isQuoted(String part) {
        // Needs at least two characters, so a lone double quote is not taken as quoted.
        return part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"");
    }

    private static String unquote(String part) {
        // Strips exactly one quote at each end and leaves inner quotes as they are.
        return isQuoted(part) ? part.substring(1, part.length() - 1) : part;
    }

    /**
     * The table name as configured, including the schema.
     */
    public String getConfiguredTableName() {
        return configuredTableName;
    }

    /**
     * The schema part, or null when the name has none.
     */
    public String getSchemaName() {
        return schemaName;
    }

    public boolean isSchemaNameQuoted() {
        return schemaNameQuoted;
    }

    /**
     * The table part without the schema and without quotes.
     */
    public String getTableName() {
        return tableName;
    }

    public boolean isTableNameQuoted() {
        return tableNameQuoted;
    }

    @Override
    public String toString() {
        return "TableNameExtractor{schemaName='" + schemaName + "', tableName='" + tableName + "'}";
    }
}
