/*
 * Abstract source of everything a proxy call needs about its target. Subclasses supply each value,
 * and the extra headers are the only state held here. They grow through addAdditionalHttpHeader.
 */
package de.solnotor.bpc.core.httpproxy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an {@link HttpProxyCall} needs to know about its target: base URL, timeout, basic auth,
 * HTTP proxy, TLS trust, the session JWT and session cookie handling, the headers to drop and the
 * headers to add. The subclasses read it from the settings of a module instance; the additional
 * headers are added per call.
 */
public abstract class HttpProxyCallConfig {

    /**
     * Insertion order is kept. Putting the same name again replaces the earlier value instead of
     * adding a second header.
     */
    private final Map<String, String> additionalHttpHeaders = new LinkedHashMap<>();

    public abstract String getBaseUrl();

    /**
     * Connection and receive timeout in seconds; 0 or less keeps the client defaults.
     */
    public abstract long getTimeout();

    public abstract boolean isBasicAuthEnabled();

    public abstract String getBasicAuthUsername();

    public abstract String getBasicAuthPassword();

    /**
     * Null or empty for no proxy server.
     */
    public abstract String getProxyServer();

    public abstract Integer getProxyServerPort();

    public abstract boolean isAllowUntrustedConnectionsEnabled();

    public abstract boolean isInjectSessionJwtEnabled();

    public abstract boolean isFilterSessionCookieEnabled();

    /**
     * The names of the headers not to forward (compared ignoring case); null for none.
     */
    public abstract List getHttpHeaderFilters();

    /**
     * The headers added to every request, never null.
     */
    public Map<String, String> getAdditionalHttpHeaders() {
        // Returns the live map, not a copy, so changes made by a caller affect every later request
        // built from this config.
        return additionalHttpHeaders;
    }

    public void addAdditionalHttpHeader(String name, String value) {
        additionalHttpHeaders.put(name, value);
    }

}
