/*
 * Parses a loosely typed recipients map into three read-only name sets. Each set is built
 * independently by namesOf, so a missing or wrongly typed entry only empties its own set.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The recipients of an event that is sent only to some websocket clients: users (login names),
 * roles and organisations. Read from the event property {@code _websocketRecipients}, a map with
 * the keys {@link #USERS}, {@link #ROLES} and {@link #ORGANIZATIONS}, each holding a list of names.
 */
public class WebsocketRecipients {

    public static final String USERS = "users";
    public static final String ROLES = "roles";
    public static final String ORGANIZATIONS = "organizations";

    private final Set<String> users;
    private final Set<String> roles;
    private final Set<String> organizations;

    public WebsocketRecipients(Map<?, ?> recipients) {
        this.users = namesOf(recipients, USERS);
        this.roles = namesOf(recipients, ROLES);
        this.organizations = namesOf(recipients, ORGANIZATIONS);
    }

    /**
     * Accepts any Collection under the key and turns each non-null element into text with
     * toString. A null map, a missing key or a non-collection value yields an empty set.
     * Duplicates collapse, e.g. ["a", "a", null] gives {a}.
     */
    private static Set<String> namesOf(Map<?, ?> recipients, String key) {
        Set<String> names = new HashSet<>();
        Object value = (recipients != null) ? recipients.get(key) : null;
        if (value instanceof Collection<?> collection) {
            for (Object name : collection) {
                if (name != null) {
                    names.add(name.toString());
                }
            }
        }
        // Unmodifiable, so the getters can hand out the sets without copying.
        return Collections.unmodifiableSet(names);
    }

    public Set<String> getUsers() {
        return users;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getOrganizations() {
        return organizations;
    }

    @Override
    public String toString() {
        return "WebsocketRecipients{users=" + users + ", roles=" + roles + ", organizations=" + organizations + "}";
    }

}
