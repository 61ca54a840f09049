/*
 * Implements IdentityManager for an identity provider of none by refusing every operation. A
 * single shared instance is handed out through getInstance. Every method, read or write, with or
 * without a session, throws a new IdentityManagerUnsupportedOperationException built from one
 * fixed message key. The class holds no state.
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
 * The identity manager in use while the identity provider is none: every operation is
 * unsupported.
 */
public final class IdentityManagerPlaceholder implements IdentityManager {

    /**
     * Passed as the message of every exception thrown; the second constructor argument is always
     * null.
     */
    private static final String MESSAGE_KEY = "CORE_ERROR_IDENTITY_PROVIDER_UNSUPPORTED_OPERATION";

    /**
     * Created eagerly during class initialisation, so getInstance never returns null.
     */
    private static final IdentityManagerPlaceholder INSTANCE = new IdentityManagerPlaceholder();

    /**
     * Private, so no second instance can be made and callers must go through getInstance.
     */
    private IdentityManagerPlaceholder() {
    }

    public static IdentityManagerPlaceholder getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new exception on every call rather than sharing one, so each throw carries the
     * stack trace of the method that asked for it.
     */
    private static IdentityManagerUnsupportedOperationException unsupported() {
        return new IdentityManagerUnsupportedOperationException(MESSAGE_KEY, null);
    }

    /**
     * The throw ends every method, so the non-void ones like this one need no return statement.
     */
    @Override
    public User getUser(String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * A caller listing users gets the exception, not an empty list, so code that must work without
     * a provider has to handle it.
     */
    @Override
    public List<User> getUsers() throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Organisations, roles and rights behave the same way, and no empty set is ever returned.
     */
    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Per-user reads fail even for an existing user ID, because the ID is never looked at.
     */
    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Writes throw before anything changes, and their arguments, including the password, are never
     * read.
     */
    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Adding organisations, rights and roles to a user is refused in the same way.
     */
    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * The organisation-role pairing cannot be added either.
     */
    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Deletions are refused too, so nothing can be removed while this instance is in use.
     */
    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Updates of user data and passwords throw the same exception.
     */
    @Override
    public void updateUser(User user) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * Never returns false for a wrong password; the check itself is refused, so callers cannot
     * read a missing provider from the return value.
     */
    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

    /**
     * The overload that takes a session behaves the same way, and the session is ignored like
     * every other argument.
     */
    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        throw unsupported();
    }

}
