/*
 * Holds one client's state for the session manager: the session ID it was created with, a random
 * substitute ID made once in the constructor, the current user session, and the list of attached
 * websockets. Every user session, whether given to the constructor or set later, passes through
 * setUserSession. That method makes sure a CSRF token exists before the session becomes visible.
 * The websocket list is copy-on-write, and callers always get a fresh copy of it, so adding,
 * removing and iterating can happen from different threads.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;

/**
 * One client session of the ClientSessionManager: the user session, the websockets attached to it
 * and a random non-hijackable ID that stands for the session ID where others see the session. A
 * user session put in gets its CSRF token (see {@link CsrfTokenService}).
 */
public class ClientSessionImpl implements ClientSession {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionImpl.class);

    /**
     * The real session ID, which toString leaves out.
     */
    private final String sessionId;
    /**
     * Fixed for the life of the object; a new instance gets a new value even for the same session
     * ID.
     */
    private final String nonHijackableSessionId;
    /**
     * Volatile so a replaced user session is seen at once by threads that read it without holding
     * a lock.
     */
    private volatile UserSession userSession;

    // Websockets are added and removed outside the manager's lock while messages are sent.
    private final List<Session> websocketSessions = new CopyOnWriteArrayList<>();

    public ClientSessionImpl(String sessionId, UserSession userSession) {
        this.sessionId = sessionId;
        this.nonHijackableSessionId = UUIDGenerator.randomUUID();
        setUserSession(userSession);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getNonHijackableSessionId() {
        return nonHijackableSessionId;
    }

    @Override
    public UserSession getUserSession() {
        return userSession;
    }

    @Override
    public void setUserSession(UserSession userSession) {
        // The token is added before the field is assigned, so no reader sees the session without a
        // token; a session that already has one keeps it.
        CsrfTokenService.ensureCsrfToken(userSession);
        this.userSession = userSession;
    }

    @Override
    public void addWebsocketSession(Session websocketSession) {
        // Skips null and a session already in the list.
        if (websocketSession != null && !websocketSessions.contains(websocketSession)) {
            websocketSessions.add(websocketSession);
        }
    }

    @Override
    public void removeWebsocketSession(Session websocketSession) {
        websocketSessions.remove(websocketSession);
    }

    @Override
    public ArrayList<Session> getWebsocketSessions() {
        // Returns a new list each time, so callers may change or iterate it without touching the
        // stored list.
        return new ArrayList<>(websocketSessions);
    }

    @Override
    public void closeAndRemoveAllWebsocketSessions() {
        // Loops over a copy, which lets the entry be removed from the live list inside the loop.
        for (Session websocketSession : getWebsocketSessions()) {
            try {
                if (websocketSession.isOpen()) {
                    websocketSession.close();
                }
            } catch (Exception ex) {
                // A failed close is only logged; the websocket is still removed below, so one
                // broken connection does not keep the others open.
                LOGGER.warn("Failed to close a websocket session: {}", ex.getMessage());
            }
            websocketSessions.remove(websocketSession);
        }
    }

    @Override
    public String toString() {
        // never the session ID
        return "ClientSessionImpl[nonHijackableSessionId=" + nonHijackableSessionId
                + ", userSession=" + userSession + ", websockets=" + websocketSessions.size() + "]";
    }

}
