/*
 * Acts as the core module of a modular backend that runs inside an OSGi container such as Karaf.
 * It holds the core settings, chooses and swaps the active identity provider, and rebuilds data
 * sources, OpenSearch index templates and the license setting whenever a new configuration is set.
 * It also coordinates maintenance-mode switches: it counts the registered acknowledgement
 * handlers, fires an event, and blocks on a latch until each handler answers or 60 seconds pass.
 * It tracks which server UUID is master, so that only the master handles OpenSearch index
 * operations. Inner event handler classes are registered in the constructor and route OSGi events
 * into these methods, sharing the module's fields and a static lock around the identity provider.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerPlaceholder;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.apikey.APIKeys;
import de.solnotor.bpc.core.apikey.APIKeysChecker;
import de.solnotor.bpc.core.auth.IdentityProviderChecker;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.db.DataSourceSettings;
import de.solnotor.bpc.core.exception.TimestampedException;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.ws.rs.core.HttpHeaders;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Core Services Module implementation.
 * Provides access to common settings and implements other core services like
 * i.e. setting up the databases stored in the module configuration or
 * authentication/authorization through a central identity provider (IDP).
 */
public final class CoreModule implements de.solnotor.bpc.api.Module, PropertyChangeListener {
    
    private static final Logger LOGGER = LogManager.getLogger(CoreModule.class);
    
    /**
     * Id under which this module is registered. The static getCurrentIdentityProviderConfiguration
     * looks the module up by this id and casts the result to CoreModule.
     */
    public static final String MODULE_ID = "_core";
    public static final String MODULE_NAME = "Core Services";
    
    public static final String SETTING_REST_BASE_URL = "baseUrl";
    public static final String SETTING_REST_MODULE_URL = "moduleUrl";
    
    public static final String SETTING_MODULE_NAME = "module_name";
    public static final String SETTING_MODULE_ICON_CLASS = "module_iconCls";
    public static final String SETTING_MODULE_RESTRICTED_ACCESS = "module_restrictInstanceAccess";
    public static final String SETTING_MODULE_FORCE_LOAD = "moduleForceLoad";
    
    public static final String SETTING_MODULEHEADER_ENABLED = "moduleHeader_enabled";
    public static final String SETTING_MODULEHEADER_DESCRIPTION = "moduleHeader_description";
    
    public static final String SETTING_LICENCED_MODULES = "licencedModules";
    public static final String SETTING_LICENSE_NOTIFICATIONS = "licenseNotifications";

    public static final String SETTING_THEME_NAME = "theme_name";
    public static final String AVAILABLE_THEMES = "themes_available";
    
    public static final String SETTING_LOGIN_SHOWTENANT = "login_showTenant";
    public static final String SETTING_LOGIN_TENANT = "login_tenantDefaultValue";
    public static final String SETTING_LOGIN_WELCOMEMSG = "login_welcomeMsg";
    public static final String SETTING_LOGIN_TITLE = "login_title";
    public static final String SETTING_LOGIN_SHOW_PW_RESET = "login_showReset";
    public static final String SETTING_WELCOMENOTIFICATION = "welcomeNotification";
    
    public static final String SETTING_BROWSER_TITLE = "browser_title";
    public static final String SETTING_BROWSER_FAV_ICON = "gui_favIcon";
    
    public static final String SETTING_LOGIN_DEFAULTLANGUAGE = "login_defaultLanguage";
    public static final String SETTING_LOGIN_SHOWLANGUAGESELECTOR = "login_showLanguageSelector";
    public static final String SETTING_LOGIN_REDIRECT_URL = "login_redirectUrl";

    public static final String SETTING_CLIENT_PATH = "clientPath";
    /**
     * Fallback client path for getBpcFrontendUrl when the clientPath setting has no value.
     */
    public static final String SETTING_CLIENT_PATH_DEFAULT_VALUE = "/";
    
    public static final String SETTING_CUSTOM_TRANSLATIONS = "customTranslations";
    public static final String SETTING_DEPLOYMENT = "deployment";
    public static final String SETTING_TRANSLATIONS_FALLBACK_LANGUAGE = "translationsFallbackLanguage";

    public static final String SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION = "identityProviderBackendConnection";

    public static final String SETTING_BPC_BASE_URL = "bpcBaseUrl";
    /**
     * Fallback base URL for getBpcFrontendUrl when the bpcBaseUrl setting has no value.
     */
    public static final String SETTING_BPC_BASE_URL_DEFAULT_VALUE = "http://localhost:8181";

    public static final String SETTING_INDEX_CREATION_SETTINGS = "indexCreationSettings";
    public static final String SETTING_INDEX_TEMPLATES = "indexTemplates";
    public static final String SETTING_INDEX_DYNAMIC_TEMPLATES = "indexDynamicTemplates";
    public static final String INDEX_TEMPLATES_NAME_PREFIX = "bpc:";

    public static final String SETTING_BPC_CONFIGURATION_BACKUP_ON_CHANGES = "bpcConfigurationBackup_onChanges";
    public static final String SETTING_BACKUP_JOBS = "backupJobs";
    public static final String SETTING_BACKUP_REPOSITORY = "backupRepository";
    
    public static final String SETTING_COOKIE_BANNER_TEXT = "cookie_bannerText";
    public static final String SETTING_COOKIE_SHOW_BANNER = "cookie_showBanner";

    /**
     * Name of the setting that holds the role a user needs in isUserAllowedToAccessBPC. An empty
     * value lets every logged-in user in.
     */
    public static final String SETTING_MANDATORY_ROLE_TO_ACCESS_BPC = "mandatoryRoleToAccessBPC";

    public static final String CSRF_TOKEN_NAME = "X-Csrf-Token";

    public static final String CORE_CONFIGURATION_ENCRYPTION_KEY = "de.solnotor.bpc.core.encryption.key";
    public static final String DEFAULT_ENCRYPTION_KEY = "CHANGE_ME_ENCRYPTION_KEY";

    /**
     * Keys under which OpenSearch plugin events carry their payload. The plugin handlers below
     * receive the same events, and each one picks its own events in canProcessEvent by checking
     * whether its key is among the event's property names.
     */
    public static final String EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE = "BroadcastMessage";
    public static final String EVENT_PROPERTY_NAME_INDEX_OPERATION = "IndexOperation";
    public static final String EVENT_PROPERTY_NAME_INDEX_DELETED = "IndexDeleted";
    public static final String EVENT_PROPERTY_NAME_SET_AS_MASTER_SERVER = "SetAsMasterServer";
    public static final String EVENT_PROPERTY_NAME_START_REPLICATION_JOB_ACTION = "StartReplicationJobAction";
    public static final String EVENT_PROPERTY_NAME_STOP_REPLICATION_JOB_ACTION = "StopReplicationJobAction";
    public static final String EVENT_PROPERTY_NAME_FORCED_START_OF_REPLICATION_JOB_ACTION = "ForcedStartOfReplicationJobAction";
    public static final String EVENT_PROPERTY_NAME_RESTART_OF_REPLICATION_JOB_ACTION = "RestartOfReplicationJobAction";
    public static final String EVENT_PROPERTY_NAME_REFRESH_LOOKUPJOINS_OF_REPLICATION_JOB_ACTION = "RefreshLookupJoinsOfReplicationJobAction";
    public static final String EVENT_PROPERTY_NAME_REFRESH_LOOKUPJOINS_OF_ALL_REPLICATION_JOBS_ACTION = "RefreshLookupJoinsOfAllReplicationJobsAction";
    public static final String EVENT_PROPERTY_NAME_CLEAR_LOOKUPJOIN_CACHES_OF_REPLICATION_JOBS_ACTION = "ClearLookupJoinCachesOfReplicationJobsAction";
    public static final String EVENT_PROPERTY_NAME_GET_REPLICATION_JOB_STATS_ACTION = "GetReplicationJobStatsAction";
    public static final String EVENT_PROPERTY_NAME_GET_BACKUP_JOB_INFOS_ACTION = "GetBackupJobInfosAction";
    public static final String EVENT_PROPERTY_NAME_DELETE_BACKUP_JOB_ACTION = "DeleteBackupJobAction";
    public static final String EVENT_PROPERTY_NAME_START_BACKUP_JOB_ACTION = "StartBackupJobAction";
    public static final String EVENT_PROPERTY_NAME_SCHEDULE_BACKUP_JOB_ACTION = "ScheduleBackupJobAction";

