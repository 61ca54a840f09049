/*
 * Exposes this installation's deployment operations over REST under the path "deployment": listing
 * deployment systems, diffing module configurations, bundles and OpenSearch indices between a
 * source and a target, deploying or importing the chosen changes, moving bundle and license files,
 * migrating module configurations to a newer model version, and transferring OpenSearch index
 * contents block by block. The work is delegated to services fetched from four service trackers,
 * which onStartup creates and onShutdown stops, so onStartup must run before the first request.
 * The ID in JSON_TARGET_ID lets one side of a diff or deployment be a JSON file instead of a
 * running system.
 */
package de.solnotor.bpc.core.deployment.resource;

import static de.solnotor.bpc.api.deployment.DeploymentSide.Source;
import static de.solnotor.bpc.api.deployment.DeploymentSide.Target;
import static de.solnotor.bpc.api.deployment.DeploymentSide.Unknown;
import static de.solnotor.bpc.api.exception.BpcErrorCode.OPENSEARCH_EXCEPTION;
import static de.solnotor.bpc.core.exception.CoreErrorCode.DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR;
import static de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex;
import static de.solnotor.bpc.util.MapUtil.mapOf;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.MimeMultipartData;
import de.solnotor.bpc.api.deployment.UploadedBundleFile;
import de.solnotor.bpc.api.deployment.UploadedFile;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.deployment.DeploymentBundlesDiffer;
import de.solnotor.bpc.core.deployment.DeploymentDiffer;
import de.solnotor.bpc.core.deployment.DeploymentIndicesDiffer;
import de.solnotor.bpc.core.deployment.DeploymentInitiatorImpl;
import de.solnotor.bpc.core.deployment.DeploymentSettingsDiffer;
import de.solnotor.bpc.core.deployment.GZipContentUtil;
import de.solnotor.bpc.core.deployment.UploadedBundleFileImpl;
import de.solnotor.bpc.core.deployment.UploadedFileImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.XmlFileLicense;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

@Path("deployment")
@Tag(name = "Deployment API", description = "These are the deployment endpoints.")
public class DeploymentEndpoint {
	
	private static final Logger LOGGER = LogManager.getLogger(DeploymentEndpoint.class);
	
	/**
	 * Target ID to download the source instead of sending it to a target BPC instance.
	 */
	public static String JSON_TARGET_ID = "@@@JSON@@@";
	
	/**
	 * Used both to create the service trackers in onStartup and to look up installed bundles by
	 * numeric ID in downloadBundle.
	 */
	private final BundleContext bundleContext;
	
	/**
	 * The four trackers stay null until onStartup assigns them, and the endpoints dereference
	 * them, including errorResponseServiceTracker on their error path, so requests must not arrive
	 * before onStartup has run.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<DeploymentManager> deploymentManagerTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	
	
	/**
	 * Create a deployment endpoint instance.
	 *
	 * @param bundleContext the OSGi bundle context
	 */
	public DeploymentEndpoint(BundleContext bundleContext) {
		LOGGER.info("DeploymentEndpoint bundleContext={}", bundleContext);
		// Only stores the context, so the trackers exist only after onStartup has been called.
		this.bundleContext = bundleContext;
	}
	
