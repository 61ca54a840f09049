/*
 * Flattens an index mapping into two lookup tables, filled once in the constructor by walking the
 * properties tree recursively. Every field, nested object property and multi-field gets an entry
 * with its type. Text fields also record which keyword subfield serves exact matches.
 * getPreferredQueryFieldForIDs reads both tables, so BpcQueryBuilder and BpcSortBuilder can swap a
 * text field for its keyword subfield. Null metadata, or a mapping without properties, leaves both
 * tables empty, and every lookup then falls back to the field as given.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.HashMap;
import java.util.Map;

import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * The field types of an index mapping, by dotted field path (object properties and multi-fields
 * included), used to pick the field a query or sort must address.
 */
public class BpcIndexMapping {

    private static final String RAW_SUBFIELD = "raw";

    /** field path → mapping type ("text", "keyword", "date", "object", ...) */
    private final Map<String, String> fieldTypes = new HashMap<>();

    /** text field path → path of its exact-match (keyword) subfield */
    private final Map<String, String> keywordSubfields = new HashMap<>();

    public BpcIndexMapping(MappingMetadata mappingMetadata) {
        if (mappingMetadata != null) {
            final Map<String, Object> mapping = mappingMetadata.sourceAsMap();
            if (mapping != null) {
                collectFields("", mapping.get("properties"));
            }
        }
    }

    private void collectFields(String prefix, Object properties) {
        // Ends the recursion: a leaf field has no nested properties, so null arrives here.
        if (!(properties instanceof Map<?, ?> propertiesMap)) {
            return;
        }
        for (Map.Entry<?, ?> entry : propertiesMap.entrySet()) {
            if (!(entry.getValue() instanceof Map<?, ?> fieldMapping)) {
                continue;
            }
            final String path = prefix + entry.getKey();
            final Object type = fieldMapping.get("type");
            // A field without a type is an object mapping. For example, address with a nested city
            // is recorded as address → object and address.city → its own type.
            fieldTypes.put(path, (type != null) ? type.toString() : "object");
            // multi-fields like "raw" and "lowercase"
            if (fieldMapping.get("fields") instanceof Map<?, ?> subfields) {
                for (Map.Entry<?, ?> subfield : subfields.entrySet()) {
                    if (subfield.getValue() instanceof Map<?, ?> subfieldMapping) {
                        final String subfieldPath = path + "." + subfield.getKey();
                        final Object subfieldType = subfieldMapping.get("type");
                        fieldTypes.put(subfieldPath, (subfieldType != null) ? subfieldType.toString() : "object");
                        // a raw subfield is preferred; otherwise the first keyword subfield without
                        // a normalizer (e.g. OpenSearch's default ".keyword")
                        if ("keyword".equals(subfieldType) && subfieldMapping.get("normalizer") == null) {
                            // Example: name with subfields keyword and raw, both plain keyword,
                            // maps to name.raw whatever their order, because raw overwrites the
                            // entry while the others only fill an empty one.
                            if (RAW_SUBFIELD.equals(subfield.getKey())) {
                                keywordSubfields.put(path, subfieldPath);
                            } else {
                                keywordSubfields.putIfAbsent(path, subfieldPath);
                            }
                        }
                    }
                }
            }
            // Nested properties get the dotted prefix, so lookups use paths like address.city.
            collectFields(path + ".", fieldMapping.get("properties"));
        }
    }

    /**
     * @return the mapping type of the field, or null when the mapping does not know it
     */
    public String getFieldType(String field) {
        return fieldTypes.get(field);
    }

    public boolean hasField(String field) {
        return fieldTypes.containsKey(field);
    }

    /**
     * The field to use for exact matches (terms, sorting): the keyword subfield of a text field
     * (e.g. {@code name.raw}), else the field itself.
     */
    public String getPreferredQueryFieldForIDs(String field) {
        // Only text fields are redirected; a keyword or date field, or one the mapping lacks,
        // comes back unchanged.
        if ("text".equals(fieldTypes.get(field))) {
            final String keywordSubfield = keywordSubfields.get(field);
            if (keywordSubfield != null) {
                return keywordSubfield;
            }
        }
        return field;
    }

}
