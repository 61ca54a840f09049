/*
 * Answers two questions for the core. Maintenance mode is read through a tracker of the
 * CoreBundleConfiguration service, and the installed theme bundles are found by scanning the
 * bundles of the BundleContext on each call. The tracker is created in the constructor, and
 * destroy is the matching shutdown step.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The CoreBundleService: the maintenance mode from the CoreBundleConfiguration, the theme bundles
 * from the installed bundles (BPC bundles whose symbolic name contains "theme").
 */
public class CoreBundleServiceImpl implements CoreBundleService {

    private static final Logger LOGGER = LogManager.getLogger(CoreBundleServiceImpl.class);

    /**
     * A bundle counts as BPC when its symbolic name starts with one of these; the same list
     * appears in BpcBundleUtil.
     */
    private static final String[] BPC_SYMBOLIC_NAME_PREFIXES = {"de.solnotor.bpc", "bpc-"};
    private static final String THEME = "theme";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public CoreBundleServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    /**
     * False when the CoreBundleConfiguration service is missing.
     */
    @Override
    public boolean isMaintenanceModeEnabled() {
        try {
            return coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
        } catch (ServiceNotFoundException ex) {
            // A missing configuration service is logged and read as "not in maintenance", so
            // callers never see the exception.
            LOGGER.error("Could not read the maintenance mode.", ex);
            return false;
        }
    }

    @Override
    public List<String> getThemeBundles() {
        List<String> themeBundles = new ArrayList<>();
        for (Bundle bundle : bundleContext.getBundles()) {
            String symbolicName = bundle.getSymbolicName();
            // Bundles without a symbolic name are skipped. The theme test ignores case while the
            // prefix test does not, so "bpc-Theme-dark" qualifies.
            if (symbolicName != null && isBpcBundle(symbolicName) && symbolicName.toLowerCase().contains(THEME)) {
                themeBundles.add(symbolicName);
            }
        }
        // Natural String order, so the list is alphabetical and does not depend on the order in
        // which the framework lists bundles.
        themeBundles.sort(null);
        return themeBundles;
    }

    private static boolean isBpcBundle(String symbolicName) {
        for (String prefix : BPC_SYMBOLIC_NAME_PREFIXES) {
            if (symbolicName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

}
