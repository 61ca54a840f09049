/*
 * Gives every BPC event handler one flow: handleEvent asks canProcessEvent and then calls
 * processEvent. Subclasses override only these two hooks and never see exceptions reach the event
 * dispatcher.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of all BPC event handlers, registered as OSGi EventHandler services by
 * {@link EventRegistration}. An event is processed only when {@link #canProcessEvent(Event)}
 * accepts it; exceptions thrown while processing are logged, not passed to the EventAdmin.
 */
public abstract class AbstractEventHandler implements EventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractEventHandler.class);

    @Override
    public void handleEvent(Event event) {
        try {
            // The filter call sits inside the try, so an exception from an overridden
            // canProcessEvent is logged as well.
            if (canProcessEvent(event)) {
                processEvent(event);
            }
        } catch (Exception ex) {
            // Logging the topic together with the handler class tells which event a failing
            // handler was processing.
            LOGGER.error("{} failed to process an event with the topic '{}'", getClass().getName(), event.getTopic(), ex);
        }
    }

    /**
     * @return whether the event shall be processed; true unless overridden
     */
    protected boolean canProcessEvent(Event event) {
        return true;
    }

    protected abstract void processEvent(Event event);

}
