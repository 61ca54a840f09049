/*
 * Reads identity provider options as typed values from a module configuration. That configuration
 * is either passed in or built as a SimpleModuleConfig around a settings map. Each getter reads
 * one setting key and converts it, passing the fallback value to the conversion, often null. Key
 * spelling varies between underscore and dot separators, so keys must be written exactly as they
 * appear here.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.util.List;
import java.util.Map;

public class IdentityProviderConfiguration {

    /**
     * Every getter reads from this; it is set once, in the constructor.
     */
    private final ModuleConfiguration moduleConfiguration;

    
    public IdentityProviderConfiguration(Map<String, Setting> settings) {
        moduleConfiguration = new SimpleModuleConfig(settings);
    }
    
    public IdentityProviderConfiguration(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }
    
    
    /**
     * Only a ModuleConfigurationImpl carries an instance id; a configuration built from a plain
     * settings map gives null.
     */
    public String getInstanceId() {
        if (moduleConfiguration instanceof ModuleConfigurationImpl) {
            return ((ModuleConfigurationImpl) moduleConfiguration).getInstanceId();
        } else {
            return null;
        }
    }
    
    public ModuleConfiguration getModuleConfiguration() {
        return moduleConfiguration;
    }
    
    
    /**
     * Falls back to "karaf" when no provider name is set. IdentityProviderConnectionTester matches
     * this value ignoring case.
     */
    public String getIdentityProviderName() {
        return moduleConfiguration.getSettingValue("identityProvider").asString("karaf");
    }
    
    public String getIdentityProviderHealthCheckUrl() {
        return moduleConfiguration.getSettingValue("identityProvider_healthEndpoint").asString(null);
    }
    
    /**
     * The default is 8 * 60 = 480 minutes.
     */
    public int getSessionExpirationInMinutes() {
        return moduleConfiguration.getSettingValue("identityProvider_sessionExpirationMinutes").asInt(8 * 60);
    }
    
    /**
     * Gives null, not an empty mappings object, when the setting gives no map.
     */
    public IdentityProviderMappings getIdentityProviderMappings() {
        Map<String, Object> identityProviderMappingsMap = moduleConfiguration.getSettingValue("identityProvider_mappings").asMap(null);
        return (identityProviderMappingsMap == null) ? null : new IdentityProviderMappings(identityProviderMappingsMap);
    }

    public String getUserSelfServiceUrl() {
        return moduleConfiguration.getSettingValue("identityProvider_ussUrl").asString(null);
    }

    public String getPasswordValidationRegExp() {
        return moduleConfiguration.getSettingValue("identityProvider_pwdValidationRegExp").asString(null);
	}

    /**
     * The additional-info keys use a dot after identityProvider, while the other keys use an
     * underscore.
     */
    public boolean isFetchAdditionalInfoEnabled() {
        return moduleConfiguration.getSettingValue("identityProvider.additionalInfoEnabled").asBoolean(false);
    }
    
    /**
     * Unlike the other getters, this one uses the no-argument asString, so its fallback is
     * whatever that overload returns.
     */
    public String getFetchAdditionalInfoEntriesPrefix() {
        return moduleConfiguration.getSettingValue("identityProvider.additionalInfoEntriesPrefix").asString();
    }

    public String getFetchAdditionalInfoUrl() {
        return moduleConfiguration.getSettingValue("identityProvider.additionalInfoUrl").asString(null);
    }

    public String getFetchAdditionalInfoUrlBasicAuthUsername() {
        return moduleConfiguration.getSettingValue("identityProvider.additionalInfoUrlBasicAuthUsername").asString(null);
    }

    public String getFetchAdditionalInfoUrlBasicAuthPassword() {
        return moduleConfiguration.getSettingValue("identityProvider.additionalInfoUrlBasicAuthPassword").asString(null);
    }

    public String getJdbcDatasource() {
        return moduleConfiguration.getSettingValue("identityProvider_jdbc_dataSource").asString(null);
    }
    
    
    public String getInubitUrl() {
        return moduleConfiguration.getSettingValue("identityProvider_inubit_url").asString(null);
    }
    
    
    /**
     * The OIDC string values are trimmed, so spaces around the stored values are ignored.
     */
    public String getOidcClientId() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_clientId").asTrimmedString(null);
    }
    
    public String getOidcClientSecret() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_clientSecret").asTrimmedString(null);
    }
    
    public String getOidcScope() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_scope").asTrimmedString(null);
    }
    
    public String getOidcClaimNameRoles() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_claimNameRoles").asTrimmedString(null);
    }
    
    public String getOidcClaimNameOrganisations() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_claimNameOrganisations").asTrimmedString(null);
    }
    
    public String getOidcClaimNameRights() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_claimNameRights").asTrimmedString(null);
    }
    
    /**
     * Returns the setting as a list of maps, not as a single string, like the two redirect getters
     * below.
     */
    public List<Map<String, Object>> getOidcMetadataDiscoveryUri() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_metadataDiscoveryUri").asList();
    }
    
    public List<Map<String, Object>> getOidcPostAuthenticationRedirectUri() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_postAuthenticationRedirectUri").asList();
    }
    
    public List<Map<String, Object>> getOidcPostLogoutRedirectUri() {
        return moduleConfiguration.getSettingValue("identityProvider_oidc_postLogoutRedirectUri").asList();
    }
    
}
