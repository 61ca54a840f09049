/*
 * Serves the configuration stored in a named backup. The snapshot's configuration index is
 * restored under a temporary name and all its documents are read. They are merged over the
 * defaults of this server's loaded modules into the GET-configuration shape, password values are
 * masked, and the temporary index is dropped again. The service trackers are created in onStartup
 * and stopped in onShutdown, so requests need onStartup to have run first. Any failure, including
 * a missing backup or one without configuration, is returned as an error response built from the
 * exception.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.deployment.ConfigurationDocuments;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.snapshots.SnapshotInfo;
import org.osgi.framework.BundleContext;

/**
 * The configuration held in the backups (snapshots of the "bpc-configuration" index), as other
 * servers read it for a deployment diff.
 */
@Path("configuration/backups")
@Tag(name = "Configuration backups API", description = "The configuration held in backups.")
public class ConfigurationBackupsEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(ConfigurationBackupsEndpoint.class);

    /**
     * Matched as a prefix against the index names in the snapshot, so any index whose name starts
     * with it counts as the configuration index.
     */
    private static final String CONFIGURATION_INDEX = "bpc-configuration";
    /** The prefix of the temporary index a snapshot of the configuration is restored to. */
    static final String EXPORT_INDEX_PREFIX = "bpc-deployment-export-";

    private final BundleContext bundleContext;

    /**
     * Set in onStartup; each request fetches its services through these at the time of the call.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<BackupManager> backupManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public ConfigurationBackupsEndpoint(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info("onStartup");
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @GET
    @Path("/export/{snapshot}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_DIFF", message = "Not allowed to use deployment")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "404", description = "No such backup, or it holds no configuration"),
    })
    @OperationDescription(
            summary = "Get the configuration held in a backup.",
            description = "The configuration held in the backup (snapshot) in the shape of GET configuration: the settings and instances of "
                    + "the modules as they were, over the defaults of the modules of this server (passwords masked), and the model version "
                    + "of the backup in the metadata."
    )
    @ReturnDescription("The configuration as JSON")
    public Response exportConfigurationFromBackup(
            @Parameter(description = "the name of the snapshot") @PathParam("snapshot") String snapshotName,
            @Context UserSession userSession,
            @Context HttpHeaders hh) {
        LOGGER.info("exportConfigurationFromBackup snapshotName={}", snapshotName);
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            String repository = backupManagerTracker.getService().getBackupRepositoryName();
            // The restored copy gets a name of its own, the prefix plus the current time in
            // milliseconds, so the live configuration index is left untouched.
            String exportIndex = EXPORT_INDEX_PREFIX + System.currentTimeMillis();
            try {
                // The restore waits for completion, so the search below reads a fully restored
                // copy.
                restoreConfigurationIndex(oss.getClient(), repository, snapshotName, exportIndex);
                List<Map<String, Object>> documents = new ArrayList<>();
                // Matches all documents with a size of 500 and collects each hit's source map in
                // the order the hits arrive.
                oss.search(new SearchRequest(exportIndex).source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(500)),
                        hit -> documents.add(hit.getSourceAsMap()));
                // The model version is read from the restored copy, so the metadata gives the
                // version of the backup, not of this server; the module list supplies the defaults
                // the backup documents are laid over.
                Map<String, Object> config = ConfigurationDocuments.toModulesConfig(documents, oss.getModelVersion(exportIndex), getModulesWithDefaults(userSession));
                ConfigurationDocuments.maskPasswords(config);
                return Response.ok(config).build();
            } finally {
                // Runs on success and on failure alike, so a temporary index created by the
                // restore does not stay behind.
                oss.deleteIndex(exportIndex);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to export the configuration of a backup.", ex);
            // The error response takes its language from the request headers.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Restores the configuration index of the snapshot (without its aliases) as the given index.
     */
    private static void restoreConfigurationIndex(RestHighLevelClient client, String repository, String snapshotName, String exportIndex) throws Exception {
        // Stays null unless the snapshot lists an index starting with the configuration prefix; if
        // several do, the last one listed wins.
        String configurationIndex = null;
        try {
            // Asks the repository for this one snapshot; an unknown name arrives as a status
            // exception.
            GetSnapshotsResponse snapshots = client.snapshot().get(new GetSnapshotsRequest(repository, new String[] {snapshotName}), RequestOptions.DEFAULT);
            for (SnapshotInfo snapshotInfo : snapshots.getSnapshots()) {
                for (String index : snapshotInfo.indices()) {
                    if (index.startsWith(CONFIGURATION_INDEX)) {
                        configurationIndex = index;
                    }
                }
            }
        } catch (OpenSearchStatusException ex) {
            // Only NOT_FOUND becomes a backup-not-found error, with snapshot and repository filled
            // into the message; any other status is rethrown unchanged.
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new BackupException(BpcErrorCode.BACKUP_NOT_FOUND, "There is no backup '${snapshot}' in the repository '${repository}'.",
                        MapUtil.mapOf("snapshot", snapshotName, "repository", repository), ex);
            }
            throw ex;
        }
        // A backup without a configuration index is reported before any restore is tried.
        if (configurationIndex == null) {
            throw new BackupException(BpcErrorCode.BACKUP_INDEX_NOT_FOUND, "The backup '${snapshot}' holds no configuration.",
                    MapUtil.mapOf("snapshot", snapshotName));
        }
        // The pattern ".+" matches the whole index name, so it is renamed to exportIndex, e.g.
        // "bpc-configuration" becomes the export prefix plus the milliseconds. Leaving out aliases
        // and global state means the restore creates only the new index and puts no stored alias
        // on it. Zero replicas keep the cluster from copying it, and waiting makes the index ready
        // when the call returns.
        client.snapshot().restore(new RestoreSnapshotRequest(repository, snapshotName)
                .indices(configurationIndex)
                .renamePattern(".+")
                .renameReplacement(exportIndex)
                .includeAliases(false)
                .includeGlobalState(false)
                .indexSettings(Settings.builder().put("index.number_of_replicas", 0))
                .waitForCompletion(true), RequestOptions.DEFAULT);
    }

    /**
     * The loaded modules of this server with their default settings as "settings" and the defaults
     * of their instances.
     */
    private List<Map<String, Object>> getModulesWithDefaults(UserSession userSession) throws Exception {
        // Builds for each loaded module the map a configuration export would hold, then swaps its
        // current settings for the module's defaults.
        List<Map<String, Object>> modules = new ArrayList<>();
        for (Module module : moduleManagerTracker.getService().getLoadedModules().values()) {
            // Only embedDefaultConfigurations is set, so the map carries moduleId, moduleName,
            // settings, defaultConfiguration and, for instantiable modules,
            // instancesDefaultConfiguration, but no instances.
            Map<String, Object> moduleMap = JsonUtil.getInstance().convertPojoToMap(
                    new UserSessionBasedModuleConfigImpl(module, userSession, false, false, false, true, false));
            // Turns the module defaults into configuration documents of the same shape as those in
            // the backup; the empty-list default covers a map without defaultConfiguration.
            List<Map<String, Object>> defaults = ConfigurationDocuments.toDocuments(Map.of("modules", List.of(Map.of(
                    "moduleId", module.getModuleId(), "settings", MapUtil.getValueAsObject(moduleMap, "defaultConfiguration", List.of())))));
            // Marks each default as a setting of the module itself rather than of an instance.
            defaults.forEach(setting -> setting.put("instanceId", ModuleConfiguration.NO_MODULE_INSTANCE_ID));
            // Replaces the current settings, so the backup's documents are laid over defaults only
            // and not over this server's present values.
            moduleMap.put("settings", defaults);
            modules.add(moduleMap);
        }
        return modules;
    }

}
