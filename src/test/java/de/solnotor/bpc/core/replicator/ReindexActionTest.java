/*
 * Each test drives ReindexAction on one shared embedded node through the service that node hands
 * out, so indices made by one test stay for the others and each test works under its own alias.
 * The reindex helper builds an action with the same settings for every call, runs perform and
 * returns the target index name. The first test feeds that name back in as the next source,
 * walking one alias through four generations of indices.
 */
package de.solnotor.bpc.core.replicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.test.EmbeddedOpenSearch;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

/**
 * ReindexAction against an embedded OpenSearch node: the index behind an alias moves into a new
 * index with its documents, mappings and _meta; the old one is closed (and the copies older than
 * the newest closed one deleted) or deleted; only BPC indices with their one alias are taken.
 */
class ReindexActionTest {

    /**
     * One shard for every index here, passed both to createIndex and as the settings of each
     * ReindexAction.
     */
    private static final Map<String, Object> SETTINGS = Map.of("number_of_shards", 1);

    /**
     * Started once for the class and closed after all tests, so every test shares the node's
     * indices through the one service.
     */
    private static EmbeddedOpenSearch openSearch;
    private static OpenSearchServiceImpl oss;

    @BeforeAll
    static void start() throws Exception {
        openSearch = new EmbeddedOpenSearch();
        oss = openSearch.getOpenSearchService();
    }

    @AfterAll
    static void stop() throws Exception {
        openSearch.close();
    }

    @Test
    void movesTheAliasToANewIndexAndClosesOrDeletesTheOldOne() throws Exception {
        // createIndex returns the concrete name behind the alias; the keyword mapping and the
        // _meta value set below are what the later checks expect to survive the copy.
        String first = oss.createIndex("orders", SETTINGS, Map.of("properties", Map.of("name", Map.of("type", "keyword"))));
        // The IMMEDIATE refresh makes the document searchable before the reindex, so the count of
        // one afterwards tests the copy and not a refresh.
        oss.index(new IndexRequest("orders").id("1").source(Map.of("name", "one")).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        oss.setMetaDataValue("orders", "last_update_timestamp:::job1", "2024-01-01T00:00:00Z");

        // With deleteSourceIndexAfterwards false, the first index is closed, not deleted, once the
        // alias points only at the second.
        String second = reindex(first, false);
        assertEquals(Set.of(second), oss.getIndexNamesWithAlias("orders"));
        assertEquals(1, oss.search(new SearchRequest("orders"), RequestOptions.DEFAULT).getHits().getTotalHits().value);
        assertEquals("2024-01-01T00:00:00Z", oss.getMetaDataValue("orders", "last_update_timestamp:::job1"));
        assertEquals("keyword", oss.getFieldsTypeMapping(second).get("name"));
        assertTrue(oss.isClosed(first));

        // Closing the second index makes the first the older closed copy, so it is removed and
        // only the newest closed copy stays.
        String third = reindex(second, false);
        assertTrue(oss.isClosed(second));
        assertFalse(oss.existsIndex(first), "the copy older than the newest closed one is deleted");

        // With deleteSourceIndexAfterwards true, the source is deleted outright instead of closed,
        // and the document still arrives in the fourth index.
        String fourth = reindex(third, true);
        assertFalse(oss.existsIndex(third));
        assertEquals(Set.of(fourth), oss.getIndexNamesWithAlias("orders"));
        assertEquals(1, oss.search(new SearchRequest("orders"), RequestOptions.DEFAULT).getHits().getTotalHits().value);
    }

    @Test
    void copiesDocumentsThatAreWrittenButNotYetSearchable() throws Exception {
        // A refresh_interval of -1 switches off periodic refresh, so the document indexed next is
        // written but hidden from search until an explicit refresh.
        String source = oss.createIndex("unrefreshed", Map.of("number_of_shards", 1, "refresh_interval", "-1"), null);
        oss.index(new IndexRequest("unrefreshed").id("1").source(Map.of("name", "one")), RequestOptions.DEFAULT);

        reindex(source, false);
        // The refresh comes only after the reindex, so a count of one shows that the action copied
        // a document no search could yet see.
        oss.refreshIndices("unrefreshed");
        assertEquals(1, oss.search(new SearchRequest("unrefreshed"), RequestOptions.DEFAULT).getHits().getTotalHits().value);
    }

    @Test
    void refusesIndicesNotMadeByThisProgram() throws Exception {
        oss.createIndex("foreign", SETTINGS);
        // An index not created under the BPC naming is refused at construction with the general
        // error, before perform could run.
        ReindexActionException ex = assertThrows(ReindexActionException.class, () -> new ReindexAction(null, oss, "foreign", true, true, false, SETTINGS, null));
        assertEquals(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR, ex.getErrorCode());
        // A name in the BPC form whose index does not exist gets its own error code, so the two
        // refusals can be told apart.
        ex = assertThrows(ReindexActionException.class, () -> new ReindexAction(null, oss, "missing_1700000000000", true, true, false, SETTINGS, null));
        assertEquals(CoreErrorCode.REINDEX_ACTION_INDEX_NOT_FOUND, ex.getErrorCode());
    }

    /**
     * Builds a fresh action for each call, with a null first argument and an empty list last; the
     * target name is read only after perform has run.
     */
    private static String reindex(String index, boolean deleteSourceIndexAfterwards) throws Exception {
        ReindexAction action = new ReindexAction(null, oss, index, true, true, deleteSourceIndexAfterwards, SETTINGS, List.of());
        action.perform();
        return action.getTargetIndexName();
    }
}
