/*
 * Wraps a right name as a value object; equals, hashCode and toString all rest on the name alone.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

/**
 * A named right of a user. Equal by name.
 */
public class Right {

    private final String name;

    public Right(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Two rights with null names are equal, since Objects.equals handles null.
        return o instanceof Right other && Objects.equals(name, other.getName());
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
