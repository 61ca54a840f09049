/*
 * Lays the stored settings of one module or instance over its defaults in the inherited settings
 * map, which holds the effective setting for each name. Every setting put there is a new object
 * stamped with this configuration's module, instance and type IDs, and topped up with the custom
 * fields and type of the default of the same name. updateSetting and removeSetting write through
 * ModuleManagerImpl first and only then change the map, under the object lock. Listeners and the
 * module updated event are notified after the lock is released. applyStoredSettings takes settings
 * read elsewhere without writing, and storeSettings writes the own settings of a new instance.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.MapUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;


/**
 * The configuration of a module or module instance whose settings are kept as documents in the
 * "bpc-configuration" index (one document per setting, ID moduleId_instanceId_name). The default
 * settings lie under the stored ones: a setting that was never stored, or whose document was
 * removed, has its default. Each change is written to the index, reported to the property change
 * listeners and, as module updated event, to the event handlers of this server.
 */
public class ModuleConfigurationImpl extends SimpleModuleConfig {

    /**
     * Writes and deletes the setting documents and fires the module updated events for this
     * configuration.
     */
    private final ModuleManagerImpl moduleManager;
    private final String moduleId;
    private final String instanceId;
    private final String instanceType;

    /** The defaults by name, stamped with the IDs of this configuration. */
    private final Map<String, Setting> defaultSettings = new LinkedHashMap<>();
    /** The names of the settings with an own value (stored, or to be stored by storeSettings). */
    private final Set<String> ownSettingNames = new LinkedHashSet<>();
    /**
     * Guarded by the object lock; set by storeSettings and applyStoredSettings.
     */
    private boolean stored;

    /**
     * @param instanceId "noinstance" for the settings of the module itself
     * @param instanceType "none" for the module itself and for instances of modules without types
     * @param defaultConfiguration the default settings; may be null
     * @param ownSettings the settings read from the index, or the settings of a new instance
     * @param stored whether the own settings were read from the index
     */
    ModuleConfigurationImpl(ModuleManagerImpl moduleManager, String moduleId, String instanceId, String instanceType,
            ModuleConfiguration defaultConfiguration, Collection<Setting> ownSettings, boolean stored) {
        this.moduleManager = moduleManager;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.stored = stored;

        // Defaults go in first, so an own setting of the same name replaces its default in
        // settings below.
        if (defaultConfiguration != null) {
            for (Setting defaultSetting : defaultConfiguration.getSettings().values()) {
                // A new SimpleSettingImpl is stamped, not the default configuration's own setting
                // object.
                SimpleSettingImpl copy = new SimpleSettingImpl(defaultSetting);
                stamp(copy);
                defaultSettings.put(copy.getName(), copy);
                settings.put(copy.getName(), copy);
            }
        }
        if (ownSettings != null) {
            for (Setting ownSetting : ownSettings) {
                // Settings without a name are skipped without an error, unlike updateSetting,
                // which throws.
                if (ownSetting != null && ownSetting.getName() != null) {
                    // withDefaults reads defaultSettings, which is why the defaults loop has to
                    // run first.
                    settings.put(ownSetting.getName(), withDefaults(ownSetting));
                    ownSettingNames.add(ownSetting.getName());
                }
            }
        }
    }

    public String getModuleId() {
        return moduleId;
    }

    /**
     * @return the instance ID, "noinstance" for the configuration of a module
     */
    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    /**
     * True once the own settings are in the index.
     */
    synchronized boolean isStored() {
        // synchronized so the value written under the lock by storeSettings or applyStoredSettings
        // is seen, since the field is not volatile.
        return stored;
    }

    /**
     * Stores the setting and fires the module updated event.
     */
    @Override
    public void updateSetting(Setting setting) throws SettingException {
        updateSetting(setting, true);
    }

