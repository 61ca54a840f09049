/*
 * The query builder test needs no database, the lower limit test creates and drops its own table,
 * and the record ID test only selects constants. Each database test opens its own connection
 * through connection(). lowerLimit fixes the arguments the tests don't vary, so only the table,
 * the optional common table expression and the start change between calls.
 */
package de.solnotor.bpc.core.replicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What a replication job sends to and takes from the database: the SQL DbQueryBuilder makes, the
 * lower limit DbLowerLimitTimestampEvaluator finds and the document ID OpenSearchRecordID makes of
 * a row, against PostgreSQL (127.0.0.1:5432, database, user and password bpc).
 */
class ReplicationSqlTest {

    /**
     * The placeholders, given as map keys, are swapped for identifiers, while the two ? are left
     * in place, as the expected strings show.
     */
    private static final String TEMPLATE = "SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC";

    @Test
    void queryBuilderPutsTheIdentifiersIntoTheTemplateAndTheCommonTableExpressionInFront() {
        Map<String, Object> placeHolders = new LinkedHashMap<>(Map.of("$TABLE", "orders", "$LASTUPDATE_COLUMN", "updated"));
        // A common table expression that is only a space is dropped, so the query starts at SELECT
        // with no WITH in front.
        assertEquals("SELECT * FROM orders WHERE updated > ? AND updated <= ? ORDER BY updated ASC",
                new DbQueryBuilder(null).withCommonTableExpressionQuery("orders", " ").withQuery(TEMPLATE).withPlaceHolders(placeHolders).build());
        // A non-blank expression is trimmed and wrapped as WITH orders AS (...) before the filled
        // template, so FROM orders then reads the expression rather than a table.
        assertEquals("WITH orders AS (SELECT * FROM raw WHERE kind = 'b') SELECT * FROM orders WHERE updated > ? AND updated <= ? ORDER BY updated ASC",
                new DbQueryBuilder(null).withCommonTableExpressionQuery("orders", " SELECT * FROM raw WHERE kind = 'b' ").withQuery(TEMPLATE)
                        .withPlaceHolders(placeHolders).build());
    }

    @Test
    void lowerLimitLiesJustBeforeTheOldestRecordAfterTheStart() throws Exception {
        // The fractional part is finer than a millisecond, but the expected limits are built from
        // getTime, which keeps whole milliseconds: .123456 minus one millisecond is expected as
        // .122.
        Timestamp first = Timestamp.valueOf("2024-01-01 10:00:00.123456");
        Timestamp second = Timestamp.valueOf("2024-01-02 10:00:00");
        Timestamp start = Timestamp.valueOf("2023-12-31 00:00:00");
        try (Connection connection = connection()) {
            // Timestamp.toString writes the values in a literal form PostgreSQL accepts,
            // microseconds included.
            execute(connection, "DROP TABLE IF EXISTS repl_lower_limit", "CREATE TABLE repl_lower_limit (kind text, updated timestamp)",
                    "INSERT INTO repl_lower_limit VALUES ('a', '" + first + "'), ('b', '" + second + "')");
            // With auto-commit off, PostgreSQL rejects every statement after an error until a
            // rollback, so the check after the failing call proves the evaluator leaves the
            // transaction usable.
            connection.setAutoCommit(false);
            assertEquals(new Timestamp(first.getTime() - 1), lowerLimit(connection, null, "repl_lower_limit", start));
            // The start is exclusive: starting at the first row's own time skips that row, and the
            // limit lands just before the second.
            assertEquals(new Timestamp(second.getTime() - 1), lowerLimit(connection, null, "repl_lower_limit", first));
            // When no row lies after the start, the result is null rather than a limit.
            assertNull(lowerLimit(connection, null, "repl_lower_limit", second));
            // The query reads the name only_b, which the common table expression defines, so only
            // row b counts even from the early start.
            assertEquals(new Timestamp(second.getTime() - 1), lowerLimit(connection, "SELECT * FROM repl_lower_limit WHERE kind = 'b'", "only_b", start));

            assertThrows(SQLException.class, () -> lowerLimit(connection, null, "repl_missing_table", start));
            assertEquals(new Timestamp(first.getTime() - 1), lowerLimit(connection, null, "repl_lower_limit", start), "the connection is usable again");
            // Discards whatever the transaction still holds before auto-commit returns, so the
            // DROP runs on its own.
            connection.rollback();
            connection.setAutoCommit(true);
            execute(connection, "DROP TABLE repl_lower_limit");
        }
    }

    @Test
    void recordIdOfARowIsItsKeyValuesJoinedAndASingleKeyItsValue() throws Exception {
        // A single key value becomes its string form alone.
        assertEquals("42", OpenSearchRecordID.create(42));
        // Values given as a list or as separate arguments make the same ID, and the integer 7
        // joins like the string "7".
        assertEquals(OpenSearchRecordID.create(List.of(7, "x")), OpenSearchRecordID.create("7", "x"));
        // A constant SELECT supplies one row with columns a and b without needing a table.
        try (Connection connection = connection(); ResultSet rs = connection.createStatement().executeQuery("SELECT 7 AS a, 'x' AS b")) {
            rs.next();
            // Reading the listed columns from the current row gives the same ID as passing their
            // values directly.
            assertEquals(OpenSearchRecordID.create("7", "x"), OpenSearchRecordID.create(rs, List.of("a", "b")));
            assertEquals("x", OpenSearchRecordID.create(rs, List.of("b")));
        }
    }

    /**
     * Every call uses 10, the column updated and a null; startFrom is the exclusive bound the
     * tests vary.
     */
    private static Timestamp lowerLimit(Connection connection, String cte, String table, Timestamp startFrom) throws SQLException {
        return DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(connection, 10, cte, table, "updated", null, startFrom);
    }

    private static Connection connection() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/bpc", "bpc", "bpc");
    }

    /**
     * Runs the statements in order on one Statement and stops at the first that throws.
     */
    private static void execute(Connection connection, String... statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
