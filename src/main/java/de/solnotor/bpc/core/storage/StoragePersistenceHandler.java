/*
 * Data access for store items on top of OpenSearchService. Items are read by id, or by a query
 * that also applies the filters, the sorts and the per-item read restrictions. Writes and deletes
 * go by id with an immediate refresh, so the next read sees the change. Only createIndexIfMissing
 * creates the index, and it does so with the fixed STORE_INDEX_MAPPING. A missing index is
 * reported as StoreNotFoundException throughout.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * Reads and writes the store items of one store index (the alias {@code bpc-store-<storeId>}) and
 * creates that index when a store gets its first item.
 */
public class StoragePersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(StoragePersistenceHandler.class);

    /** Page size of the scroll that reads a store for a listing. */
    private static final int SCROLL_PAGE_SIZE = 1000;

    /**
     * The well-known fields are searchable; value and customFields hold any JSON and are kept in
     * the source only, so items with differently shaped values never clash in the mapping.
     */
    private static final Map<String, Object> STORE_INDEX_MAPPING = MapUtil.mapOf(
            "dynamic", false,
            "properties", MapUtil.mapOf(
                    "id", MapUtil.mapOf("type", "keyword"),
                    "moduleId", MapUtil.mapOf("type", "keyword"),
                    "moduleInstanceId", MapUtil.mapOf("type", "keyword"),
                    "name", MapUtil.mapOf("type", "keyword"),
                    "favorite", MapUtil.mapOf("type", "boolean"),
                    "value", MapUtil.mapOf("type", "object", "enabled", false),
                    "customFields", MapUtil.mapOf("type", "object", "enabled", false),
                    "readRestriction", restrictionMapping(),
                    "writeRestriction", restrictionMapping()
            ));

    /**
     * Shared by readRestriction and writeRestriction. The keyword fields make user, organisations,
     * roles and rights exact-match terms, and an array of values is indexed under the same field.
     */
    private static Map<String, Object> restrictionMapping() {
        return MapUtil.mapOf("properties", MapUtil.mapOf(
                "user", MapUtil.mapOf("type", "keyword"),
                "organisations", MapUtil.mapOf("type", "keyword"),
                "roles", MapUtil.mapOf("type", "keyword"),
                "rights", MapUtil.mapOf("type", "keyword")
        ));
    }

    /**
     * Every OpenSearch call goes through this service. The handler keeps no other state and takes
     * the index name per call, so one instance can serve any number of stores.
     */
    private final OpenSearchService oss;

    public StoragePersistenceHandler(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Searches the store with the query, filters and sorts and pages through the items the user
     * may read. The read restrictions (which may name rights) are checked on each item, so the
     * whole result is read and the page cut out afterwards; the total counts the readable items.
     */
    public StoreItems loadStoreItems(String indexName, String storeId, Integer start, Integer limit, String query,
                                     List<BpcDataFilter> filters, List<BpcDataSort> sorts, String timeZoneId, UserSession userSession)
            throws OpenSearchRelatedException, StoreNotFoundException {
        // The user session is left out of the log line.
        LOGGER.info("loadStoreItems indexName={}, storeId={}, start={}, limit={}, query={}, filters={}, sorts={}, timeZoneId={}, userSession=...",
                indexName, storeId, start, limit, query, filters, sorts, timeZoneId);
        // Checking first turns an absent store into StoreNotFoundException before the mapping is
        // read; the catch below covers an index that disappears in between.
        if (!oss.existsIndex(indexName)) {
            throw new StoreNotFoundException(storeId);
        }
        final BpcIndexMapping indexMapping;
        try {
            // The mapping tells the filter and sort builders the field types, for example that
            // moduleId is a keyword.
            indexMapping = new BpcIndexMapping(oss.getMappingMetaData(indexName));
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new StoreNotFoundException(storeId);
        } catch (OpenSearchIndexMappingNotFoundException ex) {
            // An index without a mapping is a backend problem, not a missing store, so it is
            // passed on as a general OpenSearch error.
            throw new OpenSearchRelatedException(ex);
        }

        // The size is the page size of each scroll round, not the number of items returned; paging
        // for the caller happens after the search.
        final SearchSourceBuilder ssb = new SearchSourceBuilder()
                .size(SCROLL_PAGE_SIZE)
                .query(new BpcQueryBuilder()
                        .addStringBasedQuery(query)
                        .addQueriesForFilters(filters, indexMapping, timeZoneId)
                        .buildAsBoolFilterQuery());
        // Without sorts no sort clause is added, and OpenSearch's own order applies.
        if (sorts != null) {
            final BpcSortBuilder sortBuilder = BpcSortBuilder.init(indexMapping);
            for (BpcDataSort sort : sorts) {
                sortBuilder.addSort(sort.getProperty(), sort.getDirection());
            }
            for (SortBuilder<?> fieldSort : sortBuilder.build()) {
                ssb.sort(fieldSort);
            }
        }
        final SearchRequest searchRequest = new SearchRequest().indices(indexName).source(ssb);

        final StoreItems storeItems = new StoreItems(storeId, start, limit);
        final List<StoreItem> readableItems = new ArrayList<>();
        try {
            // The callback runs once per hit across all scroll pages and collects every readable
            // item in memory. This is needed because readability is only known per item.
            oss.search(searchRequest, searchHit -> {
                try {
                    final StoreItem storeItem = StoreItemFactory.create(searchHit.getId(), searchHit.getSourceAsMap());
                    if (storeItem.isReadableBy(userSession)) {
                        readableItems.add(storeItem);
                    }
                } catch (RuntimeException ex) {
                    LOGGER.warn("The document '{}' of the index '{}' is no valid store item: {}", searchHit.getId(), indexName, ex.getMessage());
                    storeItems.addAsIdWithError(searchHit.getId());
                }
            });
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new StoreNotFoundException(storeId);
        }

        storeItems.setTotalCount(readableItems.size());
        // Example: 25 readable items, start 20 and limit 10 give from 20 and to 25, so 5 items.
        // Start 40 gives from 25 and to 25, an empty page and no exception.
        final int from = Math.min(start, readableItems.size());
        final int to = Math.min(from + limit, readableItems.size());
        readableItems.subList(from, to).forEach(storeItems::addData);
        return storeItems;
    }

    /**
     * @return the item; never null
     */
    public StoreItem loadStoreItem(String indexName, String storeId, String itemId)
            throws OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException {
        LOGGER.info("loadStoreItem indexName={}, storeId={}, itemId={}", indexName, storeId, itemId);
        final GetResponse response;
        try {
            // A missing index and a missing document are told apart: the first throws, the second
            // returns a response whose isExists is false.
            response = oss.get(new GetRequest().index(indexName).id(itemId), RequestOptions.DEFAULT);
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new StoreNotFoundException(storeId);
        }
        if (!response.isExists()) {
            throw new StoreItemNotFoundException(storeId, itemId);
        }
        // Unlike the listing, no read restriction is checked here and a malformed document is not
        // caught, so it fails the call with a runtime exception.
        return StoreItemFactory.create(response.getId(), response.getSourceAsMap());
    }

    /**
     * Creates the index with its alias when the alias does not exist and then calls the callable.
     */
    public void createIndexIfMissing(String indexName, IfIndexWasMissingCallable ifIndexWasMissingCallable)
            throws OpenSearchRelatedException, StoreIndexPreparationException {
        // An existing index returns at once without running the callable, so the callable only
        // ever sees indexes that this call created.
        if (oss.existsIndex(indexName)) {
            return;
        }
        LOGGER.info("createIndexIfMissing: creating the store index '{}'", indexName);
        try {
            // The index gets the service's default creation settings and the fixed mapping above.
            // A failure is wrapped, and the callable is then not run.
            oss.createIndex(indexName, oss.getDefaultIndexCreationSettings(), STORE_INDEX_MAPPING);
        } catch (OpenSearchRelatedException ex) {
            throw new StoreIndexPreparationException(indexName, ex);
        }
        if (ifIndexWasMissingCallable != null) {
            ifIndexWasMissingCallable.doSomethingWithTheMissingIndex(indexName);
        }
    }

    /**
     * Writes the item under its id (replacing a stored one), visible to searches right away.
     */
    public void saveStoreItem(String indexName, String storeId, StoreItem storeItem)
            throws StoreItemJsonException, OpenSearchRelatedException, StoreNotFoundException {
        LOGGER.info("saveStoreItem indexName={}, storeId={}, storeItem=...", indexName, storeId);
        // Indexing with an explicit id replaces a stored item of the same id as a whole.
        // asJsonString can throw StoreItemJsonException before any request is sent. The IMMEDIATE
        // refresh makes the item visible to the next loadStoreItems at the cost of one refresh per
        // write.
        final IndexRequest indexRequest = new IndexRequest()
                .index(indexName)
                .id(storeItem.getId())
                .source(storeItem.asJsonString(), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        try {
            oss.index(indexRequest, RequestOptions.DEFAULT);
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new StoreNotFoundException(storeId);
        }
    }

    public void deleteStoreItem(String indexName, String storeId, String itemId)
            throws StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
        LOGGER.info("deleteStoreItem indexName={}, storeId={}, itemId={}", indexName, storeId, itemId);
        final DeleteResponse response;
        try {
            response = oss.delete(new DeleteRequest().index(indexName).id(itemId).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE),
                    RequestOptions.DEFAULT);
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new StoreNotFoundException(storeId);
        }
        // A NOT_FOUND status means no item had that id; a null response is treated the same way.
        if (response == null || response.status() == RestStatus.NOT_FOUND) {
            throw new StoreItemNotFoundException(storeId, itemId);
        }
    }

}
