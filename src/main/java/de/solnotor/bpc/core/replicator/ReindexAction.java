/*
 * Moves the documents of one alias-backed OpenSearch index into a newly named index and then
 * switches the alias over to it. The constructor checks the source index and its single alias,
 * works out the target name, and snapshots the source settings and mappings. Callers may then
 * attach the replication jobs and log services that use the index. Target settings and mappings
 * are picked by priority from the managed-index config, those jobs and services, and the defaults;
 * the job and service helpers throw when their entries disagree. perform creates the target, tunes
 * it for bulk loading, copies the data, restores the settings, moves the alias, and then deletes
 * or closes the source.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.ManagedIndexConfig;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.common.settings.Settings;
import org.osgi.framework.BundleContext;

/**
 * One instance serves one source index. setRelatedReplicationJobs and setRelatedLogServices must
 * run before getTargetIndexSettings, getTargetIndexMappings,
 * getIndexSettingsOfTemporarilyCreateTargetIndex or perform, because each of these reads the two
 * lists when it is called.
 */
public class ReindexAction {

    private static final Logger LOGGER = LogManager.getLogger(ReindexAction.class);

    private final BundleContext bundleContext;
    private final OpenSearchService oss;

    private final String aliasName;
    private final String sourceIndexName;
    private final String targetIndexName;

    private final boolean copyIndexMapping;
    private final boolean copyMetaData;
    private final boolean deleteSourceIndexAfterwards;

    /**
     * Raw map used as the last fallback for target settings, after the managed config and the
     * related replication jobs have both supplied nothing.
     */
    private final Map defaultIndexCreationSettings;
    /**
     * Used when the related replication jobs yield no agreed templates; if this is also null or
     * empty, dynamic_templates is removed from the target mapping instead of set.
     */
    private final List defaultDynamicTemplates;

    /**
     * Read once in the constructor; perform logs these next to the computed target values, and
     * getTargetIndexMappings copies from the mappings snapshot when copyIndexMapping is set.
     */
    private final Map<String, Object> sourceIndexSettings;
    private final Map<String, Object> sourceIndexMappings;

    /**
     * Looked up by alias and possibly null; settings or mappings it holds take precedence over
     * jobs, log services and defaults.
     */
    private final ManagedIndexConfig managedIndexConfig;

    /**
     * Null until its setter runs; the exist... helpers treat null and an empty list alike, so both
     * mean "no related entries".
     */
    private List<ReplicationJob> relatedReplicationJobs;
    private List<LogServiceModuleInstance> relatedLogServices;

