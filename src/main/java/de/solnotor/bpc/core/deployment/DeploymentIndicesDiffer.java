/*
 * Diffs the copyable OpenSearch indices of a source and a target system in the constructor. Each
 * side is first filtered to BPC-conform, non-hidden indices in a name-sorted TreeMap, and then
 * re-keyed by alias. Aliases are compared by document count, and target-only aliases are appended
 * as deleted. The getters expose the filtered maps and the result list built here.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.opensearch.IndexInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compares the OpenSearch indices of two systems that can be copied: BPC indices
 * ({@code <alias>_<millis>} behind their one alias) that are not hidden. They are paired by alias:
 * an alias only the source has is "new", one only the target has is "deleted", one whose document
 * count differs is "changed".
 */
public class DeploymentIndicesDiffer {

    /**
     * Both maps are TreeMaps filtered by copyable, so they are sorted by index name.
     */
    private final Map<String, IndexInfo> sourceIndices;
    private final Map<String, IndexInfo> targetIndices;
    private final List<Map<String, Object>> indicesDiff = new ArrayList<>();

    public DeploymentIndicesDiffer(Map<String, IndexInfo> sourceIndices, Map<String, IndexInfo> targetIndices) {
        // Null infos, non-conform indices and hidden indices are dropped before any comparison.
        this.sourceIndices = copyable(sourceIndices);
        this.targetIndices = copyable(targetIndices);
        Map<String, IndexInfo> source = byAlias(this.sourceIndices);
        Map<String, IndexInfo> target = byAlias(this.targetIndices);
        for (Map.Entry<String, IndexInfo> sourceEntry : source.entrySet()) {
            IndexInfo targetIndex = target.get(sourceEntry.getKey());
            if (targetIndex == null) {
                indicesDiff.add(entry(sourceEntry.getKey(), DeploymentSettingsDiffer.STATUS_NEW, sourceEntry.getValue(), null));
            } else if (sourceEntry.getValue().getDocsCount() != targetIndex.getDocsCount()) {
                indicesDiff.add(entry(sourceEntry.getKey(), DeploymentSettingsDiffer.STATUS_CHANGED, sourceEntry.getValue(), targetIndex));
            }
        }
        for (Map.Entry<String, IndexInfo> targetEntry : target.entrySet()) {
            if (!source.containsKey(targetEntry.getKey())) {
                indicesDiff.add(entry(targetEntry.getKey(), DeploymentSettingsDiffer.STATUS_DELETED, null, targetEntry.getValue()));
            }
        }
    }

    /**
     * @return the copyable indices of the source by index name
     */
    public Map<String, IndexInfo> getSourceIndices() {
        return sourceIndices;
    }

    /**
     * @return the copyable indices of the target by index name
     */
    public Map<String, IndexInfo> getTargetIndices() {
        return targetIndices;
    }

    /**
     * @return per differing alias {"alias", "status", "source": index info, "target": index info}
     *         (a side without the alias is left out)
     */
    public List<Map<String, Object>> getIndicesDiff() {
        return indicesDiff;
    }

    private static Map<String, IndexInfo> copyable(Map<String, IndexInfo> indices) {
        Map<String, IndexInfo> result = new TreeMap<>();
        if (indices != null) {
            indices.forEach((name, info) -> {
                if (info != null && info.isBpcConform() && !info.isHidden()) {
                    result.put(name, info);
                }
            });
        }
        return result;
    }

    /**
     * Iterates in index-name order. If two indices share an alias, the one with the greater name
     * wins: of orders_1000 and orders_2000 behind "orders", orders_2000 is kept.
     */
    private static Map<String, IndexInfo> byAlias(Map<String, IndexInfo> indices) {
        Map<String, IndexInfo> result = new LinkedHashMap<>();
        for (IndexInfo info : indices.values()) {
            // Assumes every copyable index has at least one alias, and uses the first alias
            // returned as the pairing key.
            result.put(info.getAliases().iterator().next(), info);
        }
        return result;
    }

    private static Map<String, Object> entry(String alias, String status, IndexInfo source, IndexInfo target) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("alias", alias);
        entry.put("status", status);
        if (source != null) {
            entry.put("source", source);
        }
        if (target != null) {
            entry.put("target", target);
        }
        return entry;
    }

}
