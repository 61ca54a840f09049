/*
 * Contract for the lifecycle of managed indices. Definitions enter through prepareManagedIndices,
 * either read from a bundle or passed as a raw map, and the create methods build indices from
 * those registered definitions. The three-argument create lets a migration build a new index
 * without the alias and move the alias onto it afterwards. The one-argument create returns an
 * index that already exists rather than creating a second one.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Knows the managed indices (the BPC's own indices, defined by the core bundle), creates them and
 * brings existing ones to the current model version.
 */
public interface ManagedIndicesHandler {

    /**
     * Reads the managed-index definitions of the bundle and prepares them as
     * {@link #prepareManagedIndices(Map)} does.
     */
    void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException;

    /**
     * Registers the definitions (alias → {settings, mappings, hidden}), creates the missing managed
     * indices and migrates existing ones whose model version is older.
     */
    void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException;

    boolean isManagedIndex(String alias);

    /**
     * @return null when the alias is not managed
     */
    ManagedIndexConfig getManagedIndexConfig(String alias);

    /**
     * True when one of the aliases is a managed index marked hidden.
     */
    boolean isIndexWithHiddenFlag(Set<String> aliases);

    /**
     * Returns the index behind the managed alias, creating it if missing; null when the alias is
     * not managed.
     */
    String createManagedIndex(String alias) throws OpenSearchRelatedException;

    /**
     * Creates the index with the given name from the alias's definition, with the alias only when
     * assignAlias is set (a migration moves the alias later).
     */
    String createManagedIndex(String alias, String indexName, boolean assignAlias) throws OpenSearchRelatedException;

    void createManagedIndices(Set<String> aliases) throws OpenSearchRelatedException;

    void destroy();

}
