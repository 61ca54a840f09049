/*
 * Declares the server's single entry point to OpenSearch, shared by all modules as an OSGi
 * service. Callers get the shared client or build their own, create and inspect indices, and move
 * aliases between the timestamped indices behind them. They also read and write mapping _meta
 * values and prepare the managed indices from bundle definitions before use. Document operations
 * are wrapped here instead of being called on the client, so that writes go through aliases and a
 * missing managed index can be created on demand. Cluster failures reach callers mostly as
 * OpenSearchRelatedException.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.osgi.framework.Bundle;

/**
 * OSGi service giving access to OpenSearch: the client, index and alias management (a BPC index
 * is {@code <alias>_<epochMillis>} behind exactly one alias), the managed indices, mapping
 * {@code _meta} values such as the model version, and document operations that write through
 * aliases only.
 */
public interface OpenSearchService extends BpcService {

    /**
     * Adjusts the builder of a client created by {@link #createClient(CreateClientCustomizerCallback)}.
     */
    interface CreateClientCustomizerCallback {
        /**
         * Receives the builder before the client is built, so connection options can still be set
         * on it.
         */
        void customize(RestClientBuilder builder);
    }

    /**
     * Pairs with getDefaultIndexCreationSettings and uses the same shape of map as the settings
     * argument of the createIndex overloads.
     */
    void setDefaultIndexCreationSettings(Map<String, Object> defaultIndexCreationSettings);

    Map<String, Object> getDefaultIndexCreationSettings();

    /**
     * The List is raw, so the signature fixes no element type and callers must cast the entries of
     * getDefaultDynamicTemplates themselves.
     */
    void setDefaultDynamicTemplates(List defaultDynamicTemplates);

    List getDefaultDynamicTemplates();

    ManagedIndicesHandler getManagedIndicesHandler();

    /**
     * Both methods take an alias, not an index name, which matches the rule that each BPC index is
     * addressed through its single alias.
     */
    boolean hasIndexState(String indexAlias);

    BpcIndexState getIndexState(String indexAlias);

    /**
     * createClient builds a separate client shaped by the callback, whereas getClient takes no
     * callback, so callers cannot change its options.
     */
    RestHighLevelClient createClient(CreateClientCustomizerCallback clientCustomizer);

    RestHighLevelClient getClient();

    String getHost();

    int getPort();

    String getScheme();

    String getOpenSearchVersion();

    /**
     * Accepts an alias as well as an index name, so a managed index can be tested by its alias.
     */
    boolean existsIndex(String indexOrAliasName) throws OpenSearchRelatedException;

    /**
     * Reports its outcome as a boolean, unlike the alias overload below, which returns the name of
     * the index it found or created.
     */
    boolean createIndex(String indexName) throws OpenSearchRelatedException;

    boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException;

    /**
     * Returns the index behind the alias, or creates {@code <alias>_<epochMillis>} with the alias
     * under a cluster-wide creation lock.
     */
    String createIndex(String aliasName, Map<String, Object> settings, Map<String, Object> mappings) throws OpenSearchRelatedException;

    /**
     * The caller passes the concrete index name next to the alias instead of letting the service
     * derive it, for instance a name from newIndexNameForAlias.
     */
    String createIndex(String aliasName, String indexName, Map<String, Object> settings, Map<String, Object> mappings) throws OpenSearchRelatedException;

    Map<String, Object> getMapping(String indexName);

    /**
     * getMapping returns a plain map and declares nothing, whereas this method uses its declared
     * exceptions to tell a missing index apart from an index without a mapping.
     */
    MappingMetadata getMappingMetaData(String indexName) throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException;

    Map<String, Object> getSettings(String indexName);

    Map<String, String> getFieldsTypeMapping(String index);

    Set<String> getFieldNamesOfType(String index, String type);

    boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException;

    boolean hasDynamicTemplatesMapping(String indexName);

    boolean hasDynamicTemplatesMapping(Map<String, Object> mapping);

    /**
     * Signals only through its return value, while deleteIndexWithException declares the not-found
     * case for callers that must tell it apart.
     */
    boolean deleteIndex(String indexName) throws OpenSearchRelatedException;

    void deleteIndexWithException(String indexName) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    boolean closeIndex(String indexName) throws OpenSearchRelatedException;

    boolean openIndex(String indexName) throws OpenSearchRelatedException;

    /**
     * Under the naming scheme above, the alias orders gives orders_ followed by the current epoch
     * milliseconds. aliasFromBpcIndexName and getCreationTimestampOfIndexName take such a name
     * apart again; for example, orders_1000 gives orders and 1000.
     */
    String newIndexNameForAlias(String aliasName);

    String aliasFromBpcIndexName(String indexName);

    long getCreationTimestampOfIndexName(String aliasName, String indexName);

    boolean addAliasToIndex(String aliasName, String indexName) throws OpenSearchRelatedException;

