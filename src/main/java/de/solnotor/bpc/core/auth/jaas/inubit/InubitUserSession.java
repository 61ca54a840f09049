/*
 * Builds a UserSessionImpl from the inubit server's LoginResponse. builderFor runs before the
 * super constructor. It maps the role, organisation and right names of the response data through
 * the core factories, and takes the session ID and login name from the response. The expiration is
 * computed at construction from the configuration of the current identity provider, found through
 * the OSGi bundle of this class, with a fixed default when that lookup yields nothing.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A session the inubit server already holds, taken over by BPC (e.g. a session cookie carrying an
 * inubit session id): the server's answer to the session check gives the session id, the login
 * name and the user's roles, organisations (all active) and rights. The session expires after the
 * identity provider's session expiration minutes, and the server is asked about it on every check.
 */
public class InubitUserSession extends UserSessionImpl {

    private static final Logger LOGGER = LogManager.getLogger(InubitUserSession.class);

    /**
     * Used whenever the configuration lookup yields nothing or fails.
     */
    private static final int DEFAULT_SESSION_EXPIRATION_MINUTES = 8 * 60;

    public InubitUserSession(LoginResponse loginResponse) {
        super(builderFor(loginResponse));
    }

    private static UserSessionImplBuilder builderFor(LoginResponse loginResponse) {
        // Roles go into a list, so a role named twice in the response appears twice. Organisations
        // and rights go into sets and are deduplicated.
        List<Role> roles = new ArrayList<>();
        Set<Organisation> organisations = new LinkedHashSet<>();
        Set<Right> rights = new LinkedHashSet<>();
        LoginResponse.Data data = loginResponse.getData();
        // Missing data or a missing name list leaves the matching collection empty instead of
        // failing.
        if (data != null) {
            if (data.getRoles() != null) {
                for (String role : data.getRoles()) {
                    roles.add(RolesFactory.getRole(role));
                }
            }
            if (data.getOrganisations() != null) {
                for (String organisation : data.getOrganisations()) {
                    organisations.add(OrganisationFactory.getOrganisation(organisation));
                }
            }
            if (data.getRights() != null) {
                for (String right : data.getRights()) {
                    rights.add(RightFactory.getRight(right));
                }
            }
        }
        // No inactive organisations are set, so every organisation in the response is active.
        // First name, last name and email stay null.
        return UserSessionImplBuilder.newInstance()
                .withSessionId(loginResponse.getSessionId())
                .withLoginName(loginResponse.getUserName())
                .withExpirationDate(getExpirationDate(getSessionExpirationMinutes()))
                .withRoles(roles)
                .withOrganisations(organisations)
                .withRights(rights);
    }

    private static Date getExpirationDate(int minutes) {
        // Timestamp is a subclass of Date. The local time now plus the minutes is read in the
        // default time zone; for example, 480 minutes after 09:00 gives 17:00 the same day.
        return Timestamp.valueOf(LocalDateTime.now().plusMinutes(minutes));
    }

    /**
     * The setting identityProvider_sessionExpirationMinutes of the current identity provider, or
     * 480 when that configuration cannot be read.
     */
    private static int getSessionExpirationMinutes() {
        try {
            // getBundle returns null outside an OSGi framework; a null bundle, context or
            // configuration all fall through to the default.
            Bundle bundle = FrameworkUtil.getBundle(InubitUserSession.class);
            if (bundle != null && bundle.getBundleContext() != null) {
                IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundle.getBundleContext());
                if (idpConfiguration != null) {
                    return idpConfiguration.getSessionExpirationInMinutes();
                }
            }
        } catch (Exception ex) {
            // Any failure of the lookup is logged with its stack trace and the default is used, so
            // session creation does not fail because of it.
            LOGGER.warn("Failed to read the session expiration of the identity provider; using {} minutes.", DEFAULT_SESSION_EXPIRATION_MINUTES, ex);
        }
        return DEFAULT_SESSION_EXPIRATION_MINUTES;
    }

}
