package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion16To17 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion16To17( OpenSearchService oss ) {
        super( oss, 17 );
    }

    @Override
    public List<IndexRequest> migrateSearchHit( RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit ) {
        // Rename particular _core settings for es templates (from es to os):
        //  - esTemplates --> indexTemplates
        //  - esDynamicTemplates --> indexDynamicTemplates
        //  - esIndexCreationSettings --> indexCreationSettings
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // Only _core settings named in the map are renamed. The hit's source map is changed in
        // place and indexed under the new ID, so the old ID does not appear in the new index.
        if ( "_core".equals( sourceValues.get( "moduleId" ) ) ) {
            String oldSettingName = (String) sourceValues.get( "name" );
            Map<String, String> settingsToRename = Map.of(
                "esIndexCreationSettings", "indexCreationSettings",
                "esTemplates", "indexTemplates",
                "esDynamicTemplates", "indexDynamicTemplates"
            );
            if ( settingsToRename.containsKey( oldSettingName ) ) {
                String newSettingName = settingsToRename.get( oldSettingName );
                // With instanceId "noinstance", "esTemplates" becomes
                // "_core_noinstance_indexTemplates".
                String newId = createSettingId( (String) sourceValues.get( "moduleId" ), (String) sourceValues.get( "instanceId" ), newSettingName );
                sourceValues.put( "id", newId );
                sourceValues.put( "name", newSettingName );
                return Collections.singletonList( new IndexRequest( newIndex.getName() )
                    .id( newId )
                    .source( sourceValues, XContentType.JSON ) );
            }
        }
        // Return original search hit as IndexRequest:
        return Collections.singletonList( new IndexRequest( newIndex.getName() )
            .id( hit.getId() )
            .source( sourceValues, XContentType.JSON ) );
    }

    /**
     * Concatenates the given strings by an underscore.
     *
     * @param moduleId The module ID of the BPC module.
     * @param instanceId The instance ID of the BPC module instance or "noinstance" if
     *      the BPC module has no instance.
     * @param settingName The unique name of the BPC module (instance) setting.
     * @return {@code moduleId + "_" + instanceId + "_" + settingName}
     */
    private String createSettingId( String moduleId, String instanceId, String settingName ) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

}
