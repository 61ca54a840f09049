/*
 * Carries configuration documents into model version 25, copying each hit unchanged unless it
 * belongs to an identity-provider instance of the backendconnection module. For such an instance,
 * the single identityProvider_configuration map is split into one document per setting, chosen by
 * the provider type read from that instance's separate identityProvider document in the old index.
 * The identityProvider.url document yields no request, because the Inubit and OIDC paths read its
 * value from the old index themselves. Every new setting document gets the id
 * backendconnection_<instanceId>_<settingName> and the same seven fields from createIdpSettingMap.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class BpcConfigurationIndexMigrationFromModelVersion24To25 extends AllSearchHitsMigration {
    private final static Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion24To25.class);

    private final static boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion24To25(OpenSearchService oss) {
        super(oss, 25);
    }

    /**
     * Maps one hit of the old index to the index requests for the new index, or null, as for an id
     * mismatch or an unrecognised provider type.
     */
    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // The document's own id field must equal the hit id; otherwise no request is produced and
        // a warning is logged.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }
        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");
        String instanceId = (String) sourceValues.get("instanceId");
        String instanceType = (String) sourceValues.get("instanceType");
        // Only identity-provider instances of backendconnection are split; documents of any other
        // module or instance type reach the plain copy at the end.
        if ("backendconnection".equals(moduleId) && "identity_provider".equals(instanceType)) {
            if ("identityProvider_configuration".equals(settingName)) {
                Object idpConfigObject = sourceValues.get("value");
                // A value that is not a Map falls through to the plain copy, so a malformed
                // configuration is kept as it is.
                if (idpConfigObject instanceof Map idpConfig) {
                    // The provider type is not in this hit; it is looked up in the old index, and
                    // a failed query throws IllegalStateException rather than returning null.
                    String idp = queryBackendConnectionSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, "identityProvider");
                    if (idp != null) {
                        // Matching is case-insensitive, so "JDBC" and "Keycloak" both match; any
                        // other type yields null and no document for this configuration.
                        List<IndexRequest> indexRequests = switch (idp.toLowerCase()) {
                            // The returned requests replace the configuration document; the
                            // original hit itself is not copied in these three branches.
                            case "jdbc" -> createIndexRequestsForJDBC(newIndex.getName(), instanceId, idpConfig);
                            case "inubit" -> createIndexRequestsForInubit(osClient, oldIndex.getName(), newIndex.getName(), instanceId);
                            case "oidc", "keycloak" -> createIndexRequestsForOIDC(osClient, oldIndex.getName(), newIndex.getName(), instanceId, idpConfig);
                            default -> null;
                        };
                        return indexRequests;
                    } else {
                        LOGGER.warn("No identity provider found for instanceId {}. Skipping migration.", instanceId);
                        // Without a provider type the configuration cannot be split, so the
                        // original document is copied unchanged under its own id.
                        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
                    }
                }
            } else if ("identityProvider.url".equals(settingName)) {
                // No request is made for the URL document whatever the provider type.
                return null;   // was already consumed in 'createIndexRequestsForOIDC' or 'createIndexRequestsForInubit' and thus it is no longer needed
            }
        }

        // default - simply take over instance
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    /**
     * Produces a single text setting from the datasource key, passing "" as the fallback when the
     * key is absent.
     */
    private List<IndexRequest> createIndexRequestsForJDBC(String indexName, String instanceId, Map idpConfig) {
        List<IndexRequest> indexRequests = new ArrayList<>();
        // For instanceId "abc" the document id becomes
        // "backendconnection_abc_identityProvider_jdbc_dataSource".
        Map<String, Object> settingValues = createIdpSettingMap(instanceId, "identityProvider_jdbc_dataSource", "text", MapUtil.getValueAsString(idpConfig, "datasource", ""));
        indexRequests.add(new IndexRequest(indexName).id((String) settingValues.get("id")).source(settingValues, XContentType.JSON));
        return indexRequests;
    }

    /**
     * The URL comes from the separate identityProvider.url document in the old index. If it is
     * missing, the new setting stores a null value; a failed query throws.
     */
    private List<IndexRequest> createIndexRequestsForInubit(RestHighLevelClient osClient, String oldIndexName, String newIndexName, String instanceId) {
        List<IndexRequest> indexRequests = new ArrayList<>();
        String oldIdentityProviderUrlValue = queryBackendConnectionSettingValueFromIndex(osClient, oldIndexName, instanceId, "identityProvider.url");
        Map<String, Object> settingValues = createIdpSettingMap(instanceId,"identityProvider_inubit_url", "text", oldIdentityProviderUrlValue);
        indexRequests.add(new IndexRequest(newIndexName).id((String) settingValues.get("id")).source(settingValues, XContentType.JSON));
        return indexRequests;
    }

    /**
     * Builds nine settings in a fixed order: six strings copied from the configuration map and
     * three URI lists typed "json".
     */
    private List<IndexRequest> createIndexRequestsForOIDC(RestHighLevelClient osClient, String oldIndexName, String newIndexName, String instanceId, Map idpConfig) {
        List<Map<String, Object>> settingsMaps = new ArrayList<>();

        // One creator holds the client, old index name, instance id and configuration, so each
        // setting call passes only its own name, type and key.
        SettingMapCreator settingMapCreator = new SettingMapCreator(osClient, oldIndexName, instanceId, idpConfig);
        // Absent keys become "" rather than null; the client secret alone is typed "password".
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_clientId", "text", "client_id"));
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_clientSecret", "password", "client_secret"));
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_scope", "text", "scope"));
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_claimNameRoles", "text", "claim_name_roles"));
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_claimNameOrganisations", "text", "claim_name_organisations"));
        settingsMaps.add(settingMapCreator.forSimpleOneToOneStringTakeover("identityProvider_oidc_claimNameRights", "text", "claim_name_rights"));
        // Only this setting can fall back to the old index: an empty discovery list is filled from
        // the identityProvider.url document.
        settingsMaps.add(settingMapCreator.forMetadataDiscoveryUri("identityProvider_oidc_metadataDiscoveryUri", "json"));
        settingsMaps.add(settingMapCreator.forPostAuthenticationRedirectUri("identityProvider_oidc_postAuthenticationRedirectUri", "json"));
        settingsMaps.add(settingMapCreator.forPostLogoutRedirectUri("identityProvider_oidc_postLogoutRedirectUri", "json"));

        List<IndexRequest> indexRequests = new ArrayList<>();
        // Each map's id field doubles as the document id, so the nine settings never overwrite one
        // another within one instance.
        settingsMaps.forEach(settingsMap -> indexRequests.add(new IndexRequest(newIndexName).id((String) settingsMap.get("id")).source(settingsMap, XContentType.JSON)));

        return indexRequests;
    }

    /**
     * Builds the setting maps for one OIDC instance, reading from the old configuration map and,
     * for the discovery URI, from the old index.
     */
    private static class SettingMapCreator {
        private final RestHighLevelClient osClient;
        private final String oldIndexName;
        private final String instanceId;
        private final Map idpConfig;

        SettingMapCreator(RestHighLevelClient osClient, String oldIndexName, String instanceId, Map idpConfig) {
            this.osClient = osClient;
            this.oldIndexName = oldIndexName;
            this.instanceId = instanceId;
            this.idpConfig = idpConfig;
        }

        Map<String, Object> forSimpleOneToOneStringTakeover(String settingName, String settingType, String idpConfigKey) {
            return createIdpSettingMap(instanceId, settingName, settingType, MapUtil.getValueAsString(idpConfig, idpConfigKey, ""));
        }

        /**
         * Takes the metadata_discovery_uri list when it is a List; a non-list value is logged and
         * ignored. If the result is still empty, the identityProvider.url value U becomes the
         * single entry {pattern: ".*", uri: U}; if that URL is null or empty too, the stored value
         * is an empty list.
         */
        Map<String, Object> forMetadataDiscoveryUri(String settingName, String settingType) {
            List<Map<String, Object>> metadataDiscoveryUriList = new ArrayList<>();
            if (idpConfig.containsKey("metadata_discovery_uri")) {
                Object metadataDiscoveryUriObject = idpConfig.get("metadata_discovery_uri");
                if (metadataDiscoveryUriObject instanceof List) {
                    // List elements are copied as they are; their shape is not checked.
                    metadataDiscoveryUriList.addAll((List) metadataDiscoveryUriObject);
                } else {
                    LOGGER.warn("Old metadata_discovery_uri '{}' is not a list. This means it is misconfigured and gets ignored.", metadataDiscoveryUriObject);
                }
            }
            if (metadataDiscoveryUriList.isEmpty()) {
                String oldIdentityProviderUrlValue = queryBackendConnectionSettingValueFromIndex(osClient, oldIndexName, instanceId, "identityProvider.url");
                if (!StringUtil.isNullOrEmpty(oldIdentityProviderUrlValue)) {
                    metadataDiscoveryUriList.add(MapUtil.mapOf("pattern", ".*", "uri", oldIdentityProviderUrlValue));
                }
            }
            return createIdpSettingMap(instanceId, settingName, settingType, metadataDiscoveryUriList);
        }

        /**
         * Accepts a list, copied as is, or a single string S, wrapped as [{pattern: ".*", uri:
         * S}]. Any other value is logged and dropped, and there is no fallback query, so an absent
         * key stores an empty list.
         */
        Map<String, Object> forPostAuthenticationRedirectUri(String settingName, String settingType) {
            List<Map<String, Object>> postAuthenticationRedirectUriList = new ArrayList<>();
            if (idpConfig.containsKey("post_authentication_redirect_uri")) {
                Object postAuthenticationRedirectUriObject = idpConfig.get("post_authentication_redirect_uri");
                if (postAuthenticationRedirectUriObject instanceof List) {
                    postAuthenticationRedirectUriList.addAll((List) postAuthenticationRedirectUriObject);
                } else if (postAuthenticationRedirectUriObject instanceof String) {
                    postAuthenticationRedirectUriList.add(MapUtil.mapOf("pattern", ".*", "uri", postAuthenticationRedirectUriObject));
                } else {
                    LOGGER.warn("Old post_authentication_redirect_uri '{}' is not a list nor string. This means it is misconfigured and gets ignored.", postAuthenticationRedirectUriObject);
                }
            }
            return createIdpSettingMap(instanceId, settingName, settingType, postAuthenticationRedirectUriList);
        }

        /**
         * Same list-or-string handling as the post-authentication URI, also without a fallback
         * query.
         */
        Map<String, Object> forPostLogoutRedirectUri(String settingName, String settingType) {
            List<Map<String, Object>> postLogoutRedirectUriList = new ArrayList<>();
            if (idpConfig.containsKey("post_logout_redirect_uri")) {
                Object postLogoutRedirectUriObject = idpConfig.get("post_logout_redirect_uri");
                if (postLogoutRedirectUriObject instanceof List) {
                    postLogoutRedirectUriList.addAll((List) postLogoutRedirectUriObject);
                } else if (postLogoutRedirectUriObject instanceof String) {
                    postLogoutRedirectUriList.add(MapUtil.mapOf("pattern", ".*", "uri", postLogoutRedirectUriObject));
                } else {
                    LOGGER.warn("Old post_logout_redirect_uri '{}' is not a list nor string. This means it is misconfigured and gets ignored.", postLogoutRedirectUriObject);
                }
            }
            // Name and type are written as literals here; they equal the arguments passed by the
            // single caller.
            return createIdpSettingMap(instanceId, "identityProvider_oidc_postLogoutRedirectUri", "json", postLogoutRedirectUriList);
        }
    }

    /**
     * Fixes module and instance type for every identity-provider setting and derives the id from
     * the instance and setting name; the value may be a string, a list or null.
     */
    private static Map<String, Object> createIdpSettingMap(String instanceId, String settingName, String valueType, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("id", createSettingId("backendconnection", instanceId, settingName));
        result.put("moduleId", "backendconnection");
        result.put("instanceId", instanceId);
        result.put("instanceType", "identity_provider");
        result.put("name", settingName);
        result.put("type", valueType);
        result.put("value", value);
        return result;
    }

    /**
     * Joins the three parts with underscores, e.g. ("backendconnection", "abc",
     * "identityProvider.url") gives "backendconnection_abc_identityProvider.url".
     */
    private static String createSettingId(String moduleId, String instanceId, String settingName) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

    /**
     * Returns null for no hit or a non-string value. A failed query throws, so callers never
     * mistake it for a missing setting.
     */
    private static String queryBackendConnectionSettingValueFromIndex(RestHighLevelClient osClient, String indexName, String instanceId, String settingName) {
        try {
            String identityProviderSettingId = createSettingId("backendconnection", instanceId, settingName);
            // Term query on the id field, using the same id scheme the settings were stored under.
            SearchRequest request = new SearchRequest().indices(indexName).source(new SearchSourceBuilder().query(QueryBuilders.termQuery("id", identityProviderSettingId)));
            SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            // Only the first hit is read; a null or empty hit array gives null.
            Object value = hits == null || hits.length == 0 ? null : hits[0].getSourceAsMap().get("value");
            return value instanceof String ? (String) value : null;
        } catch (Exception ex) {
            throw new IllegalStateException("Could not query setting " + settingName + " of instance " + instanceId + " from index " + indexName, ex);
        }
    }
}
