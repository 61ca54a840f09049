/*
 * Read-only view of one index: the alias that points to it, the concrete index name, and its
 * settings and mappings as nested maps.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Map;

/**
 * Alias, name, settings and mappings of a BPC index, as read from OpenSearch.
 */
public interface BpcIndexInfo {

    String getAlias();

    String getIndexName();

    Map<String, Object> getSettings();

    Map<String, Object> getMappings();

}
