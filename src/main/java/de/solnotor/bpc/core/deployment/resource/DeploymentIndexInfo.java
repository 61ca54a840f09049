/*
 * Describes an index well enough to recreate it elsewhere, as a mutable bean whose properties
 * match the JSON keys. Settings and mapping stay untyped nested maps, and the aliases keep the
 * order they were added in.
 */
package de.solnotor.bpc.core.deployment.resource;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What is needed to create a copy of an OpenSearch index on another system: its name, its aliases,
 * its settings and its mapping (JSON keys "indexName", "aliases", "settings", "mapping").
 */
public class DeploymentIndexInfo {

    private String indexName;
    /**
     * Starts as an empty set, while settings and mapping start null until they are set.
     */
    private Set<String> aliases = new LinkedHashSet<>();
    private Map<String, Object> settings;
    private Map<String, Object> mapping;

    public DeploymentIndexInfo() {
    }

    public DeploymentIndexInfo(String indexName, Set<String> aliases, Map<String, Object> settings, Map<String, Object> mapping) {
        this.indexName = indexName;
        this.aliases = aliases;
        this.settings = settings;
        this.mapping = mapping;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public void setAliases(Set<String> aliases) {
        this.aliases = aliases;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public Map<String, Object> getMapping() {
        return mapping;
    }

    public void setMapping(Map<String, Object> mapping) {
        this.mapping = mapping;
    }

    @Override
    public String toString() {
        // Prints only the name and aliases, which keeps the possibly large settings and mapping
        // maps out of log lines.
        return "DeploymentIndexInfo{indexName=" + indexName + ", aliases=" + aliases + "}";
    }

}
