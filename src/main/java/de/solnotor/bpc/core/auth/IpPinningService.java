/*
 * Compares the client address of a request with the one stored for the session at login. The
 * stored UserIdentification is read from the session's sensitive custom data. A new identification
 * is built from the request using the header name from the core bundle configuration, and the two
 * addresses are compared.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pins a session to the client IP address of its login: a request of the session must come from
 * the same address. Sessions without a stored identification (API key sessions) are not pinned.
 */
public class IpPinningService {

    private static final Logger LOGGER = LogManager.getLogger(IpPinningService.class);

    /**
     * The key under which the login's identification is stored in the session's sensitive custom
     * data.
     */
    public static final String USER_IDENTIFICATION_KEY = "userIdentificationObject";

    private final CoreBundleConfiguration coreBundleConfiguration;

    public IpPinningService(CoreBundleConfiguration coreBundleConfiguration) {
        this.coreBundleConfiguration = coreBundleConfiguration;
    }

    public boolean isValidRequest(HttpServletRequest request, UserSession userSession) {
        if (request == null || userSession == null) {
            return false;
        }

        Object stored = userSession.getSensitiveCustomData().get(USER_IDENTIFICATION_KEY);
        // A missing value, or one of another type, means the session is not pinned, and the
        // request passes.
        if (!(stored instanceof UserIdentification storedIdentification)) {
            return true;
        }

        // The configured header name is passed on, so a header set by a proxy can supply the
        // address instead of the direct peer.
        UserIdentification current = new UserIdentification(request, coreBundleConfiguration.getIpPinningCheckHttpHeaderName());
        boolean valid = storedIdentification.hasSameIpAddress(current);
        if (!valid) {
            LOGGER.warn("IP pinning check failed for user '{}': {} instead of {}", userSession.getLoginName(), current.getIpAddress(), storedIdentification.getIpAddress());
        }
        return valid;
    }

}
