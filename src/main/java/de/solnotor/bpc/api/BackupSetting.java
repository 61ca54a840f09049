/*
 * Combines a copied map of default values with a sorted, duplicate-free set of aliases. The
 * aliases serve as a stable key for the setting, and the whole setting can be exported as a
 * JSON-ready map for scheduling. Instances are built only inside the package, through the factory.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The backup setting of a set of indices: the values of a default backup setting of the `_core`
 * module (e.g. schedule and retention) plus the aliases of the indices to back up. Created by
 * {@link BackupSettingFactory}.
 */
public class BackupSetting {

    /** The key of the index aliases in {@link #asMap(BackupSetting)}. */
    public static final String INDICES = "indices";

    /**
     * A shallow copy in insertion order; a null argument yields an empty map.
     */
    private final Map<String, Object> values;
    /**
     * TreeSet keeps the aliases sorted and unique, which is what makes the key stable.
     */
    private final SortedSet<String> indices;

    BackupSetting(Map<String, Object> values, Collection<String> indices) {
        this.values = (values != null) ? new LinkedHashMap<>(values) : new LinkedHashMap<>();
        this.indices = new TreeSet<>();
        if (indices != null) {
            // Nulls are dropped first, because a TreeSet with natural ordering throws on a null
            // element.
            indices.stream().filter(Objects::nonNull).forEach(this.indices::add);
        }
    }

    /**
     * @return the sorted index aliases joined by ","; a single alias as it is. Settings of the
     *         same indices have the same key.
     */
    public String getIndicesToBackupNamesAsKey() {
        // For example, aliases ["b", "a", "b"] give "a,b", so the same set of aliases gives the
        // same key whatever order the input had.
        return String.join(",", indices);
    }

    /**
     * @return the setting as a new map of JSON values (a deep copy): its values and, under
     *         {@link #INDICES}, the list of aliases
     * @throws JsonGenerationException when a value cannot be converted to JSON
     */
    public static Map<String, Object> asMap(BackupSetting backupSetting) throws JsonGenerationException {
        // The values are put in first, so any "indices" entry among them is overwritten by the
        // alias list below.
        Map<String, Object> result = new LinkedHashMap<>(backupSetting.values);
        result.put(INDICES, new ArrayList<>(backupSetting.indices));
        try {
            // Failures of the conversion come as IllegalArgumentException and are rethrown as the
            // checked JsonGenerationException.
            return JsonUtil.getInstance().convertPojoToMap(result);
        } catch (IllegalArgumentException ex) {
            throw new JsonGenerationException(ex);
        }
    }

}
