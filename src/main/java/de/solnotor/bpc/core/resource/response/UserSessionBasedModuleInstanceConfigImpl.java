/*
 * Jackson view of one module instance's configuration for one user. Each getter reads the wrapped
 * ModuleInstance at the moment it is called during serialization, so nothing is cached and the
 * JSON shows the instance as it is at write time. Settings go through the shared filter of
 * UserSessionBasedModuleConfigImpl together with the session and the compact flag. The type
 * defaults are looked up on the parent module only when the constructor flag asks for them.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a module instance as a user gets it: its ID (as moduleId), the name of its
 * module, its type and its settings (compact: only those marked "_mandatoryForFrontend"), and on
 * request the defaults of its type. Password values are masked by the serializer of the
 * configuration endpoint (SimpleSettingSerializer).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"moduleId", "moduleName", "instanceType", "settings", "defaultConfiguration"})
public class UserSessionBasedModuleInstanceConfigImpl {

    private final ModuleInstance moduleInstance;
    private final UserSession userSession;
    private final boolean compact;
    private final boolean embedDefaultConfiguration;

    public UserSessionBasedModuleInstanceConfigImpl(ModuleInstance moduleInstance, UserSession userSession, boolean compact,
            boolean embedDefaultConfiguration) {
        this.moduleInstance = moduleInstance;
        this.userSession = userSession;
        this.compact = compact;
        this.embedDefaultConfiguration = embedDefaultConfiguration;
    }

    /**
     * The instance ID.
     */
    public String getModuleId() {
        return moduleInstance.getModuleId();
    }

    public String getModuleName() {
        return moduleInstance.getModuleName();
    }

    public String getInstanceType() {
        return moduleInstance.getInstanceType();
    }

    public List<Setting> getSettings() {
        // The values are copied into a fresh list, so the filter never works on the
        // configuration's own map. Which settings survive depends on the user session and on
        // compact.
        return UserSessionBasedModuleConfigImpl.getFilteredSettingList(userSession,
                new ArrayList<>(moduleInstance.getConfiguration().getSettings().values()), compact);
    }

    /**
     * Null unless requested.
     */
    public List<Setting> getDefaultConfiguration() {
        if (!embedDefaultConfiguration) {
            // Null makes the NON_NULL rule leave the field out of the JSON entirely.
            return null;
        }
        ModuleConfiguration defaultConfiguration = moduleInstance.getParentModule().getDefaultInstanceConfiguration(moduleInstance.getInstanceType());
        // A type without a default configuration yields an empty list, so the field then appears
        // as [] instead of being dropped.
        return (defaultConfiguration == null) ? new ArrayList<>() : new ArrayList<>(defaultConfiguration.getSettings().values());
    }

}
