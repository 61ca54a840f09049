/*
 * Static helpers over the installed bundles. A health check fails when any non-fragment BPC bundle
 * sits in Resolved or Failure. A state lookup prefers the Karaf extender states over the plain
 * OSGi state. A file name is derived from the bundle location. State lookups ask the service
 * registry on each call, getting and releasing every BundleStateService reference, so no service
 * is held between calls.
 */
package de.solnotor.bpc.core.utils;

import org.apache.karaf.bundle.core.BundleState;
import org.apache.karaf.bundle.core.BundleStateService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Bundle state and file information of the installed BPC bundles, with the state names Karaf
 * shows ("Active", "Resolved", "Failure", ...).
 */
public class BpcBundleUtil {

    private static final Logger LOGGER = LogManager.getLogger(BpcBundleUtil.class);

    /**
     * A case-sensitive prefix test on the symbolic name; bundles without a symbolic name never
     * count.
     */
    private static final String[] BPC_SYMBOLIC_NAME_PREFIXES = {"de.solnotor.bpc", "bpc-"};

    private BpcBundleUtil() {
    }

    /**
     * False if any BPC bundle is in state "Resolved" (installed but not started) or "Failure";
     * fragments (always "Resolved") are not counted.
     */
    public static boolean areAllBpcBundlesInWorkingState(BundleContext bundleContext) {
        for (Bundle bundle : bundleContext.getBundles()) {
            // The Fragment-Host header marks fragments, which never start and would otherwise
            // always fail the check.
            if (isBpcBundle(bundle) && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                String state = getBundleState(bundleContext, bundle);
                // The first failing bundle ends the scan, so only that one is logged.
                if ("Resolved".equals(state) || "Failure".equals(state)) {
                    LOGGER.info("BPC bundle {} is in state {}", bundle.getSymbolicName(), state);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The state as Karaf names it: the first known state of a Karaf extender state service
     * (Blueprint, SCR: "Failure", "GracePeriod", ...), else
     * the OSGi state ("Installed", "Resolved", "Starting", "Active", "Stopping", "Uninstalled").
     */
    public static String getBundleState(BundleContext bundleContext, Bundle bundle) {
        String extenderState = getKarafExtenderState(bundleContext, bundle);
        // An extender state such as Failure therefore hides the OSGi state, for example Active, of
        // the same bundle.
        return (extenderState != null) ? extenderState : getOsgiBundleState(bundle);
    }

    /**
     * The file name from the bundle location ("file:/opt/deploy/x.jar" gives "x.jar",
     * "mvn:group/artifact/1.0" gives "artifact-1.0.jar"); null when the location is no URL.
     */
    public static String getBundleFilename(Bundle bundle) {
        String location = bundle.getLocation();
        // not a URL, e.g. "System Bundle"
        if (location == null || location.indexOf(':') < 0) {
            return null;
        }

        if (location.startsWith("mvn:")) {
            // mvn:groupId/artifactId/version[/type[/classifier]]
            String[] parts = location.substring(4).split("/");
            // Example: mvn:org.example/foo/1.2/xml/features gives foo-1.2-features.xml, and
            // mvn:org.example/foo/1.2 gives foo-1.2.jar. Fewer than three parts fall through to
            // the path handling below.
            if (parts.length >= 3) {
                String type = (parts.length >= 4 && !parts[3].isEmpty()) ? parts[3] : "jar";
                String classifier = (parts.length >= 5 && !parts[4].isEmpty()) ? "-" + parts[4] : "";
                return parts[1] + "-" + parts[2] + classifier + "." + type;
            }
        }

        String path = location;
        int queryIndex = path.indexOf('?');
        // Example: file:/opt/deploy/x.jar?start=true keeps file:/opt/deploy/x.jar before the last
        // segment is cut out.
        if (queryIndex >= 0) {
            path = path.substring(0, queryIndex);
        }
        // The last segment after either kind of slash is kept. With no slash, both lastIndexOf
        // calls give -1 and the whole string remains.
        String filename = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        // Drops a leading scheme left over when there was no slash, so file:x.jar gives x.jar.
        filename = filename.substring(filename.lastIndexOf(':') + 1);
        // A location ending in a separator leaves nothing and yields null.
        return filename.isEmpty() ? null : filename;
    }

    private static boolean isBpcBundle(Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        if (symbolicName != null) {
            for (String prefix : BPC_SYMBOLIC_NAME_PREFIXES) {
                if (symbolicName.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getKarafExtenderState(BundleContext bundleContext, Bundle bundle) {
        try {
            // Each reference is used for one bundle query and released in finally, also when
            // getState throws. A null service means it went away and is skipped.
            for (ServiceReference<BundleStateService> reference : bundleContext.getServiceReferences(BundleStateService.class, null)) {
                BundleStateService stateService = bundleContext.getService(reference);
                if (stateService == null) {
                    continue;
                }
                try {
                    BundleState state = stateService.getState(bundle);
                    // Unknown means this extender does not manage the bundle, so the next service
                    // is asked. When no service gives a state, the result is null.
                    if (state != null && state != BundleState.Unknown) {
                        return state.toString();
                    }
                } finally {
                    bundleContext.ungetService(reference);
                }
            }
        } catch (InvalidSyntaxException | IllegalStateException ex) {
            LOGGER.debug("Karaf bundle state services not usable", ex);
        }
        return null;
    }

    private static String getOsgiBundleState(Bundle bundle) {
        switch (bundle.getState()) {
            case Bundle.INSTALLED:
                return "Installed";
            case Bundle.RESOLVED:
                return "Resolved";
            case Bundle.STARTING:
                return "Starting";
            case Bundle.ACTIVE:
                return "Active";
            case Bundle.STOPPING:
                return "Stopping";
            case Bundle.UNINSTALLED:
                return "Uninstalled";
            default:
                // Any state constant not listed above maps to Unknown.
                return "Unknown";
        }
    }

}
