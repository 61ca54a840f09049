/*
 * Immutable holder of the private-key choice that OpenSearchHttpClientConfigCallback reads when it
 * builds the client TLS context.
 */
package de.solnotor.bpc.core.service;

/**
 * The alias (and password, may be null) of the private key used as client certificate towards
 * OpenSearch.
 */
public class OpenSearchPrivateKeyData {

    private final String alias;
    private final String password;

    public OpenSearchPrivateKeyData(String alias, String password) {
        this.alias = alias;
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // A missing password prints as null and a set one as ***, so logs show whether a key
        // password is configured without showing it.
        return "OpenSearchPrivateKeyData{alias=" + alias + ", password=" + ((password == null) ? null : "***") + "}";
    }

}
