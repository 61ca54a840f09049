/*
 * Supplies the current UserSession to JAX-RS resources through CXF's context mechanism. For each
 * request the servlet request is taken from the CXF message and handed to the
 * ClientSessionManager, which an OSGi service tracker provides. Any failure during the lookup,
 * including an unavailable service, is logged and becomes a null session, so resources must handle
 * null. onShutdown stops the tracker when the provider is discarded.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Lets resource methods take the user session of the request as {@code @Context UserSession}: the
 * session of the API key or of the session cookie, as the ClientSessionManager finds it; null
 * when there is none (or the API key is not usable).
 */
@Provider
public class UserSessionContextProvider implements ContextProvider<UserSession> {

    private static final Logger LOGGER = LogManager.getLogger(UserSessionContextProvider.class);

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public UserSessionContextProvider(BundleContext bundleContext) {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    public void onShutdown() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public UserSession createContext(Message message) {
        // CXF's servlet transport stores the HttpServletRequest under the key "HTTP.REQUEST";
        // without it there is nothing to find a session in.
        HttpServletRequest httpServletRequest = (HttpServletRequest) message.get("HTTP.REQUEST");
        if (httpServletRequest == null) {
            return null;
        }
        try {
            return clientSessionManagerTracker.getService().getUserSession(httpServletRequest);
        } catch (Exception ex) {
            // Logged at info with only the exception message, because a request without a session
            // is treated as a normal case and not as an error.
            LOGGER.info("No user session for the request: {}", ex.getMessage());
            return null;
        }
    }

}
