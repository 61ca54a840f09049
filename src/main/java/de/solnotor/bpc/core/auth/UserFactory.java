/*
 * Builds a User from the five given values, passed through unchanged and in the same order.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

/**
 * Creates User objects.
 */
public final class UserFactory {

    private UserFactory() {
    }

    public static User getUser(String id, String loginName, String firstName, String lastName, String email) {
        return new User(id, loginName, firstName, lastName, email);
    }

}
