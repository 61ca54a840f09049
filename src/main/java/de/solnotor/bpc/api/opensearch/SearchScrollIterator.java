/*
 * Iterator over the pages of a search result. The constructor runs the first search with a scroll
 * keep-alive. Each next hands out the buffered page and fetches the following one with the latest
 * scroll id. close releases that id through the service. The buffered page and the scroll id are
 * the shared state, and both are replaced on every fetch. Use the iterator in try-with-resources
 * so the scroll is released even when a fetch fails.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.search.SearchHits;

/**
 * Walks the whole result of a search page by page through a scroll; closing it releases the
 * scroll. OpenSearch errors (e.g. a missing index) pass through as {@code OpenSearchException}.
 */
public class SearchScrollIterator implements AutoCloseable {

    private static final TimeValue DEFAULT_KEEP_ALIVE = TimeValue.timeValueMinutes(1);

    private final OpenSearchService oss;
    private final TimeValue keepAlive;
    private SearchResponse currentPage;
    private String scrollId;

    public SearchScrollIterator(OpenSearchService oss, SearchRequest searchRequest) throws OpenSearchRelatedException {
        this.oss = oss;
        // Without a scroll setting the search returns no scroll id, so one minute is set then; a
        // keep-alive the caller already set is kept.
        if (searchRequest.scroll() == null) {
            searchRequest.scroll(DEFAULT_KEEP_ALIVE);
        }
        // The same keep-alive is sent with every scroll request so the context stays alive between
        // pages.
        this.keepAlive = searchRequest.scroll().keepAlive();
        try {
            currentPage = oss.getClient().search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        scrollId = currentPage.getScrollId();
    }

    public boolean hasNext() {
        // An empty page marks the end: once all hits are read the scroll returns zero hits, so one
        // extra round trip follows the last full page.
        return currentPage != null && currentPage.getHits().getHits().length > 0;
    }

    /**
     * Returns the current page and fetches the next one.
     */
    public SearchHits next() throws OpenSearchRelatedException {
        // Calling next after the empty page throws, so loops must test hasNext first.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        SearchHits hits = currentPage.getHits();
        try {
            currentPage = oss.getClient().scroll(new SearchScrollRequest(scrollId).scroll(keepAlive), RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        scrollId = currentPage.getScrollId();
        return hits;
    }

    @Override
    public void close() {
        // Needed even after exhaustion, because the scroll context stays on the server until it
        // expires or is cleared.
        oss.releaseScrollId(scrollId);
        scrollId = null;
        currentPage = null;
    }

}
