/*
 * Registers the "flow" module with the module manager. It gives the module's id and name and
 * builds the default settings for the module and for each instance from JSON files in the module
 * bundle. It also tells the manager to create instances as FlowModuleInstance. Both defaults
 * methods build a new configuration on every call.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

/**
 * The module "flow": each instance is a flow connection, an HTTP target that the
 * {@link FlowServiceImpl} proxies calls to.
 */
public class FlowModule extends AbstractInstantiableModule {

    public static final String MODULE_ID = "flow";
    public static final String MODULE_NAME = "Flow";

    public FlowModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/flow/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/flow/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        // The class the module manager uses for each instance; HttpProxyCallConfigFromFlowInstance
        // reads that instance's configuration.
        return FlowModuleInstance.class;
    }

}
