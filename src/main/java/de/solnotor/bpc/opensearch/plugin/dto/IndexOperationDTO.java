/*
 * Describes one reported document operation as an immutable value created by Jackson through the
 * annotated constructor.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A document operation the os-bpc-plugin reports on an index a server registered a filter for:
 * the operation ("index" or "delete"), the document ID and the names of the index and its aliases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexOperationDTO {

    private final String operation;
    private final String documentId;
    private final Set<String> indexAndAliasNames;

    @JsonCreator
    public IndexOperationDTO(@JsonProperty("operation") String operation,
                             @JsonProperty("documentId") String documentId,
                             @JsonProperty("indexAndAliasNames") Set<String> indexAndAliasNames) {
        this.operation = operation;
        // operation and documentId are kept as sent; nothing here limits operation to the two
        // named values.
        this.documentId = documentId;
        // LinkedHashSet drops repeated names but keeps first-seen order: ["logs", "logs-alias",
        // "logs"] becomes ["logs", "logs-alias"]. The copy plus the unmodifiable wrapper fix the
        // set after construction. A missing field gives an empty set rather than null.
        this.indexAndAliasNames = (indexAndAliasNames != null) ? Collections.unmodifiableSet(new LinkedHashSet<>(indexAndAliasNames)) : Collections.emptySet();
    }

    public String getOperation() {
        return operation;
    }

    public String getDocumentId() {
        return documentId;
    }

    public Set<String> getIndexAndAliasNames() {
        return indexAndAliasNames;
    }

    @Override
    public String toString() {
        return "IndexOperationDTO{operation=" + operation + ", documentId=" + documentId + ", indexAndAliasNames=" + indexAndAliasNames + "}";
    }

}
