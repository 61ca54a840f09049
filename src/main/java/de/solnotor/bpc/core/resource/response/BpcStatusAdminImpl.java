/*
 * Collects administrator-level status data from several subsystems and returns it as strings,
 * lists and string-keyed maps for a status response. The constructor keeps the injected services
 * and resolves the core and replication modules from the module manager by id, so later calls
 * reuse them. Each public getter queries one subsystem and reshapes the result into plain maps.
 * Several getters catch failures and return a fallback instead of throwing, such as an empty
 * string, "karaf", "???", null or a partial map. The data source report merges configurations
 * registered with Karaf with those defined as backend connections, masking passwords in both.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.db.DataSourceEntry;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.db.DataSourceSettings;
import de.solnotor.bpc.core.exception.TimestampedException;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.NoLicense;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.util.ListUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Extends the user-level status with sessions, problems, OpenSearch, replication, data source,
 * logger and license details, and enriches the inherited bundle map.
 */
public class BpcStatusAdminImpl extends BpcStatusUserImpl implements BpcStatus {

    private static final Logger LOGGER = LogManager.getLogger(BpcStatusAdminImpl.class);

    private final ClientSessionManager clientSessionManager;
    private final ReplicationManager replicationManager;
    private final DatabaseManager databaseManager;
    private final OpenSearchService oss;
    private final OpenSearchBpcPluginManager openSearchBpcPluginManager;
    /**
     * Resolved once in the constructor under the id "_core"; if the module manager yields null,
     * methods that use this field, such as getIdentityManagerClassName, throw
     * NullPointerException.
     */
    private final CoreModule coreModule;
    private final LogService karafLogService;
    private final ReplicationModule replicationModule;

