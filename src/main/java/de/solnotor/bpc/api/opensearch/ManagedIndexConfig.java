/*
 * Immutable holder of one managed index's definition, built once from settings, mappings and the
 * hidden flag. The has-methods treat null and empty maps alike, so callers can check them before
 * they call getSettings or getMappings, which return the maps as given and possibly null.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Map;

/**
 * The definition of a managed index: its creation settings, its mappings (with
 * {@code _meta.model_version}) and whether it is hidden from the index listings.
 */
public class ManagedIndexConfig {

    /**
     * The maps are stored by reference, so later changes the caller makes to them show through
     * here.
     */
    private final Map<String, Object> settings;
    private final Map<String, Object> mappings;
    private final boolean hidden;

    public ManagedIndexConfig(Map<String, Object> settings, Map<String, Object> mappings, boolean hidden) {
        this.settings = settings;
        this.mappings = mappings;
        this.hidden = hidden;
    }

    public boolean hasSettings() {
        return settings != null && !settings.isEmpty();
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public boolean hasMappings() {
        return mappings != null && !mappings.isEmpty();
    }

    public Map<String, Object> getMappings() {
        return mappings;
    }

    public boolean isHidden() {
        return hidden;
    }

}
