/*
 * Runs the migration of the bpc-configuration index against an embedded OpenSearch node that all
 * tests share through static fields. The node starts once before all tests and closes after them,
 * and each test begins with no index behind the alias. A test writes setting documents into an
 * index of a chosen model version, then calls prepareManagedIndices as startup does, which
 * triggers or refuses the migration. Afterwards the documents are read back through the alias by
 * id, where the id is moduleId_instanceId_name. Reads and searches always go through the alias, so
 * they see whichever index it points to after migration.
 */
package de.solnotor.bpc.core.opensearch.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.test.EmbeddedOpenSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * The migration chain of the bpc-configuration index through BpcIndicesMigrator, against an
 * embedded OpenSearch node: setting documents of model version 6 end up at version 25 with the
 * change of every step visible; versions the code cannot migrate are refused.
 */
class BpcIndicesMigratorTest {

    /**
     * Alias used to create the configuration index, to read documents by id and to search for
     * replication instances.
     */
    private static final String ALIAS = "bpc-configuration";

    private static EmbeddedOpenSearch openSearch;
    private static OpenSearchService oss;

    @BeforeAll
    static void start() throws Exception {
        openSearch = new EmbeddedOpenSearch();
        oss = openSearch.getOpenSearchService();
        // registers the managed indices, as the start does; migrations then build managed indices
        oss.prepareManagedIndices(openSearch.getSystemBundle());
    }

    @AfterAll
    static void stop() throws Exception {
        openSearch.close();
    }

    @BeforeEach
    void removeConfigurationIndex() throws Exception {
        // Deleting every index behind the alias gives each test a fresh start. Without it the
        // refusal test could not expect exactly one index behind the alias.
        for (String index : oss.getIndexNamesWithAlias(ALIAS)) {
            oss.deleteIndex(index);
        }
    }

