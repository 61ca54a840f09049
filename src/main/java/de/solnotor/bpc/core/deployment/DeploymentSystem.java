/*
 * Acts as a REST client for one remote BPC system, tagged with the DeploymentSide given at
 * construction. It reads status and module configurations, pushes deployment data and migrations,
 * moves bundles as multipart data, and reads and writes index data in blocks. Every remote
 * operation goes through one of three private senders: httpMethodFromEndpoint for GET and DELETE,
 * httpPostJsonToEndpoint for JSON bodies, and httpPostToEndpoint for multipart bodies. Each sender
 * joins the trimmed server URL with a fixed endpoint, adds the API key and the shared additional
 * headers, and waits up to 60 seconds. It turns any status other than the expected one into a
 * DeploymentSystemException. The JAX-RS client lives from the constructor until destroy.
 */
package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.MimeMultipartData;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexData;
import de.solnotor.bpc.core.deployment.resource.DeploymentIndexInfo;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StreamUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This system is responsible for exporting/importing data to/from BPC.
 * DeploymentSystem will communicate between BPC's in an RESTfully manner.
 * It provides functions for:
 * <ul>
 * <li>importing & exporting of Modules</li>
 * <li>importing & exporting of Indices</li>
 * <li>importing & exporting of Bundles</li>
 * </ul>
 *
 */
