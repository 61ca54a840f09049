package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.UserSession;

import org.apache.karaf.jaas.modules.BackingEngine;

/**
 * A JAAS backing engine that also knows the sessions of its remote identity provider. Either
 * method may throw UnsupportedOperationException.
 */
public interface ExtBackingEngine extends BackingEngine {

    /**
     * Whether the remote identity provider still knows the session.
     */
    boolean checkSession(Object sessionId);

    /**
     * The session the remote identity provider knows under this ID, or null.
     */
    UserSession getSession(Object sessionId);

    /**
     * Releases the resources of the engine.
     */
    void destroy();

}
