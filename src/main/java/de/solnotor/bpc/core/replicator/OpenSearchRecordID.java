/*
 * Derives document IDs from key values, so that a row and its later updates map to the same
 * document. The result-set overload reads the named key columns of the current row in the given
 * order and hands them to the collection overload, which does the joining. The varargs overload
 * does the same for values already at hand.
 */
package de.solnotor.bpc.core.replicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds the OpenSearch document ID of a record from its key values: the String.valueOf of each
 * value, joined in order with {@link #SEPARATOR}. A single value gives its String.valueOf unchanged,
 * so a one-column key can be queried by its raw value.
 */
public final class OpenSearchRecordID {

    public static final String SEPARATOR = "|";

    private OpenSearchRecordID() {
    }

    public static String create(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                sb.append(SEPARATOR);
            }
            // A null value becomes the text "null", e.g. keys (7, null) give "7|null"; an empty
            // collection gives "".
            sb.append(String.valueOf(value));
            first = false;
        }
        return sb.toString();
    }

    public static String create(Object... values) {
        return create(Arrays.asList(values));
    }

    /**
     * The ID of the current row of the result set, from the values of the given columns.
     */
    public static String create(ResultSet rs, List<String> idColumns) throws SQLException {
        List<Object> values = new ArrayList<>(idColumns.size());
        for (String idColumn : idColumns) {
            // Columns are looked up by label, and the ID text is the String.valueOf of whatever
            // object the driver returns.
            values.add(rs.getObject(idColumn));
        }
        return create(values);
    }

}