    public ReindexAction(
            BundleContext bundleContext,
            OpenSearchService oss,
            String indexName,
            boolean copyIndexMapping,
            boolean copyMetaData,
            boolean deleteSourceIndexAfterwards,
            Map defaultIndexCreationSettings,
            List defaultDynamicTemplates
    ) throws ReindexActionException {

        LOGGER.info("ReindexAction bundleContext={}, oss=..., indexName={}, copyIndexMapping={}, copyMetaData={}, deleteSourceIndexAfterwards={}, defaultIndexCreationSettings=..., defaultDynamicTemplate=...", bundleContext, indexName, copyIndexMapping, copyMetaData, deleteSourceIndexAfterwards);
        this.bundleContext = bundleContext;
        this.oss = oss;

        this.sourceIndexName = indexName;
        this.copyIndexMapping = copyIndexMapping;
        this.copyMetaData = copyMetaData;
        this.deleteSourceIndexAfterwards = deleteSourceIndexAfterwards;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;

        try {
            // The checks run in a fixed order and each failure has its own error code, so a
            // missing index is reported before any alias lookup is tried on it.
            if (!oss.existsIndex(sourceIndexName))
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_NOT_FOUND, "The index '${index}' to reindex does not exist.", MapUtil.mapOf("index", sourceIndexName));

            // aliasFromBpcIndexName returns null for names outside the naming convention; such
            // indices are rejected, and the non-null value is later compared with the alias
            // actually attached.
            String computedAliasName = oss.aliasFromBpcIndexName(indexName);
            if (computedAliasName == null) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR, "Only indices created by the BPC can be reindexed. The index '${index}' does not follow our index naming convention.", MapUtil.mapOf("index", indexName));
            }

            // Exactly one alias is accepted: zero aliases and two or more are both rejected with
            // REINDEX_ACTION_ALIAS_MISUSAGE, and the single entry becomes aliasName.
            Set<String> aliases = oss.getAliasesForIndexName(indexName);
            if (aliases.isEmpty()) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE, "Only indices with an alias can be reindexed. The index '${index}' does not.", MapUtil.mapOf("index", indexName));
            } else if (aliases.size() != 1) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE, "Wrong alias usage in index '${index}'. An index must have only one alias.", MapUtil.mapOf("index", indexName));
            } else {
                aliasName = aliases.iterator().next();
            }

            // If the index carries alias "x" but its name yields "y", the index is rejected, so
            // the target name below is always derived from an alias that matches the source name.
            if (!aliasName.equals(computedAliasName)) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR, "The alias '${aliasFromIndex}' found in the index '${index}' does not match the alias '${aliasFromIndexName}' evaluated from the index name.", MapUtil.mapOf("index", indexName, "aliasFromIndex", aliasName, "aliasFromIndexName", computedAliasName));
            }

            // Only the name is reserved here; whether an index with that name already exists is
            // checked later in perform, which refuses to overwrite it.
            targetIndexName = oss.newIndexNameForAlias(aliasName);
        } catch (OpenSearchRelatedException ex) {
            // Wraps OpenSearch failures from the checks above, keeping the cause and putting its
            // message into the error placeholder.
            throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR, "The Reindex action initialization of index '${sourceIndex}' failed due to an OpenSearch exception: ${error}", MapUtil.mapOf("sourceIndex", sourceIndexName, "error", ex.getMessage()), ex);
        }

        // Fetched only after validation has succeeded, so the managed-config lookup below always
        // uses the verified alias.
        sourceIndexSettings = oss.getSettings(sourceIndexName);
        sourceIndexMappings = oss.getMapping(sourceIndexName);

        managedIndexConfig = oss.getManagedIndicesHandler().getManagedIndexConfig(aliasName);
    }

    public String getAliasName() {
        return aliasName;
    }
    public String getSourceIndexName() {
        return sourceIndexName;
    }
    public String getTargetIndexName() {
        return targetIndexName;
    }

    public boolean isDeleteSourceIndexAfterwards() {
        return deleteSourceIndexAfterwards;
    }

    public void setRelatedReplicationJobs(List<ReplicationJob> relatedReplicationJobs) {
        this.relatedReplicationJobs = relatedReplicationJobs;
    }

    private boolean existRelatedReplicationJobs() {
        return (relatedReplicationJobs != null && !relatedReplicationJobs.isEmpty());
    }

    /**
     * Returns the one settings map that all related jobs agree on. Example: jobs A and B both
     * carry S, so S is returned; A carries S and B has none, or A has none and B carries S, so it
     * throws; no job carries settings, so it returns null and the caller falls back to the
     * defaults.
     */
    private Map<String, Object> getIndexCreationSettingsFromRelatedReplicationJobs() throws ReindexActionException {
        LOGGER.info("getIndexCreationSettingsFromReplicationJobs");
        Map<String, Object> previousIndexCreationSettings = null;
        if (existRelatedReplicationJobs()) {
            int replicationJobsWithoutIndexCreationSettings = 0;
            boolean indexCreationSettingsAreDifferent = false;
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                if (relatedReplicationJob.getTarget().hasIndexCreationSettings()) {
                    Map currentIndexCreationSettings = relatedReplicationJob.getTarget().getIndexCreationSettings();
                    // A job that has settings conflicts if any earlier job had none, or if its
                    // settings differ by equals from the first one kept.
                    if (replicationJobsWithoutIndexCreationSettings > 0 || (previousIndexCreationSettings != null && !currentIndexCreationSettings.equals(previousIndexCreationSettings))) {
                        indexCreationSettingsAreDifferent = true;
                        break;
                    }
                    previousIndexCreationSettings = currentIndexCreationSettings;
                } else {
                    // A job without settings after one with settings is also a conflict, so a mix
                    // of present and absent settings throws whatever the order.
                    replicationJobsWithoutIndexCreationSettings++;
                    if (previousIndexCreationSettings != null) {
                        indexCreationSettingsAreDifferent = true;
                        break;
                    }
                }
            }
            if (indexCreationSettingsAreDifferent) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple replication jobs and they have different index creation settings.");
            }
        }
        // Null when there are no related jobs or none of them had settings; getTargetIndexSettings
        // takes null as "try the next source".
        return previousIndexCreationSettings;
    }

    /**
     * Applies the same agreement rule as the settings helper, here to target index mappings; it
     * returns null when no job carries mappings.
     */
    private Map<String, ?> getIndexMappingFromRelatedReplicationJobs() throws ReindexActionException {
        LOGGER.info("getIndexMappingFromRelatedReplicationJobs");
        Map<String, ?> previousIndexMappings = null;
        if (existRelatedReplicationJobs()) {
            int replicationJobsWithoutIndexMappings = 0;
            boolean indexMappingsAreDifferent = false;
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                if (relatedReplicationJob.getTarget().hasIndexMappings()) {
                    Map currentIndexMappings = relatedReplicationJob.getTarget().getIndexMappings();
                    if (replicationJobsWithoutIndexMappings > 0 || (previousIndexMappings != null && !currentIndexMappings.equals(previousIndexMappings))) {
                        indexMappingsAreDifferent = true;
                        break;
                    }
                    previousIndexMappings = currentIndexMappings;
                } else {
                    replicationJobsWithoutIndexMappings++;
                    if (previousIndexMappings != null) {
                        indexMappingsAreDifferent = true;
                        break;
                    }
                }
            }
            if (indexMappingsAreDifferent) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple replication jobs and they have different index mappings.");
            }
        }
        return previousIndexMappings;
    }

    /**
     * Applies the same agreement rule to dynamic templates; a null result makes
     * getTargetIndexMappings use defaultDynamicTemplates.
     */
    private List getDynamicTemplatesFromRelatedReplicationJobs() throws ReindexActionException {
        LOGGER.info("getDynamicTemplatesFromRelatedReplicationJobs");
        List previousDynamicTemplates = null;
        if (existRelatedReplicationJobs()) {
            int replicationJobsWithoutDynamicTemplates = 0;
            boolean dynamicTemplatesAreDifferent = false;
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                if (relatedReplicationJob.getTarget().hasDynamicTemplates()) {
                    List currentDynamicTemplates = relatedReplicationJob.getTarget().getDynamicTemplates();
                    if (replicationJobsWithoutDynamicTemplates > 0 || (previousDynamicTemplates != null && !currentDynamicTemplates.equals(previousDynamicTemplates))) {
                        dynamicTemplatesAreDifferent = true;
                        break;
                    }
                    previousDynamicTemplates = currentDynamicTemplates;
                } else {
                    replicationJobsWithoutDynamicTemplates++;
                    if (previousDynamicTemplates != null) {
                        dynamicTemplatesAreDifferent = true;
                        break;
                    }
                }
            }
            if (dynamicTemplatesAreDifferent) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple replication jobs and they have different dynamic templates.");
            }
        }
        return previousDynamicTemplates;
    }

    public void setRelatedLogServices(List<LogServiceModuleInstance> relatedLogServices) {
        this.relatedLogServices = relatedLogServices;
    }

    private boolean existRelatedLogServices() {
        return (relatedLogServices != null && !relatedLogServices.isEmpty());
    }

    /**
     * Collects the mapping properties from every enabled log service whose parent or child index
     * equals the alias. All matches must be equal, otherwise it throws. Services that are
     * disabled, incomplete or not matching are ignored. The result is a map with a
     * "properties" key, or an empty map when nothing matched.
     */
    private Map<String, ?> getIndexMappingFromRelatedLogServices(String forIndexAlias) throws ReindexActionException {
        LOGGER.info("getIndexMappingFromRelatedLogServices forIndexAlias={}", forIndexAlias);
        Map<String, ?> previousMappingProperties = null;
        if (relatedLogServices != null && !relatedLogServices.isEmpty()) {
            boolean mappingPropertiesAreDifferent = false;
            for (LogServiceModuleInstance logServiceModuleInstance : relatedLogServices) {
                // Services with OpenSearch logging off add nothing and cause no conflict.
                if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    try {
                        LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
                        LogServiceModuleInstance.FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();
                        if (openSearchConfig != null && fieldsConfig != null) {
                            if (openSearchConfig.parent != null && !StringUtil.isNullOrEmpty(openSearchConfig.parent.index) && forIndexAlias.equals(openSearchConfig.parent.index)) {
                                Map<String, Object> currentMappingProperties = OpenSearchLogService.fieldsAsOpenSearchMappingProperties(fieldsConfig.parent);
                                // The parent and child checks share previousMappingProperties, so
                                // a single service whose parent and child both name the alias with
                                // different fields also triggers the conflict.
                                if (previousMappingProperties != null && !currentMappingProperties.equals(previousMappingProperties)) {
                                    mappingPropertiesAreDifferent = true;
                                    // This break leaves the loop over all services, not only the
                                    // current one.
                                    break;
                                }
                                previousMappingProperties = currentMappingProperties;
                            }
                            if (openSearchConfig.child != null && !StringUtil.isNullOrEmpty(openSearchConfig.child.index) && forIndexAlias.equals(openSearchConfig.child.index)) {
                                Map<String, Object> currentMappingProperties = OpenSearchLogService.fieldsAsOpenSearchMappingProperties(fieldsConfig.child);
                                if (previousMappingProperties != null && !currentMappingProperties.equals(previousMappingProperties)) {
                                    mappingPropertiesAreDifferent = true;
                                    break;
                                }
                                previousMappingProperties = currentMappingProperties;
                            }
                        }
                    } catch (LogServiceSettingsException ex) {
                        throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by a log service with invalid OpenSearch settings.");
                    }
                }
            }
            if (mappingPropertiesAreDifferent) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple log services and they have different fields settings.");
            }
        }
        // The map is empty when no service matched, so the caller's isEmpty check filters that
        // case.
        Map<String, Object> mapping = new HashMap<>();
        if (previousMappingProperties != null)
            mapping.put("properties", previousMappingProperties);
        return mapping;
    }

    public Map<String, Object> getSourceIndexSettings() {
        return sourceIndexSettings;
    }
    public Map<String, Object> getSourceIndexMappings() {
        return sourceIndexMappings;
    }

    /**
     * Priority is managed config first, then agreed replication-job settings, then defaults. A job
     * conflict throws instead of falling back. The result is a new HashMap, so callers can add or
     * remove top-level keys without changing the chosen source map.
     */
    public Map<String, Object> getTargetIndexSettings() throws ReindexActionException {
        Map<String, Object> targetIndexSettings = null;

        //check if the settings are provided by the Managed Indices Handler
        if (targetIndexSettings == null && managedIndexConfig != null && managedIndexConfig.hasSettings()) {
            targetIndexSettings = managedIndexConfig.getSettings();
        }

        //check if all Replication Jobs that use the Source Index have the same Index Creation Settings
        if (targetIndexSettings == null && existRelatedReplicationJobs()) {
            // Throws on disagreement among jobs; returns null when none of them has settings,
            // which leaves the defaults to apply next.
            targetIndexSettings = getIndexCreationSettingsFromRelatedReplicationJobs();
        }

        //if all other possibilities were not successful -> get the Default Index Creation Settings
        if (targetIndexSettings == null) {
            targetIndexSettings = defaultIndexCreationSettings;
        }

        // Nested maps inside the settings are shared with the chosen source; only the top level is
        // a new map.
        return new HashMap<>(targetIndexSettings);
    }

    /**
     * Builds the mapping in stages: an optional copy of the source mapping, then either a merge of
     * the managed mappings or merges from jobs and log services followed by dynamic templates.
     * Later stages override fields of earlier ones through mergeIndexMappings.
     */
    public Map<String, Object> getTargetIndexMappings() throws ReindexActionException {
        Map<String, Object> targetIndexMappings = null;

        //if copyIndexMapping is enabled - copy the mapping from the source index
        if (copyIndexMapping && sourceIndexMappings != null) {
            //if the index has a Replication Job
            if (existRelatedReplicationJobs()) {
                //copy all mappings but remove fields with 'text' type
                targetIndexMappings = new HashMap<>(sourceIndexMappings);
                // Example: properties {a: {type: text}, b: {type: keyword}} become {b: {type:
                // keyword}}; the match is case-insensitive, so "TEXT" is dropped as well.
                if (targetIndexMappings.containsKey("properties")) {
                    Map<String, Object> currentProperties = (Map) targetIndexMappings.get("properties");
                    Map<String, Object> cleanedUpProperties = new HashMap<>();
                    for (String fieldName : currentProperties.keySet()) {
                        Map fieldValue = (Map) currentProperties.get(fieldName);

                        // A field without a "type" entry gives null here and is kept.
                        String type = (String) fieldValue.get("type");
                        if (!"text".equalsIgnoreCase(type)) {
                            cleanedUpProperties.put(fieldName, fieldValue);
                        }
                    }
                    // When every field was text, the properties key is removed rather than left as
                    // an empty map.
                    if (cleanedUpProperties.isEmpty()) {
                        targetIndexMappings.remove("properties");
                    } else {
                        targetIndexMappings.put("properties", cleanedUpProperties);
                    }
                }
            } else if (existRelatedLogServices()) {
                //copy all fields
                targetIndexMappings = new HashMap<>(sourceIndexMappings);
            } else {
                //copy all...
                targetIndexMappings = new HashMap<>(sourceIndexMappings);
            }
        }

        //if the Managed Indices Handler provided mappings
        if (managedIndexConfig != null && managedIndexConfig.hasMappings()) {
            //merge with the already found mappings
            targetIndexMappings = mergeIndexMappings(targetIndexMappings, managedIndexConfig.getMappings());
        } else {
            //check if all Replication Jobs that use the Source Index have the same Index Mapping
            if (existRelatedReplicationJobs()) {
                // Reached only when the managed config has no mappings. When it does have them,
                // the job, log service and dynamic-template steps are skipped, so any
                // dynamic_templates copied from the source stay unchanged.
                Map replicationJobsMappings = getIndexMappingFromRelatedReplicationJobs();
                if (replicationJobsMappings != null && !replicationJobsMappings.isEmpty())
                    targetIndexMappings = mergeIndexMappings(targetIndexMappings, replicationJobsMappings);
            }

            //check if all LogServices that use the Source Index have the same Index Mapping
            if (existRelatedLogServices()) {
                // Matched by aliasName against each service's parent and child index; an empty map
                // means no enabled service matched, and it is not merged.
                Map logServicesMappings = getIndexMappingFromRelatedLogServices(aliasName);
                if (logServicesMappings != null && !logServicesMappings.isEmpty())
                    targetIndexMappings = mergeIndexMappings(targetIndexMappings, logServicesMappings);
            }

            List dynamicTemplates = null;

            //check if all Replication Jobs that use the Source Index have the same Dynamic Templates
            if (dynamicTemplates == null && existRelatedReplicationJobs()) {
                // A conflict among jobs throws here; null means no job had templates and the
                // defaults are used next.
                dynamicTemplates = getDynamicTemplatesFromRelatedReplicationJobs();
            }

            //if all other possibilities were not successful -> get the Default Dynamic Templates
            if (dynamicTemplates == null) {
                dynamicTemplates = defaultDynamicTemplates;
            }

            // Non-empty templates replace any dynamic_templates copied from the source; a null or
            // empty list removes that key instead.
            if (dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
                if (targetIndexMappings == null)
                    targetIndexMappings = new HashMap<>();

                targetIndexMappings.put("dynamic_templates", dynamicTemplates);
            } else {
                if (targetIndexMappings != null)
                    targetIndexMappings.remove("dynamic_templates");
            }
        }

        // Can be null when copyIndexMapping is false, no managed mappings exist and no job, log
        // service or template contributes anything.
        return targetIndexMappings;
    }

    /**
     * Creates a throwaway index from the computed settings and mappings, reads back the settings
     * OpenSearch reports for it, and deletes it in finally. Every failure, including conflicts
     * from the two getters, is rethrown as REINDEX_ACTION_INDEX_CREATION_FAILED; errors from the
     * delete are ignored.
     */
    public Map<String, Object> getIndexSettingsOfTemporarilyCreateTargetIndex() throws ReindexActionException {
        LOGGER.info("getIndexSettingsOfTemporarilyCreateTargetIndex");
        // A new name is asked for on each call, separate from the stored targetIndexName.
        String tmpTargetIndexName = oss.newIndexNameForAlias(aliasName);

        try {
            Map<String, Object> tmpTargetIndexSettings = getTargetIndexSettings();
            Map<String, Object> tmpTargetIndexMappings = getTargetIndexMappings();

            oss.createIndex(null, tmpTargetIndexName, tmpTargetIndexSettings, tmpTargetIndexMappings);

            // The return value is taken before the finally block deletes the index, so the
            // settings are read while the index still exists.
            return oss.getSettings(tmpTargetIndexName);
        } catch (Exception ex) {
            throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The target index '${index}' could not be created temporarily.", MapUtil.mapOf("index", tmpTargetIndexName), ex);
        } finally {
            try {
                oss.deleteIndex(tmpTargetIndexName);
            } catch (Exception ex) {
                //swallow
            }
        }
    }

    /**
     * Runs the whole move in a fixed order: check the target, compute settings and mappings,
     * create the target, lower replicas and refresh, optionally copy metadata, flush and refresh
     * the source, reindex, restore settings, move the alias, and then delete or close the source.
     * From creation up to the alias move, each failure deletes the target before it throws.
     */
    public void perform() throws ReindexActionException
    {
        LOGGER.info("perform");
        long startTime = System.currentTimeMillis();
        try {
            LOGGER.info("Reindex started:");
            LOGGER.info("Alias ......................: {}", aliasName);

            LOGGER.info("Source index ...............: {}", sourceIndexName);
            LOGGER.info("Target index ...............: {}", targetIndexName);
            LOGGER.info("copyIndexMapping ...........: {}", copyIndexMapping);
            LOGGER.info("copyMetaData ...............: {}", copyMetaData);
            LOGGER.info("deleteSourceIndexAfterwards : {}", deleteSourceIndexAfterwards);

            //exist already 'target index'?
            if (oss.existsIndex(targetIndexName))
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_EXISTS_ALREADY, "The target index '${index}' exists already.", MapUtil.mapOf("index", targetIndexName));

            //calculate settings and mappings for the index creation phase
            Map<String, Object> targetIndexSettings = getTargetIndexSettings();
            // Both are computed before anything is created, so a conflict among jobs or services
            // throws while OpenSearch is still untouched.
            Map<String, Object> targetIndexMappings = getTargetIndexMappings();

            LOGGER.info("to compare...\n\n--- Index Settings ---\nOLD ({}): {}\n\nNEW ({}): {}\n\n--- Index Mappings---\nOLD ({}): {}\n\nNEW ({}): {}\n", sourceIndexName, sourceIndexSettings, targetIndexName, targetIndexSettings, sourceIndexName, sourceIndexMappings, targetIndexName, targetIndexMappings);

            //create 'target index'
            try {
                oss.createIndex(null, targetIndexName, targetIndexSettings, targetIndexMappings);
            } catch (Exception ex) {
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "The target index '${index}' could not be created.", MapUtil.mapOf("index", targetIndexName), ex);
            }

            //get the settings of the new 'target index' to backup them
            Map<String, Object> settingsOfJustCreatedIndex = oss.getSettings(targetIndexName);
            // -1 is the fallback passed in and is later read as "no value found", which leads to a
            // reset to the default instead of a write-back.
            int backupOfNumberOfReplicas = MapUtil.getValueAsInt(settingsOfJustCreatedIndex, "number_of_replicas", -1);
            // Null means the created index reported no refresh_interval; restore then resets it to
            // the default.
            Object backupOfRefreshInterval = MapUtil.getValueAsObject(settingsOfJustCreatedIndex, "refresh_interval", null);

            //set settings of the new 'target index' to optimize the speed of the reindexing process
            try {
                Settings.Builder optimizedIndexSettings = Settings.builder();

                // 1. Disable the replication.
                // 2. Disable the index refresh by setting index.refresh_interval to -1.
                optimizedIndexSettings.put("index.number_of_replicas", 0);
                // -1 turns off periodic refresh until the restore step below.
                optimizedIndexSettings.put("index.refresh_interval", -1);

                // On failure the new target is deleted, so a retry does not stop at the "exists
                // already" check at the top of this method.
                oss.updateIndexSettings(targetIndexName, optimizedIndexSettings);
            } catch (Exception ex) {
                //delete unconfigured 'target index' and throw an exception
                oss.deleteIndex(targetIndexName);
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED, "Updating the settings of the target index '${targetIndex}' failed.", MapUtil.mapOf("targetIndex", targetIndexName), ex);
            }

            // Metadata is copied only when the flag is set and the source returns a non-null map;
            // a null map skips the step.
            if (copyMetaData) {
                //get meta data of the 'source index'
                Map<String, Object> sourceIndexMetaData = oss.getMetaDataValues(sourceIndexName);
                if (sourceIndexMetaData != null) {
                    //set the meta data of the 'source index' in the 'target index'
                    try {
                        oss.setMetaDataValues(targetIndexName, sourceIndexMetaData);
                    } catch (Exception ex) {
                        //delete unconfigured 'target index' and throw an exception
                        oss.deleteIndex(targetIndexName);
                        throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED, "Could not set the meta data values of the source index '${sourceIndex}' to the target index '${targetIndex}'.", MapUtil.mapOf("sourceIndex", sourceIndexName, "targetIndex", targetIndexName), ex);
                    }
                }
            }

            // Flushing persists everything already written to the source, and refreshing makes it
            // searchable, so the copy (which reads through search) takes all of it.
            oss.flushIndices(sourceIndexName);
            oss.refreshIndices(sourceIndexName);

            //migrate data from the 'source index' to the 'target index'
            try {
                // Only OpenSearchRelatedException is caught here; the target is deleted before the
                // failure is reported.
                oss.reindex(sourceIndexName, targetIndexName, null);
            } catch (OpenSearchRelatedException ex) {
                //delete 'target index' and throw an exception
                oss.deleteIndex(targetIndexName);
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_REINDEX_FAILED, "Reindexing the source index '${sourceIndex}' to the target index '${targetIndex}' failed.", MapUtil.mapOf("sourceIndex", sourceIndexName, "targetIndex", targetIndexName), ex);
            }

            //restore settings of the new 'target index'
            try {
                Settings.Builder indexSettingsToRestore = Settings.builder();

                //a null value resets the setting to its default
                if (backupOfNumberOfReplicas == -1) {
                    indexSettingsToRestore.put("index.number_of_replicas", (String) null);
                } else {
                    // Example: the created index reported number_of_replicas 1, so 1 is written
                    // back; had the key been missing, -1 would lead to the null reset above.
                    indexSettingsToRestore.put("index.number_of_replicas", backupOfNumberOfReplicas);
                }

                if (backupOfRefreshInterval == null) {
                    indexSettingsToRestore.put("index.refresh_interval", (String) null);
                } else {
                    // The saved value is an Object and is written back as its string form.
                    indexSettingsToRestore.put("index.refresh_interval", String.valueOf(backupOfRefreshInterval));
                }

                // This runs before the alias move, so the alias points at the target only once its
                // replica and refresh settings are back.
                oss.updateIndexSettings(targetIndexName, indexSettingsToRestore);
            } catch (Exception ex) {
                //delete 'target index' and throw an exception
                oss.deleteIndex(targetIndexName);
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED, "Updating the settings of the target index '${targetIndex}' failed.", MapUtil.mapOf("targetIndex", targetIndexName), ex);
            }

            //switch the alias
            try {
                // On failure the target is deleted, and the ReindexActionException names the
                // alias, the source and the target.
                oss.moveAlias(sourceIndexName, targetIndexName);
            } catch (Exception ex) {
                oss.deleteIndex(targetIndexName);
                throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALIAS_SWITCHING_FAILED, "Moving the alias '${alias}' from the source index '${sourceIndex}' to the target index '${targetIndex}' failed.", MapUtil.mapOf("alias", aliasName, "sourceIndex", sourceIndexName, "targetIndex", targetIndexName), ex);
            }

            //prepare the attachments pipeline for indices used by replication jobs or log services
            if (existRelatedReplicationJobs() || existRelatedLogServices()) {
                // Keyed by alias and done only when replication jobs or log services are attached.
                oss.prepareAttachmentsPipeline(aliasName);
            }

            //delete the source index configured by deleteSourceIndexAfterwards
            if (deleteSourceIndexAfterwards) {
                // The flag chooses between removing the source and keeping it closed.
                oss.deleteIndex(sourceIndexName);
            } else {
                //close the source index
                oss.closeIndex(sourceIndexName);

                // Lists every index behind the alias minus the new target, so the cleanup helper
                // can never choose the target. The helper gets 1 as its second argument, and each
                // name it returns is deleted; the list still includes the source closed just
                // above.
                List<String> allIndices = oss.getAllBpcIndexNamesWithAlias(aliasName);
                allIndices.remove(targetIndexName);
                List<String> indicesToDelete = ShadowCopyTask.getOpenSearchIndiceNamesToDelete(allIndices, 1);
                for (String indexToDelete : indicesToDelete) {
                    oss.deleteIndex(indexToDelete);
                }
            }

        } catch (OpenSearchRelatedException ex) {
            // Catches OpenSearchRelatedException from calls without their own handler, such as
            // existsIndex, getSettings, flushIndices or deleteIndex, and wraps it as a general
            // error; a ReindexActionException thrown inside passes through unchanged.
            throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR, "Reindex of index '${sourceIndex}' failed due to an OpenSearch exception: ${error}", MapUtil.mapOf("sourceIndex", sourceIndexName, "error", ex.getMessage()), ex);
        } finally {
            // Integer division gives whole seconds: 2999 ms is logged as 2.
            LOGGER.info("Reindex finished in {} seconds", (System.currentTimeMillis() - startTime) / 1000L);
        }
    }

    /**
     * Merges only the "properties" entry: fields from the new map are added, and a field present
     * in both takes the new definition whole. Example: old {properties: {a}, dynamic: false} and
     * new {properties: {b}, x: 1} give {properties: {a, b}, dynamic: false}. Top-level keys of the
     * new map other than properties are dropped when old is non-null.
     */
    private Map<String, Object> mergeIndexMappings(Map oldMappings, Map newPartialMappings) {

        if (oldMappings == null) {
            // Both null gives null; one null gives a top-level copy of the other, including all of
            // its keys.
            return (newPartialMappings == null ? null : new HashMap<>(newPartialMappings));
        } else if (newPartialMappings == null) {
            return (oldMappings == null ? null : new HashMap<>(oldMappings));
        }

        // A top-level copy; the nested properties map is shared with oldMappings, so the putAll
        // below writes into that shared map.
        Map<String, Object> result = new HashMap<>(oldMappings);

        if (newPartialMappings.containsKey("properties")) {

            Map<String, Object> newProperties = (Map) newPartialMappings.get("properties");

            if (!result.containsKey("properties")) {
                // If the new "properties" value is null, a NullPointerException is thrown here, or
                // by putAll below.
                result.put("properties", new HashMap<>(newProperties));
            }
            else {
                Map<String, Object> oldProperties = (Map) result.get("properties");
                // putAll replaces per field name, so a field defined in both ends up with the new
                // definition, with no deep merge of its attributes.
                oldProperties.putAll(newProperties);
            }
        }

        return result;
    }
}
