/*
 * Assembles replication SQL by textual substitution. Callers chain withCommonTableExpressionQuery,
 * withQuery and withPlaceHolders in any order and then call build. build replaces every occurrence
 * of each placeholder by the String.valueOf of its value and then puts the WITH clause in front.
 * The settings stay on the instance after build.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the text of a replication query: the placeholders (e.g. "$TABLE") of the query template
 * are replaced by the configured identifiers, and a configured common table expression is put in
 * front as "WITH &lt;table&gt; AS (&lt;query&gt;) ", so that the table name refers to it. Values are
 * never put into the text; the template keeps "?" for them.
 */
public class DbQueryBuilder {

    private String commonTableExpressionName;
    private String commonTableExpressionQuery;
    private String query = "";
    private final Map<String, Object> placeHolders = new LinkedHashMap<>();

    /**
     * @param connection the connection the query is meant for; the text does not depend on it
     */
    public DbQueryBuilder(Connection connection) {
    }

    /**
     * @param table the name under which the common table expression is used in the query
     * @param commonTableExpressionQuery the query of the expression; null or empty for none
     */
    public DbQueryBuilder withCommonTableExpressionQuery(String table, String commonTableExpressionQuery) {
        this.commonTableExpressionName = table;
        this.commonTableExpressionQuery = commonTableExpressionQuery;
        return this;
    }

    public DbQueryBuilder withQuery(String query) {
        this.query = query == null ? "" : query;
        return this;
    }

    public DbQueryBuilder withPlaceHolders(Map<String, ?> placeHolders) {
        if (placeHolders != null) {
            // Later calls add to earlier placeholders; a key given again overwrites its earlier
            // value.
            this.placeHolders.putAll(placeHolders);
        }
        return this;
    }

    public String build() {
        // Longer placeholders first, so that one which starts with another is not cut apart.
        List<String> names = new ArrayList<>(placeHolders.keySet());
        // E.g. with "$TABLE" and "$TABLE_ID", replacing "$TABLE" first would turn "$TABLE_ID" into
        // "<table>_ID". List.sort is stable, so names of equal length keep their insertion order.
        names.sort(Comparator.comparingInt(String::length).reversed());

        String result = query;
        for (String name : names) {
            // A null value becomes the text "null".
            result = result.replace(name, String.valueOf(placeHolders.get(name)));
        }

        // A query of only whitespace counts as none. The expression text is not searched for
        // placeholders, because the replacement has already run when it is put in front.
        if (!StringUtil.isNullOrEmpty(commonTableExpressionQuery) && !commonTableExpressionQuery.trim().isEmpty()) {
            result = "WITH " + commonTableExpressionName + " AS (" + commonTableExpressionQuery.trim() + ") " + result;
        }
        return result;
    }

}