    /**
     * Stores a copy of the setting (stamped with the IDs of this configuration, with the custom
     * fields and type of the default it lacks) and reports it to the listeners; the module updated
     * event only with fireModuleUpdatedEvent.
     */
    @Override
    public void updateSetting(Setting setting, boolean fireModuleUpdatedEvent) throws SettingException {
        // Checked before the lock; a null setting or name throws SettingException before anything
        // is written.
        checkSetting(setting);
        Setting newSetting;
        Setting oldSetting;
        synchronized (this) {
            newSetting = withDefaults(setting);
            // Written to the index before the map changes, so if storeSetting throws, the
            // effective setting and ownSettingNames stay as they were.
            moduleManager.storeSetting(newSetting);
            oldSetting = settings.put(newSetting.getName(), newSetting);
            ownSettingNames.add(newSetting.getName());
        }
        // Listeners and the event run after the lock is released, so slow handlers do not hold up
        // other callers of this configuration.
        firePropertyChange(newSetting.getName(), oldSetting, newSetting);
        if (fireModuleUpdatedEvent) {
            moduleManager.fireModuleUpdatedEvent(this, List.of(newSetting));
        }
    }

    /**
     * Removes the stored setting; its default, if there is one, applies again. The listeners get the
     * default as new value (null without default); the module updated event carries the default, or
     * the removed setting with the value null.
     */
    @Override
    public void removeSetting(Setting setting) throws SettingException {
        checkSetting(setting);
        String name = setting.getName();
        Setting oldSetting;
        Setting defaultSetting;
        synchronized (this) {
            // Deleted from the index first; if that throws, nothing in memory changes.
            moduleManager.deleteSetting(moduleId, instanceId, name);
            ownSettingNames.remove(name);
            // A new copy of the default goes into settings, so the map entry is never the same
            // object as the one in defaultSettings.
            defaultSetting = defaultSettings.containsKey(name) ? new SimpleSettingImpl(defaultSettings.get(name)) : null;
            // Without a default the name leaves settings; oldSetting is whatever was in effect,
            // and null if the name was never set.
            oldSetting = (defaultSetting != null) ? settings.put(name, defaultSetting) : settings.remove(name);
        }
        firePropertyChange(name, oldSetting, defaultSetting);
        // Without a default the event still needs a setting with a name, so the old one (or the
        // given one) is copied with the value null, e.g. removing an own "timeout" that has no
        // default sends "timeout" with the value null.
        moduleManager.fireModuleUpdatedEvent(this, List.of(defaultSetting != null ? defaultSetting : withoutValue(oldSetting != null ? oldSetting : setting)));
    }

    /**
     * Writes the own settings to the index (the settings of a new instance).
     */
    synchronized void storeSettings() throws SettingException {
        // Only own settings are written; a default without an own value gets no document. If a
        // write throws, the rest are not written and stored stays false.
        for (String name : ownSettingNames) {
            moduleManager.storeSetting(settings.get(name));
        }
        stored = true;
    }

