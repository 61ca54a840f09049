/*
 * Collects settings from one or more defaults files through SettingFactory and turns them into a
 * SimpleModuleConfig. The IDs can be set before or after adding files, because they are only
 * applied in build().
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Builds a SimpleModuleConfig from the default settings files of a module bundle. A defaults file
 * is a JSON object whose "settings" array holds the settings in display order:
 *
 * <pre>{"settings": [{"name": "...", "type": "text", "value": "...", "_schema": "..."}, ...]}</pre>
 *
 * build() stamps the module ID and instance ID (null unless set) on every setting. Missing or
 * invalid files are logged and add no settings.
 */
public class ModuleConfigurationBuilder {

    private static final Logger LOGGER = LogManager.getLogger(ModuleConfigurationBuilder.class);

    private String moduleId;
    private String instanceId;
    /**
     * Kept in file order, and across files in the order the files were added.
     */
    private final List<Setting> settings = new ArrayList<>();

    private ModuleConfigurationBuilder() {
    }

    public static ModuleConfigurationBuilder newInstance() {
        return new ModuleConfigurationBuilder();
    }

    public ModuleConfigurationBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    @SuppressWarnings("unchecked")
    public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String path) {
        Map<String, Object> defaults = JsonDefaultsUtil.loadJsonFileAsMap(bundle, path);
        if (defaults == null) {
            LOGGER.error("No default settings loaded from '{}'.", path);
            return this;
        }
        // A missing key, or a value that is not a JSON array, skips the whole file rather than a
        // single setting.
        if (!(defaults.get("settings") instanceof List<?> settingMaps)) {
            LOGGER.error("The default settings file '{}' has no 'settings' array.", path);
            return this;
        }
        for (Object settingMap : settingMaps) {
            try {
                // The unchecked cast throws a ClassCastException for an element that is not an
                // object. That element is then skipped by the catch below, like any runtime
                // failure of SettingFactory.
                Setting setting = SettingFactory.parseMapSetting((Map<String, Object>) settingMap);
                // A null result from the factory is dropped without a log entry.
                if (setting != null) {
                    settings.add(setting);
                }
            } catch (RuntimeException ex) {
                LOGGER.error("Skipping an invalid default setting in '{}': {}", path, settingMap, ex);
            }
        }
        return this;
    }

    public ModuleConfiguration build() {
        // Every call stamps the same Setting objects again, so two builds share them and the IDs
        // of the later build win.
        for (Setting setting : settings) {
            setting.setModuleId(moduleId);
            setting.setInstanceId(instanceId);
        }
        // SimpleModuleConfig keys settings by name. Of several settings with one name only one is
        // kept, and settings without a name are dropped.
        return new SimpleModuleConfig(new SettingsImpl(settings));
    }
}
