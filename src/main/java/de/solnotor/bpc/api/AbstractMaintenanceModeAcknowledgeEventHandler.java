/*
 * Runs a subclass reaction to a maintenance-mode event and then always reports back by posting an
 * acknowledgement event. The EventAdmin is found through a lazy tracker at acknowledgement time,
 * so the handler can be built before that service is registered.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Base of handlers that must take part in a maintenance mode change. Each such handler is counted
 * by the core module, which then waits for one acknowledgement per handler: after
 * {@link #processNewMaintenanceMode(boolean)} this base always posts
 * {@link EventRegistration#TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED} with the module ID and the handler.
 */
public abstract class AbstractMaintenanceModeAcknowledgeEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractMaintenanceModeAcknowledgeEventHandler.class);

    private final String moduleId;
    /**
     * Held for the handler's lifetime; the service is looked up only when an acknowledgement is
     * sent.
     */
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    protected AbstractMaintenanceModeAcknowledgeEventHandler(BundleContext bundleContext, String moduleId) {
        this.moduleId = moduleId;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    public abstract void processNewMaintenanceMode(boolean enabled);

    @Override
    protected void processEvent(Event event) {
        try {
            // Boolean.TRUE.equals makes a missing or non-Boolean property count as false instead
            // of throwing.
            processNewMaintenanceMode(Boolean.TRUE.equals(event.getProperty(EventRegistration.PROPERTY_ENABLED)));
        } finally {
            // The acknowledgement is sent even when the hook throws, so the count of answers still
            // comes out complete; the exception then travels on to handleEvent, which logs it.
            acknowledge();
        }
    }

    private void acknowledge() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(EventRegistration.PROPERTY_MODULE_ID, moduleId);
        // The class name tells apart several handlers registered under the same module ID.
        properties.put(EventRegistration.PROPERTY_HANDLER, getClass().getName());
        try {
            // postEvent delivers asynchronously, so this call does not wait for the receiver of
            // the acknowledgement.
            eventAdminTracker.getService().postEvent(new Event(EventRegistration.TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED, properties));
        } catch (ServiceNotFoundException ex) {
            // Without an EventAdmin the acknowledgement is lost, and this log line is the only
            // trace of it.
            LOGGER.error("{} could not acknowledge the maintenance mode change: no EventAdmin service", getClass().getSimpleName(), ex);
        }
    }

}
