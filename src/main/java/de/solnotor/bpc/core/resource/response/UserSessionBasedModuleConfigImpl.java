/*
 * Wraps one module and the caller's session and exposes its parts as Jackson getters, each
 * computed when called. The flags decide which parts are non-null. Instances and instancesCompact
 * need their flag and an InstantiableModule, the two default lists need
 * embedDefaultConfigurations, and compact narrows the settings of the module and its instances.
 * Both instance lists go through getUsableInstances, which applies the user's right to use each
 * instance and sorts by ID.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a module as a user gets it: ID, name and settings of the module and, as
 * requested, its instances the user may use (in full or compact: ID, type and name), the default
 * settings of the module and of its instances. Compact means only the settings marked
 * "_mandatoryForFrontend". Password values are masked by the serializer of the configuration
 * endpoint (SimpleSettingSerializer). Parts not requested are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"moduleId", "moduleName", "settings", "instances", "instancesCompact", "defaultConfiguration", "instancesDefaultConfiguration"})
public class UserSessionBasedModuleConfigImpl {

    /** The custom field marking the settings of the compact configuration. */
    public static final String CUSTOM_FIELD_MANDATORY_FOR_FRONTEND = "_mandatoryForFrontend";

    private final Module module;
    private final UserSession userSession;
    private final boolean embedInstances;
    private final boolean embedInstancesCompact;
    // Also handed on to each embedded instance configuration.
    private final boolean compact;
    private final boolean embedDefaultConfigurations;

    /**
     * @param embedStorageServiceData accepted for the deployment export; no store belongs to a
     *        module, so nothing is embedded for it
     */
    public UserSessionBasedModuleConfigImpl(Module module, UserSession userSession, boolean embedInstances, boolean embedInstancesCompact,
            boolean compact, boolean embedDefaultConfigurations, boolean embedStorageServiceData) {
        this.module = module;
        this.userSession = userSession;
        this.embedInstances = embedInstances;
        this.embedInstancesCompact = embedInstancesCompact;
        this.compact = compact;
        this.embedDefaultConfigurations = embedDefaultConfigurations;
    }

    /**
     * The settings to show; with compact only those marked "_mandatoryForFrontend". Null entries
     * are left out.
     */
    public static List<Setting> getFilteredSettingList(UserSession userSession, List<Setting> settings, boolean compact) {
        List<Setting> result = new ArrayList<>();
        if (settings != null) {
            for (Setting setting : settings) {
                // With compact false every non-null setting is kept; with compact true only those
                // whose custom field parses to true.
                if (setting != null && (!compact || isMandatoryForFrontend(setting))) {
                    result.add(setting);
                }
            }
        }
        return result;
    }

    private static boolean isMandatoryForFrontend(Setting setting) {
        // Boolean.parseBoolean accepts "true" in any letter case; an absent field gives null,
        // which parses to false, so unmarked settings drop out of compact output.
        return Boolean.parseBoolean(setting.getCustomFields().getStringValue(CUSTOM_FIELD_MANDATORY_FOR_FRONTEND));
    }

    public String getModuleId() {
        return module.getModuleId();
    }

    public String getModuleName() {
        return module.getModuleName();
    }

    public List<Setting> getSettings() {
        ModuleConfiguration configuration = module.getConfiguration();
        // A module without configuration shows an empty settings list rather than null, so
        // "settings" always appears.
        List<Setting> settings = (configuration == null) ? new ArrayList<>() : new ArrayList<>(configuration.getSettings().values());
        return getFilteredSettingList(userSession, settings, compact);
    }

    /**
     * Null unless requested and the module has instances.
     */
    public List<UserSessionBasedModuleInstanceConfigImpl> getInstances() {
        // This instanceof check also guards the cast in getUsableInstances.
        if (!embedInstances || !(module instanceof InstantiableModule)) {
            return null;
        }
        List<UserSessionBasedModuleInstanceConfigImpl> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : getUsableInstances()) {
            // Each instance gets the same compact flag; the last argument is always false here.
            result.add(new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, compact, false));
        }
        return result;
    }

    /**
     * Null unless requested and the module has instances; else per instance "id", "instanceType"
     * and "name" (its setting module_name).
     */
    public List<Map<String, Object>> getInstancesCompact() {
        if (!embedInstancesCompact || !(module instanceof InstantiableModule)) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : getUsableInstances()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", moduleInstance.getModuleId());
            entry.put("instanceType", moduleInstance.getInstanceType());
            // "name" is "" when the instance has no module_name value.
            entry.put("name", moduleInstance.getConfiguration().getSettingValue("module_name").asString(""));
            result.add(entry);
        }
        return result;
    }

    /**
     * Null unless requested.
     */
    public List<Setting> getDefaultConfiguration() {
        if (!embedDefaultConfigurations) {
            return null;
        }
        ModuleConfiguration defaultConfiguration = module.getDefaultConfiguration();
        // A requested but absent default configuration gives an empty list, so the JSON shows []
        // instead of dropping the key.
        return (defaultConfiguration == null) ? new ArrayList<>() : new ArrayList<>(defaultConfiguration.getSettings().values());
    }

    /**
     * Null unless requested and the module has instances; else the default settings of each
     * instance type, each setting carrying its type.
     */
    public List<Setting> getInstancesDefaultConfiguration() {
        if (!embedDefaultConfigurations || !(module instanceof InstantiableModule instantiableModule)) {
            return null;
        }
        List<Setting> result = new ArrayList<>();
        String[] instanceTypes = instantiableModule.getSupportedInstanceTypes();
        // A module that declares no instance types has a single default instance configuration,
        // and its settings are tagged NO_INSTANCE_TYPE.
        if (instanceTypes == null) {
            addDefaultSettings(result, instantiableModule.getDefaultInstanceConfiguration(), AbstractModuleInstance.NO_INSTANCE_TYPE);
        } else {
            // With types, e.g. ["a", "b"] holding two defaults each, the result has four settings,
            // those of "a" first.
            for (String instanceType : instanceTypes) {
                addDefaultSettings(result, instantiableModule.getDefaultInstanceConfiguration(instanceType), instanceType);
            }
        }
        return result;
    }

    private static void addDefaultSettings(List<Setting> result, ModuleConfiguration defaultConfiguration, String instanceType) {
        // A type without a default configuration adds nothing.
        if (defaultConfiguration != null) {
            for (Setting defaultSetting : defaultConfiguration.getSettings().values()) {
                // The instance type is set on a new SimpleSettingImpl built from each default, not
                // on the module's default setting object.
                SimpleSettingImpl setting = new SimpleSettingImpl(defaultSetting);
                setting.setInstanceType(instanceType);
                result.add(setting);
            }
        }
    }

    private List<ModuleInstance> getUsableInstances() {
        List<ModuleInstance> result = new ArrayList<>();
        // No session means no usable instances, so both instance lists come out empty, not null.
        if (userSession != null) {
            // Callers check for InstantiableModule before calling, and the cast relies on it.
            for (ModuleInstance moduleInstance : ((InstantiableModule) module).getModuleInstances().values()) {
                if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                    result.add(moduleInstance);
                }
            }
        }
        // Sorting by instance ID gives a stable order whatever the map's iteration order.
        result.sort(Comparator.comparing(ModuleInstance::getModuleId));
        return result;
    }

}
