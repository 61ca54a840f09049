/*
 * Static factory for Organisation and InactiveOrganisation objects, including the one named
 * "default"; it cannot be instantiated, and every call returns a new object.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;

/**
 * Creates Organisation objects, active and inactive ones, and the default organisation every
 * user of an OpenID Connect provider belongs to.
 */
public final class OrganisationFactory {

    /**
     * The name given to the default organisation.
     */
    public static final String DEFAULT_ORGANISATION_NAME = "default";

    private OrganisationFactory() {
    }

    public static Organisation getOrganisation(String name) {
        return new Organisation(name);
    }

    public static InactiveOrganisation getInactiveOrganisation(String name) {
        return new InactiveOrganisation(name);
    }

    public static Organisation getDefaultOrganisation() {
        return new Organisation(DEFAULT_ORGANISATION_NAME);
    }

}
