/*
 * Wraps an OpenSearch RestHighLevelClient as the OSGi-side OpenSearchService. A static factory
 * reads host, basic-auth and private-key system properties, and the constructor builds the client
 * and registers handlers for three _core setting updates. Every operation goes through
 * getClient(), which rebuilds the client when its I/O reactor has stopped, and turns client
 * failures into OpenSearchRelatedException or OpenSearchIndexNotFoundException. Indices follow the
 * <alias>_<epoch millis> naming that aliasFromBpcIndexName and the timestamp helpers parse back.
 * Alias-based creation is serialised across nodes through a <alias>_creation_lock index, and
 * writes via index() and bulk() require an alias target and create missing managed indices before
 * one retry.
 */
package de.solnotor.bpc.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.Destroyer;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BpcIndexInfoImpl;
import de.solnotor.bpc.core.opensearch.BpcIndexStateImpl;
import de.solnotor.bpc.core.opensearch.ManagedIndicesHandlerImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.flush.FlushRequest;
import org.opensearch.action.admin.indices.flush.FlushResponse;
import org.opensearch.action.admin.indices.open.OpenIndexRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.admin.indices.refresh.RefreshResponse;
import org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.opensearch.action.bulk.BulkItemResponse;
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
import org.opensearch.action.ingest.DeletePipelineRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.GetPipelineResponse;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.ClearScrollResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.master.AcknowledgedResponse;
import org.opensearch.client.GetAliasesResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.core.CountRequest;
import org.opensearch.client.core.CountResponse;
import org.opensearch.client.core.MainResponse;
import org.opensearch.client.indices.CloseIndexRequest;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.CreateIndexResponse;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetIndexResponse;
import org.opensearch.client.indices.GetIndexTemplatesRequest;
import org.opensearch.client.indices.GetIndexTemplatesResponse;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.GetMappingsResponse;
import org.opensearch.client.indices.IndexTemplateMetadata;
import org.opensearch.client.indices.PutIndexTemplateRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.client.tasks.GetTaskRequest;
import org.opensearch.client.tasks.GetTaskResponse;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.client.tasks.TaskSubmissionResponse;
import org.opensearch.client.transport.NoNodeAvailableException;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.cluster.metadata.AliasMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentOpenSearchExtension;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.discovery.MasterNotDiscoveredException;
import org.opensearch.index.mapper.MapperParsingException;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.index.reindex.ReindexRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Instances come from the static create() factory or the public constructor; both leave the
 * service Active with a live client. A caller ends its life with shutdownService(), after which
 * getClient() returns null.
 */
public class OpenSearchServiceImpl


