/*
 * Turns a configured claim name into the list of keys leading to a nested claim. It scans the name
 * once, character by character, building the current segment and closing it at each unescaped dot.
 */
package de.solnotor.bpc.core.auth.oidc;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a configured claim name into the path of a nested claim: "realm_access.roles" is the
 * claim "roles" inside the claim "realm_access". A dot preceded by a backslash ("\.") is part of
 * the name and does not split it.
 */
public class ClaimNameSplitter {

    /**
     * Only the static method is used; no instances.
     */
    private ClaimNameSplitter() {
    }

    /**
     * @return the path segments, trimmed; null gives an empty list
     */
    public static List<String> splitClaimNameWithDots(String claimName) {
        List<String> result = new ArrayList<>();
        if (claimName == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < claimName.length(); i++) {
            char c = claimName.charAt(i);
            // Only a backslash directly before a dot is consumed; a backslash before any other
            // character, or at the end, is kept as written.
            if (c == '\\' && i + 1 < claimName.length() && claimName.charAt(i + 1) == '.') {
                current.append('.');
                i++;
            } else if (c == '.') {
                // Empty segments are kept: "a..b" gives ["a", "", "b"].
                result.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last segment is always added, so "" gives [""] and "a." gives ["a", ""].
        result.add(current.toString().trim());
        return result;
    }

}