    @Test
    void migratesTheConfigurationIndexFromModelVersion6To25() throws Exception {
        // The target index carries metadata keyed by the replication job id "job1". After
        // migration, the key is expected to use the new replication instance id instead.
        oss.createIndex("orders-target", null, null);
        oss.setMetaDataValue("orders-target", "last_update_timestamp:::job1", "2024-01-01T00:00:00Z");
        // Each setting feeds at least one migration step checked below, and clientPath is one that
        // no step should change.
        String version6Index = createConfigurationIndex(6,
                setting("_core", "noinstance", "none", "replicatorThreadCount", "int", 4),
                setting("_core", "noinstance", "none", "replicationRdmsEs", "json", Map.of("replicationJobs", List.of(Map.of(
                        "replicationId", "job1", "rdmsDataSourceName", "My DB", "sourceTable", "ORDERS",
                        "targetIndex", "orders-target", "replicationEnabled", true)))),
                setting("monitor", "m1", "none", "row_style", "json", Map.of("color", "red")),
                setting("monitor", "m1", "none", "function_gridMultipleViewsConfig", "json",
                        Map.of("views", List.of(Map.of("id", "v1", "styles", Map.of("color", "blue"))))),
                setting("monitor", "m1", "none", "function_changeStateConfig", "json", Map.of("orders", Map.of("state", "done"))),
                setting("monitor", "m2", "none", "function_gridMultipleViewsConfig", "json",
                        Map.of("views", List.of(Map.of("id", "v2", "styles", Map.of("color", "green"))))),
                setting("monitor", "m2", "none", "row_style", "json", Map.of("color", "yellow")),
                setting("httpproxy", "noinstance", "none", "proxyHost", "text", "proxy.example"),
                setting("backendconnection", "ds1", "data_source", "dataSourceName", "text", "My DB"),
                setting("backendconnection", "ds1", "data_source", "url", "text", "jdbc:postgresql://localhost/bpc"),
                setting("backendconnection", "dt_local", "deployment_target", "url", "text", "http://localhost:8181"),
                setting("_core", "noinstance", "none", "esTemplates", "json", Map.of("bpc:logs", Map.of("order", 1))),
                setting("logservice", "l1", "none", "esLoggingEnabled", "boolean", true),
                setting("logservice", "l1", "none", "fields", "json", Map.of("f1", Map.of("skipES", true))),
                setting("analysis", "a1", "none", "dataSets_configs", "json", List.of(Map.of("sourceType", "Elasticsearch"))),
                setting("backendconnection", "idp1", "identity_provider", "identityProvider", "text", "oidc"),
                setting("backendconnection", "idp1", "identity_provider", "identityProvider_configuration", "json", Map.of(
                        "client_id", "bpc", "client_secret", "secret", "scope", "openid",
                        "post_logout_redirect_uri", "http://localhost/logout")),
                setting("backendconnection", "idp1", "identity_provider", "identityProvider.url", "text", "http://idp.example/discovery"),
                setting("_core", "noinstance", "none", "clientPath", "text", "/"));

        BpcIndicesMigrator migrator = new BpcIndicesMigrator(oss);
        // Before startup runs, the migrator reports that the version 6 alias needs migration.
        assertTrue(migrator.mustBeMigrated(Set.of(ALIAS)));
        // as at start
        oss.prepareManagedIndices(openSearch.getSystemBundle());

        // After migration the alias points to a new index at version 25. The version 6 index is
        // closed and no further migration is needed.
        String migratedIndex = oss.getBpcIndexNameForAlias(ALIAS);
        assertNotEquals(version6Index, migratedIndex);
        assertEquals(25, oss.getModelVersion(ALIAS));
        assertTrue(oss.isClosed(version6Index));
        assertFalse(migrator.mustBeMigrated(Set.of(ALIAS)));

        // 6→7: the thread count moves to the replication module, each replication job becomes an instance
        assertNull(value("_core_noinstance_replicatorThreadCount"));
        assertEquals(4, value("replication_noinstance_replicatorThreadCount"));
        assertNull(value("_core_noinstance_replicationRdmsEs"));
        // The migration generates the instance id, so it is found by searching for the replication
        // whose module_name is "job1".
        String replicationInstance = instanceIdOfReplication("job1");
        assertEquals("ORDERS", value("replication_" + replicationInstance + "_sourceTable"));
        assertEquals("2024-01-01T00:00:00Z", oss.getMetaDataValue("orders-target", "last_update_timestamp:::" + replicationInstance));
        // 7→8 and 8→9: row_style becomes a list that takes over the styles of the views
        assertEquals(List.of(Map.of("color", "red"), Map.of("color", "blue", "views", List.of("v1"))), value("monitor_m1_row_style"));
        assertEquals(Map.of("views", List.of(Map.of("id", "v1"))), value("monitor_m1_function_gridMultipleViewsConfig"));
        // For m2 the row_style document is written after the views config, so the result must not
        // depend on document order.
        assertEquals(List.of(Map.of("color", "yellow"), Map.of("color", "green", "views", List.of("v2"))), value("monitor_m2_row_style"),
                "also where the row_style comes after the views");
        // 9→10: httpproxy is now backendconnection, the change-state config a list
        assertNull(value("httpproxy_noinstance_proxyHost"));
        assertEquals("proxy.example", value("backendconnection_noinstance_proxyHost"));
        // The change-state config, a map keyed by index name, becomes a list whose entries carry
        // that name as dataIndex.
        assertEquals(List.of(Map.of("state", "done", "dataIndex", "orders")), value("monitor_m1_function_changeStateConfig"));
        // 10→11: the data source name becomes the instance id, and references follow
        assertNull(value("backendconnection_ds1_url"));
        // The data source name "My DB" becomes the instance id "my-db", and the dataSourceName
        // setting itself is gone.
        assertNull(value("backendconnection_my-db_dataSourceName"));
        assertEquals("jdbc:postgresql://localhost/bpc", value("backendconnection_my-db_url"));
        // References to the data source name follow the rename, here the replication's
        // rdmsDataSourceName.
        assertEquals("my-db", value("replication_" + replicationInstance + "_rdmsDataSourceName"));
        // 12→13: deployment targets are deployment systems, dt_local is ds_local
        assertNull(value("backendconnection_dt_local_url"));
        // Besides the rename from "dt_local" to "ds_local", the instance type changes to
        // deployment_system.
        assertEquals("deployment_system", document("backendconnection_ds_local_url").get("instanceType"));
        // 16→17: es* settings of _core are renamed
        assertNull(value("_core_noinstance_esTemplates"));
        assertEquals(Map.of("bpc:logs", Map.of("order", 1)), value("_core_noinstance_indexTemplates"));
        // 17→18: log service and analysis speak of OpenSearch
        assertNull(value("logservice_l1_esLoggingEnabled"));
        assertEquals(true, value("logservice_l1_openSearchLoggingEnabled"));
        // The renaming reaches nested values, so skipES inside the fields map becomes skipOS.
        assertEquals(Map.of("f1", Map.of("skipOS", true)), value("logservice_l1_fields"));
        assertEquals(List.of(Map.of("sourceType", "OpenSearch")), value("analysis_a1_dataSets_configs"));
        // 24→25: the identity provider configuration is split into single settings
        assertNull(value("backendconnection_idp1_identityProvider_configuration"));
        assertNull(value("backendconnection_idp1_identityProvider.url"));
        // The settings split out of the configuration map carry the provider type "oidc" in their
        // name, and client_id becomes clientId.
        assertEquals("bpc", value("backendconnection_idp1_identityProvider_oidc_clientId"));
        // A single URL becomes a list of pattern and uri pairs whose pattern ".*" matches
        // everything.
        assertEquals(List.of(Map.of("pattern", ".*", "uri", "http://idp.example/discovery")),
                value("backendconnection_idp1_identityProvider_oidc_metadataDiscoveryUri"));
        assertEquals(List.of(Map.of("pattern", ".*", "uri", "http://localhost/logout")),
                value("backendconnection_idp1_identityProvider_oidc_postLogoutRedirectUri"));
        // untouched by every step
        assertEquals("oidc", value("backendconnection_idp1_identityProvider"));
        assertEquals("/", value("_core_noinstance_clientPath"));
    }

