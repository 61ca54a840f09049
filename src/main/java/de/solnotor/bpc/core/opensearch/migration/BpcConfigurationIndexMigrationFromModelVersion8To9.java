/*
 * Migrates configuration documents to model version 9 by moving the per-view styles of the monitor
 * module's function_gridMultipleViewsConfig setting into its row_style list. Each style map gets a
 * views entry naming its view, and the views lose their styles key. Both kinds of hit look up
 * their counterpart in the old index by instanceId, so the same combined list is built whichever
 * hit is migrated. A views-config hit yields two requests: the stripped views config and the
 * rebuilt row_style document. All other hits are copied unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

class BpcConfigurationIndexMigrationFromModelVersion8To9 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion8To9.class);

    public BpcConfigurationIndexMigrationFromModelVersion8To9(OpenSearchService oss) {
        super(oss, 9);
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
                ArrayList<HashMap> newRowStyleSetting = getNewRowStyleSettingFromRowStyle(sourceValues.get("value"));
                // Without an instanceId there is no views config to look up, so the row style
                // stays unmerged.
                if (sourceValues.get("instanceId") != null) {
                    try {
                        // Merge the view styles of this instance's views config, so this write and the
                        // one for the views config hit store the same list.
                        SearchRequest request = new SearchRequest().indices(oldIndex.getName()).source(new SearchSourceBuilder().query(QueryBuilders.boolQuery()
                                .must(QueryBuilders.matchQuery("instanceId", sourceValues.get("instanceId")))
                                .must(QueryBuilders.matchQuery("name", "function_gridMultipleViewsConfig"))));
                        SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
                        for (SearchHit viewsHit : response.getHits().getHits()) {
                            Map<String, Object> viewsValues = viewsHit.getSourceAsMap();
                            // The match queries are full-text matches and may return loosely
                            // matching documents, so the module, name and exact instanceId are
                            // checked again here. The views value must also be a HashMap before it
                            // is cast.
                            if ("monitor".equals(viewsValues.get("moduleId")) && "function_gridMultipleViewsConfig".equals(viewsValues.get("name"))
                                    && sourceValues.get("instanceId").equals(viewsValues.get("instanceId")) && viewsValues.get("value") instanceof HashMap) {
                                // The merge starts again from the raw row_style value, so the
                                // unmerged list from above is only kept when the views config has
                                // no views key and the merge returns null.
                                Map<String, Object> merged = getNewRowStyleAndMultipleViewSetting(sourceValues.get("value"), (HashMap) viewsValues.get("value"));
                                if (merged != null) {
                                    newRowStyleSetting = (ArrayList) merged.get("newRowStyleSetting");
                                }
                                // Only the first matching views config is merged.
                                break;
                            }
                        }
                    } catch (IOException | OpenSearchException e) {
                        // A failed search is logged, and the unmerged row style list is written
                        // instead.
                        LOGGER.warn("Error while merging row_style with gridMultipleViewsConfig", e);
                    }
                }
                // moduleId is set to monitor and instanceType to none whatever the source held.
                // The hit's own id is kept.
                Map<String, Object> newRowStyleConfig = createSettingMap((String) sourceValues.get("id"), "monitor", (String) sourceValues.get("instanceId"), "none", "row_style", "json", newRowStyleSetting);
                return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(newRowStyleConfig, XContentType.JSON));
            } else if ("function_gridMultipleViewsConfig".equals(sourceValues.get("name"))) {
                // For example, instanceId i1 gives the id monitor_i1_row_style. The row_style
                // document for the same instance is looked up under this id.
                String rowStyleConfigId = "monitor_" + sourceValues.get("instanceId") + "_row_style";
                try {
                    SearchRequest request = new SearchRequest().indices(oldIndex.getName()).source(new SearchSourceBuilder().query(QueryBuilders.matchQuery("id", rowStyleConfigId)));
                    SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
                    // No row style setting stored for this instance yet
                    SearchHit[] rowStyleHits = response.getHits().getHits();
                    // If there is no hit, the old row style is null, and the new list holds only
                    // the styles taken from the views.
                    Object oldRowStyleSetting = rowStyleHits.length > 0 ? rowStyleHits[0].getSourceAsMap().get("value") : null;
                    // The views config value is cast to HashMap. Only IOException and
                    // OpenSearchException are caught below.
                    Map<String, Object> newRowStyleAndMultipleViewSetting = getNewRowStyleAndMultipleViewSetting(oldRowStyleSetting, (HashMap) sourceValues.get("value"));
                    // A null result means the views config had no views key. The hit then falls
                    // through and is copied unchanged.
                    if (newRowStyleAndMultipleViewSetting != null) {
                        ArrayList<HashMap> newRowStyleSetting = (ArrayList) newRowStyleAndMultipleViewSetting.get("newRowStyleSetting");
                        HashMap<String, Object> newMultipleViewSetting = (HashMap) newRowStyleAndMultipleViewSetting.get("newMultipleViewSetting");
                        Map<String, Object> newMultipleViewConfig = createSettingMap((String) sourceValues.get("id"), "monitor", (String) sourceValues.get("instanceId"), "none", (String) sourceValues.get("name"), "json", newMultipleViewSetting);
                        Map<String, Object> newRowStyleConfig = createSettingMap(rowStyleConfigId, "monitor", (String) sourceValues.get("instanceId"), "none", "row_style", "json", newRowStyleSetting);
                        List<IndexRequest> indexRequests = new ArrayList<>();
                        indexRequests.add(new IndexRequest(newIndex.getName()).id((String) sourceValues.get("id")).source(newMultipleViewConfig, XContentType.JSON));
                        // This request and the one for the row_style hit both write the same merged
                        // list, so the order in which they are applied does not matter.
                        indexRequests.add(new IndexRequest(newIndex.getName()).id(rowStyleConfigId).source(newRowStyleConfig, XContentType.JSON));
                        return indexRequests;
                    }
                } catch (IOException | OpenSearchException e) {
                    // After a logged failure the views config is written unchanged by the fallback
                    // below, and no row_style request is added.
                    LOGGER.warn("Error while converting gridMultipleViewsConfig", e);
                }
            }
        }
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    /**
     * A non-null map returns a new list; an ArrayList returns the same list object. The null check
     * inside the first branch cannot fail, because instanceof is already false for null.
     */
    private ArrayList<HashMap> getNewRowStyleSettingFromRowStyle(Object oldRowStyleSetting) {
        if (oldRowStyleSetting instanceof HashMap) {
            ArrayList<HashMap> newValue = new ArrayList<>();
            if (oldRowStyleSetting != null && !((HashMap) oldRowStyleSetting).isEmpty()) {
                newValue.add((HashMap) oldRowStyleSetting);
            }
            return newValue;
        }
        if (oldRowStyleSetting instanceof ArrayList) {
            return (ArrayList<HashMap>) oldRowStyleSetting;
        }
        return null;
    }

    /**
     * Returns a map with keys newRowStyleSetting and newMultipleViewSetting, or null when the
     * views config has no views list. The given views config and its style maps are changed in
     * place. For example, old style {color: blue} and views [{id: v1, styles: {color: red}}] give
     * [{color: blue}, {color: red, views: [v1]}] and views [{id: v1}].
     */
    private Map<String, Object> getNewRowStyleAndMultipleViewSetting(Object oldRowStyleSetting, HashMap<String, Object> multipleViewSetting) {
        ArrayList<HashMap> newRowStyleConfig = new ArrayList<>();
        if (oldRowStyleSetting instanceof HashMap) {
            if (oldRowStyleSetting != null && !((HashMap) oldRowStyleSetting).isEmpty()) {
                newRowStyleConfig.add((HashMap) oldRowStyleSetting);
            }
        } else if (oldRowStyleSetting instanceof ArrayList) {
            // clone is shallow, so the list is new but its style maps are the ones in the source
            // value.
            newRowStyleConfig = (ArrayList<HashMap>) ((ArrayList) oldRowStyleSetting).clone();
        }
        // The views entry must be an ArrayList of maps, or the cast fails.
        ArrayList<HashMap> viewsConfig = (ArrayList<HashMap>) multipleViewSetting.get("views");
        if (viewsConfig == null) {
            return null;
        }

        for (HashMap<String, Object> viewConfig : viewsConfig) {
            HashMap<String, Object> styleConfig = (HashMap<String, Object>) viewConfig.get("styles");
            if (styleConfig != null) {
                ArrayList<String> views = new ArrayList<>();
                views.add((String) viewConfig.get("id"));
                styleConfig.put("views", views);
                newRowStyleConfig.add(styleConfig);
                // Removing styles leaves the view entry without its style, since the style now
                // lives in the row style list.
                viewConfig.remove("styles");
            }
        }

        Map<String, Object> returnValue = new HashMap<>();
        returnValue.put("newRowStyleSetting", newRowStyleConfig);
        returnValue.put("newMultipleViewSetting", multipleViewSetting);
        return returnValue;
    }

    /**
     * Builds the seven-field setting document shared by both rewritten settings.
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
