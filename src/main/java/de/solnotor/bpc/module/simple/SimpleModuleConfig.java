/*
 * Holds module settings in memory, keyed by name, and notifies registered PropertyChangeListeners
 * of every stored or removed setting. Access to the map is synchronized on the instance, while
 * events are fired after the lock is released. AbstractModuleInstance registers here to react to
 * changes, and destroy() only detaches the listeners.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory ModuleConfiguration without persistence; keeps the settings in insertion order. It has
 * no event manager, so updateSetting(setting, true) only informs the property change listeners,
 * like every other change.
 */
public class SimpleModuleConfig implements ModuleConfiguration {

    /** The settings by name. */
    protected final Map<String, Setting> settings = new LinkedHashMap<>();
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public SimpleModuleConfig() {
    }

    public SimpleModuleConfig(Settings settings) {
        if (settings != null) {
            for (Setting setting : settings) {
                putSetting(setting);
            }
        }
    }

    public SimpleModuleConfig(Map<String, Setting> settings) {
        if (settings != null) {
            // The map's keys are ignored, and each setting is re-keyed by its own name.
            settings.values().forEach(this::putSetting);
        }
    }

    private void putSetting(Setting setting) {
        // Null or nameless settings are skipped silently here, whereas updateSetting and
        // removeSetting reject them with a SettingException.
        if (setting != null && setting.getName() != null) {
            this.settings.put(setting.getName(), setting);
        }
    }

    @Override
    public synchronized Setting getSetting(String name) {
        return settings.get(name);
    }

    /**
     * Returns a copy of the map; the settings are the stored ones.
     */
    @Override
    public synchronized Map<String, Setting> getSettings() {
        return new LinkedHashMap<>(settings);
    }

    @Override
    public synchronized Settings getSettingsByName(Collection<String> names) {
        // Unknown names are skipped, so the result can be shorter than the input. Its order
        // follows the given names.
        List<Setting> result = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                Setting setting = settings.get(name);
                if (setting != null) {
                    result.add(setting);
                }
            }
        }
        return new SettingsImpl(result);
    }

    @Override
    public void updateSetting(Setting setting) throws SettingException {
        updateSetting(setting, false);
    }

    @Override
    public void updateSetting(Setting setting, boolean fireModuleUpdatedEvent) throws SettingException {
        checkSetting(setting);
        Setting oldSetting;
        // Only the map update is locked. The event is fired outside the lock, so listeners run
        // without holding this configuration's monitor.
        synchronized (this) {
            oldSetting = settings.put(setting.getName(), setting);
        }
        // The old value is null when the name was new. The event fires even when the same object
        // is stored again.
        firePropertyChange(setting.getName(), oldSetting, setting);
    }

    @Override
    public void removeSetting(Setting setting) throws SettingException {
        checkSetting(setting);
        Setting oldSetting;
        synchronized (this) {
            oldSetting = settings.remove(setting.getName());
        }
        // Removing a name that is not stored fires nothing.
        if (oldSetting != null) {
            firePropertyChange(setting.getName(), oldSetting, null);
        }
    }

    private void checkSetting(Setting setting) throws SettingException {
        if (setting == null || setting.getName() == null) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "A setting without name cannot be stored.", new HashMap<>());
        }
    }

    /**
     * Informs the listeners also when the same setting object is stored again (e.g. after its value
     * was changed in place).
     */
    protected void firePropertyChange(String name, Setting oldSetting, Setting newSetting) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldSetting, newSetting);
        // PropertyChangeSupport.firePropertyChange would drop events whose old and new values are
        // equal and non-null. Calling each listener directly avoids that check. Listeners run on
        // the caller's thread, and an exception from one of them stops the rest.
        for (PropertyChangeListener listener : propertyChangeSupport.getPropertyChangeListeners()) {
            listener.propertyChange(event);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Drops all listeners; the settings stay readable.
     */
    @Override
    public void destroy() {
        // getPropertyChangeListeners returns a snapshot array, so removing listeners while looping
        // does not disturb the iteration.
        for (PropertyChangeListener listener : propertyChangeSupport.getPropertyChangeListeners()) {
            propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }
}
