/*
 * Read-only service queried for the maintenance-mode flag and for the list of installed theme
 * bundles.
 */
package de.solnotor.bpc.api.service;

import java.util.List;

/**
 * OSGi service with information about the core bundle and the bundles around it.
 */
public interface CoreBundleService {

    boolean isMaintenanceModeEnabled();

    /**
     * The symbolic names of the installed BPC theme bundles, sorted.
     */
    List<String> getThemeBundles();

}
