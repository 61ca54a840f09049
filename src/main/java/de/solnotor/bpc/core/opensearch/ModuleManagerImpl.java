/*
 * Manages the BPC modules and their stored configuration. Once this bundle's Blueprint container
 * reports itself created, a background thread reads every setting document from the configuration
 * index. It then builds the core module, the backend connections and the registered modules in
 * that order, lays the stored settings over each module's defaults and posts loaded events.
 * ModuleConfigurationImpl calls back into the package-private store, delete and update-event
 * methods, and instances are created and deleted through the ModuleInstancesPersistence methods.
 * Validation and connection tests go to whatever SettingValidator and ConnectionTester services
 * are registered, and broadcast messages from other servers cause the affected settings to be read
 * again from the index.
 */
package de.solnotor.bpc.core.opensearch;

import static de.solnotor.bpc.util.MapUtil.mapOf;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.flow.FlowModule;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.ModuleInstancesPersistence;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.blueprint.container.BlueprintEvent;
import org.osgi.service.blueprint.container.BlueprintListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The module manager (OSGi service ModuleManager). At start it creates the modules: the core
 * module, the backend connections and then the modules registered in {@link #registerModules()}.
 * The settings of the modules and their instances are documents of the "bpc-configuration" index
 * (fields id = moduleId_instanceId_name, moduleId, instanceId, instanceType, name, type, value;
 * instanceId "noinstance" for module settings), laid over the defaults of the module bundles.
 * Validation and connection tests go to the registered SettingValidator and ConnectionTester
 * services. The configuration changes are announced with the Configuration events of
 * {@link EventRegistration}; changes made on other BPC servers arrive as broadcast messages.
 */
public class ModuleManagerImpl implements ModuleManager, ModuleInstancesPersistence {

    private static final Logger LOGGER = LogManager.getLogger(ModuleManagerImpl.class);

    /** The alias of the index holding the settings. */
    public static final String CONFIGURATION_INDEX = "bpc-configuration";

    /**
     * Instance type of module-level configurations, and of stored instances whose documents carry
     * no instance type at all.
     */
    private static final String NO_INSTANCE_TYPE = AbstractModuleInstance.NO_INSTANCE_TYPE;
    /**
     * The size set on the search request that reads the setting documents in readStoredSettings.
     */
    private static final int SEARCH_PAGE_SIZE = 1000;

    /**
     * Creates a module; the module manager calls it once at start.
     */
    @FunctionalInterface
    public interface ModuleFactory {
        /**
         * Receives this manager so the module can reach it. A thrown exception makes createModule
         * log it and skip the module, while the remaining modules still load.
         */
        Module create(ModuleManagerImpl moduleManager) throws Exception;
    }

    private final BundleContext bundleContext;
    /**
     * The service is looked up on each use, so a missing OpenSearch service surfaces as
     * ServiceNotFoundException at the call, not when the manager is constructed.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    /**
     * All events go through postEvent, which logs and drops the event when no EventAdmin is found
     * instead of failing the caller.
     */
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    /** The factories of the modules loaded after the backend connections, in loading order. */
    private final Map<String, ModuleFactory> moduleFactories = new LinkedHashMap<>();
    /** Every created module, loaded or not, in creation order. */
    private final Map<String, Module> allModules = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The modules whose configuration and instances are loaded. */
    private final Map<String, Module> loadedModules = new ConcurrentHashMap<>();
    /**
     * Set by init and unregistered by destroy; it is still null if destroy runs without a
     * preceding init.
     */
    private ServiceRegistration<BlueprintListener> blueprintListenerRegistration;

    /**
     * Only fills the factory table; no module is created until the Blueprint container reports
     * itself created.
     */
    public ModuleManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
        registerModules();
    }

    /**
     * The modules loaded after the core module and the backend connections, in this order. Each is
     * added with one line: {@code registerModule(SomeModule.MODULE_ID, moduleManager -> new SomeModule(moduleManager));}
     * The factory may read the loaded core module with {@code moduleManager.getModule("_core")}.
     */
    private void registerModules() {
        // This lambda runs only after loadModules has put _core into loadedModules, so getModule
        // finds it. If _core were not loaded, getModule would return null, the dereference would
        // throw, and createModule would log the failure and skip this module.
        registerModule(LogServiceModule.MODULE_ID, moduleManager -> new LogServiceModule(moduleManager,
                moduleManager.getModule("_core").getConfiguration().getSetting(LogServiceModule.DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME)));
        // A constructor reference fits ModuleFactory because these constructors take the
        // ModuleManagerImpl.
        registerModule(ReplicationModule.MODULE_ID, ReplicationModule::new);
        registerModule(FlowModule.MODULE_ID, FlowModule::new);
    }

    private void registerModule(String moduleId, ModuleFactory moduleFactory) {
        // Registering the same ID a second time replaces the factory but keeps its original
        // loading position, because a LinkedHashMap keeps insertion order on re-put.
        moduleFactories.put(moduleId, moduleFactory);
    }

    /**
     * The start (Blueprint init-method). The services of this bundle's Blueprint container, which the
     * modules look up, are registered only once all its beans are created; so the modules are
     * created and loaded from the stored settings when the container reports itself created.
     */
    public void init() {
        LOGGER.info("init");
        // The listener receives Blueprint events for every bundle; only the CREATED event of this
        // very bundle starts loading.
        blueprintListenerRegistration = bundleContext.registerService(BlueprintListener.class, event -> {
            if (event.getType() == BlueprintEvent.CREATED && event.getBundle().equals(bundleContext.getBundle())) {
                // Loading runs on its own thread so the listener callback returns at once. A
                // second CREATED event only starts a thread that finds allModules filled and
                // returns.
                new Thread(this::loadModulesOnce, "bpc-module-loader").start();
            }
        }, null);
    }

    /**
     * Synchronized together with the emptiness check, so overlapping loader threads load only
     * once. If the initial index read throws before the core module is put, allModules stays empty
     * and a later CREATED event can retry. Any failure is only logged, and the manager keeps
     * whatever modules were created so far.
     */
    private synchronized void loadModulesOnce() {
        if (!allModules.isEmpty()) {
            return;
        }
        try {
            loadModules();
        } catch (Exception ex) {
            LOGGER.error("Loading the modules failed.", ex);
        }
    }

    /**
     * The backend connections are loaded before the core module gets its configuration: setting it
     * creates the data sources of the data_source connections and the identity provider uses the
     * identity_provider connections.
     */
    private void loadModules() throws Exception {
        // A single match-all read is taken up front, and every module takes its settings from this
        // snapshot, grouped by module ID and then by instance ID. A missing index yields an empty
        // map, so every module then starts from its defaults.
        Map<String, Map<String, List<Setting>>> storedSettings = readStoredSettings(QueryBuilders.matchAllQuery());

        CoreModule coreModule = new CoreModule(this, bundleContext.getBundle());
        // Put first so the core module leads the creation order that getLoadedModules and destroy
        // rely on. Its configuration is built now but only set after the backend connections are
        // loaded.
        allModules.put(coreModule.getModuleId(), coreModule);
        ModuleConfigurationImpl coreConfiguration = createModuleConfiguration(coreModule, storedSettings);

        // A failed creation returns null, and the rest of the start goes on without backend
        // connections.
        Module backendConnectionsModule = createModule(BackendConnectionsModule.MODULE_ID, BackendConnectionsModule::new);
        if (backendConnectionsModule != null) {
            loadModule(backendConnectionsModule, storedSettings);
            // Makes sure the Karaf identity provider connection exists before the core
            // configuration, which uses identity_provider connections, is set.
            autoCreateModuleInstances(backendConnectionsModule);
        }

        coreModule.setConfiguration(coreConfiguration);
        // Hands the stored or default core index creation settings and dynamic templates to the
        // OpenSearch service once at start.
        applyOpenSearchDefaults(coreConfiguration);
        // Only from here on is _core visible to getModule, which the LogServiceModule factory
        // relies on.
        loadedModules.put(coreModule.getModuleId(), coreModule);
        fireModuleLoadedEvents(coreModule);

        // Backend connection events follow the core events, and only when that module actually
        // loaded.
        if (backendConnectionsModule != null && loadedModules.containsKey(backendConnectionsModule.getModuleId())) {
            fireModuleLoadedEvents(backendConnectionsModule);
        }

        // Factories run in registration order. A module whose creation or loading fails gets no
        // auto-created instances and no events, and the following modules still load.
        for (Map.Entry<String, ModuleFactory> entry : moduleFactories.entrySet()) {
            Module module = createModule(entry.getKey(), entry.getValue());
            if (module != null) {
                loadModule(module, storedSettings);
                if (loadedModules.containsKey(module.getModuleId())) {
                    autoCreateModuleInstances(module);
                    fireModuleLoadedEvents(module);
                }
            }
        }
        LOGGER.info("Loaded modules: {}", getLoadedModules().keySet());
    }

    private Module createModule(String moduleId, ModuleFactory moduleFactory) {
        try {
            Module module = moduleFactory.create(this);
            // Every module is tied to this manager's bundle. It is stored under its own
            // getModuleId, so the moduleId argument only labels the log message.
            module.setModuleBundle(bundleContext.getBundle());
            allModules.put(module.getModuleId(), module);
            return module;
        } catch (Exception ex) {
            LOGGER.error("Failed to create the module '{}'.", moduleId, ex);
            return null;
        }
    }

    /**
     * Sets the stored configuration of the module, creates its stored instances and counts it as
     * loaded.
     */
    private void loadModule(Module module, Map<String, Map<String, List<Setting>>> storedSettings) {
        String moduleId = module.getModuleId();
        try {
            // Module-level settings are the stored documents under the no-instance ID; if this
            // throws, the module is logged and never counted as loaded.
            module.setConfiguration(createModuleConfiguration(module, storedSettings));

            // Every stored instance ID other than the no-instance ID becomes an instance. For
            // example, documents with instance IDs noinstance, a and b yield the module
            // configuration plus instances a and b.
            if (module instanceof InstantiableModule instantiableModule) {
                Map<String, List<Setting>> settingsByInstance = storedSettings.getOrDefault(moduleId, Collections.emptyMap());
                for (Map.Entry<String, List<Setting>> entry : settingsByInstance.entrySet()) {
                    if (!ModuleConfiguration.isNoModuleInstanceId(entry.getKey())) {
                        loadModuleInstance(instantiableModule, entry.getKey(), entry.getValue());
                    }
                }
            }
            // Reached only when setConfiguration succeeded. A failing instance is logged inside
            // loadModuleInstance and does not keep the module from loading.
            loadedModules.put(moduleId, module);
        } catch (Exception ex) {
            LOGGER.error("Failed to load the module '{}'.", moduleId, ex);
        }
    }

    private ModuleInstance loadModuleInstance(InstantiableModule module, String instanceId, List<Setting> instanceSettings) {
        String instanceType = instanceTypeOf(instanceSettings);
        try {
            // Built with the last argument true, like every configuration built from stored
            // documents here. createModuleInstanceConfiguration passes false for new ones, and
            // storeModuleInstance writes only configurations that are not marked stored.
            ModuleConfigurationImpl configuration = new ModuleConfigurationImpl(this, module.getModuleId(), instanceId, instanceType,
                    module.getDefaultInstanceConfiguration(instanceType), instanceSettings, true);
            return module.createModuleInstance(instanceId, instanceType, configuration);
        } catch (Exception ex) {
            LOGGER.error("Failed to load the instance '{}' ({}) of the module '{}'.", instanceId, instanceType, module.getModuleId(), ex);
            // Null on any failure, so one broken instance does not stop its module or the
            // broadcast handling from going on.
            return null;
        }
    }

    /**
     * The first non-null instance type wins. For example, settings typed null, data_source and x
     * give data_source, and settings with no type at all give NO_INSTANCE_TYPE.
     */
    private static String instanceTypeOf(List<Setting> instanceSettings) {
        for (Setting setting : instanceSettings) {
            if (setting.getInstanceType() != null) {
                return setting.getInstanceType();
            }
        }
        return NO_INSTANCE_TYPE;
    }

    private ModuleConfigurationImpl createModuleConfiguration(Module module, Map<String, Map<String, List<Setting>>> storedSettings) {
        // Two lookups, each with an empty fallback. A module with no stored documents, or with
        // only instance documents, gets an empty list and runs on its defaults.
        List<Setting> moduleSettings = storedSettings.getOrDefault(module.getModuleId(), Collections.emptyMap())
                .getOrDefault(ModuleConfiguration.NO_MODULE_INSTANCE_ID, Collections.emptyList());
        return new ModuleConfigurationImpl(this, module.getModuleId(), ModuleConfiguration.NO_MODULE_INSTANCE_ID, NO_INSTANCE_TYPE,
                module.getDefaultConfiguration(), moduleSettings, true);
    }

    /**
     * Creates the instances every installation has, unless they exist: the backend connection
     * "idp_karaf" (the Karaf JAAS realm as identity provider).
     */
    private void autoCreateModuleInstances(Module module) {
        // Applies only to the backend connections module. The lookup keeps this idempotent: an
        // idp_karaf already created from stored documents by loadModule is not created again.
        if (module instanceof BackendConnectionsModule backendConnectionsModule
                && backendConnectionsModule.getModuleInstance(BackendConnectionsModule.KARAF_IDENTITY_PROVIDER_INSTANCE_ID) == null) {
            try {
                backendConnectionsModule.createModuleInstance(BackendConnectionsModule.KARAF_IDENTITY_PROVIDER_INSTANCE_ID,
                        BackendConnectionsModule.INSTANCE_TYPE_IDENTITY_PROVIDER, backendConnectionsModule.createKarafIdentityProviderConfiguration());
            } catch (Exception ex) {
                // A failure is only logged, so the start continues without that identity provider
                // connection.
                LOGGER.error("Failed to create the backend connection '{}'.", BackendConnectionsModule.KARAF_IDENTITY_PROVIDER_INSTANCE_ID, ex);
            }
        }
    }

    /**
     * The default index creation settings and dynamic templates of the OpenSearch service come from
     * the core settings; later changes reach the service through its own event handlers.
     */
    private void applyOpenSearchDefaults(ModuleConfiguration coreConfiguration) {
        try {
            // Without an OpenSearch service, the defaults are not handed over and the start goes
            // on after logging.
            OpenSearchService oss = openSearchServiceTracker.getService();
            oss.setDefaultIndexCreationSettings(coreConfiguration.getSettingValue(CoreModule.SETTING_INDEX_CREATION_SETTINGS).asMap(null));
            oss.setDefaultDynamicTemplates(coreConfiguration.getSettingValue(CoreModule.SETTING_INDEX_DYNAMIC_TEMPLATES).asList(null));
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to set the default index settings of the OpenSearch service.", ex);
        }
    }

    private void fireModuleLoadedEvents(Module module) {
        // Both topics carry the same properties and are posted back to back. For the backend
        // connections and the registered modules this happens after autoCreateModuleInstances ran,
        // so listeners of either topic see those instances.
        Map<String, Object> properties = mapOf(EventRegistration.PROPERTY_MODULE_ID, module.getModuleId(), EventRegistration.PROPERTY_MODULE, module);
        postEvent(EventRegistration.TOPIC_BACKEND_MODULE_LOADED, properties);
        postEvent(EventRegistration.TOPIC_BACKEND_MODULE_LOADED_AND_AUTO_CREATE_MODULE_INSTANCES_DONE, properties);
    }

    /**
     * The stop (Blueprint destroy-method): destroys the modules in reverse loading order.
     */
    public void destroy() {
        LOGGER.info("destroy");
        if (blueprintListenerRegistration != null) {
            // Unregistered first, so a late CREATED event cannot start a new load while the
            // modules are being destroyed.
            blueprintListenerRegistration.unregister();
        }
        List<Module> modules;
        // The copy is taken under the map's own lock, as iterating a Collections.synchronizedMap
        // requires.
        synchronized (allModules) {
            modules = new ArrayList<>(allModules.values());
        }
        // Reverse creation order tears down the registered modules first and the core module last,
        // for example FlowModule, ReplicationModule, LogServiceModule, backend connections, core.
        Collections.reverse(modules);
        for (Module module : modules) {
            try {
                module.destroy();
            } catch (Exception ex) {
                // One failing destroy is logged, and the remaining modules are still destroyed.
                LOGGER.error("Failed to destroy the module '{}'.", module.getModuleId(), ex);
            }
        }
        loadedModules.clear();
        // With allModules empty again, the guard in loadModulesOnce would allow a new load after a
        // later init.
        allModules.clear();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Module getModule(String moduleId) {
        // Returns only loaded modules, so a created module whose loading failed is not found. A
        // null ID returns null instead of reaching ConcurrentHashMap.get, which rejects null keys.
        return moduleId == null ? null : loadedModules.get(moduleId);
    }

    @Override
    public Module getModuleById(String moduleId) throws ModuleNotFoundException {
        Module module = getModule(moduleId);
        if (module == null) {
            throw new ModuleNotFoundException(moduleId);
        }
        return module;
    }

    @Override
    public <T extends Module> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException {
        // Modules are searched in creation order, so when several modules match the class, for
        // example through a shared supertype, the earliest created one is returned.
        for (Module module : getLoadedModules().values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        throw new ModuleNotFoundException(moduleClass.getSimpleName());
    }

    /**
     * In creation order: the core module first.
     */
    @Override
    public Map<String, Module> getLoadedModules() {
        Map<String, Module> result = new LinkedHashMap<>();
        for (Map.Entry<String, Module> entry : getAllModules().entrySet()) {
            // The identity comparison keeps only IDs whose loaded module is the very object
            // created under that ID. The result takes the creation order of allModules, which the
            // unordered ConcurrentHashMap lacks.
            if (loadedModules.get(entry.getKey()) == entry.getValue()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @Override
    public Map<String, Module> getAllModules() {
        synchronized (allModules) {
            return new LinkedHashMap<>(allModules);
        }
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings changedSettings)
            throws ValidationException {
        // Module-level settings are validated under the no-instance ID and NO_INSTANCE_TYPE, the
        // same keys used for stored module settings.
        return validate(moduleId, ModuleConfiguration.NO_MODULE_INSTANCE_ID, NO_INSTANCE_TYPE, existingSettings, changedSettings);
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String instanceId, String instanceType,
            Settings existingSettings, Settings changedSettings) throws ValidationException {
        return validate(moduleId, instanceId, instanceType, existingSettings, changedSettings);
    }

    /**
     * Each validator that can validate the module (instance) checks each changed setting it can
     * validate, then all settings together: the existing ones with the changed ones put over them.
     */
    private List<FrontendWarningException> validate(String moduleId, String instanceId, String instanceType, Settings existingSettings,
            Settings changedSettings) throws ValidationException {
        // The default custom fields are added first, so both the per-setting checks and the check
        // of all settings together see them.
        changedSettings = withDefaultCustomFields(moduleId, instanceId, instanceType, changedSettings);
        // Insertion order is kept while changed settings replace same-named ones in place. For
        // example, existing a=1, b=2 and changed b=3, c=4 give a=1, b=3, c=4.
        Map<String, Setting> mergedSettings = new LinkedHashMap<>();
        if (existingSettings != null) {
            existingSettings.forEach(setting -> mergedSettings.put(setting.getName(), setting));
        }
        if (changedSettings != null) {
            changedSettings.forEach(setting -> mergedSettings.put(setting.getName(), setting));
        }

        List<FrontendWarningException> warnings = new ArrayList<>();
        // Each validator is fetched and released per reference. A reference whose service is
        // already gone yields null and is skipped.
        for (ServiceReference<SettingValidator> reference : getServiceReferences(SettingValidator.class)) {
            SettingValidator validator = bundleContext.getService(reference);
            if (validator == null) {
                continue;
            }
            try {
                if (validator.canValidate(moduleId, instanceId, instanceType)) {
                    if (changedSettings != null) {
                        for (Setting setting : changedSettings) {
                            if (validator.canValidate(setting)) {
                                addAll(warnings, validator.validate(setting));
                            }
                        }
                    }
                    // This whole-set check runs even when changedSettings is null, so the existing
                    // settings alone are still validated.
                    addAll(warnings, validator.validate(moduleId, instanceId, instanceType, mergedSettings));
                }
            } finally {
                // The service is released even when a validator throws; a ValidationException then
                // ends the loop and reaches the caller.
                bundleContext.ungetService(reference);
            }
        }
        // Null, not an empty list, signals that there are no warnings.
        return warnings.isEmpty() ? null : warnings;
    }

    /**
     * Copies of the changed settings with the custom fields (such as the "_schema" the validators
     * check against) of the defaults that the client left out.
     */
    private Settings withDefaultCustomFields(String moduleId, String instanceId, String instanceType, Settings changedSettings) {
        Module module = getModule(moduleId);
        // An unknown or unloaded module, or no changes at all, leaves the settings exactly as
        // passed.
        if (module == null || changedSettings == null) {
            return changedSettings;
        }
        // Module settings take the module defaults and instance settings take the defaults of
        // their instance type. For an instance ID on a non-instantiable module there are no
        // defaults, so every setting passes unchanged into the new SettingsImpl.
        ModuleConfiguration defaults = ModuleConfiguration.isNoModuleInstanceId(instanceId) ? module.getDefaultConfiguration()
                : (module instanceof InstantiableModule instantiableModule) ? instantiableModule.getDefaultInstanceConfiguration(instanceType) : null;
        List<Setting> result = new ArrayList<>();
        for (Setting setting : changedSettings) {
            Setting defaultSetting = (defaults == null || setting == null) ? null : defaults.getSetting(setting.getName());
            if (defaultSetting != null) {
                // Copied so the caller's setting stays untouched. Custom fields the client sent
                // win, and only missing keys are filled from the default: default _schema=S,
                // label=L with client label=X gives label=X, _schema=S.
                SimpleSettingImpl copy = new SimpleSettingImpl(setting);
                Map<String, Object> customFields = copy.getCustomFields().asMap();
                defaultSetting.getCustomFields().asMap().forEach((key, value) -> {
                    if (!customFields.containsKey(key)) {
                        copy.setCustomField(key, value);
                    }
                });
                setting = copy;
            }
            // Settings without a default, including null entries, are passed through as they are.
            result.add(setting);
        }
        return new SettingsImpl(result);
    }

    private static void addAll(List<FrontendWarningException> warnings, List<FrontendWarningException> moreWarnings) {
        if (moreWarnings != null) {
            warnings.addAll(moreWarnings);
        }
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException, SystemException {
        // The first tester that accepts the instance runs the test and ends the method. Its
        // ConnectionTestException propagates after the finally block has released the service.
        for (ServiceReference<ConnectionTester> reference : getServiceReferences(ConnectionTester.class)) {
            ConnectionTester connectionTester = bundleContext.getService(reference);
            if (connectionTester == null) {
                continue;
            }
            try {
                if (connectionTester.canBeUsedToPerformConnectionTest(moduleInstance)) {
                    connectionTester.performConnectionTest(moduleInstance, testData);
                    return;
                }
            } finally {
                bundleContext.ungetService(reference);
            }
        }
        // Reached only when no registered tester accepted the instance.
        throw new SystemException(BpcErrorCode.NO_SUITABLE_CONNECTION_TESTER_EXISTS,
                "No connection test exists for the instance '${instanceId}' of module '${moduleId}'.",
                mapOf("moduleId", moduleInstance.getParentModule().getModuleId(), "instanceId", moduleInstance.getModuleId()));
    }

    private <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> serviceClass) {
        try {
            // A null filter asks for every registered service of the class; with none registered
            // the collection is empty and the callers' loops do nothing.
            return bundleContext.getServiceReferences(serviceClass, null);
        } catch (InvalidSyntaxException ex) {
            // cannot happen without filter
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The model version of the "bpc-configuration" index, -1 without OpenSearch service.
     */
    @Override
    public int getModelVersionOfBpcConfigurationIndex() {
        try {
            // The -1 fallback is returned only when no OpenSearch service is found; other failures
            // of getModelVersion are not caught here.
            return openSearchServiceTracker.getService().getModelVersion(CONFIGURATION_INDEX);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to read the model version of the index '{}'.", CONFIGURATION_INDEX, ex);
            return -1;
        }
    }

    // ---- instances (ModuleInstancesPersistence)

    @Override
    public ModuleConfiguration createModuleInstanceConfiguration(InstantiableModule module, String instanceId, String instanceType,
            ModuleConfiguration moduleConfiguration) {
        // A configuration built from stored documents is reused as it is. Anything else, including
        // null, becomes a new unstored configuration whose given settings are laid over the
        // defaults of the instance type.
        if (moduleConfiguration instanceof ModuleConfigurationImpl configuration && configuration.isStored()) {
            return configuration;
        }
        Collection<Setting> settings = (moduleConfiguration == null) ? Collections.emptyList() : moduleConfiguration.getSettings().values();
        return new ModuleConfigurationImpl(this, module.getModuleId(), instanceId, instanceType,
                module.getDefaultInstanceConfiguration(instanceType), settings, false);
    }

    /**
     * Stores the settings of a new instance and fires the instance created event; an instance whose
     * settings were read from the index (at start or after a broadcast) is neither stored nor
     * announced here.
     */
    @Override
    public void storeModuleInstance(ModuleInstance moduleInstance) throws ModuleInstanceCreateException {
        // Only an unstored ModuleConfigurationImpl is written. Instances loaded from the index,
        // and configurations of other types, pass without storing and without an event.
        if (moduleInstance.getConfiguration() instanceof ModuleConfigurationImpl configuration && !configuration.isStored()) {
            try {
                configuration.storeSettings();
            } catch (SettingException ex) {
                // The storage error text is carried in the reason field. When storing fails, the
                // created event below is not posted.
                throw new ModuleInstanceCreateException("Failed to store the instance '${instanceId}' of module '${moduleId}': ${reason}",
                        mapOf("moduleId", configuration.getModuleId(), "instanceId", configuration.getInstanceId(), "reason", ex.getMessage()));
            }
            fireModuleInstanceCreatedEvent(moduleInstance);
        }
    }

    @Override
    public void deleteModuleInstance(ModuleInstance moduleInstance) {
        String moduleId = moduleInstance.getParentModule().getModuleId();
        String instanceId = moduleInstance.getModuleId();
        try {
            // Removes every document with this module ID and instance ID in one request; the
            // refresh makes the deletion visible to the next search.
            DeleteByQueryRequest request = new DeleteByQueryRequest(CONFIGURATION_INDEX)
                    .setQuery(settingsOfQuery(moduleId, instanceId))
                    .setRefresh(true);
            openSearchServiceTracker.getService().deleteByQuery(request, RequestOptions.DEFAULT);
        } catch (Exception ex) {
            // A failed delete is only logged. The deleted event is still posted, so listeners drop
            // the instance even when its documents remain in the index.
            LOGGER.error("Failed to delete the stored settings of the instance '{}' of module '{}'.", instanceId, moduleId, ex);
        }

        postEvent(EventRegistration.TOPIC_MODULE_DELETED, mapOf(
                EventRegistration.PROPERTY_MODULE_ID, moduleId,
                EventRegistration.PROPERTY_MODULE_INSTANCE_ID, instanceId,
                EventRegistration.PROPERTY_INSTANCE_TYPE, moduleInstance.getInstanceType(),
                EventRegistration.PROPERTY_MODULE_INSTANCE, moduleInstance));
    }

    private void fireModuleInstanceCreatedEvent(ModuleInstance moduleInstance) {
        // The settings are copied into a new list, so the event carries the values as they were at
        // creation.
        postEvent(EventRegistration.TOPIC_MODULE_INSTANCE_CREATED, mapOf(
                EventRegistration.PROPERTY_MODULE_ID, moduleInstance.getParentModule().getModuleId(),
                EventRegistration.PROPERTY_MODULE_INSTANCE_ID, moduleInstance.getModuleId(),
                EventRegistration.PROPERTY_INSTANCE_TYPE, moduleInstance.getInstanceType(),
                EventRegistration.PROPERTY_SETTING, new ArrayList<>(moduleInstance.getConfiguration().getSettings().values())));
    }

    // ---- settings (used by ModuleConfigurationImpl)

    /**
     * Writes the setting document (id, moduleId, instanceId, instanceType, name, type, value).
     */
    void storeSetting(Setting setting) throws SettingException {
        // The fields written here are the ones readStoredSettings parses back through
        // SettingFactory. The document ID is setting.getId(), so storing the same setting again
        // overwrites its document.
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("id", setting.getId());
        document.put("moduleId", setting.getModuleId());
        document.put("instanceId", setting.getInstanceId());
        document.put("instanceType", setting.getInstanceType());
        document.put("name", setting.getName());
        document.put("type", setting.getType());
        document.put("value", setting.getValue());
        try {
            IndexRequest request = new IndexRequest(CONFIGURATION_INDEX)
                    .id(setting.getId())
                    .source(JsonUtil.getInstance().convertPojoToJsonString(document), XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            openSearchServiceTracker.getService().index(request, RequestOptions.DEFAULT);
        } catch (Exception ex) {
            LOGGER.error("Failed to store the setting '{}'.", setting.getId(), ex);
            // String.valueOf turns a null exception message into the text null for the reason
            // placeholder.
            throw new SettingException(BpcErrorCode.OPENSEARCH_FAILED, "Failed to store the setting '${setting}': ${reason}",
                    mapOf("setting", setting.getId(), "reason", String.valueOf(ex.getMessage())));
        }
    }

    void deleteSetting(String moduleId, String instanceId, String name) throws SettingException {
        // Rebuilt with the moduleId_instanceId_name scheme of the document IDs. For example,
        // module flow, instance a and name timeout give flow_a_timeout.
        String id = moduleId + "_" + instanceId + "_" + name;
        try {
            DeleteRequest request = new DeleteRequest(CONFIGURATION_INDEX, id).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            openSearchServiceTracker.getService().delete(request, RequestOptions.DEFAULT);
        } catch (Exception ex) {
            LOGGER.error("Failed to delete the setting '{}'.", id, ex);
            throw new SettingException(BpcErrorCode.OPENSEARCH_FAILED, "Failed to delete the setting '${setting}': ${reason}",
                    mapOf("setting", id, "reason", String.valueOf(ex.getMessage())));
        }
    }

    /**
     * The module updated event of this server, with the changed settings.
     */
    void fireModuleUpdatedEvent(ModuleConfigurationImpl configuration, List<Setting> changedSettings) {
        Map<String, Object> properties = mapOf(
                EventRegistration.PROPERTY_MODULE_ID, configuration.getModuleId(),
                EventRegistration.PROPERTY_MODULE_INSTANCE_ID, configuration.getInstanceId(),
                EventRegistration.PROPERTY_SETTING, new ArrayList<>(changedSettings));
        // The instance type is added only for instance settings; module-level updates carry none.
        if (!ModuleConfiguration.isNoModuleInstanceId(configuration.getInstanceId())) {
            properties.put(EventRegistration.PROPERTY_INSTANCE_TYPE, configuration.getInstanceType());
        }
        postEvent(EventRegistration.TOPIC_MODULE_UPDATED, properties);
    }

    private void postEvent(String topic, Map<String, Object> properties) {
        try {
            // EventAdmin.postEvent delivers asynchronously, so the caller returns before any
            // handler runs.
            eventAdminTracker.getService().postEvent(new Event(topic, properties));
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Could not fire the event {}", topic, ex);
        }
    }

    /**
     * Reads the setting documents that match the query, by module ID and instance ID.
     */
    private Map<String, Map<String, List<Setting>>> readStoredSettings(QueryBuilder query) throws ServiceNotFoundException, OpenSearchRelatedException {
        Map<String, Map<String, List<Setting>>> result = new HashMap<>();
        SearchRequest request = new SearchRequest(CONFIGURATION_INDEX)
                .source(new SearchSourceBuilder().query(query).size(SEARCH_PAGE_SIZE));
        try {
            // The callback is invoked once per hit and fills the result map while the search runs.
            openSearchServiceTracker.getService().search(request, hit -> {
                Setting setting = SettingFactory.parseMapSetting(hit.getSourceAsMap());
                // Documents that fail to parse or lack a module ID or name are skipped with a
                // warning, so one bad document does not fail the whole read.
                if (setting != null && setting.getModuleId() != null && setting.getName() != null) {
                    // A document without an instance ID counts as a module-level setting.
                    String instanceId = (setting.getInstanceId() != null) ? setting.getInstanceId() : ModuleConfiguration.NO_MODULE_INSTANCE_ID;
                    result.computeIfAbsent(setting.getModuleId(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(instanceId, k -> new ArrayList<>())
                            .add(setting);
                } else {
                    LOGGER.warn("Skipping the invalid setting document '{}'.", hit.getId());
                }
            });
        } catch (OpenSearchIndexNotFoundException ex) {
            // Only a missing index is tolerated and yields an empty map; other OpenSearch failures
            // propagate to the caller.
            LOGGER.warn("The index '{}' does not exist, no stored settings.", CONFIGURATION_INDEX);
        }
        return result;
    }

    private List<Setting> readStoredSettings(String moduleId, String instanceId) throws ServiceNotFoundException, OpenSearchRelatedException {
        // Filtered on both IDs and then unwrapped; with no matching documents the result is an
        // empty list, never null.
        return readStoredSettings(settingsOfQuery(moduleId, instanceId))
                .getOrDefault(moduleId, Collections.emptyMap())
                .getOrDefault(instanceId, Collections.emptyList());
    }

    private static QueryBuilder settingsOfQuery(String moduleId, String instanceId) {
        // Filter clauses match terms exactly and skip scoring; both conditions must hold.
        return QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("moduleId", moduleId))
                .filter(QueryBuilders.termQuery("instanceId", instanceId));
    }

    // ---- broadcast messages of other BPC servers

    /**
     * Applies a configuration change another BPC server made (sent with
     * EventManager.broadcast()): the changed settings are read again from the index, created
     * instances are created, deleted ones deleted, each announced like a local change.
     */
    public void handleOpenSearchBpcPluginBroadcastWebsocketMessage(BroadcastWebsocketMessage broadcastWebsocketMessage) {
        LOGGER.info("handleOpenSearchBpcPluginBroadcastWebsocketMessage {}", broadcastWebsocketMessage);

        Map<String, Object> data = broadcastWebsocketMessage.getData();
        String moduleId = MapUtil.getValueAsString(data, "moduleId", null);
        String instanceId = MapUtil.getValueAsString(data, "instanceId", null);

        // A null or unknown module ID, or a module that failed to load, leads to the message being
        // ignored.
        Module module = getModule(moduleId);
        if (module == null) {
            LOGGER.info("Ignoring the broadcast message {}: the module '{}' is not loaded.", broadcastWebsocketMessage.getType(), moduleId);
            return;
        }

        try {
            // String.valueOf maps a null type to the text null, which falls through to the default
            // branch instead of throwing as a switch on a null String would.
            switch (String.valueOf(broadcastWebsocketMessage.getType())) {
                // Module-level changes and deletions both re-read every module setting from the
                // index.
                case "moduleUpdated", "moduleSettingDeleted" -> reloadModuleConfiguration(module);
                case "moduleInstanceCreated", "moduleInstanceUpdated", "moduleInstanceSettingDeleted" ->
                        reloadModuleInstance(module, instanceId);
                // Only the in-memory instance is removed; this server does not touch the index
                // here.
                case "moduleInstanceDeleted" -> deleteModuleInstanceOfOtherServer(module, instanceId);
                default -> LOGGER.warn("Ignoring the broadcast message of the unknown type '{}'.", broadcastWebsocketMessage.getType());
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so one bad message cannot break the delivery
            // of later ones.
            LOGGER.error("Failed to apply the broadcast message {}.", broadcastWebsocketMessage, ex);
        }
    }

    private void reloadModuleConfiguration(Module module) throws ServiceNotFoundException, OpenSearchRelatedException {
        if (module.getConfiguration() instanceof ModuleConfigurationImpl configuration) {
            // Only a ModuleConfigurationImpl can take the stored settings; modules with another
            // configuration type are left as they are.
            configuration.applyStoredSettings(readStoredSettings(module.getModuleId(), ModuleConfiguration.NO_MODULE_INSTANCE_ID));
        }
    }

    /**
     * Creates the instance when it is new here, else applies its stored settings.
     */
    private void reloadModuleInstance(Module module, String instanceId) throws ServiceNotFoundException, OpenSearchRelatedException {
        // Non-instantiable modules and messages naming the no-instance ID are ignored.
        if (!(module instanceof InstantiableModule instantiableModule) || ModuleConfiguration.isNoModuleInstanceId(instanceId)) {
            return;
        }
        List<Setting> instanceSettings = readStoredSettings(module.getModuleId(), instanceId);
        ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);

        if (moduleInstance == null) {
            // No documents means the instance was deleted again or never stored, so nothing is
            // created from bare defaults.
            if (instanceSettings.isEmpty()) {
                LOGGER.warn("The instance '{}' of module '{}' has no stored settings, it is not created.", instanceId, module.getModuleId());
                return;
            }
            moduleInstance = loadModuleInstance(instantiableModule, instanceId, instanceSettings);
            // The module is told of the new instance before the created event is posted. A load
            // that failed returns null, and then neither happens.
            if (moduleInstance != null) {
                instantiableModule.moduleInstanceCreated(moduleInstance);
                fireModuleInstanceCreatedEvent(moduleInstance);
            }
        } else if (moduleInstance.getConfiguration() instanceof ModuleConfigurationImpl configuration
                && !configuration.applyStoredSettings(instanceSettings).isEmpty()) {
            instantiableModule.moduleInstanceUpdated(moduleInstance);
        }
    }

    private void deleteModuleInstanceOfOtherServer(Module module, String instanceId) {
        if (module instanceof InstantiableModule instantiableModule) {
            ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);
            if (moduleInstance != null) {
                // Unknown instance IDs are ignored. A known instance is deleted and then reported
                // to its module as deleted.
                moduleInstance.deleteInstance();
                instantiableModule.moduleInstanceDeleted(moduleInstance);
            }
        }
    }
}
