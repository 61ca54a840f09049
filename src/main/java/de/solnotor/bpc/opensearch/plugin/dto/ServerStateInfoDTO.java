/*
 * Carries the state one server reports about itself as an immutable value, built by Jackson
 * through the annotated constructor with unknown fields skipped. ConnectedServersDTO finds a
 * server through the serverUUID held here. ConnectedServerDTO pairs this state with the loaded
 * modules of the same server.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of one BPC server as it tells the os-bpc-plugin: identity, where it is reached, its
 * frontend URL and its maintenance, replication and master flags.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerStateInfoDTO {

    /**
     * The key by which ConnectedServersDTO.getConnectedServerByUUID looks a server up; when it is
     * null, that lookup never finds this server.
     */
    private final String serverUUID;
    private final String serverVersion;
    private final String serverHostname;
    private final String serverAddress;
    /**
     * Ports are held as text exactly as sent; nothing here parses or checks them, so an empty or
     * non-numeric value passes through.
     */
    private final String serverHttpPort;
    private final String serverHttpsPort;
    private final String bpcName;
    private final String bpcUrl;
    /**
     * The three flags are primitives, so a JSON body without one of them gives false under
     * Jackson's defaults rather than failing.
     */
    private final boolean maintenanceModeEnabled;
    private final boolean availableForReplication;
    /**
     * The server's own report of its role; SetAsMasterServerWebsocketMessage carries the master's
     * UUID from the plugin to the servers.
     */
    private final boolean masterServer;

    @JsonCreator
    public ServerStateInfoDTO(@JsonProperty("serverUUID") String serverUUID,
                              @JsonProperty("serverVersion") String serverVersion,
                              @JsonProperty("serverHostname") String serverHostname,
                              @JsonProperty("serverAddress") String serverAddress,
                              @JsonProperty("serverHttpPort") String serverHttpPort,
                              @JsonProperty("serverHttpsPort") String serverHttpsPort,
                              @JsonProperty("bpcName") String bpcName,
                              @JsonProperty("bpcUrl") String bpcUrl,
                              @JsonProperty("maintenanceModeEnabled") boolean maintenanceModeEnabled,
                              @JsonProperty("availableForReplication") boolean availableForReplication,
                              @JsonProperty("masterServer") boolean masterServer) {
        this.serverUUID = serverUUID;
        this.serverVersion = serverVersion;
        this.serverHostname = serverHostname;
        this.serverAddress = serverAddress;
        this.serverHttpPort = serverHttpPort;
        this.serverHttpsPort = serverHttpsPort;
        this.bpcName = bpcName;
        this.bpcUrl = bpcUrl;
        this.maintenanceModeEnabled = maintenanceModeEnabled;
        this.availableForReplication = availableForReplication;
        this.masterServer = masterServer;
    }

    /**
     * Pins the JSON name to "serverUUID" so it matches the creator parameter, as the other DTOs of
     * this package do.
     */
    @JsonProperty("serverUUID")
    public String getServerUUID() {
        return serverUUID;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerHttpPort() {
        return serverHttpPort;
    }

    public String getServerHttpsPort() {
        return serverHttpsPort;
    }

    public String getBpcName() {
        return bpcName;
    }

    public String getBpcUrl() {
        return bpcUrl;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public boolean isAvailableForReplication() {
        return availableForReplication;
    }

    public boolean isMasterServer() {
        return masterServer;
    }

    @Override
    public String toString() {
        // Every field goes into the text, host, address and ports included, so a log line with
        // this object shows where the server is reached.
        return "ServerStateInfoDTO{serverUUID=" + serverUUID + ", serverVersion=" + serverVersion + ", serverHostname=" + serverHostname
                + ", serverAddress=" + serverAddress + ", serverHttpPort=" + serverHttpPort + ", serverHttpsPort=" + serverHttpsPort
                + ", bpcName=" + bpcName + ", bpcUrl=" + bpcUrl + ", maintenanceModeEnabled=" + maintenanceModeEnabled
                + ", availableForReplication=" + availableForReplication + ", masterServer=" + masterServer + "}";
    }

}
