/*
 * Pairs the last reported state of one server with its loaded modules. Both are set once by the
 * Jackson creator and may be null when the JSON lacks them.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One BPC server connected to the os-bpc-plugin: the state info it sent last and its loaded modules.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectedServerDTO {

    private final ServerStateInfoDTO serverStateInfo;
    private final LoadedModulesDTO loadedModules;

    @JsonCreator
    public ConnectedServerDTO(@JsonProperty("serverStateInfo") ServerStateInfoDTO serverStateInfo,
                              @JsonProperty("loadedModules") LoadedModulesDTO loadedModules) {
        this.serverStateInfo = serverStateInfo;
        this.loadedModules = loadedModules;
    }

    public ServerStateInfoDTO getServerStateInfo() {
        // Null when the JSON had no serverStateInfo; getConnectedServerByUUID skips such a server,
        // so it can never be found by UUID.
        return serverStateInfo;
    }

    public LoadedModulesDTO getLoadedModules() {
        return loadedModules;
    }

    @Override
    public String toString() {
        return "ConnectedServerDTO{serverStateInfo=" + serverStateInfo + ", loadedModules=" + loadedModules + "}";
    }

}