    @Test
    void aReplicationSettingWithoutJobsIsDroppedAndTheRestMigrated() throws Exception {
        // replicationRdmsEs holds an empty map here, so there is no job to turn into an instance.
        createConfigurationIndex(6,
                setting("_core", "noinstance", "none", "replicationRdmsEs", "json", Map.of()),
                setting("_core", "noinstance", "none", "clientPath", "text", "/"));

        // as at start
        oss.prepareManagedIndices(openSearch.getSystemBundle());

        assertEquals(25, oss.getModelVersion(ALIAS));
        assertNull(value("_core_noinstance_replicationRdmsEs"));
        assertEquals("/", value("_core_noinstance_clientPath"));
    }

    @Test
    void modelVersionsTheCodeCannotMigrateAreRefused() throws Exception {
        // 26 lies past the target version 25, and 5 lies below 6, the lowest version the first
        // test migrates.
        for (int modelVersion : new int[] {26, 5}) {
            String index = createConfigurationIndex(modelVersion, setting("_core", "noinstance", "none", "clientPath", "text", "/"));

            // as at start
            OpenSearchRelatedException ex = assertThrows(OpenSearchRelatedException.class, () -> oss.prepareManagedIndices(openSearch.getSystemBundle()));

            assertEquals(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION, ((IndexMigrationException) ex.getCause()).getErrorCode());
            // A refusal leaves the index untouched, still alone behind the alias and at its
            // version. It is deleted here because the per-test cleanup does not run between loop
            // passes.
            assertEquals(Set.of(index), oss.getIndexNamesWithAlias(ALIAS));
            assertEquals(modelVersion, oss.getModelVersion(ALIAS));
            oss.deleteIndex(index);
        }
    }

    /**
     * The id is built from module, instance and name, so ("_core", "noinstance", ...,
     * "clientPath") gives "_core_noinstance_clientPath", the form value() reads. Map.of rejects
     * null, so value must not be null.
     */
    private static Map<String, Object> setting(String moduleId, String instanceId, String instanceType, String name, String type, Object value) {
        return Map.of("id", moduleId + "_" + instanceId + "_" + name, "moduleId", moduleId, "instanceId", instanceId,
                "instanceType", instanceType, "name", name, "type", type, "value", value);
    }

    /**
     * A configuration index behind the alias with the managed mapping, at the given model version.
     */
    @SafeVarargs
    private static String createConfigurationIndex(int modelVersion, Map<String, Object>... settings) throws Exception {
        // The mapping is taken from the managed index config for the alias, so the test documents
        // are indexed the way real configuration documents are.
        String index = oss.createIndex(ALIAS, oss.newIndexNameForAlias(ALIAS), null,
                oss.getManagedIndicesHandler().getManagedIndexConfig(ALIAS).getMappings());
        oss.setModelVersion(index, modelVersion);
        // The immediate refresh makes the documents visible to search as soon as the bulk call
        // returns, before the migration reads them.
        BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (Map<String, Object> setting : settings) {
            // Each document's id is the setting id, and the whole setting map becomes its source.
            bulkRequest.add(new IndexRequest(index).id((String) setting.get("id")).source(setting));
        }
        BulkResponse bulkResponse = oss.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
        // The failure message names the documents that were rejected.
        assertFalse(bulkResponse.hasFailures(), bulkResponse.buildFailureMessage());
        return index;
    }

    private static Map<String, Object> document(String id) throws Exception {
        GetResponse response = oss.get(new GetRequest(ALIAS, id), RequestOptions.DEFAULT);
        // A missing document gives null, which value() passes on so that assertNull can confirm a
        // setting was removed.
        return response.isExists() ? response.getSourceAsMap() : null;
    }

    private static Object value(String id) throws Exception {
        Map<String, Object> document = document(id);
        return (document == null) ? null : document.get("value");
    }

    /**
     * Collects the instance ids of every replication module_name setting whose value equals the
     * job id. Exactly one must match, so a duplicated or missing migration fails here.
     */
    private static String instanceIdOfReplication(String replicationId) throws Exception {
        List<String> instanceIds = new ArrayList<>();
        SearchRequest request = new SearchRequest(ALIAS).source(new SearchSourceBuilder().query(QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("moduleId", "replication"))
                .must(QueryBuilders.termQuery("name", "module_name"))));
        for (SearchHit hit : oss.search(request, RequestOptions.DEFAULT).getHits()) {
            if (replicationId.equals(hit.getSourceAsMap().get("value"))) {
                instanceIds.add((String) hit.getSourceAsMap().get("instanceId"));
            }
        }
        assertEquals(1, instanceIds.size());
        return instanceIds.get(0);
    }
}
