/*
 * Builds the session cookie and the cookie that deletes it from one fixed name and path, so the
 * browser matches the second to the first and drops it.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;

import java.util.Date;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

/**
 * Creates the session cookie (name from the core bundle configuration, path the client path,
 * value the session ID, HttpOnly, Secure when configured) and the cookie that deletes it.
 */
public class BpcCookieCreator {

    private final String cookieName;
    private final String cookiePath;

    /**
     * @param clientPath the cookie path; "/" when null or empty
     */
    public BpcCookieCreator(String cookieName, String clientPath) {
        this.cookieName = cookieName;
        // A null or empty client path becomes "/", so the cookie then covers the whole host.
        this.cookiePath = StringUtil.isNullOrEmpty(clientPath) ? "/" : clientPath;
    }

    /**
     * A cookie for the browser session (no max age).
     */
    public NewCookie createSessionCookie(UserSession userSession, boolean secure) {
        // DEFAULT_MAX_AGE leaves the max age unset, so the browser drops the cookie when it
        // closes; the last argument sets HttpOnly.
        return new NewCookie(cookieName, userSession.getSessionId(), cookiePath, null, Cookie.DEFAULT_VERSION, null,
                NewCookie.DEFAULT_MAX_AGE, null, secure, true);
    }

    /**
     * An empty cookie of the same name and path that expires at once.
     */
    public NewCookie createDeleteCookie() {
        // A max age of 0 and an expiry at the epoch both tell the browser to discard the cookie at
        // once; Secure is off here whatever the session cookie had.
        return new NewCookie(cookieName, "", cookiePath, null, Cookie.DEFAULT_VERSION, null,
                0, new Date(0), false, true);
    }

}
