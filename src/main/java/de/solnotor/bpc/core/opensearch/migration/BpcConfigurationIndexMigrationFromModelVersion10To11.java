package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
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
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * <pre>
 * Migrate the data elements within the bpc configuration index:
 *  - Data Source Name --> instanceId of the data source (DS)
 *  - The details of a data source ("configuration" element) should no longer contain the
 *    original name of the datasource (Data Source Name)
 *  - Update the data source referenced by the "rdmsDataSourceName" setting of replication jobs
 *  - Update the data source referenced by the log service setting "rdms"
 *  - Update the data source referenced by the JAAS JDBC Identity Provider configurations
 * </pre>
 */
public class BpcConfigurationIndexMigrationFromModelVersion10To11 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger( BpcConfigurationIndexMigrationFromModelVersion10To11.class );
    private static final boolean testRun = false;

    // Store the data source names converted to valid BPC instance IDs in a map:
    //  key = old instanceId; value = new instanceId (valid BPC instanceId made from the old data source name)
    private final Map<String, String> convertedInstanceIDsCache = new HashMap<>();

    public BpcConfigurationIndexMigrationFromModelVersion10To11( OpenSearchService oss ) {
        super( oss, 11 );
    }

    @Override
    public List<IndexRequest> migrateSearchHit( RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit ) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // Documents whose stored "id" field differs from their index ID are dropped from the new
        // index, because returning null yields no index request.
        if ( !hit.getId().equals( sourceValues.get( "id" ) ) ) {
            LOGGER.warn( "Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get( "id" ) );
            return null;
        }

        // Each of the four rewrite branches returns its own request. A hit that matches a branch
        // but isn't rewritten, because the name is unchanged, unknown, or an exception was caught,
        // falls through and is copied unchanged at the end.
        if ( "replication".equals( sourceValues.get( "moduleId" ) )
            && "rdmsDataSourceName".equals( sourceValues.get( "name" ) ) ) {
            // Update the data source referenced by the replication job:
            try {
                String oldDataSourceNameOfReplicationJob = (String) sourceValues.get( "value" );
                if ( !StringUtil.isNullOrEmpty( oldDataSourceNameOfReplicationJob ) ) {
                    SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting( osClient, oldIndex, oldDataSourceNameOfReplicationJob );
                    if ( oldDataSourceNameSettingSearchHit != null ) {
                        // The old data source setting's source map is passed here so the new ID is
                        // keyed and cached under the data source's old instanceId. Every reference
                        // to the same data source then resolves to the same new ID.
                        String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName( osClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap() );
                        // Create an index request for this setting with the new instance id:
                        if ( !oldDataSourceNameOfReplicationJob.equals( newDataSourceInstanceId ) ) {
                            Map<String, Object> updatedSourceValues = new HashMap<>( sourceValues );
                            updatedSourceValues.put( "value", newDataSourceInstanceId );

                            IndexRequest request = new IndexRequest( newIndex.getName() )
                                .id( hit.getId() )
                                .source( updatedSourceValues, XContentType.JSON );
                            return Collections.singletonList( request );
                        }
                    }
                }
            }
            catch ( Exception ex ) {
                LOGGER.error( "Failed to update the replication job instance setting named 'rdmsDataSourceName'.", ex );
            }
        }

        if ( "logservice".equals( sourceValues.get( "moduleId" ) )
            && "rdms".equals( sourceValues.get( "name" ) ) ) {
            // Update the data source referenced by the log service setting "rdms":
            try {
                Object rdmsObject = sourceValues.get( "value" );
                // The raw Map pattern gives no type checks on the nested values, so the
                // rdmsDataSourceName value is checked with instanceof before use.
                if ( rdmsObject instanceof Map rdms
                    && rdms.containsKey( "rdmsDataSourceName" ) ) {
                    Object rdmsDataSourceNameObject = rdms.get( "rdmsDataSourceName" );
                    if ( rdmsDataSourceNameObject instanceof String oldDataSourceNameOfLogService
                        && !StringUtil.isNullOrEmpty( oldDataSourceNameOfLogService ) ) {
                        SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting( osClient, oldIndex, oldDataSourceNameOfLogService );
                        if ( oldDataSourceNameSettingSearchHit != null ) {
                            String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName( osClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap() );
                            // Create an index request for this setting with the new instance id:
                            if ( !oldDataSourceNameOfLogService.equals( newDataSourceInstanceId ) ) {
                                // The nested map is copied rather than changed in place, so the
                                // hit's own source map stays untouched for the fallback copy.
                                Map<String, Object> updatedRdms = new HashMap<>( rdms );
                                updatedRdms.put( "rdmsDataSourceName", newDataSourceInstanceId );
                                Map<String, Object> updatedSourceValues = new HashMap<>( sourceValues );
                                updatedSourceValues.put( "value", updatedRdms );

                                IndexRequest request = new IndexRequest( newIndex.getName() )
                                    .id( hit.getId() )
                                    .source( updatedSourceValues, XContentType.JSON );
                                return Collections.singletonList( request );
                            }
                        }
                    }
                }
            }
            catch ( Exception ex ) {
                LOGGER.error( "Failed to update the log service instance setting named 'rdms'.", ex );
            }
        }

        if ( "backendconnection".equals( sourceValues.get( "moduleId" ) )
            && "identity_provider".equals( sourceValues.get( "instanceType" ) )
            && "identityProvider_configuration".equals( sourceValues.get( "name" ) ) ) {
            // Update the JAAS JDBC Identity Provider configurations:
            try {
                Object idpConfigObject = sourceValues.get( "value" );
                if ( idpConfigObject instanceof Map idpConfig
                    && idpConfig.containsKey( "datasource" ) ) {
                    Object dataSourceNameObject = idpConfig.get( "datasource" );
                    if ( dataSourceNameObject instanceof String oldDataSourceName
                        && !StringUtil.isNullOrEmpty( oldDataSourceName ) ) {
                        SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting( osClient, oldIndex, oldDataSourceName );
                        if ( oldDataSourceNameSettingSearchHit != null ) {
                            String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName( osClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap() );
                            // Create an index request for this setting with the new instance id:
                            if ( !oldDataSourceName.equals( newDataSourceInstanceId ) ) {
                                Map<String, Object> updatedIdpConfig = new HashMap<>( idpConfig );
                                updatedIdpConfig.put( "datasource", newDataSourceInstanceId );
                                Map<String, Object> updatedSourceValues = new HashMap<>( sourceValues );
                                updatedSourceValues.put( "value", updatedIdpConfig );

                                IndexRequest request = new IndexRequest( newIndex.getName() )
                                    .id( hit.getId() )
                                    .source( updatedSourceValues, XContentType.JSON );
                                return Collections.singletonList( request );
                            }
                        }
                    }
                }
            }
            catch ( Exception ex ) {
                LOGGER.error( "Failed to update the JAAS JDBC identity provider setting named 'identityProvider_configuration'.", ex );
            }
        }

        // Every setting of a data_source instance is re-keyed under the new instanceId. This needs
        // the cache to give all settings of one old instance the same new ID.
        if ( "backendconnection".equals( sourceValues.get( "moduleId" ) )
            && "data_source".equals( sourceValues.get( "instanceType" ) ) ) {
            // Only process "backendconnection" settings with type "data_source":
            String settingName = (String) sourceValues.get( "name" );

            // The "dataSourceName" setting is dropped from the new index, because the name now
            // lives in the instanceId. It is still read from the old index to build the new IDs.
            if ( "dataSourceName".equals( settingName ) ) {
                // Skip data source setting entries that are named "dataSourceName":
                return null;
            }
            try {
                String newUniqueInstanceIdGeneratedFromDataSourceName = getNewUniqueInstanceIdGeneratedFromDataSourceName( osClient, oldIndex, sourceValues );
                // The new document ID is built as "backendconnection_<newInstanceId>_<name>". For
                // example, instance "mydb" with setting "configuration" gives
                // "backendconnection_mydb_configuration".
                String newId = createSettingId( "backendconnection", newUniqueInstanceIdGeneratedFromDataSourceName, settingName );

                Map<String, Object> updatedSourceValues = new HashMap<>( sourceValues );
                updatedSourceValues.put( "id", newId );
                updatedSourceValues.put( "instanceId", newUniqueInstanceIdGeneratedFromDataSourceName );

                if ( "configuration".equals( settingName ) ) {
                    // Remove the data source name from the data source configuration:
                    Object dataSourceConfigurationObject = updatedSourceValues.get( "value" );
                    if ( dataSourceConfigurationObject instanceof Map dataSourceConfiguration
                        && dataSourceConfiguration.containsKey( "dataSourceName" ) ) {
                        // This mutates the nested map shared with the hit's source map, because
                        // only the outer map was copied. That is harmless here, since this branch
                        // always returns its own request.
                        dataSourceConfiguration.remove( "dataSourceName" );
                        updatedSourceValues.put( "value", dataSourceConfiguration );
                    }
                }

                IndexRequest request = new IndexRequest( newIndex.getName() )
                    .id( newId )
                    .source( updatedSourceValues, XContentType.JSON );
                return Collections.singletonList( request );
            }
            catch ( Exception ex ) {
                LOGGER.error( "Failed to convert a data_source related backend connection setting.", ex );
            }
        }
        // Else return the original search hit as IndexRequest:
        return Collections.singletonList( new IndexRequest( newIndex.getName() )
            .id( hit.getId() )
            .source( sourceValues, XContentType.JSON ) );
    }

    /**
     * This scans every "dataSourceName" setting of the old index 10 hits at a time and returns the
     * first one whose value equals dataSourceName exactly. It returns null if none matches or the
     * name is empty. The scroll context is not cleared.
     */
    private SearchHit getOldDataSourceNameSetting( RestHighLevelClient osClient, IndexToMigrate oldIndex, String dataSourceName ) throws IOException {
        if ( !StringUtil.isNullOrEmpty( dataSourceName ) ) {
            SearchRequest request = new SearchRequest()
                .indices( oldIndex.getName() )
                .source( new SearchSourceBuilder()
                    .size( 10 )
                    .query( QueryBuilders.boolQuery()
                        .must( QueryBuilders.termQuery( "moduleId", "backendconnection" ) )
                        .must( QueryBuilders.termQuery( "instanceType", "data_source" ) )
                        .must( QueryBuilders.termQuery( "name", "dataSourceName" ) )
                    ) )
                .scroll( new TimeValue( 60000 ) );
            SearchResponse response = osClient.search( request, RequestOptions.DEFAULT );
            // The loop condition is checked only after a scroll, so the first page is always
            // processed. Scrolling stops when a page comes back empty.
            if ( response.getHits().getTotalHits().value > 0 ) {
                do {
                    SearchHit[] hits = response.getHits().getHits();
                    for ( SearchHit hit : hits ) {
                        Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                        String dataSourceNameFromHit = (String) sourceAsMap.get( "value" );
                        if ( dataSourceName.equals( dataSourceNameFromHit ) ) {
                            return hit;
                        }
                    }
                    // If not yet returned try next window (scroll):
                    response = osClient.scroll( new SearchScrollRequest( response.getScrollId() ).scroll( new TimeValue( 600000 ) ), RequestOptions.DEFAULT );
                }
                while ( response.getHits().getHits().length != 0 );
            }
        }
        return null;
    }

    private String getNewUniqueInstanceIdGeneratedFromDataSourceName( RestHighLevelClient osClient, IndexToMigrate oldIndex, Map<String, Object> sourceValues ) throws OpenSearchRelatedException {
        // The cache is keyed by the old instanceId, so each data source is converted and
        // deduplicated only once during this migration instance's lifetime.
        String instanceId = (String) sourceValues.get( "instanceId" ); // we need the oldInstanceId as key for .convertedInstanceIDsCache.. (otherwise we must call getUniqueModuleInstanceId() always..)
        if ( convertedInstanceIDsCache.containsKey( instanceId ) ) {
            // Return instance ID from cache:
            return convertedInstanceIDsCache.get( instanceId );
        }
        // Else query data source name of old index:
        String dataSourceName;
        // When the setting is the "dataSourceName" setting itself, its value is the name.
        // Otherwise the name is fetched from the old index by setting ID, and that lookup may
        // return null.
        if ( "dataSourceName".equals( sourceValues.get( "name" ) ) ) {
            // Take data source name directly from value if current setting is already the "dataSourceName" setting:
            dataSourceName = (String) sourceValues.get( "value" );
        }
        else {
            // Else query the data source name from DS:
            dataSourceName = queryDataSourceNameFromOldIndexForInstanceId( osClient, oldIndex, instanceId );
        }

        // Convert the old data source name to a valid BPC instance ID:
        String dataSourceNameConvertedToInstanceId = convertToValidModuleInstanceId( dataSourceName );
        // Create a unique instanceId for a new data source:
        String uniqueInstanceId = getUniqueModuleInstanceId( dataSourceNameConvertedToInstanceId, 0 );

        // If dataSourceName was null or empty, that null or empty value is cached and returned as
        // the new instanceId.
        convertedInstanceIDsCache.put( instanceId, uniqueInstanceId );
        return uniqueInstanceId;
    }

    private String queryDataSourceNameFromOldIndexForInstanceId( RestHighLevelClient osClient, IndexToMigrate oldIndex, String instanceId ) throws OpenSearchRelatedException {
        // The ID of the instance's "dataSourceName" setting,
        // "backendconnection_<instanceId>_dataSourceName", is looked up exactly. Only the first
        // hit is used.
        String oldDataSourceNameSettingId = createSettingId( "backendconnection", instanceId, "dataSourceName" );
        try {
            SearchRequest request = new SearchRequest()
                .indices( oldIndex.getName() )
                .source( new SearchSourceBuilder()
                    .query( QueryBuilders.termQuery( "id", oldDataSourceNameSettingId ) ) );
            SearchResponse response = osClient.search( request, RequestOptions.DEFAULT );
            SearchHit[] hits = response.getHits().getHits();
            if ( hits != null
                && hits.length != 0 ) {
                SearchHit hit = hits[0];
                Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                String dataSourceName = (String) sourceAsMap.get( "value" );
                return dataSourceName;
            }
        }
        catch ( IOException ex ) {
            throw new OpenSearchRelatedException( ex );
        }
        catch ( OpenSearchException ex ) {
            throw new OpenSearchRelatedException( ex );
        }
        return null;
    }

    /**
     * This appends "-1", "-2", and so on until the value is not among the cached new IDs. For
     * example, if "mydb" and "mydb-1" are taken, it returns "mydb-2". The recursion depth grows by
     * one per collision.
     */
    private String getUniqueModuleInstanceId( String dataSourceNameConvertedToInstanceId, int counter ) {
        String uniqueInstanceId;
        if ( counter == 0 ) {
            uniqueInstanceId = dataSourceNameConvertedToInstanceId;
        }
        else {
            uniqueInstanceId = dataSourceNameConvertedToInstanceId + "-" + counter;
        }
        // Checking containsValue is linear in the cache size on every attempt.
        if ( convertedInstanceIDsCache.containsValue( uniqueInstanceId ) ) {
            counter++;
            return getUniqueModuleInstanceId( dataSourceNameConvertedToInstanceId, counter );
        }
        else {
            return uniqueInstanceId;
        }
    }

    /**
     * Converts the given data source name to a valid BPC instance ID. Details:<br>
     * - a-z 0-9<br>
     * - Case doesn't matter<br>
     * - Minus "-"<br>
     * - Underscore "_"<br>
     * - No spaces<br>
     * - No trailing delimiters ("_" or "-")<br>
     *
     * @param dataSourceName The data source name to convert to a valid BPC instance ID or null.
     * @return The converted data source name in a valid BPC instance ID format or null, if the parameter dataSourceName was null.
     */
    public static String convertToValidModuleInstanceId( String dataSourceName ) {
        if ( StringUtil.isNullOrEmpty( dataSourceName ) ) {
            return dataSourceName;
        }
        // For example, " My DB (Prod) " becomes "my-db-_prod" and then "my-db_prod". The bracket
        // characters turn into "_", the trailing "_" is trimmed, and "-_" collapses to "_".
        String result = dataSourceName;
        result = result.trim().toLowerCase();
        result = result.replaceAll( "\\s+", "-" ); // replace whitespaces first by dash
        result = result.replaceAll( "[^a-z0-9_\\-]", "_" ); // allowed chars --> keep
        result = result.replaceAll( "(_)\\1+", "$1" ); // remove consecutive underscores
        result = result.replaceAll( "(-)\\1+", "$1" ); // remove consecutive dashes
        result = result.replaceAll( "[_\\-]+$", "" ); // remove trailing underscores or dashes
        // These pairs are collapsed only after trimming, so a result can still end in "_" if the
        // trimmed tail had been "-_" and a longer run such as "-_-" isn't fully collapsed.
        result = result.replaceAll( "-_", "_" ); // replace dash followed by underscore by underscore
        result = result.replaceAll( "_-", "_" ); // replace underscore followed by dash by underscore
        return result;
    }

    private String createSettingId( String moduleId, String instanceId, String settingName ) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

}
