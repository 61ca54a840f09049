/*
 * Routes log writes, reads and deletions for each Log Service instance to a database-backed or
 * OpenSearch-backed log service, which is built fresh for each call from services found through
 * OSGi trackers. Follow-up FutureTasks returned by the OpenSearch service, and asynchronous
 * writes, all go to one single-threaded executor. The module also schedules backup jobs for the
 * OpenSearch indices of its instances and refreshes their lookup joins. It keeps a shared set of
 * index aliases that are marked unavailable between restore-start and restore-done events.
 * setModuleBundle must run before any service-dependent method, because it creates the trackers
 * and registers the event handlers; destroy shuts the executor down and unregisters them again.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.AbstractRestoreBackupDoneEventHandler;
import de.solnotor.bpc.api.AbstractRestoreBackupStartEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoinUpdaterData;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsException;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.logservice.db.DatabaseLogService;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Every registered instance is cast to LogServiceModuleInstance throughout this class, which holds
 * because getModuleInstanceClass names that type as the instance class.
 */
public class LogServiceModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(LogServiceModule.class);


    /**
     * Returned by getModuleId, so both default configurations carry this id.
     */
    public static final String MODULE_ID = "logservice";

    // Job
    private static final String BACKUP_JOB_PREFIX = "core:logservice:";

    /**
     * Name of the setting in the "_core" module whose update events replace
     * defaultLogServiceIndicesBackupSetting; see setModuleBundle.
     */
    public static final String DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME = "defaultLogServiceIndicesBackup";


    // Instance
    public static final String CLIENT_CERTIFICATE_AUTH_MANDATORY = "clientCertificateAuthMandatory";

    // OpenSearch
    public static final String MAX_RESULT_WINDOW = "es_data_view_limit";
    public static final String MAX_DATA_COUNT = "es_data_count_limit";

    /**
     * One worker thread: newFixedThreadPool queues tasks without bound and runs them one at a time
     * in submission order, so async writes and client notifications never run in parallel with
     * each other.
     */
    private final ExecutorService loggingExecutorService;

    /**
     * Aliases of indices currently being restored: added on restore start and removed on restore
     * done. Read and written only while holding INDICES_TEMPORARY_UNAVAILABLE_LOCK.
     */
    private final Set<String> indicesTemporaryUnavailable;
    /**
     * Static, so this one lock object is shared by every LogServiceModule object in the JVM.
     */
    private static final Object INDICES_TEMPORARY_UNAVAILABLE_LOCK = new Object();

    /**
     * All five trackers stay null until setModuleBundle runs, and are replaced each time it runs
     * again.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private BpcServicesTracker<BackupManager> backupManagerTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    private BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;

    /**
     * Created without a bundle context; setModuleBundle supplies the context before any handler is
     * registered.
     */
    private final EventRegistration eventRegistration;

    /**
     * Not final: DefaultLogServiceIndicesBackupSettingUpdatedEventHandler swaps it at runtime, and
     * createBackupSetting reads the current value each time a backup job is built.
     */
    private Setting defaultLogServiceIndicesBackupSetting;


    public LogServiceModule(ModuleManager moduleManager,
                            Setting defaultLogServiceIndicesBackupSetting) {
        super(moduleManager);
        this.defaultLogServiceIndicesBackupSetting = defaultLogServiceIndicesBackupSetting;

        // A single named thread for the executor; it is created here, so it exists even before a
        // bundle is set.
        this.loggingExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-logservice"));
        this.indicesTemporaryUnavailable = new HashSet<>();

        // The null context is filled in by setModuleBundle; handlers can only be registered after
        // that.
        this.eventRegistration = new EventRegistration(null);
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);

        // The bundle context is needed by every tracker and by the event registration below.
        BundleContext bundleContext = moduleBundle.getBundleContext();

        // Stops any trackers tied to this module before new ones are assigned, so a repeated call
        // does not leave the earlier set running; destroy makes the same call.
        BpcServicesTracker.stopAll(this);

        // Services Tracker
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);

        // Must come before the four registrations below, which need the context to subscribe.
        this.eventRegistration.setBundleContext(bundleContext);

        // Only updates to the backup setting of the "_core" module are delivered to this handler.
        this.eventRegistration.forModuleUpdatedEvents("_core", DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME, new DefaultLogServiceIndicesBackupSettingUpdatedEventHandler());
        this.eventRegistration.forRestoreBackupStartEvents(new RestoreBackupStartEventHandler());
        this.eventRegistration.forRestoreBackupDoneEvents(new RestoreBackupDoneEventHandler());
        // When this server becomes master, the handler reschedules all backup jobs.
        this.eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
    }


    @Override
    public void destroy() {
        // Order: the executor stops taking new tasks but lets queued ones finish, then the
        // trackers are stopped and the event handlers removed.
        LOGGER.info("destroy");
        super.destroy();
        if (loggingExecutorService != null) {
            // shutdown does not interrupt running tasks; tasks already queued, such as pending
            // async writes, still run.
            loggingExecutorService.shutdown();
        }
        BpcServicesTracker.stopAll(this);
        this.eventRegistration.unregisterAllEventHandler();
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Reads the grouped settings from a JSON resource inside the module bundle, so the bundle
        // must be set first.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/logservice/default_module_settings.json")
                .build();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Log Service";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Same as the module default, but built from the instance settings file with a null
        // instance id, since it is not tied to one instance yet.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/logservice/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return LogServiceModuleInstance.class;
    }

    /**
     * Clears the lookup-join caches of every instance in turn; no services are needed, so it works
     * without trackers.
     */
    public void clearLookupJoinCaches() {
        LOGGER.info("clearLookupJoinCaches");
        Map<String, ModuleInstance> logServiceModuleInstances = getModuleInstances();
        for (ModuleInstance moduleInstance : logServiceModuleInstances.values()) {
            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
            logServiceModuleInstance.getLookupJoins().clearCaches();
        }
    }

    /**
     * Refreshes one instance's lookup joins, parent index first, then child index. It fails early
     * with a LookupJoinsException if the instance does not log to OpenSearch or has no lookup-join
     * entries. getModuleInstanceById supplies the ModuleInstanceNotFoundException for an unknown
     * id.
     */
    public void refreshLookupJoins(String logServiceId) throws InterruptedException, ModuleInstanceNotFoundException, LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("refreshLookupJoins logServiceId={}", logServiceId);
        LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) getModuleInstanceById(logServiceId);
        if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_OPENSEARCH_LOGGING_DISABLED, "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' does not use OpenSearch logging.", MapUtil.mapOf("logServiceId", logServiceId));
        }
        LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
        if (!lookupJoins.hasEntries()) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' has no lookup joins.", MapUtil.mapOf("logServiceId", logServiceId));
        }
        // Looked up before the try block, so a missing LookupJoinsManager escapes as
        // ServiceNotFoundException rather than being wrapped.
        LookupJoinsManager lookupJoinsManager = this.lookupJoinsManagerTracker.getService();
        try {
            // Parent data
            LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            // Both indices use the same lookup joins and key fields; only the target index
            // differs.
            if (openSearchConfig.parent != null) {
                LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(openSearchConfig.parent.index, lookupJoins, lookupJoins.getKeyFields());
                lookupJoinsManager.refreshLookupJoins(parentUpdaterData);
            }
            // Child data
            if (openSearchConfig.child != null) {
                LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(openSearchConfig.child.index, lookupJoins, lookupJoins.getKeyFields());
                lookupJoinsManager.refreshLookupJoins(childUpdaterData);
            }
        } catch (LogServiceSettingsException ex) {
            // Invalid OpenSearch settings are rethrown as a lookup-join error, keeping the
            // instance id and the cause.
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The OpenSearch settings of the Log Service with the ID '${instanceId}' are invalid.", MapUtil.mapOf("instanceId", logServiceId), ex);
        }
    }

    /**
     * Collects refresh work for all qualifying instances first and runs it afterwards. Because of
     * this order, invalid settings in any one instance abort the whole call before any index is
     * refreshed. Example: A with parent and child, B with parent only, C with no entries gives
     * three refreshes, in order A parent, A child, B parent.
     */
    public void refreshAllLookupJoins() throws LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException, InterruptedException {
        LOGGER.info("refreshAllLookupJoins");
        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
            // Instances that do not log to OpenSearch, or have no entries, are skipped silently
            // here, whereas refreshLookupJoins reports them as errors.
            if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                // Skip
                continue;
            }
            LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
            if (!lookupJoins.hasEntries()) {
                // Skip
                continue;
            }
            try {
                // Parent data
                LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
                // Evaluated once; a child updater entry is added only when a child index is
                // configured.
                boolean childProcessingEnabled = openSearchConfig.child != null;
                LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(openSearchConfig.parent.index, lookupJoins, lookupJoins.getKeyFields());
                updaterDatas.add(parentUpdaterData);
                // Child data
                if (childProcessingEnabled) {
                    LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(openSearchConfig.child.index, lookupJoins, lookupJoins.getKeyFields());
                    updaterDatas.add(childUpdaterData);
                }
            } catch (LogServiceSettingsException ex) {
                throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The OpenSearch settings of the Log Service with the ID '${instanceId}' are invalid.", MapUtil.mapOf("instanceId", logServiceModuleInstance.getModuleId()), ex);
            }
        }
        // The manager is fetched only when there is work, so a missing LookupJoinsManager raises
        // no error when no instance qualifies.
        if (!updaterDatas.isEmpty()) {
            LookupJoinsManager lookupJoinsManager = this.lookupJoinsManagerTracker.getService();
            for (LookupJoinUpdaterData updaterData : updaterDatas) {
                lookupJoinsManager.refreshLookupJoins(updaterData);
            }
        }
    }

    /**
     * Builds one backup job per instance with an OpenSearch config and schedules all of them in
     * one call. It is synchronized with restartBackupJob so the two never schedule at the same
     * time. Failures are logged, not thrown. Because scheduling happens after the loop, a settings
     * error in any instance drops the whole batch.
     */
    public synchronized void restartBackupJobs() {
        LOGGER.info("restartBackupJobs");
        try {
            List<BackupJobScheduleActionEntryDTO> backupJobEntries = new ArrayList<>();
            Map<String, ModuleInstance> logServiceModuleInstances = getModuleInstances();
            for (ModuleInstance moduleInstance : logServiceModuleInstances.values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
                // Instances without an OpenSearch config get no job; the logging-enabled flags are
                // not consulted here.
                if (openSearchConfig != null) {
                    BackupSetting backupSetting = createBackupSetting(openSearchConfig);
                    // The job name is BACKUP_JOB_PREFIX followed by the key derived from the
                    // backed-up index names, so instances using the same indices produce the same
                    // job name.
                    BackupJobScheduleActionEntryDTO backupJobEntry = new BackupJobScheduleActionEntryDTO(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(), BackupSetting.asMap(backupSetting));
                    backupJobEntries.add(backupJobEntry);
                }
            }
            // The BackupManager is not asked for at all when there is nothing to schedule.
            if (!backupJobEntries.isEmpty()) {
                this.backupManagerTracker.getService().scheduleBackupJobs(backupJobEntries);
            }
        } catch (LogServiceSettingsException ex) {
            LOGGER.warn("Ignoring log service backup exception.", ex);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Cannot schedule a log service backup job without the BackupManager");
        } catch (JsonGenerationException ex) {
            LOGGER.error("Cannot schedule a log service backup jobs due to JSON generation exception.", ex);
        }
    }

    /**
     * Single-instance form of restartBackupJobs, using the same job naming and the same
     * log-and-continue error handling. An instance without an OpenSearch config is a no-op.
     */
    public synchronized void restartBackupJob(LogServiceModuleInstance logServiceModuleInstance) {
        try {
            LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            if (openSearchConfig != null) {
                BackupSetting backupSetting = createBackupSetting(openSearchConfig);
                BackupJobScheduleActionEntryDTO backupJobEntry = new BackupJobScheduleActionEntryDTO(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(), BackupSetting.asMap(backupSetting));
                this.backupManagerTracker.getService().scheduleBackupJobs(List.of(backupJobEntry));
            }
        } catch (LogServiceSettingsException ex) {
            LOGGER.warn("Ignoring log service backup exception.", ex);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Cannot schedule a log service backup job without the BackupManager");
        } catch (JsonGenerationException ex) {
            LOGGER.error("Cannot schedule a log service backup job due to JSON generation exception.", ex);
        }
    }

    /**
     * Combines the current default backup setting with the set of indices to back up: always the
     * parent index, plus the child index when a child is configured. Example: parent "p" and child
     * "c" give {p, c}; with no child, {p}.
     */
    private BackupSetting createBackupSetting(LogServiceModuleInstance.OpenSearchConfig openSearchConfig) {
        boolean childProcessingEnabled = openSearchConfig.child != null;
        if (childProcessingEnabled) {
            return BackupSettingFactory.createFrom(defaultLogServiceIndicesBackupSetting, SetUtil.setOf(openSearchConfig.parent.index, openSearchConfig.child.index));
        }
        return BackupSettingFactory.createFrom(defaultLogServiceIndicesBackupSetting, SetUtil.setOf(openSearchConfig.parent.index));
    }

    /**
     * A new DatabaseLogService per call, built from the database manager and this instance's table
     * data cache. A missing DatabaseManager becomes a LogServiceException.
     */
    private DatabaseLogService createDatabaseLogService(LogServiceModuleInstance moduleInstance) throws LogServiceException {
        try {
            return new DatabaseLogService(databaseManagerTracker.getService(), moduleInstance.getDatabaseTableDataCache());
        } catch (ServiceNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MISSING_SERVICE, "The DatabaseManager service is missing.", ex);
        }
    }

    /**
     * A new OpenSearchLogService per call. The default index creation settings and dynamic
     * templates are fetched from the OpenSearch service each time. A missing OpenSearch or
     * PercolatorsManager service becomes a LogServiceException.
     */
    private OpenSearchLogService createOpenSearchLogService() throws LogServiceException {
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            Map<String, Object> defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
            List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();
            return new OpenSearchLogService(oss, percolatorsManagerTracker.getService(), defaultIndexCreationSettings, defaultDynamicTemplates);
        } catch (ServiceNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MISSING_SERVICE, "Either the OpenSearch or the PercolatorsManager service is missing.", ex);
        }
    }

    /**
     * Deletes a parent's child entries matching a query and filter, in OpenSearch only. If the
     * delete returns a follow-up task, it is queued on the executor, so this method returns before
     * that task runs.
     */
    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("deleteChildEntries moduleInstance={}, parentId={}, timeZoneId={}, childQuery={}, childFilter={}", moduleInstance, parentId, timeZoneId, childQuery, childFilter);
        if (moduleInstance.isDatabaseLoggingEnabled()) {
            // Not support for the database yet...
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            FutureTask<Exception> informClientsFutureTask = logService.deleteChildData(moduleInstance, parentId, timeZoneId, childQuery, childFilter);
            // The log service may return null, meaning there is nothing to run afterwards.
            if (informClientsFutureTask != null) {
                loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Same as the overload above, but with no parent id. The child query and filter select
     * children across parents.
     */
    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("deleteChildEntries moduleInstance={}, timeZoneId={}, childQuery={}, childFilter={}", moduleInstance, timeZoneId, childQuery, childFilter);
        if (moduleInstance.isDatabaseLoggingEnabled()) {
            // Not support for the database yet...
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            FutureTask<Exception> informClientsFutureTask = logService.deleteChildData(moduleInstance, timeZoneId, childQuery, childFilter);
            if (informClientsFutureTask != null) {
                loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Deletes parent entries selected by query and filter, in OpenSearch only. Any follow-up task
     * is queued as in deleteChildEntries.
     */
    public void deleteEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery, String parentFilter) throws LogServiceException {
        LOGGER.info("deleteEntries moduleInstance={}, timeZoneId={}, parentQuery={}, parentFilter={}", moduleInstance, timeZoneId, parentQuery, parentFilter);
        if (moduleInstance.isDatabaseLoggingEnabled()) {
            // Not support for the database yet...
        }
        if (moduleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            FutureTask<Exception> informClientsFutureTask = logService.deleteData(moduleInstance, timeZoneId, parentQuery, parentFilter);
            if (informClientsFutureTask != null) {
                loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Deletes parents by id from every enabled store. The database delete runs first and
     * synchronously; if it throws, the OpenSearch delete is not attempted.
     */
    public void deleteEntries(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        LOGGER.info("deleteEntries moduleInstance={}, parentIDs={}", moduleInstance, parentIDs);
        if (moduleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(moduleInstance);
            logService.deleteData(moduleInstance, parentIDs);
        }
        if (moduleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            FutureTask<Exception> informClientsFutureTask = logService.deleteData(moduleInstance, parentIDs);
            if (informClientsFutureTask != null) {
                loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Deletes the given children of one parent by id. It uses the same store order and failure
     * behaviour as deleteEntries with ids.
     */
    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
        LOGGER.info("deleteChildEntries moduleInstance={}, parentId={}, childIDs={}", moduleInstance, parentId, childIDs);
        if (moduleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(moduleInstance);
            logService.deleteChildData(moduleInstance, parentId, childIDs);
        }
        if (moduleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            FutureTask<Exception> informClientsFutureTask = logService.deleteChildData(moduleInstance, parentId, childIDs);
            if (informClientsFutureTask != null) {
                loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Rejects null or empty data before anything is queued. With async=true, the write runs later
     * on the executor and this method returns at once. Errors from an async write are only logged,
     * and its null or result value is never read. With async=false, errors reach the caller, but
     * the LogDataResult is still discarded.
     */
    public void log(boolean async, final LogServiceModuleInstance moduleInstance, final LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException {
        LOGGER.info("log async={}, moduleInstance={}, logData=..., externalReferenceData=...", async, moduleInstance);
        if (logData == null || logData.isEmpty()) {
            throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");
        }
        if (async) {
            FutureTask<LogDataResult> logDataFutureTask = new FutureTask<>(new Callable<LogDataResult>() {
                @Override
                public LogDataResult call() {
                    try {
                        // Runs on the executor thread; its own follow-up task is queued on the
                        // same executor, so that task runs only after this write finishes.
                        return logData(moduleInstance, logData, externalReferenceData);
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            loggingExecutorService.execute(logDataFutureTask);
        } else {
            logData(moduleInstance, logData, externalReferenceData);
        }
    }

    /**
     * Writes one log record to each enabled store. It takes a single timestamp first, so both
     * stores get the same time for the record. The database write comes first; if it throws,
     * nothing is written to OpenSearch. It always returns an empty LogDataResult when no exception
     * occurs.
     */
    private LogDataResult logData(LogServiceModuleInstance moduleInstance, LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException {
        LOGGER.info("logData moduleInstance={}, logData=..., externalReferenceData=...", moduleInstance);
        LOGGER.debug("OS logging enabled:{}", moduleInstance.isOpenSearchLoggingEnabled());
        LOGGER.debug("DB logging enabled:{}", moduleInstance.isDatabaseLoggingEnabled());

        // Current time stamp
        ZonedDateTime currentDateTime = ZonedDateTime.now();

        // Log data into database
        if (moduleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(moduleInstance);
            logService.logData(moduleInstance, currentDateTime, logData, externalReferenceData);
        }

        // Log data into OpenSearch
        if (moduleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            FutureTask<Exception> informClientsFutureTask = logService.logData(moduleInstance, currentDateTime, logData, externalReferenceData);
            // Queued rather than run here, so the caller is not held up by the follow-up work.
            if (informClientsFutureTask != null) {
                loggingExecutorService.execute(informClientsFutureTask);
            }
        }

        return new LogDataResult();
    }

    /**
     * Returns the OpenSearch-logging instances whose parent or child index name is in the given
     * set. The found flag means an instance matching through both indices is still added only
     * once. Example: aliases {a}, instance X with parent a and child b gives [X]; instance Y with
     * child a only is added too.
     */
    public List<LogServiceModuleInstance> getLogServicesUsingTargetIndexAliases(final Set<String> aliases) throws LogServiceSettingsException {
        List<LogServiceModuleInstance> result = new ArrayList<>();

        Map<String, ModuleInstance> logServiceModuleInstances = getModuleInstances();
        for (ModuleInstance moduleInstance : logServiceModuleInstances.values()) {
            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
            if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
                if (openSearchConfig != null) {
                    boolean found = false;
                    // Null or empty index names never match, even if the set contains an empty
                    // string.
                    if (openSearchConfig.parent != null && !StringUtil.isNullOrEmpty(openSearchConfig.parent.index) && aliases.contains(openSearchConfig.parent.index)) {
                        found = true;
                    }
                    if (openSearchConfig.child != null && !StringUtil.isNullOrEmpty(openSearchConfig.child.index) && aliases.contains(openSearchConfig.child.index)) {
                        found = true;
                    }
                    if (found) {
                        result.add(logServiceModuleInstance);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Updates the index mappings of one instance. Every exception, including a missing service, is
     * logged and swallowed, so callers cannot tell whether the update succeeded.
     */
    public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) {
        LOGGER.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");
        try {
            OpenSearchLogService openSearchLogService = createOpenSearchLogService();
            openSearchLogService.updateOpenSearchIndexMappings(logServiceModuleInstance);
        } catch (Exception ex) {
            LOGGER.error("Failed to update the OpenSearch index mapping of the log service module instance: " + logServiceModuleInstance, ex);
        }
    }

    /**
     * Paged, queried read of parent entries, optionally with their children. OpenSearch is used
     * whenever it is enabled, even if database logging is enabled too. Null is returned when
     * neither store is enabled. This module is passed along to the log service.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String timeZoneId, Integer start, Integer limit, String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChilds) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModuleInstance=..., timeZoneId={}, start={}, limit={}, parentQuery={}, parentFilter={}, parentSort={}, childSort={}, addChilds={}", timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            return logService.getLogDataEntries(this, logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(logServiceModuleInstance);
            return logService.getLogDataEntries(this, logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
        }
        return null;
    }

    /**
     * Reads one parent by id, preferring OpenSearch over the database; null when neither store is
     * enabled.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String parentId) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModuleInstance=..., parentId={}", parentId);
        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            return logService.getLogDataEntries(logServiceModuleInstance, parentId);
        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(logServiceModuleInstance);
            return logService.getLogDataEntries(logServiceModuleInstance, parentId);
        }
        return null;
    }

    /**
     * Reads one parent's children selected by query and filter; same store choice and null result
     * as the other overloads.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModuleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);
        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            return logService.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(logServiceModuleInstance);
            return logService.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
        }
        return null;
    }

    /**
     * Reads a single child of a parent by ids; same store choice and null result as the other
     * overloads.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String parentId, String childId) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModuleInstance=..., parentId={}, childId={}", parentId, childId);
        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            LogService logService = createOpenSearchLogService();
            return logService.getLogDataEntries(logServiceModuleInstance, parentId, childId);
        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
            LogService logService = createDatabaseLogService(logServiceModuleInstance);
            return logService.getLogDataEntries(logServiceModuleInstance, parentId, childId);
        }
        return null;
    }

    /**
     * Drops the OpenSearch indices of the instance whatever its logging flags are. A null instance
     * is a no-op and does not even need the OpenSearch service.
     */
    public void dropIndices(LogServiceModuleInstance moduleInstance) throws LogServiceException, OpenSearchRelatedException {
        LOGGER.info("dropIndices moduleInstance=...");
        if (moduleInstance != null) {
            OpenSearchLogService openSearchLogService = createOpenSearchLogService();
            openSearchLogService.dropIndices(moduleInstance);
        }
    }

    /**
     * Swaps in the updated backup setting. Jobs scheduled earlier are not rescheduled here; the
     * new value is used only by the next restartBackupJob(s) call.
     */
    private class DefaultLogServiceIndicesBackupSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
            defaultLogServiceIndicesBackupSetting = setting;
        }
    }

    /**
     * Marks the aliases of the indices being restored as unavailable; adding an alias already in
     * the set has no further effect.
     */
    private class RestoreBackupStartEventHandler extends AbstractRestoreBackupStartEventHandler {

        @Override
        public void processRestoreBackupStartEvent(RestoreBackupStartEvent restoreBackupStartEvent) {
            LOGGER.info("{}.processRestoreBackupStartEvent restoreBackupStartEvent=...", this.getClass().getSimpleName());
            synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {
                indicesTemporaryUnavailable.addAll(restoreBackupStartEvent.getAliasesOfBackupIndices());
            }
        }
    }

    /**
     * Clears the aliases of a finished restore. Example: after starts for {x, y}, a done event for
     * {x} leaves {y}. Since this is a set, two overlapping restores sharing an alias lose the mark
     * when the first one finishes.
     */
    private class RestoreBackupDoneEventHandler extends AbstractRestoreBackupDoneEventHandler {

        @Override
        public void processRestoreBackupDoneEvent(RestoreBackupDoneEvent restoreBackupDoneEvent) {
            LOGGER.info("{}.processRestoreBackupDoneEvent restoreBackupDoneEvent=...", this.getClass().getSimpleName());
            synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {
                indicesTemporaryUnavailable.removeAll(restoreBackupDoneEvent.getAliasesOfBackupIndices());
            }
        }
    }

    /**
     * Only the switch to master does work: it reschedules the backup jobs of all instances. The
     * switch to slave is just logged.
     */
    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            restartBackupJobs();
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
        }
    }

    /**
     * True when the instance logs to OpenSearch and its parent or child index is in the
     * unavailable set; false for a null instance or one without OpenSearch logging. The config is
     * read before taking the lock, so only the set lookups hold it.
     */
    public boolean areUsedIndicesTemporaryUnavailable(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException {
        if (logServiceModuleInstance != null && logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {
                if (openSearchConfig.parent != null && indicesTemporaryUnavailable.contains(openSearchConfig.parent.index)) {
                    return true;
                }
                if (openSearchConfig.child != null && indicesTemporaryUnavailable.contains(openSearchConfig.child.index)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
