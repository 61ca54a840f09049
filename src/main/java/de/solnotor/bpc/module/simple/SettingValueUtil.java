/*
 * Converts the raw value of a Setting into a boolean, int, long, String, list or map. Each getter
 * reads the value once, accepts the matching Java type directly, parses strings, and returns the
 * caller's default instead of throwing. Failed parses of numbers, lists and maps are logged as
 * warnings, while booleans fall back silently.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.JsonUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads setting values as a given type. The default is returned when the setting or its value is
 * null or cannot be converted; strings are parsed ("true", "42", JSON text for maps and lists).
 */
public final class SettingValueUtil {

    private static final Logger LOGGER = LogManager.getLogger(SettingValueUtil.class);

    private SettingValueUtil() {
    }

    public static boolean getValueAsBoolean(Setting setting, boolean defaultValue) {
        Object value = valueOf(setting);
        if (value instanceof Boolean b) {
            return b;
        } else if (value instanceof Number n) {
            // Numbers are truncated to int before the test, so 2 is true but 0.5 is false.
            return n.intValue() != 0;
        } else if (value instanceof String s) {
            // Trimmed and case-insensitive, so " TRUE " is true. Any other text, such as "yes",
            // yields the default.
            if ("true".equalsIgnoreCase(s.trim())) {
                return true;
            } else if ("false".equalsIgnoreCase(s.trim())) {
                return false;
            }
        }
        return defaultValue;
    }

    public static int getValueAsInt(Setting setting, int defaultValue) {
        Object value = valueOf(setting);
        if (value instanceof Number n) {
            // Narrowing conversion: 3.9 becomes 3, and a Long 4294967297 becomes 1.
            return n.intValue();
        } else if (value instanceof String s) {
            try {
                // Only whole decimal text parses: " 42 " gives 42, while "4.2" logs a warning and
                // gives the default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                // The setting is non-null here, since a value was read from it.
                LOGGER.warn("The value of setting '{}' is not an int.", setting.getName());
            }
        }
        return defaultValue;
    }

    public static long getValueAsLong(Setting setting, long defaultValue) {
        Object value = valueOf(setting);
        if (value instanceof Number n) {
            // Fractions are cut off, so 3.9 becomes 3.
            return n.longValue();
        } else if (value instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ex) {
                LOGGER.warn("The value of setting '{}' is not a long.", setting.getName());
            }
        }
        return defaultValue;
    }

    /**
     * Maps and lists are returned as JSON text.
     */
    public static String getValueAsString(Setting setting, String defaultValue) {
        Object value = valueOf(setting);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Map || value instanceof List) {
            return JsonUtil.getInstance().convertPojoToJsonString(value, defaultValue);
        }
        // Other values go through String.valueOf, so Boolean true becomes "true" and 42 becomes
        // "42".
        return String.valueOf(value);
    }

    public static List getValueAsList(Setting setting, List defaultValue) {
        Object value = valueOf(setting);
        if (value instanceof List list) {
            // The list from getValue is returned as it is, without copying.
            return list;
        } else if (value instanceof String s) {
            try {
                List list = JsonUtil.getInstance().jsonStringAsList(s);
                // A string that parses to null yields the default. A map or number value also ends
                // at the default below.
                return list == null ? defaultValue : list;
            } catch (Exception ex) {
                LOGGER.warn("The value of setting '{}' is not a list.", setting.getName());
            }
        }
        return defaultValue;
    }

    public static Map getValueAsMap(Setting setting, Map defaultValue) {
        Object value = valueOf(setting);
        if (value instanceof Map map) {
            return map;
        } else if (value instanceof String s) {
            try {
                Map map = JsonUtil.getInstance().jsonStringAsMap(s);
                // As with lists: a null parse result or a non-string, non-map value yields the
                // default.
                return map == null ? defaultValue : map;
            } catch (Exception ex) {
                LOGGER.warn("The value of setting '{}' is not a map.", setting.getName());
            }
        }
        return defaultValue;
    }

    private static Object valueOf(Setting setting) {
        return setting == null ? null : setting.getValue();
    }
}
