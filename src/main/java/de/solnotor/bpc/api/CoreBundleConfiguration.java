/*
 * Read access to the core bundle's stored settings, with one setter for maintenance mode; callers
 * read the values through the getters, while changes of the two flags named below also arrive as
 * events, so a listener need not poll them.
 */
package de.solnotor.bpc.api;

/**
 * OSGi service holding the configuration of the core bundle (server identity, cookie and
 * maintenance mode settings, OpenSearch connection properties).
 * <p>
 * When the maintenance mode flag or the force-local-identity-provider flag of the stored
 * configuration changes, the implementation fires
 * {@link EventRegistration#TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED} resp.
 * {@link EventRegistration#TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER_CHANGED} with the Boolean property
 * {@link EventRegistration#PROPERTY_ENABLED}.
 */
public interface CoreBundleConfiguration {

    String getServerUUID();

    String getBpcName();

    String getCookieName();

    boolean isSecureCookieFlagSet();

    String getIpPinningCheckHttpHeaderName();

    boolean isMaintenanceModeEnabled();

    /**
     * Stores the new maintenance mode state persistently.
     */
    void setMaintenanceModeEnabled(boolean maintenanceModeEnabled);

    String getMaintenanceModeMessage();

    long getMaintenanceModeFileSystemLimitInMB();

    boolean isAvailableForReplicationEnabled();

    boolean isForceLocalIdentityProviderEnabled();

    int getSystemCheckerIntervalInSeconds();

    /**
     * Returns defaultValue when the key has no value in the configuration.
     */
    String getSystemPropertyValueAsString(String key, String defaultValue);

    /**
     * The int variant, with defaultValue used in the same way.
     */
    int getSystemPropertyValueAsInt(String key, int defaultValue);

}
