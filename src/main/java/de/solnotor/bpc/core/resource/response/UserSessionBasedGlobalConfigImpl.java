/*
 * Delegates per module to UserSessionBasedModuleConfigImpl, handing on the flags unchanged, and
 * adds the metadata block only when asked. Nothing is computed at construction: every getter reads
 * the module manager again when Jackson calls it. Null getters drop out of the JSON, so with
 * embedMetadata false the output holds only "modules".
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole configuration as a user gets it: the loaded modules the user may load (see
 * {@link UserSessionBasedModuleConfigImpl}) and, as requested, the metadata: the model version of
 * the configuration index and the index itself ("fromIndex": alias, name, settings, mappings).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"metadata", "modules"})
public class UserSessionBasedGlobalConfigImpl implements GlobalConfig {

    // Source of the loaded modules and of the configuration index's model version.
    private final ModuleManager moduleManager;
    // Written to the metadata only when both embedMetadata and embedFromIndex are set.
    private final BpcIndexInfo fromIndex;
    private final UserSession userSession;
    private final boolean embedInstances;
    private final boolean embedInstancesCompact;
    private final boolean compact;
    private final boolean embedMetadata;
    private final boolean embedFromIndex;
    private final boolean embedDefaultConfigurations;
    private final boolean embedStorageServiceData;

    public UserSessionBasedGlobalConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, UserSession userSession,
            boolean embedInstances, boolean embedInstancesCompact, boolean compact, boolean embedMetadata, boolean embedFromIndex,
            boolean embedDefaultConfigurations, boolean embedStorageServiceData) {
        this.moduleManager = moduleManager;
        this.fromIndex = fromIndex;
        this.userSession = userSession;
        this.embedInstances = embedInstances;
        this.embedInstancesCompact = embedInstancesCompact;
        this.compact = compact;
        this.embedMetadata = embedMetadata;
        this.embedFromIndex = embedFromIndex;
        this.embedDefaultConfigurations = embedDefaultConfigurations;
        this.embedStorageServiceData = embedStorageServiceData;
    }

    /**
     * Null unless requested.
     */
    @Override
    public Map<String, Object> getMetadata() {
        if (!embedMetadata) {
            return null;
        }
        // The LinkedHashMap keeps modelVersion ahead of fromIndex in the output.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("modelVersion", moduleManager.getModelVersionOfBpcConfigurationIndex());
        if (embedFromIndex) {
            metadata.put("fromIndex", fromIndex);
        }
        return metadata;
    }

    @Override
    public List<UserSessionBasedModuleConfigImpl> getModules() {
        List<UserSessionBasedModuleConfigImpl> modules = new ArrayList<>();
        // Without a session no module is listed; the result is an empty list, not null, so
        // "modules" still appears as [].
        if (userSession != null) {
            for (Module module : moduleManager.getLoadedModules().values()) {
                // Modules the user may not load are left out entirely; the rest keep the order of
                // the module manager's map.
                if (userSession.hasLoadModuleRight(module)) {
                    modules.add(new UserSessionBasedModuleConfigImpl(module, userSession, embedInstances, embedInstancesCompact, compact,
                            embedDefaultConfigurations, embedStorageServiceData));
                }
            }
        }
        return modules;
    }

}
