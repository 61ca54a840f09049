/*
 * Runs every 60 seconds as a Checker. Each round reads the API key setting from the core module's
 * configuration and opens a service tracker just for that round to get the ClientSessionManager.
 * It then removes the stored session of every key that fails any of the three usability tests.
 * Nothing is carried over between rounds; all state comes from the configuration and the session
 * manager.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.core.CoreModule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Checks the configured API keys every minute: a client session kept under the value of a key
 * that is wrongly configured, no longer active or expired is removed.
 */
public class APIKeysChecker extends Checker {

    private static final Logger LOGGER = LogManager.getLogger(APIKeysChecker.class);

    /**
     * Handed to the Checker base class as the period between two check() calls.
     */
    static final long INTERVAL_IN_SECONDS = 60;

    private final BundleContext bundleContext;
    private final CoreModule coreModule;

    public APIKeysChecker(BundleContext bundleContext, CoreModule coreModule) {
        super("bpc-apikeys-checker", INTERVAL_IN_SECONDS);
        this.bundleContext = bundleContext;
        this.coreModule = coreModule;
    }

    @Override
    protected void check() {
        LOGGER.debug("check");
        // The setting is parsed again on every round, so key changes in the configuration take
        // effect at the next check without a restart.
        APIKeys apiKeys = APIKeys.of(coreModule.getConfiguration().getSetting(APIKeys.SETTING_API_KEYS));

        // The tracker is closed by try-with-resources at the end of each round, so the service is
        // looked up once per check and not held in between.
        try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            for (APIKey apiKey : apiKeys.getAPIKeys()) {
                // The session lookup uses the raw key value, which is the ID the session is stored
                // under; keys that are still usable, or have no live session, are skipped.
                if ((!apiKey.isValid() || apiKey.isNotActive() || apiKey.isExpired()) && clientSessionManager.existsSession(apiKey.getApiKey())) {
                    LOGGER.info("Removing the session of the API key {}: no longer usable", apiKey.getId());
                    // Passes false and no identity provider, unlike IdentityProviderChecker, which
                    // passes true and its provider.
                    clientSessionManager.removeSession(apiKey.getApiKey(), false, null);
                }
            }
        } catch (Exception ex) {
            // Any exception, including one thrown while looping, ends the whole round; the
            // remaining keys wait for the next run.
            LOGGER.warn("The API key check failed: {}", ex.getMessage());
        }
    }

}
