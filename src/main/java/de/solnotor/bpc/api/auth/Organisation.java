/*
 * Value object wrapping one name; equality, hash and toString all use only that name.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

/**
 * A named organisation (tenant/group) of a user. Equal by name, also across active and inactive
 * organisations.
 */
public class Organisation {

    private final String name;

    public Organisation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof admits subclasses, so an InactiveOrganisation equals an Organisation of the
        // same name. Two null names are also equal.
        return o instanceof Organisation other && Objects.equals(name, other.getName());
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
