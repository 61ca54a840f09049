/*
 * Base of the instances that AbstractInstantiableModule creates reflectively. It keeps the parent
 * module, instance ID and type, and listens to whatever configuration it currently holds. Bundle,
 * manager, name and default configuration all come from the parent module. deleteInstance detaches
 * the instance from its module, asks the persistence to drop its stored settings, then destroys
 * it.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Base class of module instances. Listens to the changes of its configuration; subclasses override
 * propertyChange (calling super) to react to changed settings.
 */
public abstract class AbstractModuleInstance implements ModuleInstance, PropertyChangeListener {

    private static final Logger LOGGER = LogManager.getLogger(AbstractModuleInstance.class);

    /**
     * Also the type AbstractInstantiableModule assigns when a module reports no supported types.
     */
    public static final String NO_INSTANCE_TYPE = "none";

    private final InstantiableModule parentModule;
    private final String instanceId;
    private final String instanceType;
    private ModuleConfiguration moduleConfiguration;

    /**
     * For modules without instance types; the type is "none".
     */
    protected AbstractModuleInstance(InstantiableModule parentModule, ModuleConfiguration moduleConfiguration, String instanceId) {
        this(parentModule, moduleConfiguration, instanceId, NO_INSTANCE_TYPE);
    }

    protected AbstractModuleInstance(InstantiableModule parentModule, ModuleConfiguration moduleConfiguration, String instanceId, String instanceType) {
        this.parentModule = parentModule;
        this.instanceId = instanceId;
        // A null type becomes "none", so getInstanceType never returns null.
        this.instanceType = instanceType == null ? NO_INSTANCE_TYPE : instanceType;
        this.moduleConfiguration = moduleConfiguration;
        if (moduleConfiguration != null) {
            // From here on, every change the configuration reports reaches propertyChange.
            moduleConfiguration.addPropertyChangeListener(this);
        }
    }

    /**
     * Returns the instance ID.
     */
    @Override
    public String getModuleId() {
        return instanceId;
    }

    /**
     * Returns the name of the parent module.
     */
    @Override
    public String getModuleName() {
        return parentModule.getModuleName();
    }

    @Override
    public InstantiableModule getParentModule() {
        return parentModule;
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return moduleConfiguration;
    }

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        // Moves the listener from the old configuration to the new one, so only the current
        // configuration sends events. The old configuration is not destroyed.
        if (this.moduleConfiguration != null) {
            this.moduleConfiguration.removePropertyChangeListener(this);
        }
        this.moduleConfiguration = moduleConfiguration;
        if (moduleConfiguration != null) {
            moduleConfiguration.addPropertyChangeListener(this);
        }
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Resolved per instance type: an instance of type "a" gets the parent's default for "a".
        return parentModule.getDefaultInstanceConfiguration(instanceType);
    }

    @Override
    public Bundle getModuleBundle() {
        return parentModule.getModuleBundle();
    }

    /**
     * Ignored: an instance always uses the bundle of its parent module.
     */
    @Override
    public void setModuleBundle(Bundle moduleBundle) {
    }

    @Override
    public ModuleManager getModuleManager() {
        // When the parent is an AbstractInstantiableModule that has been destroyed, this is null,
        // and deleteInstance then skips persistence.
        return parentModule.getModuleManager();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOGGER.debug("{}: setting '{}' changed", instanceId, evt.getPropertyName());
    }

    /**
     * Removes the stored configuration when the module manager is a
     * {@link ModuleInstancesPersistence}, then destroys the instance. It leaves its module first, so
     * the handlers of the deleted event (e.g. the data source refresh) no longer find it.
     */
    @Override
    public void deleteInstance() {
        LOGGER.info("deleteInstance {}", instanceId);
        if (parentModule instanceof AbstractInstantiableModule module) {
            module.removeModuleInstance(this);
        }
        if (getModuleManager() instanceof ModuleInstancesPersistence persistence) {
            persistence.deleteModuleInstance(this);
        }
        destroy();
    }

    /**
     * Stops listening to the configuration and destroys it.
     */
    @Override
    public void destroy() {
        if (moduleConfiguration != null) {
            // The listener is removed before the configuration is destroyed. The reference is
            // kept, so getConfiguration still returns the destroyed configuration.
            moduleConfiguration.removePropertyChangeListener(this);
            moduleConfiguration.destroy();
        }
    }

    @Override
    public String toString() {
        // Shows the parent's module ID next to the instance ID, because this instance's
        // getModuleId returns its instance ID.
        return getClass().getSimpleName() + "{module='" + parentModule.getModuleId() + "', instanceId='" + instanceId
                + "', instanceType='" + instanceType + "'}";
    }
}
