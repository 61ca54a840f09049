/*
 * A Module whose identity methods are remapped: getModuleId gives the instance ID, getParentModule
 * leads back to the owning InstantiableModule, and getInstanceType selects the type-specific
 * defaults and event filters.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One instance of an InstantiableModule. getModuleId() returns the instance ID and getModuleName()
 * the name of the parent module.
 */
public interface ModuleInstance extends Module {

    @JsonIgnore
    InstantiableModule getParentModule();

    /**
     * The instance type, "none" for modules without instance types.
     */
    String getInstanceType();

    /**
     * Deletes this instance and releases its resources.
     */
    void deleteInstance();

}
