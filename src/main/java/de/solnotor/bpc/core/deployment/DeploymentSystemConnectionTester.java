/*
 * Checks backend connections of the deployment-system type for the connection test framework:
 * canBeUsedToPerformConnectionTest picks the matching module instances, and performConnectionTest
 * builds a DeploymentSystem from the instance configuration, runs its test and then destroys it.
 * Every failure while building or testing is rethrown as ConnectionTestException.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.deployment.DeploymentSide;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tests a backend connection of type "deployment_system": its configuration must answer with its
 * URL and API key (see {@link DeploymentSystem#testConnection()}).
 */
public class DeploymentSystemConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentSystemConnectionTester.class);

    @Override
    public void destroy() {
        LOGGER.info("destroy");
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        // All three conditions must hold; a null instance or parent module gives false instead of
        // an exception.
        return moduleInstance != null && moduleInstance.getParentModule() != null
                && DeploymentManagerImpl.BACKEND_CONNECTION_MODULE_ID.equals(moduleInstance.getParentModule().getModuleId())
                && DeploymentManagerImpl.INSTANCE_TYPE_DEPLOYMENT_SYSTEM.equals(moduleInstance.getInstanceType());
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        DeploymentSystem deploymentSystem = null;
        try {
            // The system is built with side Unknown; testData is not read.
            deploymentSystem = new DeploymentSystem(DeploymentSide.Unknown, moduleInstance.getConfiguration());
            deploymentSystem.testConnection();
        } catch (Exception ex) {
            // Catching Exception wraps construction and test failures alike, runtime exceptions
            // included.
            throw new ConnectionTestException(ex);
        } finally {
            // Still null when the constructor threw, so there is nothing to destroy.
            if (deploymentSystem != null) {
                try {
                    deploymentSystem.destroy();
                } catch (Exception ex) {
                    // A failing destroy is only logged, so it neither hides the test's exception
                    // nor fails a test that passed.
                    LOGGER.warn("Closing {} failed.", deploymentSystem, ex);
                }
            }
        }
    }

}
