/*
 * Builds the per-module differences between two configuration module lists, all within the
 * constructor. Modules are paired by moduleId, and each pair goes to addModuleDiff. There the
 * module settings and every paired instance are compared with DeploymentSettingsDiffer, using the
 * source module's excluded settings. A "changed" module is recorded only if its settings or at
 * least one instance differ, while new and deleted modules are always recorded.
 */
package de.solnotor.bpc.core.deployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the modules of two configurations (the "modules" of GET configuration) by module ID:
 * their settings and their instances (by instance ID), each with {@link DeploymentSettingsDiffer}.
 * A module or instance only the source has is "new", one only the target has is "deleted", one
 * with differing settings is "changed". Settings a source module names in its deployment
 * constraints ("deploymentConstraints": {"excludedSettings": [...]}) are not compared.
 */
public class DeploymentDiffer {

    public static final String CONSTRAINTS = "deploymentConstraints";
    public static final String CONSTRAINT_EXCLUDED_SETTINGS = "excludedSettings";

    /**
     * Filled once by the constructor and returned as is by getModulesDiff.
     */
    private final List<Map<String, Object>> modulesDiff = new ArrayList<>();

    public DeploymentDiffer(List<Map<String, Object>> sourceModules, List<Map<String, Object>> targetModules) {
        Map<String, Map<String, Object>> source = byId(sourceModules, "moduleId");
        Map<String, Map<String, Object>> target = byId(targetModules, "moduleId");
        for (Map.Entry<String, Map<String, Object>> sourceEntry : source.entrySet()) {
            Map<String, Object> targetModule = target.get(sourceEntry.getKey());
            // The "changed" status is tentative; addModuleDiff drops the module when nothing
            // differs.
            addModuleDiff(sourceEntry.getValue(), targetModule, (targetModule == null) ? DeploymentSettingsDiffer.STATUS_NEW : DeploymentSettingsDiffer.STATUS_CHANGED);
        }
        for (Map.Entry<String, Map<String, Object>> targetEntry : target.entrySet()) {
            if (!source.containsKey(targetEntry.getKey())) {
                addModuleDiff(null, targetEntry.getValue(), DeploymentSettingsDiffer.STATUS_DELETED);
            }
        }
    }

    /**
     * @return per module with differences {"moduleId", "moduleName", "status", "settings": settings
     *         diff, "instances": {instanceId: {"status", "instanceType", "name", "settings": settings
     *         diff}}}
     */
    public List<Map<String, Object>> getModulesDiff() {
        return modulesDiff;
    }

    private void addModuleDiff(Map<String, Object> sourceModule, Map<String, Object> targetModule, String status) {
        // Exclusions come only from the source module and apply to its settings and all its
        // instances. A deleted module has no source, so nothing is excluded for it.
        List<String> excludedSettings = getExcludedSettings(sourceModule);
        // settingsOf on a missing side gives an empty list, so a new module's settings are
        // compared against none.
        DeploymentSettingsDiffer settingsDiffer = new DeploymentSettingsDiffer(settingsOf(sourceModule), settingsOf(targetModule), excludedSettings);

        Map<String, Object> instancesDiff = new LinkedHashMap<>();
        Map<String, Map<String, Object>> sourceInstances = byId(listOf(sourceModule, "instances"), "moduleId");
        Map<String, Map<String, Object>> targetInstances = byId(listOf(targetModule, "instances"), "moduleId");
        for (Map.Entry<String, Map<String, Object>> sourceEntry : sourceInstances.entrySet()) {
            Map<String, Object> targetInstance = targetInstances.get(sourceEntry.getKey());
            DeploymentSettingsDiffer instanceSettingsDiffer = new DeploymentSettingsDiffer(settingsOf(sourceEntry.getValue()), settingsOf(targetInstance), excludedSettings);
            // A new instance is always listed, and a paired one only when its settings differ.
            if (targetInstance == null || !instanceSettingsDiffer.areSettingsEqual()) {
                instancesDiff.put(sourceEntry.getKey(), instanceDiff(sourceEntry.getValue(),
                        (targetInstance == null) ? DeploymentSettingsDiffer.STATUS_NEW : DeploymentSettingsDiffer.STATUS_CHANGED, instanceSettingsDiffer));
            }
        }
        for (Map.Entry<String, Map<String, Object>> targetEntry : targetInstances.entrySet()) {
            if (!sourceInstances.containsKey(targetEntry.getKey())) {
                instancesDiff.put(targetEntry.getKey(), instanceDiff(targetEntry.getValue(), DeploymentSettingsDiffer.STATUS_DELETED,
                        new DeploymentSettingsDiffer(null, settingsOf(targetEntry.getValue()), excludedSettings)));
            }
        }

        // Only a "changed" module can be skipped; new and deleted modules are listed even without
        // any settings.
        if (DeploymentSettingsDiffer.STATUS_CHANGED.equals(status) && settingsDiffer.areSettingsEqual() && instancesDiff.isEmpty()) {
            return;
        }
        // For changed modules the source's moduleId and moduleName are reported.
        Map<String, Object> module = (sourceModule != null) ? sourceModule : targetModule;
        Map<String, Object> moduleDiff = new LinkedHashMap<>();
        moduleDiff.put("moduleId", module.get("moduleId"));
        moduleDiff.put("moduleName", module.get("moduleName"));
        moduleDiff.put("status", status);
        moduleDiff.put("settings", settingsDiffer.getSettingsDiff());
        moduleDiff.put("instances", instancesDiff);
        modulesDiff.add(moduleDiff);
    }

    private static Map<String, Object> instanceDiff(Map<String, Object> instance, String status, DeploymentSettingsDiffer settingsDiffer) {
        Map<String, Object> instanceDiff = new LinkedHashMap<>();
        instanceDiff.put("status", status);
        instanceDiff.put("instanceType", instance.get("instanceType"));
        // The display name is the "module_name" setting of the side passed in: source for new and
        // changed, target for deleted. It is null when that setting is absent.
        instanceDiff.put("name", getValueOfSetting(settingsOf(instance), "module_name"));
        instanceDiff.put("settings", settingsDiffer.getSettingsDiff());
        return instanceDiff;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getExcludedSettings(Map<String, Object> sourceModule) {
        if (sourceModule != null && sourceModule.get(CONSTRAINTS) instanceof Map<?, ?> constraints
                && constraints.get(CONSTRAINT_EXCLUDED_SETTINGS) instanceof List<?> excluded) {
            // Unchecked cast: the elements are not verified to be Strings.
            return (List<String>) excluded;
        }
        return List.of();
    }

    private static Object getValueOfSetting(List<Map<String, Object>> settings, String name) {
        for (Map<String, Object> setting : settings) {
            if (name.equals(setting.get("name"))) {
                return setting.get("value");
            }
        }
        return null;
    }

    private static List<Map<String, Object>> settingsOf(Map<String, Object> moduleOrInstance) {
        return listOf(moduleOrInstance, "settings");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOf(Map<String, Object> map, String key) {
        if (map != null && map.get(key) instanceof List<?> list) {
            return (List<Map<String, Object>>) list;
        }
        return new ArrayList<>();
    }

    /**
     * Entries that are null or have no ID are skipped. On duplicate IDs the later entry wins, and
     * IDs are keyed by toString().
     */
    private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> entries, String idKey) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                Object id = (entry != null) ? entry.get(idKey) : null;
                if (id != null) {
                    result.put(id.toString(), entry);
                }
            }
        }
        return result;
    }

}
