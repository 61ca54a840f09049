/*
 * Defines the operations on an identity provider's users, organisations, roles and rights. Every
 * operation comes in two overloads: one takes a leading UserSession of the requester and one does
 * not. Callers can thus choose whether to say who is asking. Users are addressed by ID, while
 * organisations, roles and rights are addressed by name. All methods declare
 * IdentityManagerException, and IdentityManagerPlaceholder implements every one of them by
 * throwing.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Set;

/**
 * Reads and changes the users, organisations, roles and rights of an identity provider. Each
 * operation also exists with the session of the user asking for it (may be null).
 */
public interface IdentityManager {

    /**
     * Returns a single User for the given ID.
     */
    User getUser(String userId) throws IdentityManagerException;

    User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException;

    /**
     * Users come back as a List, while organisations, roles and rights come back as Sets.
     */
    List<User> getUsers() throws IdentityManagerException;

    List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException;

    Set<Organisation> getOrganisations() throws IdentityManagerException;

    Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException;

    Set<Role> getRoles() throws IdentityManagerException;

    Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException;

    Set<Right> getRights() throws IdentityManagerException;

    Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException;

    /**
     * These reads are scoped to one user ID, unlike the reads above, which take no user.
     */
    Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException;

    Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException;

    Set<Role> getUserRoles(String userId) throws IdentityManagerException;

    Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException;

    Set<Right> getUserRights(String userId) throws IdentityManagerException;

    Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException;

    /**
     * addUser accepts either a bare ID or a User object, each with and without a session; the
     * password is always a separate argument, not part of User.
     */
    void addUser(String userId, String userPassword) throws IdentityManagerException;

    void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException;

    void addUser(User user, String userPassword) throws IdentityManagerException;

    void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException;

    /**
     * addOrganisation, addRight and addRole take the user ID first, then the name of the
     * organisation, right or role.
     */
    void addOrganisation(String userId, String orgName) throws IdentityManagerException;

    void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException;

    void addRight(String userId, String rightName) throws IdentityManagerException;

    void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException;

    void addRole(String userId, String roleName) throws IdentityManagerException;

    void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException;

    /**
     * Pairs an organisation with a role and takes no user; the arguments come in the order
     * organisation, then role.
     */
    void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException;

    void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException;

    void deleteUser(String userId) throws IdentityManagerException;

    void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException;

    /**
     * The delete methods keep the same argument order as the matching add methods, so
     * deleteOrganisation takes the user ID first.
     */
    void deleteOrganisation(String userId, String orgName) throws IdentityManagerException;

    void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException;

    void deleteRole(String userId, String roleName) throws IdentityManagerException;

    void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException;

    void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException;

    void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException;

    void deleteRight(String userId, String rightName) throws IdentityManagerException;

    void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException;

    /**
     * Takes a whole User with no separate ID argument, so the user is identified through that
     * object.
     */
    void updateUser(User user) throws IdentityManagerException;

    void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException;

    void updateUserPassword(String userId, String userPassword) throws IdentityManagerException;

    void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException;

    /**
     * Reports the check result as a boolean, separate from the exception declared for a failed
     * operation.
     */
    boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException;

    boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException;

}
