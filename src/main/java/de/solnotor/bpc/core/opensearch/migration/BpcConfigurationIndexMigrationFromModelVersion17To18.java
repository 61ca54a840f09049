package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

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

public class BpcConfigurationIndexMigrationFromModelVersion17To18 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger( BpcConfigurationIndexMigrationFromModelVersion17To18.class );

    public BpcConfigurationIndexMigrationFromModelVersion17To18( OpenSearchService oss ) {
        super( oss, 18 );
    }

    @Override
    public List<IndexRequest> migrateSearchHit( RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit ) {
        // Rename particular logservice instance settings:
        //   - esLoggingEnabled --> openSearchLoggingEnabled
        //   - es --> openSearch
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // The steps are tried in order and the first match wins. A logservice instance setting
        // named "es" or "esLoggingEnabled" is renamed and gets no further processing.
        RenamedSetting renamedSetting = renameLogServiceInstanceSetting( sourceValues );
        if ( renamedSetting != null ) {
            return Collections.singletonList( new IndexRequest( newIndex.getName() )
                .id( renamedSetting.getNewId() )
                .source( renamedSetting.getUpdatedSourceValues(), XContentType.JSON ) );
        }

        // Rename particular fields in the value of the `fields` setting of the log service;
        // renames "skipES" to "skipOS":
        Map<String, Object> migratedSourceValues = migrateLogServiceInstanceFieldsConfig( sourceValues );
        if ( migratedSourceValues != null ) {
            return Collections.singletonList( new IndexRequest( newIndex.getName() )
                .id( hit.getId() ) // note that the id must stay the same because of the setting name!
                .source( migratedSourceValues, XContentType.JSON ) );
        }

        // Fix values of dataSets_configs setting ( sourceType="Elasticsearch" should be sourceType="OpenSearch")
        String settingName = (String) sourceValues.get( "name" );
        String moduleId = (String) sourceValues.get( "moduleId" );
        // "dataSets_configs" entries are changed in place in the hit's source map. A null value or
        // a non-list value throws here instead of being copied.
        if ( "analysis".equals( moduleId ) && "dataSets_configs".equals( settingName ) ) {
            @SuppressWarnings ("unchecked")
            ArrayList<HashMap> datasetConfigs = (ArrayList<HashMap>) sourceValues.get( "value" );
            for ( HashMap datasetConfig : datasetConfigs ) {
                String sourceType = (String) datasetConfig.get( "sourceType" );
                if ( "Elasticsearch".equals( sourceType ) ) {
                    datasetConfig.put( "sourceType", "OpenSearch" );
                }
            }
            LOGGER.info( "Migrate setting dataSets_configs done" );
            return Collections.singletonList( new IndexRequest( newIndex.getName() )
                .id( hit.getId() )
                .source( sourceValues, XContentType.JSON ) );
        }

        // Return original search hit as IndexRequest:
        return Collections.singletonList( new IndexRequest( newIndex.getName() )
            .id( hit.getId() )
            .source( sourceValues, XContentType.JSON ) );
    }

    /**
     * @param sourceValues The source values of the setting.
     * @return Not {@code null}, if a particular log service instance setting has been renamed.
     */
    RenamedSetting renameLogServiceInstanceSetting( Map<String, Object> sourceValues ) {
        if ( sourceValues == null ) {
            return null;
        }
        if ( !"logservice".equals( sourceValues.get( "moduleId" ) ) ) {
            return null;
        }
        // Module-level logservice settings, with instanceId "noinstance", are not renamed. Only
        // per-instance settings are.
        if ( "noinstance".equals( sourceValues.get( "instanceId" ) ) ) {
            return null;
        }
        Map<String, String> settingsToRename = Map.of(
            "esLoggingEnabled", "openSearchLoggingEnabled",
            "es", "openSearch"
        );
        String oldSettingName = (String) sourceValues.get( "name" );
        if ( !settingsToRename.containsKey( oldSettingName ) ) {
            return null;
        }
        String newSettingName = settingsToRename.get( oldSettingName );
        return new RenamedSetting( newSettingName, sourceValues );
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
    String createSettingId( String moduleId, String instanceId, String settingName ) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

    /**
     * The inner class calls the enclosing instance's createSettingId, so it can only be built from
     * a migration object.
     */
    class RenamedSetting {

        private final Map<String, Object> updatedSourceValues;

        public RenamedSetting( String newSettingName, Map<String, Object> sourceValues ) {
            // The source map is copied, so the caller's map keeps the old "id" and "name".
            this.updatedSourceValues = new HashMap<>( sourceValues );
            this.updatedSourceValues.put( "id", createSettingId( (String) sourceValues.get( "moduleId" ), (String) sourceValues.get( "instanceId" ), newSettingName ) );
            this.updatedSourceValues.put( "name", newSettingName );
        }

        public String getNewId() {
            return (String) updatedSourceValues.get( "id" );
        }

        public Map<String, Object> getUpdatedSourceValues() {
            return updatedSourceValues;
        }

    }

    Map<String, Object> migrateLogServiceInstanceFieldsConfig( Map<String, Object> sourceValues ) {
        if ( sourceValues == null ) {
            return null;
        }
        if ( !"logservice".equals( sourceValues.get( "moduleId" ) ) ) {
            return null;
        }
        if ( "noinstance".equals( sourceValues.get( "instanceId" ) ) ) {
            return null;
        }
        if ( !"fields".equals( sourceValues.get( "name" ) ) ) {
            return null;
        }

        Object fieldsConfig = sourceValues.get( "value" );
        if ( fieldsConfig instanceof Map ) {
            Map<String, Object> updatedSourceValues = new HashMap<>( sourceValues );
            updatedSourceValues.put( "value", renameKey( (Map) fieldsConfig, "skipES", "skipOS" ) );
            return updatedSourceValues;
        }
        return null;
    }

    /**
     * This renames the key at any depth, because the replacement runs on the whole JSON text. It
     * also matches the literal text "skipES": inside string values. On any failure the map is
     * returned unchanged.
     */
    private Map renameKey( Map map, String oldKeyName, String newKeyName ) {
        try {
            // Rename the key by simple string replacement on the JSON representation of the map:
            String jsonKeyOld = "\"" + oldKeyName + "\":";
            String jsonKeyNew = "\"" + newKeyName + "\":";

            String mapAsJsonString = JsonUtil.getInstance().convertPojoToJsonString( map );
            // Plain replaceAll is safe here because the key names contain no regex metacharacters.
            // Other key names would need quoting first.
            String updatedMapAsJsonString = mapAsJsonString.replaceAll( jsonKeyOld, jsonKeyNew );
            return JsonUtil.getInstance().jsonStringAsMap( updatedMapAsJsonString );
        }
        catch ( Exception e ) {
            return map;
        }
    }

}
