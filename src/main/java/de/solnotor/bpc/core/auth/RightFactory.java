/*
 * Static factory for Right objects, built from a name or from a RightPrincipal's name; it cannot
 * be instantiated.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;

/**
 * Creates Right objects, also from the JAAS principals carrying rights.
 */
public final class RightFactory {

    private RightFactory() {
    }

    public static Right getRight(String name) {
        return new Right(name);
    }

    public static Right getRight(RightPrincipal rightPrincipal) {
        // Only the principal's name is used.
        return new Right(rightPrincipal.getName());
    }

}
