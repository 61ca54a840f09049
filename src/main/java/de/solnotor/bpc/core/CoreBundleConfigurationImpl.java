/*
 * Keeps the core bundle settings in memory as a dictionary and answers typed getters from it, each
 * with its own default when a key is absent. init loads the stored properties through
 * ConfigurationAdmin and must run before the getters return stored values. updated replaces the
 * dictionary when the configuration changes and compares two flags before and after the change to
 * decide which events to fire. All reads and replacements go through this object's monitor, and
 * the two trackers supply ConfigurationAdmin and EventManager on demand.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

/**
 * The configuration of the core bundle, stored through ConfigurationAdmin under the PID
 * {@value #PID} (in Karaf the file etc/de.solnotor.bpc.core.cfg). The server UUID is generated once
 * and stored there. Registered as ManagedService for that PID: when the maintenance mode or the
 * force-local-identity-provider flag is changed from outside, the matching event is fired.
 */
public class CoreBundleConfigurationImpl implements CoreBundleConfiguration, ManagedService {

    private static final Logger LOGGER = LogManager.getLogger(CoreBundleConfigurationImpl.class);

    public static final String PID = "de.solnotor.bpc.core";

    /**
     * Keys inside the configuration of the PID; the defaults that apply when a key is missing sit
     * in the getters below.
     */
    static final String SERVER_UUID = "serverUUID";
    static final String BPC_NAME = "bpcName";
    static final String COOKIE_NAME = "cookieName";
    static final String SECURE_COOKIE = "secureCookie";
    static final String IP_PINNING_CHECK_HTTP_HEADER_NAME = "ipPinningCheckHttpHeaderName";
    static final String MAINTENANCE_MODE_ENABLED = "maintenanceMode.enabled";
    static final String MAINTENANCE_MODE_MESSAGE = "maintenanceMode.message";
    static final String MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB = "maintenanceMode.fileSystemLimitInMB";
    static final String AVAILABLE_FOR_REPLICATION = "availableForReplication.enabled";
    static final String FORCE_LOCAL_IDENTITY_PROVIDER = "forceLocalIdentityProvider.enabled";
    static final String SYSTEM_CHECKER_INTERVAL_IN_SECONDS = "systemChecker.intervalInSeconds";

    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * Never null: it starts empty, and init and updated replace it only with a non-null
     * dictionary.
     */
    private Dictionary<String, Object> properties = new Hashtable<>();

