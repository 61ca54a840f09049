/*
 * Routes the connection test of a backend connection's data_source instance to the
 * DatabaseManager, which opens and validates a connection of the DataSource registered under the
 * instance's ID.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.db.DatabaseManager;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Tests the "data_source" instances of the backend connections: opens a connection of the data
 * source named after the instance through the DatabaseManager.
 */
public class DataSourceConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(DataSourceConnectionTester.class);

    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public DataSourceConnectionTester(BundleContext bundleContext) {
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        // A null instance gives false; the parent module ID and the instance type are both
        // compared ignoring case.
        return moduleInstance != null
                && DataSourceSettings.BACKEND_CONNECTION_MODULE_ID.equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())
                && DataSourceSettings.INSTANCE_TYPE_DATA_SOURCE.equalsIgnoreCase(moduleInstance.getInstanceType());
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performConnectionTest moduleInstance={}", moduleInstance.getModuleId());
        // The instance's module ID serves as the data source name, as DataSourceSettings names
        // each data source after it. A ConnectionTestException passes unchanged to keep its
        // message; anything else, such as a missing DatabaseManager, is wrapped.
        try {
            databaseManagerTracker.getService().performConnectionTest(moduleInstance.getModuleId());
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

}
