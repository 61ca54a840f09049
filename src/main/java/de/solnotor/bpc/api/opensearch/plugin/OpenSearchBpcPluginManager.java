/*
 * Service contract for this server's link to the plugin. Two enums report the state of the
 * websocket and of the plugin. getErrors and getConnectedServers expose what the link has
 * gathered. The filter methods tell the plugin which document operations to report back. A
 * registration replaces the earlier filters rather than adding to them, so callers must send the
 * complete set each time.
 */
package de.solnotor.bpc.api.opensearch.plugin;

import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;

import java.util.List;

/**
 * OSGi service keeping the link of this BPC server to the os-bpc-plugin inside OpenSearch, which
 * elects the master among the connected servers, lists them, relays messages between them and
 * reports document operations on registered indices. The plugin's messages arrive as OSGi events
 * (see de.solnotor.bpc.api.EventRegistration#forOpenSearchPluginEvents).
 */
public interface OpenSearchBpcPluginManager {

    /**
     * The state of the websocket to the plugin.
     */
    enum WebsocketState {
        DISCONNECTED,
        CONNECTED,
        /**
         * Lets callers tell a link that failed apart from an orderly disconnect.
         */
        DISCONNECTED_DUE_TO_ERROR
    }

    /**
     * The state of the plugin as seen from this server: not tried yet, reached, not reachable, or
     * reached but with errors on the current connection.
     */
    enum PluginState {
        UNKNOWN,
        ACCESSIBLE,
        NOT_ACCESSIBLE,
        ERRORS
    }

    WebsocketState getWebsocketState();

    /**
     * Describes the plugin, not the socket; PluginState lists the four cases.
     */
    PluginState getPluginState();

    /**
     * @return the last errors of the link to the plugin, the oldest first
     */
    List<OpenSearchBpcPluginError> getErrors();

    /**
     * @return the servers connected to the plugin as it told last, null while not connected
     */
    ConnectedServersDTO getConnectedServers();

    /**
     * Registers the filters of this server; they replace those registered before.
     */
    void registerFilters(FiltersDTO filters) throws JsonGenerationException;

    /**
     * Removes all filters of this server.
     */
    void unregisterAllFilters(OpenSearchService openSearchService) throws JsonGenerationException;

}
