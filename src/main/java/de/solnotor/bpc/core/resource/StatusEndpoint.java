/*
 * Serves the REST resource under "status": a local and a remote status view, a combined health
 * check, single health probes, a session list and a master-server check. onStartup creates one
 * service tracker per dependency and onShutdown stops them. The request methods read those
 * trackers, so they rely on onStartup having run first. getLocalStatus picks how much data to
 * return from the caller's role. getRemoteStatus forwards an admin's request to the same local
 * status endpoint on a connected server. getHealth calls the single probes in a fixed order and
 * returns the first answer that is not 200. Most probes turn exceptions into an ErrorResponse, but
 * the OpenSearch probe turns any Throwable into a plain 503.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.ActiveSessions;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.util.BpcTrustStore;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.client.Node;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

@Path("status")
@Tag(name = "Status API", description = "These are the status endpoints.")
public class StatusEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(StatusEndpoint.class);

    /**
     * Request timeout for the identity provider health call in getIdentityProviderHealth, here 5
     * seconds.
     */
    private static final int IDP_HEALTH_CHECK_TIMEOUT_MILLIS = 5000;

    /**
     * Kept from the constructor. onStartup uses it to create the trackers, getLocalStatus passes
     * it into the status objects, and getBpcStatus uses it to inspect bundles.
     */
    private final BundleContext bundleContext;

    /**
     * All trackers stay null until onStartup assigns them. Any request handled before that fails
     * when it dereferences a tracker.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<LogService> karafLogServiceTracker;


    /**
     * Only stores the context. No tracker is opened here, so onStartup must follow before the
     * endpoints can be used.
     */
    public StatusEndpoint(BundleContext bundleContext) {
        LOGGER.info("StatusEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Must run before the first request. Each tracker follows one service type through the bundle
     * context used by every endpoint below.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        karafLogServiceTracker = new BpcServicesTracker<>(bundleContext, LogService.class);
    }

    /**
     * stopAll receives this endpoint instance, whose tracker fields were filled by onStartup.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * All nine services are fetched before the caller is classified, so a failure to get any of
     * them produces an error response even for a caller who would only get the empty answer. An
     * admin session, or a request recognised as coming from another BPC server, receives
     * BpcStatusAdminImpl. Any other session receives the smaller BpcStatusUserImpl. A request with
     * no session receives 200 with no body.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Get the status of the local BPC server.",
            description = "Get the status of the local BPC server."
    )
    @ReturnDescription("Depending on the user session more or less data is returned as JSON.")
    public Response getLocalStatus(@Context HttpHeaders httpHeaders,
                                   @Context HttpServletRequest servletRequest) {
        LOGGER.debug("getLocalStatus");

        try {
            ModuleManager moduleManager = moduleManagerTracker.getService();
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            LicenseService licenseService = licenseServiceTracker.getService();
            LogService karafLogService = karafLogServiceTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(servletRequest);
            // getRemoteStatus calls this endpoint on other servers with the X-Active-Active header
            // set to its own server UUID. On the remote side the admin view then depends on this
            // check and not on a user session.
            if ((userSession != null && userSession.hasRole("bpcadmin")) || CoreModule.isRequestFromOtherBpcServer(httpHeaders, coreBundleConfiguration, openSearchBpcPluginManager)) {
                return Response.ok(new BpcStatusAdminImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService, clientSessionManager, replicationManager, databaseManager, oss, openSearchBpcPluginManager, karafLogService)).build();
            } else if (userSession != null) {
                return Response.ok(new BpcStatusUserImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService)).build();
            } else {
                // Callers without a session still get 200, only without a body, so the status code
                // alone does not show whether access was granted.
                return Response.ok().build();
            }

        } catch (Exception ex) {
            LOGGER.error("Exception while getting the local server status", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(httpHeaders)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Only admin sessions reach the remote call. Everyone else gets 200 with no body, as in the
     * local view. The connected server is found by UUID through the plugin manager. Its JSON body
     * is returned as an unparsed string.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @Path("/server/{serverUUID}")
    @BpcEndpoint
    @OperationDescription(
            summary = "Get the status of a remote BPC server.",
            description = "Get the status of a remote BPC server."
    )
    @ReturnDescription("The requested data as JSON.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response getRemoteStatus(@Parameter(description = "the UUID of the BPC server to get the status for") @PathParam("serverUUID") String serverUUID,
                                    @Context UriInfo uriInfo,
                                    @Context HttpHeaders httpHeaders,
                                    @Context HttpServletRequest servletRequest) {
        LOGGER.debug("getRemoteStatus serverUUID={}", serverUUID);

        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(servletRequest);

            if (userSession == null || !userSession.hasRole("bpcadmin")) {
                return Response.ok().build();
            }

            // Declared outside the inner try so the finally block can close the client whether the
            // remote call succeeds or throws.
            Client client = null;
            try {
                // To make service calls to other server
                client = RestWebServiceClientFactory.newClient(false);

                // If the lookup yields null for an unknown UUID, the dereference on the next line
                // throws, and the outer catch turns this into an error response.
                ConnectedServerDTO connectedServer = openSearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID(serverUUID);
                String remoteServerUrl = uriInfo.getRequestUri().getScheme() + "://" + connectedServer.getServerStateInfo().getServerAddress() + ":" + connectedServer.getServerStateInfo().getServerHttpPort() + "/cxf/bpc-core/status";
                // get(String.class) throws for a remote status outside 2xx. The outer catch then
                // turns it into an error response, so only successful remote answers are relayed.
                String remoteServerResponse = client.target(new URI(remoteServerUrl))
                        .request(MediaType.APPLICATION_JSON)
                        .header("X-Active-Active", coreBundleConfiguration.getServerUUID())
                        .get(String.class);

                return Response.ok(remoteServerResponse).build();

            } finally {
                if (client != null) {
                    client.close();
                }
            }
        } catch (Exception ex) {

            LOGGER.error("Exception while getting the remote server status", ex);
            return ErrorResponse.forException(ex).languageFrom(httpHeaders).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Runs the probes as plain method calls in the order bpc bundles, maintenance, OpenSearch,
     * license, identity provider, and stops at the first one that does not return 200. That
     * response, a 503 or an error response, is returned as it is. The identity provider probe is
     * the exception: any result other than 200 there is replaced by a bare 503.
     */
    @GET
    @Path("/health")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "All health status are fine"),
            @ApiResponse(responseCode = "503", description = "At least one health status is not fine")
    })
    @OperationDescription(
            summary = "Retrieve health information.",
            description = """
            Get the following health infos in one call:
            
            - status of loaded bundles
            - maintenance mode status
            - license status
            - OpenSearch status
            - Identity-Provider status (if endpoint is configured)
            """
    )
    public Response getHealth(@Context HttpHeaders hh) {
        LOGGER.info("getHealth");

        try {

            // getBpcStatus, getMaintenanceStatus and getLicenseStatus catch their own exceptions,
            // and getOpenSearchStatus catches every Throwable. Their failures therefore arrive
            // here as responses whose status is compared with 200, not as exceptions.
            Response bpcStatusResponse = getBpcStatus(hh);
            if (bpcStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                return bpcStatusResponse;
            }

            Response maintenanceStatus = getMaintenanceStatus(hh);
            if (maintenanceStatus.getStatus() != Response.Status.OK.getStatusCode()) {
                return maintenanceStatus;
            }

            Response openSearchStatusResponse = getOpenSearchStatus();
            if (openSearchStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                return openSearchStatusResponse;
            }

            Response licenseStatusResponse = getLicenseStatus(hh);
            if (licenseStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                return licenseStatusResponse;
            }

            Response idpHealthStatusResponse = getIdentityProviderHealth(hh);
            if (idpHealthStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                // The identity provider answer, including any error body, is discarded here and
                // only the status 503 is kept.
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            return Response.ok().build();

        } catch (Exception ex) {
            LOGGER.error("Exception while getting the health state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Returns 200 when BpcBundleUtil reports all BPC bundles in the bundle context as working,
     * otherwise 503. The exact bundle states checked are decided by that utility.
     */
    @GET
    @Path("/bpc")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Karaf is running and all BPC modules are not in state 'Resolved' and not in state 'Failure`"),
            @ApiResponse(responseCode = "503", description = "At least one BPC module is in state 'Resolved' or 'Failure'")
    })
    @OperationDescription(
            summary = "Get the status of all loaded BPC modules/bundles.",
            description = "Get the status of all loaded BPC modules/bundles."
    )
    public Response getBpcStatus(@Context HttpHeaders hh) {
        LOGGER.info("getBpcStatus");
        try {
            if (BpcBundleUtil.areAllBpcBundlesInWorkingState(bundleContext)) {
                return Response.ok().build();
            } else {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

        } catch (Exception ex) {
            LOGGER.error("Exception while getting the bpc state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * Fetches the module with id "_core" and casts it to CoreModule. A missing module or a
     * different type throws, and the catch turns that into an error response instead of a 503. An
     * enabled maintenance mode gives 503.
     */
    @GET
    @Path("/maintenance")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "BPC is not in maintenance mode"),
            @ApiResponse(responseCode = "503", description = "BPC is in maintenance mode")
    })
    @OperationDescription(
            summary = "Get the maintenance mode status.",
            description = "Get the maintenance mode status."
    )
    public Response getMaintenanceStatus(@Context HttpHeaders hh) {
        LOGGER.info("getMaintenanceStatus");
        try {
            // The same lookup and cast also appear in getIdentityProviderHealth and
            // getMasterServerStatus.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            if (coreModule.isMaintenanceModeEnabled()) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Exception while getting the maintenance mode state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * Three outcomes: no configuration gives 503, no health URL gives 200 without any network
     * call, and otherwise the result of a GET to the configured URL decides.
     */
    @GET
    @Path("/identity-provider")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The identity provider is healthy (or the idp health endpoint is not configured)"),
            @ApiResponse(responseCode = "503", description = "The identity provider is not healthy")
    })
    @OperationDescription(
            summary = "Get the health status of the identity provider.",
            description = """
            Get the health status of the identity provider.
            The idp health endpoint can be configured by the setting `identityProvider_healthEndpoint`.
            If the setting is not configured, this endpoint signals success.
            """
    )
    public Response getIdentityProviderHealth(@Context HttpHeaders hh) {
        LOGGER.info("checkIdentityProviderReadiness");
        try {
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            IdentityProviderConfiguration config = coreModule.getCurrentIdentityProviderConfiguration();
            // A missing configuration counts as unhealthy, unlike a configuration that only lacks
            // the health URL.
            if (config == null) {
                LOGGER.warn("No identity provider configuration found");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            String idpHealthEndpoint = config.getIdentityProviderHealthCheckUrl();
            // Both null and the empty string mean the check is not configured and count as
            // healthy.
            if (idpHealthEndpoint == null || idpHealthEndpoint.isEmpty()) {
                LOGGER.info("No identity provider health endpoint configured. Skipping check...");
                return Response.ok().build();
            }

            // The timeout applies to this single request. If the provider does not answer within 5
            // seconds, send throws, and the catch returns an error response.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(new URI(idpHealthEndpoint))
                    .GET()
                    .timeout(Duration.ofMillis(IDP_HEALTH_CHECK_TIMEOUT_MILLIS))
                    .build();
            // A new HttpClient is built for every call. Its SSL context comes from BpcTrustStore,
            // so https health URLs are checked against that trust store.
            HttpClient client = HttpClient.newBuilder().sslContext(BpcTrustStore.getInstance().getBpcSslContext()).build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as healthy. A 204, or a redirect (the java.net.http client
            // does not follow redirects by default), gives 503.
            if (resp.statusCode() == 200) {
                return Response.ok().build();
            } else {
                LOGGER.warn("Identity Provider health check failed: {}", resp.body());
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Exception while getting the identity provider health state", ex);
            // Malformed URIs, connection failures and timeouts end here. getHealth then replaces
            // this response with a bare 503 whenever its status is not 200.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * Healthy only when a license is set and getLicense returns a non-null license that is not
     * expired. Each failed condition gives a plain 503.
     */
    @GET
    @Path("/license")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "BPC license is valid"),
            @ApiResponse(responseCode = "503", description = "BPC license is invalid")
    })
    @OperationDescription(
            summary = "Get the license status.",
            description = "Get the license status."
    )
    public Response getLicenseStatus(@Context HttpHeaders hh) {
        LOGGER.info("getLicenseStatus");
        try {
            LicenseService licenseService = licenseServiceTracker.getService();
            // Checked before getLicense, so the case where no license is set never reaches the
            // expiry test.
            if (!licenseService.isLicenseSet()) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            License license = licenseService.getLicense();
            if (license == null || license.isExpired()) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Exception while getting the license state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * Unlike the other probes it takes no headers and builds no ErrorResponse. Every Throwable,
     * including errors thrown by the client library, becomes a plain 503. It checks in turn for a
     * client, for at least one configured node and for cluster health not RED, so YELLOW still
     * passes.
     */
    @GET
    @Path("/opensearch")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = """
                    The OpenSearch Service is not healthy due to one of the following reasons:
                    
                    * No connection to OpenSearch
                    * No nodes available
                    * Cluster health status is 'red'
                    """)
    })
    @OperationDescription(
            summary = "Get the OpenSearch status.",
            description = "Get the OpenSearch status."
    )
    public Response getOpenSearchStatus() {
        LOGGER.info("getOpenSearchStatus");
        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();
            if (osClient == null) {
                LOGGER.warn("No OpenSearch client available");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            // getNodes lists the nodes the low-level client is set up with. An empty list means no
            // request could be routed at all.
            List<Node> nodes = osClient.getLowLevelClient().getNodes();
            if (nodes == null || nodes.isEmpty()) {
                LOGGER.warn("No OpenSearch nodes found.");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            ClusterHealthRequest request = new ClusterHealthRequest();
            // The 30-second timeout is sent with the cluster health request. The call below blocks
            // until the cluster answers or the client gives up.
            request.timeout(TimeValue.timeValueSeconds(30));
            ClusterHealthResponse healths = osClient.cluster().health(request, RequestOptions.DEFAULT);

            ClusterHealthStatus clusterStatus = healths.getStatus();
            LOGGER.info("Cluster state: {}", clusterStatus);

            // Only RED is rejected. A GREEN or YELLOW cluster falls through to 200.
            if (clusterStatus == ClusterHealthStatus.RED) {
                LOGGER.warn("OpenSearch cluster in state RED");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            return Response.ok().build();
        } catch (Throwable ex) {
            LOGGER.error("Exception while querying the OpenSearch state", ex);
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }


    /**
     * Guarded by the right getSessionStatus through BpcRightRequired. All sessions known to the
     * client session manager are wrapped in ActiveSessions for the JSON body.
     */
    @GET
    @Path("/sessions")
    @BpcRightRequired(right = "getSessionStatus")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Get a list of all sessions.",
            description = "Get a list of all sessions."
    )
    @ReturnDescription("The requested data as JSON.")
    public Response getSessionStatus(@Context HttpHeaders hh) {
        LOGGER.info("getSessionStatus");
        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            ActiveSessions sessions = new ActiveSessions(clientSessionManager.getAllSessions());
            return Response.ok(sessions).build();
        } catch (Exception ex) {
            LOGGER.error("Exception while getting the session status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * Returns 200 only when the core module reports this server as master, otherwise 503. As in
     * getMaintenanceStatus, a missing or wrongly typed "_core" module gives an error response.
     */
    @GET
    @Path("/clustermaster")
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "BPC is the master server"),
            @ApiResponse(responseCode = "503", description = "BPC is not the master server")
    })
    @OperationDescription(
            summary = "To check if this is the BPC master server.",
            description = "To check if this is the BPC master server."
    )
    public Response getMasterServerStatus(@Context HttpHeaders hh) {
        LOGGER.info("getMasterServerStatus");

        try {
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            if (coreModule.isMasterServer()) {
                return Response.ok().build();
            }
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        } catch (Exception ex) {
            LOGGER.error("Exception while getting the master server status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
