/*
 * Describes the backend connections module to the module manager: its id and name, the four
 * instance types it accepts, and where the defaults of the module and of each type are read from
 * the module bundle. Instances are created as BackendConnectionsModuleInstance, and the fixed
 * Karaf identity provider connection gets its own minimal settings.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;

/**
 * The module of the connections to outside systems, one instance per connection: identity
 * providers, data sources (JDBC), deployment systems (other BPC servers) and HTTP proxies. The
 * default settings of each instance type are in the bundle file
 * defaults/backendconnection/default_instance_settings_&lt;type&gt;.json.
 */
public class BackendConnectionsModule extends AbstractInstantiableModule {

    /**
     * The same id is the key that BackendConnections uses to fetch this module from the module
     * manager.
     */
    public static final String MODULE_ID = "backendconnection";
    public static final String MODULE_NAME = "Backend Connections";

    /**
     * Each type string is also the suffix of that type's defaults file, so renaming a type means
     * renaming its file.
     */
    public static final String INSTANCE_TYPE_IDENTITY_PROVIDER = "identity_provider";
    public static final String INSTANCE_TYPE_DATA_SOURCE = "data_source";
    public static final String INSTANCE_TYPE_DEPLOYMENT_SYSTEM = "deployment_system";
    public static final String INSTANCE_TYPE_HTTP_PROXY = "http_proxy";

    /**
     * Immutable list that serves both as the list of supported types and as the check for known
     * types.
     */
    private static final List<String> INSTANCE_TYPES = List.of(
            INSTANCE_TYPE_IDENTITY_PROVIDER, INSTANCE_TYPE_DATA_SOURCE, INSTANCE_TYPE_DEPLOYMENT_SYSTEM, INSTANCE_TYPE_HTTP_PROXY);

    /** The identity provider connection every installation has: the Karaf JAAS realm. */
    public static final String KARAF_IDENTITY_PROVIDER_INSTANCE_ID = "idp_karaf";

    private static final String DEFAULTS_PATH = "defaults/backendconnection/";

    public BackendConnectionsModule(ModuleManager moduleManager) {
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
                .withModuleId(MODULE_ID)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), DEFAULTS_PATH + "default_module_settings.json")
                .build();
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        // Builds a new array on each call, so callers may change it without affecting the list.
        return INSTANCE_TYPES.toArray(new String[0]);
    }

    /**
     * Empty: the defaults depend on the instance type.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return new SimpleModuleConfig();
    }

    /**
     * The defaults of the type, empty for an unknown type.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // For example, data_source reads
        // defaults/backendconnection/default_instance_settings_data_source.json, while an unknown
        // type such as ftp gets the empty configuration of the overload above.
        if (!INSTANCE_TYPES.contains(instanceType)) {
            return getDefaultInstanceConfiguration();
        }
        // The instance id is left null because these defaults are not yet tied to an instance.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), DEFAULTS_PATH + "default_instance_settings_" + instanceType + ".json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return BackendConnectionsModuleInstance.class;
    }

    /**
     * The settings of the connection {@value #KARAF_IDENTITY_PROVIDER_INSTANCE_ID}, which the
     * module manager creates when it is missing; its other settings are the defaults.
     */
    public ModuleConfiguration createKarafIdentityProviderConfiguration() {
        // Only the name and the identity provider are given, and List.of makes the settings list
        // immutable.
        return new SimpleModuleConfig(new SettingsImpl(List.of(
                setting("module_name", "text", "Karaf"),
                setting("identityProvider", "text", "karaf"))));
    }

    /**
     * Builds one setting from a name, a type and a value, so the Karaf settings can be written as
     * a short list.
     */
    private static SimpleSettingImpl setting(String name, String type, Object value) {
        SimpleSettingImpl setting = new SimpleSettingImpl();
        setting.setName(name);
        setting.setType(type);
        setting.setValue(value);
        return setting;
    }

}
