/*
 * Extends TreeMap, so entries stay in natural String order of the module ID, and Jackson reads and
 * writes the object as a plain JSON object.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;
import java.util.TreeMap;

/**
 * The modules loaded on one BPC server: module ID to the version of the bundle that provides it,
 * sorted by module ID, so that the modules of two servers compare with {@link #equals(Object)}.
 */
public class LoadedModulesDTO extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LoadedModulesDTO() {
        super();
    }

    public LoadedModulesDTO(Map<String, String> modules) {
        // Copies the entries; a null key in the given map fails, since natural ordering cannot
        // compare null.
        super(modules);
    }

}
