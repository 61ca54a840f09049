/*
 * Parses the Authorization header into a PasswordAuthentication. The "Basic " scheme is matched
 * ignoring case; the rest is Base64-decoded, read as UTF-8 and split at the first colon. Every
 * malformed form yields null instead of an exception, including bad Base64, which the catch turns
 * into null.
 */
package de.solnotor.bpc.jaxrs;

import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.HttpHeaders;

/**
 * Reads the credentials of an "Authorization: Basic ..." request header.
 */
public final class BasicAuthCredentialsProvider {

    private static final String BASIC_PREFIX = "basic ";

    private BasicAuthCredentialsProvider() {
    }

    /**
     * Null when the headers carry no readable basic authentication.
     */
    public static PasswordAuthentication getBasicAuthCredentials(HttpHeaders httpHeaders) {
        if (httpHeaders == null) {
            return null;
        }
        String authorization = httpHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
        // The header must be longer than the prefix, so "Basic " with nothing after it is rejected
        // before decoding.
        if (authorization == null || authorization.length() <= BASIC_PREFIX.length()
                || !authorization.substring(0, BASIC_PREFIX.length()).equalsIgnoreCase(BASIC_PREFIX)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            // Split at the first colon only, so the password may contain colons: "user:a:b" gives
            // user "user" and password "a:b".
            return new PasswordAuthentication(decoded.substring(0, colon), decoded.substring(colon + 1).toCharArray());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

}
