/*
 * Plain value holder that returns the alias, concrete index name, settings and mappings given at
 * construction. The two maps are kept and returned as the same instances, not copies, so a change
 * made through one reference is seen by every other holder.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.opensearch.BpcIndexInfo;

import java.util.Map;

/**
 * Alias, name, settings and mappings of a BPC index.
 */
public class BpcIndexInfoImpl implements BpcIndexInfo {

    private final String alias;
    private final String indexName;
    private final Map<String, Object> settings;
    private final Map<String, Object> mappings;

    public BpcIndexInfoImpl(String alias, String indexName, Map<String, Object> settings, Map<String, Object> mappings) {
        this.alias = alias;
        this.indexName = indexName;
        this.settings = settings;
        this.mappings = mappings;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public Map<String, Object> getMappings() {
        return mappings;
    }

}
