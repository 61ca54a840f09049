/*
 * Keeps documents in target indices in step with the lookup indices they join against.
 * handleOpenSearchBpcPluginIndexOperation maps a changed lookup index to the replication and log
 * service module instances whose lookup joins read it. For each affected target index it submits a
 * LookupJoinsUpdater, built with this manager and one LookupJoinUpdaterData, to a single-thread
 * executor, and cancels any unfinished update still recorded for that index. refreshLookupJoins
 * clears the join caches. Then, on the master server only, it scrolls the target index, rewrites
 * changed prefixed lookup fields through bulk requests, runs percolators and hands client
 * notification to a second single thread. The nested event handlers register the plugin filters on
 * the lookup indices (master, not in maintenance) or unregister them all, through two synchronized
 * methods.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.XContentBuilderUtil;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.replicator.ReplicationModuleInstance;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class LookupJoinsManagerImpl implements LookupJoinsManager, BpcService {
    
    /**
     * The logger is keyed by the interface class, so this implementation logs under the
     * LookupJoinsManager name.
     */
    private static final Logger LOGGER = LogManager.getLogger(LookupJoinsManager.class);
    
    private final BundleContext bundleContext;
    
    /**
     * Services are fetched from these trackers on each use; getService throws
     * ServiceNotFoundException when a service is absent, and that propagates out of the public
     * methods.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final EventRegistration eventRegistration;
    /**
     * One worker thread, so refreshes run one after another in submission order; a queued refresh
     * for one index waits for the running one on another index.
     */
    private final ExecutorService executorService;
    /**
     * Holds the most recently submitted refresh per target index name; put replaces the earlier
     * future for the same index, and nothing in this class removes entries.
     */
    private final Map<String, Future<Boolean>> lookupJoinsUpdates;
    /**
     * Separate from executorService so notifying clients after a refresh does not hold up the next
     * queued refresh.
     */
    private final ExecutorService informClientsExecutorService;

    public LookupJoinsManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.executorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-lookupjoins-updater"));
        // Concurrent map: index operations are handled on a new Timer thread each.
        this.lookupJoinsUpdates = new ConcurrentHashMap<>();
        this.informClientsExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-lookupjoins-clients-informer"));
        
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        
        // Handlers are registered as soon as the manager is built; all module-related handlers
        // below funnel into onlyRegisterForOpenSearchChangesWhenNecessary, while the maintenance
        // and server mode handlers decide themselves.
        eventRegistration = new EventRegistration(bundleContext);
        eventRegistration.forBackendModuleLoadedEvents("replication", new ReplicationModuleLoadedEventHandler());
        eventRegistration.forBackendModuleLoadedEvents("logservice", new LogServiceModuleLoadedEventHandler());
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
        eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
        eventRegistration.forModuleInstanceCreatedEvents("replication", "none", new ReplicationModuleInstanceCreatedEventHandler());
        eventRegistration.forModuleInstanceUpdatedEvents("replication", "none", new ReplicationModuleInstanceUpdatedEventHandler());
        eventRegistration.forModuleInstanceDeletedEvents("replication", "none", new ReplicationModuleInstanceDeletedEventHandler());
        eventRegistration.forModuleInstanceCreatedEvents("logservice", "none", new LogServiceModuleInstanceCreatedEventHandler());
        eventRegistration.forModuleInstanceUpdatedEvents("logservice", "none", new LogServiceModuleInstanceUpdatedEventHandler());
        eventRegistration.forModuleInstanceDeletedEvents("logservice", "none", new LogServiceModuleInstanceDeletedEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        
        if (executorService != null) {
            try {
                executorService.shutdownNow();
                executorService.awaitTermination(30, TimeUnit.SECONDS);
            } catch (Throwable t) {
                LOGGER.error("Failed to shutdown the lookup joins executor thread pool.");
            }
        }
        if (informClientsExecutorService != null) {
            informClientsExecutorService.shutdown();
        }
        
        BpcServicesTracker.stopAll(this);
        eventRegistration.unregisterAllEventHandler();
    }
    
    /**
     * Reads the current mapping and, only when it has no dynamic templates yet, writes back one
     * JSON object holding the existing mapping plus the default dynamic templates. Errors are
     * logged, not rethrown, so a refresh goes on with the unchanged mapping.
     */
    private void addDynamicTemplatesMapping(OpenSearchService oss, String index) {
        LOGGER.info("addDynamicTemplatesMapping oss=..., index={}", index);
        
        Map<String, Object> currentMapping = oss.getMapping(index);
        if (!oss.hasDynamicTemplatesMapping(currentMapping)) {
            try {
                List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();
                XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().prettyPrint();
                mappingBuilder.startObject();
                XContentBuilderUtil.addExistingMapping(mappingBuilder, currentMapping);
                XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, defaultDynamicTemplates);
                mappingBuilder.endObject();
                
                doIndexMappingUpdate(oss, index, mappingBuilder);
            } catch (IOException | OpenSearchRelatedException ex) {
                LOGGER.error("Could not create the dynamic template mapping of the index '" + index + "'", ex);
            }
        }
    }
    
    /**
     * Wraps both the client's IOException and an OpenSearchException into the single checked
     * OpenSearchRelatedException that callers handle.
     */
    private void doIndexMappingUpdate(OpenSearchService oss, String index, XContentBuilder mappingBuilder) throws OpenSearchRelatedException {
        try {
            PutMappingRequest putMappingRequest = new PutMappingRequest(index).source(mappingBuilder);
            oss.getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("refreshLookupJoins updaterData={}", updaterData);
        
        // A null data object or an empty key field set returns before any cache is touched.
        if (updaterData == null) {
            LOGGER.info("Nothing to do");
            return;
        }
        
        String osIndex = updaterData.getIndex();
        LookupJoins lookupJoins = updaterData.getLookupJoins();
        Set<String> keyFields = updaterData.getKeyFields();
        
        if (keyFields == null || keyFields.isEmpty()) {
            LOGGER.info("Nothing to do");
            return;
        }
        
        //first the lookups caches must be cleared
        lookupJoins.clearCaches(keyFields);
        
        // The caches above are cleared on every server, but only the master rewrites documents; a
        // failing master check counts as not master.
        if (!isMasterServer()) {
            //we are not the master, stop further work!
            LOGGER.info("Nothing to do, because we are not the master server");
            return;
        }
        
        try {
            // A missing service throws ServiceNotFoundException here, before any mapping change or
            // document write.
            OpenSearchService oss = openSearchServiceTracker.getService();
            final PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
            RestHighLevelClient osClient = oss.getClient();
            
            //prepare the index mapping
            addDynamicTemplatesMapping(oss, osIndex);
            
            // Percolators of the index are loaded once, before the scan, and shared by every bulk
            // batch of this refresh.
            Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, osIndex);
            final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, osIndex, percolatorsFromIndex);
            
            // A match-all query paged 500 hits at a time visits every document of the index.
            SearchRequest searchReq = new SearchRequest()
                    .indices(osIndex)
                    .source(new SearchSourceBuilder()
                            .size(500)
                            .query(QueryBuilders.matchAllQuery()));
            BulkRequest bulkRequest = new BulkRequest()
                    .timeout(TimeValue.timeValueSeconds(60));
            
            // try-with-resources closes the scroll iterator even when a bulk call throws mid-scan.
            try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(oss, searchReq)) {

                while (searchScrollIterator.hasNext()) {

                    SearchHits searchHits = searchScrollIterator.next();

                    for (SearchHit hit : searchHits) {
                        // This map is edited in place and later sent as the whole new document
                        // source, so every field not removed below is kept.
                        Map<String, Object> sourceValues = hit.getSourceAsMap();

                        boolean documentUpdateNecessary = false;

                        for (String keyField : keyFields) {
                            LOGGER.debug("Processing key field: {}", keyField);
                            
                            LookupJoin lookupJoin = lookupJoins.getLookupJoinByKeyField(keyField);
                            // The stored lookup values are all source entries whose key starts
                            // with this join's result prefix, so fields written by an earlier
                            // refresh are found without knowing their names.
                            Map<String, Object> oldLookupValues = MapUtil.getEntriesWithKeyPrefix(sourceValues, lookupJoin.getResultFieldsPrefix());
                            
                            // A key field mapped to null still takes this branch and passes null
                            // to the lookup.
                            if (sourceValues.containsKey(keyField)) {
                                
                                Object columnValue = sourceValues.get(keyField);
                                // Example: key field customerId holds 7, stored {cust_name=A},
                                // lookup now returns {cust_name=B}; Map.equals ignores entry
                                // order, finds a difference, and the document is marked for
                                // update.
                                Map<String, Object> newLookupValues = lookupJoin.getAlreadyPrefixedLookupData(oss, columnValue);

                                LOGGER.debug("oldLookupValues: {}", oldLookupValues);
                                LOGGER.debug("newLookupValues: {}", newLookupValues);

                                if (!oldLookupValues.equals(newLookupValues)) {
                                    LOGGER.debug("new and old lookup values are different, must be updated");
                                    
                                    documentUpdateNecessary = true;
                                    // Old prefixed fields are removed before putAll so fields the
                                    // new lookup result no longer has disappear; putAll alone
                                    // would leave them behind.
                                    for (String oldKeyField : oldLookupValues.keySet()) {
                                        sourceValues.remove(oldKeyField);
                                    }
                                    sourceValues.putAll(newLookupValues);
                                } else {
                                    LOGGER.debug("Great, the old and new lookup values are identical");
                                }
                            } else {
                                // With the key field absent, stale prefixed fields are dropped,
                                // and an update is flagged only when remove returned a non-null
                                // value.
                                LOGGER.debug("Did not find old lookup values");
                                
                                for (String oldKeyField : oldLookupValues.keySet()) {
                                    if (sourceValues.remove(oldKeyField) != null) {
                                        documentUpdateNecessary = true;
                                    }
                                }
                            }

                        }



                        if (documentUpdateNecessary) {
                            LOGGER.debug("The document must be updated: {}", hit);
                            // The request reuses the hit's id, so the index request replaces the
                            // stored document with the edited source.
                            bulkRequest.add(new IndexRequest().index(osIndex).id(hit.getId()).source(sourceValues, XContentType.JSON));                            
                        } else {
                            LOGGER.debug("Nothing to do, the document is already up to date: {}", hit);
                        }

                        // Every hit adds at most one action, so a batch is sent once it reaches
                        // 251 actions. Per-item failures are only logged through hasFailures, not
                        // thrown, and their database IDs are still handed to the percolators
                        // processor.
                        if (bulkRequest.numberOfActions() > 250) {
                            BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                            LOGGER.info("Refreshed lookup joins indexed: {}, hasFailures: {}", bulkRequest.numberOfActions(), bulkResponse.hasFailures());
                            
                            //keep the database IDs so we know what to process after the lookup joins refresh
                            percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
                            
                            //reset bulk request
                            bulkRequest = new BulkRequest()
                                    .timeout(TimeValue.timeValueSeconds(60));
                        }

                    }
                }
            }

            // Sends the remainder left after the last full batch; when no document changed, no
            // bulk call is made at all.
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                LOGGER.info("Refreshed lookup joins indexed: {}, hasFailures: {}", bulkRequest.numberOfActions(), bulkResponse.hasFailures());
                
                percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
            }

            //process the percolators with the changed documents
            percolatorsProcessor.process();

            // The task returns the exception instead of throwing it, so a failing notification is
            // logged and does not fail the refresh, which returns without waiting for the task.
            FutureTask<Exception> informClientsFutureTask = new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        percolatorsManager.informClientsAboutReplicatedData(oss, osIndex, percolatorsProcessor);
                        return null;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        return ex;
                    }
                }
            });
            informClientsExecutorService.execute(informClientsFutureTask);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
    
    /**
     * Synchronized together with registerForOpenSearchChanges so register and unregister triggered
     * by concurrent events do not interleave.
     */
    private synchronized void unregisterFromOpenSearchChanges() throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("unregisterFromOpenSearchChanges");
        
        OpenSearchService openSearchService = openSearchServiceTracker.getService();
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        
        openSearchBpcPluginManager.unregisterAllFilters(openSearchService);
    }
    
    /**
     * Builds one filter container from the lookup joins of every replication module instance and
     * of log service instances with OpenSearch logging enabled, then registers it in one call. A
     * module that is not loaded is logged and skipped, so the other module's filters are still
     * registered, even if the container ends up empty.
     */
    private synchronized void registerForOpenSearchChanges() throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("registerForOpenSearchChanges");
        
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        
        FiltersDTO filtersToRegister = new FiltersDTO();
                
        try {
            ReplicationModule replicationModule = moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
            
            // The cast expects every instance of the replication module to be a
            // ReplicationModuleInstance.
            for (ModuleInstance moduleInstance : replicationModule.getModuleInstances().values()) {
                ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;

                addLookupJoinsToFiltersToRegisterContainer(replicationModuleInstance.getLookupJoins(), filtersToRegister);
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Failed to register the used '{}' indices for OpenSearch changes. The module is not loaded at the moment. Gets registered when loaded.", ReplicationModule.class.getSimpleName());
        }
        
        try {
            // Fetched again instead of reused because each module lookup is in its own try, so a
            // missing replication module does not block this one.
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
            
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                
                if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    addLookupJoinsToFiltersToRegisterContainer(logServiceModuleInstance.getLookupJoins(), filtersToRegister);
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Failed to register the used '{}' indices for OpenSearch changes. The module is not loaded at the moment. Gets registered when loaded.", LogServiceModule.class.getSimpleName());
        }

        LOGGER.info("Filters to register: {}", filtersToRegister);
        openSearchBpcPluginManager.registerFilters(filtersToRegister);
    }
    
    /**
     * Adds one FilterDTO, created with the flag true, for the lookup index of each join; a null or
     * empty joins object adds nothing.
     */
    private void addLookupJoinsToFiltersToRegisterContainer(LookupJoins lookupJoins, FiltersDTO filtersToRegister) {
        LOGGER.info("addLookupJoinsToFiltersToRegisterContainer lookupJoins=..., filtersToRegister=...");
        if (lookupJoins == null || !lookupJoins.hasEntries()) {
            return;
        }
        
        for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
            FilterDTO filterToRegister = new FilterDTO(lookupJoin.getLookupIndex(), true);
            filtersToRegister.addFilter(filterToRegister);
        }
    }

    @Override
    public void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException {
        LOGGER.debug("handleOpenSearchBpcPluginIndexOperation indexOperation={}", indexOperation);
        
        // Both index and alias names are matched, so a lookup join configured against an alias
        // also reacts to writes to the underlying index.
        Set<String> indexAndAliasNames = indexOperation.getIndexAndAliasNames();
        
        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();
        
        try {
            ReplicationModule replicationModule = moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
            
            for (ModuleInstance moduleInstance : replicationModule.getModuleInstances().values()) {
                ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
                
                LookupJoins lookupJoins = replicationModuleInstance.getLookupJoins();
                if (lookupJoins == null || !lookupJoins.hasEntries()) {
                    continue;
                }
                
                List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);

                if (relatedLookupJoinEntries == null || relatedLookupJoinEntries.isEmpty()) {
                    continue;
                }
                
                ReplicationJob replicationJob = replicationModuleInstance.getReplicationJob();
                // Key fields come only from the joins that read the changed index, so the refresh
                // leaves the fields of other joins on the same target index alone.
                LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(), lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
                updaterDatas.add(updaterData);
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Skipping '{}' indices related events until the module is loaded.", ReplicationModule.class.getSimpleName());
        }
        
        
        try {
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
            
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                
                // Instances without OpenSearch logging are skipped, matching
                // registerForOpenSearchChanges, which registers no filters for them either.
                if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    continue;
                }
                
                LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
                if (!lookupJoins.hasEntries()) {
                    continue;
                }
                
                List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);

                if (relatedLookupJoinEntries == null || relatedLookupJoinEntries.isEmpty()) {
                    continue;
                }
                
                try {
                    LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
                    // The child config is optional; when present, the parent and child index are
                    // both refreshed with the same joins and key fields.
                    boolean childProcessingEnabled = (openSearchConfig.child != null);

                    LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(openSearchConfig.parent.index, lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
                    updaterDatas.add(parentUpdaterData);

                    if (childProcessingEnabled) {
                        LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(openSearchConfig.child.index, lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
                        updaterDatas.add(childUpdaterData);
                    }
                } catch (LogServiceSettingsException e) {
                    LOGGER.error("Could not get the OpenSearch settings.", e);
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Skipping '{}' indices related events until the module is loaded.", LogServiceModule.class.getSimpleName());
        }
        
        // Example: two writes to the same lookup index arrive quickly for target index orders. The
        // second call finds the first future not done and cancels it with interrupt, which drops
        // it if still queued or interrupts it if running. It then submits a new updater and stores
        // that future under orders.
        for (LookupJoinUpdaterData updaterData : updaterDatas) {
            LOGGER.info("Loookup joins to refresh: {}", updaterData);
            Future<Boolean> lookupJoinUpdaterFuture = this.lookupJoinsUpdates.get(updaterData.getIndex());
            if (lookupJoinUpdaterFuture != null && !lookupJoinUpdaterFuture.isDone()) {
                lookupJoinUpdaterFuture.cancel(true);
            }
            
            Future<Boolean> futureUpdate = this.executorService.submit(new LookupJoinsUpdater(this, updaterData));
            this.lookupJoinsUpdates.put(updaterData.getIndex(), futureUpdate);
        }
    }
    
    /**
     * Any failure to reach the ModuleManager or CoreModule is logged and reported as false, so
     * this server then behaves as a non-master.
     */
    private boolean isMasterServer() {
        LOGGER.debug("isMasterServer");
        try {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMasterServer();
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Having big troubles to get the ModuleManager service and CoreModule.", ex);
        } catch (ModuleNotFoundException ex) {
            LOGGER.error("Having big troubles to get the ModuleManager service and CoreModule.", ex);
        }
        return false;
    }
    
    /**
     * On lookup failure this reports false, which callers treat as maintenance mode being off.
     */
    private boolean isMaintenanceModeEnabled() {
        LOGGER.debug("isMaintenanceModeEnabled");
        try {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMaintenanceModeEnabled();
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Having big troubles to get the ModuleManager service and CoreModule.", ex);
        } catch (ModuleNotFoundException ex) {
            LOGGER.error("Having big troubles to get the ModuleManager service and CoreModule.", ex);
        }
        return false;
    }
    
    /**
     * Used by all module load and instance handlers; filters are only registered on a master
     * outside maintenance mode, and any failure is logged instead of reaching the event system.
     */
    private void onlyRegisterForOpenSearchChangesWhenNecessary() {
        LOGGER.debug("onlyRegisterForOpenSearchChangesWhenNecessary");
        try {
            if (isMasterServer() && !isMaintenanceModeEnabled()) {
                registerForOpenSearchChanges();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to register for OpenSearch changes.", ex);
        }
    }
    
    /**
     * Loading the replication module makes its instances' lookup indices available, so the filter
     * set is rebuilt.
     */
    private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * Same rebuild as for the replication module, for log service instances.
     */
    private class LogServiceModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * The string passed to the superclass is kept as is; entering maintenance removes all filters,
     * leaving it re-registers them only on the master.
     */
    private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {
        
        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext, "_core");
        }
        
        @Override
        public void processNewMaintenanceMode(boolean enabled) {
            LOGGER.info("{}.processNewMaintenanceMode enabled={}", this.getClass().getSimpleName(), enabled);
            try {
                if (enabled) {
                    unregisterFromOpenSearchChanges();
                } else if (isMasterServer()) {
                    //maintenance mode is off and we are the master, enable the filters for the configured indices
                    registerForOpenSearchChanges();
                }
            } catch (Exception ex) {
                LOGGER.error(this.getClass().getSimpleName() + ": Failed to process the maintenance mode changed event.", ex);
            }
        }
    }
    
    /**
     * Becoming master registers the filters unless maintenance mode is on; becoming a slave
     * removes all of them, so only the master receives index operations to refresh.
     */
    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            try {
                if (!isMaintenanceModeEnabled()) {
                    //we have become the master and we are not in maintenance mode, enable the filters
                    registerForOpenSearchChanges();
                }
            } catch (Exception ex) {
                LOGGER.error(this.getClass().getSimpleName() + ": Failed to process the set this server as master event.", ex);
            }
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            try {
                unregisterFromOpenSearchChanges();
            } catch (Exception ex) {
                LOGGER.error(this.getClass().getSimpleName() + ": Failed to process the set this server as slave event.", ex);
            }
        }
    }
    
    /**
     * Any created replication instance triggers a full rebuild of the filter set rather than
     * adding just its own indices.
     */
    private class ReplicationModuleInstanceCreatedEventHandler extends AbstractEventHandler {
        
        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * Only updates touching the settings key join get through canProcessEvent; other settings
     * changes of a replication instance are ignored here.
     */
    private class ReplicationModuleInstanceUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList("join"));
        }
        
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * A deleted replication instance also triggers the same full rebuild from the remaining
     * instances.
     */
    private class ReplicationModuleInstanceDeletedEventHandler extends AbstractEventHandler {
        
        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * Same full filter rebuild for a created log service instance.
     */
    private class LogServiceModuleInstanceCreatedEventHandler extends AbstractEventHandler {
        
        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * The log service handler filters on the settings key joins, not join as for replication.
     */
    private class LogServiceModuleInstanceUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList("joins"));
        }
        
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
    
    /**
     * A deleted log service instance triggers the same full filter rebuild.
     */
    private class LogServiceModuleInstanceDeletedEventHandler extends AbstractEventHandler {
        
        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            onlyRegisterForOpenSearchChangesWhenNecessary();
        }
    }
}
