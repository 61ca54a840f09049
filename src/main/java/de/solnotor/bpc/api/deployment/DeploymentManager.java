package de.solnotor.bpc.api.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public interface DeploymentManager {

	/**
	 * Lists information about every known deployment system.
	 */
	List<DeploymentSystemInfo> getDeploymentSystemsInfo() throws ServiceNotFoundException, ModuleNotFoundException;

	/**
	 * Provides the indices on the deployment system.
	 *
	 * @param initiator
	 * @param deploymentSystemId includes deployment profile name with prefix "profile:" or "file:"
	 * @param side
	 *
	 * @return key: index name; value: index specs
	 */
	Map<String, IndexInfo> getOpenSearchIndexInfos(UserSession initiator, String deploymentSystemId, DeploymentSide side) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, com.fasterxml.jackson.core.JsonProcessingException;

	/**
	 * Copies an OpenSearch index from the source to the target deployment system.
	 *
	 * @param initiator
	 * @param indexName the real name of the index on the source system
	 * @param sourceDeploymentSystemId
	 * @param targetDeploymentSystemId
	 * @param blockSize the number of documents read from the source at once
	 * @param deleteOnTarget true to replace an existing index on the target
	 */
	void copyIndex(UserSession initiator, String indexName, String sourceDeploymentSystemId, String targetDeploymentSystemId, int blockSize, boolean deleteOnTarget) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, com.fasterxml.jackson.core.JsonProcessingException, DeploymentException;

	/**
	 * Provides an overview of the modules and their configurations of a deployment system.
	 *
	 * @param initiator
	 * @param deploymentSystemId includes deployment profile name with prefix "profile:" or "file:"
	 * @param side
	 *
	 * @return key: module name; value: configurations
	 */
	Map<String, Object> getModuleConfigurationsOfDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide side) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException;

	/**
	 * Same as the method above, but reads the configurations from the backup with the given id.
	 */
	Map<String, Object> getModuleConfigurationsOfDeploymentSystemFromBackup(UserSession initiator, String deploymentSystemId, DeploymentSide side, String backupId) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException;

	/**
	 * Modifies the given map in place by adding deployment constraint data.
	 */
	void enrichModuleConfigurationsWithDeploymentConstraints(Map<String, Object> moduleConfigurations) throws ServiceNotFoundException, ModuleNotFoundException, IOException;

	/**
	 * Provides the status of a deployment system.
	 *
	 * @param initiator
	 * @param deploymentSystemId includes deployment profile name with prefix "profile:" or "file:"
	 * @param side
	 *
	 * @return key: module name; value: configurations
	 */
	Map<String, Object> getStatusOfDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide side) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentSystemException, IOException, ServiceNotFoundException;

	/**
	 * Deploys the data from the source to the target system; enableMaintenanceMode and validate
	 * are passed on to the import on the target.
	 */
	Map<String, Object> deploy(UserSession initiator, String sourceDeploymentSystemId, String targetDeploymentSystemId, DeploymentData deploymentData, boolean enableMaintenanceMode, boolean validate) throws ModuleNotFoundException, ModuleInstanceNotFoundException, DeploymentException, DeploymentSystemException, IOException, ServiceNotFoundException;

	/**
	 * Applies the deployment data on this system; enableMaintenanceMode switches the maintenance
	 * mode on first, validate runs the settings validation.
	 */
	void importDeployment(UserSession initiator, DeploymentInitiator deploymentInitiator, DeploymentData deploymentData, boolean enableMaintenanceMode, boolean validate) throws ModuleNotFoundException, DeploymentException, SettingException, ModuleInstanceCreateException, LicenseException, ModuleNotInstantiableException, ServiceNotFoundException, ValidationException, StoreIndexPreparationException, StoreNotFoundException, StoreItemRightsException, StoreItemJsonException, OpenSearchRelatedException, StoreItemValidationException, com.fasterxml.jackson.core.JsonProcessingException, BackupException, JsonGenerationException, SystemException;

	void importXmlFileLicense(UserSession initiator, DeploymentInitiator deploymentInitiator, UploadedFile file) throws DeploymentSystemException;

	void importBundles(UserSession initiator, DeploymentInitiator deploymentInitiator, List<UploadedBundleFile> bundleFiles) throws DeploymentSystemException;

	/**
	 * Packs the bundles with the given ids into multipart data.
	 */
	MimeMultipartData getBundlesAsMultipartData(List<Long> bundleIds) throws IOException, URISyntaxException;

	/**
	 * Compares the pending configurations against those on the deployment system and returns what
	 * needs to be migrated.
	 */
	Map<String, Object> getMigrateModulesConfigFromDeploymentSystem(UserSession initiator, String deploymentSystemId, DeploymentSide deploymentSide, Map<String, Object> pendingConfigsToMigrate) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentSystemException, IOException, OpenSearchRelatedException;

	Map<String, Object> migrateModulesConfig(UserSession initiator, DeploymentInitiator deploymentInitiator, Map<String, Object> configsToMigrate) throws ServiceNotFoundException, IOException, OpenSearchRelatedException, IndexMigrationException;

}
