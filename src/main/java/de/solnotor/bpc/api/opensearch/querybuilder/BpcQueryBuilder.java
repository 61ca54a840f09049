/*
 * Accumulates clauses into one bool query that callers fetch with buildAsBoolFilterQuery after all
 * parts are added. Every add method writes into the same BoolQueryBuilder and returns this, so
 * calls chain and their order does not change the result. Filter and must_not clauses do not
 * score, so documents are matched but not ranked. createFilterQuery turns each BpcDataFilter into
 * a match, term, terms or range query. It uses the index mapping to pick the exact-match subfield
 * and to spot boolean and date fields.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;

/**
 * Combines the parts of a data query (a Lucene query string, {@link BpcDataFilter}s, further
 * queries) into one bool query whose clauses are all filters; inverted filters become must_not
 * clauses.
 */
public class BpcQueryBuilder {

    private static final Logger LOGGER = LogManager.getLogger(BpcQueryBuilder.class);

    /** The field of the percolator queries stored in the data indices. */
    private static final String PERCOLATOR_QUERY_FIELD = "_percolator_query";

    private static final String SOURCE_RAW = "raw";

    private final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

    public BpcQueryBuilder() {
    }

    /**
     * Leaves out the percolator documents that live in the same index as the data.
     */
    public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
        // A must_not exists clause drops every document that has any value in that field.
        boolQuery.mustNot(QueryBuilders.existsQuery(PERCOLATOR_QUERY_FIELD));
        return this;
    }

    public BpcQueryBuilder addQueryBuilder(QueryBuilder queryBuilder) {
        if (queryBuilder != null) {
            boolQuery.filter(queryBuilder);
        }
        return this;
    }

    /**
     * @param luceneQuery a query in the Lucene query string syntax; null or empty adds nothing
     */
    public BpcQueryBuilder addStringBasedQuery(String luceneQuery) {
        // A blank string such as "   " is skipped as well.
        if (!StringUtil.isNullOrEmpty(luceneQuery) && !luceneQuery.trim().isEmpty()) {
            boolQuery.filter(QueryBuilders.queryStringQuery(luceneQuery));
        }
        return this;
    }

    /**
     * @param filtersAsJsonArray a JSON array of {@link BpcDataFilter}s; null or empty adds nothing
     * @param timeZoneId the time zone of date values in range filters
     */
    public BpcQueryBuilder addQueriesForFilters(String filtersAsJsonArray, BpcIndexMapping indexMapping, String timeZoneId) throws OpenSearchRelatedException {
        if (StringUtil.isNullOrEmpty(filtersAsJsonArray)) {
            return this;
        }
        final List<BpcDataFilter> filters;
        try {
            filters = BpcDataFilter.fromJsonArray(filtersAsJsonArray);
        } catch (IOException | RuntimeException ex) {
            throw new OpenSearchRelatedException(BpcErrorCode.VALIDATION_INVALID_INPUT, "The filter '${filter}' is not a valid JSON array of filters: ${error}",
                    MapUtil.mapOf("filter", filtersAsJsonArray, "error", ex.getMessage()));
        }
        return addQueriesForFilters(filters, indexMapping, timeZoneId);
    }

    public BpcQueryBuilder addQueriesForFilters(List<BpcDataFilter> filters, BpcIndexMapping indexMapping, String timeZoneId) throws OpenSearchRelatedException {
        // A null list adds nothing, and an empty list leaves the query unchanged too.
        if (filters == null) {
            return this;
        }
        for (BpcDataFilter filter : filters) {
            final QueryBuilder filterQuery = createFilterQuery(filter, indexMapping, timeZoneId);
            // An inverted filter becomes must_not. For example, status = done inverted drops every
            // document whose status matches done.
            if (filter.isInvert()) {
                boolQuery.mustNot(filterQuery);
            } else {
                boolQuery.filter(filterQuery);
            }
        }
        return this;
    }

    /**
     * The filter's field is the exact-match subfield for source "raw", else the field itself.
     * Operators: "=" (match, or term for raw values and booleans) and the range operators gt, gte,
     * lt, lte, &gt;, &gt;=, &lt;, &lt;=. Several values match if any of them matches.
     */
    private QueryBuilder createFilterQuery(BpcDataFilter filter, BpcIndexMapping indexMapping, String timeZoneId) throws OpenSearchRelatedException {
        LOGGER.debug("createFilterQuery filter={}, timeZoneId={}", filter, timeZoneId);
        final String property = filter.getProperty();
        // The source is compared ignoring case. Without a mapping, a raw filter still uses the
        // plain property name.
        final boolean raw = SOURCE_RAW.equalsIgnoreCase(filter.getSource());
        final String field = (raw && indexMapping != null) ? indexMapping.getPreferredQueryFieldForIDs(property) : property;
        // The type is looked up for the chosen field, so for a raw filter on a text field it is
        // the type of the keyword subfield.
        final String fieldType = (indexMapping != null) ? indexMapping.getFieldType(field) : null;
        // A missing operator means equality. Operators are trimmed and lower-cased, so " GTE "
        // works as gte.
        final String operator = (filter.getOperator() != null) ? filter.getOperator().trim().toLowerCase() : "=";

        // hasMultiValues decides: either the whole array or a one-element list holding the single
        // value.
        final List<String> values = filter.hasMultiValues() ? Arrays.asList(filter.getValues()) : Arrays.asList(filter.getValue());

        if ("=".equals(operator)) {
            // Boolean fields ignore source and the values list: one term query on
            // getValueAsBoolean, so only the single value counts.
            if ("boolean".equals(fieldType)) {
                return QueryBuilders.termQuery(field, filter.getValueAsBoolean());
            }
            if (raw) {
                // Raw values match exactly, and terms already matches any one of them, so no
                // should wrapper is needed.
                return QueryBuilders.termsQuery(field, values);
            }
            final List<QueryBuilder> matchQueries = new ArrayList<>();
            for (String value : values) {
                // Operator AND requires every analysed word of one value; "red car" matches
                // documents containing both red and car, not red alone.
                matchQueries.add(QueryBuilders.matchQuery(field, value).operator(Operator.AND));
            }
            return anyOf(matchQueries);
        }

        // Each value gets its own one-sided range. For example, gt with values 5 and 10 gives
        // field > 5 OR field > 10.
        final List<QueryBuilder> rangeQueries = new ArrayList<>();
        for (String value : values) {
            final RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(field);
            switch (operator) {
                case "gt", ">" -> rangeQuery.gt(value);
                case "gte", ">=" -> rangeQuery.gte(value);
                case "lt", "<" -> rangeQuery.lt(value);
                case "lte", "<=" -> rangeQuery.lte(value);
                // Any operator other than = and the eight range spellings, such as "!=", makes the
                // whole build fail with a validation error.
                default -> throw new OpenSearchRelatedException(BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "The filter operator '${operator}' of the property '${property}' is not supported.",
                        MapUtil.mapOf("operator", filter.getOperator(), "property", property));
            }
            // The time zone is applied only when the mapping knows the field and its type starts
            // with "date", as date and date_nanos do.
            if (timeZoneId != null && fieldType != null && fieldType.startsWith("date")) {
                rangeQuery.timeZone(timeZoneId);
            }
            rangeQueries.add(rangeQuery);
        }
        return anyOf(rangeQueries);
    }

    private static QueryBuilder anyOf(List<QueryBuilder> queries) {
        // A single query is returned as it is, which avoids a nested bool.
        if (queries.size() == 1) {
            return queries.get(0);
        }
        // minimumShouldMatch 1 makes the should clauses an OR: a document passes when any one of
        // them matches.
        final BoolQueryBuilder anyOfQuery = QueryBuilders.boolQuery().minimumShouldMatch(1);
        queries.forEach(anyOfQuery::should);
        return anyOfQuery;
    }

    /**
     * @return a bool query with all parts as filter (or must_not) clauses; without parts it
     *         matches every document
     */
    public QueryBuilder buildAsBoolFilterQuery() {
        // Returns the live builder, not a copy, so adds made after this call still change the
        // returned query.
        return boolQuery;
    }

}
