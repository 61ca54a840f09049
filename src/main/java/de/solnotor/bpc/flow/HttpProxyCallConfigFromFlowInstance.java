/*
 * Adapts a flow instance's settings to HttpProxyCallConfig. The configuration object is taken from
 * the instance once, in the constructor. Each getter reads its setting from that object on every
 * call and falls back to a fixed default when the setting has no value.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * The target of a flow instance, read from its connection settings (see the setting keys of
 * {@link FlowModuleInstance}).
 */
public class HttpProxyCallConfigFromFlowInstance extends HttpProxyCallConfig {

    private final ModuleConfiguration configuration;

    public HttpProxyCallConfigFromFlowInstance(FlowModuleInstance flowInstance) {
        this.configuration = flowInstance.getConfiguration();
    }

    @Override
    public String getBaseUrl() {
        // Trimmed, with null as the fallback when the setting has no value.
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_BASEURL).asTrimmedString(null);
    }

    @Override
    public long getTimeout() {
        // Falls back to 0 when the setting has no value.
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_TIMEOUT).asLong(0);
    }

    /**
     * Basic auth is used when a user name is set.
     */
    @Override
    public boolean isBasicAuthEnabled() {
        // Because the user name is trimmed, a name of only blanks also leaves basic auth disabled.
        return !StringUtil.isNullOrEmpty(getBasicAuthUsername());
    }

    @Override
    public String getBasicAuthUsername() {
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_BASICAUTH_USERNAME).asTrimmedString(null);
    }

    @Override
    public String getBasicAuthPassword() {
        // Not trimmed, unlike the user name, so leading or trailing blanks stay part of the
        // password.
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_BASICAUTH_PASSWORD).asString(null);
    }

    @Override
    public String getProxyServer() {
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_PROXY_SERVER).asTrimmedString(null);
    }

    @Override
    public Integer getProxyServerPort() {
        // -1 is the fallback for an unset port; any negative value maps to null the same way, e.g.
        // -1 or -5 give null and 8080 gives 8080.
        int port = configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_PROXY_SERVER_PORT).asInt(-1);
        return port < 0 ? null : port;
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        // This switch and the two below all fall back to false when unset.
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_ALLOW_UNTRUSTED_CONNECTIONS).asBoolean(false);
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_INJECT_SESSION_JWT).asBoolean(false);
    }

    @Override
    public boolean isFilterSessionCookieEnabled() {
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_FILTER_SESSION_COOKIE).asBoolean(false);
    }

    @Override
    public List getHttpHeaderFilters() {
        // A raw List, empty when unset; the element type comes from the setting.
        return configuration.getSettingValue(FlowModuleInstance.SETTING_FLOW_HTTP_HEADER_FILTER).asList(Collections.emptyList());
    }

}
