/*
 * Builds a per-request user session from an API key entry. Each role, right and organisation name
 * is turned into an object through its factory and collected into sets, which are passed along
 * with the ID, login name and expiry to the UserSessionImpl builder.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.util.StringUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session of a request authenticated with an API key: the roles, rights and organisations of
 * the key entry; the login name is the key's name (or its ID), the session ID is the key's ID
 * (never the key itself). Made for each request and not stored.
 */
public class APIKeySession extends UserSessionImpl {

    public APIKeySession(APIKey apiKey) {
        super(createBuilder(apiKey));
    }

    private static UserSessionImplBuilder createBuilder(APIKey apiKey) {
        // An entry without an ID gets the same generated ID that APIKeys.fixApiKeyIDs would store
        // for it.
        String id = StringUtil.isNullOrEmpty(apiKey.getId()) ? APIKey.generateId(apiKey.getApiKey()) : apiKey.getId();

        // LinkedHashSet keeps the entry's order and drops names whose factory results are equal.
        Set<Role> roles = new LinkedHashSet<>();
        apiKey.getRoles().forEach(name -> roles.add(RolesFactory.getRole(name)));
        Set<Right> rights = new LinkedHashSet<>();
        apiKey.getRights().forEach(name -> rights.add(RightFactory.getRight(name)));
        Set<Organisation> organisations = new LinkedHashSet<>();
        apiKey.getOrganisations().forEach(name -> organisations.add(OrganisationFactory.getOrganisation(name)));

        // getExpirationDate throws IllegalArgumentException for an unreadable date, so creating a
        // session for such an entry fails in this builder.
        return UserSessionImplBuilder.newInstance()
                .withSessionId(id)
                .withLoginName(StringUtil.isNullOrEmpty(apiKey.getName()) ? id : apiKey.getName())
                .withExpirationDate(apiKey.getExpirationDate())
                .withRoles(roles)
                .withRights(rights)
                .withOrganisations(organisations);
    }

}
