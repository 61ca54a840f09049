/*
 * All tests share one embedded node and its OpenSearchServiceImpl, so most work under an alias of
 * their own. The two that rebuild the managed indices first delete whatever sits behind those
 * aliases. Most tests call createIndex, which returns the concrete index name behind an alias, and
 * then check the service's reading helpers against that name. The managed-index tests instead call
 * prepareManagedIndices with the system bundle the node provides. Both helpers at the end go
 * through getIndexNamesWithAlias, so they see only indices an alias points to.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.test.EmbeddedOpenSearch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * The rules of OpenSearchServiceImpl the jobs rest on, against an embedded OpenSearch node: a BPC
 * index lives behind one alias named like it, writes go through aliases only (a missing managed
 * index is created on the fly), index creation is guarded by a cluster-wide lock, the model version
 * sits in the mapping's _meta, and the start prepares the managed indices.
 */
class OpenSearchServiceImplTest {

    /**
     * The aliases prepareManagedIndices serves; the start test clears and compares exactly these
     * three.
     */
    private static final List<String> MANAGED_ALIASES = List.of("bpc-configuration", "bpc-notification", "bpc-auditlog");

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
    void aBpcIndexLivesBehindOneAliasNamedLikeIt() throws Exception {
        // Two shards rather than one, so that the successor later shows the settings were read
        // back and not defaulted.
        Map<String, Object> settings = Map.of("number_of_shards", 2);
        Map<String, Object> mappings = Map.of("properties", Map.of("orderId", Map.of("type", "keyword")));
        // Taken before creation, so the timestamp read from the index name must not be earlier.
        long before = System.currentTimeMillis();

        String index = oss.createIndex("orders", settings, mappings);

        assertEquals("orders", oss.aliasFromBpcIndexName(index));
        // The creation time is read from the concrete name together with its alias, so the name
        // carries a millisecond timestamp at least as late as before.
        assertTrue(oss.getCreationTimestampOfIndexName("orders", index) >= before);
        assertEquals(index, oss.getBpcIndexNameForAlias("orders"));
        // A second create for an alias that already has its index returns the existing name and
        // makes no new index.
        assertEquals(index, oss.createIndex("orders", settings, mappings), "the index behind the alias is reused");
        assertEquals(Set.of(index), oss.getIndexNamesWithAlias("orders"));
        // same prefix, other alias
        oss.createIndex("orders_archive", null, null);
        // orders_archive starts with orders, yet only the orders index is listed, so the lookup
        // matches the alias exactly and not by prefix.
        assertEquals(List.of(index), oss.getAllBpcIndexNamesWithAlias("orders"));

        // the settings read back from the index create its successor, then the alias moves over
        String successor = oss.createIndex(null, oss.newIndexNameForAlias("orders"), oss.getSettings(index), oss.getMapping(index));
        // Settings come back as strings, so two shards read as "2"; the successor, created with a
        // null alias, has no alias until moveAlias.
        assertEquals("2", oss.getSettings(successor).get("number_of_shards"));
        // moveAlias reports success and leaves the old index with no aliases at all, as the next
        // two checks show.
        assertTrue(oss.moveAlias(index, successor));
        assertEquals(Set.of(successor), oss.getIndexNamesWithAlias("orders"));
        assertEquals(Set.of(), oss.getAliasesForIndexName(index));
    }

