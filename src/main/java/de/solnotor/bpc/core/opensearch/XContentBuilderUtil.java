/*
 * Copies mapping parts into a builder that the caller has already opened as an object. Neither
 * method opens or closes an object, so callers must call them between their own startObject and
 * endObject. A null input writes nothing.
 */
package de.solnotor.bpc.core.opensearch;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Writes parts of an index mapping into an open object of an XContentBuilder.
 */
public final class XContentBuilderUtil {

    private XContentBuilderUtil() {
    }

    /**
     * Writes every top-level entry of the existing mapping (properties, _meta, ...).
     */
    public static void addExistingMapping(XContentBuilder builder, Map<String, Object> currentMapping) throws IOException {
        if (currentMapping != null) {
            for (Map.Entry<String, Object> entry : currentMapping.entrySet()) {
                // Each value is written as XContentBuilder renders it, so nested maps and lists of
                // the mapping come out as given, in the map's iteration order.
                builder.field(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes {@code "dynamic_templates": [...]}; nothing when no templates are given.
     */
    public static void addDynamicTemplatesMapping(XContentBuilder builder, List dynamicTemplates) throws IOException {
        if (dynamicTemplates != null) {
            // An empty list still writes an empty array; only null skips the field.
            builder.field("dynamic_templates", dynamicTemplates);
        }
    }

}
