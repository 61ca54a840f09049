/*
 * Keeps items per store, each store in its own OpenSearch index named by a fixed prefix plus the
 * store ID, lowercased. Each read, write or delete is checked against the user session, except
 * creating an item. Every item method builds a fresh StoragePersistenceHandler over the tracked
 * OpenSearchService. Writing into a missing index creates it and schedules a backup job for it
 * under a prefixed job ID. Event handlers registered in the constructor keep the default backup
 * setting current, delete a store index's backup job when that index is deleted, and reschedule
 * jobs for every store index when this server becomes master. That setting field is the mutable
 * state the handlers share with the scheduling methods.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class StorageServiceImpl implements StorageService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(StorageServiceImpl.class);

    /**
     * Every store index starts with this prefix; event handling and restartBackupJobs use it to
     * recognise store indices.
     */
    private static final String INDEX_PREFIX = "bpc-" + "store-";
    /**
     * Prepended to every backup job ID built here, so the index-deleted handler can rebuild the ID
     * from an alias.
     */
    private static final String BACKUP_JOB_PREFIX = "core:storageservice:";

    public static final String DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME = "defaultStorageServiceIndicesBackup";

    private final BundleContext bundleContext;

    /**
     * Replaced whenever the setting-updated handler fires. While it is null, no backup job is
     * scheduled anywhere in this class.
     */
    private Setting defaultStorageServiceIndicesBackupSetting;

    /**
     * Both trackers stay null when the service is constructed without a bundle context.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;

    private BpcServicesTracker<BackupManager> backupManagerTracker = null;

    private final EventRegistration eventRegistration;

    public StorageServiceImpl(BundleContext bundleContext, Setting defaultStorageServiceIndicesBackupSetting) {
        this.bundleContext = bundleContext;
        this.defaultStorageServiceIndicesBackupSetting = defaultStorageServiceIndicesBackupSetting;

        if (bundleContext != null) {
            this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        } else {
            LOGGER.warn("BundleContext is null? Hopefully this is just an integration test.");
        }

        // The event registration is built even when the bundle context is null.
        this.eventRegistration = new EventRegistration(bundleContext);
        // Listens for updates of this one setting in the "_core" module.
        this.eventRegistration.forModuleUpdatedEvents(
                "_core",
                DEFAULT_STORAGE_SERVICE_INDICES_BACKUP_SETTING_NAME,
                this.new DefaultStorageServiceIndicesBackupSettingUpdatedEventHandler()
        );
        this.eventRegistration.forOpenSearchPluginEvents(this.new IndexDeletedEventHandler());
        this.eventRegistration.forServerModeChangedEvents(this.new MasterOrSlaveModeChangedEventHandler());
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
        // Trackers are stopped first, then every event handler registered in the constructor is
        // unregistered.
        this.eventRegistration.unregisterAllEventHandler();
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    private class IndexDeletedEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Only events that carry an "IndexDeleted" property are handled here.
            if (Arrays.asList(event.getPropertyNames()).contains("IndexDeleted")) {
                return true;
            }
            return false;
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            // The property holds a map whose aliasOfBpcIndex entry names the alias of the deleted
            // index.
            Map msg = (Map) event.getProperty("IndexDeleted");
            var aliasOfDeletedBpcIndex = (String) msg.get("aliasOfBpcIndex");
            // was it a bpc index?
            if (aliasOfDeletedBpcIndex != null && aliasOfDeletedBpcIndex.startsWith(INDEX_PREFIX)) {
                try {
                    // The job ID is the prefix plus the alias, for example
                    // core:storageservice:bpc-store-orders for alias bpc-store-orders. Failures,
                    // including a missing BackupManager, are only logged.
                    backupManagerTracker.getService().deleteBackupJob(BACKUP_JOB_PREFIX + aliasOfDeletedBpcIndex);
                } catch (Exception ex) {
                    LOGGER.error("Failed to process the index deleted event: {}", event, ex);
                }
            }
        }
    }

    private class DefaultStorageServiceIndicesBackupSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
            // Only later scheduling sees the new setting; jobs that are already scheduled are left
            // as they are.
            defaultStorageServiceIndicesBackupSetting = setting;
        }
    }

    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            // Becoming master reschedules backup jobs for every existing store index.
            restartBackupJobs();
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            // Turning into a slave only logs; no job is cancelled here.
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
        }
    }

    /**
     * Builds one job entry per store index and schedules all of them in one batch. Because the
     * method is synchronized, concurrent calls run one after another. No exception escapes: the
     * three caught kinds are only logged.
     */
    public synchronized void restartBackupJobs() {
        LOGGER.info("restartBackupJobs");

        // only schedule a storage service backup job if a default setting was defined
        if (this.defaultStorageServiceIndicesBackupSetting != null) {
            try {
                var backupJobEntries = new ArrayList<BackupJobScheduleActionEntryDTO>();
                var allIndices = getOpenSearchService().getIndexInfos();
                for (var indexInfo : allIndices.values()) {
                    // The match uses the concrete index name, while the backup setting is built
                    // from that index's aliases.
                    if (indexInfo.getIndex().startsWith(INDEX_PREFIX)) {
                        // create a setting for the aliases of the current index
                        var backupSetting = BackupSettingFactory.createFrom(this.defaultStorageServiceIndicesBackupSetting, indexInfo.getAliases());
                        // The job ID is the prefix plus the key derived from the backup setting's
                        // indices.
                        var backupJobEntry = new BackupJobScheduleActionEntryDTO(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(), BackupSetting.asMap(backupSetting));
                        backupJobEntries.add(backupJobEntry);
                    }
                }
                // schedule the backup jobs
                if (!backupJobEntries.isEmpty()) {
                    // The BackupManager is looked up only here, so when there is no store index at
                    // all, a missing manager goes unreported.
                    this.backupManagerTracker.getService().scheduleBackupJobs(backupJobEntries);
                }
            } catch (ServiceNotFoundException ex) {
                LOGGER.error("Cannot schedule a storage service backup job without the BackupManager");
            } catch (OpenSearchRelatedException e) {
                // An OpenSearch error while listing indices drops the whole batch and is logged
                // only as a warning.
                LOGGER.warn("Ignoring storage service backup exception.", e);
            } catch (JsonGenerationException ex) {
                LOGGER.error("Unexpected error while converting a backup setting from JSON.", ex);
            }
        }
    }

    /**
     * Schedules one job covering all given aliases, derived from the default setting. It does
     * nothing while that setting is null. A missing BackupManager propagates; JSON conversion
     * errors are only logged.
     */
    private void scheduleBackupJobForIndexAliases(Set<String> aliases) throws ServiceNotFoundException {
        LOGGER.info("scheduleBackupJobForIndexAliases aliases={}", aliases);
        if (this.defaultStorageServiceIndicesBackupSetting != null) {
            try {
                BackupSetting backupSetting = BackupSettingFactory.createFrom(this.defaultStorageServiceIndicesBackupSetting, aliases);
                BackupJobScheduleActionEntryDTO backupJobEntry = new BackupJobScheduleActionEntryDTO(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(), BackupSetting.asMap(backupSetting));
                this.backupManagerTracker.getService().scheduleBackupJobs(List.of(backupJobEntry));
            } catch (JsonGenerationException ex) {
                LOGGER.error("Unexpected error while converting a backup setting from JSON.", ex);
            }
        }
    }

    /**
     * Called from the missing-index callbacks with the name handed to them. Catching
     * ServiceNotFoundException keeps a missing BackupManager from failing the item write that
     * triggered the callback.
     */
    private void scheduleBackupJobForIndexAlias(String alias) {
        LOGGER.info("scheduleBackupJobForIndexAlias alias={}", alias);
        try {
            scheduleBackupJobForIndexAliases(SetUtil.setOf(alias));
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to schedule a backup job for the index alias: " + alias + " due to a missing service.", ex);
        }
    }

    @Override
    public String getIndexName(String storeId) {
        // The whole name is lowercased, so "MyStore" becomes "bpc-store-mystore", and a null
        // storeId becomes "bpc-store-null".
        return (StorageServiceImpl.INDEX_PREFIX + storeId).toLowerCase();
    }

    @Override
    public Set<String> getIndexNames(Set<String> storeIDs) {
        // A null input gives an empty set. IDs that differ only in case collapse into one entry:
        // "A" and "a" both give "bpc-store-a".
        Set<String> result = new HashSet<>();
        if (storeIDs != null) {
            for (String storeID : storeIDs) {
                String indexName = getIndexName(storeID);
                result.add(indexName);
            }
        }
        return result;
    }

    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        // The declared ServiceNotFoundException comes from the tracker lookup.
        return this.openSearchServiceTracker.getService();
    }

    @Override
    public StoreItems getItems(String storeId,
                               Integer start,
                               Integer limit,
                               String query,
                               String filtersAsJsonArray,
                               String sort,
                               String timeZoneId,
                               UserSession userSession
    ) throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException, StoreNotFoundException {
        LOGGER.info("getItems storeId={}, start={}, limit={}, query={}, filtersAsJsonArray={}, sort={}, timeZoneId={}, userSession=...", storeId, start, limit, query, filtersAsJsonArray, sort, timeZoneId);
        // Filters stay null for a null or empty string. A parse failure becomes
        // StorageGeneralException with STORAGE_JSON_PARSE_EXCEPTION.
        List<BpcDataFilter> filters = null;
        if (!StringUtil.isNullOrEmpty(filtersAsJsonArray)) {
            try {
                filters = BpcDataFilter.fromJsonArray(filtersAsJsonArray);
            } catch (Exception ex) {
                throw new StorageGeneralException(BpcErrorCode.STORAGE_JSON_PARSE_EXCEPTION, "Parsing a JSON filters string to a BpcDataFilter list failed.", ex);
            }
        }

        List<BpcDataSort> sorts = null;
        if (!StringUtil.isNullOrEmpty(sort)) {
            try {
                // Unlike filters, a sort string that is not a JSON array is not an error here.
                // Exceptions thrown by the compact-format parser are not caught.
                sorts = BpcDataSort.fromJsonArray(sort);
            } catch (Exception ex) {
                // fall back to the compact sort format
                sorts = BpcDataSort.fromCompactFormat(sort);
            }
        }
        return getItems(storeId, start, limit, query, filters, sorts, timeZoneId, userSession);
    }

    @Override
    public StoreItems getItems(String storeId,
                               Integer start,
                               Integer limit,
                               String query,
                               List<BpcDataFilter> filters,
                               List<BpcDataSort> sorts,
                               String timeZoneId,
                               UserSession userSession
    ) throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException {
        LOGGER.info("getItems storeId={}, start={}, limit={}, query={}, filters={}, sorts={}, timeZoneId={}, userSession=...", storeId, start, limit, query, filters, sorts, timeZoneId);

        // Values are clamped before the query. A start of -5 becomes 0. A limit that is null, -1
        // or 20000 becomes 10000, while a limit of 0 is kept.
        if (start == null || start < 0) {
            start = 0;
            LOGGER.debug("Not start parameter or out of range. Set start to {}", start);
        }
        if (limit == null || limit < 0 || limit > 10000) {
            limit = 10000;
            LOGGER.debug("Not limit parameter or out of range. Set limit to {}", limit);
        }

        String indexName = getIndexName(storeId);

        // A new persistence handler is built per call over the current OpenSearchService.
        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());
        return persistenceHandler.loadStoreItems(indexName, storeId, start, limit, query, filters, sorts, timeZoneId, userSession);
    }

    @Override
    public StoreItem getItem(final String storeId, final String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException {
        LOGGER.info("getItem storeId={}, itemId={}, userSession=...", storeId, itemId);

        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        String indexName = getIndexName(storeId);

        // StoreNotFoundException and StoreItemNotFoundException from loading propagate unchanged.
        StoreItem storeItem = persistenceHandler.loadStoreItem(indexName, storeId, itemId);

        // The item decides read access against the session; without it, the caller gets
        // StoreItemRightsException instead of the item.
        if (!storeItem.isReadableBy(userSession)) {
            throw new StoreItemRightsException(storeId, itemId);
        }

        return storeItem;
    }

    @Override
    public void createItem(String storeId, StoreItem storeItem, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemExistsAlreadyException, StoreIndexPreparationException, StoreItemJsonException, StoreNotFoundException, StoreItemValidationException {
        LOGGER.info("createItem storeId={}, storeItem={}, userSession=...", storeId, storeItem);
        // Validation runs before any OpenSearch access, so an invalid item never touches the
        // index.
        validateStoreItem(storeItem);

        var persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        var indexName = getIndexName(storeId);

        // check if an item with the same Id exists already
        try {
            // Either caught exception means the ID is free; a loaded item means it is taken.
            StoreItem existingStoreItem = persistenceHandler.loadStoreItem(indexName, storeId, storeItem.getId());
            if (existingStoreItem != null) {
                throw new StoreItemExistsAlreadyException(storeId, storeItem.getId());
            }
        } catch (StoreNotFoundException | StoreItemNotFoundException ignored) {
            // that's good
        }

        // The callback runs only when the index had to be created; it schedules a backup job for
        // that index name before the first item is saved.
        persistenceHandler.createIndexIfMissing(indexName, new IfIndexWasMissingCallable() {
            @Override
            public void doSomethingWithTheMissingIndex(String indexName) {
                scheduleBackupJobForIndexAlias(indexName);
            }
        });

        persistenceHandler.saveStoreItem(indexName, storeId, storeItem);
    }

    @Override
    public StoreItem updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemRightsException, StoreIndexPreparationException, StoreNotFoundException, StoreItemJsonException, StoreItemValidationException {
        LOGGER.info("updateOrCreateItem storeId={}, storeItem={}, userSession=...", storeId, storeItem);
        validateStoreItem(storeItem);

        var persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        var indexName = getIndexName(storeId);

        // check if an item with the same id exists already
        StoreItem existingStoreItem = null;
        try {
            // An existing item must be writable by the session. A missing store or item leaves
            // existingStoreItem null, which means create.
            existingStoreItem = persistenceHandler.loadStoreItem(indexName, storeId, storeItem.getId());
            if (!existingStoreItem.isWriteableBy(userSession)) {
                throw new StoreItemRightsException(storeId, storeItem.getId());
            }
        } catch (StoreNotFoundException | StoreItemNotFoundException ignored) {
        }

        // update and save the item
        if (!Objects.equals(existingStoreItem, storeItem)) {
            // Saving is skipped when the stored item equals the given one. For a new item,
            // existingStoreItem is null and the comparison is false, so the item is always saved.
            persistenceHandler.createIndexIfMissing(indexName, new IfIndexWasMissingCallable() {
                @Override
                public void doSomethingWithTheMissingIndex(String indexName) {
                    scheduleBackupJobForIndexAlias(indexName);
                }
            });
            persistenceHandler.saveStoreItem(indexName, storeId, storeItem);
        }

        // Returns the previous item, or null when the item was newly created.
        return existingStoreItem;
    }

    @Override
    public StoreItem deleteItem(String storeId, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException {
        LOGGER.info("deleteItem storeId={}, itemId={}, userSession=...", storeId, itemId);

        StoragePersistenceHandler persistenceHandler = new StoragePersistenceHandler(getOpenSearchService());

        String indexName = getIndexName(storeId);

        // The item is loaded first to check delete rights and to return what was removed.
        StoreItem storeItem = persistenceHandler.loadStoreItem(indexName, storeId, itemId);

        if (!storeItem.isDeletableBy(userSession)) {
            throw new StoreItemRightsException(storeId, itemId);
        }

        persistenceHandler.deleteStoreItem(indexName, storeId, itemId);

        return storeItem;
    }

    /**
     * Checks run in this order: id, value, read restriction, write restriction. Only the first
     * failing field is named in the exception. An item with an empty id and a null value therefore
     * reports "id".
     */
    private void validateStoreItem(StoreItem storeItem) throws StoreItemValidationException {
        LOGGER.info("validateStoreItem storeItem=...");
        if (StringUtil.isNullOrEmpty(storeItem.getId())) {
            throw new StoreItemValidationException("id");
        }
        if (storeItem.getValue() == null) {
            throw new StoreItemValidationException("value");
        }
        if (storeItem.getReadRestriction() == null || !storeItem.getReadRestriction().isValid()) {
            throw new StoreItemValidationException("readRestriction");
        }
        if (storeItem.getWriteRestriction() == null || !storeItem.getWriteRestriction().isValid()) {
            throw new StoreItemValidationException("writeRestriction");
        }
    }
}
