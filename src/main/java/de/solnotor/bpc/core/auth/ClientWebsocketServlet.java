/*
 * Registers a Jetty websocket servlet with the OSGi HTTP service and decides at upgrade time
 * whether a browser may connect. createWebSocket takes the session ID and the user session from
 * the ClientSessionManager and refuses the upgrade unless both are present and belong together. An
 * accepted socket reports its connect and close back to the same manager, which attaches and
 * detaches the Jetty session. register must run before clients can connect, and unregister may be
 * called even if registration already went away.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auth.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The browsers' websocket (Jetty's own API on Pax Web's Jetty), registered at the HTTP service
 * under {@link #PATH}: the upgrade is accepted only with the session cookie of a live user session
 * (403 otherwise), and the Jetty session is kept by the {@link ClientSessionManager} with that
 * client session from its connect until its close. The client only receives; what it sends is
 * ignored.
 */
public class ClientWebsocketServlet extends WebSocketServlet {

    /**
     * The alias used both for registration and for unregister, so the two must stay the same.
     */
    public static final String PATH = "/bpc-websocket";

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger(ClientWebsocketServlet.class);

    /**
     * Transient because the servlet is serializable while these service references are not meant
     * to be serialized.
     */
    private final transient ClientSessionManager clientSessionManager;
    private final transient HttpService httpService;

    public ClientWebsocketServlet(ClientSessionManager clientSessionManager, HttpService httpService) {
        this.clientSessionManager = clientSessionManager;
        this.httpService = httpService;
    }

    public void register() throws ServletException, NamespaceException {
        // No init parameters and no HTTP context are passed, so the HTTP service's defaults apply.
        httpService.registerServlet(PATH, this, null, null);
    }

    public void unregister() {
        try {
            // An alias that is no longer registered makes the service throw; that is expected on
            // repeated shutdown and only logged at debug level.
            httpService.unregister(PATH);
        } catch (RuntimeException ex) {
            LOGGER.debug("The websocket servlet was already unregistered: {}", ex.getMessage());
        }
    }

    /**
     * Jetty finds its factory implementation through the context class loader, which the
     * websocket-servlet bundle's own loader serves (it imports the implementation dynamically).
     */
    @Override
    public void init() throws ServletException {
        // The original context class loader is saved and restored in finally, so the thread gets
        // it back even when super.init() fails.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(WebSocketServlet.class.getClassLoader());
        try {
            super.init();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Each upgrade request goes through createWebSocket, which may refuse it.
        factory.setCreator(this::createWebSocket);
    }

    /**
     * The session cookie must name the user session that ClientSessionManager finds for the
     * request; an API key alone (no client session to attach to) is refused.
     */
    Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
        HttpServletRequest httpRequest = request.getHttpServletRequest();
        // The cookie's session ID and the user session are looked up separately, and the upgrade
        // is allowed only if they agree.
        String sessionId = clientSessionManager.getSessionId(httpRequest);
        UserSession userSession;
        try {
            userSession = clientSessionManager.getUserSession(httpRequest);
        } catch (APIKeyException ex) {
            // An API key problem is treated like having no session at all, so such a request is
            // refused below.
            userSession = null;
        }
        // Example: a cookie naming session A while the manager resolves a user session B gives a
        // mismatch and a 403.
        if (sessionId == null || userSession == null || !sessionId.equals(userSession.getSessionId())) {
            try {
                response.sendForbidden("No valid session");
            } catch (IOException ex) {
                // If even the 403 cannot be sent, the upgrade is still refused through the null
                // return.
                LOGGER.debug("Refusing the websocket failed: {}", ex.getMessage());
            }
            // A null creator result tells Jetty not to open a websocket.
            return null;
        }
        return new WebSocketAdapter() {
            // Kept so that close can detach exactly the Jetty session that connect attached.
            private Session session;

            @Override
            public void onWebSocketConnect(Session session) {
                super.onWebSocketConnect(session);
                this.session = session;
                // The session ID captured at upgrade time is used, not one read again later.
                clientSessionManager.addSession(sessionId, session);
            }

            @Override
            public void onWebSocketClose(int statusCode, String reason) {
                super.onWebSocketClose(statusCode, reason);
                // Calls the overload that takes the Jetty session, which the APIKeysChecker and
                // IdentityProviderChecker calls do not use.
                clientSessionManager.removeSession(sessionId, session);
            }
        };
    }
}
