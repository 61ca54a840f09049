/*
 * Parses raw URL query strings into an insertion-ordered map of decoded names and values. The URI
 * overload passes the still-encoded query from getRawQuery, so an encoded '&' or '=' inside a
 * value does not break the split.
 */
package de.solnotor.bpc.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the query parameters of a URI.
 */
public class UriQueryUtil {

    private UriQueryUtil() {
    }

    /**
     * The decoded parameters of a raw query string ("a=1&b=x%20y"); one value per name, the last
     * one wins. Null gives an empty map.
     */
    public static Map<String, String> getQueryParams(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (StringUtil.isNullOrEmpty(rawQuery)) {
            return result;
        }
        // The split is done on the raw text before decoding, so "a=x%26y" keeps "x&y" as one
        // value; empty pieces from "a=1&&b=2" or a trailing '&' are skipped.
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' separates name and value, so "a=b=c" gives value "b=c"; a piece
            // without '=' such as "flag" gets the empty string.
            int index = pair.indexOf('=');
            String name = (index < 0) ? pair : pair.substring(0, index);
            String value = (index < 0) ? "" : pair.substring(index + 1);
            // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
            // malformed escape such as "%zz"; a repeated name keeps its first position but takes
            // the last value.
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    public static Map<String, String> getQueryParams(URI uri) {
        return getQueryParams((uri != null) ? uri.getRawQuery() : null);
    }

}