    /**
     * Context of the module bundle, captured once in the constructor. It backs every service
     * tracker, the event registration, the checkers and restartCoreBundle.
     */
    private final BundleContext bundleContext;
    private Bundle moduleBundle;
    /**
     * Holds the defaults loaded in the constructor until setConfiguration replaces it, and is set
     * to null by destroy. Only the current instance has this module registered as its property
     * change listener.
     */
    private ModuleConfiguration moduleConfiguration;
    /**
     * Active provider, guarded by IDENTITY_PROVIDER_LOCK. It is null until the first
     * refreshIdentityProvider call completes, and it is replaced only at the very end of a
     * successful refresh.
     */
    private IdentityProvider identityProvider;
    private ModuleManager moduleManager;
    /**
     * Created lazily by keepAsLastOccurredException, so it stays null until the first recorded
     * failure.
     */
    private List<TimestampedException> lastOccurredExceptions;

    /** The UUID of the master server. Only the master server handles the OpenSearch index operations. */
    private String uuidOfMasterServer;

    /**
     * Each tracker resolves its service on demand through getService, which throws
     * ServiceNotFoundException while the service is absent. That is why most callers below catch
     * and log instead of failing.
     */
    private final BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker; 
    private final BpcServicesTracker<BackupManager> backupManagerTracker; 
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;
    /**
     * Owns every handler registered in the constructor. destroy unregisters all of them in a
     * single call.
     */
    private final EventRegistration eventRegistration;

    /**
     * Non-null exactly while enableMaintenanceMode or disableMaintenanceMode waits for
     * acknowledgements. It doubles as the "update running" flag read by
     * isMaintenanceModeUpdateAlreadyRunning, and MaintenanceModeAcknowledgedEventHandler counts it
     * down.
     */
    private CountDownLatch maintenanceModeLatch;
        
    /* Lock guarding the access to the identity provider */
    private static final Object IDENTITY_PROVIDER_LOCK = new Object();
    
    /**
     * The three checkers are created only in CoreModuleLoadedEventHandler, so they stay null until
     * this module's loaded event arrives. systemChecker also stays null if the configuration
     * service is missing at that point.
     */
    private IdentityProviderChecker identityProviderChecker;
    private APIKeysChecker apiKeysChecker;
    private SystemChecker systemChecker;

