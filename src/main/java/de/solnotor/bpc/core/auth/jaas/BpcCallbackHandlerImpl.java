/*
 * Holds a username, password and tenant that are set beforehand, and hands them to JAAS callbacks
 * during login. The setters must therefore run before LoginContext.login calls handle. Since the
 * values stay in the object, the same handler can answer a later login where only the tenant has
 * changed.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name, password and tenant callbacks of the JAAS login modules. Kept with the session
 * so that a tenant change can log in again.
 */
public class BpcCallbackHandlerImpl implements BpcCallbackHandler {

    private String username;
    private char[] password;
    private String tenant;

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in array order. The first unknown kind stops the loop with
        // UnsupportedCallbackException, leaving the callbacks after it unanswered. Values that
        // were never set are passed on as null.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback nameCallback) {
                nameCallback.setName(username);
            } else if (callback instanceof PasswordCallback passwordCallback) {
                passwordCallback.setPassword(password);
            } else if (callback instanceof TenantCallback tenantCallback) {
                tenantCallback.setTenant(tenant);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setPassword(char[] password) {
        // The array is kept by reference, not copied, so clearing it afterwards also clears what
        // later logins receive.
        this.password = password;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

}
