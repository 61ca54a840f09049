/*
 * Gives callers access to an identity provider's fallback handler, so they can read it or replace
 * it without knowing the provider's concrete class.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;

/**
 * An identity provider that leaves the operations it does not support (organisations, roles and
 * rights of users) to a fallback handler.
 */
public interface IdentityProviderWithUnsupportedOperationsFallbackHandler {

    UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler();

    /**
     * Null removes the handler.
     */
    void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler handler);

}
