/*
 * Unwraps the module from the event and passes it to the subclass hook.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Base of handlers for the event fired when a module has been loaded and its automatically created
 * instances exist; the module comes in the property {@link EventRegistration#PROPERTY_MODULE}.
 */
public abstract class AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractEventHandler {

    public abstract void processModule(Module module);

    @Override
    protected void processEvent(Event event) {
        // A property of another type throws ClassCastException, which
        // AbstractEventHandler.handleEvent logs; a missing property reaches processModule as null.
        processModule((Module) event.getProperty(EventRegistration.PROPERTY_MODULE));
    }

}