    public CoreBundleConfigurationImpl(BundleContext bundleContext) {
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    /**
     * Reads the stored configuration; stores a new server UUID when there is none yet.
     */
    public synchronized void init() throws IOException, ServiceNotFoundException {
        Configuration configuration = getConfiguration();
        // ConfigurationAdmin returns null properties for a configuration that has not been stored
        // yet; in that case the empty table stays and only the UUID below is stored.
        if (configuration.getProperties() != null) {
            this.properties = configuration.getProperties();
        }
        // A missing UUID is generated once and written back, so later starts read the same one
        // from the store.
        if (getString(SERVER_UUID, null) == null) {
            this.properties.put(SERVER_UUID, UUID.randomUUID().toString());
            configuration.update(this.properties);
        }
        LOGGER.info("Server UUID {}", getServerUUID());
    }

    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void updated(Dictionary<String, ?> newProperties) {
        boolean maintenanceModeEnabled;
        boolean forceLocalIdentityProviderEnabled;
        synchronized (this) {
            // Null means no configuration exists for the PID, so the current properties are kept
            // and no event fires.
            if (newProperties == null) {
                return;
            }
            // The two flags are read before the swap while the monitor is held, so the comparison
            // below sees the values of the replaced dictionary.
            maintenanceModeEnabled = isMaintenanceModeEnabled();
            forceLocalIdentityProviderEnabled = isForceLocalIdentityProviderEnabled();
            // The values are copied into a new Hashtable because the incoming Dictionary<String,
            // ?> cannot accept puts of Object values, which setMaintenanceModeEnabled later makes
            // on this dictionary.
            Dictionary<String, Object> copy = new Hashtable<>();
            for (var keys = newProperties.keys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                copy.put(key, newProperties.get(key));
            }
            this.properties = copy;
        }
        // Events fire after the monitor is released, so listeners run without holding it. For
        // example, maintenanceMode.enabled going from false to true fires the maintenance topic
        // with enabled set to true.
        if (maintenanceModeEnabled != isMaintenanceModeEnabled()) {
            fireEvent(EventRegistration.TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED, isMaintenanceModeEnabled());
        }
        if (forceLocalIdentityProviderEnabled != isForceLocalIdentityProviderEnabled()) {
            fireEvent(EventRegistration.TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER_CHANGED, isForceLocalIdentityProviderEnabled());
        }
    }

    private void fireEvent(String topic, boolean enabled) {
        try {
            // A missing EventManager is only logged, because the new properties are already in
            // place.
            eventManagerTracker.getService().fireEvent(topic, EventRegistration.PROPERTY_ENABLED, enabled);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Could not tell about the changed configuration ({})", topic, ex);
        }
    }

    @Override
    public String getServerUUID() {
        return getString(SERVER_UUID, null);
    }

    @Override
    public String getBpcName() {
        return getString(BPC_NAME, System.getProperty("karaf.name", "bpc"));
    }

    @Override
    public String getCookieName() {
        return getString(COOKIE_NAME, "BPC_J_S");
    }

    @Override
    public boolean isSecureCookieFlagSet() {
        return Boolean.parseBoolean(getString(SECURE_COOKIE, "false"));
    }

    @Override
    public String getIpPinningCheckHttpHeaderName() {
        return getString(IP_PINNING_CHECK_HTTP_HEADER_NAME, null);
    }

    @Override
    public boolean isMaintenanceModeEnabled() {
        return Boolean.parseBoolean(getString(MAINTENANCE_MODE_ENABLED, "false"));
    }

    /**
     * Stores the flag; the change made here fires no event (the caller acts on it itself).
     */
    @Override
    public synchronized void setMaintenanceModeEnabled(boolean maintenanceModeEnabled) {
        // The flag is put into memory first. When ConfigurationAdmin later calls updated with the
        // stored values, the old and new flags are equal, so updated fires no event. If storing
        // fails, the in-memory flag keeps the new value anyway.
        this.properties.put(MAINTENANCE_MODE_ENABLED, String.valueOf(maintenanceModeEnabled));
        try {
            getConfiguration().update(this.properties);
        } catch (IOException | ServiceNotFoundException ex) {
            LOGGER.error("Could not store the maintenance mode state", ex);
        }
    }

    @Override
    public String getMaintenanceModeMessage() {
        return getString(MAINTENANCE_MODE_MESSAGE, "");
    }

    @Override
    public long getMaintenanceModeFileSystemLimitInMB() {
        // Defaults to 1024. A stored value that is not a whole number throws NumberFormatException
        // to the caller, and the interval getter below behaves the same way.
        return Long.parseLong(getString(MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, "1024"));
    }

    @Override
    public boolean isAvailableForReplicationEnabled() {
        return Boolean.parseBoolean(getString(AVAILABLE_FOR_REPLICATION, "true"));
    }

    @Override
    public boolean isForceLocalIdentityProviderEnabled() {
        return Boolean.parseBoolean(getString(FORCE_LOCAL_IDENTITY_PROVIDER, "false"));
    }

    @Override
    public int getSystemCheckerIntervalInSeconds() {
        return Integer.parseInt(getString(SYSTEM_CHECKER_INTERVAL_IN_SECONDS, "60"));
    }

    /**
     * Karaf turns etc/system.properties into system properties.
     */
    @Override
    public String getSystemPropertyValueAsString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    @Override
    public int getSystemPropertyValueAsInt(String key, int defaultValue) {
        // Integer.getInteger falls back to the default when the property is missing or is not a
        // number.
        return Integer.getInteger(key, defaultValue);
    }

    private synchronized String getString(String key, String defaultValue) {
        Object value = this.properties.get(key);
        // toString accepts values that are not Strings, and trim removes surrounding blanks, so "
        // true " still reads as enabled.
        return value == null ? defaultValue : value.toString().trim();
    }

    private Configuration getConfiguration() throws IOException, ServiceNotFoundException {
        // Fetched anew on each call through the tracker, so a missing ConfigurationAdmin shows up
        // as ServiceNotFoundException at the moment of use.
        return configurationAdminTracker.getService().getConfiguration(PID, null);
    }

}
