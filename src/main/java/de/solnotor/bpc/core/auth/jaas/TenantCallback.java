/*
 * Mutable holder that a login module passes to the callback handler; the tenant is null until the
 * handler fills it.
 */
package de.solnotor.bpc.core.auth.jaas;

import javax.security.auth.callback.Callback;

/**
 * JAAS callback asking for the tenant (organisation) of the login.
 */
public class TenantCallback implements Callback {

    private String tenant;

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

}
