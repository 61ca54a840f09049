/*
 * Value type for one sort instruction, fed by two parsers. fromJsonArray maps a JSON array through
 * Jackson with a pooled ObjectMapper, and fromCompactFormat splits a string by hand. Unknown JSON
 * properties are ignored. The direction is stored as given, so isDescending alone decides the
 * order. toString writes the compact form back.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One sort instruction: a field and its direction ("ASC" or "DESC"). Read from a JSON array like
 * {@code [{"property":"name","direction":"DESC"}]} or from the compact format
 * {@code name|DESC,id|ASC}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BpcDataSort {

    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

    private final String property;
    private final String direction;

    @JsonCreator
    public BpcDataSort(@JsonProperty("property") String property, @JsonProperty("direction") String direction) {
        this.property = property;
        this.direction = direction;
    }

    /**
     * Fails on anything that is not a JSON array of sort objects (callers fall back to the compact
     * format then).
     */
    public static List<BpcDataSort> fromJsonArray(String jsonArrayString) throws IOException {
        // The mapper is borrowed from a shared pool and is always given back in the finally block,
        // even when parsing throws.
        final ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.readValue(jsonArrayString, new TypeReference<List<BpcDataSort>>() {
            });
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * Parses {@code field|DIRECTION} pairs separated by commas; a pair without a direction sorts
     * ascending, empty pairs are skipped.
     */
    public static List<BpcDataSort> fromCompactFormat(String compactSortString) {
        final List<BpcDataSort> sorts = new ArrayList<>();
        if (compactSortString == null) {
            return sorts;
        }
        // Example: " name|desc , ,id" gives name with direction desc, which stays lower case but
        // still sorts descending, and then id ASC; the blank middle entry is skipped.
        for (String instruction : compactSortString.split(",")) {
            final String[] parts = instruction.split("\\|");
            // An entry such as "|DESC" has an empty property and is dropped.
            final String property = parts[0].trim();
            if (property.isEmpty()) {
                continue;
            }
            // A third part, as in a|DESC|x, is ignored. "a|" also sorts ascending, because split
            // drops the trailing empty part. The direction is not checked, so "up" is stored and
            // sorts ascending.
            final String direction = (parts.length > 1 && !parts[1].trim().isEmpty()) ? parts[1].trim() : ASC;
            sorts.add(new BpcDataSort(property, direction));
        }
        return sorts;
    }

    public String getProperty() {
        return property;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Only "DESC" (any case) sorts descending.
     */
    public boolean isDescending() {
        return DESC.equalsIgnoreCase(direction);
    }

    @Override
    public String toString() {
        // Produces the compact format, so fromCompactFormat can read it back.
        return property + "|" + direction;
    }

}
