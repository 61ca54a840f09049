/*
 * Migrates configuration documents to model version 10. Hits whose stored id differs from the id
 * field are skipped. httpproxy settings are renamed to the backendconnection module with a new id.
 * The monitor module's function_changeStateConfig value changes from a map keyed by data index
 * name into a list of entries. Every other hit is copied unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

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

public class BpcConfigurationIndexMigrationFromModelVersion9To10 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion9To10.class);

    public BpcConfigurationIndexMigrationFromModelVersion9To10(OpenSearchService oss) {
        super(oss, 10);
    }

    /**
     * Return the new document in a list, because in some cases we have to return more than one document.
     */
    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // Skip document if document id is different to the id inside of the document.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            // The method returns null instead of a list for these hits.
            return null;
        }
        // Rename module id for modul "httpproxy".
        if ("httpproxy".equals(sourceValues.get("moduleId"))) {
            // Create a new document id.
            String newId = createSettingId("backendconnection", (String) sourceValues.get("instanceId"), (String) sourceValues.get("name"));
            // Copy all values from old document to new document and overwrite "id" and "moduleId".
            Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
            updatedSourceValues.put("id", newId);
            updatedSourceValues.put("moduleId", "backendconnection");
            return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newId).source(updatedSourceValues, XContentType.JSON));
        }
        // Convert the "function_changeStateConfig" setting for the monitor instance.
        if ("monitor".equals(sourceValues.get("moduleId")) && "function_changeStateConfig".equals(sourceValues.get("name"))) {
            Object currentValue = sourceValues.get("value");
            if (currentValue instanceof Map) {
                try {
                    // The copy gets the converted value while all other fields stay as they are.
                    Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                    updatedSourceValues.put("value", convertChangeStateConfig((Map<String, Object>) currentValue));
                    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
                } catch (Exception ex) {
                    LOGGER.warn("Failed to convert the monitor instance setting 'function_changeStateConfig': " + currentValue, ex);
                }
            }
        }
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    private String createSettingId(String moduleId, String instanceId, String settingName) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

    /**
     * For example, {idx1: {a: 1}} becomes [{a: 1, dataIndex: idx1}]. A null or empty map gives an
     * empty list. The list order follows the key iteration order of the given map.
     */
    List<Map<String, Object>> convertChangeStateConfig(Map oldChangeStateConfig) {
        List<Map<String, Object>> result = new ArrayList<>();

        if (oldChangeStateConfig != null && !oldChangeStateConfig.isEmpty()) {
            for (Object dataIndexNameObject : oldChangeStateConfig.keySet()) {
                String dataIndexName = (String) dataIndexNameObject;
                Map<String, Object> oldConfig = (Map<String, Object>) oldChangeStateConfig.get(dataIndexName);
                // Add new value "dataIndex" and copy all other values.
                Map<String, Object> newConfig = new HashMap<>(oldConfig);
                newConfig.put("dataIndex", dataIndexName);
                result.add(newConfig);
            }
        }

        return result;
    }
}
