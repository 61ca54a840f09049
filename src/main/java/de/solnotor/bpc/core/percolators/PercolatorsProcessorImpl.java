/*
 * Matches written or deleted documents of one data index against the percolators that the manager
 * read for it. IDs are collected first (keepDatabaseIDsFromBulkResponse, keepDeletedDatabaseIDs),
 * then process or processForDeleted fetches those documents by multi-get in batches and runs one
 * percolate search per batch. Matches gather per percolator ID in changedMatches and
 * deletedMatches and are read back as copies by the manager. The collecting, processing and
 * reading methods are synchronized on the instance, so one processor may be fed and run from
 * several threads.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.document.DocumentField;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Matches changed or deleted documents of one data index against the percolators of that index.
 * The IDs of written documents are collected from bulk responses and matched by {@link #process()};
 * the IDs of documents about to be deleted are matched by {@link #processForDeleted()} while the
 * documents still exist. The matches (percolator to document IDs) are then sent to the clients by
 * the PercolatorsManager. Failures are logged; they never fail the write or delete.
 */
public class PercolatorsProcessorImpl implements PercolatorsProcessor {

    private static final Logger LOGGER = LogManager.getLogger(PercolatorsProcessorImpl.class);

    private static final String DOCUMENT_SLOT_FIELD = "_percolator_document_slot";
    /**
     * Batch size: the number of IDs per multi-get, and so the most documents that one percolate
     * search carries.
     */
    private static final int DOCUMENTS_PER_PERCOLATE_QUERY = 100;

    private final OpenSearchService oss;
    private final String index;
    /**
     * Keyed by percolator ID in insertion order; the keys also form the ids filter of the
     * percolate search and are used for lookup when sending.
     */
    private final Map<String, PercolatorImpl> percolators = new LinkedHashMap<>();

    /**
     * Pending IDs still to percolate; percolate clears a set only after all of its batches
     * succeed.
     */
    private final Set<String> changedDatabaseIDs = new LinkedHashSet<>();
    private final Set<String> deletedDatabaseIDs = new LinkedHashSet<>();

    /**
     * Percolator ID to the matched document IDs; these grow across runs and are never cleared.
     */
    private final Map<String, Set<String>> changedMatches = new LinkedHashMap<>();
    private final Map<String, Set<String>> deletedMatches = new LinkedHashMap<>();

    public PercolatorsProcessorImpl(OpenSearchService oss, String index, Set<Percolator> percolators) {
        this.oss = oss;
        this.index = index;
        if (percolators != null) {
            for (Percolator percolator : percolators) {
                if (percolator instanceof PercolatorImpl percolatorImpl) {
                    this.percolators.put(percolatorImpl.getId(), percolatorImpl);
                }
            }
        }
    }

    public String getIndex() {
        return index;
    }

