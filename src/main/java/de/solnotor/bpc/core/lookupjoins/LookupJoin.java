/*
 * Enriches a document field with the fields of a matching document from a lookup index, under
 * prefixed names. getAlreadyPrefixedLookupData splits the key value, fetches each part through
 * getLookupDocument, and merges the results. getLookupDocument checks this join's cache before
 * calling searchLookupDocument. The cache is shared by all callers of one instance and is emptied
 * only by clearCache, so changes in the lookup index stay unseen until then.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * One lookup join: the value of the key field of a document is looked up in the lookup index
 * (a document whose lookup key field has that value), and the fields of the found document are
 * added to the document, each name prefixed with the result fields prefix. A key value may hold
 * several values split by the key values separator; then each joined field holds the list of the
 * values of the found documents. Looked-up documents are cached per key value until the caches
 * are cleared.
 */
public class LookupJoin {

    private static final Logger LOGGER = LogManager.getLogger(LookupJoin.class);

    private final String keyField;
    private final String keyFieldValuesSeparator;
    private final String lookupIndex;
    private final String lookupKeyField;
    private final String resultFieldsPrefix;

    /**
     * A concurrent map, so several threads may use one join at once. Two threads that miss on the
     * same value both search, and the later put replaces the earlier one.
     */
    private final Map<String, Map<String, Object>> lookupDocumentsCache = new ConcurrentHashMap<>();

    public LookupJoin(String keyField, String keyFieldValuesSeparator, String lookupIndex, String lookupKeyField, String resultFieldsPrefix) {
        this.keyField = keyField;
        this.keyFieldValuesSeparator = keyFieldValuesSeparator;
        this.lookupIndex = lookupIndex;
        this.lookupKeyField = lookupKeyField;
        this.resultFieldsPrefix = resultFieldsPrefix;
    }

    public String getKeyField() {
        return keyField;
    }

    /**
     * The separator of several key values in one key field value, or null.
     */
    public String getKeyFieldValuesSeparator() {
        return keyFieldValuesSeparator;
    }

    public String getLookupIndex() {
        return lookupIndex;
    }

    public String getLookupKeyField() {
        return lookupKeyField;
    }

    public String getResultFieldsPrefix() {
        return resultFieldsPrefix;
    }

    public void clearCache() {
        lookupDocumentsCache.clear();
    }

    /**
     * The fields of the lookup documents for the key value, each name prefixed. Empty (never
     * null) when nothing is found.
     */
    public Map<String, Object> getAlreadyPrefixedLookupData(OpenSearchService oss, Object keyValue) throws OpenSearchRelatedException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (keyValue == null) {
            return result;
        }
        List<String> keyValues = splitKeyValue(keyValue);
        // A single value keeps each field value as it is. For example, key 7, lookup document
        // {name: A} and prefix customer_ give {customer_name: A}.
        if (keyValues.size() == 1) {
            for (Map.Entry<String, Object> field : getLookupDocument(oss, keyValues.get(0)).entrySet()) {
                result.put(resultFieldsPrefix + field.getKey(), field.getValue());
            }
            return result;
        }
        // With several values, each field collects one entry per value whose document has that
        // field. For example, keys "7,8" found as {name: A} and {name: B} give {customer_name: [A,
        // B]}. A value with no document adds nothing, so list positions need not line up with the
        // key values.
        for (String value : keyValues) {
            for (Map.Entry<String, Object> field : getLookupDocument(oss, value).entrySet()) {
                @SuppressWarnings("unchecked")
                List<Object> values = (List<Object>) result.computeIfAbsent(resultFieldsPrefix + field.getKey(), k -> new ArrayList<>());
                values.add(field.getValue());
            }
        }
        return result;
    }

    private List<String> splitKeyValue(Object keyValue) {
        // Any key value becomes text, so the number 7 is looked up as "7".
        String value = String.valueOf(keyValue);
        if (StringUtil.isNullOrEmpty(keyFieldValuesSeparator)) {
            return List.of(value);
        }
        List<String> values = StringUtil.explode(value, keyFieldValuesSeparator);
        // When splitting gives an empty list, the whole value is used as the only key, so the
        // lookup is not skipped.
        return values.isEmpty() ? List.of(value) : values;
    }

    private Map<String, Object> getLookupDocument(OpenSearchService oss, String value) throws OpenSearchRelatedException {
        Map<String, Object> document = lookupDocumentsCache.get(value);
        if (document == null) {
            document = searchLookupDocument(oss, value);
            if (document == null) {
                // the lookup index is missing: nothing is cached, so it is used once it exists
                return Collections.emptyMap();
            }
            // Only real answers are cached, including the empty map for no match. A value without
            // a lookup document is therefore not searched again until clearCache.
            lookupDocumentsCache.put(value, document);
        }
        return document;
    }

    /**
     * The source of the first document of the lookup index whose key field has the value; an
     * empty map when there is none, null when the lookup index does not exist.
     */
    private Map<String, Object> searchLookupDocument(OpenSearchService oss, String value) throws OpenSearchRelatedException {
        LOGGER.debug("searchLookupDocument lookupIndex={}, lookupKeyField={}, value={}", lookupIndex, lookupKeyField, value);
        try {
            // The field to query is chosen from the lookup index's mapping and is not the key
            // field name used as is. The mapping is read again on every cache miss.
            String queryField = new BpcIndexMapping(oss.getMappingMetaData(lookupIndex)).getPreferredQueryFieldForIDs(lookupKeyField);
            // At most one hit is fetched, by an exact term match without relevance scoring. When
            // several documents share the key value, OpenSearch decides which one comes back.
            SearchRequest searchRequest = new SearchRequest().indices(lookupIndex).source(new SearchSourceBuilder()
                    .size(1)
                    .query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(queryField, value))));
            SearchResponse searchResponse = oss.search(searchRequest, RequestOptions.DEFAULT);
            for (SearchHit hit : searchResponse.getHits()) {
                Map<String, Object> source = hit.getSourceAsMap();
                // The loop returns on the first hit. The source is wrapped unmodifiable because it
                // goes into the cache and is shared by all callers.
                return source == null ? Collections.emptyMap() : Collections.unmodifiableMap(source);
            }
            return Collections.emptyMap();
        } catch (OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException ex) {
            LOGGER.warn("The lookup index '{}' of the lookup join on '{}' does not exist.", lookupIndex, keyField);
            // Null, unlike the empty map for no match, tells getLookupDocument not to cache
            // anything.
            return null;
        }
    }

    @Override
    public String toString() {
        return "LookupJoin{keyField='" + keyField + "', keyFieldValuesSeparator='" + keyFieldValuesSeparator + "', lookupIndex='"
                + lookupIndex + "', lookupKeyField='" + lookupKeyField + "', resultFieldsPrefix='" + resultFieldsPrefix + "'}";
    }
}
