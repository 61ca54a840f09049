/*
 * A serializable JAAS principal for one right, compared by name alone. Two principals with the
 * same name are equal and hash alike in the subject's principal set, and two null names also count
 * as equal.
 */
package de.solnotor.bpc.core.auth.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * JAAS principal carrying a right of the user, beside Karaf's role and group principals.
 */
public class RightPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public RightPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RightPrincipal other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RightPrincipal[" + name + "]";
    }

}
