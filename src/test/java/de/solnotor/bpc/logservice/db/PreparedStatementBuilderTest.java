/*
 * Checks the SQL text and bound values PreparedStatementBuilder produces. The builder is made with
 * null, and the tests read only the returned PreparedStatementData. Input data sits in a HashMap
 * with no defined order, so every asserted order comes from the builder.
 */
package de.solnotor.bpc.logservice.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The statements of the database log service: column and table names in the SQL, every value a
 * parameter in placeholder order, the same columns always giving the same SQL text.
 */
class PreparedStatementBuilderTest {

    private final PreparedStatementBuilder builder = new PreparedStatementBuilder(null);

    /**
     * Takes name and value pairs, later duplicates overwriting earlier ones. HashMap allows the
     * null value one test needs.
     */
    private static Map<String, Object> data(Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    void updatesSetTheOtherColumnsAndSelectTheRowByItsKeysInTheirOrder() throws Exception {
        PreparedStatementData update = builder.createUpdateStatement("log.child",
                data("message", "m", "StepId", 2, "processid", 1, "state", null), List.of("processid", "stepid"));
        // Key names match data columns regardless of case: key stepid finds column StepId, and the
        // WHERE keeps the data's spelling in key order.
        assertEquals("UPDATE log.child SET message=?, state=? WHERE processid=? AND StepId=?", update.getSqlStatement());
        assertEquals("[message, state, processid, StepId]", update.getOrderedColumnData().keySet().toString());
        // Bound values follow SET then WHERE order: m, null, 1, 2.
        assertEquals("[m, null, 1, 2]", update.getOrderedColumnData().values().toString());

        PreparedStatementData keysOnly = builder.createUpdateStatement("child", data("stepid", 2, "processid", 1), List.of("processid", "stepid"));
        // With only key columns present, each key is set to itself so SET is not empty, and only
        // the two WHERE values are bound.
        assertEquals("UPDATE child SET processid=processid, stepid=stepid WHERE processid=? AND stepid=?", keysOnly.getSqlStatement());
        assertEquals("[1, 2]", keysOnly.getOrderedColumnData().values().toString());
    }

    @Test
    void insertsAndDeletesBindEveryValue() throws Exception {
        PreparedStatementData insert = builder.createInsertStatement("parent", data("state", "done", "processid", 1));
        assertEquals("INSERT INTO parent (processid, state) VALUES (?, ?)", insert.getSqlStatement());
        assertEquals("[1, done]", insert.getOrderedColumnData().values().toString());

        // String values are bound as given; the WHERE follows the key list.
        PreparedStatementData delete = builder.createDeleteStatement("child", data("stepid", "2", "processid", "1"), List.of("processid", "stepid"));
        assertEquals("DELETE FROM child WHERE processid=? AND stepid=?", delete.getSqlStatement());
        assertEquals("[1, 2]", delete.getOrderedColumnData().values().toString());
    }

    @Test
    void aKeyWithoutValueOrNoKeyAtAllIsMissingInput() {
        for (List<String> keys : List.of(List.of("processid", "stepid"), List.<String>of())) {
            LogServiceException ex = assertThrows(LogServiceException.class,
                    () -> builder.createUpdateStatement("child", data("processid", 1, "stepid", null), keys));
            assertEquals(BpcErrorCode.VALIDATION_MISSING_INPUT, ex.getErrorCode());
        }
    }
}
