/*
 * Computes the exclusive lower limit from which a replication run reads on. It asks the database
 * for the smallest last-update value after a start time and steps one millisecond back. The SQL
 * text comes from DbQueryBuilder, which fills in table and column and puts a configured common
 * table expression in front; only the start time is bound as a parameter. When a calendar is
 * given, it is used both to bind and to read, so the comparison and the result are in the column's
 * zone. On failure an open transaction is rolled back before the exception is rethrown.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds where a replication can continue: the timestamp just before the oldest last-update value
 * after a given time. The callers use the result as exclusive lower limit ("&gt; ?"), so it lies
 * one millisecond before that record.
 */
public final class DbLowerLimitTimestampEvaluator {

    private static final Logger LOGGER = LogManager.getLogger(DbLowerLimitTimestampEvaluator.class);

    /**
     * $TABLE and $LASTUPDATE_COLUMN are text placeholders that DbQueryBuilder replaces; the single
     * ? is the bound start time.
     */
    private static final String QUERY = "SELECT MIN($LASTUPDATE_COLUMN) FROM $TABLE WHERE $LASTUPDATE_COLUMN > ?";

    private DbLowerLimitTimestampEvaluator() {
    }

    /**
     * @param queryTimeoutInSeconds the query timeout; negative for the driver's default
     * @param commonTableExpressionQuery the query the table name stands for; null or empty for a real table
     * @param lastUpdateColumnTimeZoneCalendar the calendar the column values are bound and read in; null for the JVM zone
     * @param startFromTimestamp only records after this time count
     * @return one millisecond before the oldest last-update value after startFromTimestamp, or null
     *         when there is no such record
     */
    public static Timestamp getLowerLimitTimestamp(Connection connection, int queryTimeoutInSeconds, String commonTableExpressionQuery,
                                                   String table, String lastUpdateColumn, Calendar lastUpdateColumnTimeZoneCalendar,
                                                   Timestamp startFromTimestamp) throws SQLException {
        // Table and column become part of the SQL text, not parameters. When a common table
        // expression is given, $TABLE names it under the same name as the table.
        String query = new DbQueryBuilder(connection)
                .withCommonTableExpressionQuery(table, commonTableExpressionQuery)
                .withQuery(QUERY)
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$LASTUPDATE_COLUMN", lastUpdateColumn))
                .build();
        LOGGER.debug("getLowerLimitTimestamp query={}, startFrom={}", query, startFromTimestamp);

        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            if (lastUpdateColumnTimeZoneCalendar != null) {
                // The calendar sets the zone in which the start time is compared, matching how the
                // column's value is read below.
                preparedStatement.setTimestamp(1, startFromTimestamp, lastUpdateColumnTimeZoneCalendar);
            } else {
                preparedStatement.setTimestamp(1, startFromTimestamp);
            }
            // Zero is passed on, which JDBC treats as no limit; only negative values keep the
            // driver's default.
            if (queryTimeoutInSeconds >= 0) {
                preparedStatement.setQueryTimeout(queryTimeoutInSeconds);
            }

            try (ResultSet rs = preparedStatement.executeQuery()) {
                // An aggregate without GROUP BY yields one row even when nothing matches, so the
                // null check below is the usual path when no newer record exists.
                if (!rs.next()) {
                    return null;
                }
                // E.g. an oldest value of 10:15:30.123456 has getTime() ending in .123, so the
                // result is 10:15:30.122, and "> result" still includes that record.
                Timestamp oldest = lastUpdateColumnTimeZoneCalendar != null
                        ? rs.getTimestamp(1, lastUpdateColumnTimeZoneCalendar)
                        : rs.getTimestamp(1);
                // MIN over no matching rows is SQL NULL, which getTimestamp returns as null:
                // nothing is newer than startFromTimestamp.
                if (oldest == null) {
                    return null;
                }
                // getTime() drops the sub-millisecond part, so the result is before the record
                // whatever precision the column has.
                return new Timestamp(oldest.getTime() - 1);
            }
        } catch (SQLException ex) {
            // A failed statement aborts the open transaction on some databases (e.g. PostgreSQL);
            // rolling it back keeps the connection usable for the caller's next query.
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }
            throw ex;
        }
    }

}
