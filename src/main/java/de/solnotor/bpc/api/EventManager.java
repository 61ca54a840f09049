/*
 * Sends BPC events in two forms, either one named property or one event object, while broadcast()
 * gives a separate channel for configuration changes that also reaches the other connected BPC
 * servers. Handlers read these events through the topics and property names that EventRegistration
 * defines.
 */
package de.solnotor.bpc.api;

/**
 * OSGi service that fires BPC events through the OSGi EventAdmin. The topics and properties the
 * handlers expect are the constants of {@link EventRegistration}.
 */
public interface EventManager {

    /**
     * The event property that holds the object given to {@link #fireEvent(String, Object)}.
     */
    String EVENT_OBJECT_PROPERTY_NAME = "eventObject";

    /**
     * Fires an event with one property.
     */
    void fireEvent(String topic, String key, Object value);

    /**
     * Fires an event that carries the given object in the property {@link #EVENT_OBJECT_PROPERTY_NAME}.
     */
    void fireEvent(String topic, Object eventObject);

    /**
     * @return the configuration change notifications, sent to this server's handlers and to the
     *         other connected BPC servers
     */
    ConfigurationBroadcast broadcast();

    /**
     * Tells about changes of the module configuration made through the configuration endpoint.
     */
    interface ConfigurationBroadcast {

        /**
         * moduleUpdated covers module-level settings; the instance methods name the instance ID,
         * and all of them except moduleInstanceDeleted also name the instance type.
         */
        void moduleUpdated(String moduleId);

        void moduleInstanceCreated(String moduleId, String instanceId, String instanceType);

        void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType);

        void moduleInstanceDeleted(String moduleId, String instanceId);

        void moduleSettingDeleted(String moduleId, String settingName);

        /**
         * The deleted setting is given by its name only.
         */
        void moduleInstanceSettingDeleted(String moduleId, String instanceId, String instanceType, String settingName);

    }

}
