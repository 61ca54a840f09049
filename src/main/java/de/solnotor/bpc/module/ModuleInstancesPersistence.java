package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;

/**
 * Keeps the configurations of module instances persistent. A module manager that implements it is
 * used by {@link AbstractInstantiableModule#createModuleInstance} and
 * {@link AbstractModuleInstance#deleteInstance()}; without it instances live in memory only.
 */
public interface ModuleInstancesPersistence {

    /**
     * Returns the configuration a new instance keeps, built from the given settings; a
     * configuration that was read from the store is returned as it is.
     */
    ModuleConfiguration createModuleInstanceConfiguration(InstantiableModule module, String instanceId, String instanceType,
            ModuleConfiguration moduleConfiguration);

    /**
     * Stores the settings of the new instance, unless they were read from the store, and tells
     * about the new instance. Called once the instance is registered with its module.
     */
    void storeModuleInstance(ModuleInstance moduleInstance) throws ModuleInstanceCreateException;

    /**
     * Removes the stored settings of the instance and tells about its deletion. Called before the
     * instance is destroyed.
     */
    void deleteModuleInstance(ModuleInstance moduleInstance);

}
