/*
 * Turns the loosely typed setting map into user ID → kind → list of names, and back again with
 * asMap. The constructor keeps only well-formed parts, and the getters return fresh sets.
 * addUserEntry and removeUserEntry change the instance itself and report whether anything changed.
 * The fallback handler relies on that report to skip writing the setting when nothing changed.
 */
package de.solnotor.bpc.core.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed view of the identity provider setting identityProvider_mappings: per user ID the
 * organisations, roles and rights kept by BPC for identity providers that cannot hold them,
 * {@code {"<userId>": {"organisations": [...], "roles": [...], "rights": [...]}}}.
 */
public class IdentityProviderMappings {

    public static final String ORGANISATIONS = "organisations";
    public static final String ROLES = "roles";
    public static final String RIGHTS = "rights";

    /**
     * Insertion-ordered at both levels, so asMap keeps the order of the users and kinds it was
     * built from.
     */
    private final Map<String, Map<String, List<String>>> mappings = new LinkedHashMap<>();

    public IdentityProviderMappings(Map<String, Object> mappingsMap) {
        // A null map gives empty mappings.
        if (mappingsMap == null) {
            return;
        }
        for (Map.Entry<String, Object> userEntry : mappingsMap.entrySet()) {
            // A user whose value is not a map is left out entirely.
            if (userEntry.getValue() instanceof Map<?, ?> userMap) {
                Map<String, List<String>> userMappings = new LinkedHashMap<>();
                // Every kept user gets all three kinds, with empty lists where the setting has
                // none. For example, {"u1": {"roles": ["admin", 5, null]}} becomes u1 →
                // organisations [], roles ["admin", "5"], rights [].
                for (String kind : List.of(ORGANISATIONS, ROLES, RIGHTS)) {
                    List<String> names = new ArrayList<>();
                    if (userMap.get(kind) instanceof Collection<?> values) {
                        for (Object value : values) {
                            // Null names are dropped, and other values are turned into strings
                            // with toString.
                            if (value != null) {
                                names.add(value.toString());
                            }
                        }
                    }
                    userMappings.put(kind, names);
                }
                mappings.put(userEntry.getKey(), userMappings);
            }
        }
    }

    /**
     * The names of the given kind (ORGANISATIONS, ROLES or RIGHTS) mapped to the user; empty for
     * an unknown user.
     */
    public Set<String> getUserEntries(String userId, String kind) {
        Map<String, List<String>> userMappings = mappings.get(userId);
        // The result is a copy, so duplicate names in the stored list appear once and callers
        // cannot change the mappings through it.
        return userMappings == null ? new LinkedHashSet<>() : new LinkedHashSet<>(userMappings.getOrDefault(kind, List.of()));
    }

    /**
     * The names of the given kind over all users.
     */
    public Set<String> getAllEntries(String kind) {
        Set<String> result = new LinkedHashSet<>();
        for (Map<String, List<String>> userMappings : mappings.values()) {
            // A name mapped to several users appears once.
            result.addAll(userMappings.getOrDefault(kind, List.of()));
        }
        return result;
    }

    /**
     * @return whether the mappings changed
     */
    public boolean addUserEntry(String userId, String kind, String name) {
        // Creates the user and the kind on demand, so adding to an unknown user adds that user.
        List<String> names = mappings
                .computeIfAbsent(userId, id -> new LinkedHashMap<>())
                .computeIfAbsent(kind, k -> new ArrayList<>());
        if (names.contains(name)) {
            return false;
        }
        names.add(name);
        return true;
    }

    /**
     * @return whether the mappings changed
     */
    public boolean removeUserEntry(String userId, String kind, String name) {
        Map<String, List<String>> userMappings = mappings.get(userId);
        // Removes only the first equal name, and the user's entry stays even when all its lists
        // become empty.
        return userMappings != null && userMappings.containsKey(kind) && userMappings.get(kind).remove(name);
    }

    /**
     * The mappings in the form of the setting value.
     */
    public Map<String, Object> asMap() {
        // Copies every list, so changing the returned map does not change these mappings.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> userEntry : mappings.entrySet()) {
            Map<String, Object> userMap = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> kindEntry : userEntry.getValue().entrySet()) {
                userMap.put(kindEntry.getKey(), new ArrayList<>(kindEntry.getValue()));
            }
            result.put(userEntry.getKey(), userMap);
        }
        return result;
    }

}
