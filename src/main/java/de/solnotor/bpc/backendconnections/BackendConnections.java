/*
 * Static helpers that find the backend connections module through the module manager and read an
 * instance's settings only when that instance is an identity provider connection.
 * getIdentityProviderConfiguration wraps the result of getModuleConfigurationOfIdentityProvider,
 * and both rely on the private lookup, which rejects a module that is missing or not instantiable.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;

/**
 * Access to the backend connections of the loaded {@link BackendConnectionsModule}.
 */
public final class BackendConnections {

    /**
     * The private constructor allows no instances, so the class offers static helpers only.
     */
    private BackendConnections() {
    }

    /**
     * The configuration of the identity provider connection with the given instance ID; null when
     * the instance is no identity provider connection.
     */
    public static IdentityProviderConfiguration getIdentityProviderConfiguration(ModuleManager moduleManager, String instanceId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        ModuleConfiguration moduleConfiguration = getModuleConfigurationOfIdentityProvider(moduleManager, instanceId);
        // A null result passes through, so a connection of another type gives null rather than an
        // empty configuration.
        return (moduleConfiguration == null) ? null : new IdentityProviderConfiguration(moduleConfiguration);
    }

    /**
     * The module configuration of the identity provider connection with the given instance ID;
     * null when the instance is no identity provider connection.
     */
    public static ModuleConfiguration getModuleConfigurationOfIdentityProvider(ModuleManager moduleManager, String instanceId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Besides the module lookup, which throws only ModuleNotFoundException, this call is the
        // only source of the ModuleInstanceNotFoundException in the throws clause.
        ModuleInstance moduleInstance = getBackendConnectionsModule(moduleManager).getModuleInstanceById(instanceId);
        // The constant is compared first, so an instance with a null type counts as another type
        // instead of failing; for example, an instance of type data_source gives null.
        if (!BackendConnectionsModule.INSTANCE_TYPE_IDENTITY_PROVIDER.equals(moduleInstance.getInstanceType())) {
            return null;
        }
        return moduleInstance.getConfiguration();
    }

    private static InstantiableModule getBackendConnectionsModule(ModuleManager moduleManager) throws ModuleNotFoundException {
        Module module = moduleManager.getModuleById(BackendConnectionsModule.MODULE_ID);
        // A module under that id that is not instantiable is reported just like a missing one,
        // because instances can only be looked up on an InstantiableModule.
        if (!(module instanceof InstantiableModule instantiableModule)) {
            throw new ModuleNotFoundException(BackendConnectionsModule.MODULE_ID);
        }
        return instantiableModule;
    }

}
