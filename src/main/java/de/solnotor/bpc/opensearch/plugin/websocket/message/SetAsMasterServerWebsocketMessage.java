/*
 * Carries the master server's UUID as an immutable value built by Jackson through the annotated
 * constructor.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The os-bpc-plugin tells a connected BPC server which server is the master now.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetAsMasterServerWebsocketMessage {

    private final String serverUUID;

    @JsonCreator
    public SetAsMasterServerWebsocketMessage(@JsonProperty("serverUUID") String serverUUID) {
        // No check is made, so a missing field leaves the UUID null.
        this.serverUUID = serverUUID;
    }

    /**
     * @return the UUID of the master server
     */
    @JsonProperty("serverUUID")
    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public String toString() {
        return "SetAsMasterServerWebsocketMessage{serverUUID=" + serverUUID + "}";
    }

}
