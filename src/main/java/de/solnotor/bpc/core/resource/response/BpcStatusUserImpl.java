/*
 * Reports, through Jackson getters, the server name, the maintenance mode flag, the loaded modules
 * and the installed bundles whose symbolic names mark them as BPC bundles. Each getter reads the
 * module manager, bundle context or core configuration anew on every call, so the output reflects
 * the state at serialization time. The fields and helpers are protected, so the administrator
 * status that extends this class can use them.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.core.license.LicenseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The status of this BPC server for a logged-in user: the name of the server, the maintenance
 * mode, the loaded modules ({id, version}) and the installed BPC bundles ({id, name, version}).
 * The administrator status extends it.
 */
public class BpcStatusUserImpl implements BpcStatus {

    /**
     * A bundle counts as BPC when its symbolic name starts with either prefix, e.g.
     * "de.solnotor.bpc.core" or "bpc-foo".
     */
    private static final String[] BPC_SYMBOLIC_NAME_PREFIXES = {"de.solnotor.bpc", "bpc-"};
    /**
     * ISO 8601 with milliseconds and an offset written as +01:00, or Z for UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    protected final BundleContext bundleContext;
    protected final ModuleManager moduleManager;
    protected final CoreBundleConfiguration coreBundleConfiguration;
    protected final LicenseService licenseService;

    public BpcStatusUserImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration,
            LicenseService licenseService) {
        this.bundleContext = bundleContext;
        this.moduleManager = moduleManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.licenseService = licenseService;
    }

    public String getBpcName() {
        return coreBundleConfiguration.getBpcName();
    }

    @JsonProperty("maintenanceModeEnabled")
    public Boolean isMaintenanceModeEnabled() {
        return coreBundleConfiguration.isMaintenanceModeEnabled();
    }

    /**
     * Per loaded module its ID and the version of its bundle, sorted by ID.
     */
    public List<Map<String, Object>> getLoadedModules() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Module module : moduleManager.getLoadedModules().values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", module.getModuleId());
            Bundle moduleBundle = module.getModuleBundle();
            // A module without a bundle gets a null version, and the key still appears in its
            // entry.
            entry.put("version", (moduleBundle == null) ? null : moduleBundle.getVersion().toString());
            result.add(entry);
        }
        // Sorting by ID makes the order independent of the map the module manager returns.
        result.sort(Comparator.comparing(entry -> (String) entry.get("id")));
        return result;
    }

    /**
     * The installed BPC bundles, sorted by bundle ID.
     */
    public List<Map<String, Object>> getAllBpcModules() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Bundles are kept in the order the bundle context lists them.
        for (Bundle bundle : bundleContext.getBundles()) {
            if (isBpcBundle(bundle)) {
                result.add(getBundleMap(bundle));
            }
        }
        return result;
    }

    /**
     * The bundle's "id", "name" (Bundle-Name, else the symbolic name) and "version"; a new map.
     */
    protected Map<String, Object> getBundleMap(Bundle bundle) {
        Map<String, Object> bundleMap = new LinkedHashMap<>();
        // The numeric bundle ID, not the symbolic name.
        bundleMap.put("id", bundle.getBundleId());
        String name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
        // Falls back to the symbolic name when the manifest has no Bundle-Name header.
        bundleMap.put("name", (name != null) ? name : bundle.getSymbolicName());
        bundleMap.put("version", bundle.getVersion().toString());
        return bundleMap;
    }

    /**
     * ISO 8601 with milliseconds and offset; null for null.
     */
    protected String formattedDate(Date date) {
        // A new formatter per call, as SimpleDateFormat instances are not thread-safe.
        return (date == null) ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static boolean isBpcBundle(Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        // A bundle without a symbolic name never counts as a BPC bundle.
        if (symbolicName != null) {
            for (String prefix : BPC_SYMBOLIC_NAME_PREFIXES) {
                if (symbolicName.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

}
