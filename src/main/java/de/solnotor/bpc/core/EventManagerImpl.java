/*
 * Turns events into OSGi EventAdmin posts. Both fireEvent forms build a property map and pass it
 * to postEvent, which fetches EventAdmin from the tracker on every call, so a missing service
 * produces a logged error instead of an exception for the caller. The object returned by
 * broadcast() maps each kind of configuration change to send(). send() always fills the same five
 * properties and posts them on the broadcast topic. The tracker is created in the constructor and
 * handed to BpcServicesTracker.stopAll by destroy().
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The EventManager on the OSGi EventAdmin: events are posted asynchronously.
 * <p>
 * The configuration broadcast goes to the other BPC servers: each call posts one event on
 * {@link #TOPIC_CONFIGURATION_BROADCAST}, which the link to the other servers forwards. This
 * server's own handlers learn about configuration changes from the module configuration itself.
 */
public class EventManagerImpl implements EventManager {

    private static final Logger LOGGER = LogManager.getLogger(EventManagerImpl.class);

    /** A configuration change to tell the other servers; properties type, moduleId, instanceId, instanceType, settingName. */
    public static final String TOPIC_CONFIGURATION_BROADCAST = "de/solnotor/bpc-backend/Configuration/broadcast";

    /**
     * getService() is called for each post rather than once, so no EventAdmin reference is held
     * between events.
     */
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    public EventManagerImpl(BundleContext bundleContext) {
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void fireEvent(String topic, String key, Object value) {
        // A new single-entry map is made per call, so events never share a property map.
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        postEvent(topic, properties);
    }

    @Override
    public void fireEvent(String topic, Object eventObject) {
        // The object form is the key-value form with the interface's EVENT_OBJECT_PROPERTY_NAME as
        // key, so handlers read the object from that one property.
        fireEvent(topic, EVENT_OBJECT_PROPERTY_NAME, eventObject);
    }

    private void postEvent(String topic, Map<String, Object> properties) {
        try {
            // A ServiceNotFoundException from the tracker is caught and logged here, so the event
            // is dropped and the caller goes on. EventAdmin.postEvent returns without waiting for
            // the handlers.
            eventAdminTracker.getService().postEvent(new Event(topic, properties));
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Could not fire the event {}", topic, ex);
        }
    }

    @Override
    public ConfigurationBroadcast broadcast() {
        // A new anonymous instance is made per call. It holds no state of its own, and every
        // method goes straight to send, so callers may keep it or discard it.
        return new ConfigurationBroadcast() {
            @Override
            public void moduleUpdated(String moduleId) {
                // Fields that do not apply to a change are passed as null. For example,
                // moduleUpdated("m1") posts type=moduleUpdated, moduleId=m1, and null for
                // instanceId, instanceType and settingName.
                send("moduleUpdated", moduleId, null, null, null);
            }

            @Override
            public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {
                send("moduleInstanceCreated", moduleId, instanceId, instanceType, null);
            }

            @Override
            public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {
                send("moduleInstanceUpdated", moduleId, instanceId, instanceType, null);
            }

            @Override
            public void moduleInstanceDeleted(String moduleId, String instanceId) {
                send("moduleInstanceDeleted", moduleId, instanceId, null, null);
            }

            @Override
            public void moduleSettingDeleted(String moduleId, String settingName) {
                send("moduleSettingDeleted", moduleId, null, null, settingName);
            }

            @Override
            public void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName) {
                send("moduleInstanceSettingDeleted", moduleId, instanceId, instanceType, settingName);
            }
        };
    }

    private void send(String type, String moduleId, String instanceId, String instanceType, String settingName) {
        // All five keys are always put, null or not, so every broadcast event has the same
        // property names whatever its kind; receivers tell the cases apart by "type".
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", type);
        properties.put("moduleId", moduleId);
        properties.put("instanceId", instanceId);
        properties.put("instanceType", instanceType);
        properties.put("settingName", settingName);
        postEvent(TOPIC_CONFIGURATION_BROADCAST, properties);
    }

}
