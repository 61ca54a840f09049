/*
 * Static helper that flattens settings of any nesting into dotted keys and gives each key the
 * index. prefix if it lacks one. Keys equal to or below a private entry are then dropped. The
 * input map is not changed.
 */
package de.solnotor.bpc.core.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes the index settings OpenSearch keeps for itself (uuid, creation date, version, resize
 * and recovery details, blocks) from settings read back from an index, so they can be used to
 * create another index.
 */
public class OpenSearchSettingsCleaner {

    /**
     * Each entry removes itself and everything below it, so "index.blocks" also removes
     * "index.blocks.write" but not "index.blocksize".
     */
    private static final List<String> PRIVATE_SETTINGS = List.of(
            "index.uuid",
            "index.version",
            "index.creation_date",
            "index.provided_name",
            "index.routing.allocation.initial_recovery",
            "index.resize",
            "index.shrink",
            "index.blocks",
            "index.verified_before_close");

    private OpenSearchSettingsCleaner() {
    }

    /**
     * Takes nested ({@code {"number_of_shards": ...}}, {@code {"index": {...}}}) or flat
     * ({@code "index.number_of_shards"}) settings and returns a new flat map with
     * {@code index.}-prefixed keys, without the private settings.
     */
    public static Map<String, Object> clearSettingsMapFromKnownPrivateSettings(Map<String, Object> settings) {
        Map<String, Object> flatSettings = new LinkedHashMap<>();
        // Example: {index: {number_of_shards: 1, uuid: u}} flattens to index.number_of_shards and
        // index.uuid, and the result keeps only index.number_of_shards = 1.
        flatten("", settings, flatSettings);

        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : flatSettings.entrySet()) {
            // A key from an un-nested map, such as number_of_shards, becomes
            // index.number_of_shards, so all three input shapes end in the same keys.
            String key = entry.getKey().startsWith("index.") ? entry.getKey() : "index." + entry.getKey();
            if (!isPrivateSetting(key)) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> result) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            // Only Map values are descended into; lists and scalars are kept as leaves under their
            // full dotted key.
            if (entry.getValue() instanceof Map<?, ?> nested) {
                flatten(key + ".", nested, result);
            } else {
                result.put(key, entry.getValue());
            }
        }
    }

    private static boolean isPrivateSetting(String key) {
        for (String privateSetting : PRIVATE_SETTINGS) {
            if (key.equals(privateSetting) || key.startsWith(privateSetting + ".")) {
                return true;
            }
        }
        return false;
    }

}
