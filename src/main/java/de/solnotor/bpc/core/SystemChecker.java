package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Watches the free disk space of the OpenSearch nodes: when a node has less space available than
 * the maintenance mode file system limit of the core bundle configuration, it enables the
 * maintenance mode. Once every node has enough space again it removes the read-only blocks
 * OpenSearch may have put on the indices and disables the maintenance mode, but only if it was
 * this checker that enabled it.
 */
public class SystemChecker extends Checker {

    private static final Logger LOGGER = LogManager.getLogger(SystemChecker.class);

    private static final long BYTES_PER_MB = 1024L * 1024L;

    private final BundleContext bundleContext;
    private final CoreModule coreModule;

    /** Whether this checker enabled the maintenance mode because of low disk space. */
    private boolean maintenanceModeEnabledByThisChecker;

    public SystemChecker(BundleContext bundleContext, CoreModule coreModule, int intervalInSeconds) {
        super("bpc-system-checker", intervalInSeconds);
        this.bundleContext = bundleContext;
        this.coreModule = coreModule;
    }

    @Override
    protected void check() {
        try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
            OpenSearchService oss = openSearchServiceTracker.getService();
            long limitInMB = coreModule.getMaintenanceModeFileSystemLimitInMB();
            long availableInMB = getLowestAvailableSpaceInMB(oss.getFilesystemStats());
            if (availableInMB < 0) {
                LOGGER.warn("The OpenSearch nodes reported no file system stats");
                return;
            }
            LOGGER.debug("Lowest available disk space of the OpenSearch nodes: {} MB (limit {} MB)", availableInMB, limitInMB);

            if (coreModule.isMaintenanceModeUpdateAlreadyRunning()) {
                return;
            }
            if (availableInMB < limitInMB) {
                if (!coreModule.isMaintenanceModeEnabled()) {
                    LOGGER.warn("Only {} MB disk space available on an OpenSearch node (limit {} MB): enabling the maintenance mode", availableInMB, limitInMB);
                    maintenanceModeEnabledByThisChecker = true;
                    coreModule.enableMaintenanceMode(true);
                }
            } else if (maintenanceModeEnabledByThisChecker) {
                LOGGER.info("{} MB disk space available again on the OpenSearch nodes (limit {} MB): disabling the maintenance mode", availableInMB, limitInMB);
                oss.removeAllReadOnlyFlags();
                coreModule.disableMaintenanceMode(true);
                maintenanceModeEnabledByThisChecker = false;
            }
        } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
            LOGGER.warn("The system check could not read the disk space: {}", ex.getMessage());
        }
    }

    /**
     * @param filesystemStats the answer of {@code GET /_nodes/stats/fs}
     * @return the lowest {@code fs.total.available_in_bytes} of the nodes in MB, -1 when no node
     *         tells it
     */
    @SuppressWarnings("unchecked")
    static long getLowestAvailableSpaceInMB(Map<String, Object> filesystemStats) {
        long lowest = -1;
        Map<String, Object> nodes = MapUtil.getValueAsMap(filesystemStats, "nodes", Map.of());
        for (Object node : nodes.values()) {
            if (node instanceof Map) {
                Map<String, Object> fs = MapUtil.getValueAsMap((Map<String, Object>) node, "fs", Map.of());
                Map<String, Object> total = MapUtil.getValueAsMap(fs, "total", Map.of());
                long available = MapUtil.getValueAsLong(total, "available_in_bytes", -1);
                if (available >= 0 && (lowest < 0 || available / BYTES_PER_MB < lowest)) {
                    lowest = available / BYTES_PER_MB;
                }
            }
        }
        return lowest;
    }

}
