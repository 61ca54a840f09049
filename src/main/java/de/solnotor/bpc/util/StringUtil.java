/*
 * Null-tolerant string helpers for splitting, joining and concatenating around one separator, plus
 * form-body parsing that delegates to UriQueryUtil. Most of them map null input to a neutral
 * result (null, "" or the other argument) instead of throwing.
 */
package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers for strings.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Splits at the separator and trims the parts; empty parts are left out. "id, tenant" gives
     * [id, tenant]; null gives null.
     */
    public static List<String> explode(String s, String separator) {
        if (s == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // Pattern.quote makes the separator literal, so "." or "|" split on that character instead
        // of acting as a regex; blank parts are removed below, so "a,,b, " gives [a, b].
        for (String part : s.split(Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /**
     * Joins the strings with the separator; null gives an empty string.
     */
    public static String implode(String separator, Collection<String> strings) {
        return (strings != null) ? String.join(separator, strings) : "";
    }

    public static String implode(String separator, String[] strings) {
        // Delegates to the collection form so both share the same join and null handling.
        return (strings != null) ? implode(separator, Arrays.asList(strings)) : "";
    }

    /**
     * Joins two parts with exactly one separator between them, e.g. glue("http://host/", "/bpc",
     * '/') gives "http://host/bpc".
     */
    public static String glue(String a, String b, char separator) {
        // When one side is null or empty the other is returned unchanged, even if it is null:
        // glue(null, null, '/') gives null.
        if (isNullOrEmpty(a)) {
            return b;
        }
        if (isNullOrEmpty(b)) {
            return a;
        }
        boolean aEnds = a.charAt(a.length() - 1) == separator;
        boolean bStarts = b.charAt(0) == separator;
        if (aEnds && bStarts) {
            // Both sides carry the separator, so one copy is cut from b: "a/" and "/b" give "a/b".
            // Only one character is removed, so "a/" and "//b" give "a//b".
            return a + b.substring(1);
        }
        if (aEnds || bStarts) {
            return a + b;
        }
        return a + separator + b;
    }

    /**
     * Parses an application/x-www-form-urlencoded body ("a=1&b=x%20y") into a map of decoded
     * values; for a repeated name the last value wins.
     */
    public static Map<String, Object> formParamsAsMap(String urlEncodedBody) {
        // The String values are copied into a new Map<String, Object>, which gives callers the
        // Object-valued type; decoding, '+' as space and the last-wins rule come from
        // UriQueryUtil.getQueryParams.
        return new LinkedHashMap<>(UriQueryUtil.getQueryParams(urlEncodedBody));
    }

}
