/*
 * Moves configuration, store items, bundles, licence files and index data between servers of this
 * program. The servers are instances of type deployment_system of the backend connection module.
 * Each remote call opens a DeploymentSystem client through openDeploymentSystem, which stamps it
 * with initiator headers, and closes it in a finally block. deploy and copyIndex push from a
 * source to a target. As a target, importDeployment checks every module change before applying
 * any, and migrateModulesConfig runs the configuration index migrator on a temporary index.
 * importBundles and importXmlFileLicense write files that Karaf and the licence service then read.
 * OSGi services come from trackers at each use, and destroy stops the trackers.
 */
package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.MimeMultipartData;
import de.solnotor.bpc.api.deployment.UploadedBundleFile;
import de.solnotor.bpc.api.deployment.UploadedFile;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.deployment.resource.DeploymentEndpoint;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexInfo;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.XmlFileLicense;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.storage.StoreItemFactory;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The DeploymentManager: the deployment systems are the backend connections of type
 * "deployment_system"; each one, this server included, is reached over HTTP through the REST API of
 * this program with its API key (see {@link DeploymentSystem}). This server reads status,
 * configuration and indices of the systems and pushes deployments to a target; as a target it
 * imports deployment data, bundles, licence files and migrates configurations.
 */
public class DeploymentManagerImpl implements DeploymentManager {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentManagerImpl.class);

    /**
     * Both listing and opening filter the instances of this module by
     * INSTANCE_TYPE_DEPLOYMENT_SYSTEM, so other backend connections are never treated as
     * deployment systems.
     */
    public static final String BACKEND_CONNECTION_MODULE_ID = "backendconnection";
    public static final String INSTANCE_TYPE_DEPLOYMENT_SYSTEM = "deployment_system";

    /**
     * Settings a deployment never carries, by module: the licensed modules are written from the
     * licence of each server.
     */
    static final Map<String, List<String>> EXCLUDED_SETTINGS = Map.of(CoreModule.MODULE_ID, List.of(CoreModule.SETTING_LICENCED_MODULES));

    /** The prefix of the temporary index a received configuration is migrated in. */
    static final String MIGRATION_INDEX_PREFIX = "bpc-deployment-migration-";

    /**
     * This is an alias; migrateModulesConfig resolves it to the concrete index to copy that
     * index's mapping.
     */
    private static final String CONFIGURATION_INDEX = "bpc-configuration";
    /**
     * This backup job is started before an import that changes modules, so the previous
     * configuration can be restored.
     */
    private static final String CONFIGURATION_BACKUP_JOB = "core:bpc-configuration";
    /** How long an imported jar may take to appear as bundle. */
    private static final long BUNDLE_INSTALL_WAIT_MILLIS = 30000;

    /**
     * Used directly to list, look up and uninstall bundles when importing or downloading bundle
     * files.
     */
    private final BundleContext bundleContext;
    /**
     * Services are fetched from the trackers at each call rather than cached, so a restarted
     * service is picked up.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<StorageService> storageServiceTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<BackupManager> backupManagerTracker;

    public DeploymentManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.storageServiceTracker = new BpcServicesTracker<>(bundleContext, StorageService.class);
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    }

    public void destroy() {
        LOGGER.info("destroy");
        // Called at shutdown to release the trackers created in the constructor.
        BpcServicesTracker.stopAll(this);
    }

    // ---------------------------------------------------------------- deployment systems

    @Override
    public List<DeploymentSystemInfo> getDeploymentSystemsInfo() throws ServiceNotFoundException, ModuleNotFoundException {
        // A name defaults to an empty string and a URL to null when the instance has not set them.
        List<DeploymentSystemInfo> result = new ArrayList<>();
        for (ModuleInstance instance : getBackendConnections().getModuleInstances().values()) {
            if (INSTANCE_TYPE_DEPLOYMENT_SYSTEM.equals(instance.getInstanceType())) {
                ModuleConfiguration config = instance.getConfiguration();
                result.add(new DeploymentSystemInfo(instance.getModuleId(), config.getSettingValue("module_name").asString(""),
                        config.getSettingValue("url").asString(null)));
            }
        }
        // Sorting by ID gives a stable order; it relies on every instance having a non-null ID.
        result.sort((a, b) -> a.getId().compareTo(b.getId()));
        return result;
    }

    private InstantiableModule getBackendConnections() throws ServiceNotFoundException, ModuleNotFoundException {
        Module module = moduleManagerTracker.getService().getModuleById(BACKEND_CONNECTION_MODULE_ID);
        // A null module also fails the instanceof test, so a missing module and a module without
        // instances both end in ModuleNotFoundException.
        if (!(module instanceof InstantiableModule instantiableModule)) {
            throw new ModuleNotFoundException(BACKEND_CONNECTION_MODULE_ID);
        }
        return instantiableModule;
    }

    /**
     * The client of the deployment system with the ID; it sends who initiates the calls (the user,
     * the name and the UUID of this server). The caller destroys it.
     */
    private DeploymentSystem openDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide side)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException {
        ModuleInstance instance = getBackendConnections().getModuleInstanceById(deploymentSystemId);
        // An instance of another type is reported as not found, so the ID of a different backend
        // connection cannot be used to open a client.
        if (!INSTANCE_TYPE_DEPLOYMENT_SYSTEM.equals(instance.getInstanceType())) {
            throw new ModuleInstanceNotFoundException(BACKEND_CONNECTION_MODULE_ID, deploymentSystemId);
        }
        DeploymentSystem deploymentSystem = new DeploymentSystem(side, instance.getConfiguration());
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        Map<String, Object> headers = new LinkedHashMap<>();
        // The user header is sent only for a session with a login name; the server name and UUID
        // are always sent. The UUID is what
        // DeploymentInitiatorImpl.isRequestFromDeploymentInitiator checks on the receiving server.
        if (initiator != null && initiator.getLoginName() != null) {
            headers.put(DeploymentInitiatorImpl.HEADER_INITIATED_BY_USER, initiator.getLoginName());
        }
        headers.put(DeploymentInitiatorImpl.HEADER_INITIATED_FROM_SERVER_NAME, coreBundleConfiguration.getBpcName());
        headers.put(DeploymentInitiatorImpl.HEADER_INITIATED_FROM_SERVER_UUID, coreBundleConfiguration.getServerUUID());
        // The headers are set before the client is returned, so every call made through it carries
        // them.
        deploymentSystem.setAdditionalHttpHeaders(headers);
        return deploymentSystem;
    }

    /**
     * Accepts null so that finally blocks can close a source that was never opened. A failed
     * destroy is only logged, so it does not hide the result or the exception of the call being
     * closed.
     */
    private static void close(DeploymentSystem deploymentSystem) {
        if (deploymentSystem != null) {
            try {
                deploymentSystem.destroy();
            } catch (DeploymentSystemException ex) {
                LOGGER.warn("Closing {} failed.", deploymentSystem, ex);
            }
        }
    }

    @Override
    public Map<String, IndexInfo> getOpenSearchIndexInfos(UserSession initiator, String deploymentSystemId, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, JsonProcessingException {
        // Each read opens a fresh client and closes it in finally, including when the remote call
        // throws.
        DeploymentSystem deploymentSystem = openDeploymentSystem(initiator, deploymentSystemId, side);
        try {
            return deploymentSystem.getIndexInfos();
        } finally {
            close(deploymentSystem);
        }
    }

    @Override
    public Map<String, Object> getModuleConfigurationsOfDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException {
        DeploymentSystem deploymentSystem = openDeploymentSystem(initiator, deploymentSystemId, side);
        try {
            return deploymentSystem.getModuleConfigurations();
        } finally {
            close(deploymentSystem);
        }
    }

    @Override
    public Map<String, Object> getModuleConfigurationsOfDeploymentSystemFromBackup(UserSession initiator, String deploymentSystemId, DeploymentSide side, String backupId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException {
        DeploymentSystem deploymentSystem = openDeploymentSystem(initiator, deploymentSystemId, side);
        try {
            // The backup ID is passed through unchanged; the selected system reads the
            // configuration from that backup.
            return deploymentSystem.getModuleConfigurationsFromBackup(backupId);
        } finally {
            close(deploymentSystem);
        }
    }

    @Override
    public Map<String, Object> getStatusOfDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide side)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException {
        DeploymentSystem deploymentSystem = openDeploymentSystem(initiator, deploymentSystemId, side);
        try {
            return deploymentSystem.getStatus();
        } finally {
            close(deploymentSystem);
        }
    }

    @Override
    public Map<String, Object> getMigrateModulesConfigFromDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide deploymentSide,
            Map<String, Object> pendingConfigsToMigrate)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, IOException, OpenSearchRelatedException {
        DeploymentSystem deploymentSystem = openDeploymentSystem(initiator, deploymentSystemId, deploymentSide);
        try {
            // The remote system answers with a JSON string, which is parsed into a map here.
            return JsonUtil.getInstance().jsonStringAsMap(deploymentSystem.migrateModulesConfig(pendingConfigsToMigrate));
        } finally {
            close(deploymentSystem);
        }
    }

    /**
     * Adds to each module of the configuration the settings a deployment does not carry:
     * {"deploymentConstraints": {"excludedSettings": [...]}} (see {@link DeploymentDiffer}).
     */
    @Override
    public void enrichModuleConfigurationsWithDeploymentConstraints(Map<String, Object> moduleConfigurations) {
        // Every module entry gets the constraints key, even modules without exclusions, which get
        // an empty list. For example, the core module lists its licensed-modules setting and every
        // other module gets []. An existing constraints entry is overwritten.
        for (Map<String, Object> module : ConfigurationDocuments.listOf(moduleConfigurations, "modules")) {
            List<String> excludedSettings = EXCLUDED_SETTINGS.getOrDefault((String) module.get("moduleId"), List.of());
            module.put(DeploymentDiffer.CONSTRAINTS, MapUtil.mapOf(DeploymentDiffer.CONSTRAINT_EXCLUDED_SETTINGS, excludedSettings));
        }
    }

    // ---------------------------------------------------------------- deploy and import

    @Override
    public Map<String, Object> deploy(UserSession initiator, String sourceDeploymentSystemId, String targetDeploymentSystemId, DeploymentData deploymentData,
            boolean enableMaintenanceMode, boolean validate)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentException, DeploymentSystemException, IOException, ServiceNotFoundException {
        LOGGER.info("deploy sourceDeploymentSystemId={}, targetDeploymentSystemId={}, enableMaintenanceMode={}, validate={}",
                sourceDeploymentSystemId, targetDeploymentSystemId, enableMaintenanceMode, validate);
        // Null data is rejected before any client is opened.
        if (deploymentData == null) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "No deployment data given.");
        }
        // getBundles must return a list, not null, because isEmpty is called on it below.
        List<Number> bundleIds = deploymentData.getBundles();
        DeploymentSystem source = null;
        // The target is opened first, and the source only when bundles must move, so a deployment
        // of configuration alone needs no connection to the source. If opening the source fails,
        // the finally block still closes the target.
        DeploymentSystem target = openDeploymentSystem(initiator, targetDeploymentSystemId, DeploymentSide.Target);
        try {
            if (!bundleIds.isEmpty()) {
                source = openDeploymentSystem(initiator, sourceDeploymentSystemId, DeploymentSide.Source);
                // Bundle files are downloaded and uploaded before the deployment data, so the
                // target has the bundles before its configuration changes.
                MimeMultipartData bundles = source.downloadBundles(bundleIds);
                target.uploadBundles(bundles);
            }
            // The maintenance and validation flags are forwarded unchanged with the data.
            target.uploadDeploymentData(deploymentData, enableMaintenanceMode, validate);
        } finally {
            close(source);
            close(target);
        }
        // The result is a summary: the two IDs, the requested bundle IDs and the number of module
        // entries. For example, 2 bundles and 3 modules give bundles=[..2 IDs..], modules=3.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("source", sourceDeploymentSystemId);
        result.put("target", targetDeploymentSystemId);
        result.put("bundles", bundleIds);
        result.put("modules", deploymentData.getModules().size());
        return result;
    }

    @Override
    public void importDeployment(UserSession initiator, DeploymentInitiator deploymentInitiator, DeploymentData deploymentData, boolean enableMaintenanceMode, boolean validate)
            throws ModuleNotFoundException, DeploymentException, SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException,
            ServiceNotFoundException, ValidationException, StoreIndexPreparationException, StoreNotFoundException, StoreItemRightsException, StoreItemJsonException,
            OpenSearchRelatedException, StoreItemValidationException, JsonProcessingException, BackupException, JsonGenerationException, SystemException {
        LOGGER.info("importDeployment deploymentInitiator={}, enableMaintenanceMode={}, validate={}", deploymentInitiator, enableMaintenanceMode, validate);
        if (deploymentData == null) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "No deployment data given.");
        }
        ModuleManager moduleManager = moduleManagerTracker.getService();

        // first everything is checked, so that nothing is changed when a part does not fit
        List<ModuleChanges> moduleChanges = new ArrayList<>();
        // Building a ModuleChanges resolves the module, parses its settings and looks up the
        // instances to delete. It throws DeploymentException on any missing ID before anything is
        // changed; setting validation is added only when validate is set.
        for (Map<String, Object> moduleData : deploymentData.getModules()) {
            ModuleChanges changes = new ModuleChanges(moduleManager, moduleData);
            if (validate) {
                changes.validate(moduleManager);
            }
            moduleChanges.add(changes);
        }

        // The cast assumes the module with the core ID is always a CoreModule.
        CoreModule coreModule = (CoreModule) moduleManager.getModuleById(CoreModule.MODULE_ID);
        // Maintenance mode is switched on only after all checks pass, so rejected data leaves it
        // untouched; nothing in this method switches it off.
        if (enableMaintenanceMode) {
            coreModule.enableMaintenanceMode(true);
        }
        // A configuration backup is taken only when module changes exist; an import of store items
        // alone takes none. The snapshot name goes to the audit log.
        if (!moduleChanges.isEmpty()) {
            String snapshotName = backupManagerTracker.getService().startBackupJob(CONFIGURATION_BACKUP_JOB).getSnapshotName();
            UserAuditLog.info(initiator, "BackupCreated", "Backup with the snapshot name '" + snapshotName + "' created before a deployment import");
        }

        EventManager eventManager = eventManagerTracker.getService();
        // Modules are applied in the order of the deployment data; if one fails, the modules
        // before it stay applied, with the backup taken beforehand.
        for (ModuleChanges changes : moduleChanges) {
            changes.apply(eventManager);
        }

        // The storage service is fetched on the first store item, so an import without store items
        // does not need that service.
        StorageService storageService = null;
        for (Map<String, Object> storeItemData : deploymentData.getStoreItems()) {
            String storeId = MapUtil.getValueAsString(storeItemData, "storeId", null);
            Map<String, Object> item = MapUtil.getValueAsMap(storeItemData, "item", null);
            // Unlike modules, store items are checked one at a time while writing, so items before
            // a rejected one are already stored.
            if (StringUtil.isNullOrEmpty(storeId) || item == null || StringUtil.isNullOrEmpty(MapUtil.getValueAsString(item, "id", null))) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "A store item of the deployment lacks its 'storeId', 'item' or item 'id'.");
            }
            storageService = (storageService != null) ? storageService : storageServiceTracker.getService();
            // The item ID is taken from the item map itself, so an existing item with that ID is
            // updated and otherwise one is created.
            storageService.updateOrCreateItem(storeId, StoreItemFactory.create(MapUtil.getValueAsString(item, "id", null), item), initiator);
        }
        for (Map<String, Object> deletedStoreItem : deploymentData.getDeletedStoreItems()) {
            String storeId = MapUtil.getValueAsString(deletedStoreItem, "storeId", null);
            String itemId = MapUtil.getValueAsString(deletedStoreItem, "itemId", null);
            // The service lookup is inside the try, so its failure is reported like a failed
            // delete, with the store ID, the item ID and the error message; null IDs are passed on
            // unchecked.
            try {
                storageService = (storageService != null) ? storageService : storageServiceTracker.getService();
                storageService.deleteItem(storeId, itemId, initiator);
            } catch (Exception ex) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_STORE_ITEM_FAILED, "Deleting the item '${itemId}' of the store '${storeId}' failed: ${error}",
                        MapUtil.mapOf("storeId", storeId, "itemId", itemId, "error", ex.getMessage()));
            }
        }

        // The counts are of module entries and store item entries in the data, not of single
        // settings.
        UserAuditLog.info(initiator, "DeploymentImported", "Deployment imported (" + describe(deploymentInitiator) + "): "
                + moduleChanges.size() + " module(s), " + deploymentData.getStoreItems().size() + " store item(s), "
                + deploymentData.getDeletedStoreItems().size() + " deleted store item(s)");
    }

    private static String describe(DeploymentInitiator deploymentInitiator) {
        // Without an initiator the audit text says so; otherwise missing header values print as
        // null.
        if (deploymentInitiator == null) {
            return "initiator unknown";
        }
        return "initiated by user '" + deploymentInitiator.getInitiatedByUser() + "' on server '" + deploymentInitiator.getInitiatedFromServerName()
                + "' (" + deploymentInitiator.getInitiatedFromServerUUID() + ")";
    }

    /**
     * The settings given as JSON maps, stamped with the module and instance ID; masked passwords
     * take the stored value, a mask without stored value is left out; excluded settings are left
     * out.
     */
    static List<Setting> toSettings(List<Map<String, Object>> settingMaps, String moduleId, String instanceId, ModuleConfiguration existingConfiguration)
            throws DeploymentException {
        // The result keeps the order of the input, minus excluded settings and masks that have no
        // stored value.
        List<Setting> settings = new ArrayList<>();
        List<String> excludedSettings = EXCLUDED_SETTINGS.getOrDefault(moduleId, List.of());
        for (Map<String, Object> settingMap : settingMaps) {
            Setting setting;
            try {
                // A parse failure is treated like a null result, so every bad setting ends in the
                // same DeploymentException naming the module.
                setting = SettingFactory.parseMapSetting(settingMap);
            } catch (IllegalArgumentException ex) {
                setting = null;
            }
            if (setting == null || StringUtil.isNullOrEmpty(setting.getName())) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "A setting of '${moduleId}' in the deployment data is invalid or has no name.",
                        MapUtil.mapOf("moduleId", moduleId));
            }
            // Excluded settings are dropped with a warning, not rejected. For example, the core
            // module's licensed-modules setting is skipped, so each server keeps the value from
            // its own licence.
            if (excludedSettings.contains(setting.getName())) {
                LOGGER.warn("The setting '{}' of '{}' is not deployed.", setting.getName(), moduleId);
                continue;
            }
            // Stamping the IDs lets updateSetting or a new instance configuration attach each
            // setting to the right module or instance.
            setting.setModuleId(moduleId);
            setting.setInstanceId(instanceId);
            settings.add(setting);
        }
        // Masked passwords are unmasked only against an existing configuration. A new instance
        // passes null here, so its masked passwords keep the mask and are removed by the next
        // step.
        if (existingConfiguration != null) {
            new SettingsImpl(settings).unmaskPasswords(new SettingsImpl(existingConfiguration.getSettings().values()));
        }
        // Any value still equal to the mask has no stored password, so it is left out rather than
        // saved as the mask text.
        settings.removeIf(setting -> SettingsImpl.PASSWORD_MASK.equals(setting.getValue()));
        return settings;
    }

    @SuppressWarnings("unchecked")
    private static List<String> namesOf(Map<String, Object> data, String key) {
        // A missing key or a non-list value gives an empty list. The elements are cast without a
        // check, so a non-string element only fails where it is used as a name.
        if (data.get(key) instanceof List<?> names) {
            return (List<String>) names;
        }
        return List.of();
    }

    /**
     * The changes of the deployment data for one module, checked against this server.
     */
    private static class ModuleChanges {

        /**
         * The module was resolved when this object was built; apply and validate reuse it without
         * a new lookup.
         */
        private final Module module;
        private final List<Setting> settings;
        private final List<String> deletedSettings;
        private final List<InstanceChanges> instances = new ArrayList<>();
        private final List<ModuleInstance> deletedInstances = new ArrayList<>();

        /**
         * All lookups happen here, before anything is applied, so a bad entry rejects the whole
         * import.
         */
        ModuleChanges(ModuleManager moduleManager, Map<String, Object> moduleData) throws DeploymentException {
            String moduleId = MapUtil.getValueAsString(moduleData, "moduleId", null);
            if (StringUtil.isNullOrEmpty(moduleId)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "A module of the deployment data has no 'moduleId'.");
            }
            this.module = moduleManager.getModule(moduleId);
            if (module == null) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_FOUND, "The module '${moduleId}' of the deployment does not exist here.",
                        MapUtil.mapOf("moduleId", moduleId));
            }
            // Module-level settings use NO_MODULE_INSTANCE_ID and the module's current
            // configuration for password unmasking.
            this.settings = toSettings(ConfigurationDocuments.listOf(moduleData, "settings"), moduleId, ModuleConfiguration.NO_MODULE_INSTANCE_ID, module.getConfiguration());
            this.deletedSettings = namesOf(moduleData, "deletedSettings");

            List<Map<String, Object>> instancesData = ConfigurationDocuments.listOf(moduleData, "instances");
            List<String> deletedInstanceIds = namesOf(moduleData, "deletedInstances");
            // Returning early lets a module without instances carry settings and deleted settings
            // only.
            if (instancesData.isEmpty() && deletedInstanceIds.isEmpty()) {
                return;
            }
            if (!(module instanceof InstantiableModule instantiableModule)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_NOT_INSTANTIABLE, "The module '${moduleId}' of the deployment has no instances.",
                        MapUtil.mapOf("moduleId", moduleId));
            }
            for (Map<String, Object> instanceData : instancesData) {
                instances.add(new InstanceChanges(instantiableModule, instanceData));
            }
            for (String instanceId : deletedInstanceIds) {
                // Instances to delete are resolved now, so an unknown ID fails the import before
                // any change is made.
                ModuleInstance instance = instantiableModule.getModuleInstance(instanceId);
                if (instance == null) {
                    throw instanceNotFound(moduleId, instanceId);
                }
                deletedInstances.add(instance);
            }
        }

        /**
         * Module settings are validated only when there are some, checked against the module's
         * current settings; each instance is validated separately.
         */
        void validate(ModuleManager moduleManager) throws ValidationException {
            if (!settings.isEmpty()) {
                moduleManager.validateModuleSettings(module.getModuleId(), new SettingsImpl(module.getConfiguration().getSettings().values()), new SettingsImpl(settings));
            }
            for (InstanceChanges instance : instances) {
                instance.validate(moduleManager);
            }
        }

        /**
         * The order is: update settings, send one moduleUpdated event, delete settings with one
         * event each, create or update instances, then delete instances.
         */
        void apply(EventManager eventManager) throws SystemException {
            String moduleId = module.getModuleId();
            for (Setting setting : settings) {
                module.getConfiguration().updateSetting(setting);
            }
            // One event covers all updated settings rather than one event per setting.
            if (!settings.isEmpty()) {
                eventManager.broadcast().moduleUpdated(moduleId);
            }
            for (String name : deletedSettings) {
                Setting setting = module.getConfiguration().getSetting(name);
                // A setting to delete that does not exist here is skipped without an error or an
                // event.
                if (setting != null) {
                    try {
                        module.getConfiguration().removeSetting(setting);
                    } catch (Exception ex) {
                        throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_MODULE_SETTING_FAILED, "Deleting the setting '${setting}' of '${moduleId}' failed: ${error}",
                                MapUtil.mapOf("setting", name, "moduleId", moduleId, "error", ex.getMessage()));
                    }
                    eventManager.broadcast().moduleSettingDeleted(moduleId, name);
                }
            }
            for (InstanceChanges instance : instances) {
                instance.apply(eventManager);
            }
            for (ModuleInstance instance : deletedInstances) {
                // The instance is deleted first, then its parent module is told, then the event is
                // sent, in that order for each instance.
                instance.deleteInstance();
                instance.getParentModule().moduleInstanceDeleted(instance);
                eventManager.broadcast().moduleInstanceDeleted(moduleId, instance.getModuleId());
            }
        }
    }

    /**
     * The changes of the deployment data for one instance: created when it does not exist.
     */
    private static class InstanceChanges {

        private final InstantiableModule module;
        private final String instanceId;
        private final String instanceType;
        /**
         * When null, apply creates the instance; otherwise it updates the existing one.
         */
        private final ModuleInstance existing;
        private final List<Setting> settings;
        private final List<String> deletedSettings;

        InstanceChanges(InstantiableModule module, Map<String, Object> instanceData) throws DeploymentException {
            this.module = module;
            this.instanceId = MapUtil.getValueAsString(instanceData, "instanceId", null);
            if (StringUtil.isNullOrEmpty(instanceId)) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "An instance of '${moduleId}' in the deployment data has no 'instanceId'.",
                        MapUtil.mapOf("moduleId", module.getModuleId()));
            }
            this.existing = module.getModuleInstance(instanceId);
            // The type of an existing instance wins over the type in the data, so a deployment
            // cannot change an instance's type; a new instance takes the type from the data, which
            // may be null.
            this.instanceType = (existing != null) ? existing.getInstanceType() : MapUtil.getValueAsString(instanceData, "instanceType", null);
            this.settings = toSettings(ConfigurationDocuments.listOf(instanceData, "settings"), module.getModuleId(), instanceId,
                    (existing != null) ? existing.getConfiguration() : null);
            this.deletedSettings = namesOf(instanceData, "deletedSettings");
            // Deleting settings of an instance that does not exist here is an error, because there
            // is nothing to delete them from.
            if (existing == null && !deletedSettings.isEmpty()) {
                throw instanceNotFound(module.getModuleId(), instanceId);
            }
        }

        void validate(ModuleManager moduleManager) throws ValidationException {
            // A new instance is validated with null current settings; an existing one with its
            // stored settings.
            moduleManager.validateModuleInstanceSettings(module.getModuleId(), instanceId, instanceType,
                    (existing != null) ? new SettingsImpl(existing.getConfiguration().getSettings().values()) : null, new SettingsImpl(settings));
        }

        void apply(EventManager eventManager) throws SystemException {
            String moduleId = module.getModuleId();
            // A new instance is built from the deployed settings alone, and deletedSettings is
            // empty here because the constructor rejects it otherwise.
            if (existing == null) {
                ModuleInstance created = module.createModuleInstance(instanceId, instanceType, new SimpleModuleConfig(new SettingsImpl(settings)));
                module.moduleInstanceCreated(created);
                eventManager.broadcast().moduleInstanceCreated(moduleId, instanceId, instanceType);
                return;
            }
            for (Setting setting : settings) {
                existing.getConfiguration().updateSetting(setting);
            }
            for (String name : deletedSettings) {
                Setting setting = existing.getConfiguration().getSetting(name);
                if (setting != null) {
                    try {
                        existing.getConfiguration().removeSetting(setting);
                    } catch (Exception ex) {
                        throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_FAILED,
                                "Deleting the setting '${setting}' of the instance '${instanceId}' of '${moduleId}' failed: ${error}",
                                MapUtil.mapOf("setting", name, "instanceId", instanceId, "moduleId", moduleId, "error", ex.getMessage()));
                    }
                    eventManager.broadcast().moduleInstanceSettingDeleted(moduleId, instanceId, instanceType, name);
                }
            }
            // The module is told about the update only after all setting changes and deletions are
            // done, and the event follows.
            module.moduleInstanceUpdated(existing);
            eventManager.broadcast().moduleInstanceUpdated(moduleId, instanceId, instanceType);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw instanceNotFound(...)
     * and the compiler sees the branch end.
     */
    private static DeploymentException instanceNotFound(String moduleId, String instanceId) {
        return new DeploymentException(CoreErrorCode.DEPLOYMENT_MODULE_INSTANCE_NOT_FOUND, "The instance '${instanceId}' of '${moduleId}' does not exist here.",
                MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
    }

    // ---------------------------------------------------------------- migration

    /**
     * Brings the configuration to the model version of this server: its settings are written into a
     * temporary index of the received model version, the migration steps of the configuration index
     * run on it, and the result is read back (the temporary indices are deleted).
     */
    @Override
    public Map<String, Object> migrateModulesConfig(UserSession initiator, DeploymentInitiator deploymentInitiator, Map<String, Object> configsToMigrate)
            throws ServiceNotFoundException, IOException, OpenSearchRelatedException, IndexMigrationException {
        // The received model version comes from the data, and the current one from the
        // configuration index migrator.
        int modelVersion = DeploymentEndpoint.getModelVersion(configsToMigrate);
        int currentModelVersion = BpcIndicesMigrator.getCurrentModelVersionOfBpcConfigurationIndex();
        LOGGER.info("migrateModulesConfig modelVersion={}, currentModelVersion={}, deploymentInitiator={}", modelVersion, currentModelVersion, deploymentInitiator);
        // Equal versions return the input map itself, so no index is created and nothing is
        // copied.
        if (modelVersion == currentModelVersion) {
            return configsToMigrate;
        }
        OpenSearchService oss = openSearchServiceTracker.getService();
        // The current time makes the temporary name unique per call.
        String alias = MIGRATION_INDEX_PREFIX + System.currentTimeMillis();
        try {
            // The mapping of the live configuration index is copied and only _meta.model_version
            // is set to the received version. For example, received 3 and current 5 tags the new
            // index as 3, so the migrator runs its steps from 3 to 5.
            Map<String, Object> mapping = new LinkedHashMap<>(oss.getMapping(oss.getBpcIndexNameForAlias(CONFIGURATION_INDEX)));
            Map<String, Object> meta = new LinkedHashMap<>(MapUtil.getValueAsMap(mapping, "_meta", Map.of()));
            meta.put("model_version", modelVersion);
            mapping.put("_meta", meta);
            // One shard and no replicas are enough for a short-lived working index.
            oss.createIndex(alias, Map.of("number_of_shards", 1, "number_of_replicas", 0), mapping);

            List<Map<String, Object>> documents = ConfigurationDocuments.toDocuments(configsToMigrate);
            if (!documents.isEmpty()) {
                // The IMMEDIATE refresh makes the documents visible to the migrator as soon as the
                // bulk call returns.
                BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                for (Map<String, Object> document : documents) {
                    bulkRequest.add(new IndexRequest(alias).id((String) document.get("id")).source(document, XContentType.JSON));
                }
                BulkResponse bulkResponse = oss.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
                // Any failed document rejects the whole migration; the failure message is put into
                // the exception.
                if (bulkResponse.hasFailures()) {
                    throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION,
                            "Writing the configuration to migrate failed: ${error}", MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
                }
            }

            // The migrator returns the name of the index that holds the migrated documents, which
            // is then read back instead of the alias.
            String migratedIndex = new BpcIndicesMigrator(oss).migrateBpcConfigurationIndex(alias);

            List<Map<String, Object>> migratedDocuments = new ArrayList<>();
            try {
                // A match-all query with a page size of 500; the callback collects each hit's
                // source.
                oss.search(new SearchRequest(migratedIndex).source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(500)),
                        hit -> migratedDocuments.add(hit.getSourceAsMap()));
            } catch (OpenSearchIndexNotFoundException ex) {
                throw new OpenSearchRelatedException(ex);
            }

            // The module entries are copied without settings and instancesDefaultConfiguration, so
            // toModulesConfig fills in settings from the migrated documents while other module
            // fields survive.
            List<Map<String, Object>> baseModules = new ArrayList<>();
            for (Map<String, Object> module : ConfigurationDocuments.listOf(configsToMigrate, "modules")) {
                Map<String, Object> baseModule = new LinkedHashMap<>(module);
                baseModule.remove("settings");
                baseModule.remove("instancesDefaultConfiguration");
                baseModules.add(baseModule);
            }
            Map<String, Object> migrated = ConfigurationDocuments.toModulesConfig(migratedDocuments, currentModelVersion, baseModules);
            // instancesDefaultConfiguration does not go through the index, so it is copied back
            // from the original module with the same moduleId.
            for (Map<String, Object> module : ConfigurationDocuments.listOf(migrated, "modules")) {
                for (Map<String, Object> original : ConfigurationDocuments.listOf(configsToMigrate, "modules")) {
                    if (original.get("moduleId").equals(module.get("moduleId")) && original.containsKey("instancesDefaultConfiguration")) {
                        module.put("instancesDefaultConfiguration", original.get("instancesDefaultConfiguration"));
                    }
                }
            }
            // Top-level keys of the input that the migrated map lacks are kept, and the migrated
            // values replace the rest.
            Map<String, Object> result = new LinkedHashMap<>(configsToMigrate);
            result.putAll(migrated);
            return result;
        } finally {
            // Runs even when a step above throws, deleting every index whose name starts with the
            // temporary name and an underscore.
            oss.deleteIndex(alias + "_*");
        }
    }

    // ---------------------------------------------------------------- bundles and licence

    /**
     * Copies each jar, war or kar file into Karaf's deploy folder (system property karaf.base),
     * where Karaf installs it and from where it can be downloaded again. An installed bundle with
     * the same symbolic name is replaced: its file in the deploy folder is removed, a bundle
     * installed otherwise is uninstalled. Waits until each new jar is installed (a replaced file is
     * updated by Karaf shortly after).
     */
    @Override
    public void importBundles(UserSession initiator, DeploymentInitiator deploymentInitiator, List<UploadedBundleFile> bundleFiles) throws DeploymentSystemException {
        LOGGER.info("importBundles bundleFiles={}, deploymentInitiator={}", bundleFiles, deploymentInitiator);
        // A missing or empty list is an error, not a no-op.
        if (bundleFiles == null || bundleFiles.isEmpty()) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target, "No bundle files given.");
        }
        // Without karaf.base, the deploy folder is resolved against the working directory.
        Path deployFolder = Paths.get(System.getProperty("karaf.base", "."), "deploy");
        try {
            for (UploadedBundleFile bundleFile : bundleFiles) {
                String fileName = bundleFile.getFileName();
                // getFileExtension must not return null, since it is lowercased before the check.
                String extension = bundleFile.getFileExtension().toLowerCase();
                if (StringUtil.isNullOrEmpty(fileName) || !List.of("jar", "war", "kar").contains(extension)) {
                    throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target,
                            "Only jar/war/kar files can be imported as bundles: ${fileName}", MapUtil.mapOf("fileName", fileName));
                }
                Path targetFile = deployFolder.resolve(fileName);
                // The resolved file must sit directly in the deploy folder. A name such as
                // "../x.jar" or "sub/x.jar" normalizes to another parent and is rejected.
                if (!deployFolder.normalize().equals(targetFile.normalize().getParent())) {
                    throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target,
                            "Invalid bundle file name: ${fileName}", MapUtil.mapOf("fileName", fileName));
                }
                // Only jar files replace an installed bundle of the same symbolic name, and only
                // they are waited for; war and kar files are copied as they are.
                if ("jar".equals(extension)) {
                    replaceBundle(bundleFile.getSymbolicName(), targetFile);
                }
                // The file is written outside the deploy folder (karaf.data, else java.io.tmpdir)
                // and then moved in atomically, so the folder never holds a half-written file. A
                // move that cannot be atomic, for example across file systems, throws and is
                // wrapped below.
                Path tmpFile = Files.createTempFile(Paths.get(System.getProperty("karaf.data", System.getProperty("java.io.tmpdir"))), "bpc-bundle-", ".tmp");
                try (InputStream in = bundleFile.getInputStream()) {
                    Files.copy(in, tmpFile, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(tmpFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                LOGGER.info("Bundle file {} imported into {}", fileName, deployFolder);
                UserAuditLog.info(initiator, "BundleImported", "Bundle file '" + fileName + "' imported (" + describe(deploymentInitiator) + ")");
                if ("jar".equals(extension)) {
                    waitForBundle(targetFile);
                }
            }
        } catch (DeploymentSystemException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target,
                    "Importing the bundle files failed: ${error}", MapUtil.mapOf("error", ex.getMessage()), ex);
        } finally {
            // Uploaded files are cleaned up on success and on failure alike.
            bundleFiles.forEach(UploadedFile::cleanUp);
        }
    }

    private void replaceBundle(String symbolicName, Path targetFile) throws IOException, BundleException {
        // A jar without a symbolic name replaces nothing.
        if (symbolicName == null) {
            return;
        }
        for (Bundle bundle : bundleContext.getBundles()) {
            if (!symbolicName.equals(bundle.getSymbolicName())) {
                continue;
            }
            Path installedFile = fileOf(bundle);
            // A bundle loaded from the deploy folder loses its old file only if the name differs,
            // because a file with the same name is overwritten by the move. For example,
            // foo-1.0.jar is deleted when foo-1.1.jar arrives. A bundle installed from elsewhere
            // is uninstalled instead.
            if (installedFile != null && installedFile.getParent() != null && Files.isSameFile(installedFile.getParent(), targetFile.getParent())) {
                if (!installedFile.getFileName().equals(targetFile.getFileName())) {
                    LOGGER.info("Removing {}, it is replaced by {}", installedFile, targetFile.getFileName());
                    Files.deleteIfExists(installedFile);
                }
            } else {
                LOGGER.info("Uninstalling the bundle {} ({}), it is replaced by {}", symbolicName, bundle.getLocation(), targetFile.getFileName());
                bundle.uninstall();
            }
        }
    }

    private static Path fileOf(Bundle bundle) {
        String location = bundle.getLocation();
        // Only file: locations map to a path; other or malformed locations give null, so callers
        // skip those bundles.
        if (location == null || !location.startsWith("file:")) {
            return null;
        }
        try {
            return Paths.get(new URI(location));
        } catch (Exception ex) {
            return null;
        }
    }

    private void waitForBundle(Path bundleFile) throws InterruptedException, IOException {
        // Polls every 500 ms for up to 30 s for a bundle whose file is this one. A timeout only
        // logs a warning, so the import still counts as done.
        long until = System.currentTimeMillis() + BUNDLE_INSTALL_WAIT_MILLIS;
        while (System.currentTimeMillis() < until) {
            for (Bundle bundle : bundleContext.getBundles()) {
                Path installedFile = fileOf(bundle);
                if (installedFile != null && Files.exists(installedFile) && Files.isSameFile(installedFile, bundleFile)) {
                    return;
                }
            }
            Thread.sleep(500);
        }
        LOGGER.warn("The bundle file {} is not installed after {} ms.", bundleFile, BUNDLE_INSTALL_WAIT_MILLIS);
    }

    /**
     * Stores the licence file in the directory the LicenseService reads (system property
     * karaf.etc; the other well-known licence file is removed, so this one is read) and lets it
     * read the licence again.
     */
    @Override
    public void importXmlFileLicense(UserSession initiator, DeploymentInitiator deploymentInitiator, UploadedFile file) throws DeploymentSystemException {
        LOGGER.info("importXmlFileLicense file={}, deploymentInitiator={}", file, deploymentInitiator);
        // A null file or a name other than the two well-known licence names is rejected before
        // anything is written.
        if (file == null || !XmlFileLicense.isWellKnownLicenseFilename(file.getFileName())) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target,
                    "A license file must be named '" + XmlFileLicense.LICENSE_FILENAME_BPC + "' or '" + XmlFileLicense.LICENSE_FILENAME_SOLNOTOR + "'.");
        }
        String directory = System.getProperty("karaf.etc");
        try {
            // A missing karaf.etc is raised inside the try so that it is wrapped like every other
            // failure.
            if (directory == null) {
                throw new FileNotFoundException("No license directory (system property karaf.etc)");
            }
            // The file is stored under its lowercased name, matching the comparison below.
            String fileName = file.getFileName().toLowerCase();
            // The other well-known name is deleted, so only the new file remains for the licence
            // service to read.
            for (String wellKnownName : List.of(XmlFileLicense.LICENSE_FILENAME_BPC, XmlFileLicense.LICENSE_FILENAME_SOLNOTOR)) {
                if (!wellKnownName.equals(fileName)) {
                    Files.deleteIfExists(Paths.get(directory, wellKnownName));
                }
            }
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, Paths.get(directory, fileName), StandardCopyOption.REPLACE_EXISTING);
            }
            UserAuditLog.info(initiator, "LicenseImported", "License file '" + fileName + "' imported (" + describe(deploymentInitiator) + ")");
            // The licence is reloaded only after the file is written and audited.
            licenseServiceTracker.getService().loadLicense();
        } catch (Exception ex) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, DeploymentSide.Target,
                    "Importing the license file failed: ${error}", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * The files of the bundles (their locations must be "file:" URLs) as multipart/form-data,
     * one part "file" per bundle.
     */
    @Override
    public MimeMultipartData getBundlesAsMultipartData(List<Long> bundleIds) throws IOException, URISyntaxException {
        MimeMultipartDataImpl multipartData = new MimeMultipartDataImpl();
        for (Long bundleId : bundleIds) {
            // An unknown ID fails the whole download, and so does a location that is not a file:
            // URL. Each file is read completely into memory.
            Bundle bundle = bundleContext.getBundle(bundleId);
            if (bundle == null) {
                throw new FileNotFoundException("The bundle with the ID '" + bundleId + "' does not exist.");
            }
            String location = bundle.getLocation();
            if (location == null || !location.startsWith("file:")) {
                throw new IOException("The bundle with the ID '" + bundleId + "' cannot be downloaded, its location is no file: " + location);
            }
            File file = new File(new URI(location));
            multipartData.addFilePart("file", file.getName(), Files.readAllBytes(file.toPath()));
        }
        // The multipart data is closed before it is returned, after the last part has been added.
        multipartData.close();
        return multipartData;
    }

    // ---------------------------------------------------------------- indices

    @Override
    public void copyIndex(UserSession initiator, String indexName, String sourceDeploymentSystemId, String targetDeploymentSystemId, int blockSize, boolean deleteOnTarget)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, JsonProcessingException, DeploymentException {
        LOGGER.info("copyIndex indexName={}, sourceDeploymentSystemId={}, targetDeploymentSystemId={}, blockSize={}, deleteOnTarget={}",
                indexName, sourceDeploymentSystemId, targetDeploymentSystemId, blockSize, deleteOnTarget);
        // A null source or the same system on both sides is rejected before any client is opened.
        if (sourceDeploymentSystemId == null || sourceDeploymentSystemId.equals(targetDeploymentSystemId)) {
            throw new DeploymentException(CoreErrorCode.DEPLOYMENT_INDEX_COPY_TO_SAME_SYSTEM_ERROR, "An index cannot be copied to the system it comes from: ${system}",
                    MapUtil.mapOf("system", sourceDeploymentSystemId));
        }
        DeploymentSystem source = openDeploymentSystem(initiator, sourceDeploymentSystemId, DeploymentSide.Source);
        DeploymentSystem target = null;
        try {
            // The target is opened inside the try, so if that fails the finally block still closes
            // the source.
            target = openDeploymentSystem(initiator, targetDeploymentSystemId, DeploymentSide.Target);
            DeploymentIndexInfo indexInfo = source.getDeploymentIndexInfo(indexName);
            // Exactly one alias is required, because that alias names the index on the target.
            if (indexInfo.getAliases() == null || indexInfo.getAliases().size() != 1) {
                throw new DeploymentException(CoreErrorCode.DEPLOYMENT_INDEX_ALIAS_ERROR, "The index '${index}' must have exactly one alias to be copied: ${aliases}",
                        MapUtil.mapOf("index", indexName, "aliases", indexInfo.getAliases()));
            }
            String alias = indexInfo.getAliases().iterator().next();
            // With deleteOnTarget, an existing target index is handed to prepareIndex for deletion
            // first.
            target.prepareIndex(alias, indexInfo, deleteOnTarget);

            // The first block carries the block size, and later blocks follow by scroll ID until
            // an empty or missing data block. The scroll ID is updated only when a response brings
            // a new one.
            DeploymentIndexData block = source.downloadFirstIndexBlock(indexName, blockSize);
            String scrollId = block.getScrollId();
            try {
                while (block.getData() != null && !block.getData().isEmpty()) {
                    target.uploadIndexData(alias, block);
                    block = source.downloadSubsequentIndexBlock(indexName, scrollId);
                    scrollId = (block.getScrollId() != null) ? block.getScrollId() : scrollId;
                }
            } finally {
                // The scroll is released even when copying fails; a failed release is only logged.
                if (scrollId != null) {
                    try {
                        source.releaseScrollId(indexName, scrollId);
                    } catch (DeploymentSystemException ex) {
                        LOGGER.warn("Releasing the scroll of the index '{}' failed.", indexName, ex);
                    }
                }
            }
            // The audit entry is written only after all blocks were uploaded.
            UserAuditLog.info(initiator, "IndexCopied", "Index '" + indexName + "' copied from '" + sourceDeploymentSystemId + "' to '" + targetDeploymentSystemId + "' as '" + alias + "'");
        } finally {
            close(source);
            close(target);
        }
    }

}
