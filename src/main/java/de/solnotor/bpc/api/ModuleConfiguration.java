/*
 * Stores the settings of a module or instance by name and reports every change through java.beans
 * property change listeners. The static helper and NO_MODULE_INSTANCE_ID decide whether an
 * instance ID means the module itself, and getSettingValue wraps getSetting, so typed reads never
 * need a null check.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Map;

/**
 * The settings of a module or module instance, keyed by setting name. Every update or removal of a
 * setting is reported to the property change listeners: the event source is this configuration,
 * the property name is the setting name, the new value is the new Setting (null when removed).
 */
public interface ModuleConfiguration {

    String NO_MODULE_INSTANCE_ID = "noinstance";

    /**
     * True for null, empty or "noinstance", i.e. an ID that addresses the module and not an
     * instance.
     */
    static boolean isNoModuleInstanceId(String instanceId) {
        // Examples: null, "" and noinstance give true; any other ID gives false, even one of
        // blanks such as "  ", because only isEmpty is checked.
        return instanceId == null || instanceId.isEmpty() || NO_MODULE_INSTANCE_ID.equals(instanceId);
    }

    /**
     * Returns null when there is no setting with this name.
     */
    Setting getSetting(String name);

    /**
     * Never null: for a missing setting the returned value answers with the given defaults.
     */
    default SettingValue getSettingValue(String name) {
        // Passes the result of getSetting unchanged, null included, to SimpleSettingValueImpl; a
        // new wrapper is built on every call.
        return new SimpleSettingValueImpl(getSetting(name));
    }

    Map<String, Setting> getSettings();

    /**
     * The existing settings with the given names; missing names are skipped.
     */
    Settings getSettingsByName(Collection<String> names);

    /**
     * Adds or replaces the setting with the same name, as updateSetting(setting, true).
     */
    void updateSetting(Setting setting) throws SettingException;

    /**
     * Adds or replaces the setting with the same name; with fireModuleUpdatedEvent set, a
     * persistent configuration also announces the change to this server's handlers as module
     * updated event (the property change listeners learn of every change).
     */
    void updateSetting(Setting setting, boolean fireModuleUpdatedEvent) throws SettingException;

    void removeSetting(Setting setting) throws SettingException;

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void destroy();

}
