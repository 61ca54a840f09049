package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.SettingsImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between a configuration in the JSON form of GET configuration ({"metadata":
 * {"modelVersion"}, "modules": [{"moduleId", "settings", "instances": [{"moduleId": instance ID,
 * "instanceType", "settings"}]}]}) and the documents of the "bpc-configuration" index (one per
 * setting: "id" = moduleId_instanceId_name, "moduleId", "instanceId" ("noinstance" for a module
 * setting), "instanceType", "name", "type", "value", custom fields).
 */
public class ConfigurationDocuments {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private ConfigurationDocuments() {
    }

    /**
     * The documents of the settings of all modules and instances of the configuration.
     */
    public static List<Map<String, Object>> toDocuments(Map<String, Object> modulesConfig) {
        List<Map<String, Object>> documents = new ArrayList<>();
        // A config without a "modules" list yields no documents.
        for (Map<String, Object> module : listOf(modulesConfig, "modules")) {
            String moduleId = (String) module.get("moduleId");
            for (Map<String, Object> setting : listOf(module, "settings")) {
                // Module-level settings take their instanceType from the setting itself and get
                // the NO_MODULE_INSTANCE_ID marker as instanceId.
                documents.add(document(setting, moduleId, ModuleConfiguration.NO_MODULE_INSTANCE_ID, (String) setting.get("instanceType")));
            }
            for (Map<String, Object> instance : listOf(module, "instances")) {
                // The instance ID is read from the instance's "moduleId" key, as in the GET
                // configuration shape.
                String instanceId = (String) instance.get("moduleId");
                for (Map<String, Object> setting : listOf(instance, "settings")) {
                    documents.add(document(setting, moduleId, instanceId, (String) instance.get("instanceType")));
                }
            }
        }
        return documents;
    }

    /**
     * A configuration of the given model version: the given modules (their "settings" taken as the
     * defaults, their "instancesDefaultConfiguration" as the defaults of new instances), each
     * setting of the documents put over the setting of the same name; a module or instance only
     * the documents name is added.
     */
    public static Map<String, Object> toModulesConfig(List<Map<String, Object>> documents, int modelVersion, List<Map<String, Object>> baseModules) {
        // Keyed by moduleId. Base modules keep their order, and modules known only from documents
        // are appended in order of first appearance.
        Map<String, Map<String, Object>> modules = new LinkedHashMap<>();
        for (Map<String, Object> baseModule : baseModules) {
            // The module map and its settings list are copied, so putSetting never alters the
            // caller's baseModules lists. Base instances are discarded; instances come only from
            // the documents.
            Map<String, Object> module = new LinkedHashMap<>(baseModule);
            module.put("settings", new ArrayList<>(listOf(baseModule, "settings")));
            module.put("instances", new ArrayList<>());
            modules.put((String) module.get("moduleId"), module);
        }
        for (Map<String, Object> document : documents) {
            String moduleId = (String) document.get("moduleId");
            String instanceId = (String) document.get("instanceId");
            // A module not in the base gets a null moduleName and no
            // instancesDefaultConfiguration, so its new instances start without defaults.
            Map<String, Object> module = modules.computeIfAbsent(moduleId, id -> newEntry(id, null, null, new ArrayList<>()));
            // The document is copied whole, so the resulting setting still carries id, moduleId,
            // instanceId and instanceType.
            Map<String, Object> setting = new LinkedHashMap<>(document);
            if (ModuleConfiguration.isNoModuleInstanceId(instanceId)) {
                putSetting(listOf(module, "settings"), setting);
            } else {
                List<Map<String, Object>> instances = listOf(module, "instances");
                Map<String, Object> instance = findById(instances, instanceId);
                if (instance == null) {
                    String instanceType = (String) document.get("instanceType");
                    // A new instance is seeded with its type's defaults before the document
                    // setting is put. With defaults A and B and a document for B, the instance
                    // ends with A and the document's B in B's position.
                    instance = newEntry(instanceId, (String) module.get("moduleName"), instanceType, defaultsOfInstanceType(module, instanceType, instanceId));
                    instances.add(instance);
                }
                putSetting(listOf(instance, "settings"), setting);
            }
        }
        Map<String, Object> config = new LinkedHashMap<>();
        // Map.of is immutable, so it is wrapped to keep the metadata map editable.
        config.put("metadata", new LinkedHashMap<>(Map.of("modelVersion", modelVersion)));
        config.put("modules", new ArrayList<>(modules.values()));
        return config;
    }

