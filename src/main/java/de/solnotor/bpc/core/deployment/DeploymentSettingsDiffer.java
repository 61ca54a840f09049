/*
 * Computes, once in the constructor, a name-keyed difference between two setting lists: both lists
 * are indexed by their "name" entry, each source setting is checked for a missing target or a
 * differing "value" or "type", and target-only names are added in a second pass. The result lives
 * in one insertion-ordered map that the two public methods read; nothing changes it after
 * construction.
 */
package de.solnotor.bpc.core.deployment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares two lists of settings (JSON form of GET configuration) by name: a setting is "new" when
 * only the source has it, "deleted" when only the target has it, and "changed" when the two differ
 * in value or type. Settings named in the excluded names are left out.
 */
public class DeploymentSettingsDiffer {

    public static final String STATUS_NEW = "new";
    public static final String STATUS_CHANGED = "changed";
    public static final String STATUS_DELETED = "deleted";

    /**
     * Insertion order lists new and changed settings first, in source order, then deleted ones, in
     * target order.
     */
    private final Map<String, Object> settingsDiff = new LinkedHashMap<>();

    public DeploymentSettingsDiffer(List<Map<String, Object>> sourceSettings, List<Map<String, Object>> targetSettings) {
        // An empty exclusion list keeps every named setting.
        this(sourceSettings, targetSettings, List.of());
    }

    public DeploymentSettingsDiffer(List<Map<String, Object>> sourceSettings, List<Map<String, Object>> targetSettings, List<String> excludedSettingNames) {
        Map<String, Map<String, Object>> source = byName(sourceSettings, excludedSettingNames);
        Map<String, Map<String, Object>> target = byName(targetSettings, excludedSettingNames);
        for (Map.Entry<String, Map<String, Object>> sourceEntry : source.entrySet()) {
            Map<String, Object> targetSetting = target.get(sourceEntry.getKey());
            if (targetSetting == null) {
                settingsDiff.put(sourceEntry.getKey(), entry(STATUS_NEW, sourceEntry.getValue(), null));
            } else if (!Objects.equals(sourceEntry.getValue().get("value"), targetSetting.get("value"))
                    || !Objects.equals(sourceEntry.getValue().get("type"), targetSetting.get("type"))) {
                // Only "value" and "type" are compared, so other keys may differ without a
                // listing; e.g. value "5" with type "int" against value "5" with type "string"
                // counts as changed.
                settingsDiff.put(sourceEntry.getKey(), entry(STATUS_CHANGED, sourceEntry.getValue(), targetSetting));
            }
        }
        // Names found in both lists were settled by the first loop, so this pass only adds
        // target-only names.
        for (Map.Entry<String, Map<String, Object>> targetEntry : target.entrySet()) {
            if (!source.containsKey(targetEntry.getKey())) {
                settingsDiff.put(targetEntry.getKey(), entry(STATUS_DELETED, null, targetEntry.getValue()));
            }
        }
    }

    /**
     * Excluded settings never reach the map, so they cannot make this false.
     */
    public boolean areSettingsEqual() {
        return settingsDiff.isEmpty();
    }

    /**
     * @return per setting name {"status": "new"|"changed"|"deleted", "source": setting, "target": setting}
     *         (a side without the setting is left out); equal settings are not listed
     */
    public Map<String, Object> getSettingsDiff() {
        // Callers get the internal map itself, so changing it also changes what areSettingsEqual
        // reports.
        return settingsDiff;
    }

    /**
     * Null lists, null entries and settings without a name are dropped. Names are compared via
     * toString, so a numeric name 7 is excluded by "7". For a repeated name the last setting wins
     * but keeps the position of the first.
     */
    private static Map<String, Map<String, Object>> byName(List<Map<String, Object>> settings, List<String> excludedSettingNames) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (settings != null) {
            for (Map<String, Object> setting : settings) {
                Object name = (setting != null) ? setting.get("name") : null;
                if (name != null && !excludedSettingNames.contains(name.toString())) {
                    result.put(name.toString(), setting);
                }
            }
        }
        return result;
    }

    /**
     * A missing side is left out rather than mapped to null, so "new" entries carry only "source"
     * and "deleted" entries only "target".
     */
    private static Map<String, Object> entry(String status, Map<String, Object> source, Map<String, Object> target) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("status", status);
        if (source != null) {
            entry.put("source", source);
        }
        if (target != null) {
            entry.put("target", target);
        }
        return entry;
    }

}
