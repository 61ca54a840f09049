/*
 * Ties one client's session ID to its optional user session and to its open websocket connections.
 * Websockets are added and removed one by one, or all closed at once, and can be read as a copied
 * list.
 */
package de.solnotor.bpc.api.auth;

import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;

/**
 * The server side record of one client: its user session (may be null) and the websocket
 * connections opened with it.
 */
public interface ClientSession {

    String getSessionId();

    /**
     * An ID standing for the session ID that can be shown to others (e.g. admins) without handing
     * out the session ID itself.
     */
    String getNonHijackableSessionId();

    UserSession getUserSession();

    void setUserSession(UserSession userSession);

    void addWebsocketSession(Session websocketSession);

    void removeWebsocketSession(Session websocketSession);

    /**
     * A copy: callers may add or remove websockets while iterating it.
     */
    ArrayList<Session> getWebsocketSessions();

    void closeAndRemoveAllWebsocketSessions();

}
