/*
 * Reads the managed index definitions (alias to settings, mappings and hidden flag) from a
 * bundle's JSON resource into a shared map. Then, for each alias, it either creates the missing
 * index through OpenSearchService or migrates an existing one that the migrator reports as
 * migratable. The stored configs back isManagedIndex, getManagedIndexConfig, isIndexWithHiddenFlag
 * and the create methods; destroy empties them. The no-argument prepareManagedIndices passes this
 * bundle to OpenSearchService rather than reading the resource itself.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.ManagedIndexConfig;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Keeps the definitions of the managed indices (bpc-configuration, bpc-notification,
 * bpc-auditlog; read from the bundle resource {@value #MANAGED_INDICES_RESOURCE}), creates them
 * behind their alias and, at start, migrates older ones to the current model version.
 */
public class ManagedIndicesHandlerImpl implements ManagedIndicesHandler {

    private static final Logger LOGGER = LogManager.getLogger(ManagedIndicesHandlerImpl.class);

    public static final String MANAGED_INDICES_RESOURCE = "defaults/core/managed_indices.json";

    private final BundleContext bundleContext;
    private final OpenSearchService oss;
    /**
     * Keyed by alias; concurrent so that lookups from other threads can run while definitions are
     * added. Definitions from several bundles add up, and a later definition of an alias replaces
     * the earlier one.
     */
    private final Map<String, ManagedIndexConfig> managedIndexConfigs = new ConcurrentHashMap<>();

    public ManagedIndicesHandlerImpl(BundleContext bundleContext, OpenSearchService oss) {
        this.bundleContext = bundleContext;
        this.oss = oss;
    }

    /**
     * The start (Blueprint init-method): prepares the managed indices defined in this bundle, once
     * OpenSearch answers.
     */
    public void prepareManagedIndices() throws OpenSearchRelatedException {
        oss.prepareManagedIndices(bundleContext.getBundle());
    }

    @Override
    public void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException {
        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, MANAGED_INDICES_RESOURCE);
        // A null result from loading the resource is reported as an OpenSearchRelatedException
        // that names the resource, and nothing is prepared.
        if (managedIndicesConfigMap == null) {
            throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION,
                    "The managed index definitions '${resource}' could not be read.",
                    MapUtil.mapOf("resource", MANAGED_INDICES_RESOURCE));
        }
        prepareManagedIndices(managedIndicesConfigMap);
    }

    @Override
    public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException {
        LOGGER.info("prepareManagedIndices aliases={}", managedIndicesConfigMap.keySet());
        for (Map.Entry<String, Object> entry : managedIndicesConfigMap.entrySet()) {
            // Each value must be a JSON object, otherwise the cast fails. Missing settings or
            // mappings become null. Only a real boolean true makes the index hidden, e.g.
            // "hidden": "true" as a string gives false.
            Map<String, Object> definition = (Map<String, Object>) entry.getValue();
            managedIndexConfigs.put(entry.getKey(), new ManagedIndexConfig(
                    (Map<String, Object>) definition.get("settings"),
                    (Map<String, Object>) definition.get("mappings"),
                    Boolean.TRUE.equals(definition.get("hidden"))));
        }

        // All configs are registered before any index is created, so createManagedIndex below
        // finds a config for every alias in this map.
        BpcIndicesMigrator migrator = new BpcIndicesMigrator(oss);
        for (String alias : managedIndicesConfigMap.keySet()) {
            // Existing indices are left as they are unless the migrator reports them as
            // migratable.
            if (!oss.existsIndex(alias)) {
                createManagedIndex(alias);
            } else if (migrator.isMigratableIndex(Set.of(alias))) {
                migrate(migrator, alias);
            }
        }
    }

    private void migrate(BpcIndicesMigrator migrator, String alias) throws OpenSearchRelatedException {
        try {
            switch (alias) {
                case "bpc-configuration" -> migrator.migrateBpcConfigurationIndex(alias);
                case "bpc-notification" -> migrator.migrateBpcNotificationIndex(alias);
                case "bpc-auditlog" -> migrator.migrateBpcAuditlogIndex(alias);
                // A migratable alias without a known migration is only logged, and preparation
                // goes on with the next alias.
                default -> LOGGER.warn("No migration known for the managed index '{}'.", alias);
            }
        } catch (IndexMigrationException ex) {
            // Wrapped so callers see only OpenSearchRelatedException; it also ends the loop, and
            // the remaining aliases are neither created nor migrated.
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean isManagedIndex(String alias) {
        // The null check is needed because ConcurrentHashMap throws NullPointerException for a
        // null key.
        return alias != null && managedIndexConfigs.containsKey(alias);
    }

    @Override
    public ManagedIndexConfig getManagedIndexConfig(String alias) {
        return (alias == null) ? null : managedIndexConfigs.get(alias);
    }

    @Override
    public boolean isIndexWithHiddenFlag(Set<String> aliases) {
        // A null or empty set gives false; true as soon as one alias is managed and marked hidden.
        if (aliases != null) {
            for (String alias : aliases) {
                ManagedIndexConfig config = getManagedIndexConfig(alias);
                if (config != null && config.isHidden()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String createManagedIndex(String alias) throws OpenSearchRelatedException {
        ManagedIndexConfig config = getManagedIndexConfig(alias);
        // Unlike the three-argument overload, an unknown alias is only logged and null is
        // returned.
        if (config == null) {
            LOGGER.warn("'{}' is not a managed index and is not created.", alias);
            return null;
        }
        return oss.createIndex(alias, config.getSettings(), config.getMappings());
    }

    @Override
    public String createManagedIndex(String alias, String indexName, boolean assignAlias) throws OpenSearchRelatedException {
        ManagedIndexConfig config = getManagedIndexConfig(alias);
        if (config == null) {
            throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION,
                    "'${alias}' is not a managed index.", MapUtil.mapOf("alias", alias));
        }
        // With assignAlias false, null is passed as the alias, so the index is created only under
        // indexName.
        return oss.createIndex(assignAlias ? alias : null, indexName, config.getSettings(), config.getMappings());
    }

    @Override
    public void createManagedIndices(Set<String> aliases) throws OpenSearchRelatedException {
        // Stops at the first alias that throws, and the indices created before it remain; unknown
        // aliases are skipped with a warning.
        for (String alias : aliases) {
            createManagedIndex(alias);
        }
    }

    @Override
    public void destroy() {
        managedIndexConfigs.clear();
    }

}