    @Test
    void writesGoThroughAliasesOnlyAndCreateAMissingManagedIndex() throws Exception {
        // The managed indices are brought up first, so the notification and audit log indices
        // deleted next must be created again by the writes below.
        oss.prepareManagedIndices(openSearch.getSystemBundle());
        deleteIndicesBehind("bpc-notification");
        deleteIndicesBehind("bpc-auditlog");

        IndexRequest notification = new IndexRequest("bpc-notification").id("n1")
                .source(Map.of("recipientsType", "user", "recipients", List.of("bpcadmin"), "date", "2024-01-01T00:00:00Z"));
        // The write targets the alias, finds no index behind it and creates one with the managed
        // mapping, so the document is CREATED and the new index carries model version 2.
        assertEquals(RestStatus.CREATED, oss.index(notification, RequestOptions.DEFAULT).status());
        String notificationIndex = oss.getBpcIndexNameForAlias("bpc-notification");
        assertEquals("bpc-notification", oss.aliasFromBpcIndexName(notificationIndex));
        assertEquals(2, oss.getModelVersion(notificationIndex));

        // beside it a notification, whose id OpenSearch makes, is written once
        BulkRequest auditEntries = new BulkRequest()
                .add(new IndexRequest("bpc-auditlog").id("a1").source(Map.of("action", "UserLogin")))
                .add(new IndexRequest("bpc-notification").source(Map.of("recipientsType", "user", "date", "2024-01-02T00:00:00Z")))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // In a bulk request the audit log index is created on the fly as well, and the
        // notification without id goes into the index made above.
        BulkResponse bulkResponse = oss.bulk(auditEntries, RequestOptions.DEFAULT);
        assertFalse(bulkResponse.hasFailures(), bulkResponse.buildFailureMessage());
        assertEquals(2, oss.getModelVersion("bpc-auditlog"));
        assertTrue(oss.get(new GetRequest("bpc-auditlog", "a1"), RequestOptions.DEFAULT).isExists());
        // Two hits, the earlier n1 and the one from the bulk, because the bulk's IMMEDIATE refresh
        // made both visible.
        assertEquals(2, oss.search(new SearchRequest("bpc-notification"), RequestOptions.DEFAULT).getHits().getTotalHits().value);

        // nothing is created for an alias that is not managed, and a concrete index is no target
        assertThrows(OpenSearchIndexNotFoundException.class,
                () -> oss.index(new IndexRequest("not-managed").id("x").source(Map.of("a", 1)), RequestOptions.DEFAULT));
        // The refused write to the unmanaged alias leaves no index behind.
        assertFalse(oss.existsIndex("not-managed"));
        // A write to the concrete name behind the alias is refused too, so every write must name
        // the alias.
        assertThrows(OpenSearchIndexNotFoundException.class,
                () -> oss.index(new IndexRequest(notificationIndex).id("n2").source(Map.of("recipientsType", "user")), RequestOptions.DEFAULT));
        // Reading through the alias confirms that the refused document was never written.
        assertFalse(oss.get(new GetRequest("bpc-notification", "n2"), RequestOptions.DEFAULT).isExists());
    }

