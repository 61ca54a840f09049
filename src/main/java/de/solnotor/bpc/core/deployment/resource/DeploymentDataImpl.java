/*
 * Keeps deployment data as a plain key-value map that Jackson fills through the any-setter and
 * writes back through the any-getter, so unknown keys survive a round trip. The typed getters read
 * their lists straight from that map and are marked JsonIgnore so they add no extra properties
 * when written.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.deployment.resource.DeploymentData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The deployment instructions as JSON (see {@link DeploymentData}): every key is kept as it came,
 * so the data goes back out unchanged (download as file, upload to a target).
 */
public class DeploymentDataImpl implements DeploymentData {

    /**
     * LinkedHashMap keeps keys in reading order, so written JSON has the same key order.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    @JsonAnySetter
    public void set(String key, Object value) {
        // A repeated key replaces the earlier value.
        data.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getData() {
        return data;
    }

    @JsonIgnore
    @Override
    public List<Map<String, Object>> getModules() {
        return listOf("modules");
    }

    @JsonIgnore
    @Override
    public List<Map<String, Object>> getStoreItems() {
        return listOf("storeItems");
    }

    @JsonIgnore
    @Override
    public List<Map<String, Object>> getDeletedStoreItems() {
        return listOf("deletedStoreItems");
    }

    @JsonIgnore
    @Override
    public List<Number> getBundles() {
        return listOf("bundles");
    }

    /**
     * The entries of the list under the key; empty when there is none.
     *
     * @throws IllegalArgumentException when the key holds something else than a list
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> listOf(String key) {
        Object value = data.get(key);
        if (value == null) {
            // A new list on each call; adding to it stores nothing in the data.
            return new ArrayList<>();
        }
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("The deployment data '" + key + "' is no list.");
        }
        // The cast is unchecked: element types are not verified, so a wrong element only fails
        // where it is used. The returned list is the stored one, so changing it changes the data.
        return (List<T>) value;
    }

}
