package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the column metadata of the tables a log service instance writes to, one entry per data
 * source and table. The metadata is read once through the connection's DatabaseMetaData; the
 * cache is shared by concurrent log calls and cleared when the database settings change.
 */
public class DatabaseTableDataCache {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseTableDataCache.class);

    private final Map<String, DatabaseTableData> cache = new ConcurrentHashMap<>();

    public DatabaseTableDataCache() {
    }

    public void clear() {
        LOGGER.debug("clear");
        cache.clear();
    }

    /**
     * The metadata of the table, read with the given connection when it is not cached yet.
     *
     * @throws LogServiceException LOG_SERVICE_DB_WRONG_TABLE_NAME for a malformed name,
     *                             LOG_SERVICE_DB_TABLE_MISSING when the table has no columns or
     *                             does not exist, LOG_SERVICE_DB_GET_METADATA_FAILED when the
     *                             metadata cannot be read
     */
    public DatabaseTableData getDatabaseTableData(String dataSourceName, String tableName, Connection conn) throws LogServiceException {
        String key = dataSourceName + "\u0000" + tableName;
        DatabaseTableData databaseTableData = cache.get(key);
        if (databaseTableData == null) {
            databaseTableData = readDatabaseTableData(dataSourceName, tableName, conn);
            DatabaseTableData existing = cache.putIfAbsent(key, databaseTableData);
            if (existing != null) {
                databaseTableData = existing;
            }
        }
        return databaseTableData;
    }

    private DatabaseTableData readDatabaseTableData(String dataSourceName, String tableName, Connection conn) throws LogServiceException {
        LOGGER.info("readDatabaseTableData dataSourceName={}, tableName={}", dataSourceName, tableName);
        TableNameExtractor tableNameExtractor = new TableNameExtractor(tableName);
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            String schema = toStoredCase(metaData, tableNameExtractor.getSchemaName(), tableNameExtractor.isSchemaNameQuoted());
            String table = toStoredCase(metaData, tableNameExtractor.getTableName(), tableNameExtractor.isTableNameQuoted());

            Map<String, Integer> columnTypes = new HashMap<>();
            String escape = metaData.getSearchStringEscape();
            try (ResultSet columns = metaData.getColumns(null, asPattern(schema, escape), asPattern(table, escape), "%")) {
                while (columns.next()) {
                    columnTypes.put(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"));
                }
            }
            if (columnTypes.isEmpty()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_TABLE_MISSING,
                        "The database table '${table}' of the data source '${dataSource}' does not exist or has no columns.",
                        MapUtil.mapOf("table", tableName, "dataSource", dataSourceName));
            }
            LOGGER.debug("columns of {}: {}", tableName, columnTypes);
            return new DatabaseTableData(tableNameExtractor, columnTypes);
        } catch (SQLException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_GET_METADATA_FAILED,
                    "Could not read the metadata of the database table '${table}' of the data source '${dataSource}': ${dbError}",
                    MapUtil.mapOf("table", tableName, "dataSource", dataSourceName, "dbError", ex.getMessage()), ex);
        }
    }

    /**
     * getColumns takes LIKE patterns: "_" and "%" in a name are escaped so they match only
     * themselves.
     */
    private static String asPattern(String name, String escape) {
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Unquoted identifiers are looked up in the case the database stores them in (upper case for
     * Oracle, lower case for PostgreSQL).
     */
    private static String toStoredCase(DatabaseMetaData metaData, String identifier, boolean quoted) throws SQLException {
        if (identifier == null || quoted) {
            return identifier;
        }
        if (metaData.storesUpperCaseIdentifiers()) {
            return identifier.toUpperCase(Locale.ROOT);
        }
        if (metaData.storesLowerCaseIdentifiers()) {
            return identifier.toLowerCase(Locale.ROOT);
        }
        return identifier;
    }
}