    @Test
    void theStartCreatesMissingManagedIndicesAndMigratesOlderOnes() throws Exception {
        // Empties every managed alias, so the start has to create or migrate all three.
        for (String alias : MANAGED_ALIASES) {
            deleteIndicesBehind(alias);
        }
        // a notification index without model version (= 1), holding one notification
        String oldNotificationIndex = oss.createIndex("bpc-notification", "bpc-notification_1", null, null);
        // Written through the raw client, since the service's own index call refuses a concrete
        // index name.
        oss.getClient().index(new IndexRequest(oldNotificationIndex).id("n1")
                .source(Map.of("recipientsType", "user", "recipients", "bpcadmin", "date", "2020-01-01T00:00:00Z"))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

        // The start finds version 1 behind the notification alias and moves its document into a
        // new index at version 2, closing the old one, while the other aliases get fresh indices.
        oss.prepareManagedIndices(openSearch.getSystemBundle());

        assertEquals(25, oss.getModelVersion("bpc-configuration"));
        assertEquals(2, oss.getModelVersion("bpc-auditlog"));
        assertEquals(2, oss.getModelVersion("bpc-notification"));
        String notificationIndex = oss.getBpcIndexNameForAlias("bpc-notification");
        assertNotEquals(oldNotificationIndex, notificationIndex);
        assertTrue(oss.get(new GetRequest("bpc-notification", "n1"), RequestOptions.DEFAULT).isExists());
        assertTrue(oss.isClosed(oldNotificationIndex));
        // The migrated index is hidden, so default wildcard listings skip it.
        assertTrue(oss.getIndexInfos().get(notificationIndex).isHidden());

        // a second start changes nothing
        Set<String> indices = indicesBehindManagedAliases();
        oss.prepareManagedIndices(openSearch.getSystemBundle());
        assertEquals(indices, indicesBehindManagedAliases());
    }

    @Test
    void theCreationLockLetsOneOfConcurrentCreationsCreateTheIndex() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> creations = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Four threads race to create an index for the same alias.
                creations.add(executor.submit(() -> oss.createIndex("parallel", null, null)));
            }
            Set<String> createdIndices = new HashSet<>();
            for (Future<String> creation : creations) {
                createdIndices.add(creation.get());
            }
            // All four calls return the same concrete name, and the alias points only to that
            // index.
            assertEquals(1, createdIndices.size());
            assertEquals(createdIndices, oss.getIndexNamesWithAlias("parallel"));
            // The lock lives in an index named after the alias with _creation_lock appended, and
            // it is gone once creation ends.
            assertFalse(oss.existsIndex("parallel_creation_lock"));
        } finally {
            executor.shutdownNow();
        }

        // while someone else holds the lock, the creation gives up after about 6 s
        assertTrue(oss.acquireLock("blocked"));
        try {
            // After waiting in vain, createIndex throws rather than creating the index without the
            // lock.
            assertThrows(OpenSearchRelatedException.class, () -> oss.createIndex("blocked", null, null));
            assertFalse(oss.existsIndex("blocked"));
        } finally {
            // Released in finally, so a failed assertion cannot leave the lock behind.
            oss.releaseLock("blocked");
        }
    }

    @Test
    void theModelVersionIsKeptInTheMappingMeta() throws Exception {
        // A new index without a mapping has no model version in its _meta.
        String index = oss.createIndex("versioned", null, null);
        assertEquals(1, oss.getModelVersion("versioned"), "no model version counts as 1");

        // A _meta value set before the version must survive setModelVersion, so the version write
        // merges into _meta instead of replacing it.
        oss.setMetaDataValue(index, "last_update_timestamp:::job1", "2024-01-01T00:00:00Z");
        assertTrue(oss.setModelVersion(index, 7));

        // The version set on the concrete index is read back through the alias.
        assertEquals(7, oss.getModelVersion("versioned"));
        assertEquals("2024-01-01T00:00:00Z", oss.getMetaDataValue("versioned", "last_update_timestamp:::job1"));
    }

    @Test
    void aReindexThatCopiesNotEveryDocumentFails() throws Exception {
        oss.createIndex("counts", null, null);
        oss.index(new IndexRequest("counts").id("c1").source(Map.of("n", "many")).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        // The source holds text in n while the target maps n as long, so c1 cannot be copied.
        String target = oss.createIndex(null, oss.newIndexNameForAlias("counts"), null, Map.of("properties", Map.of("n", Map.of("type", "long"))));

        // A document the target refuses counts as not copied, and reindex throws instead of
        // reporting success.
        assertThrows(OpenSearchRelatedException.class, () -> oss.reindex("counts", target, QueryBuilders.matchAllQuery()));
    }

    @Test
    void searchWalksAllPagesAndAMissingIndexIsNamed() throws Exception {
        oss.createIndex("hits", null, null);
        BulkRequest documents = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // 25 documents read with a page size of 10 take three pages.
        for (int i = 0; i < 25; i++) {
            documents.add(new IndexRequest("hits").id("d" + i).source(Map.of("n", i)));
        }
        assertFalse(oss.bulk(documents, RequestOptions.DEFAULT).hasFailures());

        List<String> ids = new ArrayList<>();
        // The callback form is called once per hit across all pages, not only for the first 10; 25
        // distinct ids show that no page was skipped or read twice.
        oss.search(new SearchRequest("hits").source(new SearchSourceBuilder().size(10)), hit -> ids.add(hit.getId()));
        assertEquals(25, ids.size());
        assertEquals(25, new HashSet<>(ids).size());

        // Three different call paths each turn a missing index into the same exception, naming the
        // index.
        List<Exception> notFound = List.of(
                assertThrows(OpenSearchIndexNotFoundException.class,
                        () -> oss.search(new SearchRequest("missing"), RequestOptions.DEFAULT)),
                assertThrows(OpenSearchIndexNotFoundException.class,
                        () -> oss.search(new SearchRequest("missing"), hit -> { })),
                assertThrows(OpenSearchIndexNotFoundException.class,
                        () -> oss.deleteByQuery(new DeleteByQueryRequest("missing").setQuery(QueryBuilders.matchAllQuery()), RequestOptions.DEFAULT)));
        for (Exception ex : notFound) {
            assertEquals("The OpenSearch index 'missing' was not found.", ex.getMessage());
        }
    }

    /**
     * Deletes the concrete indices, and the alias goes with them.
     */
    private static void deleteIndicesBehind(String alias) throws OpenSearchRelatedException {
        for (String index : oss.getIndexNamesWithAlias(alias)) {
            oss.deleteIndex(index);
        }
    }

    private static Set<String> indicesBehindManagedAliases() throws OpenSearchRelatedException {
        Set<String> indices = new HashSet<>();
        for (String alias : MANAGED_ALIASES) {
            indices.addAll(oss.getIndexNamesWithAlias(alias));
        }
        return indices;
    }
}
