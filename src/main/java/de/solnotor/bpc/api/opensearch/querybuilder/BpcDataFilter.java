/*
 * Holds one filter condition: a property, an operator, either a single value or several values, a
 * source and an inversion flag. JSON input always goes through FilterDeserializer, which fills a
 * BpcDataFilterBuilder and supplies defaults for missing keys. The two static parsers borrow an
 * ObjectMapper from the shared ObjectMapperPool and hand it back in a finally block.
 * getValueAsBoolean reads the value or values as a yes/no answer, so one filter can serve boolean
 * properties.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This annotation sends every Jackson read of this class, including list elements, through
 * FilterDeserializer instead of property binding.
 */
@JsonDeserialize(using = BpcDataFilter.FilterDeserializer.class)
public class BpcDataFilter {
    private final String property;
    private final String value;
    private final String[] values;
    private final String operator;
    private final String source;
    private final boolean invert;


    /**
     * Parses a single JSON object. The mapper goes back to the pool in the finally block, so a
     * parse failure does not leave it checked out.
     */
    public static BpcDataFilter fromJsonObject(String jsonString) throws IOException {
        final ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.readValue(jsonString, BpcDataFilter.class);
        } finally {
            if (objectMapper != null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * The TypeReference keeps the element type, so each array element is built by
     * FilterDeserializer. The pool handling is the same as in fromJsonObject.
     */
    public static List<BpcDataFilter> fromJsonArray(String jsonArrayString) throws IOException {
        final ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.readValue(jsonArrayString, new TypeReference<List<BpcDataFilter>>() {
            });
        } finally {
            if (objectMapper != null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }


    public BpcDataFilter(String property, String value, String[] values, String operator, String source, boolean invert) {
        this.property = property;
        this.value = value;
        this.values = values;
        this.operator = operator;
        this.source = source;
        this.invert = invert;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    /**
     * In multi-value mode the result is true if any value counts as true. For example, ["no",
     * "Yes"] gives true because "Yes" lowercases to "yes". In single-value mode a null value gives
     * false.
     */
    public boolean getValueAsBoolean() {
        if (hasMultiValues()) {
            for (String value : getValues())
                if (isBooleanTrue(value))
                    return true;
            return false;
        } else {
            return isBooleanTrue(getValue());
        }
    }

    private boolean isBooleanTrue(String filterValue) {
        // The comparison ignores case through toLowerCase, so "ON" and "True" match. Any string
        // not in the list, including the empty string, counts as false.
        return filterValue != null && Arrays.asList("true", "1", "ja", "yes", "on").contains(filterValue.toLowerCase());
    }

    /**
     * Multi-value mode depends only on values being non-null. An empty array still counts as
     * multi-value, and getValueAsBoolean then returns false.
     */
    public boolean hasMultiValues() {
        return values != null;
    }

    public String[] getValues() {
        return values;
    }

    public String getOperator() {
        return operator;
    }

    public String getSource() {
        return source;
    }

    public boolean isInvert() {
        return invert;
    }

    @Override
    public String toString() {
        // For example, property "status", operator "=" and value "open" give "<status = open>".
        // Multiple values print in Arrays.toString form, such as "[a, b]".
        if (hasMultiValues())
            return "<" + getProperty() + " " + getOperator() + " " + Arrays.toString(getValues()) + ">";
        else
            return "<" + getProperty() + " " + getOperator() + " " + getValue() + ">";
    }

    public static class FilterDeserializer extends JsonDeserializer<BpcDataFilter> {

        @Override
        public BpcDataFilter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // Reading the whole object as a tree lets the keys arrive in any order.
            JsonNode node = jp.getCodec().readTree(jp);
            BpcDataFilterBuilder dataFilterBuilder = new BpcDataFilterBuilder();
            // A missing operator defaults to "=", and a missing source defaults to "analyzed".
            if (node.has("operator"))
                dataFilterBuilder.withOperator(node.get("operator").asText());
            else
                dataFilterBuilder.withOperator("=");
            if (node.has("source"))
                dataFilterBuilder.withSource(node.get("source").asText());
            else
                dataFilterBuilder.withSource("analyzed");
            // property and value are required. If either key is absent, node.get returns null and
            // the asText call throws a NullPointerException.
            dataFilterBuilder.withProperty(node.get("property").asText());
            // For an array value, each element's text goes into values and value is left unset.
            // For example, [1, "a"] becomes {"1", "a"}.
            if (node.get("value").isArray()) {
                Iterator<JsonNode> valueIterator = node.get("value").elements();
                ArrayList<String> values = new ArrayList<>();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next().asText();
                    values.add(value);
                }
                dataFilterBuilder.withValues(values.toArray(new String[values.size()]));
            } else {
                String value = node.get("value").asText();
                dataFilterBuilder.withValue(value);
            }
            // A missing invert defaults to false.
            if (node.has("invert"))
                dataFilterBuilder.withInvert(node.get("invert").asBoolean());
            else
                dataFilterBuilder.withInvert(false);

            return dataFilterBuilder.build();
        }
    }
}
