/*
 * Reads the target-side settings of one job once, at construction. The index alias is stored
 * lower-cased, and the creation settings, mappings and dynamic templates are kept as the
 * configuration delivers them. The settings and mappings getters hand out new shallow copies.
 * getIndexMappings also merges the dynamic templates into the mappings under "dynamic_templates".
 * Each target owns one column-name converter, which the getter hands out to every caller.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The OpenSearch side of a replication job: the alias of its target index and the settings,
 * mappings and dynamic templates that index is created with.
 */
public class ReplicationTarget {

    public static final String SETTING_TARGET_INDEX = "targetIndex";
    public static final String SETTING_TARGET_INDEX_CREATION_SETTINGS = "targetIndexCreationSettings";
    public static final String SETTING_TARGET_INDEX_MAPPINGS = "targetIndexMappings";
    public static final String SETTING_TARGET_INDEX_DYNAMIC_TEMPLATES = "targetIndexDynamicTemplates";

    private final String index;
    private final Map<String, Object> indexCreationSettings;
    private final Map<String, Object> indexMappings;
    /**
     * Raw list as the setting delivers it; its elements are passed on untouched.
     */
    private final List dynamicTemplates;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    public ReplicationTarget(ModuleConfiguration jobConfig) {
        String configuredIndex = jobConfig.getSettingValue(SETTING_TARGET_INDEX).asTrimmedString(null);
        // OpenSearch index and alias names are lower case.
        index = StringUtil.isNullOrEmpty(configuredIndex) ? null : configuredIndex.toLowerCase(Locale.ROOT);
        indexCreationSettings = jobConfig.getSettingValue(SETTING_TARGET_INDEX_CREATION_SETTINGS).asMap(null);
        indexMappings = jobConfig.getSettingValue(SETTING_TARGET_INDEX_MAPPINGS).asMap(null);
        dynamicTemplates = jobConfig.getSettingValue(SETTING_TARGET_INDEX_DYNAMIC_TEMPLATES).asList(null);
        dbColumnNamesToOpenSearchFieldNamesConverter = new DbColumnNamesToOpenSearchFieldNamesConverter();
    }

    public String getIndex() {
        return index;
    }

    public boolean hasIndexCreationSettings() {
        // An empty map counts as not configured, the same as null.
        return indexCreationSettings != null && !indexCreationSettings.isEmpty();
    }

    /**
     * A copy, so callers may change it.
     */
    public Map<String, Object> getIndexCreationSettings() {
        // Shallow copy: nested maps and lists are still those of the configuration.
        return indexCreationSettings == null ? null : new HashMap<>(indexCreationSettings);
    }

    /**
     * True when mappings or dynamic templates are configured.
     */
    public boolean hasIndexMappings() {
        return (indexMappings != null && !indexMappings.isEmpty()) || hasDynamicTemplates();
    }

    /**
     * The configured mappings with the configured dynamic templates as "dynamic_templates"; a new
     * map each time. Null when neither is configured.
     */
    public Map<String, Object> getIndexMappings() {
        if (!hasIndexMappings()) {
            return null;
        }
        // Copying first keeps the stored mappings unchanged. When templates are configured, a
        // "dynamic_templates" key already in the mappings is replaced. Example: mappings
        // {properties: {...}} plus one template t gives {properties: {...}, dynamic_templates:
        // [t]}.
        Map<String, Object> result = indexMappings == null ? new HashMap<>() : new HashMap<>(indexMappings);
        if (hasDynamicTemplates()) {
            result.put("dynamic_templates", new ArrayList<>(dynamicTemplates));
        }
        return result;
    }

    public boolean hasDynamicTemplates() {
        return dynamicTemplates != null && !dynamicTemplates.isEmpty();
    }

    public List getDynamicTemplates() {
        // Unlike getIndexMappings, this returns the stored list itself, not a copy.
        return dynamicTemplates;
    }

    public DbColumnNamesToOpenSearchFieldNamesConverter getDbColumnNamesToOpenSearchFieldNamesConverter() {
        return dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    @Override
    public String toString() {
        return "ReplicationTarget{" +
                "index=" + index +
                ", indexCreationSettings=" + indexCreationSettings +
                ", indexMappings=" + indexMappings +
                ", dynamicTemplates=" + dynamicTemplates +
                '}';
    }

}
