/*
 * Adds the browser redirect flow to an identity provider. It builds the authentication request
 * URI, turns the returned URI into a session, chooses where the browser goes afterwards, and
 * builds the logout URI.
 */
package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * An identity provider the browser is redirected to for login and logout.
 */
public interface UserFlowIdentityProvider extends IdentityProvider {

    URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException;

    URI createAuthenticationRequestURI(String requestUrl) throws IdentityProviderException;

    /**
     * Creates the session from the URI the provider redirected the browser back to.
     */
    UserSession checkAuthenticationResponse(URI responseUri) throws IdentityProviderException;

    URI getPostAuthenticationRedirectUri(String requestUrl);

}
