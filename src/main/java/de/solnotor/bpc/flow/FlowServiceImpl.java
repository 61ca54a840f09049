/*
 * Proxies HTTP GET, POST, PUT and DELETE requests to the backend of a named flow module instance.
 * For each request it gets the module manager through a service tracker and looks up the module
 * with id "flow" and then the instance with the given id. It builds a proxy call configuration
 * from that instance, adds a server UUID header taken from the core bundle configuration, and
 * hands the request to a new HttpProxyCall. The two trackers created in the constructor are the
 * only state shared between requests. shutdownService passes this service to
 * BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FlowServiceImpl implements FlowService, BpcService {

    /**
     * The logger is obtained for HttpProxyServiceImpl.class, so this service's entries appear
     * under that logger name rather than FlowServiceImpl.
     */
    private static final Logger LOGGER = LogManager.getLogger(HttpProxyServiceImpl.class);
    private final BundleContext bundleContext;
    /**
     * Resolves the ModuleManager on each lookup through this tracker instead of holding a direct
     * reference to it.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Supplies the server UUID that is attached as a header to every proxied request.
     */
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public FlowServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        moduleManagerTracker = new BpcServicesTracker<ModuleManager>(bundleContext, ModuleManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public ModuleConfiguration getConfig(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The casts assume that the module registered as "flow" is a FlowModule and that its
        // instances are FlowModuleInstance objects. If either is another type, the cast throws
        // ClassCastException.
        FlowModule flowModule = (FlowModule) moduleManagerTracker.getService().getModuleById("flow");
        FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);
        return flowInstance.getConfiguration();
    }

    /**
     * A new configuration and HttpProxyCall are built for every request, so nothing from the
     * instance is cached here. Each call reads the instance's current configuration.
     */
    private HttpProxyCall getHttpProxyCallForFlowInstance(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        FlowModule flowModule = (FlowModule) moduleManagerTracker.getService().getModuleById("flow");
        FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);
        final HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance(flowInstance);
        // The header is added to a fresh config each time, so repeated requests do not pile up
        // duplicate X-BPC-Server-UUID headers.
        config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());
        return new HttpProxyCall(config);  	
    }

    @Override
    public Response doGet(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The format string has four placeholders for four arguments, so only the id, the paths
        // and the UriInfo are logged. Headers and the user session show up only as literal "...".
        LOGGER.info("doGet flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForFlowInstance(flowInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession);
    }

    @Override
    public Response doPost(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPost flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // The body bytes are forwarded unchanged, and the log line above leaves out their content.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    @Override
    public Response doPut(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPut flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // This follows the same lookup-and-delegate path as doPost, and the body is again passed
        // through as raw bytes.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doPut(targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    @Override
    public Response doDelete(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doDelete flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // Like doGet, this carries no body, and any lookup exception thrown by the helper reaches
        // the caller before any proxying happens.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doDelete(targetPath, targetUrl, uriInfo, headers, userSession);
    }

}
