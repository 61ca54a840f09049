/*
 * Writes log entries into relational tables and deletes them by ID. Each entry has a parent row
 * and optional child rows, and the tables and keys come from each module instance's configuration.
 * Each write or delete call takes a connection from the configured data source and turns off
 * auto-commit. It builds SQL with PreparedStatementBuilder, binds values through
 * filledPreparedStatement and setValue, and commits once at the end, so all rows of one call
 * succeed or fail together. Within a call, prepared statements are reused through a map keyed by
 * SQL text and closed in finally. Operations driven by a query, a filter or a read throw a
 * not-supported error.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.util.MapUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps only two final collaborators; each call opens its own connection and statement map, so
 * calls share no mutable state here beyond the table data cache.
 */
public class DatabaseLogService implements LogService {

  private static final Logger LOGGER = LogManager.getLogger(DatabaseLogService.class);

  /**
   * Resolves a DataSource by the configured name; an unknown name raises
   * DataSourceNotFoundException, which every write or delete method wraps in a
   * LogServiceException.
   */
  private final DatabaseManager databaseManager;

  /**
   * Shared across calls; supplies the column types of a table, looked up with the current
   * connection, and these types decide how setValue binds each value.
   */
  private final DatabaseTableDataCache databaseTableDataCache;

  /**
   * The constructor.
   * The given DatabaseTableDataCache will be used instead of creating a new DatabaseTableDataCache instance.
   *
   * @param databaseManager          The database manager.
   * @param databaseTableDataCache   A database table data cache.
   */
  public DatabaseLogService(DatabaseManager databaseManager, DatabaseTableDataCache databaseTableDataCache) {
    this.databaseManager = databaseManager;
    this.databaseTableDataCache = databaseTableDataCache;
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery,
                                          String parentFilter) throws LogServiceException {

    LOGGER.info("deleteData moduleInstance=..., timeZoneId={}, parentQuery={}, parentFilter={}",
        timeZoneId, parentQuery, parentFilter);

    // Thrown unconditionally after logging, so callers always get the NOT_SUPPORTED code for
    // query-based deletes.
    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Delete log data from database is not supported.");
  }

