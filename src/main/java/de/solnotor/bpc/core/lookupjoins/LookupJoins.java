/*
 * Parses a joins setting into LookupJoin objects, kept by key field in setting order. The
 * constructor reads the setting's list and turns each map into a join through createLookupJoin. It
 * logs and skips entries that are not maps, fail validation or repeat a key field. The map is
 * filled only in the constructor. Later methods read it to list the joins, find them by key field
 * or lookup index, and clear their caches.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The lookup joins of a log service instance ("joins" setting) or replication job ("join"
 * setting), in the order of the setting. The setting value is a list of joins:
 *
 * <pre>[{"key": "customerId", "keyValuesSeparator": ",", "lookup": "customers/id", "resultFieldsPrefix": "customer_"}]</pre>
 *
 * "key" is the field of the document whose value is looked up, "lookup" names the lookup index
 * and its key field as {@code <lookupIndex>/<lookupKeyField>}, "keyValuesSeparator" (optional)
 * splits a key value into several, and the found fields are added with "resultFieldsPrefix"
 * (default {@code <key>_}). One join per key field; joins that lack the key or the lookup are
 * skipped.
 */
public class LookupJoins {

    private static final Logger LOGGER = LogManager.getLogger(LookupJoins.class);

    public static final String KEY = "key";
    public static final String KEY_VALUES_SEPARATOR = "keyValuesSeparator";
    public static final String LOOKUP = "lookup";
    public static final String RESULT_FIELDS_PREFIX = "resultFieldsPrefix";

    /**
     * Keeps the setting order for getEntries, getKeyFields and the search by lookup index. Keying
     * by field makes the first join for a key field win.
     */
    private final Map<String, LookupJoin> lookupJoinsByKeyField = new LinkedHashMap<>();

    /**
     * A null setting or setting value gives no joins.
     */
    public LookupJoins(Setting joinsSetting) {
        Object value = joinsSetting != null ? joinsSetting.getValue() : null;
        if (value == null) {
            return;
        }
        // A value that is not a list, such as a single map, is rejected as a whole instead of
        // being read as one join.
        if (!(value instanceof List<?> joins)) {
            LOGGER.error("The lookup joins setting '{}' is not a list and is ignored: {}", joinsSetting.getName(), value);
            return;
        }
        for (Object join : joins) {
            LookupJoin lookupJoin = join instanceof Map<?, ?> joinMap ? createLookupJoin(joinMap) : null;
            if (lookupJoin == null) {
                LOGGER.error("Ignoring the invalid lookup join {} of the setting '{}'.", join, joinsSetting.getName());
            } else if (lookupJoinsByKeyField.containsKey(lookupJoin.getKeyField())) {
                // Duplicates are dropped, not merged: of two joins on customerId, only the first
                // one listed is kept.
                LOGGER.error("Ignoring the lookup join {} of the setting '{}': its key field has a join already.", join, joinsSetting.getName());
            } else {
                lookupJoinsByKeyField.put(lookupJoin.getKeyField(), lookupJoin);
            }
        }
    }

    private static LookupJoin createLookupJoin(Map<?, ?> joinMap) {
        String key = MapUtil.getValueAsString(joinMap, KEY, null);
        String lookup = MapUtil.getValueAsString(joinMap, LOOKUP, null);
        if (StringUtil.isNullOrEmpty(key) || StringUtil.isNullOrEmpty(lookup)) {
            return null;
        }
        // The last slash splits the index from the field, so "a/b/id" gives index "a/b" and field
        // "id". No slash, or a slash at the very start or end, rejects the join.
        int slash = lookup.lastIndexOf('/');
        if (slash <= 0 || slash == lookup.length() - 1) {
            return null;
        }
        // Both parts are trimmed, so "customers / id" gives index "customers" and field "id".
        String lookupIndex = lookup.substring(0, slash).trim();
        String lookupKeyField = lookup.substring(slash + 1).trim();
        String separator = MapUtil.getValueAsString(joinMap, KEY_VALUES_SEPARATOR, null);
        String prefix = MapUtil.getValueAsString(joinMap, RESULT_FIELDS_PREFIX, null);
        // An empty prefix counts as missing, so joined fields always get a prefix. For example,
        // key customerId gives "customerId_".
        if (StringUtil.isNullOrEmpty(prefix)) {
            prefix = key + "_";
        }
        // An empty separator is stored as null, which LookupJoin reads as no splitting.
        return new LookupJoin(key, StringUtil.isNullOrEmpty(separator) ? null : separator, lookupIndex, lookupKeyField, prefix);
    }

    public boolean hasEntries() {
        return !lookupJoinsByKeyField.isEmpty();
    }

    public Collection<LookupJoin> getEntries() {
        // A read-only view backed by the map, in setting order.
        return Collections.unmodifiableCollection(lookupJoinsByKeyField.values());
    }

    public Set<String> getKeyFields() {
        // Returns a copy, so a caller may change the set without affecting the joins.
        return new LinkedHashSet<>(lookupJoinsByKeyField.keySet());
    }

    /**
     * Collects key fields from any list of joins, for example one returned by
     * getLookupJoinsByLookupIndex. A null list gives an empty set, and repeated key fields
     * collapse into one.
     */
    public static Set<String> getKeyFields(List<LookupJoin> lookupJoins) {
        Set<String> keyFields = new LinkedHashSet<>();
        if (lookupJoins != null) {
            for (LookupJoin lookupJoin : lookupJoins) {
                keyFields.add(lookupJoin.getKeyField());
            }
        }
        return keyFields;
    }

    /**
     * The join of the key field, or null.
     */
    public LookupJoin getLookupJoinByKeyField(String keyField) {
        return lookupJoinsByKeyField.get(keyField);
    }

    /**
     * The joins whose lookup index is one of the given index or alias names.
     */
    public List<LookupJoin> getLookupJoinsByLookupIndex(Set<String> indexAndAliasNames) {
        // Names are compared exactly. A join whose lookup names an alias matches only when that
        // alias is in the set, hence the set holds both index and alias names.
        List<LookupJoin> result = new ArrayList<>();
        if (indexAndAliasNames != null) {
            for (LookupJoin lookupJoin : lookupJoinsByKeyField.values()) {
                if (indexAndAliasNames.contains(lookupJoin.getLookupIndex())) {
                    result.add(lookupJoin);
                }
            }
        }
        return result;
    }

    public void clearCaches() {
        for (LookupJoin lookupJoin : lookupJoinsByKeyField.values()) {
            lookupJoin.clearCache();
        }
    }

    public void clearCaches(Set<String> keyFields) {
        // A null set and key fields without a join are ignored. Only the named joins lose their
        // cached documents.
        if (keyFields != null) {
            for (String keyField : keyFields) {
                LookupJoin lookupJoin = lookupJoinsByKeyField.get(keyField);
                if (lookupJoin != null) {
                    lookupJoin.clearCache();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "LookupJoins" + lookupJoinsByKeyField.values();
    }
}
