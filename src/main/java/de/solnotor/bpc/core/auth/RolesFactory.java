/*
 * Static factory for Role objects; it cannot be instantiated.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Role;

/**
 * Creates Role objects.
 */
public final class RolesFactory {

    private RolesFactory() {
    }

    public static Role getRole(String name) {
        return new Role(name);
    }

}
