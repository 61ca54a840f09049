/*
 * Asked once per OSGi Event; true keeps that event away from the websocket clients.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Decides whether an event is blacklisted, i.e. must not be forwarded to the websocket clients.
 */
public interface EventFilter {

    boolean isBlacklisted(Event event);

}
