/*
 * Covers the session life cycle a provider serves: login by credentials, by JAAS callback handler,
 * or through requestUserSession; periodic checkSession; updateSession to switch tenant; and logout
 * by session ID. Password changes are optional and are announced by canUpdateUserPasswords.
 * isOwner lets a caller pick, among several providers, the one that made a session.
 */
package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;

/**
 * An authentication back end: creates, checks, updates and ends the user sessions of its users.
 */
public interface IdentityProvider {

    /**
     * Releases the resources of this provider; called when another provider replaces it.
     */
    void destroy();

    /**
     * Whether the session was created by this (kind of) provider.
     */
    boolean isOwner(UserSession userSession);

    /**
     * Checks the session periodically (every sessionCheckIntervalInSeconds); returns the valid
     * session or null when it is no longer valid.
     */
    UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) throws IdentityProviderException;

    UserSession login(String tenant, String username, String password) throws IdentityProviderException;

    /**
     * The handler carries user name, password and tenant in place of separate arguments.
     */
    UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException;

    /**
     * Returns a session for the same user with the given tenant as active organisation, or null.
     */
    UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException;

    /**
     * Takes only the session ID, not the session object.
     */
    void logout(String sessionId) throws IdentityProviderException;

    boolean canUpdateUserPasswords() throws IdentityProviderException;

    void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException;

    /**
     * Returns an existing or new session for the request, or null.
     */
    UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException;

}
