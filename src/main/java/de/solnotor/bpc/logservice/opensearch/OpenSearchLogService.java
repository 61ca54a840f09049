/*
 * Stores, reads and deletes log service data in OpenSearch for a module instance that has a parent
 * index and, when its OpenSearch config has a child part, a child index whose first key column
 * holds the parent key. Writes first prepare the parent index and its attachments pipeline (and
 * the child ones when enabled) under a class-wide lock per role. Each entry then becomes a bulk
 * index or partial-update request whose document ID is built from the configured key columns.
 * Deletes resolve record IDs, either by query or from given keys, and let percolator processors
 * record them while the documents still exist. They then remove the documents and, when anything
 * was deleted, return a FutureTask that has not yet run and informs percolator clients once the
 * caller runs it. Reads page over the parent index and attach child documents found by a terms
 * query on the parent key.
 */
package de.solnotor.bpc.logservice.opensearch;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * LogService backed by an OpenSearchService. Apart from the two static locks, the only state is
 * the four constructor arguments, so one object can serve many module instances; each call takes
 * its index names and key columns from the module instance it is given.
 */
public class OpenSearchLogService implements LogService {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchLogService.class);

    /**
     * Used for index preparation, mappings, searches and pipelines. Its raw client is also used
     * directly for bulk and get requests.
     */
    private final OpenSearchService oss;
    /**
     * Supplies the valid percolators of an index before a delete and is told about written or
     * deleted data inside the returned FutureTasks.
     */
    private final PercolatorsManager percolatorsManager;
    /**
     * Passed unchanged as the settings of every parent and child index this class creates.
     */
    private final Map<String, Object> defaultIndexCreationSettings;
    // dynamic templates added to the mapping of each created index
    private final List defaultDynamicTemplates;

    /**
     * Static, so it is shared by every instance in the JVM and by every module instance. It
     * serializes parent index preparation in logData and parent mapping updates, even when two
     * calls target different parent indices.
     */
    private final static Object PARENT_INDEX_LOCK = new Object();
    /**
     * Child-side counterpart of PARENT_INDEX_LOCK. No method shown holds both locks at once, so
     * the two cannot block each other in a cycle.
     */
    private final static Object CHILD_INDEX_LOCK = new Object();

    /**
     * Keeps the arguments without checks. A null argument only fails when a method first
     * dereferences it.
     */
    public OpenSearchLogService(OpenSearchService oss, PercolatorsManager percolatorsManager, Map<String, Object> defaultIndexCreationSettings, List defaultDynamicTemplates) {
        this.oss = oss;
        this.percolatorsManager = percolatorsManager;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;
    }

    /**
     * Builds a document ID from the values of the key columns, taken in the order of idColumns and
     * matched to the data keys without regard to case. Example: idColumns ["ORDER_ID"] with data
     * {"order_id": 42} finds 42 and passes [42] to OpenSearchRecordID.create. The get and delete
     * methods rebuild IDs with create(parentId) or create(parentId, childId), so they find
     * documents written here only when the key values yield the same ID.
     */
    private String createRecordId(List<String> idColumns, Map<String, Object> data) throws LogServiceException {
        LOGGER.debug("createRecordId idColumns={}, data=...", idColumns);
        // apply case insensitive for search columns in data
        final Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // When data holds two keys that differ only in case, the TreeMap keeps one entry, and the
        // value put last overwrites the earlier one.
        caseInsensitiveMap.putAll(data);

        final Collection<Object> idColumnValues = new ArrayList<>();
        for (String idColumn : idColumns) {
            final Object value = caseInsensitiveMap.get(idColumn);
            // An absent column and a column whose value is null are treated alike and stop the
            // whole call with LOG_SERVICE_ES_FIELD_MISSING.
            if (value == null) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FIELD_MISSING, "Did not find the key field '${keyField}' in the log data entry: ${data}", MapUtil.mapOf("keyField", idColumn, "data", "" + caseInsensitiveMap));
            }
            idColumnValues.add(value);
        }

        return OpenSearchRecordID.create(idColumnValues);
    }

    /**
     * Returns the document IDs of all child documents whose parent key field matches any of the
     * given parent IDs. The constant score wrapper skips relevance scoring, and the result is a
     * set, so a child matched more than once is counted once.
     */
    private Set<String> fetchAllChildIDsOfParents(String childIndexName, String parentKeyQueryField, Collection<String> parentIDs) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchAllChildIDsOfParents childIndexName={}, parentKeyQueryField={}, parentIDs=...", childIndexName, parentKeyQueryField);
        final QueryBuilder fetchChildIDsQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, parentIDs)
        );
        // Only the _id of each hit is used, so the source is not fetched; 10000 is the page size
        // passed to the search.
        final SearchRequest fetchChildIDsRequest = new SearchRequest().indices(childIndexName).source(
                new SearchSourceBuilder().fetchSource(false).size(10000).query(fetchChildIDsQuery)
        );
        final Set<String> childIDs = new HashSet<>();
        // The callback runs once per hit delivered by oss.search and only collects IDs, leaving
        // paging to OpenSearchService.
        oss.search(fetchChildIDsRequest, searchHit -> {
                    final String childID = searchHit.getId();
                    childIDs.add(childID);
                }
        );

        return childIDs;
    }

    /**
     * Returns the source maps of all child documents of the given parents, ordered by the given
     * sorts. Unlike fetchChildDocumentsOfParents it adds no percolator-skip clause and no extra
     * query or filter.
     */
    private List<Map<String, Object>> fetchAllChildDocumentsOfParents(String childIndexName, String parentKeyQueryField, Collection<String> parentIDs, List<SortBuilder> childSortBuilders) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("fetchAllChildDocumentsOfParent childIndexName={}, parentKeyQueryField={}, parentIDs=..., childSortBuilders=...", childIndexName, parentKeyQueryField);
        final QueryBuilder fetchChildrenQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, parentIDs)
        );
        final SearchSourceBuilder ssb = new SearchSourceBuilder().size(100).query(fetchChildrenQuery);
        // A null sort list leaves the index's default hit order.
        if (childSortBuilders != null) {
            for (SortBuilder childSortBuilder : childSortBuilders) {
                ssb.sort(childSortBuilder);
            }
        }
        final SearchRequest fetchChildrenRequest = new SearchRequest().indices(childIndexName).source(ssb);

        final List<Map<String, Object>> childDocuments = new ArrayList<>();
        oss.search(fetchChildrenRequest, searchHit -> {
                    final Map<String, Object> childDocument = searchHit.getSourceAsMap();
                    childDocuments.add(childDocument);
                }
        );

        return childDocuments;
    }

    /**
     * Like fetchAllChildDocumentsOfParents, but the terms filter on the parent key is combined
     * with the skip-percolator clause, the string query and the parsed filters into one bool
     * filter query, so a child must match all of them.
     */
    private List<Map<String, Object>> fetchChildDocumentsOfParents(String childIndexName, String parentKeyQueryField, Collection<String> parentIDs, List<SortBuilder> childSortBuilders, String timeZoneId, String childQuery, String childFilter) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchChildDocumentsOfParents childIndexName={}, parentKeyQueryField={}, parentIDs=..., childSortBuilders=..., timeZoneId={}, childQuery={}, childFilter={}", childIndexName, parentKeyQueryField, timeZoneId, childQuery, childFilter);
        //the given and validated childQuery needs to be applied
        final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(childIndexName));

        final QueryBuilder fetchDocsOnlyForSpecificParentsQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, parentIDs)
        );
        final QueryBuilder fetchChildrenQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilder(fetchDocsOnlyForSpecificParentsQuery)
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();

        final SearchSourceBuilder ssb = new SearchSourceBuilder().size(100).query(fetchChildrenQuery);
        if (childSortBuilders != null) {
            for (SortBuilder childSortBuilder : childSortBuilders) {
                ssb.sort(childSortBuilder);
            }
        }
        final SearchRequest fetchChildrenRequest = new SearchRequest().indices(childIndexName).source(ssb);

        final List<Map<String, Object>> childDocuments = new ArrayList<>();
        oss.search(fetchChildrenRequest, searchHit -> {
                    final Map<String, Object> childDocument = searchHit.getSourceAsMap();
                    childDocuments.add(childDocument);
                }
        );

        return childDocuments;
    }

    /**
     * Explicit sort instructions replace the key-field default completely. Without them, each key
     * field is sorted in the given direction in list order. Example: sortInstructions null,
     * keyFields [A, B], "DESC" gives A descending, then B descending. An empty string counts as no
     * instructions, and null keyFields give whatever an empty BpcSortBuilder builds.
     */
    private List<SortBuilder> createSortBuilders(String sortInstructions, List<String> keyFields, String keyFieldsDirection, BpcIndexMapping indexMapping) {
        if (!StringUtil.isNullOrEmpty(sortInstructions)) {
            return BpcSortBuilder.init(indexMapping).addSortFromCompactFormat(sortInstructions).build();
        }
        final BpcSortBuilder bpcSortBuilder = BpcSortBuilder.init(indexMapping);
        if (keyFields != null) {
            for (String keyField : keyFields) {
                bpcSortBuilder.addSort(keyField, keyFieldsDirection);
            }
        }
        return bpcSortBuilder.build();
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been deleted from the OS index.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery, String parentFilter) throws LogServiceException {
        // Resolves the matching parent IDs by query and filter and hands them to the list-based
        // deleteData. That call returns null when nothing matched, so this method can return null
        // too.
        LOGGER.info("deleteData moduleInstance=..., timeZoneId={}, parentQuery={}, parentFilter={}", timeZoneId, parentQuery, parentFilter);
        try {
            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            //fetch all parent IDs based on the given, validated parentQuery
            final List<String> parentIDs = fetchParentIDs(openSearchConfig.parent.index, parentQuery, parentFilter, timeZoneId);

            //calling the other deleteData with List<String> as parameter
            // be aware that the results of the internal deleteData call are returned
            return deleteData(moduleInstance, parentIDs);

        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch data.", ex);
        }
    }

    /**
     * Returns the _id of every parent document that matches the query and filter and is not a
     * percolator document, in hit order and without removing duplicates.
     */
    private List<String> fetchParentIDs(String parentIndexName, String parentQuery, String parentFilter, String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchParentIDs parentIndexName={}, parentQuery={}, parentFilter={}, timeZoneId={}", parentIndexName, parentQuery, parentFilter, timeZoneId);
        final BpcIndexMapping parentIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(parentIndexName));

        final QueryBuilder fetchParentIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addStringBasedQuery(parentQuery)
                .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        final SearchRequest fetchParentIDsRequest = new SearchRequest().indices(parentIndexName).source(
                new SearchSourceBuilder().fetchSource(false).size(10000).query(fetchParentIDsQuery)
        );

        final List<String> parentIDs = new ArrayList<>();
        oss.search(fetchParentIDsRequest, searchHit -> {
                    final String parentID = searchHit.getId();
                    parentIDs.add(parentID);
                }
        );
        return parentIDs;
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been deleted from the OS index.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        // Deletes the given parents and, when the child index is configured, all of their
        // children. The steps run in a fixed order: collect the child IDs, let the percolator
        // processors record the deletions while the documents still exist, bulk delete, then build
        // the notification task. A failed step throws before any later step runs.
        LOGGER.info("deleteData moduleInstance={}, parentIDs=...", moduleInstance);
        try {
            // Nothing to delete means no percolator work and no task, so callers must handle a
            // null result.
            if (parentIDs == null || parentIDs.isEmpty()) {
                return null;
            }

            final RestHighLevelClient osClient = oss.getClient();

            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            final Set<String> openSearchParentRecordIDs = new HashSet<>();
            for (String parentId : parentIDs) {
                // Converts each raw parent key into the record ID used as document _id. The set
                // drops duplicate keys.
                String parentRecordId = OpenSearchRecordID.create(parentId);
                openSearchParentRecordIDs.add(parentRecordId);
            }
            // prepare OS child record IDs, including as well all children of the parents that should be deleted
            final Set<String> openSearchChildRecordIDs = new HashSet<>();
            // Child IDs must be known before the bulk deletes so that the child percolator
            // processor and the delete requests get the same ID set.
            if (childProcessingEnabled) {
                // prepare the parentKeyQueryField
                final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(openSearchConfig.child.index));
                // The first child key column is the parent key, so its value in a child document
                // links it to its parent.
                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                // The child mapping decides which field to query for that key column.
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

                // split the parentIDs list into blocks to limit the size of each terms query
                int blockSize = 10000;
                int totalSize = parentIDs.size();

                // Sends one terms query per block to keep each query bounded. Example: 25000
                // parent IDs give the blocks [0,10000), [10000,20000) and [20000,25000), so three
                // queries run. The raw parent keys, not the record IDs, are matched against the
                // child field.
                for (int i = 0; i < totalSize; i += blockSize) {

                    // subList is a view of parentIDs, so the list must not change while the loop
                    // runs.
                    final List<String> subListOfParentIDs = parentIDs.subList(i, Math.min(i + blockSize, totalSize));
                    final Set<String> childIDsOfParent = fetchAllChildIDsOfParents(openSearchConfig.child.index, parentKeyQueryField, subListOfParentIDs);
                    openSearchChildRecordIDs.addAll(childIDsOfParent);
                }
            }

            // The processor records the parent IDs and runs processForDeleted before any delete is
            // queued, so it runs while the documents are still in the index.
            PercolatorsProcessor parentPercolatorsProcessor = null;
            {
                final Set<Percolator> parentPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, openSearchConfig.parent.index);
                parentPercolatorsProcessor = new PercolatorsProcessorImpl(oss, openSearchConfig.parent.index, parentPercolatorsFromIndex);
                parentPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchParentRecordIDs);
                parentPercolatorsProcessor.processForDeleted();
            }
            // Stays null when there is no child index; the task below checks
            // childProcessingEnabled before it touches this processor.
            PercolatorsProcessor childPercolatorsProcessor = null;
            if (childProcessingEnabled) {
                final Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, openSearchConfig.child.index);
                childPercolatorsProcessor = new PercolatorsProcessorImpl(oss, openSearchConfig.child.index, childPercolatorsFromIndex);
                childPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchChildRecordIDs);
                childPercolatorsProcessor.processForDeleted();
            }

            // holds the last failure reported by the bulk processor listener
            final OpenSearchRelatedException[] bulkException = new OpenSearchRelatedException[1];
            // Records failures only; no work is done before a bulk is sent.
            final BulkProcessor.Listener listener = new BulkProcessor.Listener() {

                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                    // Item-level failures inside an otherwise delivered response become one
                    // exception carrying the combined failure message.
                    if (response != null && response.hasFailures()) {
                        bulkException[0] = new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION, response.buildFailureMessage());
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                    // Covers a bulk request that failed as a whole, such as a transport error.
                    if (failure != null) {
                        bulkException[0] = new OpenSearchRelatedException(failure);
                    }
                }

            };

            // A batch is sent after 10000 actions, 25 MB or 5 seconds, whichever comes first. With
            // one concurrent request, one batch can be in flight while the next one fills, so a
            // large ID set streams out in several batches.
            final BulkProcessor bulkProcessor = BulkProcessor.builder(
                            (request, bulkListener) -> osClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                            listener
                    ).setBulkActions(10000)
                    .setBulkSize(new ByteSizeValue(25L, ByteSizeUnit.MB))
                    .setFlushInterval(TimeValue.timeValueSeconds(5L))
                    .setConcurrentRequests(1)
                    .build();

            // Parent deletes are queued before child deletes, but batches are cut by count, size
            // and time, so one batch can hold both kinds.
            for (String parentRecordId : openSearchParentRecordIDs) {
                bulkProcessor.add(new DeleteRequest(openSearchConfig.parent.index).id(parentRecordId));
            }
            if (childProcessingEnabled) {
                for (String childRecordId : openSearchChildRecordIDs) {
                    bulkProcessor.add(new DeleteRequest(openSearchConfig.child.index).id(childRecordId));
                }
            }
            // Flushes what is still queued and waits up to 15 minutes for batches in flight, so
            // the listener results are in place for the check below. An interruption here surfaces
            // as InterruptedException and is wrapped as LOG_SERVICE_ES_FAILURE.
            bulkProcessor.awaitClose(15L, TimeUnit.MINUTES);
            // Batches sent before the failure stay deleted, and the percolator processors have
            // already run, so a thrown error can follow a partial delete.
            if (bulkException[0] != null) {
                throw bulkException[0];
            }
            LOGGER.debug("OpenSearch call done");

            // parentPercolatorsProcessor is assigned twice and so is not effectively final. These
            // copies are what the anonymous Callable may capture.
            final PercolatorsProcessor finalParentPercolatorsProcessor = parentPercolatorsProcessor;
            final PercolatorsProcessor finalChildPercolatorsProcessor = childPercolatorsProcessor;
            // daemon processing of clients.. returns null as success or otherwise the percolator processing exception
            return new FutureTask<>(new Callable<>() {
                // Never throws. It returns null on success or the exception caught while informing
                // clients, so the caller must run the task and check get() for a non-null value.
                @Override
                public Exception call() {
                    try {
                        // Parent clients are informed before child clients. An exception for the
                        // parent index skips the child notification.
                        percolatorsManager.informClientsAboutReplicatedData(oss, openSearchConfig.parent.index, finalParentPercolatorsProcessor);
                        if (childProcessingEnabled) {
                            percolatorsManager.informClientsAboutReplicatedData(oss, openSearchConfig.child.index, finalChildPercolatorsProcessor);
                        }
                        // return null in case of no exception (null is success)
                        return null;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        return ex;
                    }
                }
            });
        } catch (InterruptedException | OpenSearchException | OpenSearchRelatedException | OpenSearchIndexNotFoundException
                 | OpenSearchIndexMappingNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch data.", ex);
        }
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been deleted from the OS index.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        // Deletes the children of one parent that also match the child query and filter. The
        // fetched IDs are already record IDs and go straight to the internal deleteChildData.
        LOGGER.info("deleteChildData moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);

        try {
            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            // A module instance with no child config has no children to delete.
            if (openSearchConfig.child == null) {
                return null;
            }

            // the first child key field is the parent key field, which is part of each child document
            final String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
            // An empty result makes the internal deleteChildData return null without any request.
            final Set<String> childRecordIDs = fetchChildRecordIDs(parentKeyField, parentId, openSearchConfig.child.index, childQuery, childFilter, timeZoneId);

            // calling the internal deleteChildData with the child record IDs
            // be aware that the results of the internal deleteChildData call are returned
            return deleteChildData(moduleInstance, childRecordIDs);

        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException
                 | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch child entries.", ex);
        }
    }

    /**
     * Returns the _id of each non-percolator child document whose parent key field equals parentId
     * and that matches the query and filter. The parent key field is resolved through the child
     * mapping exactly as in deleteData.
     */
    private Set<String> fetchChildRecordIDs(String parentKeyField, String parentId, String childIndexName, String childQuery, String childFilter, String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchChildRecordIDs parentKeyField={}, parentId={}, childIndexName={}, childQuery={}, childFilter={}, timeZoneId={}", parentKeyField, parentId, childIndexName, childQuery, childFilter, timeZoneId);
        final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(childIndexName));
        final String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

        final QueryBuilder fetchChildIDsByParentIdQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, List.of(parentId))
        );

        final QueryBuilder fetchParentIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilder(fetchChildIDsByParentIdQuery)
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        final SearchRequest fetchChildIDsRequest = new SearchRequest().indices(childIndexName).source(
                new SearchSourceBuilder().fetchSource(false).size(10000).query(fetchParentIDsQuery)
        );
        final Set<String> childRecordIDs = new HashSet<>();
        oss.search(fetchChildIDsRequest, searchHit -> {
                    final String childRecordID = searchHit.getId();
                    childRecordIDs.add(childRecordID);
                }
        );
        return childRecordIDs;
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been deleted from the OS index.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
        // Builds each child record ID from the parent key and the child key. Example: childIDs
        // ["1","2"] give create(parentId,"1") and create(parentId,"2"), the same IDs that
        // getLogDataEntries(moduleInstance, parentId, childId) reads.
        LOGGER.info("deleteChildData moduleInstance={}, parentId={}, childIDs=...", moduleInstance, parentId);

        final Set<String> childRecordIDs = new HashSet<>();
        for (String childId : childIDs) {
            String childRecordId = OpenSearchRecordID.create(parentId, childId);
            childRecordIDs.add(childRecordId);
        }
        // calling the internal deleteChildData with the child record IDs
        return deleteChildData(moduleInstance, childRecordIDs);
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been deleted from the OS index.
     */
    private FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, Set<String> childRecordIDs) throws LogServiceException {
        // Shared final step of the child delete methods. It returns null when there is no child
        // index or no ID, lets the percolator processor record the IDs while the documents still
        // exist, and then deletes them all in one synchronous bulk request.
        LOGGER.info("deleteChildData moduleInstance={}, childRecordIDs=...", moduleInstance);
        try {
            final RestHighLevelClient osClient = oss.getClient();

            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            if (!childProcessingEnabled) {
                return null;
            }
            if (childRecordIDs == null || childRecordIDs.isEmpty()) {
                return null;
            }

            final Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, openSearchConfig.child.index);
            final PercolatorsProcessor childPercolatorsProcessor = new PercolatorsProcessorImpl(oss, openSearchConfig.child.index, childPercolatorsFromIndex);
            childPercolatorsProcessor.keepDeletedDatabaseIDs(childRecordIDs);
            childPercolatorsProcessor.processForDeleted();

            // All IDs go into a single BulkRequest with a 60 second timeout, whatever their
            // number; unlike deleteData there is no batching.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (String childRecordId : childRecordIDs) {
                bulkRequest.add(new DeleteRequest(openSearchConfig.child.index).id(childRecordId));
            }
            BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);

            // This LogServiceException is not among the caught types, so it leaves the method
            // unwrapped, with code LOG_SERVICE_ES_DELETE_FAILED. Items deleted before the failure
            // stay deleted.
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED, "Failed to delete log service data. OpenSearch error: ${error}", MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }
            LOGGER.debug("OpenSearch call done");

            // daemon processing of clients.. returns null as success or otherwise the percolator processing exception
            return new FutureTask<>(new Callable<>() {

                // Same contract as the task in deleteData: null means all clients were informed,
                // and a non-null value is the caught exception.
                @Override
                public Exception call() {
                    try {
                        percolatorsManager.informClientsAboutReplicatedData(oss, openSearchConfig.child.index, childPercolatorsProcessor);
                        // return null in case of no exception(null is success)
                        return null;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        return ex;
                    }
                }

            });
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch data.", ex);
        }
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been deleted from the OS index.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        // Deletes child documents that match the query and filter across all parents, because no
        // parent restriction is added. An empty match returns null.
        LOGGER.info("deleteChildData moduleInstance=..., timeZoneId={}, childQuery={}, childFilter={}", timeZoneId, childQuery, childFilter);
        try {
            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            // A module instance with no child config has no children to delete.
            if (openSearchConfig.child == null) {
                return null;
            }
            // Uses the four-argument overload, which filters by query and filter only.
            final Set<String> childRecordIDs = fetchChildRecordIDs(openSearchConfig.child.index, childQuery, childFilter, timeZoneId);

            // calling the internal deleteChildData with the child record IDs
            // be aware that the results of the internal deleteChildData call are returned
            return deleteChildData(moduleInstance, childRecordIDs);

        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException
                 | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch child entries.", ex);
        }
    }

    /**
     * Returns the _id of every non-percolator child document that matches the query and filter,
     * whatever its parent.
     */
    private Set<String> fetchChildRecordIDs(String childIndexName, String childQuery, String childFilter, String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchChildRecordIDs childIndexName={}, childQuery={}, childFilter={}, timeZoneId={}", childIndexName, childQuery, childFilter, timeZoneId);
        final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(childIndexName));
        final QueryBuilder fetchChildIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        final SearchRequest fetchChildIDsRequest = new SearchRequest().indices(childIndexName).source(
                new SearchSourceBuilder().fetchSource(false).size(10000).query(fetchChildIDsQuery)
        );

        final Set<String> childRecordIDs = new HashSet<>();
        oss.search(fetchChildIDsRequest, searchHit -> {
                    final String childRecordID = searchHit.getId();
                    childRecordIDs.add(childRecordID);
                }
        );
        return childRecordIDs;
    }

    /**
     * Builds the OpenSearch mapping properties for the given configured fields.
     */
    public static Map<String, Object> fieldsAsOpenSearchMappingProperties(Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
        LOGGER.debug("fieldsAsOpenSearchMappingProperties fields={}", fields);

        final Map<String, Object> properties = new HashMap<>();

        // Null or empty fields still yield a map holding the two fixed properties added after the
        // loop.
        if (fields != null && !fields.isEmpty()) {
            for (String fieldName : fields.keySet()) {
                final LogServiceModuleInstance.FieldsConfig.Field field = fields.get(fieldName);
                // A field marked skipOS gets no explicit property.
                if (field.skipOS) {
                    continue;
                }

                // Both binary and attachment fields map to the binary type.
                if (("binary".equalsIgnoreCase(field.type) || "attachment".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "binary"));
                }

                if (("integer".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "integer"));
                }

                if (("long".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "long"));
                }

                if (("float".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "float"));
                }

                if (("double".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "double"));
                }

                if (("boolean".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "boolean"));
                }

                // timestamp gets the default date formats, while date:iso8601_millis accepts
                // either an ISO date-time with optional time or epoch milliseconds.
                if (("timestamp".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "date"));
                }

                if (("date:iso8601_millis".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf("type", "date", "format", "strict_date_optional_time||epoch_millis"));
                }

                if (("text".equalsIgnoreCase(field.type))) {
                    properties.put(fieldName, MapUtil.mapOf(
                            "type", "text",
                            "fields", MapUtil.mapOf(
                                    "raw", MapUtil.mapOf("type", "keyword"),
                                    "lowercase", MapUtil.mapOf("type", "keyword", "normalizer", "lowercaseNormalizer")
                            )));
                }

            }
        }

        // Added after the loop, so it replaces any configured field of the same name. This is the
        // field that holds the percolator queries stored in the same index as the data.
        final String OS_FIELD_PERCOLATOR_QUERY = "_percolator_query";
        properties.put(OS_FIELD_PERCOLATOR_QUERY, MapUtil.mapOf("type", "percolator"));

        // Holds the map written by createDataContainerWithExternalReferenceDataAdded; as a
        // flat_object its inner keys do not grow the mapping. It also replaces any configured
        // field named externalReference.
        properties.put("externalReference", MapUtil.mapOf("type", "flat_object"));

        return properties;
    }

    /**
     * Combines the default dynamic templates, when any exist, with the field properties into the
     * mapping body used for index creation and mapping updates. Since the properties always hold
     * the two fixed entries, the properties key is always set.
     */
    private Map<String, Object> fieldsAsOpenSearchMapping(OpenSearchService oss, Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
        LOGGER.debug("fieldsAsOpenSearchMapping oss=..., fields={}", fields);
        final Map<String, Object> mapping = new HashMap<>();

        if (this.defaultDynamicTemplates != null && !this.defaultDynamicTemplates.isEmpty()) {
            mapping.put("dynamic_templates", this.defaultDynamicTemplates);
        }
        final Map<String, Object> properties = fieldsAsOpenSearchMappingProperties(fields);
        if (properties != null && !properties.isEmpty()) {
            mapping.put("properties", properties);
        }
        return mapping;
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been indexed into the OS index.
     */
    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException {
        // A null external reference means no externalReference field is added to parent documents.
        return logData(moduleInstance, currentDateTime, logData, null);
    }

    /**
     * @return The FutureTask allows processing data that needs to be handled
     * after the data has been indexed into the OS index.
     */
    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException {
        // Ensures the indices and pipelines exist, converts every entry into bulk requests and
        // sends them in one synchronous bulk. The returned task informs percolator clients about
        // the written data.
        LOGGER.info("logData moduleInstance={}, currentDateTime={}, logData=..., externalReferenceData=...", moduleInstance, currentDateTime);
        try {
            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            final LogServiceModuleInstance.FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();
            final LookupJoins lookupJoins = moduleInstance.getLookupJoins();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            // The parent lock is released before the child lock is taken, so the two are never
            // held together. Preparation is serialized across all module instances.
            synchronized (PARENT_INDEX_LOCK) {
                prepareParentIndexIfNotAlreadyDone(openSearchConfig, fieldsConfig);
            }
            synchronized (CHILD_INDEX_LOCK) {
                if (childProcessingEnabled) {
                    prepareChildIndexIfNotAlreadyDone(openSearchConfig, fieldsConfig);
                }
            }

            final RestHighLevelClient osClient = oss.getClient();

            // The skip and timestamp sets are read once per call and reused for every entry.
            final Set<String> parentFieldsToSkip = fieldsConfig.getOpenSearchParentFieldsToSkip();
            final Set<String> childFieldsToSkip = fieldsConfig.getOpenSearchChildFieldsToSkip();
            final Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
            final Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();

            // All parents and children of this LogData go into one request with a 60 second
            // timeout.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (LogData.Entry logDataEntry : logData) {

                // The order of these steps matters. Lookup joins come first, so joined fields can
                // still be removed by the skip list. Sysdate placeholders are replaced in
                // timestamp fields. The external reference is added, for parents only. Dates are
                // converted last, so every date value, including joined ones, reaches the ID and
                // the document already formatted.
                if (logDataEntry.hasParent()) {
                    Map<String, Object> parentData = createDataContainerWithLookupJoinData(logDataEntry.parent(), lookupJoins);
                    parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(parentData, parentFieldsToSkip);
                    parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase, currentDateTime, null);
                    parentData = createDataContainerWithExternalReferenceDataAdded(parentData, externalReferenceData);
                    parentData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(parentData);

                    final String parentRecordId = createRecordId(keysConfig.parent.getIdColumnsAsList(), parentData);
                    // A partial update merges the given fields into the stored document and runs
                    // no ingest pipeline. It fails as a bulk item when the document does not exist
                    // yet, and that failure surfaces in the bulk check below.
                    if (logDataEntry.partialUpdate()) {
                        final UpdateRequest updateRequest = new UpdateRequest().index(openSearchConfig.parent.index).id(parentRecordId).doc(parentData, XContentType.JSON);
                        bulkRequest.add(updateRequest);
                    } else {
                        final IndexRequest indexRequest = new IndexRequest().index(openSearchConfig.parent.index).id(parentRecordId).source(parentData, XContentType.JSON);
                        // Full index requests go through the index's attachments pipeline, which
                        // prepareParentIndexIfNotAlreadyDone has ensured exists.
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(openSearchConfig.parent.index));
                        bulkRequest.add(indexRequest);
                    }
                }

                // Child rows are silently ignored when the module instance has no child index,
                // even if the entry carries them.
                if (childProcessingEnabled && logDataEntry.hasChilds()) {
                    for (Map<String, Object> childData : logDataEntry.childs()) {
                        childData = createDataContainerWithLookupJoinData(childData, lookupJoins);
                        childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);
                        childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, null);
                        childData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(childData);

                        // The first child key column is the parent key, so children of different
                        // parents get distinct IDs even when their own keys repeat.
                        final String childRecordId = createRecordId(keysConfig.child.getIdColumnsAsList(), childData);
                        if (logDataEntry.partialUpdate()) {
                            final UpdateRequest updateRequest = new UpdateRequest().index(openSearchConfig.child.index).id(childRecordId).doc(childData, XContentType.JSON);
                            bulkRequest.add(updateRequest);
                        } else {
                            final IndexRequest indexRequest = new IndexRequest().index(openSearchConfig.child.index).id(childRecordId).source(childData, XContentType.JSON);
                            indexRequest.setPipeline(oss.getAttachmentsPipelineName(openSearchConfig.child.index));
                            bulkRequest.add(indexRequest);
                        }
                    }
                }

            }
            // Any failed item throws LOG_SERVICE_ES_LOGGING_FAILED. That exception is not among
            // the caught types and leaves the method unwrapped, while the items that succeeded
            // stay written.
            final BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, "Failed to bulk index the given log service data. OpenSearch error: ${error}", MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }
            LOGGER.debug("OpenSearch call done");

            // daemon processing of clients.. returns null as success or otherwise the percolator processing exception
            return new FutureTask<>(new Callable<>() {

                @Override
                public Exception call() {
                    try {
                        // The same response, which holds both parent and child items, is handed
                        // over once for each index.
                        percolatorsManager.informClientsAboutReplicatedData(oss, openSearchConfig.parent.index, bulkResponse);
                        if (childProcessingEnabled) {
                            percolatorsManager.informClientsAboutReplicatedData(oss, openSearchConfig.child.index, bulkResponse);
                        }

                        // return null in case of no exception (null is success)
                        return null;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        return ex;
                    }
                }

            });
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to log data in OpenSearch.", ex);
        }
    }

    /**
     * Lets the index state create the parent index through the callback, with the default settings
     * and the mapping built from the parent fields, and then makes sure the attachments pipeline
     * exists. Whether the callback actually runs is decided by BpcIndexState. Every exception
     * becomes LOG_SERVICE_ES_LOGGING_FAILED with the index name and message attached.
     */
    private void prepareParentIndexIfNotAlreadyDone(LogServiceModuleInstance.OpenSearchConfig openSearchConfig, LogServiceModuleInstance.FieldsConfig fieldsConfig) throws LogServiceException {
        try {
            final BpcIndexState parentIndexState = oss.getIndexState(openSearchConfig.parent.index);
            parentIndexState.prepareUsing(new BpcIndexCreateCallable() {

                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.createIndex(openSearchConfig.parent.index, defaultIndexCreationSettings, fieldsAsOpenSearchMapping(oss, fieldsConfig.parent));
                }

            });
            // Checked on each call, so a pipeline that disappears is recreated on the next write.
            if (!oss.existsAttachmentsPipeline(openSearchConfig.parent.index)) {
                oss.prepareAttachmentsPipeline(openSearchConfig.parent.index);
            }
        } catch (Exception ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, "Failed to prepare the parent index: ${error}", MapUtil.mapOf("index", openSearchConfig.parent.index, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Child-side twin of prepareParentIndexIfNotAlreadyDone, using the child index name and the
     * child field config.
     */
    private void prepareChildIndexIfNotAlreadyDone(LogServiceModuleInstance.OpenSearchConfig openSearchConfig, LogServiceModuleInstance.FieldsConfig fieldsConfig) throws LogServiceException {
        try {
            final BpcIndexState childIndexState = oss.getIndexState(openSearchConfig.child.index);
            childIndexState.prepareUsing(new BpcIndexCreateCallable() {

                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.createIndex(openSearchConfig.child.index, defaultIndexCreationSettings, fieldsAsOpenSearchMapping(oss, fieldsConfig.child));
                }

            });
            if (!oss.existsAttachmentsPipeline(openSearchConfig.child.index)) {
                oss.prepareAttachmentsPipeline(openSearchConfig.child.index);
            }
        } catch (Exception ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, "Failed to prepare the child index: ${error}", MapUtil.mapOf("index", openSearchConfig.child.index, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Returns a new map with the lookup data of each join merged in, or the given map itself when
     * there are no joins, so callers must not rely on getting a copy. Joins run in list order and
     * read from the growing result. A later join can therefore use a field added by an earlier
     * one, and it overwrites keys that are already present.
     */
    public Map<String, Object> createDataContainerWithLookupJoinData(Map<String, Object> data, LookupJoins lookupJoins) throws OpenSearchRelatedException {
        if (lookupJoins != null && lookupJoins.hasEntries()) {
            final Map<String, Object> result = new HashMap<>(data);

            for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
                final Object value = result.get(lookupJoin.getKeyField());
                // A row without a value for the join key is left unchanged by that join.
                if (value != null) {
                    final Map<String, Object> alreadyPrefixedLookupData = lookupJoin.getAlreadyPrefixedLookupData(oss, value);
                    result.putAll(alreadyPrefixedLookupData);
                }
            }

            return result;
        }

        return data;
    }

    /**
     * Adds the external reference as one nested map under externalReference. A null or empty
     * reference returns the input map itself.
     */
    private Map<String, Object> createDataContainerWithExternalReferenceDataAdded(Map<String, Object> data, ExternalReferenceData externalReferenceData) {
        if (externalReferenceData != null && !externalReferenceData.isEmpty()) {
            final Map<String, Object> result = new HashMap<>(data);
            result.put("externalReference", externalReferenceData.asMap());
            return result;
        }
        return data;
    }

    /**
     * Always returns a new map and keeps null values, since HashMap accepts them. java.sql.Date
     * and Timestamp extend java.util.Date, so they are tested first to reach their own
     * formatForOpenSearch overloads; any other java.util.Date uses the general one.
     */
    private Map<String, Object> createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(Map<String, Object> data) {
        final Map<String, Object> result = new HashMap<>();

        data.forEach((key, value) -> {
            if (value instanceof Date) {
                result.put(key, oss.formatForOpenSearch((Date) value));
            } else if (value instanceof Timestamp) {
                result.put(key, oss.formatForOpenSearch((Timestamp) value));
            } else if (value instanceof java.util.Date) {
                result.put(key, oss.formatForOpenSearch((java.util.Date) value));
            } else {
                result.put(key, value);
            }
        });

        return result;
    }

    /**
     * Pushes the current field mapping to existing indices only. A missing index is left for
     * logData to create with the full mapping. A failed update is logged, not thrown, but a
     * failing existsIndex still propagates OpenSearchRelatedException.
     */
    public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
        LOGGER.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");
        if (logServiceModuleInstance != null) {
            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            final LogServiceModuleInstance.FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            synchronized (PARENT_INDEX_LOCK) {
                if (oss.existsIndex(openSearchConfig.parent.index)) {
                    try {
                        oss.updateIndexMapping(openSearchConfig.parent.index, fieldsAsOpenSearchMapping(oss, fieldsConfig.parent));
                    } catch (Exception ex) {
                        LOGGER.error("Failed to update the parent index mapping (" + openSearchConfig.parent.index + ") of the log service module instance: " + logServiceModuleInstance, ex);
                    }
                }
            }
            if (childProcessingEnabled) {
                synchronized (CHILD_INDEX_LOCK) {
                    if (oss.existsIndex(openSearchConfig.child.index)) {
                        try {
                            oss.updateIndexMapping(openSearchConfig.child.index, fieldsAsOpenSearchMapping(oss, fieldsConfig.child));
                        } catch (Exception ex) {
                            LOGGER.error("Failed to update the child index mapping (" + openSearchConfig.child.index + ") of the log service module instance: " + logServiceModuleInstance, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns one page of parent documents, optionally with their children. The page is checked
     * against the configured view limit, sorted by the given sort or by the parent key columns
     * descending, and filtered by the query and filter with percolator documents skipped.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance,
                                            String timeZoneId, Integer start, Integer limit, String parentQuery,
                                            String parentFilter, String parentSort, String childSort,
                                            boolean addChildren) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModule=..., moduleInstance=..., timeZoneId={}, start={}, limit={}, parentQuery={}, parentFilter={}, parentSort={}, childSort={}, addChildren={}", timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChildren);
        try {
            // Example: start -5 becomes 0, and limit 20000 becomes 100; an out-of-range limit is
            // reset rather than clamped to 10000.
            if (start == null || start < 0) {
                start = 0;
                LOGGER.debug("No start parameter or out of range. Set start to " + start);
            }
            if (limit == null || limit < 0 || limit > 10000) {
                limit = 100;
                LOGGER.debug("No limit parameter or out of range. Set limit to " + limit);
            }

            final RestHighLevelClient osClient = oss.getClient();

            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            //check against configured settings limits
            final int maxResultWindowSize = (int) logServiceModule.getConfiguration().getSetting("es_data_view_limit").getValue();
            final int maxDataCount = (int) logServiceModule.getConfiguration().getSetting("es_data_count_limit").getValue();
            try {
                // Raises or lowers the parent index's result window to the configured view limit
                // on every call. A failure is only logged as a warning and the search still runs.
                final Settings settings = Settings.builder().put("max_result_window", maxResultWindowSize).build();
                osClient.indices().putSettings(new UpdateSettingsRequest(openSearchConfig.parent.index).settings(settings), RequestOptions.DEFAULT);
            } catch (Exception e) {
                LOGGER.warn(e.getLocalizedMessage());
            }

            // Example: start 9950 and limit 100 with a window of 10000 gives 10050 > 10000 and
            // fails with LOG_SERVICE_ES_QUERY_RANGE_LIMIT. That exception is not caught below and
            // leaves the method as thrown.
            if (start + limit > maxResultWindowSize) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_QUERY_RANGE_LIMIT, "Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}", MapUtil.mapOf("from", start, "to", (start + limit), "settingName", "es_data_view_limit", "maxResultWindowSize", maxResultWindowSize));
            }

            final BpcIndexMapping parentIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(openSearchConfig.parent.index));
            final List<SortBuilder> parentSortBuilders = createSortBuilders(parentSort, keysConfig.parent.getIdColumnsAsList(), "DESC", parentIndexMapping);

            //childSortBuilders are only needed, if childProcessingEnabled and addChildren
            List<SortBuilder> childSortBuilders = null;
            String parentKeyField = null;
            String parentKeyFieldForChildQuery = null;
            // Child mapping, sort and parent key field are resolved only when children are
            // requested and configured; otherwise they stay null and unused.
            if (addChildren && childProcessingEnabled) {

                final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(openSearchConfig.child.index));

                childSortBuilders = createSortBuilders(childSort, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                parentKeyFieldForChildQuery = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);
            }

            final QueryBuilder osQuery = new BpcQueryBuilder()
                    .addSkipPercolatorDocumentsQuery()
                    .addStringBasedQuery(parentQuery)
                    .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
                    .buildAsBoolFilterQuery();
            // trackTotalHitsUpTo makes OpenSearch count total hits exactly only up to the
            // configured data count limit.
            final SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit).trackTotalHitsUpTo(maxDataCount).query(osQuery);
            for (SortBuilder parentSortBuilder : parentSortBuilders) {
                ssb.sort(parentSortBuilder);
            }
            final SearchRequest searchRequest = new SearchRequest().indices(openSearchConfig.parent.index).source(ssb);

            final LogDataEntries logData = new LogDataEntries();
            final SearchResponse searchResponse = oss.search(searchRequest, RequestOptions.DEFAULT);
            // Entries are added in sorted hit order, keyed by document _id.
            for (SearchHit searchHit : searchResponse.getHits()) {
                final String parentId = searchHit.getId();
                final Map<String, Object> parentDocument = searchHit.getSourceAsMap();
                logData.addEntry(parentId, parentDocument);
            }
            // Releases any scroll context tied to the response; the hits have already been copied.
            oss.releaseScrollId(searchResponse);

            if (addChildren && childProcessingEnabled) {
                // Only the children of the parents on this page are fetched, in one terms query,
                // and sorted by the child sort.
                final List<Map<String, Object>> childDocuments = fetchAllChildDocumentsOfParents(openSearchConfig.child.index, parentKeyFieldForChildQuery, logData.getParentIDs(), childSortBuilders);
                for (Map<String, Object> childDocument : childDocuments) {

                    // Children are grouped by the raw value of the parent key field in their
                    // source, turned into a string by concatenation. Example: Integer 42 becomes
                    // "42", which must equal the ID given to addEntry. A child whose source lacks
                    // the field is dropped.
                    Object parentIdObject = childDocument.get(parentKeyField);
                    if (parentIdObject != null) {
                        String parentId = parentIdObject + "";
                        logData.addChildDocument(parentId, childDocument);
                    }
                }
            }

            return logData;
        } catch (OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException
                 | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Reads one parent by ID with a get request and, when a child index exists, all of its
     * children sorted by the child key columns ascending. Without a child index the child list
     * stays null.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}", parentId);
        try {
            final RestHighLevelClient osClient = oss.getClient();

            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            final String parentDocumentId = OpenSearchRecordID.create(parentId);
            // A direct get by record ID, so no query, filter or percolator exclusion applies.
            final Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

            List<Map<String, Object>> childDocuments = null;
            if (childProcessingEnabled) {
                final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(openSearchConfig.child.index));
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

                childDocuments = fetchAllChildDocumentsOfParents(openSearchConfig.child.index, parentKeyQueryField, List.of(parentId), childSortBuilders);
            }

            final LogDataEntries logDataEntries = new LogDataEntries();
            logDataEntries.addEntry(parentId, parentDocument, childDocuments);
            return logDataEntries;
        } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException
                 | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Same as the two-argument variant, except that the children must also match the child query
     * and filter and percolator documents among them are skipped.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);
        try {
            final RestHighLevelClient osClient = oss.getClient();

            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;

            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            final String parentDocumentId = OpenSearchRecordID.create(parentId);
            final Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

            List<Map<String, Object>> childDocuments = null;
            if (childProcessingEnabled) {
                final BpcIndexMapping childIndexMapping = new BpcIndexMapping(oss.getMappingMetaData(openSearchConfig.child.index));
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

                // The child sort is fixed to the child key columns ascending, because null
                // instructions are passed to createSortBuilders.
                childDocuments = fetchChildDocumentsOfParents(openSearchConfig.child.index, parentKeyQueryField, List.of(parentId), childSortBuilders, timeZoneId, childQuery, childFilter);
            }
            final LogDataEntries logDataEntries = new LogDataEntries();
            logDataEntries.addEntry(parentId, parentDocument, childDocuments);
            return logDataEntries;
        } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException
                 | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Reads one parent and one of its children by their keys. Without a child index it returns
     * null before any request is sent.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, childId={}", parentId, childId);
        try {
            final RestHighLevelClient osClient = oss.getClient();

            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;
            if (!childProcessingEnabled) {
                // can not get child data if childProcessing is disabled
                return null;
            }

            final String parentDocumentId = OpenSearchRecordID.create(parentId);
            final Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

            // The child record ID combines both keys, the same way deleteChildData(moduleInstance,
            // parentId, childIDs) builds it.
            final String childDocumentId = OpenSearchRecordID.create(parentId, childId);
            final Map<String, Object> childDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.child.index, childDocumentId);

            final LogDataEntries logDataEntries = new LogDataEntries();
            // The single child document is wrapped in a one-element list as the entry's child
            // list.
            logDataEntries.addEntry(parentId, parentDocument, ListUtil.listOf(childDocument));
            return logDataEntries;
        } catch (IOException | OpenSearchException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Returns the stored source of one document as a map; an IOException from the client is left
     * to the caller to wrap.
     */
    private Map<String, Object> fetchDocumentFromIndexById(RestHighLevelClient osClient, String index, String documentId) throws IOException {
        LOGGER.info("fetchDocumentFromIndexById osClient=..., index={}, documentId={}", index, documentId);
        final GetRequest getReq = new GetRequest().index(index).id(documentId);
        final GetResponse response = osClient.get(getReq, RequestOptions.DEFAULT);
        return response.getSourceAsMap();
    }

    /**
     * Drops the parent index and, when configured, the child index of the module instance. A null
     * module instance or config does nothing.
     */
    public void dropIndices(LogServiceModuleInstance moduleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
        LOGGER.info("dropIndices moduleInstance=...");
        if (moduleInstance != null) {
            final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

            if (openSearchConfig != null && openSearchConfig.parent != null) {
                dropIndex(openSearchConfig.parent.index);
            }
            if (openSearchConfig != null && openSearchConfig.child != null) {
                dropIndex(openSearchConfig.child.index);
            }
        }
    }

    /**
     * The name may be an alias. Every concrete index that carries it is deleted, and the name
     * itself is deleted only when no index carries it as an alias.
     */
    private void dropIndex(String aliasOfIndex) throws OpenSearchRelatedException {
        LOGGER.info("dropIndex aliasOfIndex={}", aliasOfIndex);
        if (!StringUtil.isNullOrEmpty(aliasOfIndex) && oss.existsIndex(aliasOfIndex)) {
            final Set<String> indexNames = oss.getIndexNamesWithAlias(aliasOfIndex);
            if (indexNames.isEmpty()) {
                oss.deleteIndex(aliasOfIndex);
            } else {
                for (String name : indexNames) {
                    oss.deleteIndex(name);
                }
            }
            // Resets the cached index state, so the next logData runs preparation again and
            // recreates the index.
            oss.getIndexState(aliasOfIndex).reset();
        }
    }

}