    /**
     * Takes the settings read from the index as own settings (after another server changed them):
     * each setting whose value changed is reported to the listeners and, all together, with one
     * module updated event. Nothing is written.
     *
     * @return the changed settings (removed ones without default with the value null)
     */
    List<Setting> applyStoredSettings(Collection<Setting> storedSettings) {
        // Settings without a name are dropped, and a later duplicate name overwrites an earlier
        // one here.
        Map<String, Setting> newOwnSettings = new LinkedHashMap<>();
        for (Setting storedSetting : storedSettings) {
            if (storedSetting != null && storedSetting.getName() != null) {
                newOwnSettings.put(storedSetting.getName(), storedSetting);
            }
        }

        List<PropertyChangeEvent> changes = new ArrayList<>();
        List<Setting> changedSettings = new ArrayList<>();
        synchronized (this) {
            // Both the current names and the stored names are visited, so a name missing from the
            // store falls back to its default or is removed, and a new stored name is added.
            Set<String> names = new LinkedHashSet<>(settings.keySet());
            names.addAll(newOwnSettings.keySet());
            for (String name : names) {
                Setting newSetting;
                if (newOwnSettings.containsKey(name)) {
                    newSetting = withDefaults(newOwnSettings.get(name));
                } else if (defaultSettings.containsKey(name)) {
                    newSetting = new SimpleSettingImpl(defaultSettings.get(name));
                } else {
                    newSetting = null;
                }

                Setting oldSetting = settings.get(name);
                // Only a different value or type counts as a change; a setting that differs only
                // in custom fields or IDs keeps the old object and is not reported.
                if (!isSameSetting(oldSetting, newSetting)) {
                    if (newSetting != null) {
                        settings.put(name, newSetting);
                    } else {
                        settings.remove(name);
                    }
                    changes.add(new PropertyChangeEvent(this, name, oldSetting, newSetting));
                    // A removed setting is reported as a copy of the old one with value null, so
                    // the event still carries its name.
                    changedSettings.add(newSetting != null ? newSetting : withoutValue(oldSetting));
                }
            }
            // The own names are replaced as a whole, unchanged settings included, so a later
            // removeSetting or storeSettings works on what the index holds.
            ownSettingNames.clear();
            ownSettingNames.addAll(newOwnSettings.keySet());
            stored = true;
        }

        // The events collected under the lock are fired after it is released, in the order of the
        // loop above.
        for (PropertyChangeEvent change : changes) {
            firePropertyChange(change.getPropertyName(), (Setting) change.getOldValue(), (Setting) change.getNewValue());
        }
        // No module updated event when nothing changed.
        if (!changedSettings.isEmpty()) {
            moduleManager.fireModuleUpdatedEvent(this, changedSettings);
        }
        return changedSettings;
    }

    /**
     * Two nulls are the same; exactly one null is a change.
     */
    private static boolean isSameSetting(Setting a, Setting b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(a.getValue(), b.getValue()) && Objects.equals(a.getType(), b.getType());
    }

    /**
     * A copy of the setting stamped with the IDs of this configuration; custom fields and type it
     * lacks come from the default of the same name.
     */
    private SimpleSettingImpl withDefaults(Setting setting) {
        SimpleSettingImpl result = new SimpleSettingImpl(setting);
        Setting defaultSetting = defaultSettings.get(setting.getName());
        if (defaultSetting != null) {
            // Custom fields of the setting win; only keys it lacks are filled from the default.
            Map<String, Object> customFields = result.getCustomFields().asMap();
            for (Map.Entry<String, Object> entry : defaultSetting.getCustomFields().asMap().entrySet()) {
                if (!customFields.containsKey(entry.getKey())) {
                    result.setCustomField(entry.getKey(), entry.getValue());
                }
            }
            // The default's type is used only when the setting has none, e.g. a stored setting
            // without a type gets the type of its default.
            if (result.getType() == null) {
                result.setType(defaultSetting.getType());
            }
        }
        // Stamped last, so any other IDs the given setting carried are overwritten with this
        // configuration's.
        stamp(result);
        return result;
    }

    /**
     * Copies the setting and clears only its value, to report a setting that no longer exists.
     */
    private SimpleSettingImpl withoutValue(Setting setting) {
        SimpleSettingImpl result = new SimpleSettingImpl(setting);
        result.setValue(null);
        stamp(result);
        return result;
    }

    private void stamp(SimpleSettingImpl setting) {
        setting.setModuleId(moduleId);
        setting.setInstanceId(instanceId);
        setting.setInstanceType(instanceType);
    }

    /**
     * Only the name is checked; a null value or type is accepted.
     */
    private void checkSetting(Setting setting) throws SettingException {
        if (setting == null || setting.getName() == null) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "A setting without name cannot be stored in the configuration of '${moduleId}'.",
                    MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
        }
    }

    @Override
    public String toString() {
        return "ModuleConfigurationImpl{moduleId='" + moduleId + "', instanceId='" + instanceId + "', instanceType='" + instanceType + "'}";
    }
}
