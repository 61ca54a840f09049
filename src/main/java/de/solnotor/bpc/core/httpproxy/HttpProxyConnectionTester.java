/*
 * Runs connection tests for backend-connection module instances of type http_proxy. It builds a
 * call config from the module instance, adds the server UUID taken from the tracked core bundle
 * configuration service as a header, and runs HttpProxyCall.doConnectionTest. The tracker is
 * created from the bundle context in the constructor, and destroy hands this instance to stopAll.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpProxyConnectionTester implements ConnectionTester {

    private final static Logger LOGGER = LogManager.getLogger(HttpProxyConnectionTester.class);

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public HttpProxyConnectionTester(BundleContext bundleContext) {
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // A null module instance is rejected. Both the parent module id and the instance type are
        // compared ignoring case.
        if (moduleInstance != null && "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())
                && "http_proxy".equalsIgnoreCase(moduleInstance.getInstanceType())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        try {
            final HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(moduleInstance);
            // Every test call gets a new config and a new HttpProxyCall, so the UUID header is
            // added to this test's config only.
            config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());
            HttpProxyCall httpProxyCall = new HttpProxyCall(config);
            httpProxyCall.doConnectionTest(testData);
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }
}
