/*
 * Exposes a module instance's identity and settings as Jackson getters in a fixed property order,
 * reading the instance afresh on each call.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a module instance for output without user session: its ID (as moduleId),
 * the name of its module, its type and its settings, password values masked.
 */
@JsonPropertyOrder({"moduleId", "moduleName", "instanceType", "settings"})
public class SimpleModuleConfigImpl {

    private final ModuleInstance moduleInstance;

    public SimpleModuleConfigImpl(ModuleInstance moduleInstance) {
        this.moduleInstance = moduleInstance;
    }

    /**
     * The instance ID.
     */
    public String getModuleId() {
        // The instance's own ID, serialized under the moduleId key.
        return moduleInstance.getModuleId();
    }

    public String getModuleName() {
        return moduleInstance.getModuleName();
    }

    public String getInstanceType() {
        return moduleInstance.getInstanceType();
    }

    public List<Setting> getSettings() {
        // Copies the configuration map's values into a new list and masks it on every call; the
        // order follows the settings map.
        return new MaskPasswords().maskPasswords(new ArrayList<>(moduleInstance.getConfiguration().getSettings().values()));
    }

}
