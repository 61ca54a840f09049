/*
 * Extends Module with a set of instances keyed by instance ID. Lookups come in a null-returning
 * form and an exception-throwing form, creation takes a configuration from the caller, and the
 * three moduleInstance... callbacks let the module react after each create, update or delete.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;

import java.util.Map;

/**
 * A module that can have instances (e.g. one log service or one backend connection per
 * instance). Instances are keyed by their instance ID.
 */
public interface InstantiableModule extends Module {

    /**
     * Returns null when the module has no instance with this ID.
     */
    ModuleInstance getModuleInstance(String instanceId);

    /**
     * Unlike getModuleInstance, reports a missing ID with ModuleInstanceNotFoundException instead
     * of returning null.
     */
    ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException;

    /**
     * Maps instance ID to instance, with the same keys that both lookups accept.
     */
    Map<String, ModuleInstance> getModuleInstances();

    /**
     * Throws ModuleInstanceNotFoundException when no instance has this ID, as
     * getModuleInstanceById does.
     */
    ModuleConfiguration getInstanceConfiguration(String instanceId) throws ModuleInstanceNotFoundException;

    /**
     * The default settings of a new instance, for modules without instance types.
     */
    @JsonIgnore
    ModuleConfiguration getDefaultInstanceConfiguration();

    /**
     * The default settings of a new instance of the given type.
     */
    ModuleConfiguration getDefaultInstanceConfiguration(String instanceType);

    /**
     * Returns null when the module does not support instance types; "none" is used as type then.
     */
    String[] getSupportedInstanceTypes();

    /**
     * The concrete ModuleInstance type that this module creates; like the other object-valued
     * getters marked JsonIgnore, it is left out of JSON output.
     */
    @JsonIgnore
    Class<? extends ModuleInstance> getModuleInstanceClass();

    /**
     * Creates and registers a new instance using the given configuration.
     */
    ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration)
            throws LicenseException, ModuleInstanceCreateException;

    /**
     * Called after an instance was created.
     */
    void moduleInstanceCreated(ModuleInstance moduleInstance);

    /**
     * Called after settings of an instance were updated or deleted.
     */
    void moduleInstanceUpdated(ModuleInstance moduleInstance);

    /**
     * Called after an instance was deleted.
     */
    void moduleInstanceDeleted(ModuleInstance moduleInstance);

}
