/*
 * Carries one broadcast between servers as an immutable value. Jackson builds it through the
 * annotated constructor, and receivers test the kind with isType and read the payload from the
 * copied data map.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message one BPC server sends to all other connected servers through the os-bpc-plugin: its
 * type, the UUID of the sending server and the data of the type. The configuration changes
 * (types "moduleUpdated", "moduleInstanceCreated", "moduleInstanceUpdated", "moduleInstanceDeleted",
 * "moduleSettingDeleted", "moduleInstanceSettingDeleted") carry the data keys moduleId, instanceId,
 * instanceType and settingName (null where not given); "BpcConfigurationIndexRestored" carries none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastWebsocketMessage {

    private final String type;
    private final String serverUUID;
    private final Map<String, Object> data;

    @JsonCreator
    public BroadcastWebsocketMessage(@JsonProperty("type") String type,
                                     @JsonProperty("serverUUID") String serverUUID,
                                     @JsonProperty("data") Map<String, Object> data) {
        this.type = type;
        this.serverUUID = serverUUID;
        // The map is copied into a LinkedHashMap, which keeps key order and cuts ties with the
        // caller's map, then wrapped read-only. A missing data field gives an empty map, so
        // getData never returns null. Nested values inside the map are not copied.
        this.data = (data != null) ? Collections.unmodifiableMap(new LinkedHashMap<>(data)) : Collections.emptyMap();
    }

    public String getType() {
        return type;
    }

    public boolean isType(String type) {
        // A message without a type matches nothing, and isType(null) is false because equals(null)
        // is false.
        return this.type != null && this.type.equals(type);
    }

    /**
     * @return the UUID of the server that sent the message
     */
    @JsonProperty("serverUUID")
    public String getServerUUID() {
        return serverUUID;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BroadcastWebsocketMessage{type=" + type + ", serverUUID=" + serverUUID + ", data=" + data + "}";
    }

}
