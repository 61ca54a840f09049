/*
 * Publishes the state reported by the tracked OpenSearchBpcPluginManager service as two Prometheus
 * gauges: the websocket state and the plugin state. The constructor opens a service tracker on the
 * bundle context. collect() reads both states on every scrape and maps each enum constant to a
 * fixed integer. unregister() removes this collector from the default registry and stops its
 * trackers. The two gauges are read in separate try blocks, so a failure while reading one still
 * lets the other be reported.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Prometheus metrics collector for the communication with the BPC plugin in OpenSearch.
 */
@SuppressWarnings({"java:S1192"})
public class OpenSearchBpcPluginCollector extends Collector {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginCollector.class);

    // Created once in the constructor and queried on every scrape, so each call to collect() sees
    // whichever manager service is currently tracked.
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;


    public OpenSearchBpcPluginCollector(BundleContext bundleContext) {
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
    }

    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        // stopAll receives this collector instance, whose only tracker is the one opened in the
        // constructor.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> metricFamilies = new ArrayList<>();
        try {
            OpenSearchBpcPluginManager.WebsocketState websocketState = openSearchBpcPluginManagerTracker.getService().getWebsocketState();
            // These integers are the published metric values and must match the help text of the
            // gauge, e.g. CONNECTED yields 1.
            int metricWebsocketState = switch (websocketState) {
                case DISCONNECTED -> 0;
                case CONNECTED -> 1;
                case DISCONNECTED_DUE_TO_ERROR -> 2;
            };
            metricFamilies.add(new GaugeMetricFamily("bpc_es_bpc_plugin_status_websocket", "Status of the websocket connection (0=disconnected, 1=connected, 2=error)", metricWebsocketState));
        } catch (Throwable ignored) {}

        // Any Throwable in either block is swallowed, so a failing read leaves only that gauge out
        // of the scrape.
        try {
            OpenSearchBpcPluginManager.PluginState pluginState = openSearchBpcPluginManagerTracker.getService().getPluginState();
            int metricPluginState = switch (pluginState) {
                case UNKNOWN -> 0;
                case ACCESSIBLE -> 1;
                case NOT_ACCESSIBLE -> 2;
                case ERRORS -> 3;
            };
            metricFamilies.add(new GaugeMetricFamily("bpc_es_bpc_plugin_status_plugin", "Status of the plugin (0=unknown, 1=accessible, 2=not accessible, 3=errors)", metricPluginState));
        } catch (Throwable ignored) {}
        // Empty when both blocks failed, in which case the scrape shows neither gauge.
        return metricFamilies;
    }
}
