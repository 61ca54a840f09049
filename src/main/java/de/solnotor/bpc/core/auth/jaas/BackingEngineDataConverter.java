/*
 * Static helpers that query a Karaf JAAS BackingEngine and map its principals to BPC users,
 * organisations and roles through the core factories. Lists keep the engine's order. Sets are
 * LinkedHashSets, which drop duplicates by the equals of the factory objects and keep the order in
 * which items were first seen. The per-user queries can first check that the user exists and raise
 * IM_USER_NOT_FOUND otherwise; without that check, an unknown user just yields whatever the engine
 * lists for the name.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

/**
 * Turns the data of a Karaf JAAS backing engine into BPC objects: users, organisations (the Karaf
 * groups) and roles. Karaf users have only a name, which is their ID and login name.
 */
public final class BackingEngineDataConverter {

    private BackingEngineDataConverter() {
    }

    /**
     * Null when the engine does not know the user.
     */
    public static User getUser(BackingEngine backingEngine, String userId) {
        // A null from lookupUser for an unknown name is passed on as null, not turned into an
        // exception.
        UserPrincipal userPrincipal = backingEngine.lookupUser(userId);
        return userPrincipal == null ? null : asUser(userPrincipal);
    }

    public static List<User> getUsers(BackingEngine backingEngine) {
        List<User> users = new ArrayList<>();
        // Every listed principal becomes one User, so the list has one entry per user of the
        // engine.
        for (UserPrincipal userPrincipal : backingEngine.listUsers()) {
            users.add(asUser(userPrincipal));
        }
        return users;
    }

    public static Set<Organisation> getOrganisations(BackingEngine backingEngine) {
        Set<Organisation> organisations = new LinkedHashSet<>();
        // Only the keys of the group map are used; its values are ignored here.
        for (GroupPrincipal groupPrincipal : backingEngine.listGroups().keySet()) {
            organisations.add(OrganisationFactory.getOrganisation(groupPrincipal.getName()));
        }
        return organisations;
    }

    /**
     * All roles: those of every user and every group.
     */
    public static Set<Role> getRoles(BackingEngine backingEngine) {
        Set<Role> roles = new LinkedHashSet<>();
        // Users are scanned first, then groups. A role held by both appears once, at the position
        // where it was first seen.
        for (UserPrincipal userPrincipal : backingEngine.listUsers()) {
            roles.addAll(asRoles(backingEngine.listRoles(userPrincipal)));
        }
        for (GroupPrincipal groupPrincipal : backingEngine.listGroups().keySet()) {
            roles.addAll(asRoles(backingEngine.listRoles(groupPrincipal)));
        }
        return roles;
    }

    public static Set<Role> asRoles(List<RolePrincipal> rolePrincipals) {
        Set<Role> roles = new LinkedHashSet<>();
        // A null list gives an empty set instead of failing.
        if (rolePrincipals != null) {
            for (RolePrincipal rolePrincipal : rolePrincipals) {
                roles.add(RolesFactory.getRole(rolePrincipal.getName()));
            }
        }
        return roles;
    }

    /**
     * @param checkUserExists whether an unknown user is an error (else the result is empty)
     */
    public static Set<Organisation> getUserOrganisations(BackingEngine backingEngine, String userId, boolean checkUserExists) throws IdentityManagerException {
        if (checkUserExists) {
            // The check runs before any listing, so with the flag set an unknown user raises the
            // exception instead of getting an empty set.
            checkUserExists(backingEngine, userId);
        }
        Set<Organisation> organisations = new LinkedHashSet<>();
        // The query uses a new UserPrincipal built from the ID, not the principal object the
        // engine holds.
        List<GroupPrincipal> groupPrincipals = backingEngine.listGroups(new UserPrincipal(userId));
        if (groupPrincipals != null) {
            for (GroupPrincipal groupPrincipal : groupPrincipals) {
                organisations.add(OrganisationFactory.getOrganisation(groupPrincipal.getName()));
            }
        }
        return organisations;
    }

    /**
     * @param checkUserExists whether an unknown user is an error (else the result is empty)
     */
    public static Set<Role> getUserRoles(BackingEngine backingEngine, String userId, boolean checkUserExists) throws IdentityManagerException {
        if (checkUserExists) {
            checkUserExists(backingEngine, userId);
        }
        return asRoles(backingEngine.listRoles(new UserPrincipal(userId)));
    }

    private static void checkUserExists(BackingEngine backingEngine, String userId) throws IdentityManagerException {
        if (backingEngine.lookupUser(userId) == null) {
            // The user ID is put in a map under "user", matching the ${user} placeholder of the
            // message; no cause exception is passed.
            throw new IdentityManagerException(CoreErrorCode.IM_USER_NOT_FOUND, "The user '${user}' does not exist.", MapUtil.mapOf("user", userId), null);
        }
    }

    private static User asUser(UserPrincipal userPrincipal) {
        // A Karaf principal has only a name, so the name serves as both ID and login name. First
        // name, last name and email are empty strings, not null.
        return UserFactory.getUser(userPrincipal.getName(), userPrincipal.getName(), "", "", "");
    }

}
