/*
 * Creates and checks the CSRF tokens of user sessions. ensureCsrfToken is called by
 * ClientSessionImpl whenever a user session is set, so each stored session has a token in its
 * custom data. isValidRequest then lets safe methods and API key requests pass, and checks every
 * other request against that token. The class keeps no state of its own.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.UUIDGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the CSRF token of requests made with a session cookie. Every stored user session holds a
 * random token in its custom data under {@value CoreModule#CSRF_TOKEN_NAME} (so the client gets it
 * with the session JSON); requests that change something must send it back in the header of the
 * same name. Reading requests and requests authenticated with an API key need no token.
 */
public class CsrfTokenService {

    private static final Logger LOGGER = LogManager.getLogger(CsrfTokenService.class);

    /**
     * Compared after toUpperCase, so a lower-case "get" counts as safe too.
     */
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    /**
     * Gives the session its token unless it has one already.
     */
    static void ensureCsrfToken(UserSession userSession) {
        if (userSession != null) {
            // putIfAbsent keeps an existing token, so calling this again on the same session never
            // replaces a token the client already holds.
            userSession.getCustomData().putIfAbsent(CoreModule.CSRF_TOKEN_NAME, UUIDGenerator.randomUUID());
        }
    }

    public boolean isValidRequest(HttpServletRequest request, UserSession userSession) {
        if (request == null || userSession == null) {
            // With no request or no session there is nothing to compare, so the request is
            // refused.
            return false;
        }

        if (request.getMethod() != null && SAFE_METHODS.contains(request.getMethod().toUpperCase())) {
            return true;
        }

        // the API key is sent explicitly; no browser adds it on its own
        if (request.getHeader("X-APIKey") != null) {
            return true;
        }

        Object sessionToken = userSession.getCustomData().get(CoreModule.CSRF_TOKEN_NAME);
        String requestToken = request.getHeader(CoreModule.CSRF_TOKEN_NAME);
        // A token stored as anything other than a String counts as missing.
        if (!(sessionToken instanceof String) || requestToken == null) {
            LOGGER.info("CSRF token missing: {} {}", request.getMethod(), request.getRequestURI());
            return false;
        }

        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference;
        // lengths that differ give false.
        boolean valid = MessageDigest.isEqual(((String) sessionToken).getBytes(StandardCharsets.UTF_8), requestToken.getBytes(StandardCharsets.UTF_8));
        if (!valid) {
            LOGGER.info("CSRF token does not match: {} {}", request.getMethod(), request.getRequestURI());
        }
        return valid;
    }

}
