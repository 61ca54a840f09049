/*
 * Builds a UserSessionImpl from a finished JAAS login. The static createBuilder runs before the
 * super constructor. It reads the subject's principals, the handler's username and tenant, the
 * SessionToken private credentials and, when available, user details from the identity manager.
 * The instance then keeps the LoginContext for the logout in destroy, and the handler for later
 * logins; both fields are transient, so Java serialization skips them. getSubject is null before a
 * successful login and createBuilder dereferences it, so construction must follow a successful
 * login.
 */
package de.solnotor.bpc.core.auth.jaas;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.auth.jaas.SessionToken;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.security.Principal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The session of a JAAS login: user, roles, organisations (Karaf groups) and rights from the
 * principals of the logged in subject. The session ID is the one of the remote identity provider
 * when the login module passed a {@link SessionToken}, else a random one. When the tenant of the
 * login is one of the user's organisations, it is the active one and the others are inactive.
 * Destroying the session logs the subject out.
 */
public class JaasSession extends UserSessionImpl {

    private static final Logger LOGGER = LogManager.getLogger(JaasSession.class);

    private final transient LoginContext loginContext;
    private final transient BpcCallbackHandler bpcCallbackHandler;

    /**
     * @param backingEngine may be null; when it is an IdentityManager, the user's name and email
     *        are taken from it
     */
    public JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, BackingEngine backingEngine, int sessionExpirationInMinutes) {
        // createBuilder has to be static because it runs before this object exists, as the
        // argument of super.
        super(createBuilder(loginContext, bpcCallbackHandler, backingEngine, sessionExpirationInMinutes));
        this.loginContext = loginContext;
        this.bpcCallbackHandler = bpcCallbackHandler;
    }

    private static UserSessionImplBuilder createBuilder(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, BackingEngine backingEngine, int sessionExpirationInMinutes) {
        Subject subject = loginContext.getSubject();

        String loginName = null;
        Set<Role> roles = new LinkedHashSet<>();
        Set<Organisation> organisations = new LinkedHashSet<>();
        Set<Right> rights = new LinkedHashSet<>();
        // Principals are sorted by type, and types not handled here are ignored. The sets drop
        // duplicate roles, groups and rights.
        for (Principal principal : subject.getPrincipals()) {
            if (principal instanceof UserPrincipal) {
                // Only the first UserPrincipal met counts, and which one is first depends on the
                // iteration order of the subject's principal set.
                if (loginName == null) {
                    loginName = principal.getName();
                }
            } else if (principal instanceof RolePrincipal) {
                roles.add(RolesFactory.getRole(principal.getName()));
            } else if (principal instanceof GroupPrincipal) {
                organisations.add(OrganisationFactory.getOrganisation(principal.getName()));
            } else if (principal instanceof RightPrincipal rightPrincipal) {
                rights.add(RightFactory.getRight(rightPrincipal));
            }
        }
        if (loginName == null) {
            // Falls back to the name given at login when no login module added a UserPrincipal.
            loginName = bpcCallbackHandler.getUsername();
        }

        Set<InactiveOrganisation> inactiveOrganisations = new LinkedHashSet<>();
        String tenant = bpcCallbackHandler.getTenant();
        // The tenant is honoured only when it names one of the user's groups. For example, groups
        // A, B and C with tenant B give active {B} and inactive {A, C}. An empty or unknown tenant
        // leaves all groups active and none inactive.
        if (!StringUtil.isNullOrEmpty(tenant) && organisations.contains(OrganisationFactory.getOrganisation(tenant))) {
            for (Organisation organisation : organisations) {
                if (!tenant.equals(organisation.getName())) {
                    inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(organisation.getName()));
                }
            }
            organisations = new LinkedHashSet<>();
            organisations.add(OrganisationFactory.getOrganisation(tenant));
        }

        String sessionId = null;
        // With several tokens, the value of the last one read is taken; if that value is empty, a
        // random ID is used even when an earlier token had a value.
        for (SessionToken sessionToken : subject.getPrivateCredentials(SessionToken.class)) {
            sessionId = sessionToken.get();
        }
        if (StringUtil.isNullOrEmpty(sessionId)) {
            sessionId = UUIDGenerator.randomUUID();
        }

        // The 60_000L literal makes the multiplication long, so large minute counts cannot
        // overflow int; for example, 30 minutes gives 1,800,000 ms after now. No principals are
        // set, so the principals map stays empty.
        UserSessionImplBuilder builder = UserSessionImplBuilder.newInstance()
                .withSessionId(sessionId)
                .withLoginName(loginName)
                .withExpirationDate(new Date(System.currentTimeMillis() + sessionExpirationInMinutes * 60_000L))
                .withRoles(roles)
                .withOrganisations(organisations)
                .withInactiveOrganisations(inactiveOrganisations)
                .withRights(rights);

        // Name and email are optional extras. Any exception while fetching them is logged as a
        // warning and the session is built without them, so the login does not fail because of it.
        if (backingEngine instanceof IdentityManager identityManager) {
            try {
                User user = identityManager.getUser(loginName);
                if (user != null) {
                    builder.withFirstName(user.getFirstName()).withLastName(user.getLastName()).withEmail(user.getEmail());
                }
            } catch (Exception ex) {
                LOGGER.warn("Failed to get the details of the user '{}': {}", loginName, ex.getMessage());
            }
        }

        return builder;
    }

    /**
     * Holds the password; never serialized.
     */
    @JsonIgnore
    public BpcCallbackHandler getBpcCallbackHandler() {
        return bpcCallbackHandler;
    }

    /**
     * Logs the subject out of JAAS (for a remote identity provider its logout call).
     */
    @Override
    public void destroy() {
        try {
            // A LoginException is only logged, so destroying the session does not fail for it.
            loginContext.logout();
        } catch (LoginException ex) {
            LOGGER.warn("JAAS logout of the user '{}' failed: {}", getLoginName(), ex.getMessage());
        }
    }

}
