/*
 * Diffs the "allBpcModules" bundle lists of a source and a target status, all within the
 * constructor. Both lists are indexed by symbolicName, falling back to name. Source entries are
 * compared to the target by version, and target-only entries are then appended as deleted. The
 * getters return the lists read from the statuses and the result list built here; nothing is
 * recomputed after construction.
 */
package de.solnotor.bpc.core.deployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares the BPC bundles of two systems as their status lists them ("allBpcModules": [{"id",
 * "name", "version", "symbolicName", ...}]) by symbolic name (the name when there is none): a
 * bundle only the source has is "new", one only the target has is "deleted", one in another
 * version is "changed".
 */
public class DeploymentBundlesDiffer {

    private final List<Map<String, Object>> sourceBundles;
    private final List<Map<String, Object>> targetBundles;
    /**
     * Filled once by the constructor; getBundlesDiff hands out this same list.
     */
    private final List<Map<String, Object>> bundlesDiff = new ArrayList<>();

    public DeploymentBundlesDiffer(Map<String, Object> sourceStatus, Map<String, Object> targetStatus) {
        this.sourceBundles = bundlesOf(sourceStatus);
        this.targetBundles = bundlesOf(targetStatus);
        // Ordered by first appearance. If two bundles share a name, the later one replaces the
        // earlier.
        Map<String, Map<String, Object>> source = byName(sourceBundles);
        Map<String, Map<String, Object>> target = byName(targetBundles);
        for (Map.Entry<String, Map<String, Object>> sourceEntry : source.entrySet()) {
            Map<String, Object> targetBundle = target.get(sourceEntry.getKey());
            if (targetBundle == null) {
                bundlesDiff.add(entry(sourceEntry.getKey(), DeploymentSettingsDiffer.STATUS_NEW, sourceEntry.getValue(), null));
            } else if (!Objects.equals(sourceEntry.getValue().get("version"), targetBundle.get("version"))) {
                bundlesDiff.add(entry(sourceEntry.getKey(), DeploymentSettingsDiffer.STATUS_CHANGED, sourceEntry.getValue(), targetBundle));
            }
        }
        // Deleted entries always follow all new and changed ones in the result.
        for (Map.Entry<String, Map<String, Object>> targetEntry : target.entrySet()) {
            if (!source.containsKey(targetEntry.getKey())) {
                bundlesDiff.add(entry(targetEntry.getKey(), DeploymentSettingsDiffer.STATUS_DELETED, null, targetEntry.getValue()));
            }
        }
    }

    public List<Map<String, Object>> getSourceBundles() {
        return sourceBundles;
    }

    public List<Map<String, Object>> getTargetBundles() {
        return targetBundles;
    }

    /**
     * @return per differing bundle {"symbolicName", "status", "source": bundle, "target": bundle}
     *         (a side without the bundle is left out)
     */
    public List<Map<String, Object>> getBundlesDiff() {
        return bundlesDiff;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bundlesOf(Map<String, Object> status) {
        // The status's own list is returned, not a copy, so the getters expose the caller's data.
        if (status != null && status.get("allBpcModules") instanceof List<?> bundles) {
            return (List<Map<String, Object>>) bundles;
        }
        return new ArrayList<>();
    }

    private static Map<String, Map<String, Object>> byName(List<Map<String, Object>> bundles) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> bundle : bundles) {
            // Bundles with neither symbolicName nor name cannot be paired and are left out of the
            // diff entirely.
            Object name = (bundle.get("symbolicName") != null) ? bundle.get("symbolicName") : bundle.get("name");
            if (name != null) {
                result.put(name.toString(), bundle);
            }
        }
        return result;
    }

    private static Map<String, Object> entry(String symbolicName, String status, Map<String, Object> source, Map<String, Object> target) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("symbolicName", symbolicName);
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