    public BpcStatusAdminImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration, LicenseService licenseService,
                              ClientSessionManager clientSessionManager, ReplicationManager replicationManager, DatabaseManager databaseManager,
                              OpenSearchService oss, OpenSearchBpcPluginManager openSearchBpcPluginManager,
                              LogService karafLogService) {
        super(bundleContext, moduleManager, coreBundleConfiguration, licenseService);

        this.clientSessionManager = clientSessionManager;
        this.replicationManager = replicationManager;
        this.databaseManager = databaseManager;
        this.oss = oss;
        this.openSearchBpcPluginManager = openSearchBpcPluginManager;
        // The casts run at construction, so a module of another class registered under "_core" or
        // "replication" makes the constructor throw ClassCastException.
        this.coreModule = (CoreModule) moduleManager.getModule("_core");
        this.karafLogService = karafLogService;
        this.replicationModule = (ReplicationModule) moduleManager.getModule("replication");
    }

    public ActiveSessions getActiveSessions() {
        return new ActiveSessions(clientSessionManager.getAllSessions());
    }

    public String getIdentityProviderClassName() {
        IdentityProvider identityProvider = coreModule.getIdentityProvider();
        // Returns an empty string rather than null when no identity provider is set.
        return identityProvider == null ? "" : identityProvider.getClass().getName();
    }

    public String getIdentityManagerClassName() {
        // Unlike the provider lookup above, there is no null check here, so a missing identity
        // manager throws NullPointerException.
        return coreModule.getIdentityManager().getClass().getName();
    }

    public String getBpcStatus() {
        List<TimestampedException> lastOccurredExceptions = coreModule.getLastOccurredExceptions();

        // && binds tighter than ||, so the result is PROBLEMS when at least one recorded exception
        // exists or the OpenSearch text lacks the "Connected to " prefix. String.valueOf turns a
        // null message into "null", which also yields PROBLEMS. Each call contacts the OpenSearch
        // client through getOpenSearchStatus.
        if (lastOccurredExceptions != null && !lastOccurredExceptions.isEmpty() || !String.valueOf(getOpenSearchStatus()).startsWith("Connected to ")) {
            return "PROBLEMS";
        } else {
            return "OK";
        }
    }

    /**
     * Turns each recorded exception into one map with a "timestamp" key and returns an empty list
     * when none are recorded. A SystemException supplies its own error map, while any other cause
     * is wrapped as {"timestamp", "error": {"message"}}.
     */
    public List getCurrentBpcProblems() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<TimestampedException> lastOccurredExceptions = coreModule.getLastOccurredExceptions();

        if (lastOccurredExceptions != null) {
            for (TimestampedException tex : lastOccurredExceptions) {
                Throwable ex = tex.getCause();

                if (ex instanceof SystemException) {
                    Map<String, Object> entry = ((SystemException) ex).asErrorResponseMap();
                    // The timestamp is put into the map the exception returns, so that map must
                    // accept writes.
                    entry.put("timestamp", formattedDate(tex.getTimestamp()));
                    result.add(entry);
                } else {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("message", ex.getLocalizedMessage());

                    Map<String, Object> entry = new HashMap<>();
                    entry.put("timestamp", formattedDate(tex.getTimestamp()));
                    entry.put("error", errorMap);

                    result.add(entry);
                }
            }
        }

        return result;
    }

    public Boolean isMaintenanceModeEnabled() {
        // Looks the core module up again rather than using the field; both come from the same
        // "_core" id.
        CoreModule coreModule = (CoreModule) moduleManager.getModule("_core");
        return coreModule.isMaintenanceModeEnabled();
    }

    /**
     * Reports state as text instead of throwing. Only the success branch starts with "Connected to
     * ", which getBpcStatus relies on. Both catch clauses return the exception message, which may
     * be null.
     */
    public String getOpenSearchStatus() {
        try {
            RestHighLevelClient osClient = oss.getClient();

            if(osClient == null) {
                return "No OpenSearch client. Verify the OpenSearch connection settings.";
            }

            // The node list from the low-level client is appended through its string form.
            return "Connected to " + osClient.getLowLevelClient().getNodes();
        } catch(OpenSearchException ex) {
            return ex.getMessage();
        } catch(Exception ex) {
            return ex.getMessage();
        }
    }

    public String getOpenSearchVersion() {
        try {
            return oss.getOpenSearchVersion();
        } catch (Exception ex) {
            // Any failure, including an unreachable cluster, yields an empty string.
            return "";
        }
    }

    /**
     * Renames keys for the response: "name" becomes "node" and "component" becomes "plugin". On
     * failure it logs and returns the entries built so far, which may be none.
     */
    public List<Map<String, Object>> getInstalledOpenSearchPlugins() {
        List<Map<String, Object>> result = new ArrayList<>();

        try {
            List<Map<String, Object>> plugins = oss.getInstalledPlugins();

            for (Map<String, Object> plugin : plugins) {
                Map<String, Object> entry = new HashMap<>();

                entry.put("node", plugin.get("name"));
                entry.put("plugin", plugin.get("component"));
                entry.put("version", plugin.get("version"));

                result.add(entry);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to get the installed OpenSearch plugins.", ex);

        }

        return result;
    }

    /**
     * Serializes every DTO into one JSON array through the OpenSearch XContent builder, then
     * parses that array back into a list of maps. On failure it logs and returns null rather than
     * an empty list, so callers must handle null.
     */
    public List<Map<String, Object>> getReplicationJobs() {
        try {
            List<ReplicationJobRuntimeStatsDTO> replicationJobsWithRuntimeStatsFromAllServers = replicationModule.getReplicationJobsWithRuntimeStatsFromAllServers();

            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();

            jsonBuilder.startArray();

            for (ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats : replicationJobsWithRuntimeStatsFromAllServers) {
                // Each DTO writes its own JSON object into the open array; no serialization params
                // are passed.
                replicationJobRuntimeStats.toXContent(jsonBuilder, null);
            }

            jsonBuilder.endArray();

            return JsonUtil.asListOfMaps(jsonBuilder);
        } catch (Exception ex) {
            LOGGER.error("Failed to get the replication jobs from all servers.", ex);
        }

        return null;
    }

    /**
     * Returns an empty list when no "logservice" module exists. Otherwise it builds one map per
     * instance with id, name, maintenance flag, OpenSearch and RDMS logging info, lookup joins and
     * a refreshable flag.
     */
    public List<Map<String, Object>> getLogServices() {
        List<Map<String, Object>> infoList = new ArrayList<>();
        de.solnotor.bpc.api.Module module = moduleManager.getModule("logservice");
        if (module != null) {
            LogServiceModule logServiceModule = (LogServiceModule) module;
            Map<String, ModuleInstance> moduleInstances = logServiceModule.getModuleInstances();

            for (ModuleInstance moduleInstance : moduleInstances.values()) {
                // The cast assumes every instance of this module is a LogServiceModuleInstance.
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

                Map<String, Object> openSearchInfoObj = new HashMap<>();
                openSearchInfoObj.put("enabled", logServiceModuleInstance.isOpenSearchLoggingEnabled());

                // Settings are included only when that logging target is enabled, so a disabled
                // target reports just {"enabled": false}.
                if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    openSearchInfoObj.put("settings", logServiceModuleInstance.getConfiguration().getSetting("openSearch").getValue());
                }

                Map<String, Object> databaseInfoObj = new HashMap<>();
                databaseInfoObj.put("enabled", logServiceModuleInstance.isDatabaseLoggingEnabled());

                if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
                    databaseInfoObj.put("settings", logServiceModuleInstance.getConfiguration().getSetting("rdms").getValue());
                }

                List<Map> lookupJoinsList = new ArrayList<>();
                if(logServiceModuleInstance.getLookupJoins().hasEntries()) {
                    for(LookupJoin lookupJoinEntry : logServiceModuleInstance.getLookupJoins().getEntries()) {
                        Map<String, Object> lookupJoinMap = new HashMap<>();
                        lookupJoinMap.put("key", lookupJoinEntry.getKeyField());
                        lookupJoinMap.put("keyValuesSeparator", lookupJoinEntry.getKeyFieldValuesSeparator());
                        // Joins index and key field with a slash, e.g. index "customers" and key
                        // field "id" give "customers/id".
                        lookupJoinMap.put("lookup", lookupJoinEntry.getLookupIndex() + "/" + lookupJoinEntry.getLookupKeyField());

                        lookupJoinsList.add(lookupJoinMap);
                    }
                }

                Map<String, Object> infoObj = new HashMap<>();
                infoObj.put("id", logServiceModuleInstance.getModuleId());
                infoObj.put("name", logServiceModuleInstance.getConfiguration().getSetting("module_name").getValue());
                infoObj.put("maintenanceEnabled", logServiceModuleInstance.isMaintenanceEnabled());
                infoObj.put("opensearch", openSearchInfoObj);
                infoObj.put("rdms", databaseInfoObj);
                infoObj.put("joins", lookupJoinsList);
                // Joins count as refreshable exactly when the instance has lookup join entries.
                infoObj.put("lookupJoinsRefreshable", logServiceModuleInstance.getLookupJoins().hasEntries());

                infoList.add(infoObj);
            }
        }
        return infoList;
    }

    /**
     * Returns an empty map when the replication manager has no scheduler; otherwise it reports the
     * executor's shutdown and termination flags.
     */
    public Map<String, Object> getReplicationScheduler() {
        ScheduledExecutorService scheduler = replicationManager.getReplicationScheduler();

        Map<String, Object> result = new HashMap<>();
        if (scheduler != null) {
            result.put("isShutdown", scheduler.isShutdown());
            result.put("isTerminated", scheduler.isTerminated());
        }

        return result;
    }

    /**
     * On failure, keys stored before the error stay in the map and an "error" text is added, so
     * callers may receive a partial result.
     */
    public Map<String, Object> getRdmsInfo() {
        Map<String, Object> result = new HashMap<>();

        try {
            result.put("dataSourceFactoryNames", databaseManager.getAllDataSourceFactoryNames());

            // store data source names (from Karaf)
            List<DataSourceEntry> karafDataSourceEntries = databaseManager.getDataSourceEntries();
            result.put("dataSourceNames", karafDataSourceEntries.stream()
                    .map(DataSourceEntry::getDataSourceName)
                    .collect(Collectors.toList()));

            // store data source details
            result.put("dataSourceConfigurations", getDataSourcesInDetail(karafDataSourceEntries));

        } catch (Exception e) {
            result.put("error", "Can't get RDMS information: " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Merges two sources keyed by data source name. Karaf entries come first, flagged
     * registeredWithKaraf true. Backend-connection entries follow only when Karaf lacks that name,
     * flagged false. Example: Karaf {A, B} and backend {B, C} give A true, B true (Karaf settings)
     * and C false. Order within each group follows HashMap iteration, not insertion.
     */
    private List<Map<String, Object>> getDataSourcesInDetail(List<DataSourceEntry> karafDataSourceEntries) throws ModuleNotFoundException, DataSourceException {
        List<Map<String, Object>> result = new ArrayList<>();

        // datasource -> settings
        Map<String, Map<String, Object>> dataSourcesFromBackendConnections = getDataSourcesFromBackendConnections();
        Map<String, Map<String, Object>> dataSourcesFromKaraf = getDataSourcesFromKaraf(karafDataSourceEntries);

        // elements which are registered with karaf
        for(String dataSourceName : dataSourcesFromKaraf.keySet()) {
            Map<String, Object> configFromKaraf = dataSourcesFromKaraf.get(dataSourceName);
            // The flag is written into the masked copy, not into the manager's original
            // properties.
            configFromKaraf.put("registeredWithKaraf", true);

            result.add(configFromKaraf);
        }

        // elements which are NOT registered with karaf
        for(String dataSourceName : dataSourcesFromBackendConnections.keySet()) {
            if(!dataSourcesFromKaraf.containsKey(dataSourceName)) {
                Map<String, Object> configFromBackendConnection = dataSourcesFromBackendConnections.get(dataSourceName);
                configFromBackendConnection.put("registeredWithKaraf", false);

                result.add(configFromBackendConnection);
            }
        }

        return result;
    }

    private Map<String, Map<String, Object>> getDataSourcesFromBackendConnections() throws ModuleNotFoundException {
        Map<String, Map<String, Object>> result = new HashMap<>();

        // A declared ModuleNotFoundException propagates to getRdmsInfo, which records it as the
        // "error" entry.
        BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");
        for(ModuleInstance dataSourceInstance : backendConnectionsModule.getModuleInstancesByInstanceType("data_source")) {
            String dataSourceName = dataSourceInstance.getModuleId();
            Map<String, Setting> dataSourceSettings = dataSourceInstance.getConfiguration().getSettings();

            // Backend settings are converted to the pax-jdbc configuration shape so both sources
            // report the same keys before masking.
            Map<String, Object> paxJdbcDataSourceConfig = DataSourceSettings.asPaxJdbcDataSourceConfiguration(dataSourceName, dataSourceSettings);

            Map<String, Object> securedMap = securedDataSourceConfig(paxJdbcDataSourceConfig);

            result.put(dataSourceName, securedMap);
        }

        return result;
    }

    private Map<String, Map<String, Object>> getDataSourcesFromKaraf(List<DataSourceEntry> karafDataSourceEntries) throws DataSourceException {
        Map<String, Map<String, Object>> result = new HashMap<>();

        List<Map> allDataSourceConfigurationProperties = databaseManager.getDataSourceConfigurationProperties(karafDataSourceEntries);
        for(Map dataSourceConfigurationProperties : allDataSourceConfigurationProperties) {
            // Entries are keyed by their "dataSourceName" property; a repeated name keeps the
            // later entry.
            String dataSourceName = (String) dataSourceConfigurationProperties.get("dataSourceName");
            Map<String, Object> securedMap = securedDataSourceConfig(dataSourceConfigurationProperties);

            result.put(dataSourceName, securedMap);
        }

        return result;
    }

    private Map<String, Object> securedDataSourceConfig(Map dataSourceConfigurationProperties) {
        // Copying into a new map keeps the masking from changing the caller's map.
        Map<String, Object> securedMap = new HashMap<>(dataSourceConfigurationProperties);
        if(securedMap.containsKey("password")) {
            // The password is replaced whenever the key is present, even if its value is null or
            // empty.
            securedMap.put("password", "******");
        }

        return securedMap;
    }

    /**
     * Checks in order: a forced local provider gives "forced.karaf", no configuration gives
     * "karaf", otherwise the configured provider name. Any exception also falls back to "karaf".
     */
    public String getIdentityProvider() {
        try {
            CoreModule coreModule = (CoreModule) moduleManager.getModule("_core");

            if (coreModule.isForceLocalIdentityProviderEnabled()) {
                return "forced.karaf";
            }

            IdentityProviderConfiguration idpConfiguration = coreModule.getCurrentIdentityProviderConfiguration();

            if (idpConfiguration == null) {
                return "karaf";
            } else {
                return idpConfiguration.getIdentityProviderName();
            }
        } catch (Exception ex) {
            return "karaf";
        }
    }

    public String getJvmUptime() {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            long uptimeMillis = runtime.getUptime();

            // Subtracts the uptime from the current time, so the formatted value is the JVM start
            // moment. Example: at 12:00 with an uptime of 3,600,000 ms the result is 11:00.
            Date uptimeDate = new Date(System.currentTimeMillis() - uptimeMillis);

            return formattedDate(uptimeDate);
        } catch (Exception ex) {
            return "???";
        }
    }

    /**
     * Reports plugin and websocket state plus the recorded errors, listed in the reverse of the
     * manager's order.
     */
    public Map getOpenSearchBpcPluginStatus() {
        Map<String, Object> result = new HashMap<>();

        result.put("plugin", openSearchBpcPluginManager.getPluginState());
        result.put("websocket", openSearchBpcPluginManager.getWebsocketState());

        List<Map> formattedErrors = new ArrayList<>();
        for (OpenSearchBpcPluginError error : ListUtil.reversed(openSearchBpcPluginManager.getErrors())) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("at", formattedDate(error.getDateTime().toDate()));
            entry.put("message", error.getMessage());

            // The "error" key is added only when the error carries an exception.
            if (error.getException() != null) {
                entry.put("error", error.getException().getLocalizedMessage());
            }

            formattedErrors.add(entry);
        }

        result.put("lastErrors", formattedErrors);

        return result;
    }

    @Override
    protected Map<String, Object> getBundleMap(Bundle bundle) {
        Map<String, Object> bundleMap = super.getBundleMap(bundle);

        String stateString = BpcBundleUtil.getBundleState(this.bundleContext, bundle);
        bundleMap.put("state", stateString);

        String bundleFilename = BpcBundleUtil.getBundleFilename(bundle);
        if (bundleFilename != null) {
            bundleMap.put("filename", bundleFilename);
        }

        String symbolicName = bundle.getSymbolicName();
        if (symbolicName != null) {
            bundleMap.put("symbolicName", symbolicName);
        }

        return bundleMap;
    }

    /**
     * Lists the connected servers and whether all load the same modules. With zero or one server
     * useSameModules stays true. Any failure returns null.
     */
    public Map<String, Object> getServers() {
        try {
            List<ConnectedServerDTO> connectedServers = openSearchBpcPluginManager.getConnectedServers().getServers();

            boolean useSameModules = true;

            if (connectedServers.size() > 1) {
                // Compares only neighbouring pairs, stopping at index size-2 so i+1 stays in
                // range. Example: modules X, X, Y match for pair 0–1, differ for pair 1–2, and end
                // with false.
                for (int i = 0; i <= connectedServers.size() - 2; i++) {
                    ConnectedServerDTO cs1 = connectedServers.get(i);
                    ConnectedServerDTO cs2 = connectedServers.get(i + 1);

                    LoadedModulesDTO loadedModules1 = cs1 == null ? null : cs1.getLoadedModules();
                    LoadedModulesDTO loadedModules2 = cs2 == null ? null : cs2.getLoadedModules();

                    if (!areEqual(loadedModules1, loadedModules2)) {
                        useSameModules = false;
                        break;
                    }
                }
            }

            Map<String, Object> servers = new HashMap<>();
            servers.put("connected", connectedServers);
            servers.put("useSameModules", useSameModules);

            return servers;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Treats two nulls as equal and one null as unequal. Two empty module sets are equal; a size
     * mismatch is unequal without calling equals.
     */
    public boolean areEqual(LoadedModulesDTO loadedModules1, LoadedModulesDTO loadedModules2) {
        if (loadedModules1 == null && loadedModules2 == null) {
            return true;
        } else if (loadedModules1 == null || loadedModules2 == null) {
            return false;
        } else {
            // TODO this is a hack. How to compare the modules more reliable?
            if (loadedModules1.isEmpty() && loadedModules2.isEmpty()) {
                return true;
            } else if (loadedModules1.size() != loadedModules2.size()) {
                return false;
            }

            return loadedModules1.equals(loadedModules2);
        }
    }

    public List<Map<String, Object>> getLoggers() {
        // The logger service's level map for "ALL" maps logger names to levels.
        Map<String, String> loggers = karafLogService.getLevel("ALL");
        List<Map<String, Object>> result = new ArrayList<>();

        for(String logger : loggers.keySet()) {
            // Map.of builds an immutable map and rejects nulls, so a logger with a null level
            // makes this throw.
            result.add(Map.of("name", logger, "level", loggers.get(logger)));
        }

        return result;
    }

    /**
     * Returns an empty map when there is no license service or license. NoLicense reports only
     * expired=true. A real license adds expirationDate, and while unexpired also expiresInDays and
     * a breakdown, e.g. a period of 1 year, 2 months, 3 days gives years 1, months 2, days 3.
     */
    public Map getLicenseInfo() {
        Map<String, Object> result = new HashMap<>();

        if (this.licenseService != null) {
            License license = this.licenseService.getLicense();

            if (license != null) {
                if (license instanceof NoLicense) {
                    result.put("expired", true);
                } else {
                    result.put("expired", license.isExpired());
                    result.put("expirationDate", formattedDate(license.getExpirationDate()));

                    if (!license.isExpired()) {
                        result.put("expiresInDays", license.getExpiresInDays());

                        Period expiresInPeriod = license.getExpiresInPeriod();
                        if (expiresInPeriod != null) {
                            Map<String, Object> expiresInMap = new HashMap<>();
                            expiresInMap.put("years", expiresInPeriod.getYears());
                            expiresInMap.put("months", expiresInPeriod.getMonths());
                            expiresInMap.put("days", expiresInPeriod.getDays());

                            result.put("expiresIn", expiresInMap);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty map, when no license service is available.
     */
    public Map getLicenseDetails() {
        if (this.licenseService != null) {
            return this.licenseService.getLicenseDetails();
        }

        return null;
    }
}
