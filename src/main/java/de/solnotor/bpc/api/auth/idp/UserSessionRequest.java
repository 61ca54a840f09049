package de.solnotor.bpc.api.auth.idp;

/**
 * A request asking an identity provider for a user session.
 */
public interface UserSessionRequest {
}
