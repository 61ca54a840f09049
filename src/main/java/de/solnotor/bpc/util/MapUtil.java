/*
 * Builds string-keyed maps and reads loosely typed values out of maps with light type coercion.
 * Every getter goes through getValue, which treats a null map like a missing key, and returns the
 * caller's default when the value is absent or cannot be used as the wanted type. Parse failures
 * are caught inside the getters, so bad strings turn into defaults rather than exceptions.
 */
package de.solnotor.bpc.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers to build maps and to read typed values from (possibly null) maps.
 */
public class MapUtil {

    private MapUtil() {
    }

    /**
     * Builds a mutable, insertion-ordered map from key/value pairs: mapOf("a", 1, "b", null).
     */
    public static Map<String, Object> mapOf(Object... keyValuePairs) {
        // An odd count would leave the last key without a value, so it is rejected up front:
        // mapOf("a") throws, while mapOf("a", null) gives {a=null}.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf needs an even number of arguments (key/value pairs)");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // Keys pass through String.valueOf, so a null key becomes "null" and 1 becomes "1"; a
            // repeated key overwrites the earlier value but keeps its first position.
            map.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
        return map;
    }

    public static String getValueAsString(Map<?, ?> map, String key, String defaultValue) {
        Object value = getValue(map, key);
        // Any non-null value is turned into text with toString, so the number 5 gives "5"; only a
        // missing or null value yields the default.
        return (value != null) ? value.toString() : defaultValue;
    }

    public static boolean getValueAsBoolean(Map<?, ?> map, String key, boolean defaultValue) {
        Object value = getValue(map, key);
        if (value instanceof Boolean b) {
            return b;
        }
        // Only the words true and false in any case are accepted; "yes" or "1" fall back to the
        // default, whereas Boolean.parseBoolean alone would read them as false.
        if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return defaultValue;
    }

    public static int getValueAsInt(Map<?, ?> map, String key, int defaultValue) {
        Object value = getValue(map, key);
        if (value instanceof Number n) {
            // Numbers are narrowed with intValue, so 3.9 gives 3 and a Long beyond the int range
            // wraps instead of giving the default.
            return n.intValue();
        }
        if (value instanceof String s) {
            try {
                // Blanks are trimmed first, so " 42 " gives 42; "4.2" or "" fail to parse and
                // return the default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long getValueAsLong(Map<?, ?> map, String key, long defaultValue) {
        Object value = getValue(map, key);
        if (value instanceof Number n) {
            // Floating-point numbers are truncated here as well, e.g. 2.7 gives 2.
            return n.longValue();
        }
        if (value instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getValueAsMap(Map<?, ?> map, String key, Map<String, Object> defaultValue) {
        Object value = getValue(map, key);
        // The stored map itself is returned, not a copy, so changes by the caller show up in the
        // source map; the cast does not check its key or value types.
        return (value instanceof Map) ? (Map<String, Object>) value : defaultValue;
    }

    public static Object getValueAsObject(Map<?, ?> map, String key, Object defaultValue) {
        Object value = getValue(map, key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * A collection value (e.g. a JSON list) is returned as a new set.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getValueAsSet(Map<?, ?> map, String key, Set<T> defaultValue) {
        Object value = getValue(map, key);
        // A collection such as a list is copied into a HashSet, so duplicates collapse and order
        // is lost: ["a","a","b"] gives two elements. A single string is not a collection and gives
        // the default.
        return (value instanceof Collection) ? new HashSet<>((Collection<T>) value) : defaultValue;
    }

    /**
     * All entries whose key starts with the prefix (keys are kept as they are), as a new map.
     */
    public static Map<String, Object> getEntriesWithKeyPrefix(Map<String, Object> map, String prefix) {
        Map<String, Object> result = new LinkedHashMap<>();
        // A null map or prefix gives an empty map rather than null, and an empty prefix matches
        // every non-null key.
        if (map != null && prefix != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // The null check is needed because maps such as HashMap allow a null key, on which
                // startsWith cannot be called.
                if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    private static Object getValue(Map<?, ?> map, String key) {
        // The single lookup shared by all getters; it is what lets each of them accept a null map.
        return (map != null) ? map.get(key) : null;
    }

}
