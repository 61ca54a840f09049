/*
 * Immutable holder of the basic-auth credentials that OpenSearchHttpClientConfigCallback puts into
 * the HTTP client.
 */
package de.solnotor.bpc.core.service;

/**
 * User name and password for basic authentication against OpenSearch.
 */
public class OpenSearchBasicAuthData {

    private final String username;
    private final String password;

    public OpenSearchBasicAuthData(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is always masked, so logging the object does not reveal it.
        return "OpenSearchBasicAuthData{username=" + username + ", password=***}";
    }

}
