/*
 * Holds the entries of the apiKeys setting as an unmodifiable list and finds an entry by its key
 * value. of() is the only way to create an instance. fixApiKeyIDs is static and rewrites the
 * setting's own value, independent of any APIKeys already built from it.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The API keys configured in the core setting apiKeys, a JSON list of {@link APIKey} entries.
 */
public class APIKeys {

    public static final String SETTING_API_KEYS = "apiKeys";

    private final List<APIKey> apiKeys;

    private APIKeys(List<APIKey> apiKeys) {
        // The wrapped list is the one built in of() and is referenced nowhere else, so the entries
        // cannot change after construction.
        this.apiKeys = Collections.unmodifiableList(apiKeys);
    }

    /**
     * Reads the setting; a missing setting or value gives no keys, entries that are no objects
     * are skipped.
     */
    public static APIKeys of(Setting apiKeysSetting) {
        List<APIKey> apiKeys = new ArrayList<>();
        if (apiKeysSetting != null) {
            List<?> entries = apiKeysSetting.getSettingValue().asList(null);
            if (entries != null) {
                for (Object entry : entries) {
                    // Entries are not validated here: entries failing isValid are kept, so callers
                    // check validity themselves.
                    if (entry instanceof Map<?, ?> entryMap) {
                        apiKeys.add(new APIKey(entryMap));
                    }
                }
            }
        }
        return new APIKeys(apiKeys);
    }

    public List<APIKey> getAPIKeys() {
        return apiKeys;
    }

    /**
     * The entry with this key, or null.
     */
    public APIKey getAPIKey(String keyValue) {
        if (keyValue == null) {
            return null;
        }
        byte[] keyBytes = keyValue.getBytes(StandardCharsets.UTF_8);
        for (APIKey apiKey : apiKeys) {
            // MessageDigest.isEqual takes time that does not depend on where the bytes first
            // differ. When two entries share a key, the first one in the list wins.
            if (apiKey.getApiKey() != null && MessageDigest.isEqual(keyBytes, apiKey.getApiKey().getBytes(StandardCharsets.UTF_8))) {
                return apiKey;
            }
        }
        return null;
    }

    /**
     * Gives each entry with a key but without ID the ID generated from its key
     * ({@link APIKey#generateId(String)}) and sets the changed list as the setting's value.
     *
     * @return whether an ID was added (the setting must then be stored)
     */
    public static boolean fixApiKeyIDs(Setting apiKeysSetting) {
        if (apiKeysSetting == null) {
            return false;
        }
        List<?> entries = apiKeysSetting.getSettingValue().asList(null);
        if (entries == null) {
            return false;
        }

        boolean changed = false;
        List<Object> fixedEntries = new ArrayList<>();
        for (Object entry : entries) {
            // An entry changes only if it is a map, its ID is null or empty, and its key is
            // non-empty; it then gets "API-" plus the first 7 hex digits of its key's hash.
            if (entry instanceof Map<?, ?> entryMap
                    && StringUtil.isNullOrEmpty(entryMap.get(APIKey.ID) == null ? null : entryMap.get(APIKey.ID).toString())
                    && entryMap.get(APIKey.API_KEY) != null
                    && !entryMap.get(APIKey.API_KEY).toString().isEmpty()) {
                // The copy leaves the original map untouched and keeps its key order. "id" is
                // appended when absent, or replaced in its position when empty.
                Map<Object, Object> fixedEntry = new LinkedHashMap<>(entryMap);
                fixedEntry.put(APIKey.ID, APIKey.generateId(entryMap.get(APIKey.API_KEY).toString()));
                fixedEntries.add(fixedEntry);
                changed = true;
            } else {
                fixedEntries.add(entry);
            }
        }

        if (changed) {
            // The value is written only when an ID was added; unchanged entries go into the new
            // list as the same objects.
            apiKeysSetting.setValue(fixedEntries);
        }
        return changed;
    }

}
