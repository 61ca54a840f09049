/*
 * Carries configuration documents into model version 7. Most documents are copied unchanged; the
 * core replicator thread-count setting is moved into the replication module, and the single
 * replicationRdmsEs document is expanded into one replication instance per job, each instance made
 * of separate setting documents. Each job gets a new instance id taken from the current time in
 * milliseconds. While expanding a job, the target index's last-update timestamp metadata is also
 * copied to a key for the new instance id through the OpenSearchService, outside the returned
 * requests.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

class BpcConfigurationIndexMigrationFromModelVersion6To7 extends AllSearchHitsMigration {
    private final static Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion6To7.class);

    public BpcConfigurationIndexMigrationFromModelVersion6To7(OpenSearchService oss) {
        super(oss, 7);
    }

    /**
     * Returns the requests for the new index for one old hit, or null when the id field and hit id
     * disagree.
     */
    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }
        // Renames in place: only id, moduleId and instanceId change, so the id becomes
        // "replication_noinstance_replicatorThreadCount" while name, type and value are kept.
        if ("_core_noinstance_replicatorThreadCount".equals(hit.getId())) {
            String newId = createSettingId("replication", "noinstance", "replicatorThreadCount");
            sourceValues.put("id", newId);
            sourceValues.put("moduleId", "replication");
            sourceValues.put("instanceId", "noinstance");
            return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newId).source(sourceValues, XContentType.JSON));
        } else if ("_core_noinstance_replicationRdmsEs".equals(hit.getId())) {
            List<IndexRequest> replicationInstanceRequests = new ArrayList<>();
            Object replicationRdmsEsObject = sourceValues.get("value");
            // A value that is not a map, or a map without replicationJobs, yields an empty list, so
            // the old document disappears without replacements.
            if (replicationRdmsEsObject instanceof Map<?, ?>) {
                Map<String, Object> replicationRdmsEsMap = (Map<String,Object>) replicationRdmsEsObject;
                // An absent replicationJobs key falls back to an empty list, producing no
                // requests.
                List<Map<String, Object>> replicationJobs = (List<Map<String, Object>>) MapUtil.getValueAsObject(replicationRdmsEsMap, "replicationJobs", List.of());
                for (Map<String, Object> replicationJob : replicationJobs) {
                    try {
                        // Waiting 50 ms between jobs keeps the millisecond ids apart; an interrupt
                        // is only logged, and the loop goes on.
                        Thread.sleep(50);   // ensures that each replication has its own instance id
                    } catch (InterruptedException ex) {
                        LOGGER.warn("Sleep has been interrupted", ex);
                    }
                    // The instance id is the epoch time in milliseconds as a decimal string, and
                    // it prefixes every setting id of this job.
                    String instanceId = String.valueOf(System.currentTimeMillis());
                    Object replicationIdObject = replicationJob.get("replicationId");
                    // A job without replicationId gets no module_name setting; any non-null id is
                    // stored as its string form.
                    if (replicationIdObject != null) {
                        String moduleNameSettingId = createSettingId("replication", instanceId, "module_name");
                        Map<String, Object> moduleNameSettingMap = createSettingMap(moduleNameSettingId, "replication", instanceId, "none", "module_name", "text", String.valueOf(replicationIdObject));
                        replicationInstanceRequests.add(new IndexRequest(newIndex.getName()).id(moduleNameSettingId).source(moduleNameSettingMap, XContentType.JSON));
                    }
                    // Each key is written only if the job contains it; the type string per key is
                    // fixed here and does not depend on the value.
                    addReplicationSetting(newIndex, instanceId, replicationJob, "rdmsDataSourceName", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "sourceTable", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "sourceTimeZone", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "idColumns", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "lastUpdateColumn", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "lastUpdateColumnTimeZone", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "targetIndex", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "targetIndexDynamicTemplates", "json", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationEnabled", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationDelay", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationInterval", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationStartDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationBlockDayRange", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationBlockSize", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationSyncFiles", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationUnzipSyncedFiles", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "restartReplicationWhereLeftOff", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "adjustUpperDateLimitInSeconds", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "sourceQueryTimeoutInSeconds", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "vamOrganizationId", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationShadowCopyEnabled", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationShadowCopyCronPattern", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationShadowCopyKeepCopiesCount", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncEnabled", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncCronPattern", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncBlockSize", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncRelativeStartDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncRelativeEndDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncBlockDayRange", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncRelativeDeleteOlderThanDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationConsistencyCheckFrequency", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "join", "json", replicationInstanceRequests);

                    // Runs once per job against the live target index, so its effect happens
                    // during migration and is not part of the returned requests.
                    addAdjustedLastUpdateTimestampToTargetIndex(replicationJob.get("targetIndex"), replicationJob.get("replicationId"), instanceId);
                }
            }
            return replicationInstanceRequests;
        } else {
            return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
        }
    }

    /**
     * Acts only when both target index and replication id are strings and the index exists. The
     * value under "last_update_timestamp:::" + replicationId, e.g. the key for replication id
     * "orders", is written again under "last_update_timestamp:::" + the new instance id; the old
     * key is left in place.
     */
    private void addAdjustedLastUpdateTimestampToTargetIndex(Object targetIndexObject, Object replicationIdObject, String instanceId) {
        if (targetIndexObject instanceof String && replicationIdObject instanceof String) {
            try {
                OpenSearchService oss = getOpenSearchService();
                String targetIndex = (String) targetIndexObject;
                if (oss.existsIndex(targetIndex)) {
                    Object lastUpdateTimestampObject = oss.getMetaDataValue(targetIndex, "last_update_timestamp:::" + replicationIdObject);
                    if (lastUpdateTimestampObject != null) {
                        oss.setMetaDataValue(targetIndex, "last_update_timestamp:::" + instanceId, lastUpdateTimestampObject);
                    }
                }
            } catch (Throwable ex) {
                LOGGER.error("Failed to adjust the 'last_update_timestamp:::' meta data value of the target index '" + targetIndexObject + "'.", ex);
            }
        }
    }

    /**
     * Nothing is added for a null job map, a null setting name or an absent key; a key present
     * with a null value still yields a setting whose value is null.
     */
    private void addReplicationSetting(IndexToMigrate newIndex, String instanceId, Map<String, Object> replicationJobMap, String settingName, String settingType, List<IndexRequest> replicationInstanceRequests) {
        if (replicationJobMap != null && settingName != null) {
            if (replicationJobMap.containsKey(settingName)) {
                // For instance id "123" and setting "sourceTable" the id becomes
                // "replication_123_sourceTable".
                String settingId = createSettingId("replication", instanceId, settingName);
                Object settingValue  = replicationJobMap.get(settingName);
                Map<String, Object> settingMap = createSettingMap(settingId, "replication", instanceId, "none", settingName, settingType, settingValue);
                replicationInstanceRequests.add(new IndexRequest(newIndex.getName()).id(settingId).source(settingMap, XContentType.JSON));
            }
        }
    }

    private String createSettingId(String moduleId, String instanceId, String settingName) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

    /**
     * Every caller in this class passes "none" as the instance type and the replication module;
     * the value is stored as it is.
     */
    private Map<String, Object> createSettingMap(String id, String moduleId, String instanceId, String instanceType, String settingName, String valueType, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("moduleId", moduleId);
        result.put("instanceId", instanceId);
        result.put("instanceType", instanceType);
        result.put("name", settingName);
        result.put("type", valueType);
        result.put("value", value);
        return result;
    }
}
