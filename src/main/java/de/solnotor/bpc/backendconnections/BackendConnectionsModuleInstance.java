/*
 * Holds one backend connection as a module instance; all its state and behaviour come from
 * AbstractModuleInstance.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

/**
 * One backend connection; its instance type tells the kind of connection. The users of a
 * connection (identity providers, data sources, deployment, HTTP proxy) read its settings.
 */
public class BackendConnectionsModuleInstance extends AbstractModuleInstance {

    /**
     * Passes every argument to the superclass unchanged.
     */
    public BackendConnectionsModuleInstance(InstantiableModule parentModule, ModuleConfiguration moduleConfiguration, String instanceId,
            String instanceType) {
        super(parentModule, moduleConfiguration, instanceId, instanceType);
    }

}
