/*
 * Implements the proxy call config by reading each value from the backend connection's module
 * configuration on every getter call. A changed setting is therefore seen without rebuilding this
 * object. Each getter passes the default used when the setting gives no value: null for strings, 0
 * for the timeout, false for flags and an empty list for header filters.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * The target of a backend connection instance of type "http_proxy", read from its settings, which
 * have the names of the flow connection settings.
 */
public class HttpProxyCallConfigFromBackendConnection extends HttpProxyCallConfig {

    public static final String SETTING_BASEURL = "connectionBaseUrl";
    public static final String SETTING_TIMEOUT = "connectionTimeout";
    public static final String SETTING_BASICAUTH_USERNAME = "connectionUsername";
    public static final String SETTING_BASICAUTH_PASSWORD = "connectionPassword";
    public static final String SETTING_PROXY_SERVER = "proxyServer";
    public static final String SETTING_PROXY_SERVER_PORT = "proxyServerPort";
    public static final String SETTING_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
    public static final String SETTING_FILTER_SESSION_COOKIE = "filterSessionCookie";
    public static final String SETTING_INJECT_SESSION_JWT = "injectSessionJwt";
    public static final String SETTING_HTTP_HEADER_FILTER = "httpHeaderFilter";

    /**
     * Only the configuration of the instance is kept, taken once in the constructor.
     */
    private final ModuleConfiguration configuration;

    public HttpProxyCallConfigFromBackendConnection(ModuleInstance backendConnectionInstance) {
        this.configuration = backendConnectionInstance.getConfiguration();
    }

    @Override
    public String getBaseUrl() {
        return configuration.getSettingValue(SETTING_BASEURL).asTrimmedString(null);
    }

    @Override
    public long getTimeout() {
        // The default 0 falls under the base class rule that 0 or less keeps the client's own
        // timeouts.
        return configuration.getSettingValue(SETTING_TIMEOUT).asLong(0);
    }

    /**
     * Basic auth is used when a user name is set.
     */
    @Override
    public boolean isBasicAuthEnabled() {
        // Derived from the user name instead of a separate flag. Clearing the user name turns
        // basic auth off even when a password is still set.
        return !StringUtil.isNullOrEmpty(getBasicAuthUsername());
    }

    @Override
    public String getBasicAuthUsername() {
        return configuration.getSettingValue(SETTING_BASICAUTH_USERNAME).asTrimmedString(null);
    }

    @Override
    public String getBasicAuthPassword() {
        // Unlike the user name, the password is read with asString and not asTrimmedString.
        return configuration.getSettingValue(SETTING_BASICAUTH_PASSWORD).asString(null);
    }

    @Override
    public String getProxyServer() {
        return configuration.getSettingValue(SETTING_PROXY_SERVER).asTrimmedString(null);
    }

    @Override
    public Integer getProxyServerPort() {
        // -1 stands for an absent port, and any negative value becomes null. For example, 8080
        // stays 8080, while -5 gives null, which means no port.
        int port = configuration.getSettingValue(SETTING_PROXY_SERVER_PORT).asInt(-1);
        return port < 0 ? null : port;
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        return configuration.getSettingValue(SETTING_ALLOW_UNTRUSTED_CONNECTIONS).asBoolean(false);
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return configuration.getSettingValue(SETTING_INJECT_SESSION_JWT).asBoolean(false);
    }

    @Override
    public boolean isFilterSessionCookieEnabled() {
        return configuration.getSettingValue(SETTING_FILTER_SESSION_COOKIE).asBoolean(false);
    }

    @Override
    public List getHttpHeaderFilters() {
        // An absent setting gives an empty list here, not the null the base class also allows.
        return configuration.getSettingValue(SETTING_HTTP_HEADER_FILTER).asList(Collections.emptyList());
    }

}
