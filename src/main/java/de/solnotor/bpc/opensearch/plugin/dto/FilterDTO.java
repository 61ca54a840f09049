/*
 * Describes one index filter as an immutable pair of index name and alias flag, built by Jackson
 * through the annotated constructor.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks the os-bpc-plugin to report the document operations on an index: the index is named
 * directly or, with {@code includeAliases}, also through one of its aliases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterDTO {

    private final String indexName;
    private final boolean includeAliases;

    @JsonCreator
    public FilterDTO(@JsonProperty("indexName") String indexName,
                     @JsonProperty("includeAliases") boolean includeAliases) {
        this.indexName = indexName;
        // includeAliases is a primitive, so a JSON body without that field gives false under
        // Jackson's defaults, and only the index name itself is asked for.
        this.includeAliases = includeAliases;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isIncludeAliases() {
        return includeAliases;
    }

    @Override
    public String toString() {
        return "FilterDTO{indexName=" + indexName + ", includeAliases=" + includeAliases + "}";
    }

}