    /**
     * Keeps the module manager and bundle, loads the default configuration, creates the service
     * trackers, and registers the event handlers that drive the rest of the class.
     */
    public CoreModule(ModuleManager moduleManager, Bundle moduleBundle) {
        LOGGER.info("CoreModule");
        this.moduleManager = moduleManager;
        this.moduleBundle = moduleBundle;

        // This must follow the moduleBundle assignment, because getDefaultConfiguration reads the
        // settings file through getModuleBundle.
        this.moduleConfiguration = this.getDefaultConfiguration();

        final BundleContext bc = moduleBundle.getBundleContext();
        this.bundleContext = bc;

        // BPC service trackers
        this.licenseServiceTracker = new BpcServicesTracker<>(bc, LicenseService.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bc, OpenSearchService.class);
        this.lookupJoinsManagerTracker = new BpcServicesTracker<>(bc, LookupJoinsManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bc, DatabaseManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bc, EventManager.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bc, BackupManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bc, CoreBundleConfiguration.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bc, ClientSessionManager.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bc, ConfigurationAdmin.class);

        // Event listeners/handler
        this.eventRegistration = new EventRegistration(bc);
        // The maintenance-mode handlers form a cycle. A config change calls enableMaintenanceMode
        // or disableMaintenanceMode, those fire the acknowledge topic, and the acknowledged events
        // count down maintenanceModeLatch.
        this.eventRegistration.forMaintenanceModeConfigPropertyChangedEvents(new MaintenanceModeConfigPropertyChangedEventHandler());
        this.eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeAcknowlegeEventHandler(bc));
        this.eventRegistration.forMaintenanceModeAcknowledgedEvents(new MaintenanceModeAcknowledgedEventHandler());
        this.eventRegistration.forForceLocalIdentityProviderEvents(new ForceLocalIdentityProviderEventHandler());
        this.eventRegistration.forOpenSearchPluginWebsocketConnectedEvents(new OpenSearchBpcPluginWebsocketConnectedEventHandler());
        this.eventRegistration.forOpenSearchPluginWebsocketDisconnectedEvents(new OpenSearchBpcPluginWebsocketDisconnectedEventHandler());
        // These three handlers are registered for the same plugin event type. Each canProcessEvent
        // filter picks only events that carry its own payload key.
        this.eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginSetAsMasterOrSlaveClusterMessageEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginIndexOperationEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginBroadcastWebsocketMessageEventHandler());
        // Updates are filtered to connection-relevant settings by DataSourceUpdatedEventHandler.
        // Created and deleted instances use a handler without such a filter, so every such event
        // rebuilds all data sources.
        this.eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "data_source", new DataSourceUpdatedEventHandler());
        this.eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "data_source", new DataSourceDeletedEventHandler());
        this.eventRegistration.forModuleInstanceCreatedEvents("backendconnection", "data_source", new DataSourceDeletedEventHandler());
        // A change to the core setting that names the identity provider's backend connection
        // triggers a provider refresh, but only while the backendconnection module is loaded.
        this.eventRegistration.forModuleUpdatedEvents("_core", "identityProviderBackendConnection", new IdentityProviderBackendConnectionUpdatedEventHandler());
        this.eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "identity_provider", new IdentityProviderUpdatedEventHandler());
        this.eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "identity_provider", new IdentityProviderDeletedEventHandler());
        this.eventRegistration.forModuleUpdatedEvents("_core", "licencedModules", new LicensedModulesSettingUpdatedEventHandler());
        // The first identity provider refresh waits for this event, because provider
        // configurations live in backendconnection instances, which must exist before they can be
        // looked up.
        this.eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents("backendconnection", new BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler());
        this.eventRegistration.forLicenseChangedEvents(new LicenseChangedEventHandler());
        this.eventRegistration.forModuleUpdatedEvents(MODULE_ID, new FrontendUrlRelatedSettingsUpdatedEventHandler());
        // The checkers start only after this module's own loaded event, so they never see a module
        // that has not finished loading.
        this.eventRegistration.forBackendModuleLoadedEvents(MODULE_ID, new CoreModuleLoadedEventHandler());
   }

    @Override
    public void destroy() {
        // Checkers stop first, while the services they call are still tracked. Trackers and event
        // handlers are released next, so no handler runs against a module that is being torn down.
        LOGGER.info("destroy");
        Checker.stop(identityProviderChecker);
        Checker.stop(apiKeysChecker);
        Checker.stop(systemChecker);

        BpcServicesTracker.stopAll(this);
        eventRegistration.unregisterAllEventHandler();

        if (identityProvider != null) {
            identityProvider.destroy();
        }
        // Removing the listener before destroying the configuration stops late property changes
        // from reaching propertyChange on a destroyed module.
        if (moduleConfiguration != null) {
            this.moduleConfiguration.removePropertyChangeListener(this);
            this.moduleConfiguration.destroy();
            this.moduleConfiguration = null;
        }
        this.moduleManager = null;
    }

    /**
     * True once any server UUID has been recorded as master, including one that belongs to another
     * server. The websocket disconnect handler clears it again.
     */
    public boolean isMasterAndSlaveServerAlreadyDefined() {
        return uuidOfMasterServer != null;
    }

    /**
     * Null-safe comparison. With no master recorded, this returns false for any UUID, null
     * included.
     */
    public boolean isAlreadySetAsUuidOfMasterServer(String serverUUID) {
        return uuidOfMasterServer != null && uuidOfMasterServer.equals(serverUUID);
    }

    public void setUuidOfMasterServer(String uuidOfMasterServer) {
        this.uuidOfMasterServer = uuidOfMasterServer;
    }

    /**
     * Compares the recorded master UUID with this server's own UUID from the core bundle
     * configuration. It returns false when no master is recorded or when the configuration service
     * is unavailable.
     */
    public boolean isMasterServer() {
        try {
            String thisServerUUID = this.coreBundleConfigurationTracker.getService().getServerUUID();
            return uuidOfMasterServer != null && uuidOfMasterServer.equals(thisServerUUID);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to check if this server is the master due to missing service. When it does not have the server than it is also not the master server.", ex);
            return false;
        }
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    /**
     * Any failure, including a missing configuration service, counts as "not forced". In that case
     * refreshIdentityProvider goes on to use the configured backend connection.
     */
    public boolean isForceLocalIdentityProviderEnabled() {
        LOGGER.debug("isForceLocalIdentityProviderEnabled");
        try {
            return this.coreBundleConfigurationTracker.getService().isForceLocalIdentityProviderEnabled();
        } catch (Throwable ex) {
            LOGGER.error("Could not get the core configuration to read the force local identity provider value.", ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Falls back to false on any failure. The enable path therefore proceeds when the
     * configuration cannot be read, and the disable path reports "not enabled" and stops early.
     */
    public boolean isMaintenanceModeEnabled() {
        LOGGER.debug("isMaintenanceModeEnabled");
        try {
            return this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
        } catch (Throwable ex) {
            LOGGER.error("Could not get the core bundle configuration to read the maintenance mode status.", ex);
            return Boolean.FALSE;
        }
    }

    public boolean isMaintenanceModeUpdateAlreadyRunning() {
        return this.maintenanceModeLatch != null;
    }

    /**
     * Counts the registered OSGi EventHandler services whose event.topics property matches the
     * acknowledge topic. Each getService and ungetService pair only serves to log the handler. The
     * count sets how many acknowledgements the maintenance-mode switch waits for.
     */
    private int getNumberOfModulesSupportingMaintenanceMode() {
        LOGGER.info("getNumberOfModulesSupportingMaintenanceMode");
        int result = 0;
        
        try {
            final BundleContext bundleContext = getModuleBundle().getBundleContext();
            Collection<ServiceReference<EventHandler>> sr = 
                    bundleContext.getServiceReferences(EventHandler.class, "(event.topics=de/solnotor/bpc/core/maintenanceMode/acknowledge)");
            if (sr != null) {
                for (ServiceReference<EventHandler> serviceReference : sr) {
                    result++;
                    EventHandler maintenanceModeHandler = bundleContext.getService(serviceReference);
                    LOGGER.info("Found maintenance mode handler: {}", maintenanceModeHandler);
                    bundleContext.ungetService(serviceReference);
                }
            } else {
                LOGGER.error("Hey BPC developer, there is an error in your get service references filter (CoreModule.getNumberOfModulesSupportingMaintenanceMode)! ;-)");
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to get the number of modules supporting the maintenance mode", ex);
            // 0 is very bad, but better than crashing!
            // When the result would be too high than the timeout would increase!
            result = 0;
        }
                
        return result;
    }

    /**
     * @param writeToConfigIsNecessary whether the new maintenance mode state must also be written to the core bundle configuration
     */
    public void enableMaintenanceMode(boolean writeToConfigIsNecessary) {
        // Only one switch runs at a time: the latch guards against overlap. The flow is to size
        // the latch, optionally persist the flag, fire the acknowledge event, wait up to 60
        // seconds, clear the latch, and finally tell frontends the stored state.
        LOGGER.info("enableMaintenanceMode writeToConfigIsNecessary={}", writeToConfigIsNecessary);
        
        // A second call made while acknowledgements are pending returns at once and is not queued.
        // Whoever triggered it must call again later.
        if (this.maintenanceModeLatch != null) {
            LOGGER.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
        } else if (writeToConfigIsNecessary && this.isMaintenanceModeEnabled()) {
            LOGGER.info("Nothing to do. The maintenance mode is already enabled!");
        } else {
            long startTimeMillis = System.currentTimeMillis();

            try {
                int numberOfModulesSupportingMaintenanceMode = getNumberOfModulesSupportingMaintenanceMode();
                // Example: with 3 handlers found, the latch needs 3 countDown calls from
                // MaintenanceModeAcknowledgedEventHandler, or the 60-second timeout, before the
                // method continues.
                this.maintenanceModeLatch = new CountDownLatch(numberOfModulesSupportingMaintenanceMode);

                if (writeToConfigIsNecessary) {
                    // The latch already exists at this point. Any maintenance-mode call triggered
                    // while waiting, such as one from the config-change handler, therefore hits
                    // the guard above and returns.
                    coreBundleConfigurationTracker.getService().setMaintenanceModeEnabled(true);
                }
                // Each subscribed handler receives the new state and is expected to answer on the
                // acknowledged topic. Those answers are what count the latch down.
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge",
                        "enabled", true);

                try {
                    LOGGER.info("Maintenance mode enabled ... now waiting for {} acknowledgement events", numberOfModulesSupportingMaintenanceMode);
                    // The boolean from await is ignored. After a timeout the method carries on
                    // just as it does after a full set of acknowledgements, and the log shows how
                    // long it waited.
                    this.maintenanceModeLatch.await(60, TimeUnit.SECONDS);
                    LOGGER.info("Maintenance mode enabled ... waited {} ms for all acknowledgements", (System.currentTimeMillis() - startTimeMillis));
                } catch (InterruptedException ex) {
                    // nothing to do
                } finally {
                    // Clearing the latch in finally makes the next switch possible after a timeout
                    // or interruption too. Acknowledgements that arrive later are then ignored by
                    // the acknowledged handler.
                    this.maintenanceModeLatch = null;
                }
            } catch (Exception ex) {
                LOGGER.error("Could not enable the maintenance mode.", ex);
            } finally {
                try {
                    // Frontends receive the value read back from the configuration, not the
                    // requested one. If the write above failed, they are shown the state that is
                    // actually stored.
                    eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode",
                            "enabled",
                            this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled());
                } catch (ServiceNotFoundException ex) {
                    LOGGER.error("Failed to inform the frontends about the maintenance mode state.", ex);
                }
            }
        }
    }

    /**
     * @param writeToConfigIsNecessary whether the new maintenance mode state must also be written to the core bundle configuration
     */
    public void disableMaintenanceMode(boolean writeToConfigIsNecessary) {
        // Mirrors enableMaintenanceMode with false as the target state, including the same latch
        // guard, the 60-second wait and the final frontend notification.
        LOGGER.info("disableMaintenanceMode writeToConfigIsNecessary={}", writeToConfigIsNecessary);

        if (this.maintenanceModeLatch != null) {
            LOGGER.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
        } else if (writeToConfigIsNecessary && !this.isMaintenanceModeEnabled()) {
            LOGGER.info("Nothing to do. The maintenance mode is not enabled!");
        } else {
            long startTimeMillis = System.currentTimeMillis();

            try {
                int numberOfModulesSupportingMaintenanceMode = getNumberOfModulesSupportingMaintenanceMode();
                // The latch is created before the config write for the same reason as in the
                // enable path: overlapping calls see the guard and return.
                this.maintenanceModeLatch = new CountDownLatch(numberOfModulesSupportingMaintenanceMode);

                if (writeToConfigIsNecessary) {
                    coreBundleConfigurationTracker.getService().setMaintenanceModeEnabled(false);
                }
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge",
                        "enabled", false);

                try {
                    LOGGER.info("Maintenance mode disabled ... now waiting for {} acknowledgement events", numberOfModulesSupportingMaintenanceMode);
                    // A timeout or an interruption ends the wait without error. The switch is then
                    // treated as done, whatever number of handlers has answered.
                    this.maintenanceModeLatch.await(60, TimeUnit.SECONDS);
                    LOGGER.info("Maintenance mode disabled ... waited {} ms for all acknowledgements", (System.currentTimeMillis() - startTimeMillis));
                } catch (InterruptedException ex) {
                    // nothing to do
                } finally {
                    this.maintenanceModeLatch = null;
                }
            } catch (Exception ex) {
                LOGGER.error("Could not disable the maintenance mode.", ex);
            } finally {
                try {
                    eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode",
                            "enabled",
                            this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled());
                } catch (ServiceNotFoundException ex) {
                    LOGGER.error("Failed to inform the frontends about the maintenance mode state.", ex);
                }
            }
        }
    }

    /**
     * @return The maintenance mode file system limit in megabyte (MB)
     */
    public long getMaintenanceModeFileSystemLimitInMB() throws ServiceNotFoundException {
        LOGGER.info("getMaintenanceModeFileSystemLimitInMB");
        return this.coreBundleConfigurationTracker.getService().getMaintenanceModeFileSystemLimitInMB();
    }
    
    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Builds the configuration from the grouped settings file inside the module bundle. The
        // constructor calls it too, so the module has settings before setConfiguration first runs.
        LOGGER.info("getDefaultConfiguration");
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/core/default_module_settings.json")
                .build();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        // Moves the property change listener from the old configuration to the new one, then
        // rebuilds data sources, index templates and the license setting from it. Each refresh
        // catches and records its own errors, so one failure does not skip the others.
        LOGGER.info("setConfiguration");
        
        ModuleConfiguration omc = this.moduleConfiguration;
        if (omc != null) {
            omc.removePropertyChangeListener(this);
        }

        // The listener is attached before the field is assigned. Changes raised on the new
        // configuration from now on reach propertyChange, and the old one no longer reports here.
        moduleConfiguration.addPropertyChangeListener(this);
        this.moduleConfiguration = moduleConfiguration;

        this.refreshDataSources();
        // The configuration is passed in explicitly, so the templates are taken from the new
        // object even if the field is changed concurrently.
        this.refreshOpenSearchIndexTemplates(moduleConfiguration);
        this.updateLicenseSettingToPreventManipulation();
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        LOGGER.debug("getConfiguration");
        return this.moduleConfiguration;
    }

    public IdentityProvider getIdentityProvider() {
        LOGGER.debug("getIdentityProvider");
        
        // The lock makes callers wait for any refresh in progress, so they see either the old
        // provider or the fully initialised new one. The result is null before the first refresh.
        synchronized (IDENTITY_PROVIDER_LOCK) {
            return this.identityProvider;
        }
    }
    
    public IdentityManager getIdentityManager() {
        LOGGER.debug("getIdentityManager");
        
        synchronized (IDENTITY_PROVIDER_LOCK) {
            // instanceof is false for null, so a missing provider also yields the placeholder
            // rather than null.
            if (this.identityProvider instanceof IdentityManager) {
                return (IdentityManager) this.identityProvider;
            }
            
            return IdentityManagerPlaceholder.getInstance();
        }
    }
    
    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to "apiKeys" changes raised by a ModuleConfiguration. When
        // APIKeys.fixApiKeyIDs reports that it adjusted the setting, the adjusted value is written
        // back. That write may raise another change, which stops once fixApiKeyIDs reports nothing
        // more to fix.
        LOGGER.info("Got a property change event: {}", evt);
        
        if (evt.getSource() instanceof ModuleConfiguration) {
            if ("apiKeys".equalsIgnoreCase(evt.getPropertyName())) {
                Object newValue = evt.getNewValue();
                if (newValue instanceof Setting) {
                    Setting setting = (Setting) newValue;
                    if (APIKeys.fixApiKeyIDs(setting)) {
                        try {
                            this.getConfiguration().updateSetting(setting);
                        } catch (SettingException ex) {
                            LOGGER.error("Failed to fix/adjust the IDs of API keys.", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a list of all exceptions occurred during the last runs.
     */
    public List<TimestampedException> getLastOccurredExceptions() {
        // Returns the live internal list, not a copy. It is null while no failure has been
        // recorded yet.
        return this.lastOccurredExceptions;
    }
    
    /**
     * Keep the last occurred exceptions like data source or IdentityProvider errors.
     * This information could be useful for the system checker or administrators.
     */
    private synchronized void keepAsLastOccurredException(TimestampedException timestampedException) {
        // Synchronized on the module, because data source, template, license and identity provider
        // failures can be recorded from different event threads.
        LOGGER.info("keepAsLastOccurredException timestampedException=...");
        
        if (this.lastOccurredExceptions == null) {
            this.lastOccurredExceptions = new ArrayList<>();
        }
        this.lastOccurredExceptions.add(timestampedException);
        
        // drop the oldest exceptions so that fewer than 12 are kept
        while (this.lastOccurredExceptions.size() >= 12) {
            this.lastOccurredExceptions.remove(0);
        }
    }
    
    /**
     * Collects the Pax JDBC settings of every data source backend connection through the module
     * manager. The whole list goes to the DatabaseManager, which creates or updates the matching
     * data sources. Failures are logged and recorded for the system checker.
     */
    private void refreshDataSources() {
        LOGGER.info("refreshDataSources");
        
        try {
            List<Map<String, Object>> paxJdbcDataSourceConfigurations = DataSourceSettings.getAllPaxJdbcDataSourceConfigurations(this.moduleManager);
            PaxJdbcConfigurationUpdatedInfo configUpdatedInfo = databaseManagerTracker.getService().createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(paxJdbcDataSourceConfigurations);
            LOGGER.info("refreshDataSources result: {}", configUpdatedInfo);
        } catch (Exception ex) {
            LOGGER.error("Database sources processing failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }
    
    /**
     * Hands the indexTemplates setting of the given configuration to the OpenSearch service.
     * Failures, including a missing service, are recorded instead of thrown.
     */
    private void refreshOpenSearchIndexTemplates(ModuleConfiguration moduleConfiguration) {
        LOGGER.info("refreshOpenSearchTemplates moduleConfiguration=...");
        
        try {
            Setting indexTemplatesSetting = moduleConfiguration.getSetting(SETTING_INDEX_TEMPLATES);
            OpenSearchService oss = openSearchServiceTracker.getService();
            oss.refreshOpenSearchIndexTemplates(indexTemplatesSetting);
        } catch (Exception ex) {
            LOGGER.error("OpenSearch templates refreshing failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Helper method to get the current identity provider configuration within a static environment.
     */
    public static IdentityProviderConfiguration getCurrentIdentityProviderConfiguration(BundleContext bundleContext) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Try-with-resources closes the temporary tracker after the lookup. The cast assumes that
        // the module registered under MODULE_ID is a CoreModule.
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById(MODULE_ID);
    
            return coreModule.getCurrentIdentityProviderConfiguration();
        }
    }
    
    public IdentityProviderConfiguration getCurrentIdentityProviderConfiguration() throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Resolves the backend connection id named in the core settings into that connection's
        // identity provider configuration. Both lookups can throw when the module or the instance
        // does not exist.
        String identityProviderBackendConnectionId = this.moduleConfiguration.getSettingValue(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).asString();

        return BackendConnections.getIdentityProviderConfiguration(this.moduleManager, identityProviderBackendConnectionId);
    }
    
    /**
     * Returns true only when local login is not forced, no provider is active yet, a backend
     * connection id is set, and its configuration can be resolved. It answers the question without
     * changing any state.
     */
    public boolean shouldTryToRefreshIdentityProvider() {
        LOGGER.info("shouldTryToRefreshIdentityProvider");
        
        /* Only one thread shall refresh or get the identity provider at the
         * same time. The synchronized block will be used in this case similar
         * to a mutex / semaphore.
         */
        synchronized (IDENTITY_PROVIDER_LOCK) {
            // The whole check runs under the provider lock, so it cannot see a half-finished
            // refreshIdentityProvider.
            if (this.isForceLocalIdentityProviderEnabled()) {
                LOGGER.info("shouldTryToRefreshIdentityProvider: Not necessary, forced local identity provider is active");
                return false;
            }
            
            if (this.identityProvider == null) {
                try {
                    String idpBackendConnectionId = (String) this.moduleConfiguration.getSetting(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).getValue();
                    if (StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                        LOGGER.info("shouldTryToRefreshIdentityProvider: Not necessary, the identity provider backend connection ID is not set.");
                        return false;
                    }

                    IdentityProviderConfiguration idpConfiguration = BackendConnections.getIdentityProviderConfiguration(this.moduleManager, idpBackendConnectionId);
                    if (idpConfiguration != null) {
                        return true;
                    } else {
                        LOGGER.info("shouldTryToRefreshIdentityProvider: Not necessary, the identity provider backend connection configuration is somehow 'null'.");
                        return false;
                    }
                } catch (Exception ex) {
                    // Lookup failures fall through to the final return false, so an unresolvable
                    // connection is treated like an unset one.
                    LOGGER.info("shouldTryToRefreshIdentityProvider: Not necessary, failed to get the identity provider backend connection configuration.");
                }
            } else {
                LOGGER.info("shouldTryToRefreshIdentityProvider: Not necessary, a identity provider is already set.");
                return false;
            }
        }
        return false;
    }
    
    public void refreshIdentityProvider() {
        // Decides on a provider configuration in three stages (forced local, configured
        // connection, the idp_karaf instance), creates or reuses the matching provider, logs out
        // sessions of a replaced provider, and only then publishes the new one.
        LOGGER.info("refreshIdentityProvider");

        /* Only one thread shall refresh or get the identity provider at the
         * same time. The synchronized block will be used in this case similar
         * to a mutex / semaphore.
         */
        synchronized (IDENTITY_PROVIDER_LOCK) {
            try {
                BundleContext bundleContext = getModuleBundle().getBundleContext();

                IdentityProviderConfiguration idpConfiguration;
                
                // Forced local login skips the configured connection completely. Leaving the
                // configuration null routes the code into the idp_karaf fallback below.
                if (this.isForceLocalIdentityProviderEnabled()) {
                    LOGGER.warn("Forced local identity provider, using JAAS with realm 'karaf'");
                    idpConfiguration = null;
                } else {
                    try {
                        String idpBackendConnectionId = (String) this.moduleConfiguration.getSetting(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).getValue();
                        if (!StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                            idpConfiguration = BackendConnections.getIdentityProviderConfiguration(this.moduleManager, idpBackendConnectionId);
                        } else {
                            LOGGER.warn("No identity provider backend connection ID set. Going to use the local/karaf IDP as fallback.");
                            idpConfiguration = null;
                        }
                    } catch (Exception ex) {
                        LOGGER.error("Failed to get the identity provider backend connection. Going to use the local/Karaf IDP as fallback.", ex);
                        idpConfiguration = null;
                    }
                }

                // Second fallback: the automatically created idp_karaf connection. It is kept only
                // if its provider name is "karaf". Otherwise, or when the lookup throws, the
                // configuration stays null and the hard-coded defaults below apply.
                if (idpConfiguration == null) {
                    try {
                        idpConfiguration = BackendConnections.getIdentityProviderConfiguration(this.moduleManager, "idp_karaf");
                        // this should always be the case:
                        if (!"karaf".equalsIgnoreCase(idpConfiguration.getIdentityProviderName())) {
                            idpConfiguration = null;
                        }
                    } catch (Exception ex) {
                        // This is very bad/important, but a fallback is better than a crash.
                        LOGGER.error("Strange, failed to get the automatically created identity provider backend connection 'idp_karaf'. Going to use the local/Karaf IDP as fallback anyway.", ex);
                        idpConfiguration = null;
                    }
                }

                String idpName;
                int idpSessionExpirationMinutes;
                // Example: a null configuration gives idpName "karaf" with a 480-minute session,
                // which selects the JAAS branch with realm "karaf".
                if (idpConfiguration != null) {
                    idpName = idpConfiguration.getIdentityProviderName();
                    idpSessionExpirationMinutes = idpConfiguration.getSessionExpirationInMinutes();
                } else {
                    // fallback:
                    idpName = "karaf";
                    idpSessionExpirationMinutes = 480; // 8 hours
                }
                
                // Create the new IDP or update it if possible:
                IdentityProvider idp;
                try {
                    // The case labels match exactly, so "OIDC" with different casing falls to the
                    // default branch. Any name other than oidc or keycloak becomes a JAAS realm of
                    // the same name. Only "local", in any casing, is mapped to the realm "karaf".
                    switch (idpName) {
                        case "oidc": {
                            idp = new OidcIdentityProvider(bundleContext, idpConfiguration, idpSessionExpirationMinutes);
                            break;
                        }
                        case "keycloak": {
                            idp = new KeycloakIdentityProvider(bundleContext, idpConfiguration, idpSessionExpirationMinutes);
                            break;
                        }
                        default: {
                            String loginContextId;
                            if (idpName.equalsIgnoreCase("local")) {
                                loginContextId = "karaf";
                            } else {
                                loginContextId = idpName;
                            }
                            LOGGER.info("Using JAAS with realm '{}'", loginContextId);

                            // A JAAS provider for the same realm is kept and only gets its session
                            // expiry updated. Because idp then equals the current provider, the
                            // logout step below is skipped and existing sessions survive.
                            if (this.identityProvider instanceof JaasProvider && loginContextId.equals(((JaasProvider)this.identityProvider).getLoginContextId())) {
                                idp = this.identityProvider;
                                ((JaasProvider)this.identityProvider).setSessionExpirationInMinutes(idpSessionExpirationMinutes);
                            } else {
                                idp = new JaasProvider(bundleContext, loginContextId, idpSessionExpirationMinutes, coreBundleConfigurationTracker.getService());
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any construction failure, including a missing configuration service, ends in
                    // a JAAS provider with realm "karaf" and the session expiry already chosen. A
                    // failing external provider still leaves users able to log in locally.
                    LOGGER.error("Failed to initialize the identity provider: '{}'. Going to use the local/Karaf IDP as fallback.", idpName, ex);
                    // A JAAS provider with the realm 'karaf' is created as a substitute, so the
                    // current provider is replaced by it below.
                    idp = new JaasProvider(bundleContext, "karaf", idpSessionExpirationMinutes, coreBundleConfigurationTracker.getService());
                }

                // With a null configuration the handler stays null and is still set. A provider
                // built from the fallback path therefore carries no handler taken from an earlier
                // configuration.
                if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
                    UnsupportedIdentityProviderOperationsFallbackHandler h = null;
                    if (idpConfiguration != null) {
                        // (Re)initializes the fallback handler from the module configuration of the IDP
                        try {
                            h = new UnsupportedIdentityProviderOperationsFallbackHandler(idpConfiguration.getModuleConfiguration());
                        } catch (Exception ex) {
                            LOGGER.error("Failed to initialize the UnsupportedIdentityProviderOperationsFallbackHandler", ex);
                        }
                    }
                    ((IdentityProviderWithUnsupportedOperationsFallbackHandler)idp).setUnsupportedIdentityProviderOperationsFallbackHandler(h);
                }
                
                // Only a different provider instance triggers logout and destroy. If
                // removeAllSessions throws, the outer catch records the error and the old provider
                // stays active, because the assignment below is never reached.
                if (this.identityProvider != null  &&  this.identityProvider != idp) {
                    // Remove all sessions in order to "logout" all users and clients of the old IDP
                    clientSessionManagerTracker.getService().removeAllSessions(true, identityProvider);
                    identityProvider.destroy();
                }
                
                if (idp instanceof JaasProvider) {
                    JaasProvider jaasProvider = (JaasProvider) idp;
                    // Runs after every refresh that ends with a JAAS provider, a reused one
                    // included, and covers the two listed users.
                    jaasProvider.replaceDefaultPasswordsOfShippedUsers("default_solnotor_password", ListUtil.listOf("bpcadmin", "sampleuser"));
                }

                // Set the new IDP:
                this.identityProvider = idp;
            } catch (Exception ex) {
                LOGGER.error("Identity provider processing failed.", ex);
                keepAsLastOccurredException(new TimestampedException(ex));
            }
        }
    }
    
    /**
     * Rebuilds the licencedModules setting from the license currently held by the license service.
     * It runs on each setConfiguration and whenever that setting is updated, so manual edits are
     * merged over by the license details.
     */
    private void updateLicenseSettingToPreventManipulation() {
        LOGGER.info("updateLicenseSettingToPreventManipulation");
        
        try {
            updateLicenceSetting(this.licenseServiceTracker.getService().getLicense());
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Updating core license setting failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }
    
    private class LicenseChangedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            // The event must carry a License under the key "license". updateLicenceSetting then
            // merges its details into the setting.
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            
            License license = (License) event.getProperty("license");
            updateLicenceSetting(license);
        }
    }
    
    private void updateLicenceSetting(License license) {
        // Merges the license details over a copy of the stored map: detail keys replace matching
        // entries, and keys found only in the stored value survive. Example: stored {a:1, b:2}
        // with details {b:3} gives {a:1, b:3}, which differs, so it is written.
        LOGGER.info("updateLicenceSetting license={}", license);
        
        try {
            Map<String, Object> oldLicensedSettingValue = (Map<String, Object>) this.getConfiguration().getSetting(SETTING_LICENCED_MODULES).getValue();
            Map<String, Object> newLicenseSettingValue = (oldLicensedSettingValue == null) ? new HashMap<>() : new HashMap<>(oldLicensedSettingValue);
            
            Map<String, Object> licenseDetails = this.licenseServiceTracker.getService().getLicenseDetails(license);
            if (licenseDetails != null) {
                newLicenseSettingValue.putAll(licenseDetails);
            }
            
            // Writing only on a real change matters because a write to licencedModules can reach
            // LicensedModulesSettingUpdatedEventHandler, which calls back here. An unchanged
            // result ends that cycle. A missing stored value is always written.
            if (oldLicensedSettingValue == null || !newLicenseSettingValue.equals(oldLicensedSettingValue)) {
                SimpleSettingImpl newLicenceSetting = new SimpleSettingImpl(this.getConfiguration().getSetting(SETTING_LICENCED_MODULES));
                newLicenceSetting.setValue(newLicenseSettingValue);
                this.getConfiguration().updateSetting(newLicenceSetting, true);
            }
        } catch (Exception ex) {
            LOGGER.error("Updating core license setting failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }
    
    /**
     * Reads the backup-on-changes flag by casting the setting value to Boolean.
     */
    public boolean isBpcConfigurationIndexBackupOnChangesEnabled() {
        LOGGER.info("isBpcConfigurationIndexBackupOnChangesEnabled");
        return (Boolean) this.getConfiguration().getSetting(SETTING_BPC_CONFIGURATION_BACKUP_ON_CHANGES).getValue();
    }
    
    /**
     * Wraps the list so that both overloads share one check. A null list answers false.
     */
    public boolean isBpcConfigurationIndexBackupNecessary(List<Setting> settings) {
        LOGGER.info("isBpcConfigurationIndexBackupNecessary settings=...");
        if (settings == null) {
            return false;
        }
        return isBpcConfigurationIndexBackupNecessary(new SettingsImpl(settings));
    }

   public boolean isBpcConfigurationIndexBackupNecessary(Settings settings) {
        LOGGER.info("isBpcConfigurationIndexBackupNecessary settings=...");
        // Any non-null, non-empty settings collection yields true. The loop returns on its first
        // element without inspecting it.
        if (settings == null || settings.isEmpty()) {
            return false;
        }

        for(Setting s : settings) {
            return true;
        }

        return false;
    }
    
    /**
     * Starts the backup job with the id core:bpc-configuration through the BackupManager, then
     * writes the snapshot name to the user audit log. Any failure becomes an audit warning and is
     * not rethrown to the caller.
     */
    public void createBpcConfigurationSnapshot(UserSession userSession) {
        LOGGER.info("createBpcConfigurationSnapshot userSession=...");
        
        try {
            BackupSnapshotInfo snapshotInfo = backupManagerTracker.getService().startBackupJob("core:bpc-configuration");

            UserAuditLog.info(userSession, "BackupCreated", "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' created");
        } catch (Exception ex) {
            LOGGER.error("Failed to create the 'bpc-configuration' index snapshot/backup.", ex);
            UserAuditLog.warning(userSession, "BackupFailed", "Backup of the 'bpc-configuration' index failed. Please be sure that 'path.repo' is set in the OpenSearch configuration.");
        }
    }
    
    public String getBpcFrontendUrl() {
        final String bpcBaseUrl = this.getConfiguration().getSettingValue(SETTING_BPC_BASE_URL).asString(SETTING_BPC_BASE_URL_DEFAULT_VALUE);
        final String bpcClientPath = this.getConfiguration().getSettingValue(SETTING_CLIENT_PATH).asString(SETTING_CLIENT_PATH_DEFAULT_VALUE);
        return StringUtil.glue(bpcBaseUrl, bpcClientPath, '/');
    }

    /**
     * A null session is denied, and sessions with the bpcadmin role are always admitted. All other
     * users need the configured mandatory role, unless that setting is empty or unset, in which
     * case everyone is admitted.
     */
    public boolean isUserAllowedToAccessBPC(UserSession userSession) {
        if (userSession == null) {
            return false;
        } else if (userSession.hasRole("bpcadmin")) {
            // The users with the role "bpcadmin" (BPC admins) must have access at any time!
            return true;
        }

        // Users without the configured mandatory role are not allowed to access the BPC
        final String mandatoryRoleToAccessBPC = this.getConfiguration().getSettingValue(SETTING_MANDATORY_ROLE_TO_ACCESS_BPC).asString(null);
        if (!StringUtil.isNullOrEmpty(mandatoryRoleToAccessBPC) && !userSession.hasRole(mandatoryRoleToAccessBPC)) {
            return false;
        }

        return true;
    }

    /**
     * Adds host facts to the caller's values: the Karaf version property, host name and address,
     * and the Pax Web HTTP and HTTPS ports. Each piece that cannot be read falls back, so a state
     * message can always be built.
     */
    public ServerStateInfoDTO createServerStateInfoDTO(String serverUUID, String bpcName, String bpcUrl, boolean maintenanceModeEnabled, boolean availableForReplication, boolean masterServer) {

        final String serverVersion = System.getProperty("karaf.version");
        String serverHostname = null;
        String serverAddress = null;
        try {
            serverHostname = InetAddress.getLocalHost().getHostName();
            serverAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.info("Could not get the server hostname and address.");
        }
        // the address the other servers reach this one at (status/server/{serverUUID}), where the host's own is not
        serverAddress = System.getProperty("de.solnotor.bpc.core.server.address", serverAddress);

        String serverHttpPort = null;
        String serverHttpsPort = null;
        try {
            // Any failure in this block, including a port stored as a non-String, which fails the
            // cast, replaces both ports with the defaults 8181 and 8282.
            Configuration paxWebConf = this.configurationAdminTracker.getService().getConfiguration("org.ops4j.pax.web");
            Object httpPortObject = paxWebConf.getProcessedProperties(null).get("org.osgi.service.http.port");
            serverHttpPort = (String) httpPortObject;
            Object httpsPortObject = paxWebConf.getProcessedProperties(null).get("org.osgi.service.http.port.secure");
            serverHttpsPort = (String) httpsPortObject;
        } catch (Exception ex) {
            LOGGER.error("Could not get the server http/https ports from the configuration file: org.ops4j.pax.web.cfg", ex);
            // Default values:
            serverHttpPort = "8181";
            serverHttpsPort = "8282";
        }

        return new ServerStateInfoDTO(serverUUID, serverVersion, serverHostname, serverAddress, serverHttpPort, serverHttpsPort, bpcName, bpcUrl, maintenanceModeEnabled, availableForReplication, masterServer);
    }
    
    /**
     * This handler enables or disables the maintenance mode when the
     * maintenance mode configuration property changed.
     */
    private class MaintenanceModeConfigPropertyChangedEventHandler extends AbstractEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            // false is passed because the configuration already holds the new value. Writing it
            // again is unnecessary, and the early "already enabled" check must not stop the
            // acknowledgement round.
            Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");
            LOGGER.debug("maintenanceModeEnabled? {}", maintenanceModeEnabled);
            
            if (maintenanceModeEnabled) {
                enableMaintenanceMode(false);
            } else {
                disableMaintenanceMode(false);
            }
        }
    }
    
    /**
     * This handler is a core specific implementation stuff. It informs the os-bpc-plugin
     * about the new maintenance mode status.
     */
    private class MaintenanceModeAcknowlegeEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {

        /**
         * Registers under MODULE_ID, so the core module answers the acknowledge event like any
         * other module.
         */
        public MaintenanceModeAcknowlegeEventHandler(BundleContext bundleContext) {
            super(bundleContext, MODULE_ID);
        }
        
        @Override
        public void processNewMaintenanceMode(boolean maintenanceModeEnabled) {
            LOGGER.info("{}.processNewMaintenanceMode enabled={}", this.getClass().getSimpleName(), maintenanceModeEnabled);
            
            // The state message uses the maintenance flag passed in by the base class rather than
            // re-reading the configuration, so the plugin learns the mode that is being switched
            // to.
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(),
                        coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), maintenanceModeEnabled, 
                        coreBundleConfiguration.isAvailableForReplicationEnabled(), isMasterServer());
                eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                        "msg",
                        serverStateInfo);
            } catch (Exception ex) {
                LOGGER.error("Failed to process the maintenance mode changed event.", ex);
            }
        }
    }
    
    /**
     * Handles the acknowledgements of other modules and handlers that they
     * changed their maintenance mode status now.
     */
    private class MaintenanceModeAcknowledgedEventHandler extends AbstractEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            // An acknowledgement counts only while a switch is waiting. Answers that arrive after
            // a timeout, or with no switch running, are logged and dropped.
            if (maintenanceModeLatch != null) {
                LOGGER.info("Received an maintenance mode enabled acknowledgement from module '{}' handler: {}", event.getProperty("moduleId"), event.getProperty("handler"));
                maintenanceModeLatch.countDown();
            } else {
                LOGGER.info("Ignoring event ... there core does not wait for maintenance mode enabled acknowledgements");
            }
        }
    }
    
    /**
     * This handler updates the identityProvider when necessary.
     */
    private class ForceLocalIdentityProviderEventHandler extends AbstractEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            // The flag in the event is only logged. refreshIdentityProvider reads the forced-local
            // setting from the core configuration itself.
            Boolean forceLocalIdentityProviderEnabled = (Boolean) event.getProperty("enabled");
            LOGGER.debug("forceLocalIdentityProviderEnabled? {}", forceLocalIdentityProviderEnabled);
            
            refreshIdentityProvider();
        }
    }
    
    private class OpenSearchBpcPluginWebsocketConnectedEventHandler extends AbstractEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            // On every (re)connection of the plugin websocket, the full current state of this
            // server is sent, so the plugin does not depend on earlier messages.
            try {
                EventManager eventManager = eventManagerTracker.getService();
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(),
                        coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), coreBundleConfiguration.isMaintenanceModeEnabled(), 
                        coreBundleConfiguration.isAvailableForReplicationEnabled(), isMasterServer());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                        "msg",
                        serverStateInfo);
            } catch (Exception ex) {
                LOGGER.error("Failed to process the event={}", event, ex);
            }
        }
    }

    private class OpenSearchBpcPluginWebsocketDisconnectedEventHandler extends AbstractEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            try {
                EventManager eventManager = eventManagerTracker.getService();
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

                String thisServerUUID = coreBundleConfiguration.getServerUUID();
                // Only the master gives up its role on disconnect. The recorded master UUID is
                // cleared, and listeners are told with "UNKNOWN" in place of a master UUID. A
                // server that is not master keeps its record.
                if (isMasterServer()) {
                    LOGGER.warn("Websocket connection to the 'os-bpc-plugin' was closed. Setting this server with the UUID '{}' as slave.", thisServerUUID);
                    setUuidOfMasterServer(null);
                    eventManager.fireEvent("de/solnotor/bpc/core/serverModeChanged",
                            new AbstractServerModeChangedEventHandler.ServerModeOfThisServerChangedEvent(thisServerUUID, "UNKNOWN"));
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to process the event={}", event, ex);
            }
        }
    }

    private class OpenSearchBpcPluginSetAsMasterOrSlaveClusterMessageEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Only events carrying a SetAsMasterServer payload are accepted. The index and
            // broadcast handlers receive the same event type.
            return Arrays.asList(event.getPropertyNames()).contains(EVENT_PROPERTY_NAME_SET_AS_MASTER_SERVER);
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            try {
                EventManager eventManager = eventManagerTracker.getService();
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

                String thisServerUUID = coreBundleConfiguration.getServerUUID();

                SetAsMasterServerWebsocketMessage setAsMasterServerWebsocketMessage = (SetAsMasterServerWebsocketMessage) event.getProperty(EVENT_PROPERTY_NAME_SET_AS_MASTER_SERVER);
                String newMasterServerUUID = setAsMasterServerWebsocketMessage.getServerUUID();
                // The server-mode event is fired only when the master UUID actually changes, so
                // repeated messages for the same master do not re-trigger listeners. The state
                // reply below is sent every time.
                if (!isAlreadySetAsUuidOfMasterServer(newMasterServerUUID)) {
                    setUuidOfMasterServer(newMasterServerUUID);
                    eventManager.fireEvent("de/solnotor/bpc/core/serverModeChanged",
                            new AbstractServerModeChangedEventHandler.ServerModeOfThisServerChangedEvent(thisServerUUID, newMasterServerUUID));
                }

                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(),
                        coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), coreBundleConfiguration.isMaintenanceModeEnabled(),
                        coreBundleConfiguration.isAvailableForReplicationEnabled(), isMasterServer());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message", "msg",
                        serverStateInfo);
            } catch (Exception ex) {
                LOGGER.error("Failed to process the event={}", event, ex);
            }
        }
    }

    private class OpenSearchBpcPluginIndexOperationEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Accepts only plugin events that carry an index operation payload.
            return Arrays.asList(event.getPropertyNames()).contains(EVENT_PROPERTY_NAME_INDEX_OPERATION);
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            try {
                final LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
                final IndexOperationDTO indexOperation = (IndexOperationDTO) event.getProperty(EVENT_PROPERTY_NAME_INDEX_OPERATION);

                // Operations that touch the bpc-configuration index are skipped, and only the
                // master passes them on to the lookup join manager. All other servers ignore index
                // operations.
                if (!indexOperation.getIndexAndAliasNames().contains("bpc-configuration") && isMasterServer()) {

                    // Handle the index operation delayed by 1.5 seconds
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            try {
                                lookupJoinsManager.handleOpenSearchBpcPluginIndexOperation(indexOperation);
                            } catch (ServiceNotFoundException ex) {
                                LOGGER.error("Failed to handle OpenSearch index operation", ex);
                            }
                        }
                    }, (1500));

                }
            } catch (Exception ex) {
                LOGGER.error("Failed to process the event={}", event, ex);
            }
        }
    }

    private class OpenSearchBpcPluginBroadcastWebsocketMessageEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Accepts only plugin events that carry a broadcast payload.
            return Arrays.asList(event.getPropertyNames()).contains(EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE);
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            try {
                final BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) event.getProperty(EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE);
                // A restored configuration index restarts this bundle through restartCoreBundle.
                // Every other broadcast type goes, after 1.5 seconds, to ModuleManagerImpl.
                if (broadcastWebsocketMessage.isType("BpcConfigurationIndexRestored")) {
                    LOGGER.warn("Necessary restart of the backend core module (bpc-be-core) due to a restored 'bpc-configuration' index backup ...");

                    restartCoreBundle();
                } else {
                    // Handle the broadcast message delayed by 1.5 seconds
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            if (moduleManager instanceof ModuleManagerImpl) { // this check should always be true
                                ((ModuleManagerImpl) moduleManager).handleOpenSearchBpcPluginBroadcastWebsocketMessage(broadcastWebsocketMessage);
                            }
                        }
                    }, (1500));
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to process the event={}", event, ex);
            }
        }
    }
    
    public void restartCoreBundle() {
        // Both values are read on the calling thread before scheduling. The restart runs on a
        // timer thread one second later, so this method and the event handler calling it return
        // before the bundle stops.
        final String karafNameFromEtcSystemProperties = System.getProperty("karaf.name");

        final String symbolicNameOfBundleToRestart = this.bundleContext.getBundle().getSymbolicName();

        // Restart this bundle after one second
        new Timer().schedule(new TimerTask() {
            public void run() {
                restartBundleByUsingJMX(karafNameFromEtcSystemProperties, symbolicNameOfBundleToRestart);
            }
        }, (1000));
    }

    private void restartBundleByUsingJMX(String karafNameFromEtcSystemProperties, String symbolicNameOfBundleToRestart) {
        LOGGER.info("restartBundleByUsingJMX karafNameFromEtcSystemProperties={}, symbolicNameOfBundleToRestart={}", karafNameFromEtcSystemProperties, symbolicNameOfBundleToRestart);

        try {
            // Targets the Karaf bundle MBean named after the karaf.name system property. It
            // invokes its restart operation with the bundle's symbolic name as the single String
            // argument. Failures are logged only.
            ObjectName mBeanName = new ObjectName("org.apache.karaf:type=bundle,name=" + karafNameFromEtcSystemProperties);
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            mBeanServer.invoke(mBeanName, "restart", new Object[]{symbolicNameOfBundleToRestart}, new String[]{String.class.getName()});
        } catch (Exception ex) {
            LOGGER.error("Failed to restart the bundle '{}' by using JMX.", symbolicNameOfBundleToRestart, ex);
        }
    }

    private class DataSourceUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Rebuilds the data sources only when a connection-relevant setting of the instance
            // changed. Other edits of a data source are ignored.
            return this.isModuleUpdatedEventOfSettings(event, Arrays.asList("driverName", "url", "user", "password", "configuration"));
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            refreshDataSources();
        }
    }
    
    /**
     * Has no settings filter, so every event it is registered for rebuilds all data sources.
     */
    private class DataSourceDeletedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            refreshDataSources();
        }
    }
    
    private class IdentityProviderBackendConnectionUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
            
            // Refreshing needs the provider configurations held by the backendconnection module.
            // Before that module is loaded, the later loaded-and-auto-create event performs the
            // first refresh instead.
            if (moduleManager.getModule("backendconnection") != null) {
                refreshIdentityProvider();
            }
        }
    }
    
    private class IdentityProviderUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        
        /**
         * Settings whose change fully rebuilds the provider. An exception is
         * identityProvider_mappings, which only reinitialises the fallback handler in place.
         */
        private final List<String> mandatorySettingNames = Arrays.asList(
                "identityProvider",
                "identityProvider_mappings",
                "identityProvider_sessionExpirationMinutes",
                "identityProvider_jdbc_dataSource",
                "identityProvider_inubit_url",
                "identityProvider_oidc_clientId",
                "identityProvider_oidc_clientSecret",
                "identityProvider_oidc_scope",
                "identityProvider_oidc_claimNameRights",
                "identityProvider_oidc_claimNameRoles",
                "identityProvider_oidc_claimNameOrganisations",
                "identityProvider_oidc_metadataDiscoveryUri",
                "identityProvider_oidc_postAuthenticationRedirectUri",
                "identityProvider_oidc_postLogoutRedirectUri"
        );
        
        /**
         * Settings read while the provider runs, so a change to one of them needs no rebuild.
         */
        private final List<String> dynamicallyReadSettingNames = Arrays.asList(
                "identityProvider_ussUrl",
                "identityProvider_pwdValidationRegExp",
                "identityProvider_ussChangePasswordEnabled",
                "identityProvider_ussChangeOrganisationEnabled",
                "identityProvider_healthEndpoint"
        );
        
        /**
         * Settings for fetching additional info, which also need no rebuild.
         */
        private final List<String> fetchAdditionalInfoSettingNames = Arrays.asList(
                "identityProvider.additionalInfoUrl",
                "identityProvider.additionalInfoEnabled",
                "identityProvider.additionalInfoEntriesPrefix",
                "identityProvider.additionalInfoUrlBasicAuthUsername",
                "identityProvider.additionalInfoUrlBasicAuthPassword"
        );
        
        @Override
        protected boolean canProcessEvent(Event event) {
            // We need to react when one of the settings used inside the identity provider configuration changes
            final List<String> allIdpSettingNames = new ArrayList<>();
            // The event is accepted if it touches any of the three groups. processEvent then
            // decides, group by group, what to do.
            allIdpSettingNames.addAll(this.mandatorySettingNames);
            allIdpSettingNames.addAll(this.dynamicallyReadSettingNames);
            allIdpSettingNames.addAll(this.fetchAdditionalInfoSettingNames);
            return this.isModuleUpdatedEventOfSettings(event, allIdpSettingNames);
        }

        /**
         * Reinitialises the existing fallback handler from the provider's module configuration
         * under the lock. The provider object and the active sessions stay untouched.
         */
        private void onUpdateOfIdentityProviderMappings(String idpInstanceId) throws ModuleNotFoundException, ModuleInstanceNotFoundException {
            LOGGER.info("onUpdateOfIdentityProviderMappings idpInstanceId={}", idpInstanceId);
            
            synchronized (IDENTITY_PROVIDER_LOCK) {
                if (identityProvider instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
                    final ModuleConfiguration idpModuleConfiguration = BackendConnections.getModuleConfigurationOfIdentityProvider(moduleManager, idpInstanceId);
                    if (idpModuleConfiguration != null) {
                        // (Re)initializes the fallback handler from the module configuration of the IDP
                        IdentityProviderWithUnsupportedOperationsFallbackHandler idp = (IdentityProviderWithUnsupportedOperationsFallbackHandler) identityProvider;
                        // This assumes that a provider of this type already carries a handler.
                        idp.getUnsupportedIdentityProviderOperationsFallbackHandler().initialize(idpModuleConfiguration);
                    }
                }
            }
        }
        
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            
            try {
                // Events about provider instances other than the active one are ignored. Lookup
                // failures are logged as warnings only.
                final IdentityProviderConfiguration idpConfiguration = getCurrentIdentityProviderConfiguration();

                if (idpConfiguration != null) {
                    final String eventInstanceId = (String) event.getProperty("moduleInstanceId");
                    final String idpInstanceId = idpConfiguration.getInstanceId();

                    if (eventInstanceId.equals(idpInstanceId)) {
                        // Changes of the fetchAdditionalInfo settings do not require a refresh of the identity provider
                        if (this.isModuleUpdatedEventOfSettings(event, fetchAdditionalInfoSettingNames)) {
                            LOGGER.info("Identity provider must not be refreshed due to a 'fetchAdditionalInfo' setting updated event: {}", event);
                        // The same applies to the dynamically read settings
                        } else if (this.isModuleUpdatedEventOfSettings(event, dynamicallyReadSettingNames)) {
                            LOGGER.info("Identity provider must not be refreshed due to a 'dynamicallyRead' setting updated event: {}", event);
                        } else if (this.isModuleUpdatedEventOfSettings(event, Arrays.asList("identityProvider_mappings"))) {
                            this.onUpdateOfIdentityProviderMappings(idpInstanceId);
                        } else {
                            refreshIdentityProvider();
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("{}: Failed to get the configuration of the currently used identity provider.", this.getClass().getSimpleName(), ex);
            }
        }
    }
    
    private class IdentityProviderDeletedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            
            try {
                IdentityProviderConfiguration idpConfiguration = getCurrentIdentityProviderConfiguration();
                
                if (idpConfiguration != null) {
                    String eventInstanceId = (String) event.getProperty("moduleInstanceId");
                    
                    String idpInstanceId = idpConfiguration.getInstanceId();
                    // Only the deletion of the active provider's instance triggers a refresh.
                    // refreshIdentityProvider then falls back to idp_karaf or the built-in
                    // defaults once the deleted connection can no longer be resolved.
                    if (eventInstanceId.equals(idpInstanceId)) {
                        refreshIdentityProvider();
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("{}: Failed to get the configuration of the currently used identity provider.", this.getClass().getSimpleName(), ex);
            }
        }
    }
    
    private class LicensedModulesSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
            
            // Re-applies the license details after any edit of licencedModules. The change check
            // in updateLicenceSetting stops this from writing endlessly.
            updateLicenseSettingToPreventManipulation();
        }
    }
    
    private class BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler {
        @Override
        public void processModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            
            // This is the first point at which the provider configurations exist, so the initial
            // provider is built here.
            refreshIdentityProvider();
        }
    }

    /**
     * If the settings Core.bpcBaseUrl or Core.clientPath get changed than all connected
     * OpenSearch servers via the "os-bpc-plugin" shall be informed about the new external
     * access point (frontend URL) of this/my server.
     */
    private class FrontendUrlRelatedSettingsUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Only changes of the two settings that make up getBpcFrontendUrl are relevant.
            return this.isModuleUpdatedEventOfSettings(event, Arrays.asList(SETTING_BPC_BASE_URL, SETTING_CLIENT_PATH));
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            // Sends the full state with the new frontend URL. A missing service only produces a
            // warning, and the plugin keeps the old URL until the next state message.
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                EventManager eventManager = eventManagerTracker.getService();

                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(),
                        coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), coreBundleConfiguration.isMaintenanceModeEnabled(),
                        coreBundleConfiguration.isAvailableForReplicationEnabled(), isMasterServer());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message",
                        "msg",
                        serverStateInfo);
            } catch (Exception ex) {
                LOGGER.warn("{}: Failed to inform the 'os-bpc-plugin' about my new server state..", this.getClass().getSimpleName(), ex);
            }
        }
    }
    
    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());

            CoreModule m = (CoreModule) module;
            // Only the instance that registered this handler starts its checkers. Another
            // CoreModule's loaded event does nothing here.
            if (m.equals(CoreModule.this)) {
                CoreModule.this.identityProviderChecker = new IdentityProviderChecker(m);
                CoreModule.this.identityProviderChecker.startChecker();

                CoreModule.this.apiKeysChecker = new APIKeysChecker(bundleContext, m);
                CoreModule.this.apiKeysChecker.startChecker();

                try {
                    // The system checker interval comes from the core bundle configuration. If
                    // that service is missing, only the system checker is skipped, and the other
                    // two keep running.
                    final int systemCheckerIntervalInSeconds = coreBundleConfigurationTracker.getService().getSystemCheckerIntervalInSeconds();
    
                    CoreModule.this.systemChecker = new SystemChecker(bundleContext, m, systemCheckerIntervalInSeconds);
                    CoreModule.this.systemChecker.startChecker();
                } catch (ServiceNotFoundException ex) {
                    LOGGER.error("Failed to start the system checker. The CoreBundleConfiguration service was not found.", ex);
                }
            }
        }
    }

    /**
     * Returns true only when the X-Active-Active header holds a UUID that differs from this
     * server's own and that the plugin manager lists as a connected server. Example: header "a"
     * with own UUID "b" and "a" connected gives true, while a header equal to the own UUID gives
     * false.
     */
    public static boolean isRequestFromOtherBpcServer(HttpHeaders hh, CoreBundleConfiguration coreBundleConfiguration, OpenSearchBpcPluginManager openSearchBpcPluginManager) throws ServiceNotFoundException {
        if (hh != null) {
            String callingServerUUID = hh.getHeaderString("X-Active-Active");

            /* Support for actions that will be replicated to other/all BPC instances/servers when the server is connected
             * and representing the "Active-Active" mode;
             * When there is no header or the value is equal than it's an action started by the end user or locally (from this server).
             */
            if (!StringUtil.isNullOrEmpty(callingServerUUID) && !callingServerUUID.equals(coreBundleConfiguration.getServerUUID())) {
                final ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers();
                // With no connected-servers information, the request is treated as local and false
                // is returned.
                if (connectedServers != null) {
                    final ConnectedServerDTO connectedServer = connectedServers.getConnectedServerByUUID(callingServerUUID);
                    return (connectedServer != null);
                }
            }
        }
        return false;
    }

}
