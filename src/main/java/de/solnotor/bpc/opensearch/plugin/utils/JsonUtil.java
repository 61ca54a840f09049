/*
 * Turns JSON built with an OpenSearch XContentBuilder back into plain Java lists and maps by
 * parsing the builder's bytes again with the JSON x-content parser.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.xcontent.DeprecationHandler;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

/**
 * JSON helpers for the objects shared with the os-bpc-plugin, on OpenSearch's x-content.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Reads the JSON array the builder holds back as a list of maps (in their key order). The
     * builder is closed.
     *
     * @throws IOException when the content is no JSON array of objects
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> asListOfMaps(XContentBuilder builder) throws IOException {
        BytesReference bytes = BytesReference.bytes(builder);
        // try-with-resources closes parser and stream even when an entry check throws. The empty
        // registry means no named objects can be parsed, and the deprecation handler makes a
        // deprecated field throw instead of warn.
        try (InputStream in = bytes.streamInput();
             XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, in)) {
            List<Map<String, Object>> result = new ArrayList<>();
            // listOrderedMap reads the array and gives each object as an ordered map, so field
            // order survives the round trip.
            for (Object entry : parser.listOrderedMap()) {
                // Null array entries pass this check and are added to the result as null; a number
                // or a string, as in [1], ends the call with the IOException.
                if (entry != null && !(entry instanceof Map)) {
                    throw new IOException("Not a JSON object: " + entry);
                }
                result.add((Map<String, Object>) entry);
            }
            return result;
        }
    }

}