    /**
     * Replaces the values of the password settings that have one by the mask, as GET configuration
     * shows them.
     */
    public static void maskPasswords(Map<String, Object> modulesConfig) {
        for (Map<String, Object> module : listOf(modulesConfig, "modules")) {
            maskPasswords(listOf(module, "settings"));
            for (Map<String, Object> instance : listOf(module, "instances")) {
                maskPasswords(listOf(instance, "settings"));
            }
        }
    }

    private static void maskPasswords(List<Map<String, Object>> settings) {
        for (Map<String, Object> setting : settings) {
            Object value = setting.get("value");
            // With a null type, equalsIgnoreCase on the constant returns false. Null and empty
            // values are left unmasked, so an unset password still shows as unset.
            if (SettingsImpl.TYPE_PASSWORD.equalsIgnoreCase((String) setting.get("type")) && value != null && !"".equals(value)) {
                setting.put("value", SettingsImpl.PASSWORD_MASK);
            }
        }
    }

    private static Map<String, Object> document(Map<String, Object> setting, String moduleId, String instanceId, String instanceType) {
        Map<String, Object> document = new LinkedHashMap<>(setting);
        // Example: module "monitor", instance "m1", setting "dataIndex" gives
        // "monitor_m1_dataIndex". These four keys overwrite any same-named keys the setting had.
        document.put("id", moduleId + "_" + instanceId + "_" + setting.get("name"));
        document.put("moduleId", moduleId);
        document.put("instanceId", instanceId);
        document.put("instanceType", instanceType);
        return document;
    }

    /**
     * A null instanceType makes a module-shaped entry, with an "instances" list and no
     * "instanceType" key. Otherwise the entry is instance-shaped. The instance ID is stored under
     * "moduleId" as well.
     */
    private static Map<String, Object> newEntry(String id, String moduleName, String instanceType, List<Map<String, Object>> settings) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("moduleId", id);
        entry.put("moduleName", moduleName);
        if (instanceType != null) {
            entry.put("instanceType", instanceType);
        }
        entry.put("settings", settings);
        if (instanceType == null) {
            entry.put("instances", new ArrayList<>());
        }
        return entry;
    }

    private static List<Map<String, Object>> defaultsOfInstanceType(Map<String, Object> module, String instanceType, String instanceId) {
        List<Map<String, Object>> defaults = new ArrayList<>();
        for (Map<String, Object> defaultSetting : listOf(module, "instancesDefaultConfiguration")) {
            // A null instanceType takes the defaults of every type.
            if (instanceType == null || instanceType.equals(defaultSetting.get("instanceType"))) {
                // Defaults are turned into documents, so they carry the same id and instance
                // fields as settings read from documents.
                defaults.add(document(defaultSetting, (String) module.get("moduleId"), instanceId, instanceType));
            }
        }
        return defaults;
    }

    /**
     * Replaces the first setting with an equal name, keeping its position, or appends. A setting
     * whose stored name is null never matches.
     */
    private static void putSetting(List<Map<String, Object>> settings, Map<String, Object> setting) {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).get("name") != null && settings.get(i).get("name").equals(setting.get("name"))) {
                settings.set(i, setting);
                return;
            }
        }
        settings.add(setting);
    }

    private static Map<String, Object> findById(List<Map<String, Object>> entries, String id) {
        for (Map<String, Object> entry : entries) {
            if (id.equals(entry.get("moduleId"))) {
                return entry;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> listOf(Map<String, Object> map, String key) {
        // Returns the stored list itself, so changes write through to the map. A missing or
        // non-list value gives a fresh detached list that no later change reaches.
        if (map != null && map.get(key) instanceof List<?> list) {
            return (List<Map<String, Object>>) list;
        }
        return new ArrayList<>();
    }

}