    /**
     * Keeps the IDs of the documents of this index that the bulk wrote (index, create and update
     * items without failure). Items of other indices in the same bulk are skipped.
     */
    @Override
    public synchronized void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse) {
        // Without percolators nothing could match, so the IDs are not even kept.
        if (bulkResponse == null || percolators.isEmpty()) {
            return;
        }
        for (BulkItemResponse item : bulkResponse.getItems()) {
            // Deletions and failed items are skipped, because a percolate search needs the stored
            // document, which such items do not leave.
            if (item.isFailed() || item.getOpType() == DocWriteRequest.OpType.DELETE || !isOfThisIndex(item.getIndex())) {
                continue;
            }
            changedDatabaseIDs.add(item.getId());
        }
    }

    /**
     * The bulk response names the concrete index ({@code <alias>_<epochMillis>}), the processor
     * the alias.
     */
    private boolean isOfThisIndex(String itemIndex) {
        // Either the exact name or the name mapped back to an alias by the OpenSearchService
        // counts as this index.
        return itemIndex != null && (itemIndex.equals(index) || index.equals(oss.aliasFromBpcIndexName(itemIndex)));
    }

    @Override
    public synchronized void keepDeletedDatabaseIDs(Set<String> deletedDatabaseIDs) {
        // Added to the pending set, so repeated calls before processForDeleted accumulate and
        // duplicates collapse.
        if (deletedDatabaseIDs != null && !percolators.isEmpty()) {
            this.deletedDatabaseIDs.addAll(deletedDatabaseIDs);
        }
    }

    @Override
    public synchronized void process() {
        percolate(changedDatabaseIDs, changedMatches);
    }

    /**
     * Must run before the documents are deleted, since their content is read from the index.
     */
    @Override
    public synchronized void processForDeleted() {
        percolate(deletedDatabaseIDs, deletedMatches);
    }

    /**
     * Percolator ID to the IDs of the written documents it matched.
     */
    public synchronized Map<String, Set<String>> getChangedMatches() {
        return copy(changedMatches);
    }

    /**
     * Percolator ID to the IDs of the deleted documents it matched.
     */
    public synchronized Map<String, Set<String>> getDeletedMatches() {
        return copy(deletedMatches);
    }

    public PercolatorImpl getPercolator(String percolatorId) {
        return percolators.get(percolatorId);
    }

    private static Map<String, Set<String>> copy(Map<String, Set<String>> matches) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        // Each set is copied and wrapped as unmodifiable, and the outer map is new, so callers
        // cannot change the internal matches.
        matches.forEach((percolatorId, ids) -> result.put(percolatorId, Collections.unmodifiableSet(new LinkedHashSet<>(ids))));
        return result;
    }

    private void percolate(Set<String> databaseIDs, Map<String, Set<String>> matches) {
        // Returns before any request when there is nothing to match; the pending IDs are left
        // untouched.
        if (percolators.isEmpty() || databaseIDs.isEmpty()) {
            return;
        }
        LOGGER.info("percolate index={}, documents={}, percolators={}", index, databaseIDs.size(), percolators.size());
        try {
            List<String> ids = new ArrayList<>(databaseIDs);
            // Slices of at most 100 IDs: for 250 IDs the slices are 0–100, 100–200 and 200–250,
            // each fetched and percolated on its own.
            for (int i = 0; i < ids.size(); i += DOCUMENTS_PER_PERCOLATE_QUERY) {
                percolateDocuments(fetchDocuments(ids.subList(i, Math.min(i + DOCUMENTS_PER_PERCOLATE_QUERY, ids.size()))), matches);
            }
            // Reached only when every batch succeeded; on an exception the IDs stay pending, while
            // matches from earlier batches are already recorded.
            databaseIDs.clear();
        } catch (Exception ex) {
            LOGGER.error("Failed to run the percolators of the index '" + index + "'.", ex);
        }
    }

    /**
     * The sources of the documents by ID; missing documents and percolator documents are left out.
     */
    private Map<String, Map<String, Object>> fetchDocuments(List<String> ids) throws Exception {
        MultiGetRequest multiGetRequest = new MultiGetRequest();
        for (String id : ids) {
            // All IDs are read from this processor's index, which for bulk items may be the alias
            // rather than the concrete index.
            multiGetRequest.add(index, id);
        }
        MultiGetResponse multiGetResponse = oss.mget(multiGetRequest, RequestOptions.DEFAULT);
        Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        for (MultiGetItemResponse item : multiGetResponse.getResponses()) {
            // Failed items and documents that no longer exist are skipped, so deleted documents
            // give no matches when processForDeleted runs too late.
            if (item.isFailed() || item.getResponse() == null || !item.getResponse().isExists()) {
                continue;
            }
            Map<String, Object> source = item.getResponse().getSourceAsMap();
            // Percolator documents share the index with the data, and they are kept out so they
            // are not percolated as data.
            if (source != null && !source.containsKey(PercolatorImpl.FIELD_QUERY)) {
                documents.put(item.getId(), source);
            }
        }
        return documents;
    }

    /**
     * One percolate search over the percolators of this processor; the document slots of each hit
     * tell which of the documents the percolator matched.
     */
    private void percolateDocuments(Map<String, Map<String, Object>> documents, Map<String, Set<String>> matches) throws Exception {
        if (documents.isEmpty()) {
            return;
        }
        // The keys of the LinkedHashMap and its values come in the same order, so slot n of the
        // documents array is documentIds.get(n).
        List<String> documentIds = new ArrayList<>(documents.keySet());
        Map<String, Object> percolateQuery = MapUtil.mapOf("percolate", MapUtil.mapOf(
                "field", PercolatorImpl.FIELD_QUERY,
                "documents", new ArrayList<>(documents.values())));
        // The size equals the number of percolators, since each percolator is at most one hit; the
        // ids filter limits the hits to the percolators known to this processor.
        SearchRequest searchRequest = new SearchRequest().indices(index).source(new SearchSourceBuilder()
                .size(percolators.size())
                .fetchSource(false)
                .query(QueryBuilders.boolQuery()
                        .must(QueryBuilders.wrapperQuery(JsonUtil.getInstance().convertPojoToJsonString(percolateQuery)))
                        .filter(QueryBuilders.idsQuery().addIds(percolators.keySet().toArray(new String[0])))));
        SearchResponse searchResponse = oss.search(searchRequest, RequestOptions.DEFAULT);
        for (SearchHit hit : searchResponse.getHits()) {
            // The slot field lists the positions of the matched documents: for documents [a, b, c]
            // and slots [0, 2], the percolator matched a and c.
            DocumentField slots = hit.field(DOCUMENT_SLOT_FIELD);
            if (slots == null) {
                // without slots the hit can only be for a single percolated document
                if (documentIds.size() == 1) {
                    matches.computeIfAbsent(hit.getId(), k -> new LinkedHashSet<>()).add(documentIds.get(0));
                }
                continue;
            }
            for (Object slot : slots.getValues()) {
                // Slot values come back as numbers, and any position outside the documents array
                // is ignored.
                int documentIndex = ((Number) slot).intValue();
                if (documentIndex >= 0 && documentIndex < documentIds.size()) {
                    matches.computeIfAbsent(hit.getId(), k -> new LinkedHashSet<>()).add(documentIds.get(documentIndex));
                }
            }
        }
    }

    @Override
    public String toString() {
        return "PercolatorsProcessorImpl{index='" + index + "', percolators=" + percolators.keySet() + "}";
    }
}
