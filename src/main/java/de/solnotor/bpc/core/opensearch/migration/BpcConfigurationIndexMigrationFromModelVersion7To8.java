/*
 * Migrates configuration documents to model version 8 by turning each search hit into index
 * requests for the new index. The monitor module's row_style setting changes from a single map to
 * a list holding that map. Every other hit is reindexed unchanged under its own id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

class BpcConfigurationIndexMigrationFromModelVersion7To8 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion7To8(OpenSearchService oss) {
        super(oss, 8);
    }

    /**
     * Return the new document in a list, because in some cases we have to return more than one document.
     */
    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        if ("monitor".equals(sourceValues.get("moduleId"))) {
            if ("row_style".equals(sourceValues.get("name"))) {
                // Old value is a single object, new value is a list
                Object oldValueObject = sourceValues.get("value");
                if (oldValueObject instanceof HashMap) {
                    HashMap oldValue = (HashMap) oldValueObject;
                    ArrayList<HashMap> newValue = new ArrayList<>();
                    // An empty map becomes an empty list rather than a list with one empty map, so
                    // {color: red} becomes [{color: red}] and {} becomes [].
                    if (!oldValue.isEmpty()) {
                        newValue.add(oldValue);
                    }
                    // The rebuilt document keeps id, moduleId, instanceId and instanceType from
                    // the source and sets type to json. Any other source fields are dropped.
                    Map<String, Object> newSetting = new HashMap<>();
                    newSetting.put("id", sourceValues.get("id"));
                    newSetting.put("moduleId", sourceValues.get("moduleId"));
                    newSetting.put("instanceId", sourceValues.get("instanceId"));
                    newSetting.put("instanceType", sourceValues.get("instanceType"));
                    newSetting.put("name", "row_style");
                    newSetting.put("type", "json");
                    newSetting.put("value", newValue);
                    // The document id is the source's id field, while the fallback below uses the
                    // hit id.
                    return Collections.singletonList(new IndexRequest(newIndex.getName()).id((String) sourceValues.get("id")).source(newSetting, XContentType.JSON));
                }
            }
        }
        // Reached for hits from other modules, for other settings, and for row_style values that
        // are not a HashMap, such as a value already stored as a list.
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