    boolean moveAlias(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException;

    /**
     * The index comes first and the alias second, the reverse of the order in addAliasToIndex.
     */
    boolean removeAlias(String indexName, String aliasName) throws OpenSearchRelatedException;

    @NotNull
    Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException;

    @NotNull
    Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException;

    @NotNull
    Set<String> getIndexNamesWithAlias(String aliasName) throws OpenSearchRelatedException;

    /**
     * Resolves an alias to the one BPC index behind it, the opposite direction of
     * getAliasesForIndexName.
     */
    @NotNull
    String getBpcIndexNameForAlias(String indexAlias) throws OpenSearchRelatedException;

    @NotNull
    List<String> getAllIndexNamesWithPrefix(String indexNamePrefix) throws OpenSearchRelatedException;

    @NotNull
    List<String> getAllBpcIndexNamesWithAlias(String bpcAlias) throws OpenSearchRelatedException;

    void refreshIndices(String... indexNames) throws OpenSearchRelatedException;

    void flushIndices(String... indexNames) throws OpenSearchRelatedException;

    /**
     * Copies the documents that match filterQuery from the source index to the target index.
     * waitForTaskCompletionByPollingStatus lets a caller block on a task id and checks it every
     * pollTimeInMillis.
     */
    void reindex(String sourceIndexName, String targetIndexName, QueryBuilder filterQuery) throws OpenSearchRelatedException;

    void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollTimeInMillis) throws OpenSearchRelatedException;

    /**
     * Returns the mapping's _meta object as a map. The single-value getters and setters below each
     * address one key of it, and the model version methods address the model_version key.
     */
    Map<String, Object> getMetaDataValues(String indexName);

    boolean setMetaDataValues(String indexName, Map<String, Object> values) throws OpenSearchRelatedException;

    Object getMetaDataValue(String indexName, String propertyName);

    boolean setMetaDataValue(String indexName, String propertyName, Object propertyValue) throws OpenSearchRelatedException;

    boolean removeMetaDataValue(String indexName, String propertyName) throws OpenSearchRelatedException;

    /**
     * The {@code _meta.model_version} of the index (or of the index behind an alias); 1 when absent.
     */
    int getModelVersion(String indexName);

    /**
     * Pairs with getModelVersion, which reads an absent value as 1.
     */
    boolean setModelVersion(String indexName, int modelVersion) throws OpenSearchRelatedException;

    @NotNull
    Set<String> getTemplateNames() throws OpenSearchRelatedException;

    @NotNull
    Set<String> getTemplateNamesWithPrefix(String prefix) throws OpenSearchRelatedException;

    boolean deleteTemplate(String templateName) throws OpenSearchRelatedException;

    boolean createTemplate(String templateName, Map<String, Object> templateValue) throws OpenSearchRelatedException;

    /**
     * Settings.Builder lets callers pass typed settings instead of a map.
     */
    boolean updateIndexSettings(String indexName, Settings.Builder settingsBuilder) throws OpenSearchRelatedException;

    boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws OpenSearchRelatedException;

    /**
     * Waits until the cluster answers (no indices given) or the given indices are at least yellow.
     */
    boolean waitForOpenSearch(int waitMaxSeconds, String... indices) throws InterruptedException;

    /**
     * Reads the managed-index definitions of the bundle, creates the missing managed indices and
     * migrates existing ones to the current model version.
     */
    void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException;

    void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException;

    /**
     * A true result should be matched by releaseLock with the same alias.
     */
    boolean acquireLock(String alias) throws OpenSearchRelatedException;

    void releaseLock(String alias) throws OpenSearchRelatedException;

    /**
     * Frees a scroll context, given either the response that opened it or its id.
     */
    boolean releaseScrollId(SearchResponse searchResponse);

    boolean releaseScrollId(String scrollId);

    Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException;

    boolean isOpen(String indexName) throws OpenSearchRelatedException;

    boolean isClosed(String indexName) throws OpenSearchRelatedException;

    List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException;

    Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException;

    List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException;

    /**
     * One ingest pipeline per alias, addressed by the name this method returns; prepare creates
     * the pipeline, and the exists and delete methods check for it and remove it.
     */
    String getAttachmentsPipelineName(String indexAlias);

    void prepareAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException;

    boolean existsAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException;

    boolean deleteAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException;

    /**
     * java.sql.Date and Timestamp both extend java.util.Date. Java picks the overload by the
     * static type, so a value typed as java.util.Date reaches this overload even when it is a
     * Timestamp.
     */
    String formatForOpenSearch(Date dateValue);

    String formatForOpenSearch(java.sql.Date dateValue);

    String formatForOpenSearch(Timestamp timestampValue);

    String formatForOpenSearch(Instant instantValue);

    boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException;

    BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException;

    BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException;

    void refreshOpenSearchIndexTemplates(Setting indexTemplatesSetting) throws OpenSearchRelatedException;

    /**
     * Writes through an alias only; a missing managed index is created and the write retried once.
     */
    IndexResponse index(IndexRequest indexRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Writes through aliases only; missing managed indices are created and the request resent once.
     */
    BulkResponse bulk(BulkRequest bulkRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * delete, deleteByQuery, get and search declare the not-found case as
     * OpenSearchIndexNotFoundException, and mget alone does not.
     */
    DeleteResponse delete(DeleteRequest deleteRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    BulkByScrollResponse deleteByQuery(DeleteByQueryRequest deleteByQueryRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    GetResponse get(GetRequest getRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    MultiGetResponse mget(MultiGetRequest multiGetReq, RequestOptions options) throws OpenSearchRelatedException;

    /**
     * Returns a single response, whereas the consumer overload below walks the whole result.
     */
    SearchResponse search(SearchRequest searchRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Hands every hit of the whole result (scrolled) to the consumer.
     */
    void search(SearchRequest searchRequest, Consumer<SearchHit> searchHitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

}
