/*
 * Collects the IDs of the monitor module's instances whose configuration names any of the given
 * index or alias names. The module comes from the ModuleManager, and only an InstantiableModule is
 * searched. Each instance's configuration is checked first in the plain data index setting and
 * then in the dataIndex of each entry of the change-state config. Matching is exact string
 * equality on toString(), with no wildcard or alias resolution.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the instances of the "monitor" module that show the data of given OpenSearch indices. A
 * monitor instance names its data indices in its setting {@value #SETTING_DATA_INDEX} (an index
 * name or a list of them) and in the "dataIndex" of the entries of its setting
 * {@value #SETTING_CHANGE_STATE_CONFIG}.
 */
public class MonitorInstanceInvestigator {

    private static final Logger LOGGER = LogManager.getLogger(MonitorInstanceInvestigator.class);

    public static final String MONITOR_MODULE_ID = "monitor";
    public static final String SETTING_DATA_INDEX = "dataIndex";
    public static final String SETTING_CHANGE_STATE_CONFIG = "function_changeStateConfig";

    private final ModuleManager moduleManager;

    public MonitorInstanceInvestigator(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * The IDs (sorted) of the monitor instances using one of the given index or alias names;
     * empty when there is no monitor module.
     */
    public Set<String> getIDsOfMonitorInstancesUsingThisOpenSearchIndices(Set<String> indexOrAliasNames) {
        // A TreeSet keeps the result sorted and free of duplicates.
        Set<String> result = new TreeSet<>();
        Module monitorModule = moduleManager.getModule(MONITOR_MODULE_ID);
        // A null module also fails this pattern test, so a missing module and a non-instantiable
        // one both give an empty set.
        if (!(monitorModule instanceof InstantiableModule instantiableMonitorModule)) {
            LOGGER.info("There is no instantiable '{}' module.", MONITOR_MODULE_ID);
            return result;
        }
        for (ModuleInstance monitorInstance : instantiableMonitorModule.getModuleInstances().values()) {
            ModuleConfiguration configuration = monitorInstance.getConfiguration();
            // Instances without a configuration are skipped rather than treated as non-matching
            // errors.
            if (configuration != null && usesOneOf(configuration, indexOrAliasNames)) {
                // The instance's getModuleId() value is what gets collected as its ID.
                result.add(monitorInstance.getModuleId());
            }
        }
        LOGGER.debug("Monitor instances using {}: {}", indexOrAliasNames, result);
        return result;
    }

    private static boolean usesOneOf(ModuleConfiguration configuration, Set<String> indexOrAliasNames) {
        // Short-circuits: once the plain data index matches, the change-state config is not read.
        if (containsOneOf(valueOf(configuration.getSetting(SETTING_DATA_INDEX)), indexOrAliasNames)) {
            return true;
        }
        // The setting only counts when its value is a Collection. Entries that are not Maps, or
        // have no "dataIndex", are ignored.
        if (valueOf(configuration.getSetting(SETTING_CHANGE_STATE_CONFIG)) instanceof Collection<?> changeStateConfigs) {
            for (Object changeStateConfig : changeStateConfigs) {
                if (changeStateConfig instanceof Map<?, ?> config && containsOneOf(config.get("dataIndex"), indexOrAliasNames)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object valueOf(Setting setting) {
        return setting != null ? setting.getValue() : null;
    }

    /**
     * Accepts either one value or a collection of values. For example, ["orders","items"] with
     * names {"items"} gives true, and null elements are skipped. indexOrAliasNames must be
     * non-null whenever a value is present.
     */
    private static boolean containsOneOf(Object indexValue, Set<String> indexOrAliasNames) {
        if (indexValue instanceof Collection<?> indices) {
            for (Object index : indices) {
                if (index != null && indexOrAliasNames.contains(index.toString())) {
                    return true;
                }
            }
            return false;
        }
        return indexValue != null && indexOrAliasNames.contains(indexValue.toString());
    }
}
