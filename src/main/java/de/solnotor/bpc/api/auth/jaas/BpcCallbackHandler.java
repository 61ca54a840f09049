/*
 * Credential holder for a JAAS login; the password is taken as a char array and has no getter
 * here.
 */
package de.solnotor.bpc.api.auth.jaas;

import javax.security.auth.callback.CallbackHandler;

/**
 * JAAS callback handler holding the credentials of a login: user name, password and tenant.
 */
public interface BpcCallbackHandler extends CallbackHandler {

    void setUsername(String username);

    String getUsername();

    void setPassword(char[] password);

    void setTenant(String tenant);

    String getTenant();

}