  /**
   * For each parent ID, deletes the matching child rows when child processing is configured, then
   * the parent row. Everything runs in one transaction that is committed after the last ID.
   * Returns null because the work is finished before the method returns.
   */
  @Override
  public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs)
      throws LogServiceException {

    LOGGER.info("deleteData moduleInstance={}, parentIDs={}", moduleInstance, parentIDs);

    Connection conn = null;
    // Every parent delete produces the same SQL text, so one statement is prepared once and
    // rebound for each ID instead of being prepared per ID.
    Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

    try {

      final LogServiceModuleInstance.RdmsConfig rdmsConfig = moduleInstance.getRdmsConfig();
      final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

      // Both the table config and the key config for the child must be present; if either is null,
      // only parent rows are deleted.
      final boolean childProcessingEnabled = rdmsConfig.child != null && keysConfig.child != null;

      final DataSource dataSource = databaseManager.getDataSource(rdmsConfig.rdmsDataSourceName);
      conn = dataSource.getConnection();
      // With auto-commit off, the deletes for all IDs either commit together at the end or are
      // rolled back together.
      conn.setAutoCommit(false);

      final List<String> parentKeys = keysConfig.parent.getIdColumnsAsList();
      // Parent deletes match on exactly one column. A composite parent key is refused before any
      // SQL runs, and finally still rolls back and closes the already opened connection.
      if (parentKeys.size() != 1) {
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
            "Delete data failed. The parent keys setting should use only 1 key column.");
      }

      List<String> childKeys = null;
      if (childProcessingEnabled) {
        List<String> configuredChildKeys = keysConfig.child.getIdColumnsAsList();
        // The child key list is read as [parent reference column, child ID column]. Only the first
        // is kept here so that all children of a parent match; e.g. keys PARENT_ID and CHILD_ID
        // delete every row whose PARENT_ID equals the parent ID.
        if (configuredChildKeys.size() != 2) {
          throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
              "Delete data failed. The child keys setting must be 2 columns.");
        }
        childKeys = new ArrayList<>();
        childKeys.add(configuredChildKeys.get(0)); // In this use case, there is only the first child key required.
      }

      // Since the database table data is needed anyway in the loop, lets reuse this variable.
      DatabaseTableData parentTableData = databaseTableDataCache
          .getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.parent.table, conn);

      // Stays null when child processing is off; it is only read inside the child branch.
      DatabaseTableData childTableData = null;
      if (childProcessingEnabled) {
        childTableData = databaseTableDataCache
            .getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.child.table, conn);
      }

      // An empty ID list runs no statements and commits an empty transaction.
      for (String parentId : parentIDs) {

        // -- Parent --
        Map<String, Object> parentKeysData = new HashMap<>();
        // The ID arrives as a String; setValue's default branch asks the driver to convert it to
        // the key column's type.
        parentKeysData.put(parentKeys.get(0), parentId);

        // A new builder per ID still yields identical SQL, so the cache lookup in
        // filledPreparedStatement returns the statement prepared for the first ID.
        PreparedStatementBuilder parentPreparedStatementBuilder = new PreparedStatementBuilder(conn);

        PreparedStatementData parentSqlBuilderResult = parentPreparedStatementBuilder.createDeleteStatement(
            rdmsConfig.parent.table, parentKeysData, parentKeys);

        String parentSql = parentSqlBuilderResult.getSqlStatement();
        LOGGER.debug(parentSql);

        // A null zone means no time zone conversion. The parent statement is bound here but
        // executed only after the child delete below, and the two use separate cache entries
        // because their SQL differs.
        PreparedStatement parentStatement = this.filledPreparedStatement(conn, null, parentTableData,
            preparedStatementsCache, parentSqlBuilderResult.getOrderedColumnData(), parentSql);

        // Child rows referring to this parent are removed before the parent row, so they are gone
        // by the time the parent delete runs.
        if (childProcessingEnabled) {

          // -- Child --
          Map<String, Object> childKeysData = new HashMap<>();
          childKeysData.put(childKeys.get(0), parentId); // This is the parent key value.

          PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder(conn);

          PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder.createDeleteStatement(
              rdmsConfig.child.table, childKeysData, childKeys);

          String childSql = childSqlBuilderResult.getSqlStatement();
          LOGGER.debug(childSql);

          PreparedStatement childStatement = this.filledPreparedStatement(conn, null, childTableData,
              preparedStatementsCache, childSqlBuilderResult.getOrderedColumnData(), childSql);

          // Execute delete of the child
          int deletedChildRows = childStatement.executeUpdate();

          LOGGER.debug("deleted child rows: {}", deletedChildRows);
        }

        // Execute delete of the parent, after its children
        int deletedParentRows = parentStatement.executeUpdate();

        // Zero deleted rows is not an error; an ID with no matching row passes silently.
        LOGGER.debug("deleted parent rows: {}", deletedParentRows);
      }

      LOGGER.info("Transaction is being committed");
      // Reached only when every ID's statements succeeded; an exception before this leaves nothing
      // committed.
      conn.commit();

    } catch (final DataSourceNotFoundException ex) {
      // The data source message is put into the ${error} placeholder, and the original exception
      // is kept as the cause.
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
          "Delete data failed. ${error}.", MapUtil.mapOf("error", ex.getMessage()), ex);
    } catch (final SQLException ex) {
      // Other exceptions fall through to finally, which rolls back what was not committed.
      LOGGER.error("Could not delete from the database.", ex);
      // conn is still null if the failure happened before getConnection returned, so there is
      // nothing to roll back.
      if (conn != null) {
        try {
          LOGGER.info("Transaction is being rolled back");
          conn.rollback();
        } catch (SQLException e) {
          LOGGER.error("Could not rollback the database deletes", e);
        }
      }
      // Rethrown after the rollback attempt, so a failed rollback is only logged and the original
      // database error is what the caller sees.
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
          "Delete data failed due to database error: ${dbError}.",
          MapUtil.mapOf("dbError", ex.getMessage()), ex);
    } finally {
      // Each cached statement is closed on its own; a failure closing one is logged and the others
      // are still closed.
      for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
        try {
          preparedStatement.close();
        } catch (final Exception ex) {
          LOGGER.error("Closing prepared statement failed.", ex);
        }
      }
      if (conn != null) {
        try {
          // Anything not committed is discarded, then auto-commit is restored before close, so a
          // pooled connection goes back in its default mode.
          conn.rollback();
          conn.setAutoCommit(true);
          conn.close();
        } catch (final SQLException ex) {
          LOGGER.error("Closing database connection failed.", ex);
        }
      }
    }

    // Reached only after a successful commit; every failure path throws instead.
    return null;
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId,
                                               String timeZoneId, String childQuery, String childFilter)
      throws LogServiceException {

    LOGGER.info("deleteChildData moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}",
        parentId, timeZoneId, childQuery, childFilter);

    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Delete child log data from database is not supported.");
  }

  /**
   * Deletes child rows that match both the given parent ID and each listed child ID, all in one
   * transaction committed after the last child ID.
   */
  @Override
  public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId,
                                               List<String> childIDs)
      throws LogServiceException {

    LOGGER.info("deleteChildData moduleInstance={}, parentId={}, childIDs={}",
        moduleInstance, parentId, childIDs);

    Connection conn = null;
    Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

    try {

      final LogServiceModuleInstance.RdmsConfig rdmsConfig = moduleInstance.getRdmsConfig();
      final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

      final boolean childProcessingEnabled = rdmsConfig.child != null && keysConfig.child != null;

      // Without child configuration the method returns before opening a connection, so the call
      // silently deletes nothing.
      if (!childProcessingEnabled) {
        return null;
      }

      final DataSource dataSource = databaseManager.getDataSource(rdmsConfig.rdmsDataSourceName);
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      List<String> childKeys = keysConfig.child.getIdColumnsAsList();
      // Both key columns are used here: the first receives the parent ID and the second receives
      // each child ID, so only that one child of that parent matches.
      if (childKeys.size() != 2) {
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
            "Delete data failed. The child keys setting must be 2 columns.");
      }

      // Since the database table data is needed anyway in the loop, lets reuse this variable.
      DatabaseTableData childTableData = databaseTableDataCache
          .getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.child.table, conn);

      // Every child ID produces the same SQL, so one cached statement is rebound and executed per
      // ID.
      for (String childId : childIDs) {

        // -- Child --
        Map<String, Object> childKeysData = new HashMap<>();
        childKeysData.put(childKeys.get(0), parentId); // This is the parent key value.
        childKeysData.put(childKeys.get(1), childId);

        PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder(conn);

        PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder.createDeleteStatement(
            rdmsConfig.child.table, childKeysData, childKeys);

        String childSql = childSqlBuilderResult.getSqlStatement();
        LOGGER.debug(childSql);

        PreparedStatement childStatement = this.filledPreparedStatement(conn, null, childTableData,
            preparedStatementsCache, childSqlBuilderResult.getOrderedColumnData(), childSql);

        // Execute delete of the child
        int deletedChildRows = childStatement.executeUpdate();

        LOGGER.debug("deleted child rows: {}", deletedChildRows);
      }

      LOGGER.info("Transaction is being committed");
      // Commits only after every child ID was deleted without a database error.
      conn.commit();

    } catch (final DataSourceNotFoundException ex) {
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
          "Delete data failed. ${error}.", MapUtil.mapOf("error", ex.getMessage()), ex);
    } catch (final SQLException ex) {
      LOGGER.error("Could not delete from the database.", ex);
      if (conn != null) {
        try {
          LOGGER.info("Transaction is being rolled back");
          conn.rollback();
        } catch (SQLException e) {
          LOGGER.error("Could not rollback the database deletes", e);
        }
      }
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
          "Delete data failed due to database error: ${dbError}.",
          MapUtil.mapOf("dbError", ex.getMessage()), ex);
    } finally {
      for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
        try {
          preparedStatement.close();
        } catch (final Exception ex) {
          LOGGER.error("Closing prepared statement failed.", ex);
        }
      }
      if (conn != null) {
        try {
          // Anything not committed is discarded before auto-commit is restored.
          conn.rollback();
          // Auto-commit is restored only after the rollback, so the discard applies to the
          // transaction begun by this call.
          conn.setAutoCommit(true);
          conn.close();
        } catch (final SQLException ex) {
          LOGGER.error("Closing database connection failed.", ex);
        }
      }
    }

    return null;
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String timeZoneId,
                                               String childQuery, String childFilter) throws LogServiceException {

    LOGGER.info("deleteChildData moduleInstance=..., timeZoneId={}, childQuery={}, childFilter={}",
        timeZoneId, childQuery, childFilter);

    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Delete child log data from database is not supported.");
  }

  @Override
  public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime,
                                       LogData logData)
      throws LogServiceException {
    // Passes null as the external reference data to the full overload.
    return logData(moduleInstance, currentDateTime, logData, null);
  }

  /**
   * Writes each entry's parent and its children by update-then-insert, all in one transaction
   * committed after the last entry. Skip fields are removed and timestamp placeholders filled
   * before any SQL is built.
   */
  @Override
  public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime,
                                       LogData logData, ExternalReferenceData externalReferenceData)
      throws LogServiceException {

    LOGGER.info("logData moduleInstance={}, currentDateTime={}, logData=..., externalReferenceData=...",
        moduleInstance, currentDateTime);

    Connection conn = null;
    Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

    try {

      final LogServiceModuleInstance.RdmsConfig rdmsConfig = moduleInstance.getRdmsConfig();
      final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
      final LogServiceModuleInstance.FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();

      // Children carried by an entry are ignored unless both child configurations are present.
      final boolean childProcessingEnabled = rdmsConfig.child != null && keysConfig.child != null;

      final DataSource dataSource = databaseManager.getDataSource(rdmsConfig.rdmsDataSourceName);
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      // The database zone is used both for filling the timestamp placeholders and for converting
      // timestamp strings in setValue.
      ZoneId databaseZoneId = rdmsConfig.getRdmsTimeZoneAsZoneId();

      // Since the database table data is needed anyway in the loop, lets reuse this variable.
      DatabaseTableData parentTableData = databaseTableDataCache
          .getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.parent.table, conn);

      DatabaseTableData childTableData = null;
      if (childProcessingEnabled) {
        childTableData = databaseTableDataCache
            .getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.child.table, conn);
      }

      // The skip and timestamp field sets are read once, before the loop, and used for every
      // entry.
      final Set<String> parentFieldsToSkip = fieldsConfig.getDbParentFieldsToSkip();
      final Set<String> childFieldsToSkip = fieldsConfig.getDbChildFieldsToSkip();
      final Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
      final Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();

      for (LogData.Entry logDataEntry : logData) {

        // An entry without a parent still has its children processed below.
        if (logDataEntry.hasParent()) {

          // The configured skip fields are dropped first, so they appear neither in the SQL nor in
          // the column type lookup that could raise COLUMN_MISSING.
          Map<String, Object> parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(
              logDataEntry.parent(), parentFieldsToSkip);
          // Every placeholder field in this call receives the same currentDateTime, expressed in
          // the database zone, so all rows of one call share one time.
          parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(
              parentData, parentTimestampFieldsInLowerCase, currentDateTime, databaseZoneId);

          updateOrInsert(conn, databaseZoneId, parentTableData, preparedStatementsCache, rdmsConfig.parent.table,
              parentData, keysConfig.parent.getIdColumnsAsList());
        }

        if (childProcessingEnabled && logDataEntry.hasChilds()) {
          // Reassigning childData changes only the loop variable, not the entry's child list.
          for (Map<String, Object> childData : logDataEntry.childs()) {

            childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(
                childData, childFieldsToSkip);
            childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(
                childData, childTimestampFieldsInLowerCase, currentDateTime, databaseZoneId);

            // The full child key list, both columns, forms the update's match condition, so a
            // child is identified by its parent reference and its own ID together.
            updateOrInsert(conn, databaseZoneId, childTableData, preparedStatementsCache, rdmsConfig.child.table,
                childData, keysConfig.child.getIdColumnsAsList());
          }
        }
      }

      LOGGER.info("Transaction is being committed");
      conn.commit();

    } catch (final DataSourceNotFoundException ex) {
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED,
          "Logging data failed. ${error}.", MapUtil.mapOf("error", ex.getMessage()), ex);
    } catch (final SQLException ex) {
      LOGGER.error("Could not log to the database.", ex);
      if (conn != null) {
        try {
          LOGGER.info("Transaction is being rolled back");
          conn.rollback();
        } catch (SQLException e) {
          LOGGER.error("Could not rollback the database inserts/updates", e);
        }
      }
      throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED,
          "Logging data failed due to database error: ${dbError}.",
          MapUtil.mapOf("dbError", ex.getMessage()), ex);
    } finally {
      for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
        try {
          preparedStatement.close();
        } catch (final Exception ex) {
          LOGGER.error("Closing prepared statement failed.", ex);
        }
      }
      if (conn != null) {
        try {
          // Anything not committed is discarded before auto-commit is restored.
          conn.rollback();
          conn.setAutoCommit(true);
          conn.close();
        } catch (final SQLException ex) {
          LOGGER.error("Closing database connection failed.", ex);
        }
      }
    }

    return null;
  }

  /**
   * Updates or inserts a row into the table of the database.
   *
   * @param conn The database connection.
   * @param databaseZoneId The database timezone id.
   * @param databaseTableData The database table data.
   * @param preparedStatementsCache The prepared statement cache to reuse the same statement for the same fields.
   * @param tableName The table name.
   * @param columnData The column data.
   * @param keys The names of the keys.
   * @throws SQLException Error during database statement.
   */
  private void updateOrInsert(Connection conn, ZoneId databaseZoneId, DatabaseTableData databaseTableData,
                              Map<String, PreparedStatement> preparedStatementsCache, String tableName, Map<String, Object> columnData, List<String> keys)
      throws SQLException, LogServiceException {

    // Tries an update matched on the key columns first. The same builder then creates the insert,
    // whose different SQL gets its own cache entry.
    LOGGER.debug("updateOrInsert");

    PreparedStatementBuilder preparedStatementBuilder = new PreparedStatementBuilder(conn);

    PreparedStatementData updateSqlBuilderResult = preparedStatementBuilder.createUpdateStatement(
        tableName, columnData, keys);

    String updateSql = updateSqlBuilderResult.getSqlStatement();
    LOGGER.debug(updateSql);

    PreparedStatement parentUpdateStatement = this.filledPreparedStatement(conn, databaseZoneId,
        databaseTableData, preparedStatementsCache, updateSqlBuilderResult.getOrderedColumnData(), updateSql);

    // A row whose key matches already is overwritten with the given values; a different set of
    // fields yields different SQL and therefore a newly prepared statement.
    int updatedRows = parentUpdateStatement.executeUpdate();

    LOGGER.debug("updateOrInsert updatedRows: {}", updatedRows);

    // Only zero matched rows lead to an insert; e.g. key ID 5 with no existing row updates 0 rows,
    // so the insert runs with every column in columnData.
    if (updatedRows == 0) {

      PreparedStatementData insertSqlBuilderResult = preparedStatementBuilder.createInsertStatement(
          tableName, columnData);

      String insertSql = insertSqlBuilderResult.getSqlStatement();
      LOGGER.debug(insertSql);

      PreparedStatement parentInsertStatement = this.filledPreparedStatement(conn, databaseZoneId,
          databaseTableData, preparedStatementsCache, insertSqlBuilderResult.getOrderedColumnData(), insertSql);

      int insertedRows = parentInsertStatement.executeUpdate();

      LOGGER.debug("updateOrInsert insertedRows: {}", insertedRows);
    }
  }

  /**
   * Returns the statement for this SQL, taken from the cache or prepared and stored there.
   * Parameters are bound from 1 upward in columnData's insertion order, which must match the
   * placeholder order the builder produced. A reused statement has its earlier values overwritten
   * on each call.
   */
  private PreparedStatement filledPreparedStatement(Connection conn, ZoneId databaseZoneId,
                                                    DatabaseTableData databaseTableData,
                                                    Map<String, PreparedStatement> preparedStatementsCache,
                                                    LinkedHashMap<String, Object> columnData, String sql)
      throws SQLException, DateTimeParseException, LogServiceException {

    LOGGER.debug("filledPreparedStatement");

    PreparedStatement preparedStatement = preparedStatementsCache.get(sql);
    if (preparedStatement == null) {
      preparedStatement = conn.prepareStatement(sql);
      preparedStatementsCache.put(sql, preparedStatement);
    }

    // JDBC parameter indices start at 1, not 0.
    int columnIdx = 1;
    for (Map.Entry<String, Object> entry : columnData.entrySet()) {

      String columnName = entry.getKey();
      Object columnValue = entry.getValue();

      int columnType;
      // A missing column is detected by catching the NullPointerException from getTableColumnType.
      // It is turned into a COLUMN_MISSING error that names the table and the column. That
      // exception is not a SQLException, so it does not reach the callers' SQLException branch.
      try {
        columnType = databaseTableData.getTableColumnType(columnName);
      } catch (NullPointerException ex) {
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_COLUMN_MISSING,
            "The column '${column}' does not exist in the database table '${table}'.",
            MapUtil.mapOf(
                "table", databaseTableData.getTableNameExtractor().getTableName(),
                "column", columnName
            ));
      }

      // Each value is bound according to the column type read from the table metadata, not
      // according to the value's Java type.
      setValue(preparedStatement, columnIdx, columnName, columnType, columnValue, databaseZoneId);

      columnIdx++;
    }

    return preparedStatement;
  }

  /**
   * Binds one parameter, choosing the method by column type: timestamp strings are converted, BLOB
   * values are decoded, and other strings are converted by the driver.
   */
  private void setValue(PreparedStatement preparedStatement, int columnIdx, String columnName, int columnType,
                        Object columnValue, ZoneId databaseZoneId) throws SQLException, DateTimeParseException {

    LOGGER.debug("setValue preparedStatement=..., columnIdx={}, columnName={}, columnType={}, columnValue=..., " +
        "databaseZoneId={}", columnIdx, columnName, columnType, databaseZoneId);

    switch (columnType) {
      // Vendor-specific timestamp types and the standard TIMESTAMP
      case -155, -102, -101, -100, Types.TIMESTAMP -> {
        // The string must carry an offset or zone, otherwise ZonedDateTime.parse throws
        // DateTimeParseException. That exception is not a SQLException and reaches callers
        // unwrapped, while finally still rolls back. E.g. a value at +02:00 with a UTC database
        // zone is shifted back two hours, then bound as a zoneless local Timestamp.
        if (columnValue instanceof String columnValueAsString) {
          ZonedDateTime parsedDateTime = ZonedDateTime.parse(columnValueAsString);
          ZonedDateTime databaseDateTime = databaseZoneId == null ? parsedDateTime :
              parsedDateTime.withZoneSameInstant(databaseZoneId);
          Timestamp timestamp = Timestamp.valueOf(databaseDateTime.toLocalDateTime());
          preparedStatement.setTimestamp(columnIdx, timestamp);
        } else {
          // Non-string values, including null, go to the driver unchanged.
          preparedStatement.setObject(columnIdx, columnValue);
        }
      }
      // For BLOB columns only strings whose length is a multiple of 4 are decoded and bound. A
      // null value is bound as NULL; any other value is refused, so no parameter stays unset.
      case Types.BLOB -> {
        // Only Base64 encoded strings are written to BLOB columns
        if (columnValue == null) {
          preparedStatement.setNull(columnIdx, Types.BLOB);
        } else if (columnValue instanceof String columnValueAsString && columnValueAsString.length() % 4 == 0) {
          byte[] bytes = Base64.getDecoder().decode(columnValueAsString);
          preparedStatement.setBlob(columnIdx, new ByteArrayInputStream(bytes));
        } else {
          // Raised as a SQLException so that callers roll back and report it as a database error
          // with this message.
          throw new SQLException("The value of the BLOB column '" + columnName + "' is not a Base64 string.");
        }
      }
      // A string (e.g. an ID from the URL path) is converted by the driver into the column's type:
      // PostgreSQL does not compare a bigint column with a varchar parameter.
      default -> {
        if (columnValue instanceof String) {
          // Passing the target SQL type lets the driver convert the string, e.g. "42" for a BIGINT
          // column is bound as a number.
          preparedStatement.setObject(columnIdx, columnValue, columnType);
        } else {
          // Non-string values are bound without a target type, so the driver maps them from their
          // Java type.
          preparedStatement.setObject(columnIdx, columnValue);
        }
      }
    }
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public LogDataEntries getLogDataEntries(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance,
                                          String timeZoneId, Integer start, Integer limit, String parentQuery,
                                          String parentFilter, String parentSort, String childSort, boolean addChilds)
      throws LogServiceException {

    LOGGER.info("getLogDataEntries logServiceModule=..., moduleInstance=..., timeZoneId={}, start={}, limit={}, " +
            "parentQuery={}, parentFilter={}, parentSort={}, childSort={}, addChilds={}", timeZoneId, start, limit,
        parentQuery, parentFilter, parentSort, childSort, addChilds);

    // Paged and filtered reads are not supported here; the call always fails with NOT_SUPPORTED
    // after logging its arguments.
    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Getting log data entries from database is not supported.");
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId)
      throws LogServiceException {

    LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}", parentId);

    // Reading a single parent by ID is likewise refused with NOT_SUPPORTED.
    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Getting log data entries from database is not supported.");
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId,
                                          String childQuery, String childFilter) throws LogServiceException {

    LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}",
        parentId, timeZoneId, childQuery, childFilter);

    // Filtered child reads are refused in the same way.
    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Getting log data entries from database is not supported.");
  }

  /**
   * Not supported by the database log service; always throws.
   */
  @Override
  public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String childId)
      throws LogServiceException {

    LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, childId={}", parentId, childId);

    // A single child lookup is refused too, so this service supports no read operation at all.
    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
        "Getting log data entries from database is not supported.");
  }
}