implements OpenSearchService
{





    private static final Logger LOGGER = LogManager.getLogger(OpenSearchServiceImpl.class);

    private BundleContext bundleContext;
    /**
     * Holds the three setting-update registrations made in the constructor; shutdownService()
     * unregisters all of them through this one object.
     */
    private EventRegistration eventRegistration;

    /**
     * Lifecycle phases, entered in declaration order by the constructor and shutdownService().
     * Only Active lets getClient() rebuild a client whose I/O reactor has stopped, so no client is
     * recreated during or after shutdown.
     */
    public enum OpenSearchServiceStatus {
        Starting,
        Active,
        ShuttingDown,
        ShutDown
    }
    /**
     * Read by getClient() inside CLIENT_LOCK but written by the constructor and shutdownService()
     * outside it.
     */
    private OpenSearchServiceStatus status;

    /**
     * The client shared by every call; getClient() may replace it under CLIENT_LOCK, and
     * shutdownService() sets it to null, after which getClient() hands out null.
     */
    private RestHighLevelClient _client;
    /**
     * Incremented by every call of the private createClient(), including the first one from the
     * constructor, so after one rebuild it reads 2; getClient() only reports it in its warning.
     */
    private long _clientRecreationsCnt = 0;
    /**
     * Version number reported by the cluster's info call when the client was built; stays at its
     * earlier value (null at first) when that call fails, and is cleared on shutdown.
     */
    private String _version;

    /**
     * Fixed at construction; every client built by either createClient() overload connects to
     * these hosts, so later host changes need a new service instance.
     */
    private List<OpenSearchHost> initialOpenSearchHosts;

    private OpenSearchBasicAuthData basicAuthData;
    /**
     * Both may be null; they are handed unchanged to OpenSearchHttpClientConfigCallback each time
     * a client is built.
     */
    private OpenSearchPrivateKeyData privateKeyData;


    /**
     * Created in the constructor once the client exists; index(), bulk(), getIndexInfos() and
     * prepareManagedIndices() delegate to it.
     */
    private ManagedIndicesHandler managedIndicesHandler;
    /**
     * One BpcIndexState per alias, created on demand by getIndexState() and destroyed by
     * shutdownService(); all accesses also hold INDEX_STATES_LOCK so the get-then-put in
     * getIndexState() cannot race.
     */
    private Map<String, BpcIndexState> indexStates;
    /**
     * Both start as null and are replaced wholesale by the setters or by the _core setting
     * handlers; no merge with earlier values takes place.
     */
    private Map<String, Object> defaultIndexCreationSettings;
    private List defaultDynamicTemplates;

    /**
     * Static, so these locks are shared by every instance in the same class loader, not just by
     * one service object.
     */
    private static final Object INDEX_STATES_LOCK = new Object();
    private static final Object CLIENT_LOCK = new Object();





    /**
     * Leaves every field at its Java default, including a null status and client.
     */
    private OpenSearchServiceImpl() {
    }

    /**
     * Reads connection settings through CoreBundleConfiguration and picks the host source: a
     * non-empty hosts list wins, otherwise a single host is built from scheme, host and port
     * properties.
     */
    public static OpenSearchService create(BundleContext bundleContext, CoreBundleConfiguration conf) {

        OpenSearchBasicAuthData basicAuthData = null;
        // Basic authentication is configured only when both username and password are present;
        // giving just one of them yields no credentials at all.
        String openSearchUsername = conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.username", null);
        String openSearchPassword = conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.password", null);
        if (openSearchUsername != null && openSearchPassword != null) {
            basicAuthData = new OpenSearchBasicAuthData(openSearchUsername, openSearchPassword);
        }

        OpenSearchPrivateKeyData privateKeyData = null;
        String openSearchPrivateKeyAlias = conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.privatekey.alias", null);
        // Private-key data needs only the alias; its password may stay null and is passed on as
        // such.
        if (openSearchPrivateKeyAlias != null) {
            String openSearchPrivateKeyPassword = conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.privatekey.password", null);
            privateKeyData = new OpenSearchPrivateKeyData(openSearchPrivateKeyAlias, openSearchPrivateKeyPassword);
        }

        String hostsString = conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.hosts", null);
        // A null or empty hosts value falls through to the single-host branch. A non-empty value
        // is split on commas, and each part is parsed by OpenSearchHostImpl.create.
        if (!StringUtil.isNullOrEmpty(hostsString)) {
            List<OpenSearchHost> openSearchHosts = OpenSearchHosts.create(hostsString);
            return new OpenSearchServiceImpl(bundleContext, openSearchHosts, basicAuthData, privateKeyData);
        } else {
            // Missing properties fall back to http, localhost and 9200, so an unconfigured system
            // targets a local node on the standard port.
            OpenSearchHostImpl openSearchHost = new OpenSearchHostImpl(
                    conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.scheme", "http"),
                    conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.host", "localhost"),
                    conf.getSystemPropertyValueAsInt("de.solnotor.bpc.core.opensearch.port", 9200));

            return new OpenSearchServiceImpl(bundleContext, List.of(openSearchHost), basicAuthData, privateKeyData);
        }
    }

    /**
     * Builds the client immediately and performs the cluster info call, so a constructor call
     * needs reachable hosts to obtain _version, though an unreachable cluster does not make it
     * fail.
     */
    public OpenSearchServiceImpl(BundleContext bundleContext, List<OpenSearchHost> openSearchHosts,
                                 OpenSearchBasicAuthData basicAuthData, OpenSearchPrivateKeyData privateKeyData) {
        LOGGER.info("OpenSearchServiceImpl bundleContext={}, openSearchHosts={}, basicAuthData={}, privateKeyData={}", bundleContext, openSearchHosts, basicAuthData, privateKeyData);

        this.bundleContext = bundleContext;
        this.status = OpenSearchServiceStatus.Starting;

        try {
            // Copied into a new list so later changes to the caller's list do not alter the hosts
            // that clients are built from.
            this.initialOpenSearchHosts = new ArrayList<>(openSearchHosts);
            this.basicAuthData = basicAuthData;
            this.privateKeyData = privateKeyData;
            this.indexStates = new ConcurrentHashMap<>();
            this.defaultIndexCreationSettings = null;
            this.defaultDynamicTemplates = null;

            // The private createClient() also fills _version and bumps _clientRecreationsCnt to 1
            // here.
            _client = createClient();
            LOGGER.info("Hi OpenSearch {}", _client.toString());

            // The handler is constructed only after _client is set, so it receives a service whose
            // getClient() already returns a client.
            this.managedIndicesHandler = new ManagedIndicesHandlerImpl(bundleContext, this);

            this.eventRegistration = new EventRegistration(bundleContext);
            // The three handlers react to the _core settings indexCreationSettings,
            // indexDynamicTemplates and indexTemplates; the first two replace the stored defaults,
            // the third rewrites the bpc: index templates.
            this.eventRegistration.forModuleUpdatedEvents(
                    "_core",
                    "indexCreationSettings",
                    new DefaultIndexCreationSettingsSettingUpdatedEventHandler());
            this.eventRegistration.forModuleUpdatedEvents(
                    "_core",
                    "indexDynamicTemplates",
                    new DefaultDynamicTemplatesSettingUpdatedEventHandler());
            this.eventRegistration.forModuleUpdatedEvents(
                        "_core",
                        "indexTemplates",
                        new IndexTemplatesSettingUpdatedEventHandler());
        } finally {
            // Set in finally, so the status becomes Active even when a step above throws, before
            // the exception leaves the constructor.
            this.status = OpenSearchServiceStatus.Active;
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        this.status = OpenSearchServiceStatus.ShuttingDown;
        try {
            BpcServicesTracker.stopAll(this);
            this.eventRegistration.unregisterAllEventHandler();
            Destroyer.destroy(this.managedIndicesHandler);
            // Holding the lock keeps getIndexState() from inserting a new state while the existing
            // ones are destroyed and the map is cleared.
            synchronized (INDEX_STATES_LOCK) {
                for (BpcIndexState indexState : this.indexStates.values()) {
                    indexState.destroy();
                }
                this.indexStates.clear();
            }
            // The finally block nulls _client and _version even when close() throws, so the
            // service never hands out a half-closed client afterwards.
            if (_client != null) {
                try {
                    _client.close();
                }
                catch (IOException ex) {
                    LOGGER.warn("Failed to close the OpenSearch client", ex);
                }
                finally {
                    _client = null;
                    _version = null;
                }
            }
        } finally {
            this.status = OpenSearchServiceStatus.ShutDown;
        }
    }

    @Override
    public void setDefaultIndexCreationSettings(Map<String, Object> defaultIndexCreationSettings) {
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
    }

    @Override
    public Map<String, Object> getDefaultIndexCreationSettings() {
        return this.defaultIndexCreationSettings;
    }

    /**
     * Converts the updated setting value to a map and replaces the defaults in one assignment; the
     * old map is discarded, not merged.
     */
    private class DefaultIndexCreationSettingsSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting indexCreationSettingsSetting) {
            LOGGER.info("{}.processSetting indexCreationSettingsSetting=...", this.getClass().getSimpleName());
            OpenSearchServiceImpl.this.setDefaultIndexCreationSettings(indexCreationSettingsSetting.getSettingValue().asMap(null));
        }
    }

    @Override
    public void setDefaultDynamicTemplates(List defaultDynamicTemplates) {
        this.defaultDynamicTemplates = defaultDynamicTemplates;
    }

    @Override
    public List getDefaultDynamicTemplates() {
        return this.defaultDynamicTemplates;
    }

    /**
     * Same pattern as the settings handler, but the setting value is read as a list of dynamic
     * templates.
     */
    private class DefaultDynamicTemplatesSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting dynamicTemplatesSetting) {
            LOGGER.info("{}.processSetting dynamicTemplatesSetting=...", this.getClass().getSimpleName());
            OpenSearchServiceImpl.this.setDefaultDynamicTemplates(dynamicTemplatesSetting.getSettingValue().asList(null));
        }
    }

    @Override
    public ManagedIndicesHandler getManagedIndicesHandler() {
        return managedIndicesHandler;
    }

    @Override
    public boolean hasIndexState(String indexAlias) {
        LOGGER.info("hasIndexState indexAlias={}", indexAlias);
        synchronized (INDEX_STATES_LOCK) {
            return (this.indexStates.get(indexAlias) != null);
        }
    }

    @Override
    public BpcIndexState getIndexState(String indexAlias) {
        LOGGER.debug("getIndexState indexAlias={}", indexAlias);
        synchronized (INDEX_STATES_LOCK) {
            BpcIndexState indexState = this.indexStates.get(indexAlias);
            if (indexState == null) {
                indexState = new BpcIndexStateImpl(this, indexAlias);
                this.indexStates.put(indexAlias, indexState);
            }
            return indexState;
        }
    }

    /**
     * Builds the service-owned client and tries the info call to learn the cluster version. Any
     * failure of that call is swallowed, so a client is returned even when the cluster is down,
     * and _version keeps its previous value.
     */
    private RestHighLevelClient createClient() {
        LOGGER.info("createClient");
        try {
            RestHighLevelClient restHighLevelClient = createClient(null);
            try {
                MainResponse infoResponse = restHighLevelClient.info(RequestOptions.DEFAULT);
                _version = infoResponse.getVersion().getNumber();
            }
            catch (Exception e) {
                // nothing to do here ...
            }
            return restHighLevelClient;
        }
        finally {
            // In finally, so the counter also grows when building the client throws.
            _clientRecreationsCnt++;
        }
    }

    @Override
    public RestHighLevelClient createClient(CreateClientCustomizerCallback clientCustomizer) {
        LOGGER.info("createClient clientCustomizer={}", clientCustomizer);
        HttpHost[] httpHosts = OpenSearchHosts.asHttpHosts(initialOpenSearchHosts);
        RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);
        OpenSearchHttpClientConfigCallback openSearchHttpClientConfigCallback = new OpenSearchHttpClientConfigCallback(
                this.bundleContext,
                this.basicAuthData,
                OpenSearchHosts.usesHttps(httpHosts),
                this.privateKeyData);
        restClientBuilder.setHttpClientConfigCallback(openSearchHttpClientConfigCallback);
        // The customizer runs after the config callback is installed, so it can override that
        // callback or add further builder options.
        if (clientCustomizer != null) {
            clientCustomizer.customize(restClientBuilder);
        }
        return new RestHighLevelClient(restClientBuilder);
    }

    /**
     * Inspects the Apache async client behind the low-level RestClient by reading its private
     * fields client, connmgr and ioReactor through reflection, then asks that reactor for its
     * status.
     */
    private boolean isIOReactorStopped(RestHighLevelClient client) {
        LOGGER.debug("isIOReactorStopped client={}", client);

        try {
            RestClient lowLevelClient = client.getLowLevelClient();

            Field clientField = RestClient.class.getDeclaredField("client");
            clientField.setAccessible(true);
            Object clientFieldValue = clientField.get(lowLevelClient);

            Field connmgrField = clientFieldValue.getClass().getDeclaredField("connmgr");
            connmgrField.setAccessible(true);
            Object connmgrFieldValue = connmgrField.get(clientFieldValue);

            Field ioreactorField = connmgrFieldValue.getClass().getDeclaredField("ioReactor");
            ioreactorField.setAccessible(true);
            Object ioreactorFieldValue = ioreactorField.get(connmgrFieldValue);

            // Any other reactor type, or a null field value, is treated as not stopped.
            if (!(ioreactorFieldValue instanceof DefaultConnectingIOReactor)) {
                return false;
            }

            DefaultConnectingIOReactor ioreactor = (DefaultConnectingIOReactor) ioreactorFieldValue;
            IOReactorStatus ioReactorStatus = ioreactor.getStatus();
            // Only these two statuses count as stopped; a reactor that is ACTIVE or INACTIVE keeps
            // the current client.
            if (ioReactorStatus == IOReactorStatus.SHUTTING_DOWN || ioReactorStatus == IOReactorStatus.SHUT_DOWN) {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to check if the I/O reactor of the OpenSearch RestHighLevelClient is in status 'STOPPED'.", ex);
        }

        return false;
    }

    @Override
    public RestHighLevelClient getClient() {
        LOGGER.debug("getClient");
        synchronized (CLIENT_LOCK) {
            // Rebuilding happens only while Active and with an existing client; during startup or
            // shutdown the current value, possibly null, is returned unchanged.
            if (this.status == OpenSearchServiceStatus.Active && _client != null && isIOReactorStopped(_client)) {
                LOGGER.warn("Not good ... the I/O reactor status of the OpenSearch client is in status 'STOPPED' and must be re-created. This has already been done: {} times", _clientRecreationsCnt);
                // The replaced client reference is dropped here; the new client repeats the info
                // call and updates _version when it succeeds.
                _client = createClient();
            }
            return _client;
        }
    }

    @Override
    public String getHost() {
        return "localhost";
    }

    @Override
    public int getPort() {
        return 9200;
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getOpenSearchVersion() {
        return _version;
    }

    @Override
    public boolean existsIndex(String indexOrAliasName) throws OpenSearchRelatedException {
        LOGGER.info("existsIndex indexOrAliasName={}", indexOrAliasName);
        try {
            RestHighLevelClient client = getClient();
            boolean existsAlias = client.indices().existsAlias(new GetAliasesRequest(indexOrAliasName), RequestOptions.DEFAULT);
            if (existsAlias) {
                return true;
            }

            boolean existsIndex = client.indices().exists(new GetIndexRequest(indexOrAliasName), RequestOptions.DEFAULT);
            if (existsIndex) {
                return true;
            }

            return false;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean createIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("createIndex name={}", indexName);
        try {
            CreateIndexResponse createIndexResponse = getClient().indices().create(new CreateIndexRequest(indexName), RequestOptions.DEFAULT);
            if (createIndexResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Creation of index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException {
        LOGGER.info("createIndex indexName={}, settings={}", indexName, settings);
        try {
            CreateIndexResponse createIndexResponse = getClient().indices().create(new CreateIndexRequest(indexName).settings(settings), RequestOptions.DEFAULT);
            if (createIndexResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Creation of index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public String createIndex(String aliasName, Map<String, Object> settings, Map<String, Object> mappings) throws OpenSearchRelatedException {
        LOGGER.debug("createIndex aliasName={}, settings={}, mappings={}", aliasName, settings, mappings);
        if (StringUtil.isNullOrEmpty(aliasName)) {
            throw new NullPointerException("An aliasName must be given.");
        }
        // Throws when the alias already points at more than one index, so creation never adds a
        // further index to an ambiguous alias.
        String indexName = getIndexNameOfAlias(aliasName);
        if (indexName == null) {
            // Make sure that only one thread at a time can trigger an index creation:
            boolean lockAcquired = acquireLock(aliasName);
            if (lockAcquired) {
                // Do it again here now to ensure no other thread has created the index:
                try {
                    indexName = getIndexNameOfAlias(aliasName);
                    if (indexName == null) {
                        // Passing null as the index name makes the four-argument overload generate
                        // <alias>_<millis>, for example files_1644470389435 for alias files.
                        indexName = createIndex(aliasName, null, settings, mappings);
                    }
                }
                finally {
                    // Released in finally so a failed creation does not leave the lock index
                    // behind and block the next creator for the whole acquire timeout.
                    releaseLock(aliasName);
                }
            } else {
                // Reached when acquireLock() gave up after its timeout of about six seconds,
                // typically because another node holds the lock.
                throw new OpenSearchRelatedException(
                        BpcErrorCode.OPENSEARCH_EXCEPTION,
                        "Index creation not possible. Failed to acquire a lock for the OpenSearch alias: '{alias}'.",
                        MapUtil.mapOf("alias", aliasName));
            }
        }
        return indexName;
    }

    /**
     * Maps the alias to its single index: no index gives null, one index gives its name, and two
     * or more throw instead of picking one.
     */
    private String getIndexNameOfAlias(String aliasName) throws OpenSearchRelatedException {
        Set<String> indexNamesWithAlias = getIndexNamesWithAlias(aliasName);
        if (!indexNamesWithAlias.isEmpty()) {
            if (indexNamesWithAlias.size() == 1) {
                return indexNamesWithAlias.iterator().next();
            } else {
                throw new OpenSearchRelatedException(
                        BpcErrorCode.OPENSEARCH_EXCEPTION,
                        "Index creation not necessary and not possible. Please be sure that the alias '{alias}' is assigned to one index only.",
                        MapUtil.mapOf("alias", aliasName));
            }
        }
        return null;
    }

    @Override
    public String createIndex(String aliasName, String indexName, Map<String, Object> settings, Map<String, Object> mappings) throws OpenSearchRelatedException {
        LOGGER.info("createIndex aliasName={}, indexName={}, settings={}, mappings={}", aliasName, indexName, settings, mappings);

        if (StringUtil.isNullOrEmpty(aliasName) && StringUtil.isNullOrEmpty(indexName)) {
            throw new NullPointerException("An aliasName and/or indexName must be given.");
        }

        if (StringUtil.isNullOrEmpty(indexName)) {
            // For alias orders this yields a name like orders_1700000000000, which
            // aliasFromBpcIndexName() maps back to orders.
            indexName = newIndexNameForAlias(aliasName);
        }
        LOGGER.debug("created index name: {}", indexName);


        CreateIndexRequest cir = new CreateIndexRequest(indexName);

        if (!StringUtil.isNullOrEmpty(aliasName)) {
            LOGGER.debug("add alias: {}", aliasName);
            // Attaching the alias inside the create request makes the index and its alias appear
            // together, so no lookup can see the new index without the alias.
            cir.alias( new Alias(aliasName));
        }
        if (settings != null) {
            LOGGER.debug("add settings");
            // Settings pass through OpenSearchSettingsCleaner first; the mappings map is sent as
            // given.
            Map<String, Object> cleanedSettings = OpenSearchSettingsCleaner.clearSettingsMapFromKnownPrivateSettings(settings);
            cir.settings(cleanedSettings);
        }

        if (mappings != null) {
            LOGGER.debug("add mapping {}", mappings);
            cir.mapping(mappings);
        }

        LOGGER.debug("create Index: {}", cir.toString() );

        try {
            // The acknowledgement flag is not checked here; the generated or given name is
            // returned as soon as the request returns without an exception.
            getClient().indices().create(cir, RequestOptions.DEFAULT);
            return indexName;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Object> getMapping(String indexName) {
        LOGGER.debug("getMapping indexName={}", indexName);
        try {
            return getMappingMetaData(indexName).sourceAsMap();
        } catch (Exception ex) {
            LOGGER.error("Failed to get the mapping of the index '{}'.", indexName, ex);
            return null;
        }
    }

    @Override
    public MappingMetadata getMappingMetaData(String indexName) throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        try {
            GetMappingsResponse response = getClient().indices().getMapping(new GetMappingsRequest().indices(indexName), RequestOptions.DEFAULT);
            Map<String, MappingMetadata> mappings = response.mappings();
            if (mappings == null || mappings.isEmpty()) {
                throw new OpenSearchIndexMappingNotFoundException(indexName);
            } else {
                // When the name is an alias or pattern that matches several indices, only the
                // first mapping in the map's iteration order is returned.
                return mappings.values().iterator().next();
            }
        } catch (OpenSearchStatusException ex) {
            // Only a 404 whose message names index_not_found_exception becomes
            // OpenSearchIndexNotFoundException; other 404s are wrapped as
            // OpenSearchRelatedException.
            if (RestStatus.NOT_FOUND == ex.status() && ex.getMessage().contains("index_not_found_exception")) {
                throw new OpenSearchIndexNotFoundException(indexName);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Object> getSettings(String indexName) {
        LOGGER.debug("getSettings indexName={}", indexName);
        try {
            GetSettingsResponse response = getClient().indices().getSettings(new GetSettingsRequest().indices(indexName), RequestOptions.DEFAULT);
            if (response == null) {
                return null;
            } else {
                Map<String, Settings> indexToSettings = response.getIndexToSettings();
                // The lookup uses the given name literally, so passing an alias finds no entry
                // keyed by the alias; the resulting null settings then fail inside the inner try
                // and yield null.
                Settings settings = indexToSettings.get(indexName);

                try {
                    // getAsStructuredMap is not public, hence the reflective call; it turns dotted
                    // keys into nested maps, so index.number_of_shards ends up as number_of_shards
                    // inside the map returned from the index entry.
                    Method getAsStructuredMapMethod = settings.getClass().getDeclaredMethod("getAsStructuredMap");
                    getAsStructuredMapMethod.setAccessible(true);
                    Map<String, Object> structuredMap = (Map) getAsStructuredMapMethod.invoke(settings);
                    return (Map) structuredMap.get("index");
                } catch (Exception e) {
                    return null;
                }
            }
        } catch (OpenSearchException ex) {
            // A missing index is logged and answered with null, like every other failure here; no
            // exception leaves this method.
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOGGER.error("Failed to get the settings of the not existing index '{}'.", indexName);
                return null;
            }
            LOGGER.error("Unhandled exception in OpenSearchServiceImpl.getSettings(). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
            return null;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the settings of the index '{}'.", indexName, ex);
            return null;
        }
    }

    @Override
    public Map<String, String> getFieldsTypeMapping(String index) {
        LOGGER.info("getFieldsTypeMapping index={}", index);
        Map<String,String> result = new HashMap<>();
        Map<String, Object> map = getMapping(index);
        if (map != null) {
            // The raw cast relies on the parsed mapping using LinkedHashMap for properties and for
            // each field definition.
            LinkedHashMap<String, LinkedHashMap<String,String>> properties = (LinkedHashMap)map.get("properties");
            if (properties != null) {
                for (String key : properties.keySet()) {
                    LinkedHashMap<String,String> value = properties.get(key);
                    String columnType = value.get("type");
                    if (columnType != null) {
                        LOGGER.info("OpenSearch fieldname:{}, type:{}", key, columnType);
                        result.put(key, columnType);
                    }
                }
            }

        }
        return result;
    }

    @Override
    public Set<String> getFieldNamesOfType(String index, String type) {
        LOGGER.info("getFieldNamesOfType index={}, type={}", index, type);
        Set<String> result = new HashSet<>();
        Map<String, String> fieldsTypeMapping = getFieldsTypeMapping(index);
        for (String fieldName : fieldsTypeMapping.keySet()) {
            String fieldType = fieldsTypeMapping.get(fieldName);
            if (fieldType.equalsIgnoreCase(type)) {
                result.add(fieldName);
            }
        }
        return result;
    }

    @Override
    public boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException {
        LOGGER.debug("copyIndexMapping sourceIndexName={}, targetIndexName={}", sourceIndexName, targetIndexName);
        try {
            RestHighLevelClient client = getClient();
            GetMappingsResponse mappingsResponse = client.indices().getMapping(new GetMappingsRequest().indices(sourceIndexName), RequestOptions.DEFAULT);
            Map<String,MappingMetadata> mappingsByIndex = mappingsResponse.mappings();
            for (MappingMetadata mappingMetaData : mappingsByIndex.values()) {
                PutMappingRequest pmr = new PutMappingRequest(targetIndexName);
                pmr.source(mappingMetaData.sourceAsMap());
                AcknowledgedResponse putMappingResponse = client.indices().putMapping(pmr, RequestOptions.DEFAULT);
                if (!putMappingResponse.isAcknowledged()) {
                    LOGGER.warn("Setting the source mapping to the target index '{}' has not been acknowledged.", targetIndexName);
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean hasDynamicTemplatesMapping(String indexName) {
        LOGGER.info("hasDynamicTemplatesMapping indexName={}", indexName);
        return hasDynamicTemplatesMapping(getMapping(indexName));
    }
    @Override
    public boolean hasDynamicTemplatesMapping(Map<String, Object> mapping) {
        return (mapping != null && mapping.containsKey("dynamic_templates"));
    }

    @Override
    public boolean deleteIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("deleteIndex indexName={}", indexName);
        try {
            AcknowledgedResponse deleteIndexResponse = getClient().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
            if (deleteIndexResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Deletion of index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOGGER.info("The OpenSearch index '{}' to delete does not exist.", indexName);
                return false;
            }
            LOGGER.error("Unhandled exception in OpenSearchServiceImpl.deleteIndex(). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
            throw new OpenSearchRelatedException(ex);
        } catch (Throwable t) {
            LOGGER.error("Could not delete the OpenSearch index '{}'", indexName, t);
            return false;
        }
    }

    @Override
    public void deleteIndexWithException(String indexName) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteIndexWithException indexName={}", indexName);
        try {
            AcknowledgedResponse deleteIndexResponse = getClient().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
            if (!deleteIndexResponse.isAcknowledged()) {
                LOGGER.warn("Deletion of index '{}' issued, but was not acknowledged.", indexName);
            } else {
                LOGGER.info("Index '{}' deleted successfully.", indexName);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(indexName);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (Throwable t) {
            throw new OpenSearchRelatedException(t);
        }
    }

    @Override
    public boolean closeIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("closeIndex indexName={}", indexName);
        try {
            AcknowledgedResponse closeIndexResponse = getClient().indices().close(new CloseIndexRequest(indexName), RequestOptions.DEFAULT);
            if (closeIndexResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Closing the index '{}' has not been acknowledged", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean openIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("openIndex indexName={}", indexName);
        try {
            AcknowledgedResponse openIndexResponse = getClient().indices().open(new OpenIndexRequest(indexName), RequestOptions.DEFAULT);
            if (openIndexResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Opening the index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public String newIndexNameForAlias(String aliasName) {
        LOGGER.info("newIndexNameForAlias={}", aliasName);
        return aliasName + "_" + (new java.util.Date()).getTime();
    }

    @Override
    public String aliasFromBpcIndexName(String indexName) {
        LOGGER.info("aliasFromBpcIndexName={}", indexName);
        if ((indexName != null) && (indexName.length() > 0)) {
            Pattern pattern = Pattern.compile("^(.+)_\\d+$");
            Matcher matcher = pattern.matcher(indexName);
            if (matcher.find()) {
                String aliasName = matcher.group(1);
                return aliasName;
            }
        }
        return null;
    }

    @Override
    public long getCreationTimestampOfIndexName(String aliasName, String indexName) {
        LOGGER.debug("getCreationTimestampOfIndexName aliasName={} indexName={}", aliasName, indexName);
        if (aliasName != null && indexName != null) {
            if (!indexName.startsWith(aliasName + "_")) {
                return -1;
            }
            String creationTimestampString = indexName.substring(aliasName.length() + 1);
            try {
                return Long.valueOf(creationTimestampString).longValue();
            } catch (Exception ex) {
                LOGGER.error("Could not convert '{}' to a long value.", creationTimestampString, ex);
            }
        }
        return -1;
    }

    @Override
    public boolean addAliasToIndex(String aliasName, String indexName) throws OpenSearchRelatedException {
        LOGGER.info("addAliasToIndex alias:"+aliasName+", index:"+indexName);
        try {
            IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexName).alias(aliasName);
            IndicesAliasesRequest addAliasRequest = new IndicesAliasesRequest().addAliasAction(addAliasAction);
            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(addAliasRequest, RequestOptions.DEFAULT);
            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Adding the alias '{}' to the index '{}' has not been acknowledged", aliasName, indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean moveAlias(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException {
        LOGGER.info("moveAlias sourceIndexName={}, targetIndexName={}", sourceIndexName, targetIndexName);
        Set<String> sourceIndexAliases = getAliasesForIndexName(sourceIndexName);
        LOGGER.debug("Source index aliases = {}", sourceIndexAliases);

        try {
            if (sourceIndexAliases.isEmpty()) {
                return true;
            } else {
                IndicesAliasesRequest moveAliasRequest = new IndicesAliasesRequest();
                for (String sourceIndexAlias : sourceIndexAliases) {
                    IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(targetIndexName).alias(sourceIndexAlias);
                    IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(sourceIndexName).alias(sourceIndexAlias);
                    moveAliasRequest.addAliasAction(addAliasAction);
                    moveAliasRequest.addAliasAction(removeAliasAction);
                }
                AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(moveAliasRequest, RequestOptions.DEFAULT);
                if (indicesAliasesResponse.isAcknowledged()) {
                    return true;
                } else {
                    LOGGER.warn("Alias modification has not been acknowledged. Source index:{}, target index:{}", sourceIndexName, targetIndexName);
                    return false;
                }
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean removeAlias(String indexName, String aliasName) throws OpenSearchRelatedException {
        LOGGER.info("removeAlias indexName={}, aliasName={}", indexName, aliasName);
        try {
            IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(indexName).alias(aliasName);
            IndicesAliasesRequest removeAliasRequest = new IndicesAliasesRequest().addAliasAction(removeAliasAction);
            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(removeAliasRequest, RequestOptions.DEFAULT);
            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Alias modification has not been acknowledged. Index:{}, alias:{}", indexName, aliasName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @NotNull
    @Override
    public Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException {
        LOGGER.debug("getAliasesOfAllIndices");
        try {
            GetAliasesResponse aliasesResponseOfAllIndices = getClient().indices().getAlias(new GetAliasesRequest().indices("*"), RequestOptions.DEFAULT);
            Set<String> result = new HashSet<>();
            Map<String,Set<AliasMetadata>> indexNamesWithAliases = aliasesResponseOfAllIndices.getAliases();
            for (String indexName : indexNamesWithAliases.keySet()) {
                Set<AliasMetadata> aliasMetadata = indexNamesWithAliases.get(indexName);
                for (AliasMetadata aliasMetadatum : aliasMetadata) {
                    result.add(aliasMetadatum.alias());
                }
            }
            return result;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @NotNull
    @Override
    public Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("getAliasesForIndexName indexName={}", indexName);
        try {
            Set<String> result = new HashSet<>();
            GetAliasesResponse response = getClient().indices().getAlias(new GetAliasesRequest().indices(indexName), RequestOptions.DEFAULT);
            for (String aliasIndexName : response.getAliases().keySet()) {
                Set<AliasMetadata> metaDatas = response.getAliases().get(aliasIndexName);
                for (AliasMetadata metaData : metaDatas) {
                    result.add(metaData.alias());
                }
            }
            return result;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @NotNull
    @Override
    public Set<String> getIndexNamesWithAlias(String aliasName) throws OpenSearchRelatedException {
        LOGGER.info("getIndexNamesWithAlias aliasName={}", aliasName);
        try {
            GetAliasesResponse response = getClient().indices().getAlias(new GetAliasesRequest().aliases(aliasName), RequestOptions.DEFAULT);
            // getAliases() : <index name, Set of AliasMetadata>
            return new HashSet<>(response.getAliases().keySet());
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @NotNull
    @Override
    public String getBpcIndexNameForAlias(String indexAlias) throws OpenSearchRelatedException {
        LOGGER.info("getBpcIndexNameForAlias indexAlias={}", indexAlias);
        Set<String> indexNames = getIndexNamesWithAlias(indexAlias);
        if (indexNames != null && indexNames.size() != 0) {
            if (indexNames.size() == 1) {
                return indexNames.iterator().next();
            }
            throw new OpenSearchRelatedException(
                    BpcErrorCode.OPENSEARCH_FAILED,
                    "The OpenSearch alias '${indexAlias}' has multiple indices assigned. Please fix this.",
                    MapUtil.mapOf("indexAlias", indexAlias));
        }
        throw new OpenSearchRelatedException(
                BpcErrorCode.OPENSEARCH_FAILED,
                "The OpenSearch alias '${indexAlias}' is probably an index and not just an alias for an index. Please fix this.",
                MapUtil.mapOf("indexAlias", indexAlias));
    }

    @NotNull
    @Override
    public List<String> getAllIndexNamesWithPrefix(String indexNamePrefix) throws OpenSearchRelatedException {
        LOGGER.info("getAllIndexNamesWithPrefix indexNamePrefix={}", indexNamePrefix);
        List<String> result = new ArrayList<>();
        try {
            GetIndexResponse response = getClient().indices().get(new GetIndexRequest("*"), RequestOptions.DEFAULT);
            String[] allIndexNames = response.getIndices();
            if (allIndexNames != null) {
                for (String indiceName: allIndexNames) {
                    if (indexNamePrefix == null || indiceName.startsWith(indexNamePrefix)) {
                        result.add(indiceName);
                    }
                }
            }
            return result;
        } catch (OpenSearchStatusException ex) {
            if (ex.status() != RestStatus.NOT_FOUND) {
                throw new OpenSearchRelatedException(ex);
            }
            return result;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @NotNull
    @Override
    public List<String> getAllBpcIndexNamesWithAlias(String bpcAlias) throws OpenSearchRelatedException {
        LOGGER.info("getAllBpcIndexNamesWithAliasPrefix bpcAlias={}", bpcAlias);
        List<String> result = new ArrayList<>();
        for (String indexName: getAllIndexNamesWithPrefix(bpcAlias)) {
            String extractedAliasFromIndexName = aliasFromBpcIndexName(indexName);
            if (bpcAlias.equals(extractedAliasFromIndexName) && !result.contains(indexName)) {
                result.add(indexName);
            }
        }
        return result;
    }

    @Override
    public void refreshIndices(String... indexNames) throws OpenSearchRelatedException {
        LOGGER.info("refreshIndices indexNames={}", Arrays.toString(indexNames));
        try {
            RefreshResponse refreshResponse = getClient().indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT);
            LOGGER.info(
                    "Refresh request successful? {}. Executed with {} successful shards and {} failed shards.",
                    (refreshResponse.getStatus() == RestStatus.OK),
                    refreshResponse.getSuccessfulShards(),
                    refreshResponse.getFailedShards());
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void flushIndices(String... indexNames) throws OpenSearchRelatedException {
        LOGGER.info("flushIndices indexNames={}", Arrays.toString(indexNames));
        try {
            FlushRequest flushRequest =
                    new FlushRequest(indexNames)
                            .waitIfOngoing(true);

            FlushResponse flushResponse = getClient().indices().flush(flushRequest, RequestOptions.DEFAULT);
            LOGGER.info(
                    "Flush request successful? {}. Executed with {} successful shards and {} failed shards.",
                    (flushResponse.getStatus() == RestStatus.OK),
                    flushResponse.getSuccessfulShards(),
                    flushResponse.getFailedShards());
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void reindex(String sourceIndexName, String targetIndexName, QueryBuilder filterQuery) throws OpenSearchRelatedException {
        LOGGER.info("reindex sourceIndexName={}, targetIndexName={}, filterQuery={}", sourceIndexName, targetIndexName, filterQuery);
        try {
            ReindexRequest request =
                    new ReindexRequest()
                            .setSourceIndices(sourceIndexName)
                            .setDestIndex(targetIndexName)
                            .setRefresh(true)
                            .setSourceQuery(filterQuery);

            // Submitted as a task so the request itself returns at once and completion is tracked
            // by polling instead of a long-held HTTP request.
            TaskSubmissionResponse reindexTaskSubmissionResponse = getClient().submitReindexTask(request, RequestOptions.DEFAULT);
            TaskId reindexTaskId = new TaskId(reindexTaskSubmissionResponse.getTask());

            // Poll the task every 3 seconds to see if it has completed
            waitForTaskCompletionByPollingStatus(reindexTaskId, 3000);
            checkReindexTaskResult(reindexTaskSubmissionResponse.getTask());

        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (RuntimeException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollTimeInMillis) throws OpenSearchRelatedException {
        LOGGER.info("waitForTaskCompletionByPollingStatus taskId={}, pollTimeInMillis={}", taskId, pollTimeInMillis);
        try {
            Optional<GetTaskResponse> getTaskResponse;
            do {
                // Interruptions are swallowed by this helper, so an interrupted thread keeps
                // polling until the task finishes.
                threadSleepAndIgnoreInterruptions(pollTimeInMillis);
                GetTaskRequest getTaskRequest = new GetTaskRequest(taskId.getNodeId(), taskId.getId());
                getTaskResponse = getClient().tasks().get(getTaskRequest, RequestOptions.DEFAULT);
            } while (getTaskResponse.isPresent() && !getTaskResponse.get().isCompleted());
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (RuntimeException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    private void checkReindexTaskResult(String taskId) throws IOException, OpenSearchRelatedException {
        // Reads the raw task document from the _tasks endpoint and fails unless completed is true,
        // there is no error, and response.failures is absent or an empty list; a task that
        // finished with document failures thus also throws.
        Map<String, Object> taskResult;
        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_tasks/" + taskId, null)) {
            taskResult = (Map<String, Object>) new ObjectMapper().readValue(inputStream, Map.class);
        }
        Object response = taskResult.get("response");
        Object failures = (response instanceof Map) ? ((Map) response).get("failures") : null;
        if (!Boolean.TRUE.equals(taskResult.get("completed")) || taskResult.get("error") != null
                || (failures instanceof List && !((List) failures).isEmpty())) {
            throw new OpenSearchRelatedException(
                    BpcErrorCode.OPENSEARCH_FAILED,
                    "The reindex task '${task}' did not complete successfully.",
                    MapUtil.mapOf("task", taskId));
        }
    }

    private void threadSleepAndIgnoreInterruptions (long millis) {
        // Swallows the interrupt after logging it and does not restore the interrupt flag.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOGGER.warn("Ignored thread sleep interruption.", e);
        }
    }

    @Override
    public Map<String, Object> getMetaDataValues(String indexName) {
        LOGGER.info("getMetaDataValues indexName={}", indexName);
        Map<String, Object> mappingsMap = getMapping(indexName);
        if (null != mappingsMap) {
            return (Map) mappingsMap.get("_meta");
        }

        return null;
    }

    @Override
    public boolean setMetaDataValues(String indexName, Map<String, Object> values) throws OpenSearchRelatedException {
        LOGGER.info("setMetaDataValues indexName={}, values={}", indexName, values);
        try {
            Map<String, Object> mappings = new HashMap<>();
            mappings.put("_meta", values);

            String mappingsAsJsonString = JsonUtil.getInstance().convertPojoToJsonString(mappings);
            LOGGER.info("mappingsAsJsonString = {}", mappingsAsJsonString);
            // The map is serialised to JSON first and sent as a JSON source string.
            PutMappingRequest request = new PutMappingRequest(indexName).source(mappingsAsJsonString, XContentType.JSON);


            AcknowledgedResponse putMappingResponse = getClient().indices().putMapping(request, RequestOptions.DEFAULT);
            if (putMappingResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Mapping update on index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public Object getMetaDataValue(String indexName, String propertyName) {
        LOGGER.info("getMetaDataValue indexName={}, propertyName={}", indexName, propertyName);
        Map<String, Object> props = getMetaDataValues(indexName);
        if (null != props) {
            return props.get(propertyName);
        }
        return null;
    }

    @Override
    public boolean setMetaDataValue(String indexName, String propertyName, Object propertyValue) throws OpenSearchRelatedException {
        LOGGER.info("setMetaDataValue indexName={}, propertyName={}, propertyValue={}", indexName, propertyName, propertyValue);
        Map<String, Object> mappingsMap = getMapping(indexName);
        if (null == mappingsMap) {
            throw new OpenSearchRelatedException(
                    BpcErrorCode.OPENSEARCH_FAILED,
                    "Failed to read the mapping of the index '${index}'.",
                    MapUtil.mapOf("index", indexName));
        }
        Map<String, Object> props = (Map) mappingsMap.get("_meta");
        if (null == props) {
            props = new HashMap<>();
        }
        // Read-modify-write of the whole _meta object. A concurrent update of another key between
        // the read and the put can be lost. A null _meta starts from an empty map, and an
        // unreadable mapping throws.
        props.put(propertyName, propertyValue);
        return setMetaDataValues(indexName, props);
    }

    @Override
    public boolean removeMetaDataValue(String indexName, String propertyName) throws OpenSearchRelatedException {
        LOGGER.info("removeMetaDataValue indexName={}, propertyName={}", indexName, propertyName);
        Map<String, Object> props = getMetaDataValues(indexName);
        if (null == props) {
            return true;
        }
        props.remove(propertyName);
        return setMetaDataValues(indexName, props);
    }

    @Override
    public int getModelVersion(String indexName) {
        LOGGER.info("getModelVersion indexName={}", indexName);
        Object modelVersionObject = getMetaDataValue(indexName, "model_version");
        if (modelVersionObject instanceof Integer) {
            LOGGER.info("Found the model version '{}' in '{}'", modelVersionObject, indexName);
            return (Integer) modelVersionObject;
        }
        LOGGER.info("Did not find the model version in '{}'. Using 1 as the version", indexName);
        return 1;
    }

    @Override
    public boolean setModelVersion(String indexName, int modelVersion) throws OpenSearchRelatedException {
        LOGGER.info("setModelVersion indexName={}, modelVersion={}", indexName, modelVersion);
        return setMetaDataValue(indexName, "model_version", modelVersion);
    }

    @NotNull
    @Override
    public Set<String> getTemplateNames() throws OpenSearchRelatedException {
        LOGGER.info("getTemplateNames");
        Set<String> result = new HashSet<>();
        try {
            GetIndexTemplatesResponse getIndexTemplatesResponse = getClient().indices().getIndexTemplate(new GetIndexTemplatesRequest("*"), RequestOptions.DEFAULT);
            List<IndexTemplateMetadata> indexTemplates = getIndexTemplatesResponse.getIndexTemplates();
            for (IndexTemplateMetadata indexTemplate: indexTemplates) {
                result.add(indexTemplate.name());
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            // if NOT_FOUND: return an empty result
            if (ex.status() != RestStatus.NOT_FOUND) {
                throw new OpenSearchRelatedException(ex);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public Set<String> getTemplateNamesWithPrefix(String prefix) throws OpenSearchRelatedException {
        LOGGER.info("getTemplateNamesWithPrefix prefix={}", prefix);
        Set<String> result = new HashSet<>();
        for (String templateName : getTemplateNames()) {
            if (templateName.startsWith(prefix)) {
                result.add(templateName);
            }
        }
        return result;
    }

    @Override
    public boolean deleteTemplate(String templateName) throws OpenSearchRelatedException {
        LOGGER.info("deleteTemplate templateName={}", templateName);
        try {
            AcknowledgedResponse deleteIndexTemplateResponse = getClient().indices().deleteTemplate(new DeleteIndexTemplateRequest(templateName), RequestOptions.DEFAULT);
            if (deleteIndexTemplateResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Deletion of the index template '{}' has not been acknowledged.", templateName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean createTemplate(String templateName, Map<String, Object> templateValue) throws OpenSearchRelatedException {
        LOGGER.info("createTemplate templateName={}, templateValue=...", templateName);
        try {
            AcknowledgedResponse putIndexTemplateResponse = getClient().indices().putTemplate(new PutIndexTemplateRequest(templateName).source(templateValue), RequestOptions.DEFAULT);
            if (putIndexTemplateResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Creation of the template '{}' has not been acknowledged.", templateName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean updateIndexSettings(String indexName, Settings.Builder settingsBuilder) throws OpenSearchRelatedException {
        LOGGER.info("updateIndexSettings indexName={}, settingsBuilder={}", indexName, settingsBuilder);
        try {
            AcknowledgedResponse updateSettingsResponse = getClient().indices().putSettings(new UpdateSettingsRequest(indexName).settings(settingsBuilder), RequestOptions.DEFAULT);
            if (updateSettingsResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Updating the settings of the index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws OpenSearchRelatedException {
        LOGGER.info("updateIndexMapping indexName={}, mapping=...", indexName);
        try {
            PutMappingRequest putMappingRequest = new PutMappingRequest(indexName).source(mapping);
            AcknowledgedResponse updateMappingsResponse = getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
            if (updateMappingsResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Updating the mappings of the index '{}' has not been acknowledged.", indexName);
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Formats elapsed and maximum seconds for log lines; after 12 s of a 30000 ms budget it yields
     * (12 / 30 seconds).
     */
    private static String getWaitTime(final long startTime, long maxRetryTimeMillis) {
        return "(" + ((System.currentTimeMillis() - startTime)/1000) + " / " + (maxRetryTimeMillis/1000) + " seconds)";
    }

    @Override
    public boolean waitForOpenSearch(int waitMaxSeconds, String[] indices) throws InterruptedException {
        LOGGER.info("waitForOpenSearch waitMaxSeconds={}, indices={}", waitMaxSeconds, (indices == null) ? null : Arrays.toString(indices));
        long retryMillis = 2000;
        long maxRetryTimeMillis = waitMaxSeconds * 1000;
        long startTimeMillis = System.currentTimeMillis();

        while (System.currentTimeMillis() < (startTimeMillis + maxRetryTimeMillis)) {
            try {
                ClusterHealthRequest request;
                // Without indices the target status RED is met by any cluster that answers, so
                // this only checks reachability; with indices it waits for at least YELLOW on
                // them. Each request waits at most one second on the server side.
                if (indices == null) {
                    request = new ClusterHealthRequest()
                            .waitForStatus(ClusterHealthStatus.RED)
                            .timeout(TimeValue.timeValueMillis(1000));
                } else {
                    request = new ClusterHealthRequest(indices)
                            .waitForStatus(ClusterHealthStatus.YELLOW)
                            .timeout(TimeValue.timeValueMillis(1000));
                }
                ClusterHealthResponse clusterHealthResponse = getClient().cluster().health(request, RequestOptions.DEFAULT);
                // A timed-out health response counts as not yet available and triggers the same
                // two-second pause as an exception.
                if (clusterHealthResponse.isTimedOut()) {
                    LOGGER.warn("OpenSearch cannot be reached. Did get a timeout. {}", getWaitTime(startTimeMillis, maxRetryTimeMillis));
                    Thread.sleep(retryMillis);
                } else {
                    LOGGER.info("OpenSearch is available!");
                    return true;
                }
            } catch (NoNodeAvailableException ex) {
                LOGGER.warn("OpenSearch cannot be reached. Still no started? {}", getWaitTime(startTimeMillis, maxRetryTimeMillis));
                Thread.sleep(retryMillis);
            } catch (MasterNotDiscoveredException ex) {
                LOGGER.warn("OpenSearch cannot be reached. But we are very close. {}", getWaitTime(startTimeMillis, maxRetryTimeMillis));
                Thread.sleep(retryMillis);
            }
            catch (Exception ex) {
                LOGGER.error("OpenSearch cannot be reached. Unhandled exception received. {}", getWaitTime(startTimeMillis, maxRetryTimeMillis), ex);
                Thread.sleep(retryMillis);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "OpenSearchServiceImpl{" +
                "client=" + _client +
                '}';
    }

    @Override
    public void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException {
        LOGGER.debug("prepareManagedIndices bundle={}", bundle);
        try {
            this.waitForOpenSearch(30, null);
            this.getManagedIndicesHandler().prepareManagedIndices(bundle);
        } catch (InterruptedException e) {
            LOGGER.error("Failed prepare managed indices", e);
        }
    }

    @Override
    public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException {
        LOGGER.debug("prepareManagedIndices managedIndicesConfigMap={}", managedIndicesConfigMap);
        try {
            this.waitForOpenSearch(30, null);
            this.getManagedIndicesHandler().prepareManagedIndices(managedIndicesConfigMap);
        } catch (InterruptedException e) {
            LOGGER.error("Failed prepare managed indices", e);
        }
    }

    /**
     * Lock index name for an alias, e.g. files_creation_lock for files; since it has no numeric
     * suffix, aliasFromBpcIndexName() never treats it as a data index.
     */
    private String createLockIndexName(String alias) {
        return alias + "_creation_lock";
    }

    @Override
    public boolean acquireLock(String alias) throws OpenSearchRelatedException {
        LOGGER.debug("acquireLock alias={}", alias);
        long timeoutInSeconds = 6;
        long startTime = System.currentTimeMillis();
        boolean lockAcquired = false;
        while (!lockAcquired) {
            lockAcquired = this.createAcquireLock(alias);
            if (lockAcquired) {
                // lockAcquired is now true, so continue leaves the loop at its next condition
                // check.
                continue;
            }
            // Checked after each failed attempt, so at least one attempt is always made, even with
            // a zero timeout.
            boolean timeout = (startTime + (timeoutInSeconds * 1000)) < System.currentTimeMillis();
            if (timeout) {
                break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
            }
        }
        return lockAcquired;
    }

    public boolean createAcquireLock(String alias) throws OpenSearchRelatedException {
        // Index creation is atomic on the cluster, so exactly one concurrent creator gets an
        // acknowledged response; the index itself holds no data and only marks the lock.
        LOGGER.debug("createAcquireLock alias={}", alias);
        try {
            String lockIndexName = createLockIndexName(alias);
            CreateIndexRequest request = new CreateIndexRequest(lockIndexName);
            // small settings
            request.settings(Settings.builder()
                    .put("index.number_of_shards", 1)
                    .put("index.number_of_replicas", 1));
            // smallest possible mapping
            request.mapping("{\"properties\": {}}", XContentType.JSON);

            CreateIndexResponse response = getClient().indices().create(request, RequestOptions.DEFAULT);
            return response.isAcknowledged();
        } catch (OpenSearchStatusException ex) {
            // case: lock index already exists = return false = we did not get the lock
            if (ex.status() == RestStatus.BAD_REQUEST) {
                return false;
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void releaseLock(String alias) throws OpenSearchRelatedException {
        LOGGER.debug("releaseLock alias={}", alias);
        try {
            String lockIndexName = createLockIndexName(alias);
            getClient().indices().delete(new DeleteIndexRequest(lockIndexName), RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }



    @Override
    public boolean releaseScrollId(SearchResponse searchResponse) {
        LOGGER.debug("releaseScrollId searchResponse={}", searchResponse);
        if (searchResponse != null) {
            return releaseScrollId(searchResponse.getScrollId());
        }
        return false;
    }

    @Override
    public boolean releaseScrollId(String scrollId) {
        LOGGER.debug("releaseScrollId scrollId={}", scrollId);
        if (scrollId != null) {
            try {
                ClearScrollRequest request = new ClearScrollRequest();
                request.addScrollId(scrollId);
                ClearScrollResponse clearScrollResponse = getClient().clearScroll(request, RequestOptions.DEFAULT);
                return clearScrollResponse.isSucceeded();
            } catch (Throwable t) {
                LOGGER.warn("Failed to release the scroll id: {}", scrollId);
            }
        }
        return false;
    }

    /**
     * Slow because of one count request per index (call to getDocsCount()).
     */
    @Override
    public Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException {
        // Combines three sources: one alias request for all indices, the _cat/indices catalog with
        // sizes in bytes, and one count request per index through getDocsCount().
        LOGGER.debug("getIndexInfos");
        try {
            GetAliasesResponse aliasesResponseOfAllIndices = getClient().indices().getAlias(new GetAliasesRequest().indices("*"), RequestOptions.DEFAULT);

            Map<String, IndexInfo> indexInfos = new HashMap<>();

            List<Map<String, Object>> indexCatalog = getIndexCatalog();
            for (Map<String, Object> indexMetaData : indexCatalog) {
                String index = MapUtil.getValueAsString(indexMetaData, "index", null);

                String health = MapUtil.getValueAsString(indexMetaData, "health", "");
                String state = MapUtil.getValueAsString(indexMetaData, "status", "");
                // The catalog values are Lucene-level counts and sizes; missing entries fall back
                // to -1, health and state to an empty string.
                long docsCountLucene = MapUtil.getValueAsLong(indexMetaData, "docs.count", -1);
                long docsDeletedLucene = MapUtil.getValueAsLong(indexMetaData, "docs.deleted", -1);
                long storeSizeInBytes = MapUtil.getValueAsLong(indexMetaData, "store.size", -1);
                long primaryStoreSizeInBytes = MapUtil.getValueAsLong(indexMetaData, "pri.store.size", -1);
                int numberOfShards = MapUtil.getValueAsInt(indexMetaData, "pri", -1);
                int numberOfReplicas = MapUtil.getValueAsInt(indexMetaData, "rep", -1);

                // Count of visible documents via a match-all count request, -1 when that request
                // fails.
                long docsCount = getDocsCount(index);
                Set<String> aliases = extractAliases(index, aliasesResponseOfAllIndices);
                boolean bpcConformIndex = isBpcConformIndex(index, aliases);
                boolean indexWithHiddenFlag = this.managedIndicesHandler.isIndexWithHiddenFlag(aliases);

                IndexInfo indexInfo = new IndexInfo(index);
                indexInfo.setHealth(health);
                indexInfo.setState(state);
                indexInfo.setDocsCount(docsCount);
                indexInfo.setDocsCountLucene(docsCountLucene);
                indexInfo.setDocsDeletedLucene(docsDeletedLucene);
                indexInfo.setStoreSizeInBytes(storeSizeInBytes);
                indexInfo.setPrimaryStoreSizeInBytes(primaryStoreSizeInBytes);
                indexInfo.setNumberOfShards(numberOfShards);
                indexInfo.setNumberOfReplicas(numberOfReplicas);
                indexInfo.setAliases(aliases);
                indexInfo.setBpcConform(bpcConformIndex);
                indexInfo.setHidden(indexWithHiddenFlag);

                indexInfos.put(index, indexInfo);
            }

            return indexInfos;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Reads the alias set of one index from the response fetched once for all indices, so each
     * index costs no extra alias request.
     */
    private Set<String> extractAliases(String indexName, GetAliasesResponse aliasesResponseOfAllIndices) {
        Set<String> result = new HashSet<>();
        if (aliasesResponseOfAllIndices != null) {
            Map<String, Set<AliasMetadata>> indexNamesWithAliases = aliasesResponseOfAllIndices.getAliases();
            if (indexNamesWithAliases != null) {
                for (AliasMetadata aliasMetaData : indexNamesWithAliases.get(indexName)) {
                    result.add(aliasMetaData.alias());
                }
            }
        }
        return result;
    }

    private boolean isBpcConformIndex(String indexName, Set<String> aliases) {
        // A BPC index has exactly one alias whose name is the prefix of the index name.
        // Example for the "files" alias and the "files_1644470389435" index:
        //   [ "files_1644470389435", ["files"] ]
        return (aliases != null && (aliases.size() == 1) &&
                (aliases.iterator().next().equals(aliasFromBpcIndexName(indexName))));
    }

    @Override
    public boolean isOpen(String indexName) throws OpenSearchRelatedException {
        LOGGER.debug("isOpen indexName={}", indexName);
        Map<String, Object> indexMetaData = getIndexMetaData(indexName);
        return ("open".equals(indexMetaData.get("status")));
    }

    @Override
    public boolean isClosed(String indexName) throws OpenSearchRelatedException {
        LOGGER.debug("isClosed indexName={}", indexName);
        Map<String, Object> indexMetaData = getIndexMetaData(indexName);
        return ("close".equals(indexMetaData.get("status")));
    }

    private Map<String, Object> getIndexMetaData(String indexName) throws OpenSearchRelatedException {
        // The name is trimmed before use in the endpoint path; only the first row of the JSON list
        // is returned, so a pattern matching several indices yields just one of them.
        try {
            try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_cat/indices/" + indexName.trim(), null)) {
                ObjectMapper mapper = new ObjectMapper();
                List<Map> indexMetaDatas = mapper.readValue(inputStream, List.class);
                return indexMetaDatas.get(0);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException {
        try {
            try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_cat/indices", Map.of("bytes", "b"))) {
                ObjectMapper mapper = new ObjectMapper();
                return (List<Map<String, Object>>) mapper.readValue(inputStream, List.class);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    private long getDocsCount(String indexName) {
        // Every failure is swallowed and reported as -1, as is any response status other than OK.
        LOGGER.info("getDocsCount indexName={}", indexName);
        long result = -1;
        try {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(QueryBuilders.matchAllQuery());
            CountRequest countRequest = new CountRequest(indexName);
            countRequest.source(searchSourceBuilder);
            CountResponse countResponse = this.getClient().count(countRequest, RequestOptions.DEFAULT);
            if (countResponse.status() == RestStatus.OK) {
                result = countResponse.getCount();
            }
        } catch (Exception ignore) { }
        return result;
    }

    @Override
    public Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException {
        try {
            try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_nodes/stats/fs", null)) {
                ObjectMapper mapper = new ObjectMapper();
                return (Map<String, Object>) mapper.readValue(inputStream, Map.class);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException {
        try {
            try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_cat/plugins", null)) {
                ObjectMapper mapper = new ObjectMapper();
                return (List<Map<String, Object>>) mapper.readValue(inputStream, List.class);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Issues a raw GET through the low-level client with format=json plus any extra query
     * parameters and returns the response body stream. The caller must close it; every caller in
     * this class does so with try-with-resources.
     */
    private InputStream openOpenSearchGetEndpointAsJsonInputStream(String endpoint, Map<String, String> additionalParameters) throws OpenSearchRelatedException {
        try {
            Request req = new Request("GET", endpoint);
            req.addParameter("format", "json");
            if (additionalParameters != null) {
                for (String name : additionalParameters.keySet()) {
                    String value = additionalParameters.get(name);
                    req.addParameter(name, value);
                }
            }
            return this.getClient().getLowLevelClient().performRequest(req).getEntity().getContent();
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public String getAttachmentsPipelineName(String indexAlias) {
        return "bpc-attachments-" + indexAlias;
    }

    @Override
    public void prepareAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {
        LOGGER.info("prepareAttachmentsPipeline indexAlias={}", indexAlias);
        String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            Set<String> binaryFields = getFieldNamesOfType(indexAlias, "binary");

            // One attachment processor per binary field of the index mapping
            XContentBuilder pipelineBuilder = XContentFactory.jsonBuilder().prettyPrint();

            pipelineBuilder.startObject();
                pipelineBuilder.field("description", "BPC attachment pipeline for index '" + indexAlias + "'.");
                pipelineBuilder.startArray("processors");

                // Example: a binary field content gives a processor reading content into
                // target_field bpc-attachment-content; ignore_missing lets documents without that
                // field pass unchanged.
                for (String binaryField : binaryFields) {
                    pipelineBuilder.startObject();
                        pipelineBuilder.startObject("attachment");
                            pipelineBuilder.field("field", binaryField);
                            pipelineBuilder.field("target_field", "bpc-attachment-" + binaryField);
                            pipelineBuilder.field("ignore_missing", true);
                        pipelineBuilder.endObject();
                    pipelineBuilder.endObject();
                }

                pipelineBuilder.endArray();
            pipelineBuilder.endObject();

            PutPipelineRequest request = new PutPipelineRequest(
                    pipelineName,
                    BytesReference.bytes(pipelineBuilder),
                    XContentType.JSON);
            AcknowledgedResponse response = getClient().ingest().putPipeline(request, RequestOptions.DEFAULT);
            LOGGER.info("prepareAttachmentsPipeline : Pipeline '{}' creation acknowledged? {}", pipelineName, response.isAcknowledged());
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean existsAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {
        LOGGER.info("existsAttachmentsPipeline indexAlias={}", indexAlias);
        if (indexAlias == null) {
            return false;
        }
        String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            GetPipelineRequest getPipelineRequest = new GetPipelineRequest(pipelineName);
            GetPipelineResponse getPipelineResponse = getClient().ingest().getPipeline(getPipelineRequest, RequestOptions.DEFAULT);
            boolean exists = getPipelineResponse.isFound();
            LOGGER.info("existsAttachmentsPipeline indexAlias={} exists? {}", indexAlias, exists);
            return exists;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean deleteAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {
        LOGGER.info("deleteAttachmentsPipeline indexAlias={}", indexAlias);
        String pipelineName = getAttachmentsPipelineName(indexAlias);
        try {
            DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(pipelineName);
            AcknowledgedResponse deletePipelineResponse = getClient().ingest().deletePipeline(deletePipelineRequest, RequestOptions.DEFAULT);
            if (deletePipelineResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Deleting the pipeline '{}' of the index '{}' has not been acknowledged.", pipelineName, indexAlias);
                return false;
            }
        }
        catch (OpenSearchStatusException ex) {
            if (ex.status().equals(RestStatus.NOT_FOUND)) {
                LOGGER.info("deleteAttachmentsPipeline : Pipeline '{}' does not exist!", pipelineName);
                return true;
            } else {
                throw new OpenSearchRelatedException(ex);
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public String formatForOpenSearch(Date dateValue) {
        if (dateValue != null) {
            return formatForOpenSearch(dateValue.toInstant());
        }
        return null;
    }

    @Override
    public String formatForOpenSearch(java.sql.Date dateValue) {
        if (dateValue != null) {
            return dateValue.toString();
        }
        return null;
    }

    @Override
    public String formatForOpenSearch(Timestamp timestampValue) {
        if (timestampValue != null) {
            return formatForOpenSearch(timestampValue.toInstant());
        }
        return null;
    }

    @Override
    public String formatForOpenSearch(Instant instantValue) {
        if (instantValue != null) {
            return XContentOpenSearchExtension.DEFAULT_FORMATTER.format(ZonedDateTime.ofInstant(instantValue, ZoneOffset.UTC));
        }
        return null;
    }

    @Override
    public boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException {
        try {
            Settings.Builder settings = Settings.builder()
                    .put("index.blocks.read_only_allow_delete", (String) null);
            AcknowledgedResponse updateSettingsResponse = getClient().indices().putSettings(new UpdateSettingsRequest("_all").settings(settings), RequestOptions.DEFAULT);
            if (updateSettingsResponse.isAcknowledged()) {
                return true;
            }
            else {
                LOGGER.warn("Removing the read only flag of all indices has not been acknowledged.");
                return false;
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException {

        if(this.existsIndex(indexName)) {
            String indexAlias = aliasFromBpcIndexName(indexName);
            Map<String, Object> indexSettings = this.getSettings(indexName);
            Map<String, Object> indexMappings = this.getMapping(indexName);

            return new BpcIndexInfoImpl(indexAlias, indexName, indexSettings, indexMappings);

        }

        return null;
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException {
        if (this.existsIndex(indexAlias)) {

            String indexName = this.getBpcIndexNameForAlias(indexAlias);
            Map<String, Object> indexSettings = this.getSettings(indexName);
            Map<String, Object> indexMappings = this.getMapping(indexName);

            return new BpcIndexInfoImpl(indexAlias, indexName, indexSettings, indexMappings);
        }

        return null;
    }



    /**
     * Failures while rewriting the templates are logged here, because event handlers cannot pass
     * the checked exception on.
     */
    private class IndexTemplatesSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting indexTemplatesSetting) {
            LOGGER.info("{}.processSetting indexTemplatesSetting=...", this.getClass().getSimpleName());
            try {
                OpenSearchServiceImpl.this.refreshOpenSearchIndexTemplates(indexTemplatesSetting);
            } catch (OpenSearchRelatedException ex) {
                LOGGER.error("Failed to set the index templates.", ex);
            }
        }
    }

    @Override
    public void refreshOpenSearchIndexTemplates(Setting indexTemplatesSetting) throws OpenSearchRelatedException {
        LOGGER.info("refreshOpenSearchIndexTemplates indexTemplatesSetting={}", indexTemplatesSetting);

        // Settings with another name are ignored, so the handler can be shared with other events
        // without side effects.
        if (!indexTemplatesSetting.getName().equals("indexTemplates")) {
            return;
        }

        final String TEMPLATE_PREFIX = "bpc:";

        Map<String,Map> newIndexTemplates = (Map<String, Map>) indexTemplatesSetting.getValue();

        Set<String> oldTemplateNames = getTemplateNamesWithPrefix(TEMPLATE_PREFIX);

        Set<String> newTemplateNames = new HashSet<>();
        for (String templateName: newIndexTemplates.keySet()) {
            if (templateName.startsWith(TEMPLATE_PREFIX)) {
                newTemplateNames.add(templateName);
            }
        }

        for (String oldTemplateName : oldTemplateNames) {
            if (!newTemplateNames.contains(oldTemplateName)) {
                // Deletes run before creates; the boolean results of both are not checked, so an
                // unacknowledged step does not stop the others.
                deleteTemplate(oldTemplateName);
            }
        }

        for (String templateName : newTemplateNames) {
            createTemplate(templateName, newIndexTemplates.get(templateName));
        }

    }

    /**
     * Static helpers that turn the configured host list into the forms the client builder needs.
     */
    public static class OpenSearchHosts {
        /**
         * Splits on commas and parses each part with OpenSearchHostImpl.create; the list keeps the
         * input order.
         */
        public static List<OpenSearchHost> create(String multipleHostsString) {
            List<OpenSearchHost> osHosts = new ArrayList<>();
            for (String host : StringUtil.explode(multipleHostsString, ",")) {
                OpenSearchHost osHost = OpenSearchHostImpl.create(host);
                osHosts.add(osHost);
            }
            return osHosts;
        }
        /**
         * Keeps the list order, so the first configured host is also the first HttpHost given to
         * the client builder.
         */
        public static HttpHost[] asHttpHosts(List<OpenSearchHost> entries) {
            HttpHost[] result = new HttpHost[entries.size()];
            for (int i=0; i<entries.size(); i++) {
                OpenSearchHost openSearchHost = entries.get(i);
                result[i] = new HttpHost(openSearchHost.getHostName(), openSearchHost.getPort(), openSearchHost.getSchemeName());
            }
            return result;
        }
        /**
         * A single https host is enough for true; a null array gives false.
         */
        public static boolean usesHttps(HttpHost[] httpsHosts) {
            if (httpsHosts != null) {
                for (HttpHost host : httpsHosts) {
                    if ("https".equalsIgnoreCase(host.getSchemeName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }



    @Override
    public IndexResponse index(final IndexRequest indexRequest, final RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("index indexRequest=..., options=...");

        String aliasOfIndex = indexRequest.index();
        try {
            // enforce to not write into an index
            indexRequest.setRequireAlias(Boolean.TRUE);
            return getClient().index(indexRequest, options);
        }
        catch (MapperParsingException ex) {
            LOGGER.warn("{}: OpenSearch mapping mismatch while indexing a document.", aliasOfIndex);
            throw new OpenSearchRelatedException(ex);
        }
        catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        catch (OpenSearchException ex) {
            if (ex.status()== RestStatus.NOT_FOUND) {
                // The index has likely not been created at this point of time.
                try {
                    // The request's target name is treated as the alias of the managed index to
                    // create.
                    getManagedIndicesHandler().createManagedIndex(aliasOfIndex);
                    return getClient().index(indexRequest, options);
                } catch (IOException ex2) {
                    throw new OpenSearchRelatedException(ex2);
                } catch (OpenSearchException ex2) {
                    // Index can not be created for some reasons. The index has been deleted in the meantime for example.
                    if (ex2.status() == RestStatus.NOT_FOUND) {
                        throw new OpenSearchIndexNotFoundException(aliasOfIndex);
                    }
                    LOGGER.error("{}: Unhandled exception in retry index(..., ...). Please report the occurred RestStatus '{}' to the BPC developers.", aliasOfIndex, ex2.status(), ex2);
                    throw new OpenSearchRelatedException(ex2);
                }
            } else {
                LOGGER.error("{}: Unhandled exception in index(..., ...). Please report the occurred RestStatus '{}' to the BPC developers.", aliasOfIndex, ex.status(), ex);
                throw new OpenSearchRelatedException(ex);
            }
        }
    }

    @Override
    public BulkResponse bulk(final BulkRequest bulkRequest, final RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("bulk bulkRequest=..., options=...");
        Set<String> aliasesOfIndices = bulkRequest.getIndices();
        try {
            // enforce to not write into an index
            bulkRequest.requireAlias(Boolean.TRUE);
            BulkResponse bulkResponse = getClient().bulk(bulkRequest, options);
            if (!bulkResponse.hasFailures()) {
                return bulkResponse;
            } else {
                Set<String> missingIndices = extractMissingIndices(bulkResponse);
                // Failures that are all non-404 return the response unchanged, leaving callers to
                // inspect the item failures.
                if (missingIndices.isEmpty()) {
                    return bulkResponse;
                }
                getManagedIndicesHandler().createManagedIndices(missingIndices);
                // Only the items that failed with NOT_FOUND are sent again. Their new results
                // replace the failed entries in the returned response, with no further retry.
                return resendItemsOfMissingIndices(bulkRequest, bulkResponse, options);
            }
        } catch (MapperParsingException ex) {
            LOGGER.warn("{}: OpenSearch mapping mismatch while indexing a document.", aliasesOfIndices);
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    private BulkResponse resendItemsOfMissingIndices(BulkRequest bulkRequest, BulkResponse bulkResponse, RequestOptions options) throws IOException {
        // Sends only the 404-failed items again and splices their new results into a copy of the
        // original item array. Example: of items 0 to 4, items 1 and 3 failed with 404, so the
        // resend holds two requests; resent result 0 goes to position 1 and resent result 1 to
        // position 3, keeping the original item ids.
        BulkItemResponse[] items = bulkResponse.getItems().clone();
        List<Integer> resentPositions = new ArrayList<>();
        BulkRequest resendRequest = new BulkRequest();
        // Request-level options are copied so the resend behaves like the original, including the
        // alias requirement.
        resendRequest.pipeline(bulkRequest.pipeline());
        resendRequest.routing(bulkRequest.routing());
        resendRequest.timeout(bulkRequest.timeout());
        resendRequest.waitForActiveShards(bulkRequest.waitForActiveShards());
        resendRequest.setRefreshPolicy(bulkRequest.getRefreshPolicy());
        resendRequest.requireAlias(Boolean.TRUE);
        for (int i = 0; i < items.length; i++) {
            if (items[i].isFailed() && items[i].getFailure().getStatus() == RestStatus.NOT_FOUND) {
                resendRequest.add(bulkRequest.requests().get(i));
                resentPositions.add(i);
            }
        }
        BulkResponse resendResponse = getClient().bulk(resendRequest, options);
        BulkItemResponse[] resentItems = resendResponse.getItems();
        for (int j = 0; j < resentItems.length; j++) {
            int position = resentPositions.get(j);
            BulkItemResponse resentItem = resentItems[j];
            if (resentItem.isFailed()) {
                items[position] = new BulkItemResponse(items[position].getItemId(), resentItem.getOpType(), resentItem.getFailure());
            } else {
                items[position] = new BulkItemResponse(items[position].getItemId(), resentItem.getOpType(), resentItem.getResponse());
            }
        }
        // The returned took time is the sum of both round trips.
        return new BulkResponse(items, bulkResponse.getTook().millis() + resendResponse.getTook().millis());
    }

    private Set<String> extractMissingIndices(BulkResponse bulkResponse) {
        // Collects the index names reported by 404 item failures; duplicates collapse, so each
        // missing index is created once.
        Set<String> missingIndices = new HashSet<>();
        for (BulkItemResponse bulkItemResponse : bulkResponse) {
            if (bulkItemResponse.isFailed()) {
                if (bulkItemResponse.getFailure().getStatus() == RestStatus.NOT_FOUND) {
                    missingIndices.add(bulkItemResponse.getFailure().getIndex());
                }
            }
        }
        return missingIndices;
    }

    @Override
    public DeleteResponse delete(final DeleteRequest deleteRequest, final RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("delete deleteRequest=..., options=...");
        try {
            return getClient().delete(deleteRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(deleteRequest.index());
            }
            LOGGER.error("Unhandled exception in delete(..., ...). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public BulkByScrollResponse deleteByQuery(final DeleteByQueryRequest deleteByQueryRequest, final RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("delete deleteByQueryRequest=..., options=...");
        try {
            return getClient().deleteByQuery(deleteByQueryRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(String.join(",", deleteByQueryRequest.indices()));
            }
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public GetResponse get(final GetRequest getRequest, final RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("get getRequest=..., options=...");
        try {
            return getClient().get(getRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(getRequest.index());
            }
            LOGGER.error("Unhandled exception in get(..., ....). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public MultiGetResponse mget(final MultiGetRequest multiGetReq, final RequestOptions options) throws OpenSearchRelatedException {
        LOGGER.info("mget multiGetReq=..., options=...");
        try {
            return getClient().mget(multiGetReq, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public SearchResponse search(final SearchRequest searchRequest, final RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("search searchRequest=..., options=...");
        try {
            return getClient().search(searchRequest, options);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(String.join(",", searchRequest.indices()));
            }
            LOGGER.error("Unhandled exception in search(..., ....). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void search(final SearchRequest searchRequest, final Consumer<SearchHit> searchHitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("search searchRequest=..., searchHitConsumer=...");
        try {
            try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(this, searchRequest)) {
                while (searchScrollIterator.hasNext()) {
                    SearchHits searchHits = searchScrollIterator.next();
                    for (SearchHit searchHit : searchHits) {
                        searchHitConsumer.accept(searchHit);
                    }
                }
            }
        }
        catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(String.join(",", searchRequest.indices()));
            }
            LOGGER.error("Unhandled exception in search(..., ....). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
            throw new OpenSearchRelatedException(ex);
        }
    }
}
