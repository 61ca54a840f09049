/*
 * Hands the module carried by a module-loaded event to the subclass.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Base of handlers for the event fired when a module has been loaded; the module comes in the
 * property {@link EventRegistration#PROPERTY_MODULE}.
 */
public abstract class AbstractBackendModuleLoadedEventHandler extends AbstractEventHandler {

    public abstract void processLoadedModule(Module module);

    @Override
    protected void processEvent(Event event) {
        // A missing module property is passed on as null; a value of the wrong type fails the cast
        // and is logged by handleEvent.
        processLoadedModule((Module) event.getProperty(EventRegistration.PROPERTY_MODULE));
    }

}