	/**
	 * Startup method to be called.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		// Each tracker is created against the same bundle context for one service interface; the
		// endpoints call getService on it in every request instead of keeping the service in a
		// field.
		this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
		this.deploymentManagerTracker = new BpcServicesTracker<>(bundleContext, DeploymentManager.class);
		this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
		this.openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchService.class);
	}
	
	/**
	 * Shutdown method to be called.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		// Hands the endpoint itself to BpcServicesTracker.stopAll instead of stopping the four
		// fields one by one; the fields are not cleared afterwards.
		BpcServicesTracker.stopAll(this);
	}
	
	
	/**
	 * Returns the deployment systems reported by the deployment manager wrapped in a JSON object
	 * under the single key "entries". Map.of rejects a null value, so a null result from the
	 * manager surfaces as an exception and is answered with an ErrorResponse like any other
	 * failure.
	 */
	@GET
	@Path("/systems")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_SYSTEMS", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Get a list of all deployment systems (= backend connections of type 'deployment_system').",
			description = "Get a list of all deployment systems (= backend connections of type 'deployment_system')."
	)
	@ReturnDescription(value = "The requested data as JSON")
	public Response getDeploymentSystems(@Context HttpHeaders hh) {
		LOGGER.info("getDeploymentSystems");
		try {
			return Response.ok(Map.of("entries", this.deploymentManagerTracker.getService().getDeploymentSystemsInfo())).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while getting the deployment systems.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Builds the status for a side that is a JSON file rather than a running system: a mutable map
	 * whose only entry is an empty "allBpcModules" list. getDeploymentData skips the bundle and
	 * index diffs whenever a JSON side is involved, so it reads nothing further from this map.
	 */
	private Map<String, Object> createEmptyStatusOfDeploymentSystemForJsonExport() {
		Map<String, Object> result = new HashMap<>();
		result.put("allBpcModules", new ArrayList<Map<String, Object>>());
		return result;
	}
	
	/**
	 * Builds the module configuration for the JSON side of a diff. With no other config it holds
	 * just an empty "modules" list. Otherwise it carries the same modules as the other side, each
	 * stripped of its instances, instance defaults and settings, with its default module settings,
	 * moved to the instance ID "noinstance", as its only settings.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> createEmptyModulesConfigForJsonExport(Map<String, Object> otherTargetConfig) throws IOException {
		Map<String, Object> result = new HashMap<>();
		if(otherTargetConfig == null) {
			result.put("modules", new ArrayList<Map<String, Object>>());
		} else {
			/*
			 * Keep only the module config and the default module settings.
			 */
			List<Map<String, Object>> modules = 
					JsonUtil.getInstance().convertJsonStringToPojo(JsonUtil.getInstance().convertPojoToJsonString(otherTargetConfig.get("modules")), List.class);
			// The module list was copied by a JSON round trip above, so the removals and puts in
			// this loop change new maps and leave otherTargetConfig, which the caller still
			// returns as the other side's config, unchanged.
			for(Map<String, Object> module : modules) {
				// get the default settings of the module and add them to the settings.
				List<Map<String, Object>> defaultModuleSettings = (List<Map<String, Object>>) module.get("defaultConfiguration");
				
				// remove entries that are not needed.
				module.remove("instances");
				module.remove("defaultConfiguration");
				module.remove("instancesDefaultConfiguration");
				module.remove("settings");
				
				// A module without a "defaultConfiguration" entry ends up with an empty settings
				// list rather than without a "settings" key.
				List<Map<String, Object>> newSettings = new ArrayList<>();
				if(defaultModuleSettings != null) {
					for(Map<String, Object> defaultModuleSettingAsMap : defaultModuleSettings) {
						
						// replace the instance ID with 'noinstance'.
						Setting defaultModuleSetting = SettingFactory.parseMapSetting(defaultModuleSettingAsMap);
						// Each default setting map is parsed into a Setting, given the instance ID
						// "noinstance", and serialized back to a plain map, so the new settings
						// list holds maps of the same shape as the rest of the JSON config.
						defaultModuleSetting.setInstanceId("noinstance");
						String newModuleSettingAsString = JsonUtil.getInstance().convertPojoToJsonString(defaultModuleSetting);
						Map<String, Object> newModuleSettingAsMap = JsonUtil.getInstance().jsonStringAsMap(newModuleSettingAsString);
						
						newSettings.add(newModuleSettingAsMap);
					}
				}
				module.put("settings", newSettings);
			}
			// Only the stripped modules are carried over; metadata and the maintenance flag of
			// otherTargetConfig are not, so getModelVersion on this result returns -1.
			result.put("modules", modules);
		}
		return result;
	}
	
	/**
	 * Delegates migration of a module configuration to the deployment manager, telling it which
	 * deployment system and side to use. Callers pass the target system when a source must reach
	 * the target's model version and the source system when it must reach this installation's
	 * version. The configuration itself is left out of the log line.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getMigratedSourceModulesConfigFromDeploymentSystem(DeploymentManager deploymentManager, UserSession userSession, String deploymentSystemId,
			DeploymentSide deploymentSide, Map<String, Object> modulesConfigToMigrate) throws ModuleNotFoundException, ModuleInstanceNotFoundException,
		ServiceNotFoundException, DeploymentSystemException, IOException, OpenSearchRelatedException {
		LOGGER.info("getMigratedSourceModulesConfigFromDeploymentSystem deploymentManager=..., userSession=..., deploymentSystemId={}, deploymentSide={}, modulesConfigToMigrate=...",
				deploymentSystemId, deploymentSide);
		Map<String, Object> migratedModulesConfig = deploymentManager.getMigrateModulesConfigFromDeploymentSystem(userSession, deploymentSystemId, deploymentSide, modulesConfigToMigrate);
		return migratedModulesConfig;
	}
	
	/**
	 * Fetches the live module configurations of one deployment system and adds two entries from
	 * its status: "loadedModules", a map from module ID to version, and "maintenanceModeEnabled"
	 * when the configuration lacks it. For a status list [{id:"a", version:"2"}, {id:"b",
	 * version:"1"}] the entry becomes {a=2, b=1}; a repeated ID keeps the version listed last.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getModulesConfig(DeploymentManager deploymentManager, UserSession userSession, String deploymentSystemId,
			DeploymentSide deploymentSide, Map<String, Object> deploymentSystemStatus) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, ServiceNotFoundException, IOException {
		LOGGER.info("getModulesConfig deploymentManager=..., userSession=..., deploymentSystemId={}, deploymentSide={}, deploymentSystemStatus={}", deploymentSystemId, deploymentSide, deploymentSystemStatus);
		/*
		 * Versions for loaded modules are taken from the status.
		 */
		Map<String, Object> loadedTargetModules = new HashMap<>();
		// The status must hold a "loadedModules" list; if it is missing, iterating null throws a
		// NullPointerException, which reaches the calling endpoint's error handling.
		for (Map<String, Object> loadedModuleEntry : (List<Map<String, Object>>) deploymentSystemStatus.get("loadedModules")) {
			loadedTargetModules.put((String) loadedModuleEntry.get("id"), loadedModuleEntry.get("version"));
		}
		
		Map<String, Object> targetModulesConfig = deploymentManager.getModuleConfigurationsOfDeploymentSystem(userSession, deploymentSystemId, deploymentSide);
		// The configuration's own flag wins; the status value is used only when the key is absent,
		// and a key present with null stays null because getOrDefault falls back only on missing
		// keys.
		targetModulesConfig.put("maintenanceModeEnabled", targetModulesConfig.getOrDefault("maintenanceModeEnabled", deploymentSystemStatus.get("maintenanceModeEnabled")));
		// Overwrites any "loadedModules" the manager put into its result; the manager's map is
		// modified in place and handed back.
		targetModulesConfig.put("loadedModules", loadedTargetModules);
		
		return targetModulesConfig;
	}
	
	/**
	 * Works like getModulesConfig, except that the module configurations come from the named
	 * snapshot, while the loaded-module versions and the fallback maintenance flag still come from
	 * the live status passed in by the caller.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getModulesConfigFromBackup(DeploymentManager deploymentManager, UserSession userSession, String deploymentSystemId,
			DeploymentSide deploymentSide, Map<String, Object> deploymentSystemStatus, String snapshotName) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, ServiceNotFoundException, IOException {
		LOGGER.info("getModulesConfigFromBackup deploymentManager=..., userSession=..., deploymentSystemId={}, deploymentSide={}, deploymentSystemStatus={}, snapshotName={}", deploymentSystemId, deploymentSide, deploymentSystemStatus, snapshotName);
		/*
		 * Versions for loaded modules are taken from the status.
		 */
		Map<String, Object> loadedTargetModules = new HashMap<>();
		for (Map<String, Object> loadedModuleEntry : (List<Map<String, Object>>) deploymentSystemStatus.get("loadedModules")) {
			loadedTargetModules.put((String) loadedModuleEntry.get("id"), loadedModuleEntry.get("version"));
		}
		
		Map<String, Object> targetModulesConfig = deploymentManager.getModuleConfigurationsOfDeploymentSystemFromBackup(userSession, deploymentSystemId, deploymentSide, snapshotName);
		targetModulesConfig.put("maintenanceModeEnabled", targetModulesConfig.getOrDefault("maintenanceModeEnabled", deploymentSystemStatus.get("maintenanceModeEnabled")));
		targetModulesConfig.put("loadedModules", loadedTargetModules);
		
		return targetModulesConfig;
	}
	
	/**
	 * Reads metadata.modelVersion from a module configuration and returns it as int, or -1 when
	 * the map is null, "metadata" is not a map, "modelVersion" is not a number, or reading throws.
	 * A value such as 7.0 becomes 7 through intValue. checkModelVersionsForMigration treats -1 as
	 * a missing version.
	 */
	@SuppressWarnings("unchecked")
	public static int getModelVersion(Map<String, Object> targetModulesConfig) {
		int modelVersion = -1;
		try {
			if (targetModulesConfig != null) {
				Object metadataObject = targetModulesConfig.get("metadata");
				if (metadataObject instanceof Map) {
					Object modelVersionObject = ((Map<String, Object>) metadataObject).get("modelVersion");
					if (modelVersionObject instanceof Number) {
						modelVersion = ((Number) (modelVersionObject)).intValue();
					}
				}
			}
		} catch (Exception ignored) {
		}
		return modelVersion;
	}
	
	/**
	 * Decides whether a source configuration must be migrated before diffing: true when the source
	 * version is lower than the target, false when they are equal, an exception otherwise. The
	 * checks run in order, so a missing source version is reported before a missing target one.
	 * Assuming a lowest supported version of 4: source 5 and target 7 gives true, 7 and 7 gives
	 * false, 8 and 7 throws the "differ" error, 3 and 7 throws the "not supported" error.
	 */
	private boolean checkModelVersionsForMigration(int sourceModelVersion, int targetModelVersion) throws DeploymentSystemException {
		if (sourceModelVersion == -1) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, Source, "CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION");
		} else if (targetModelVersion == -1) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, Target, "CORE_ERROR_DEPLOYMENT_MISSING_MODEL_VERSION");
		} else if (sourceModelVersion > targetModelVersion) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, Unknown, "CORE_ERROR_DEPLOYMENT_MODEL_VERSIONS_DIFFER",
					mapOf("sourceModelVersion", sourceModelVersion, "targetModelVersion", targetModelVersion));
		} else if (sourceModelVersion < getLowestSupportedModelVersionOfBpcConfigurationIndex()) {
			throw new DeploymentSystemException(CoreErrorCode.DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR, Source, "CORE_ERROR_DEPLOYMENT_MODEL_VERSION_NOT_SUPPORTED",
					mapOf("sourceModelVersion", sourceModelVersion, "lowestSupportedModelVersion", getLowestSupportedModelVersionOfBpcConfigurationIndex()));
		} else if (sourceModelVersion < targetModelVersion) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns {source, target, diff} for two module configurations, plus "bundles" and "indices"
	 * diffs when two live systems are compared without a snapshot. The parameters select one of
	 * five cases: a snapshot against a live target, a snapshot exported to JSON, a JSON source
	 * against a live target, a live source exported to JSON, or two live systems. Where both sides
	 * carry model versions, the source is checked first and migrated if it is older.
	 */
	@GET
	@Path("/diff")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_DIFF", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Get the diff of a source deployment system or snapshot and a target deployment system.",
			description = "Get the diff of a source deployment system or snapshot and a target deployment system."
	)
	@ReturnDescription(value = "The requested data as JSON.")
	public Response getDeploymentData(
			@io.swagger.v3.oas.annotations.Parameter(description =
					"the backend connection ID of the source deployment system. Not necessary when `snapshot` is used.") @QueryParam("source") String sourceDeploymentSystemId,
			@io.swagger.v3.oas.annotations.Parameter(description =
					"the backend connection ID of the target deployment system") @QueryParam("target") String targetDeploymentSystemId,
			@io.swagger.v3.oas.annotations.Parameter(description =
					"name of an OpenSearch snapshot that should be used instead of a source deployment system. Not necessary when `source` is used.") @QueryParam("snapshot") String sourceSnapshotName,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("getDeploymentData sourceDeploymentSystemId={}, targetDeploymentSystemId={}, sourceSnapshotName={}", sourceDeploymentSystemId, targetDeploymentSystemId, sourceSnapshotName);
		try {
			/*
			 * Parameter validation.
			 */
			if (StringUtil.isNullOrEmpty(sourceDeploymentSystemId)) {
				throw new DeploymentSystemException(DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, Unknown, "Query parameter 'source' must be set.");
			}
			if (StringUtil.isNullOrEmpty(targetDeploymentSystemId)) {
				throw new DeploymentSystemException(DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, Unknown, "Query parameter 'target' must be set.");
			}
			// Equal IDs are allowed only with a snapshot, so a snapshot can be compared with the
			// live system it came from. Without a snapshot this also keeps source and target from
			// both being the JSON ID.
			if (StringUtil.isNullOrEmpty(sourceSnapshotName) && sourceDeploymentSystemId.equals(targetDeploymentSystemId)) {
				throw new DeploymentSystemException(DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR, Unknown, "Query parameters 'source' and 'target' must be different.");
			}
			
			Map<String, Object> sourceStatus;
			Map<String, Object> targetStatus;
			Map<String, Object> sourceModulesConfig;
			Map<String, Object> targetModulesConfig;
			
			// getService is called once here, and the same manager serves every step of this
			// request.
			DeploymentManager deploymentManager = this.deploymentManagerTracker.getService();
			
			// With a snapshot only the target ID decides between the first two branches, so the
			// three branches after them are reached only when no snapshot is given.
			if (!StringUtil.isNullOrEmpty(sourceSnapshotName) && !targetDeploymentSystemId.equals(JSON_TARGET_ID)) {
				/*
				 * Use a source snapshot from OpenSearch together with a real target deployment system.
				 */
				sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, Source);
				targetStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, targetDeploymentSystemId, Target);
				
				sourceModulesConfig = getModulesConfigFromBackup(deploymentManager, userSession, sourceDeploymentSystemId, Source, sourceStatus, sourceSnapshotName);
				targetModulesConfig = getModulesConfig(deploymentManager, userSession, targetDeploymentSystemId, Target, targetStatus);
				
				// check if the source config needs to be migrated to match the target config.
				boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(getModelVersion(sourceModulesConfig), getModelVersion(targetModulesConfig));
				if (sourceConfigMigrationNecessary) {
					// The target system is asked to migrate the snapshot configuration, since it
					// is the target's model version that the source has to reach.
					sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentSystem(deploymentManager, userSession, targetDeploymentSystemId, Target, sourceModulesConfig);
				}
			} else if (!StringUtil.isNullOrEmpty(sourceSnapshotName) && targetDeploymentSystemId.equals(JSON_TARGET_ID)) {
				/*
				 * Download the source snapshot as JSON.
				 */
				sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, Source);
				
				sourceModulesConfig = getModulesConfigFromBackup(deploymentManager, userSession, sourceDeploymentSystemId, Source, sourceStatus, sourceSnapshotName);
				// A JSON target has no model version, so the snapshot is checked against the
				// version of this installation's configuration index.
				boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(getModelVersion(sourceModulesConfig),
						this.moduleManagerTracker.getService().getModelVersionOfBpcConfigurationIndex());
				if (sourceConfigMigrationNecessary) {
					// Here the source system performs the migration, unlike the two branches that
					// have a live target.
					sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentSystem(deploymentManager, userSession, sourceDeploymentSystemId, Source, sourceModulesConfig);
				}
				targetStatus = createEmptyStatusOfDeploymentSystemForJsonExport();
				// The JSON target is derived from the already migrated source, so both sides share
				// the same module list.
				targetModulesConfig = createEmptyModulesConfigForJsonExport(sourceModulesConfig);
			} else if (sourceDeploymentSystemId.equals(JSON_TARGET_ID)) {
				/*
				 * Import from JSON to target deployment system.
				 */
				sourceStatus = createEmptyStatusOfDeploymentSystemForJsonExport();
				targetStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, targetDeploymentSystemId, Target);
				
				targetModulesConfig = getModulesConfig(deploymentManager, userSession, targetDeploymentSystemId, Target, targetStatus);
				// The source side is derived from the target's live configuration with only
				// default settings; no model-version check runs because the derived config carries
				// no metadata.
				sourceModulesConfig = createEmptyModulesConfigForJsonExport(targetModulesConfig);
			} else if (targetDeploymentSystemId.equals(JSON_TARGET_ID)) {
				/*
				 * Export from source deployment system to JSON.
				 */
				sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, Source);
				targetStatus = createEmptyStatusOfDeploymentSystemForJsonExport();
				
				sourceModulesConfig = getModulesConfig(deploymentManager, userSession, sourceDeploymentSystemId, Source, sourceStatus);
				// The target side is derived from the live source config, and no migration runs
				// because there is no second model version to compare against.
				targetModulesConfig = createEmptyModulesConfigForJsonExport(sourceModulesConfig);
			} else {
				/*
				 * Normal diff flow with two real deployment systems involved.
				 */
				sourceStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, sourceDeploymentSystemId, Source);
				// Both statuses are fetched first because getModulesConfig takes the loaded-module
				// versions and the fallback maintenance flag from them.
				targetStatus = deploymentManager.getStatusOfDeploymentSystem(userSession, targetDeploymentSystemId, Target);
				
				sourceModulesConfig = getModulesConfig(deploymentManager, userSession, sourceDeploymentSystemId, Source, sourceStatus);
				targetModulesConfig = getModulesConfig(deploymentManager, userSession, targetDeploymentSystemId, Target, targetStatus);
				
				// check if the source config needs to be migrated to match the target config.
				boolean sourceConfigMigrationNecessary = checkModelVersionsForMigration(getModelVersion(sourceModulesConfig), getModelVersion(targetModulesConfig));
				if (sourceConfigMigrationNecessary) {
					// As in the snapshot branch, the target system performs the migration.
					sourceModulesConfig = getMigratedSourceModulesConfigFromDeploymentSystem(deploymentManager, userSession, targetDeploymentSystemId, Target, sourceModulesConfig);
				}
			}

			// Only the source configuration is enriched, and only after any migration has replaced
			// it, so the map placed under "source" in the result is the enriched one.
			deploymentManager.enrichModuleConfigurationsWithDeploymentConstraints(sourceModulesConfig);

			// The differ receives only the "modules" lists; if a config holds something other than
			// a list there, the cast throws a ClassCastException, which the outer catch answers
			// like any other error.
			DeploymentDiffer differ = new DeploymentDiffer(
					(List<Map<String, Object>>) sourceModulesConfig.get("modules"),
					(List<Map<String, Object>>) targetModulesConfig.get("modules")
			);
			
			Map<String, Object> bundles = null;
			// Bundle and index diffs need the statuses and index data of two live systems, so they
			// are skipped whenever a JSON side or a snapshot is involved, and their keys are then
			// left out of the result.
			if (!sourceDeploymentSystemId.equals(JSON_TARGET_ID) && !targetDeploymentSystemId.equals(JSON_TARGET_ID) && StringUtil.isNullOrEmpty(sourceSnapshotName)) {
				DeploymentBundlesDiffer bundlesDiffer = new DeploymentBundlesDiffer(sourceStatus, targetStatus);
				bundles = mapOf(
						"source", bundlesDiffer.getSourceBundles(),
						"target", bundlesDiffer.getTargetBundles(),
						"diff", bundlesDiffer.getBundlesDiff()
				);
			}
			
			Map<String, Object> indices = null;
			if (!sourceDeploymentSystemId.equals(JSON_TARGET_ID) && !targetDeploymentSystemId.equals(JSON_TARGET_ID) && StringUtil.isNullOrEmpty(sourceSnapshotName)) {
				// A failure here does not fail the request: the warning is logged, indices stays
				// null, and the response simply lacks an "indices" entry.
				try {
					Map<String, IndexInfo> sourceIndices = deploymentManager.getOpenSearchIndexInfos(userSession, sourceDeploymentSystemId, Source);
					Map<String, IndexInfo> targetIndices = deploymentManager.getOpenSearchIndexInfos(userSession, targetDeploymentSystemId, Target);
					DeploymentIndicesDiffer indicesDiffer = new DeploymentIndicesDiffer(sourceIndices, targetIndices);
					indices = mapOf(
							"source", indicesDiffer.getSourceIndices().values(),
							"target", indicesDiffer.getTargetIndices().values(),
							"diff", indicesDiffer.getIndicesDiff()
					);
				} catch(Exception ex) {
					LOGGER.warn("Failed to get the OpenSearch indices from the involved deployment systems. Maybe one of them is older and does not support it. Deployment of indices gets disabled.", ex);
				}
			}
			
			// A mutable map is used because "bundles" and "indices" are added only when they were
			// computed.
			Map<String, Object> result = new HashMap<>();
			result.put("source", sourceModulesConfig);
			result.put("target", targetModulesConfig);
			result.put("diff", differ.getModulesDiff());
			if(bundles != null) {
				result.put("bundles", bundles);
			}
			if(indices != null) {
				result.put("indices", indices);
			}
			return Response.ok(result).build();
		} catch (Exception ex) {
			LOGGER.error("Failed to get the module configurations.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Compares two lists of settings posted under "source" and "target" and echoes both back
	 * together with the diff; when DeploymentSettingsDiffer reports them equal, "diff" is an empty
	 * object and getSettingsDiff is not called. A missing body throws on the first get and is
	 * answered with an error response; missing keys pass null lists to the differ.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/diff/settings")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_SETTINGS_DIFF", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Get the diff of deployment source and target settings provided in the body content.",
			description = "Get the diff of deployment source and target settings provided in the body content." +
					"\n\nBody:\n" +
					"[source,json]\n" +
					"----\n" +
					"{\n" +
					"   \"source\": [ BPC settings, ... ],\n" +
					"   \"target\": [ BPC settings, ... ]\n" +
					"}\n" +
					"----\n"
	)
	@ReturnDescription(value = "The diff as JSON")
	public Response getSettingsDiff(Map<String, Object> sourceAndTargetSettings, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOGGER.info("getSettingsDiff");
		try {

			List<Map<String, Object>> sourceSettings = (List<Map<String, Object>>) sourceAndTargetSettings.get("source");
			List<Map<String, Object>> targetSettings = (List<Map<String, Object>>) sourceAndTargetSettings.get("target");

			Map<String, Object> result = new HashMap<>();
			result.put("source", sourceSettings);
			result.put("target", targetSettings);

			DeploymentSettingsDiffer differ = new DeploymentSettingsDiffer(sourceSettings, targetSettings);
			if (!differ.areSettingsEqual()) {
				result.put("diff", differ.getSettingsDiff());
			} else {
				result.put("diff", new HashMap<>());
			}
			return Response.ok(result).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while creating the settings diff.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * With the JSON target ID the posted deployment data is returned unchanged as an attachment
	 * named bpcDeployment.json and no deployment system is contacted. Any other target, including
	 * a missing one, goes to the deployment manager together with the source ID and the
	 * maintenance and validation flags.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/deploy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Deploys the body content to the target system.",
			description = "Deploys the body content to the target system."
	)
	@ReturnDescription(value = "The deployment processing instructions as JSON file to download when the `deploymentTargetId` is set to `@@@JSON@@@`, otherwise the deployment response.")
	public Response deploy(
			@io.swagger.v3.oas.annotations.Parameter(description = "the backend connection ID of the deployment source system") @QueryParam("deploymentSourceId") String sourceDeploymentSystemId,
			@io.swagger.v3.oas.annotations.Parameter(description = "the backend connection ID of the deployment target system") @QueryParam("deploymentTargetId") String targetDeploymentSystemId,
			@io.swagger.v3.oas.annotations.Parameter(description = "`true` in case the maintenance mode should be enabled on the target system, `false` if not") @QueryParam("enableMaintenanceMode") @DefaultValue("false") boolean enableMaintenanceMode,
			@io.swagger.v3.oas.annotations.Parameter(description = "`true` in case the standard settings validation should be performed on the target system, `false` if it should be skipped") @QueryParam("validate") @DefaultValue("true") boolean validate,
			DeploymentDataImpl deploymentData,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("deploy sourceDeploymentSystemId={}, targetDeploymentSystemId={}, enabledMaintenanceMode={}, validate={}", sourceDeploymentSystemId, targetDeploymentSystemId, enableMaintenanceMode,
				validate);
		try {
			// The constant is the receiver of equals, so a null target ID does not throw here and
			// is passed on to the manager.
			if (JSON_TARGET_ID.equals(targetDeploymentSystemId)) {
				return Response.ok(deploymentData, MediaType.APPLICATION_JSON_TYPE).header("Content-Disposition", "attachment; filename=bpcDeployment.json").build();
			} else {
				Map<String, Object> targetResponse = this.deploymentManagerTracker.getService().deploy(userSession,
						sourceDeploymentSystemId, targetDeploymentSystemId, deploymentData, enableMaintenanceMode, validate);
				return Response.ok(targetResponse).build();
			}
		} catch (Exception ex) {
			LOGGER.error("Exception during deployment.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Applies posted deployment instructions through the deployment manager, recording an
	 * initiator built from the request headers; on success the response has no body.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/import")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "Import done"),
	})
	@OperationDescription(
			summary = "Processes the deployment instructions provided by the body content.",
			description = "Processes the deployment instructions provided by the body content."
	)
	public Response importDeployment(
			@io.swagger.v3.oas.annotations.Parameter(description = "`true` in case the maintenance mode should be enabled, `false` if not") @QueryParam("enableMaintenanceMode") @DefaultValue("false") boolean enableMaintenanceMode,
			@io.swagger.v3.oas.annotations.Parameter(description = "`true` in case the standard settings validation should be performed, `false` if it should be skipped") @QueryParam("validate") @DefaultValue("true") boolean validate,
			DeploymentDataImpl deploymentData,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("importDeployment enableMaintenanceMode={}, validate={}", enableMaintenanceMode, validate);
		try {
			this.deploymentManagerTracker.getService().importDeployment(userSession, new DeploymentInitiatorImpl(hh), deploymentData, enableMaintenanceMode, validate);
			return Response.ok().build();
		} catch (Exception ex) {
			LOGGER.error("Exception while importing a deployment.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Turns the posted numeric IDs into distinct longs in first-seen order before asking the
	 * deployment manager for the bundles as multipart data. A null body throws in the loop and
	 * ends in an error response.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/bundles/download")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Download specific bundles (JAR/WAR files).",
			description = "To download specific bundles (JAR/WAR files) by their IDs as mime multipart data." +
					"\n\nBody:\n" +
					"[source,json]\n" +
					"----\n" +
					"[ IdOfBundle1, IdOfBundle2, ... ]\n" +
					"----\n"
	)
	@ReturnDescription(value = "The bundles as mime multipart data")
	public Response downloadBundles(List<Number> bundleIDs,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("downloadBundles bundleIDs={}", bundleIDs);
		try {
			List<Long> convertedBundleIDs = new ArrayList<>();
			for(Number bundleID : bundleIDs) {
				// JSON numbers may arrive as integers or decimals, so longValue unifies them: [3,
				// 3.0, 7] becomes [3, 7], and a decimal such as 3.9 is truncated to 3.
				long bundleId = bundleID.longValue();
				if(!convertedBundleIDs.contains(bundleId)) {
					convertedBundleIDs.add(bundleId);
				}
			}
			MimeMultipartData bundlesAsMultipartData = this.deploymentManagerTracker.getService().getBundlesAsMultipartData(convertedBundleIDs);
			return Response.ok(bundlesAsMultipartData).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while importing a deployment.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Streams the file behind an installed OSGi bundle. The ID must parse as a long and name an
	 * installed bundle, and the bundle location must be a file: URI; otherwise a not-found or
	 * not-downloadable error is returned. The file is opened only when the JAX-RS runtime writes
	 * the response, so read errors surface later as a WebApplicationException from the stream,
	 * outside this method's catch block.
	 */
	@GET
	@Path("/bundles/download/{bundleId}")
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "404", description = "Bundle was not found"),
			@ApiResponse(responseCode = "500", description = "Bundle is not downloadable"),
	})
	@OperationDescription(
			summary = "To download a specific bundle (JAR/WAR files) by its ID.",
			description = "To download a specific bundle (JAR/WAR files) by its ID."
	)
	@ReturnDescription(value = "The bundle as data stream")
	public Response downloadBundle(
			@io.swagger.v3.oas.annotations.Parameter(description = "the ID of the bundle to download") @PathParam("bundleId") String bundleId,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("downloadBundle bundleId={}", bundleId);
		try {
			Bundle bundle = null;
			try {
				// An ID such as "abc" makes parseLong throw; the exception is dropped so the
				// bundle stays null and the same not-found error is raised as for an unknown
				// numeric ID.
				bundle = this.bundleContext.getBundle(Long.parseLong(bundleId));
			} catch(Exception ex) {
				// exception ignored
			}
			if(bundle == null) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_BUNDLE_NOT_FOUND, "The bundle with the ID '{bundleId}' does not exist.", Map.of("bundleId", bundleId));
			}
			String bundleFileLocation = bundle.getLocation();
			// Other schemes are refused because the file is resolved directly from the location
			// URI below.
			if(!bundleFileLocation.startsWith("file:")) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_BUNDLE_NOT_DOWNLOADABLE, "The bundle with the ID '{bundleId}' cannot be downloaded, " +
						"it uses an unknown location prefix (expecting 'file:'): {bundleFileLocation}", Map.of("bundleId", bundleId, "bundleFileLocation", bundleFileLocation));
			}
			URI bundleFileURI = new URI(bundleFileLocation);
			// For "file:/opt/bundles/x.jar" this yields "x.jar". Paths.get and new File accept
			// only an absolute hierarchical file URI, so a location like "file:x.jar" throws here
			// and ends in an error response.
			String bundleFileName = Paths.get(bundleFileURI).getFileName().toString();
			File bundleFile = new File(bundleFileURI);
			// probeContentType returns null when it cannot determine a type, so any such file is
			// sent as a Java archive.
			String bundleFileContentType = Files.probeContentType(bundleFile.toPath());
			if (bundleFileContentType == null) {
				bundleFileContentType = "application/java-archive";
			}
			StreamingOutput bundleFileOutputStream = new StreamingOutput() {
				@Override
				public void write(java.io.OutputStream output) throws IOException, WebApplicationException {
					// try-with-resources closes the file input after copying; the output stream
					// belongs to the runtime and is flushed but not closed here.
					try (InputStream input = new FileInputStream(bundleFile)) {
						IOUtils.copy(input, output);
						output.flush();
					} catch (Exception ex) {
						throw new WebApplicationException("Bundle download/streaming failed.", ex);
					}
				}
			};
			return Response.ok(bundleFileOutputStream, bundleFileContentType)
					.header("Content-Disposition", "attachment; filename=\"" + bundleFileName + "\"")
					.build();
		} catch (Exception ex) {
			LOGGER.error("Exception while downloading bundle content.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	@POST
	@Path("/bundles/import")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Bundles import done"),
	})
	@OperationDescription(
			summary = "Imports uploaded bundles.",
			description = "Imports the bundles provided by multipart form data.\n\n" +
					".curl example\n" +
					"[source]\n" +
					"----\n" +
					"curl -X POST \\\n" +
					"      -H 'X-APIKey: aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee' \\\n" +
					"      -H 'X-InitiatedByUser: inubit' \\\n" +
					"      -H 'X-InitiatedFromServerName: localhost' \\\n" +
					"      -H 'X-InitiatedFromServerUUID: inubit-installer' \\\n" +
					"      -F file=@test.jar \\\n" +
					"      -F file=@test.war \\\n" +
					"      'http://localhost:8181/cxf/bpc-deployment/deployment/bundles/import'\n" +
					"----\n"
	)
	public Response importBundles(List<Attachment> attachments, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOGGER.info("importBundles attachments={}", attachments);
		try {
			this.deploymentManagerTracker.getService().importBundles(userSession, new DeploymentInitiatorImpl(hh), asListOfUploadedBundleFiles(attachments));
			return Response.ok().build();
		} catch (Exception ex) {
			LOGGER.error("Exception while importing bundle files.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Wraps each attachment, in order, as an uploaded bundle file; a null list maps to null rather
	 * than an empty list, and the deployment manager receives that null as is.
	 */
	private List<UploadedBundleFile> asListOfUploadedBundleFiles(List<Attachment> attachments) throws IOException {
		if(attachments == null) {
			return null;
		}
		List<UploadedBundleFile> uploadedBundleFiles = new ArrayList<>();
		for(Attachment attachment : attachments) {
			uploadedBundleFiles.add(new UploadedBundleFileImpl(attachment));
		}
		return uploadedBundleFiles;
	}
	
	/**
	 * Accepts exactly one attachment in the field "module_bundle" and imports it as a license when
	 * its file name is a known license name, or as a bundle when its extension is jar, war or kar.
	 * Unlike the other endpoints, failures are not sent as ErrorResponse but as HTTP 200 with
	 * success false and the exception's localized message, the ExtJS form shape named in the
	 * annotation. The temporary upload is cleaned up in finally.
	 */
	@POST
	@Path("/bundles/import/extjs")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_EXECUTE", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "500", description = "Upload not possible"),
	})
	@OperationDescription(
			summary = "Special endpoint to import a single bundle from ExtJS by using multipart form data.",
			description = "Special endpoint to import a single bundle from ExtJS by using multipart form data."
	)
	@ReturnDescription(value = "ExtJS conform status info with the filename")
	public Response importBundlesOrLicenseFileFromExtJs(List<Attachment> attachments, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOGGER.info("importBundlesOrLicenseFileFromExtJs attachments={}", attachments);
		UploadedFile uploadedFile = null;
		String expectedUploadFieldName = "module_bundle";
		try {
			// Zero or several attachments are rejected before any file is wrapped, so uploadedFile
			// stays null and finally has nothing to clean up.
			if(attachments == null || attachments.size() != 1) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_FILE_NOT_UPLOADABLE,
						"Module bundle or 'license.xml.bpc'/'license.xml.solnotor' upload with no or multiple attachments is not possible.");
			}
			uploadedFile = new UploadedFileImpl(attachments.get(0));
			LOGGER.info("Uploaded attachment name:{}, filename:{}, content-type:{}", uploadedFile.getAttachmentName(), uploadedFile.getFileName(), uploadedFile.getContentType());
			// The field name is compared exactly, including case.
			if(!expectedUploadFieldName.equals(uploadedFile.getAttachmentName())) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_FILE_NOT_UPLOADABLE,
						"Invalid file upload. Attachment name is '" + uploadedFile.getAttachmentName() + "' and not '" + expectedUploadFieldName + "'.");
			}
			// License names are tested first, so a file with a license name goes to the license
			// import regardless of its extension.
			if (XmlFileLicense.isWellKnownLicenseFilename(uploadedFile.getFileName())) {
				this.deploymentManagerTracker.getService().importXmlFileLicense(userSession, new DeploymentInitiatorImpl(hh), uploadedFile);
			} else if(SetUtil.setOf("jar", "war", "kar").contains(uploadedFile.getFileExtension().toLowerCase())) {
				this.deploymentManagerTracker.getService().importBundles(userSession, new DeploymentInitiatorImpl(hh),
						ListUtil.listOf(new UploadedBundleFileImpl(uploadedFile)));
			} else {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_FILE_NOT_UPLOADABLE, "Invalid module bundle or license file upload. Only jar/war/kar and " +
						"'license.xml.bpc'/'license.xml.solnotor' files can be uploaded.");
			}
			// The success body names the original file name of the upload.
			return extJsFormSuccessResponse(uploadedFile.getFileName());
		} catch (Exception ex) {
			LOGGER.error("Exception while importing module bundle or license file.", ex);
			return extJsFormErrorResponse(expectedUploadFieldName, ex.getLocalizedMessage());
		} finally {
			// Runs after the success or error response has been built, including when the import
			// threw.
			if(uploadedFile != null) {
				uploadedFile.cleanUp();
			}
		}
	}
	
	/**
	 * Success body for the ExtJS upload: {"success": true, "file": file name}, sent with status
	 * 200.
	 */
	private Response extJsFormSuccessResponse(String filename) {
		Map<String, Object> successResp = new HashMap<>();
		successResp.put("success", true);
		successResp.put("file", filename);
		return Response.ok(successResp).build();
	}
	
	/**
	 * Builds the ExtJS failure body {"success": false, "msg": message} with status 200; the
	 * failure is signalled only by the success flag.
	 */
	public Response extJsFormErrorResponse(String uploadFieldName, String errorMessage) {
		return Response.ok(mapOf(
				"success", false,
				"msg", errorMessage
		)).build();
	}
	
	/**
	 * Converts a posted module configuration to this installation's model version through the
	 * deployment manager, passing an initiator built from the request headers, and returns the
	 * migrated configuration.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/migrate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_GET_MIGRATED_MODULES_CONFIG", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Converts the provided model configurations to the model version of this installation.",
			description = "Deployment diffs can only be done when both systems use the same model version. This endpoint\n" +
					"converts the model configurations provided in the content body to the model version of this\n" +
					"installation.\n"
	)
	@ReturnDescription(value = "The migrated module configurations as JSON")
	public Response migrateModulesConfig(@Context UserSession userSession, @Context HttpHeaders hh, Map<String, Object> modulesConfig) {
		LOGGER.info("migrateModulesConfig");
		try {
			Map<String, Object> migratedModulesConfig = this.deploymentManagerTracker.getService().migrateModulesConfig(userSession, new DeploymentInitiatorImpl(hh), modulesConfig);
			return Response.ok(migratedModulesConfig).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while migrating a modules config for deployment.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Has the deployment manager copy one index from the source system to the target system,
	 * reading blockSize documents at a time (2500 unless given); deleteIndexOnTarget is passed
	 * through unchanged and no body is returned on success.
	 */
	@POST
	@Path("/index/{index}/copy")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_COPY_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Copy an index from one deployment system to another.",
			description = "Copy an index from one deployment system to another."
	)
	public Response copyIndex(
			@io.swagger.v3.oas.annotations.Parameter(description = "the name of the index to copy") @PathParam("index") String indexName,
			@io.swagger.v3.oas.annotations.Parameter(description = "the backend connection ID of the deployment source system") @QueryParam("source") String sourceDeploymentSystemId,
			@io.swagger.v3.oas.annotations.Parameter(description = "the backend connection ID of the deployment target system") @QueryParam("target") String targetDeploymentSystemId,
			@io.swagger.v3.oas.annotations.Parameter(description = "the block size used to read that number of documents from the source system at once (set too high = out of memory; too low = bad performance)") @QueryParam("blocksize") @DefaultValue("2500") int blockSize,
			@io.swagger.v3.oas.annotations.Parameter(description = "true to delete an existing index on the target system, false to fail if an index exists already") @QueryParam("deleteOnTarget") @DefaultValue("false") boolean deleteIndexOnTarget,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("copyIndex indexName={}, sourceDeploymentSystemId={}, targetDeploymentSystemId={}, deleteIndexOnTarget={}", indexName, sourceDeploymentSystemId,
				targetDeploymentSystemId, deleteIndexOnTarget);
		try {
			this.deploymentManagerTracker.getService().copyIndex(userSession, indexName, sourceDeploymentSystemId, targetDeploymentSystemId, blockSize, deleteIndexOnTarget);
			return Response.ok().build();
		} catch (Exception ex) {
			LOGGER.error("Exception while copying an index from one deployment system to another.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Lists the index infos of this installation's own OpenSearch as the OpenSearch service
	 * returns them; no deployment system is involved.
	 */
	@GET
	@Path("/indices")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_LIST_INDICES", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Get a list of OpenSearch indices.",
			description = "Get a list of OpenSearch indices."
	)
	@ReturnDescription(value = "the index infos")
	public Response getIndexInfos(@Context UserSession userSession, @Context HttpHeaders hh) {
		LOGGER.info("getIndexInfos");
		try {
			Map<String, IndexInfo> indexInfos = this.openSearchServiceTracker.getService().getIndexInfos();
			return Response.ok(indexInfos).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while getting the list of indices.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Returns name, aliases, settings and mapping of one local index. The name must exist and must
	 * be a real index name, whereas the upload endpoints below require an alias.
	 */
	@GET
	@Path("/index/{index}/info")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Get some infos of an index to deploy.",
			description = "Get some infos of an index to deploy."
	)
	@ReturnDescription(value = "the index info with its settings and mapping")
	public Response getIndexInfo(
			@io.swagger.v3.oas.annotations.Parameter(description = "the real name of the index, no alias allowed") @PathParam("index") String indexName,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("getIndexInfo indexName={}", indexName);
		try {
			OpenSearchService oss = this.openSearchServiceTracker.getService();
			if(!oss.existsIndex(indexName)) {
				throw new OpenSearchIndexNotFoundException(indexName);
			}
			// A non-empty set means the given name is an alias, which this endpoint refuses.
			if(!oss.getIndexNamesWithAlias(indexName).isEmpty()) {
				throw new OpenSearchRelatedException(OPENSEARCH_EXCEPTION, "Please provide an index name instead of an alias: {alias}", mapOf("alias", indexName));
			}
			DeploymentIndexInfo indexInfo = new DeploymentIndexInfo(indexName,
					oss.getAliasesForIndexName(indexName),
					oss.getSettings(indexName),
					oss.getMapping(indexName));
			return Response.ok(indexInfo).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while fetching info of an OpenSearch index.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Opens an OpenSearch scroll over all documents of the index and returns the first blockSize
	 * hits with the scroll ID. The client passes that ID to downloadSubsequentIndexBlock for each
	 * next block and finally releases it with releaseScrollId.
	 */
	@GET
	@Path("/index/{index}/download")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Downloads the first block of data from the given index.",
			description = "Downloads the first block of data from the given index."
	)
	@ReturnDescription(value = "the requested data")
	public Response downloadFirstIndexBlock(
			@io.swagger.v3.oas.annotations.Parameter(description = "the name of the index") @PathParam("index") String indexName,
			@io.swagger.v3.oas.annotations.Parameter(description = "the block size") @QueryParam("blocksize") @DefaultValue("2500") int blockSize,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("downloadFirstIndexBlock indexName={}, blockSize={}", indexName, blockSize);
		try {
			OpenSearchService oss = this.openSearchServiceTracker.getService();
			// The first request keeps the scroll context alive for 60000 ms, one minute, enough to
			// reach the first follow-up call, which then extends it.
			SearchRequest searchReq = new SearchRequest().
					indices(indexName).
					scroll(new TimeValue(60000)).
					source(new SearchSourceBuilder().
							size(blockSize).
							query(QueryBuilders.matchAllQuery()));
			SearchResponse searchResponse = oss.getClient().search(searchReq, RequestOptions.DEFAULT);
			DeploymentIndexData indexData = new DeploymentIndexData(indexName,
					searchResponse.getScrollId(),
					extractData(searchResponse));
			return Response.ok(indexData).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while downloading the first block of an OpenSearch index.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	@GET
	@Path("/index/{index}/download/{scrollid}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Downloads the subsequent block of data from the given index.",
			description = "Downloads the subsequent block of data from the given index."
	)
	@ReturnDescription(value = "the requested data")
	public Response downloadSubsequentIndexBlock(
			@io.swagger.v3.oas.annotations.Parameter(description = "the name of the index") @PathParam("index") String indexName,
			@io.swagger.v3.oas.annotations.Parameter(description = "the scroll identifier") @PathParam("scrollid") String scrollId,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("downloadSubsequentIndexBlock indexName={}, scrollId={}", indexName, scrollId);
		try {
			OpenSearchService oss = this.openSearchServiceTracker.getService();
			// 60000 * 10 ms gives ten minutes of keep-alive per call. indexName is only echoed in
			// the response; the scroll ID alone selects the data, and the ID from this response is
			// returned for the next call. A block whose data list is empty means the scroll is
			// exhausted.
			SearchResponse searchResponse = oss.getClient().scroll(new SearchScrollRequest(scrollId).scroll(new TimeValue(60000 * 10)), RequestOptions.DEFAULT);
			DeploymentIndexData indexData = new DeploymentIndexData(indexName,
					searchResponse.getScrollId(),
					extractData(searchResponse));
			return Response.ok(indexData).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while downloading the subsequent content of an OpenSearch index.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Maps each hit to {"id", "source"} in hit order; a null response yields an empty list. Map.of
	 * rejects null values, so a hit whose source map is null makes this throw, and the calling
	 * endpoint answers with an error response.
	 */
	List<Map<String, Object>> extractData(SearchResponse searchResponse) {
		List<Map<String, Object>> result = new ArrayList<>();
		if(searchResponse != null) {
			for(SearchHit hit : searchResponse.getHits().getHits()) {
				result.add(Map.of("id", hit.getId(), "source", hit.getSourceAsMap()));
			}
		}
		return result;
	}
	
	/**
	 * Clears the given scroll context through the OpenSearch service; indexName is only logged.
	 */
	@DELETE
	@Path("/index/{index}/download/{scrollid}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_DOWNLOAD_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
		@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "To release a no longer used scroll identifier.",
			description = "To release a no longer used scroll identifier. This helps OpenSearch to release resources much faster."
	)
	public Response releaseScrollId(
			@io.swagger.v3.oas.annotations.Parameter(description = "the index name") @PathParam("index") String indexName,
			@io.swagger.v3.oas.annotations.Parameter(description = "the scroll identifier to release") @PathParam("scrollid") String scrollId,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOGGER.info("releaseScrollId indexName={}, scrollId={}", indexName, scrollId);
		try {
			OpenSearchService oss = this.openSearchServiceTracker.getService();
			oss.releaseScrollId(scrollId);
			return Response.ok().build();
		} catch (Exception ex) {
			LOGGER.error("Exception while releasing the scroll identifier of an index download.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Creates a local index from posted settings and mapping, optionally deleting what exists
	 * under the name first. The body may arrive compressed and is decoded by GZipContentUtil with
	 * the help of the request headers. All validation happens before anything is deleted, so an
	 * invalid body leaves an existing index untouched.
	 */
	@POST
	@Path("/index/{index}/prepare")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_UPLOAD_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Prepares an index for upload.",
			description = "Prepares an index for upload. Creates it with the given settings and mapping.\n\n" +
					"Body:\n" +
					"[source,json]\n" +
					"----\n" +
					"{\n" +
					"   \"settings\": settings as JSON object,\n" +
					"   \"mapping\": mapping as JSON object\n" +
					"}\n" +
					"----\n"
	)
	public Response prepareIndexForUpload(
			@io.swagger.v3.oas.annotations.Parameter(description = "the name of the index (must be an alias)") @PathParam("index") String indexName,
			@io.swagger.v3.oas.annotations.Parameter(description = "true to delete an existing index, false to throw an error when it exists already") @QueryParam("delete_existing") @DefaultValue("false") boolean deleteExistingIndex,
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			byte[] postBodyInBytes) {
		LOGGER.info("prepareIndexForUpload indexName={}", indexName);
		try {
			String postBodyAsString = GZipContentUtil.getContentAsString(postBodyInBytes, hh);
			Map<String, Object> indexInfo = JsonUtil.getInstance().jsonStringAsMap(postBodyAsString);
			OpenSearchService oss = this.openSearchServiceTracker.getService();
			// A null parse result, or a body lacking either key, fails with
			// DEPLOYMENT_DATA_MISSING; the two checks below then require both values to be JSON
			// objects.
			if(indexInfo == null || !indexInfo.containsKey("settings") || !indexInfo.containsKey("mapping")) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is missing or invalid.");
			}
			if(!(indexInfo.get("settings") instanceof Map)) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is invalid.");
			}
			if(!(indexInfo.get("mapping") instanceof Map)) {
				throw new DeploymentException(CoreErrorCode.DEPLOYMENT_DATA_MISSING, "Index preparation failed. Data is invalid.");
			}
			// With delete_existing, every index that getIndexNamesWithAlias reports for the name
			// is deleted; without it, an existing name is an error.
			if(deleteExistingIndex) {
				if(oss.existsIndex(indexName)) {
					Set<String> indexNames = oss.getIndexNamesWithAlias(indexName);
					for(String name : indexNames) {
						oss.deleteIndex(name);
					}
				}
			} else if(oss.existsIndex(indexName)) {
				throw new OpenSearchRelatedException(OPENSEARCH_EXCEPTION, "Index exists already: {index}", mapOf("index", indexName));
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> settings = (Map<String, Object>)indexInfo.get("settings");
			@SuppressWarnings("unchecked")
			Map<String, Object> mapping = (Map<String, Object>)indexInfo.get("mapping");
			oss.createIndex(indexName, settings, mapping);
			return Response.ok().build();
		} catch (Exception ex) {
			LOGGER.error("Exception while preparing the index for upload.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	@POST
	@Path("/index/{index}/upload")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "DEPLOYMENT_USER", right = "DEPLOYMENT_UPLOAD_INDEX", message = "Not allowed to use deployment")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
	})
	@OperationDescription(
			summary = "Feed an index with the uploaded data.",
			description = "Feed an index with the uploaded data." +
					"\n\nBody:\n" +
					"[source,json]\n" +
					"----\n" +
					"[\n" +
					"   {\"id\": document id 1, \"source\": JSON data 1},\n" +
					"   {\"id\": document id 2, \"source\": JSON data 2},\n" +
					"   ...\n" +
					"]\n" +
					"----\n"
	)
	public Response uploadIndexData(
			@io.swagger.v3.oas.annotations.Parameter(description = "the name of the index (must be an alias)") @PathParam("index") String indexName,
			@Context UserSession userSession,
			@Context HttpHeaders hh,
			byte[] postBodyInBytes) {
		// Bulk-indexes posted documents into the single index behind an alias. The body is decoded
		// as in prepareIndexForUpload. The name must exist and be an alias of exactly one index:
		// zero indices means a real index name was given, and more than one is refused. An empty
		// or null document list returns success without sending any request.
		LOGGER.info("uploadIndexData indexName={}, dataEntries=...", indexName);
		try {
			String postBodyAsString = GZipContentUtil.getContentAsString(postBodyInBytes, hh);
			List<Map<String, Object>> dataEntries = JsonUtil.getInstance().jsonStringAsList(postBodyAsString);
			OpenSearchService oss = this.openSearchServiceTracker.getService();
			if(!oss.existsIndex(indexName)) {
				throw new OpenSearchRelatedException(OPENSEARCH_EXCEPTION, "Upload failed. The index '{index}' does not exist.", mapOf("index", indexName));
			}
			Set<String> indexNamesForAlias = oss.getIndexNamesWithAlias(indexName);
			if(indexNamesForAlias.size() == 0) {
				throw new OpenSearchRelatedException(OPENSEARCH_EXCEPTION, "Upload failed. Please provide an alias instead of an real index name: {index}", mapOf("index", indexName));
			}
			if(indexNamesForAlias.size() > 1) {
				throw new OpenSearchRelatedException(OPENSEARCH_EXCEPTION,
						"Upload failed. Please be sure that the alias '{alias}' is assigned to one index only.", mapOf("alias", indexName));
			}
			if(dataEntries != null && dataEntries.size() > 0) {
				// One bulk request carries all posted entries with a 60-second timeout; OpenSearch
				// applies bulk items independently, so when some fail the others may already be
				// indexed before the error is raised.
				BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
				for(Map<String, Object> dataEntry : dataEntries) {
					// The id must be a JSON string or the cast throws; a null id leaves it to
					// OpenSearch to generate one.
					String id = (String)dataEntry.get("id");
					// typed Map<String, ?> so that source(Map, XContentType) is taken, not source(Object...)
					@SuppressWarnings("unchecked")
					Map<String, ?> source = (Map<String, ?>)dataEntry.get("source");
					bulkRequest.add(new IndexRequest(indexName).id(id).source(source, XContentType.JSON));
				}
				if(bulkRequest.numberOfActions() > 0) {
					BulkResponse bulkResponse = oss.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
					if (bulkResponse.hasFailures()) {
						// buildFailureMessage joins the failures of the individual items into one
						// message.
						throw new OpenSearchRelatedException(OPENSEARCH_EXCEPTION, "Indexing of uploaded data failed: ${error}", mapOf("error", bulkResponse.buildFailureMessage()));
					}
				}
			}
			return Response.ok().build();
		} catch (Exception ex) {
			LOGGER.error("Exception while uploading index data.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
}
