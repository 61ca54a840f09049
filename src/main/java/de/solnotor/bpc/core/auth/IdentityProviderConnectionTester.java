/*
 * Runs connection tests for identity provider instances of the backendconnection module.
 * canBeUsedToPerformConnectionTest accepts only such instances. performConnectionTest wraps the
 * instance's configuration, reads the provider name and hands off to a test for that provider. It
 * turns any other exception into a ConnectionTestException, so callers see only one exception
 * type. The BundleContext given at construction is used to look up services and to build the
 * provider objects under test.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitBackingEngine;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class IdentityProviderConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(IdentityProviderConnectionTester.class);

    
    /**
     * Used to track the DatabaseManager service, and passed to the OIDC and Keycloak provider
     * objects.
     */
    private final BundleContext bundleContext;
    
    
    public IdentityProviderConnectionTester(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }
    
    
    /**
     * Holds no resources, so destroy only logs.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
    }
    
    
    /**
     * Both checks ignore case. Example: an instance of module "BackendConnection" with type
     * "IDENTITY_PROVIDER" passes. A null instance returns false.
     */
    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance={}", "...");
        
        // This connection tester can be used for identity provider instances in the backendconnection module.
        if (moduleInstance == null 
                || !"backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())
                || !"identity_provider".equalsIgnoreCase(moduleInstance.getInstanceType())) {
            
            return false;
        }

        return true;
    }

    
    /**
     * Provider names are matched ignoring case. When no name is set, the configuration's default
     * applies. An unknown name fails with a message template whose idpName placeholder is filled
     * from the map passed with it. A ConnectionTestException is rethrown as it is, so it is not
     * wrapped twice.
     */
    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performConnectionTest moduleInstance=..., testData=...");
        
        try {
            IdentityProviderConfiguration idpConfiguration = new IdentityProviderConfiguration(moduleInstance.getConfiguration());
            String idpName = idpConfiguration.getIdentityProviderName();
            
            if ("karaf".equalsIgnoreCase(idpName)) {
                performKarafConnectionTest(idpConfiguration, testData);
            } else if ("jdbc".equalsIgnoreCase(idpName)) {
                performJdbcConnectionTest(idpConfiguration, testData);
            } else if ("inubit".equalsIgnoreCase(idpName)) {
                performInubitConnectionTest(idpConfiguration, testData);
            } else if ("oidc".equalsIgnoreCase(idpName)) {
                performOidcConnectionTest(idpConfiguration, testData);
            } else if ("keycloak".equalsIgnoreCase(idpName)) {
                performKeycloakConnectionTest(idpConfiguration, testData);
            } else {
                throw new ConnectionTestException("Invalid identity provider name: ${idpName}", MapUtil.mapOf("idpName", idpName));
            }
            
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }
    
    private void performKarafConnectionTest(IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performKarafConnectionTest idpConfiguration=..., testData=...");
    }

    /**
     * Gets the DatabaseManager through a tracker in try-with-resources, so the tracker is closed
     * after the test whether or not it fails. It then tests the data source named in the
     * configuration. The outer try turns everything except a ConnectionTestException, including
     * errors from the tracker, into one.
     */
    private void performJdbcConnectionTest(IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performJdbcConnectionTest idpConfiguration=..., testData=...");

        try {
            try (
                BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
            ) {
                DatabaseManager databaseManager = databaseManagerTracker.getService();

                String dataSourceName = idpConfiguration.getJdbcDatasource();
                databaseManager.performConnectionTest(dataSourceName);
            }
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }
    
    /**
     * A new backing engine is built just for this test and destroyed in the finally block, so it
     * is released even when the test throws. Exceptions are not wrapped here;
     * performConnectionTest wraps any other kind.
     */
    private void performInubitConnectionTest(IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performInubitConnectionTest idpConfiguration=..., testData=...");

        InubitBackingEngine inubitBackingEngine = new InubitBackingEngine(null);
        
        try {
            inubitBackingEngine.performConnectionTest(idpConfiguration);
        } finally {
            inubitBackingEngine.destroy();
        }
    }
    
    /**
     * Builds a provider that is used only for this test, from the same configuration and its
     * session expiration, and calls its connection test.
     */
    private void performOidcConnectionTest(IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performOidcConnectionTest idpConfiguration=..., testData=...");

        try {
            OidcIdentityProvider oidcIdP = new OidcIdentityProvider(this.bundleContext, idpConfiguration, idpConfiguration.getSessionExpirationInMinutes());
            oidcIdP.performConnectionTest();
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    /**
     * Same pattern as the OIDC test, using the Keycloak provider class.
     */
    private void performKeycloakConnectionTest(IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performKeycloakConnectionTest idpConfiguration=..., testData=...");

        try {
            KeycloakIdentityProvider keycloakIdP = new KeycloakIdentityProvider(this.bundleContext, idpConfiguration, idpConfiguration.getSessionExpirationInMinutes());
            keycloakIdP.performConnectionTest();
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }
        
}
