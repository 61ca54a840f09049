/*
 * Differs from Organisation only in type; it stays equal to an active organisation of the same
 * name.
 */
package de.solnotor.bpc.api.auth;

/**
 * An organisation the user has but which is not active in the current session.
 */
public class InactiveOrganisation extends Organisation {

    public InactiveOrganisation(String name) {
        super(name);
    }
}
