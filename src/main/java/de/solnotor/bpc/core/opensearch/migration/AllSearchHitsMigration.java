/*
 * Copies an index through a scroll search. migrateIndex names the target index, then hands
 * copyAllSearchHits to the inherited migrate as the step that fills it, using the client that
 * migrate supplies. Each hit goes through migrateSearchHit, which may emit zero, one or several
 * index requests. The requests of one page go out together as one bulk request before the next
 * page is fetched. Subclasses change documents by overriding migrateSearchHit; it is
 * package-private, so it can only be overridden from this package.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * A migration step that reads every document of the old index in index order and writes what
 * {@link #migrateSearchHit} makes of it into a new index of the same alias, page by page in one
 * bulk request each. It writes with the raw client into the concrete new index (the service's
 * writes only go through aliases). Without an override a document is copied unchanged.
 */
public abstract class AllSearchHitsMigration extends Migration {

    private static final Logger LOGGER = LogManager.getLogger(AllSearchHitsMigration.class);

    /**
     * The keep-alive is renewed with every scroll call, so only the time to migrate and write one
     * page of 500 hits has to stay below 60 s.
     */
    private static final int PAGE_SIZE = 500;
    private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueSeconds(60);

    /**
     * Set only through the constructor and handed to migrate as the version of the new index.
     */
    private final int newModelVersion;

    protected AllSearchHitsMigration(OpenSearchService oss, int newModelVersion) {
        super(oss);
        this.newModelVersion = newModelVersion;
    }

    /**
     * The documents to write into the new index for one document of the old index; null or an
     * empty list drops the document.
     */
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        // Keeps the document ID, so the new index holds the same IDs as the old one; the source
        // map is written back as JSON.
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(hit.getSourceAsMap(), XContentType.JSON));
    }

    /**
     * Migrates the old index into a new index {@code <alias>_<millis>} at this step's model
     * version, moves the alias to it and closes the old index.
     */
    public IndexToMigrate migrateIndex(IndexToMigrate oldIndex) throws IndexMigrationException {
        IndexToMigrate newIndex = new IndexToMigrate(oldIndex.getAlias(), getOpenSearchService().newIndexNameForAlias(oldIndex.getAlias()));
        LOGGER.info("migrateIndex {} -> {} (model version {})", oldIndex, newIndex, newModelVersion);
        // copyAllSearchHits runs when migrate calls the callback, with the client migrate passes
        // in.
        migrate(oldIndex, newIndex, newModelVersion, client -> copyAllSearchHits(client, oldIndex, newIndex));
        return newIndex;
    }

    private void copyAllSearchHits(RestHighLevelClient client, IndexToMigrate oldIndex, IndexToMigrate newIndex) throws OpenSearchRelatedException {
        String scrollId = null;
        try {
            // match_all selects every document, and sorting by _doc reads them in index order, the
            // cheapest order for a full scroll.
            SearchRequest searchRequest = new SearchRequest(oldIndex.getName())
                    .source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(PAGE_SIZE).sort("_doc"))
                    .scroll(SCROLL_KEEP_ALIVE);
            SearchResponse page = client.search(searchRequest, RequestOptions.DEFAULT);
            // Updated after every call, because each response may carry a new scroll ID and the
            // latest one is the one released.
            scrollId = page.getScrollId();
            // An empty page ends the copy. Example: 1,200 documents give pages of 500, 500 and
            // 200, so three bulk requests, and then an empty fourth page stops the loop.
            while (page.getHits().getHits().length > 0) {
                BulkRequest bulkRequest = new BulkRequest();
                for (SearchHit hit : page.getHits().getHits()) {
                    List<IndexRequest> indexRequests = migrateSearchHit(client, oldIndex, newIndex, hit);
                    // Null drops the document, just like an empty list.
                    if (indexRequests != null) {
                        indexRequests.forEach(bulkRequest::add);
                    }
                }
                // A page whose hits were all dropped sends no bulk request at all.
                if (bulkRequest.numberOfActions() > 0) {
                    BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                    // The first failed bulk stops the copy; pages already written stay in the new
                    // index.
                    if (bulkResponse.hasFailures()) {
                        throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION,
                                "Writing the migrated documents into '${index}' failed: ${error}",
                                MapUtil.mapOf("index", newIndex.getName(), "error", bulkResponse.buildFailureMessage()));
                    }
                }
                // Passing the keep-alive again renews the scroll context for the next page.
                page = client.scroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
                scrollId = page.getScrollId();
            }
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } finally {
            // Runs on success and on failure, so the scroll ID is handed back even when the copy
            // stops midway; it is still null if the first search failed.
            getOpenSearchService().releaseScrollId(scrollId);
        }
    }

}