public class DeploymentSystem {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentSystem.class);

    /**
     * Attached to every DeploymentSystemException thrown by this instance, including the one from
     * the constructor.
     */
    private final DeploymentSide deploymentSide;

    /**
     * Trimmed and prefixed to each endpoint without adding a slash, so a setting ending in '/'
     * yields a double slash before /cxf.
     */
    private final String serverUrl;
    /**
     * Sent as the X-APIKey header on every request and masked in toString.
     */
    private final String apiKey;
    /**
     * Null until setAdditionalHttpHeaders is called; every remote call passes the current map as
     * extra headers, and null means none.
     */
    private Map<String, Object> additionalHttpHeaders;

    private UserSession userSession;

    /**
     * Created in the constructor and set to null by destroy; a request after destroy fails inside
     * the sender's try block and surfaces as DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR.
     */
    private Client restWebServiceClient;

    /**
     * Reads the settings url, api_key and allowUntrustedConnections from the configuration and
     * hands them to the four-argument constructor.
     */
    public DeploymentSystem(DeploymentSide deploymentSide, ModuleConfiguration backendConnectionConfig) throws DeploymentSystemException {
        this(
            deploymentSide,
            backendConnectionConfig.getSettingValue("url").asString(),
            backendConnectionConfig.getSettingValue("api_key").asString(),
            backendConnectionConfig.getSettingValue("allowUntrustedConnections").asBoolean()
        );
    }

    public DeploymentSystem(DeploymentSide deploymentSide, String serverUrl, String apiKey, boolean allowUntrustedConnections) throws DeploymentSystemException {
        this.deploymentSide = deploymentSide;

        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.additionalHttpHeaders = null;
        this.userSession = null;

        // A client creation failure is wrapped with the side and the original message, so callers
        // only see DeploymentSystemException.
        try {
            this.restWebServiceClient = RestWebServiceClientFactory.newClient(allowUntrustedConnections);
        } catch (RestWebServiceClientInitException ex) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, deploymentSide, "CORE_ERROR_DEPLOYMENT_CREATE_HTTP_CLIENT", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * Drops the session and closes the HTTP client; the null check makes a second call a no-op
     * apart from the log line.
     */
    public void destroy() throws DeploymentSystemException {
        LOGGER.info("destroy");

        this.userSession = null;

        if (this.restWebServiceClient != null) {
            this.restWebServiceClient.close();
            this.restWebServiceClient = null;
        }
    }

    /**
     * Replaces the map used by every later call; passing null removes the extra headers.
     */
    public void setAdditionalHttpHeaders(Map<String, Object> additionalHttpHeaders) {
        this.additionalHttpHeaders = additionalHttpHeaders;
    }

    public UserSession getUserSession() {
        return this.userSession;
    }

    /**
     * Builds a request that asks for JSON and carries the API key; each entry of additionalHeaders
     * becomes one more header, and a null map adds none.
     */
    private Invocation.Builder createInvocationBuilder(WebTarget target, Map<String, Object> additionalHeaders) {
        Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
        invocationBuilder.accept(MediaType.APPLICATION_JSON);
        invocationBuilder.header("X-APIKey", this.apiKey);

        if (additionalHeaders != null) {
            for (String headerName : additionalHeaders.keySet()) {
                invocationBuilder.header(headerName, additionalHeaders.get(headerName));
            }
        }

        return invocationBuilder;
    }

    /**
     * Sends a bodyless request (GET or DELETE here) and returns the body as a string. The call is
     * submitted asynchronously but awaited for at most 60 seconds. A status that differs from
     * expectedStatusCode, even another 2xx such as 204 against 200, is an error. With
     * responseIsMandatory, a null or empty body after a matching status raises
     * DEPLOYMENT_SYSTEM_RESPONSE_MISSING.
     */
    private String httpMethodFromEndpoint(String method, String endpoint, Map<String, Object> queryParams, Map<String, Object> additionalHeaders, int expectedStatusCode, boolean responseIsMandatory) throws DeploymentSystemException {
        LOGGER.info("httpMethodFromEndpoint method={}, endpoint={}, queryParams={}, additionalHeaders={}, expectedStatusCode={}, responseIsMandatory={}", method, endpoint, queryParams, additionalHeaders, expectedStatusCode, responseIsMandatory);
        // Computed before the try so every error map below can report the full URL.
        final String targetUrl = this.serverUrl.trim() + endpoint;
        try {
            WebTarget target = this.restWebServiceClient.target(targetUrl);
            // Reassigned because setQueryParams returns a new target rather than changing this
            // one.
            target = setQueryParams(target, queryParams);
            final Invocation.Builder invocationBuilder = createInvocationBuilder(target, additionalHeaders);
            // Lets the server answer gzip-compressed; the body is then read through
            // GZipContentUtil instead of readEntity.
            invocationBuilder.acceptEncoding("gzip");
            final Future<Response> futureResponse = invocationBuilder.build(method).submit(Response.class);
            final Response response = futureResponse.get(60, java.util.concurrent.TimeUnit.SECONDS);

            // Read before the status check so the raw body can go into the error properties.
            final String respString = GZipContentUtil.getContentAsString(response);

            if (response.getStatus() != expectedStatusCode) {

                // If the remote body carries a known core or BPC error, its message and properties
                // are rethrown under the local side. Otherwise a generic error lists the endpoint,
                // actual and expected status and the raw body.
                SystemException targetSystemException = ErrorResponse.reconstructSystemException(response, List.of(CoreErrorCode.class, BpcErrorCode.class));
                if (targetSystemException != null) {
                    throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, this.deploymentSide, targetSystemException.getMessage(), targetSystemException.getProperties());
                }

                throw new DeploymentSystemException(
                    CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_STATUS_CODE", MapUtil.mapOf(
                    "endpoint", targetUrl,
                    "statusCode", response.getStatus(),
                    "expectedStatusCode", expectedStatusCode,
                    "response", respString
                )
                );
            }
            // Checked only after the status matched; when the flag is false an empty body is
            // accepted, as releaseScrollId uses.
            if (responseIsMandatory) {
                if (StringUtil.isNullOrEmpty(respString)) {
                    throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_RESPONSE_MISSING, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_EMPTY_RESPONSE", MapUtil.mapOf(
                        "endpoint", targetUrl
                    )
                    );
                }
            }
            return respString;
        } catch (DeploymentSystemException ex) {
            // never wrap system exceptions
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as a TimeoutException after 60 seconds or a closed client,
            // is wrapped with the endpoint and the message.
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_GET_EXCEPTION", MapUtil.mapOf(
                "endpoint", targetUrl,
                "error", ex.getMessage()
            ), ex
            );
        }
    }

    /**
     * Adds each map entry as one query parameter. WebTarget is immutable, so each queryParam call
     * returns a new target that replaces the local one. A null map returns the target unchanged;
     * for example {blocksize=500} turns .../download into .../download?blocksize=500.
     */
    private WebTarget setQueryParams(WebTarget target, Map<String, Object> queryParams) {
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                target = target.queryParam(key, queryParams.get(key));
            }
        }
        return target;
    }

    /**
     * Posts a JSON string and returns the response body. With zipped, StreamUtil gzip-compresses
     * the string and it is sent as application/json with gzip encoding; without it, it goes as
     * plain JSON. Status handling, the 60-second wait and exception wrapping match
     * httpMethodFromEndpoint, but an empty reply body is never rejected here.
     */
    private String httpPostJsonToEndpoint(String endpoint, Map<String, Object> queryParams, Map<String, Object> additionalHeaders, String jsonBody, int expectedStatusCode, boolean zipped) throws DeploymentSystemException {
        LOGGER.info("httpPostJsonToEndpoint endpoint={}, queryParams={}, additionalHeaders={}, jsonBody=..., expectedStatusCode={}, zipped={}", endpoint, queryParams, additionalHeaders, expectedStatusCode, zipped);
        final String targetUrl = this.serverUrl.trim() + endpoint;
        try {
            WebTarget target = this.restWebServiceClient.target(targetUrl);
            target = setQueryParams(target, queryParams);
            final Invocation.Builder invocationBuilder = createInvocationBuilder(target, additionalHeaders);
            final Future<Response> futureResponse;
            Entity<?> entity;
            if (zipped) {
                // The Variant carries the media type, no language (null) and the gzip encoding,
                // which JAX-RS sends as the Content-Encoding header.
                entity = Entity.entity(StreamUtil.gzip(jsonBody), new Variant(MediaType.APPLICATION_JSON_TYPE, (String) null, "gzip"));
            } else {
                entity = Entity.json(jsonBody);
            }
            // Asynchronous submit plus a bounded get gives each POST the same 60-second limit as
            // the GET path.
            futureResponse = invocationBuilder.buildPost(entity).submit(Response.class);
            final Response response = futureResponse.get(60, java.util.concurrent.TimeUnit.SECONDS);

            // buffered, so that the error response below can read the body again
            response.bufferEntity();
            final String respString = response.readEntity(String.class);

            // Same status rule as the GET path: any mismatch, such as 201 against 200, is an
            // error.
            if (response.getStatus() != expectedStatusCode) {

                SystemException targetSystemException = ErrorResponse.reconstructSystemException(response, List.of(CoreErrorCode.class, BpcErrorCode.class));
                if (targetSystemException != null) {
                    throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, this.deploymentSide, targetSystemException.getMessage(), targetSystemException.getProperties());
                }

                throw new DeploymentSystemException(
                    CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_STATUS_CODE", MapUtil.mapOf(
                    "endpoint", targetUrl,
                    "statusCode", response.getStatus(),
                    "expectedStatusCode", expectedStatusCode,
                    "response", respString
                )
                );
            }
            return respString;
        } catch (DeploymentSystemException ex) {
            // never wrap system exceptions
            throw ex;
        } catch (Exception ex) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_EXCEPTION", MapUtil.mapOf(
                "endpoint", targetUrl,
                "error", ex.getMessage()
            ), ex
            );
        }
    }

    /**
     * Posts prebuilt multipart bytes with the content type taken from the MimeMultipartData,
     * without query parameters. It otherwise follows the same 60-second wait, status check and
     * error wrapping as the JSON post.
     */
    private String httpPostToEndpoint(String endpoint, Map<String, Object> additionalHeaders, MimeMultipartData mimeMultipartData, int expectedStatusCode) throws DeploymentSystemException {
        LOGGER.info("httpPostJsonToEndpoint endpoint={}, additionalHeaders={}, mimeMultipartData=..., expectedStatusCode={}", endpoint, additionalHeaders, expectedStatusCode);
        final String targetUrl = this.serverUrl.trim() + endpoint;
        try {
            final WebTarget target = this.restWebServiceClient.target(targetUrl);
            final Invocation.Builder invocationBuilder = createInvocationBuilder(target, additionalHeaders);
            final Future<Response> futureResponse;
            // The whole multipart body is held in one byte array, so its size is bounded by
            // memory.
            Entity<byte[]> entity = Entity.entity(mimeMultipartData.getBodyBytes(), mimeMultipartData.getContentType());
            futureResponse = invocationBuilder.buildPost(entity).submit(Response.class);
            final Response response = futureResponse.get(60, java.util.concurrent.TimeUnit.SECONDS);

            // buffered, so that the error response below can read the body again
            response.bufferEntity();
            final String respString = response.readEntity(String.class);

            if (response.getStatus() != expectedStatusCode) {

                SystemException targetSystemException = ErrorResponse.reconstructSystemException(response, List.of(CoreErrorCode.class, BpcErrorCode.class));
                if (targetSystemException != null) {
                    throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, this.deploymentSide, targetSystemException.getMessage(), targetSystemException.getProperties());
                }

                throw new DeploymentSystemException(
                    CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_STATUS_CODE", MapUtil.mapOf(
                    "endpoint", targetUrl,
                    "statusCode", response.getStatus(),
                    "expectedStatusCode", expectedStatusCode,
                    "response", respString
                )
                );
            }
            return respString;
        } catch (DeploymentSystemException ex) {
            // never wrap system exceptions
            throw ex;
        } catch (Exception ex) {
            throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, this.deploymentSide, "CORE_ERROR_DEPLOYMENT_UNEXPECTED_HTTP_POST_EXCEPTION", MapUtil.mapOf(
                "endpoint", targetUrl,
                "error", ex.getMessage()
            ), ex
            );
        }
    }

    /**
     * Delivers status information about the other BPC system.
     * Throws an exception if the status could not be fetched or is empty.
     *
     * @return status information as Map
     */
    public Map<String, Object> getStatus() throws DeploymentSystemException, IOException {
        LOGGER.info("getStatus");

        // responseIsMandatory is true, so an empty status reply fails before JSON parsing is
        // attempted.
        final String resp = httpMethodFromEndpoint("GET", "/cxf/bpc-core/status", null, this.additionalHttpHeaders, 200, true);

        return JsonUtil.getInstance().jsonStringAsMap(resp);
    }

    /**
     * Exports all ModuleConfigurations from this BPC System and return it as Map Object.
     *
     * @return ModuleConfiguration data as Map Object
     */
    public Map<String, Object> getModuleConfigurations() throws DeploymentSystemException, IOException {
        LOGGER.info("getModuleConfigurations");

        // Same endpoint as testConnection, but here the JSON body is parsed into a map.
        final String resp = httpMethodFromEndpoint("GET", "/cxf/bpc-core/configuration", null, this.additionalHttpHeaders, 200, true);

        return JsonUtil.getInstance().jsonStringAsMap(resp);
    }

    /**
     * Get all ModuleConfigurations based on a snapshot from a BPC target system.
     *
     * @param snapshotName name of the snapshot to use as base for this export
     * @return the ModuleConfigurations as Map Object
     */
    public Map<String, Object> getModuleConfigurationsFromBackup(String snapshotName) throws DeploymentSystemException, IOException {
        LOGGER.info("getModuleConfigurationsFromBackup snapshotName={}", snapshotName);

        // The body must be non-empty and is parsed the same way as in getModuleConfigurations.
        final String resp = httpMethodFromEndpoint("GET", "/cxf/bpc-core/configuration/backups/export/" + snapshotName, null, this.additionalHttpHeaders, 200, true);

        return JsonUtil.getInstance().jsonStringAsMap(resp);
    }

    /**
     * Uploads a DeploymentData Object to this system.
     * If enableMaintenanceMode is set to true the server turns on maintenance mode.
     *
     * @param deploymentData         the DeploymentData Object with the data to import
     * @param enableMaintenanceMode  true if the maintenance mode should be enabled
     * @param validate               true if the target system should validate the data
     * @return the response of the target system
     */
    public String uploadDeploymentData(DeploymentData deploymentData, boolean enableMaintenanceMode, boolean validate) throws JsonProcessingException, DeploymentSystemException {
        LOGGER.info("uploadDeploymentData deploymentData=..., enableMaintenanceMode={}, validate={}", enableMaintenanceMode, validate);

        // Both flags go as query parameters, e.g. enableMaintenanceMode=true and validate=false.
        // The body is the whole DeploymentData serialized to JSON and sent unzipped.
        return httpPostJsonToEndpoint(
            "/cxf/bpc-deployment/deployment/import",
            MapUtil.mapOf(
                "enableMaintenanceMode", enableMaintenanceMode,
                "validate", validate
            ),
            this.additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(deploymentData),
            200,
            false
        );

    }

    /**
     * Sends ModuleConfigurations to this system for migration.
     * @param modulesConfigToMigrate the ModuleConfigurations to migrate
     * @return the response of the target system
     * @throws JsonProcessingException the ModuleConfigurations can not be converted to JSON
     */
    public String migrateModulesConfig(Map<String, Object> modulesConfigToMigrate) throws JsonProcessingException, DeploymentSystemException {
        LOGGER.info("migrateModulesConfig modulesConfigToMigrate=...");

        // Sends the map as an unzipped JSON body without query parameters and returns the reply
        // text, which may be empty.
        return httpPostJsonToEndpoint(
            "/cxf/bpc-deployment/deployment/migrate",
            null,
            this.additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(modulesConfigToMigrate),
            200,
            false
        );
    }

    /**
     * Posts the bundle IDs as a JSON array, for example [3, 7], and parses the reply into
     * MimeMultipartDataImpl; the result has the type that uploadBundles takes.
     */
    public MimeMultipartData downloadBundles(List<Number> bundleIDs) throws IOException, DeploymentSystemException {
        LOGGER.info("downloadBundles bundleIDs={}", bundleIDs);

        final String downloadedBundles = httpPostJsonToEndpoint(
            "/cxf/bpc-deployment/deployment/bundles/download",
            null,
            this.additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(bundleIDs),
            200,
            false
        );
        return JsonUtil.getInstance().convertJsonStringToPojo(downloadedBundles, MimeMultipartDataImpl.class);
    }

    /**
     * Upload multiple Bundles Object to this system as Multi Form Data.
     *
     * @param bundlesAsMultipartData To send all needed Bundles as one MIME Multipart Form Data
     * @return the response of the target system
     */
    public String uploadBundles(MimeMultipartData bundlesAsMultipartData) throws DeploymentSystemException {
        LOGGER.info("uploadBundles bundlesAsMultipartData=...");

        // The bundles travel as raw multipart bytes, not JSON, so the multipart sender is used.
        return httpPostToEndpoint(
            "/cxf/bpc-deployment/deployment/bundles/import",
            this.additionalHttpHeaders,
            bundlesAsMultipartData,
            200
        );

    }

    /**
     * Parses the non-empty reply into a map of string keys to IndexInfo.
     */
    public Map<String, IndexInfo> getIndexInfos() throws DeploymentSystemException, JsonProcessingException {
        LOGGER.info("getIndexInfos");

        final String resp = httpMethodFromEndpoint("GET", "/cxf/bpc-deployment/deployment/indices", null, this.additionalHttpHeaders, 200, true);

        // A mapper is borrowed from the pool and returned in finally, so it goes back even when
        // readValue throws JsonProcessingException.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // The anonymous TypeReference keeps the generic type Map<String, IndexInfo> at
            // runtime, so values are built as IndexInfo rather than plain maps.
            return mapper.readValue(resp, new TypeReference<Map<String, IndexInfo>>() {
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * The index name is form-encoded into one path segment, e.g. 'my index/a' becomes
     * 'my+index%2Fa'. The reply is read as DeploymentIndexInfo with a pooled mapper.
     */
    public DeploymentIndexInfo getDeploymentIndexInfo(String indexName) throws DeploymentSystemException, JsonProcessingException {
        LOGGER.info("getDeploymentIndexInfo indexName={}", indexName);

        final String resp = httpMethodFromEndpoint("GET", "/cxf/bpc-deployment/deployment/index/" + URLEncoder.encode(indexName, StandardCharsets.UTF_8) + "/info", null, this.additionalHttpHeaders, 200, true);

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(resp, new TypeReference<DeploymentIndexInfo>() {
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Posts the index description, gzip-compressed, to the alias's prepare endpoint with
     * delete_existing as query parameter. The reply body is discarded, so only a status other than
     * 200 or a transport error signals failure.
     */
    public void prepareIndex(String alias, DeploymentIndexInfo indexInfo, boolean deleteExistingIndex) throws DeploymentSystemException, JsonProcessingException {
        LOGGER.info("prepareIndex alias={}, indexInfo={}, deleteExistingIndex={}", alias, indexInfo, deleteExistingIndex);

        httpPostJsonToEndpoint(
            "/cxf/bpc-deployment/deployment/index/" + URLEncoder.encode(alias, StandardCharsets.UTF_8) + "/prepare",
            Map.of("delete_existing", deleteExistingIndex),
            this.additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(indexInfo),
            200,
            true
        );
    }

    /**
     * Starts a paged read of an index: blocksize is sent as query parameter, and the non-empty
     * reply becomes the first DeploymentIndexData. downloadSubsequentIndexBlock and
     * releaseScrollId then address the same index with a scroll id under .../download/.
     */
    public DeploymentIndexData downloadFirstIndexBlock(String indexNameOrAlias, int blockSize) throws DeploymentSystemException, JsonProcessingException {
        LOGGER.info("downloadFirstIndexBlock indexNameOrAlias={}, blockSize={}", indexNameOrAlias, blockSize);

        final String resp = httpMethodFromEndpoint(
            "GET",
            "/cxf/bpc-deployment/deployment/index/" + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/download",
            MapUtil.mapOf("blocksize", blockSize),
            this.additionalHttpHeaders,
            200,
            true
        );

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(resp, new TypeReference<DeploymentIndexData>() {
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Reads the next block for a scroll id; the GET goes to the same path that releaseScrollId
     * later deletes.
     */
    public DeploymentIndexData downloadSubsequentIndexBlock(String indexNameOrAlias, String scrollId) throws DeploymentSystemException, JsonProcessingException {
        LOGGER.info("downloadSubsequentIndexBlock indexNameOrAlias={}, scrollId={}", indexNameOrAlias, scrollId);

        final String resp = httpMethodFromEndpoint(
            "GET",
            "/cxf/bpc-deployment/deployment/index/" + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/download/" + scrollId,
            null,
            this.additionalHttpHeaders,
            200,
            true
        );

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(resp, new TypeReference<DeploymentIndexData>() {
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Ends a paged read by sending DELETE to the scroll path; a 200 with an empty body counts as
     * success.
     */
    public void releaseScrollId(String indexNameOrAlias, String scrollId) throws DeploymentSystemException {
        LOGGER.info("releaseScrollId indexNameOrAlias={}, scrollId={}", indexNameOrAlias, scrollId);

        httpMethodFromEndpoint(
            "DELETE",
            "/cxf/bpc-deployment/deployment/index/" + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/download/" + scrollId,
            null,
            this.additionalHttpHeaders,
            200,
            false
        );
    }

    /**
     * Uploads only the data part of the block, gzip-compressed as JSON; the reply body is ignored.
     */
    public void uploadIndexData(String indexNameOrAlias, DeploymentIndexData indexData) throws DeploymentSystemException, JsonProcessingException {
        LOGGER.info("uploadIndexData indexNameOrAlias={}, indexData=...", indexNameOrAlias);

        httpPostJsonToEndpoint(
            "/cxf/bpc-deployment/deployment/index/" + URLEncoder.encode(indexNameOrAlias, StandardCharsets.UTF_8) + "/upload",
            null,
            this.additionalHttpHeaders,
            JsonUtil.getInstance().convertPojoToJsonString(indexData.getData()),
            200,
            true
        );
    }

    /**
     * Succeeds only when the configuration endpoint answers 200 with a non-empty body; the body
     * itself is discarded.
     */
    public void testConnection() throws DeploymentSystemException {
        httpMethodFromEndpoint("GET", "/cxf/bpc-core/configuration", null, this.additionalHttpHeaders, 200, true);
    }

    @Override
    public String toString() {
        // The API key is printed as asterisks so it does not appear in this string; the headers
        // are printed as they are.
        return "DeploymentSystem{" +
            "deploymentSide=" + deploymentSide +
            ", serverUrl='" + serverUrl + '\'' +
            ", apiKey='******'" +
            ", additionalHttpHeaders=" + additionalHttpHeaders +
            '}';
    }
}
