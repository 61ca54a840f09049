/*
 * Response shape for the configuration endpoint: a metadata map that may be absent and a list of
 * modules whose element type is left open.
 */
package de.solnotor.bpc.api.response;

import java.util.List;
import java.util.Map;

/**
 * The whole configuration as answered by the configuration endpoint: the metadata (model version
 * of the configuration index and, where asked for, the index itself) and the modules with their
 * settings and instances.
 */
public interface GlobalConfig {

    /**
     * Null when the metadata are not embedded.
     */
    Map<String, Object> getMetadata();

    List<?> getModules();

}
