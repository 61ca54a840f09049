/*
 * Wraps a role name as a value object; equals, hashCode and toString all rest on the name alone.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

/**
 * A named role of a user. Equal by name.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Two roles with null names are equal, since Objects.equals handles null.
        return o instanceof Role other && Objects.equals(name, other.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
