/*
 * Checks how BpcQueryBuilder turns a JSON array of filters into an OpenSearch bool query. A fixed
 * index mapping decides the query type for each field. The query helper passes filters, mapping
 * and time zone through addQueriesForFilters and buildAsBoolFilterQuery, then compares the
 * rendered JSON as one string. Because that string is compared whole, the expected strings must
 * include every default the OpenSearch builders print, such as boost 1.0 and max_expansions 50.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * Filters (JSON arrays of {@link BpcDataFilter}) parsed into the bool filter query of a data read,
 * with the field types of an index mapping.
 */
class BpcQueryBuilderTest {

    /**
     * Each field drives a different branch. state is text with a keyword subfield raw, starttime
     * is a date, and done is a boolean.
     */
    private static final BpcIndexMapping MAPPING = new BpcIndexMapping(new MappingMetadata("_doc", Map.of("properties", Map.of(
            "state", Map.of("type", "text", "fields", Map.of("raw", Map.of("type", "keyword"))),
            "starttime", Map.of("type", "date"),
            "done", Map.of("type", "boolean")))));

    private static String query(String filters, String timeZoneId) throws OpenSearchRelatedException {
        // Every whitespace character is removed, including any inside values, so the filter values
        // used here contain no spaces.
        return new BpcQueryBuilder().addQueriesForFilters(filters, MAPPING, timeZoneId).buildAsBoolFilterQuery().toString().replaceAll("\\s", "");
    }

    @Test
    void equalityMatchesAnalyzedTextByDefaultAndTheKeywordSubfieldForRawValues() throws Exception {
        // A plain value on a text field becomes a match query with operator AND, placed in filter.
        assertEquals("{\"bool\":{\"filter\":[{\"match\":{\"state\":{\"query\":\"done\",\"operator\":\"AND\","
                + "\"prefix_length\":0,\"max_expansions\":50,\"fuzzy_transpositions\":true,\"lenient\":false,\"zero_terms_query\":\"NONE\","
                + "\"auto_generate_synonyms_phrase_query\":true,\"boost\":1.0}}}],\"adjust_pure_negative\":true,\"boost\":1.0}}",
                query("[{\"property\":\"state\",\"value\":\"done\"}]", null));
        // With source "raw" the keyword subfield state.raw is used, and a list value becomes one
        // terms query. invert true moves the clause from filter to must_not.
        assertEquals("{\"bool\":{\"must_not\":[{\"terms\":{\"state.raw\":[\"done\",\"failed\"],\"boost\":1.0}}],\"adjust_pure_negative\":true,\"boost\":1.0}}",
                query("[{\"property\":\"state\",\"source\":\"raw\",\"value\":[\"done\",\"failed\"],\"invert\":true}]", null));
        // On a boolean field the string "yes" becomes a term query with the boolean true, so
        // values are converted by the mapped type.
        assertEquals("{\"bool\":{\"filter\":[{\"term\":{\"done\":{\"value\":true,\"boost\":1.0}}}],\"adjust_pure_negative\":true,\"boost\":1.0}}",
                query("[{\"property\":\"done\",\"value\":\"yes\"}]", null));
    }

    @Test
    void rangeOperatorsTakeDatesInTheTimeZoneAndSeveralValuesMatchAnyOfThem() throws Exception {
        // On a date field, gte gives a range with only the lower bound, include_lower true. The
        // time zone is passed through as time_zone.
        String range = query("[{\"property\":\"starttime\",\"operator\":\"gte\",\"value\":\"2024-01-02T00:00:00\"}]", "Europe/Berlin");
        assertEquals("{\"bool\":{\"filter\":[{\"range\":{\"starttime\":{\"from\":\"2024-01-02T00:00:00\",\"to\":null,\"include_lower\":true,"
                + "\"include_upper\":true,\"time_zone\":\"Europe/Berlin\",\"boost\":1.0}}}],\"adjust_pure_negative\":true,\"boost\":1.0}}", range);
        // "<" with two values gives a nested bool with one range per value under should and
        // minimum_should_match 1, so either bound is enough. include_upper is false for the strict
        // operator, and the text field gets no time_zone.
        String anyOf = query("[{\"property\":\"state\",\"operator\":\"<\",\"value\":[\"b\",\"d\"]}]", "Europe/Berlin");
        assertEquals("{\"bool\":{\"filter\":[{\"bool\":{\"should\":[{\"range\":{\"state\":{\"from\":null,\"to\":\"b\",\"include_lower\":true,"
                + "\"include_upper\":false,\"boost\":1.0}}},{\"range\":{\"state\":{\"from\":null,\"to\":\"d\",\"include_lower\":true,"
                + "\"include_upper\":false,\"boost\":1.0}}}],\"adjust_pure_negative\":true,\"minimum_should_match\":\"1\",\"boost\":1.0}}],"
                + "\"adjust_pure_negative\":true,\"boost\":1.0}}", anyOf);
    }

    @Test
    void unknownOperatorsAndMalformedFiltersAreInvalidInput() {
        // Three bad inputs: the unknown operator "like", a filter without property, and truncated
        // JSON. Each must throw with VALIDATION_INVALID_INPUT, and the filter string is the
        // assertion message that shows which case failed.
        for (String filters : new String[] {"[{\"property\":\"state\",\"operator\":\"like\",\"value\":\"d\"}]", "[{\"value\":\"d\"}]", "{\"property\":"}) {
            OpenSearchRelatedException ex = assertThrows(OpenSearchRelatedException.class, () -> query(filters, null), filters);
            assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getErrorCode(), filters);
        }
    }
}
