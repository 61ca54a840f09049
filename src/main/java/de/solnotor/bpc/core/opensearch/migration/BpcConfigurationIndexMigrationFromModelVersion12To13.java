/*
 * Migrates configuration documents to model version 13 by turning each search hit into an index
 * request for the new index. Settings of module "backendconnection" with instance type
 * "deployment_target" get instance type "deployment_system", and those of instance "dt_local" move
 * to instance "ds_local" with a rebuilt id. A hit whose document id differs from its stored "id"
 * field yields null instead of a request. Any other hit is copied unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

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

public class BpcConfigurationIndexMigrationFromModelVersion12To13 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger( BpcConfigurationIndexMigrationFromModelVersion12To13.class );
    private static final boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion12To13( OpenSearchService oss ) {
        super( oss, 13 );
    }

    @Override
    public List<IndexRequest> migrateSearchHit( RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit ) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        if ( !hit.getId().equals( sourceValues.get( "id" ) ) ) {
            LOGGER.warn( "Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get( "id" ) );
            return null;
        }

        if ( "backendconnection".equals( sourceValues.get( "moduleId" ) )
            && "deployment_target".equals( sourceValues.get( "instanceType" ) ) ) {
            // Change setting instanceType for "backendconnection" settings of type "deployment_target" --> now "deployment_system":
            String newId = hit.getId();
            // The copy is edited while the original map is still read below, so the "dt_local"
            // check and the id rebuild see the old values.
            Map<String, Object> updatedSourceValues = new HashMap<>( sourceValues );
            updatedSourceValues.put( "instanceType", "deployment_system" );

            if ( "dt_local".equals( sourceValues.get( "instanceId" ) ) ) {
                // Change instance id of local deployment target from "dt_local" to "ds_local"
                newId = createSettingId( (String) sourceValues.get( "moduleId" ), "ds_local", (String) sourceValues.get( "name" ) );
                // The stored "id" field and the document id are set to the same new value, so a
                // later pass of the id check above does not skip the moved setting.
                updatedSourceValues.put( "id", newId );
                updatedSourceValues.put( "instanceId", "ds_local" );
            }

            // Other deployment targets keep their old id, because their id does not contain the
            // instance type.
            IndexRequest request = new IndexRequest( newIndex.getName() )
                .id( newId )
                .source( updatedSourceValues, XContentType.JSON );
            return Collections.singletonList( request );
        }

        // Else return the original search hit as IndexRequest:
        return Collections.singletonList( new IndexRequest( newIndex.getName() )
            .id( hit.getId() )
            .source( sourceValues, XContentType.JSON ) );
    }

    /**
     * For example "backendconnection", "ds_local" and "host" give
     * "backendconnection_ds_local_host".
     */
    private String createSettingId( String moduleId, String instanceId, String settingName ) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

}
