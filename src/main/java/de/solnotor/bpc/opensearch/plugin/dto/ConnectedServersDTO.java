/*
 * Holds the connected servers as an unmodifiable copy of the given list and finds a server by the
 * UUID in its state info.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The BPC servers connected to the os-bpc-plugin, in the order they connected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectedServersDTO {

    private final List<ConnectedServerDTO> servers;

    @JsonCreator
    public ConnectedServersDTO(@JsonProperty("servers") List<ConnectedServerDTO> servers) {
        // Copying first means later changes to the passed list do not reach this object. A missing
        // or null "servers" field yields an empty list instead of null, so getServers never
        // returns null.
        this.servers = (servers != null) ? Collections.unmodifiableList(new ArrayList<>(servers)) : Collections.emptyList();
    }

    public List<ConnectedServerDTO> getServers() {
        return servers;
    }

    /**
     * @return the server with the given UUID, null if none such is connected
     */
    public ConnectedServerDTO getConnectedServerByUUID(String serverUUID) {
        // A null UUID is answered at once, before the loop could call equals on it.
        if (serverUUID == null) {
            return null;
        }
        for (ConnectedServerDTO server : servers) {
            // Null entries and entries without state info are skipped; when UUIDs repeat, the
            // first match in list order wins.
            if (server != null && server.getServerStateInfo() != null && serverUUID.equals(server.getServerStateInfo().getServerUUID())) {
                return server;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ConnectedServersDTO{servers=" + servers + "}";
    }

}
