/*
 * Embeds an OpenSearch node, waits until it is usable and exposes its bound ports; start builds
 * the settings, StubNode loads PLUGINS from the classpath, and close or the shutdown hook in main
 * stops it.
 */
package de.solnotor.bpc.stubs.opensearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.solnotor.bpc.stubs.opensearch.plugin.BpcPluginStub;
import de.solnotor.bpc.stubs.opensearch.plugin.BpcPluginWebsocketServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.Version;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.analysis.common.CommonAnalysisPlugin;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.env.Environment;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.index.mapper.MapperExtrasPlugin;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.ingest.common.IngestCommonPlugin;
import org.opensearch.join.ParentJoinPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessPlugin;
import org.opensearch.percolator.PercolatorPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.script.mustache.MustachePlugin;
import org.opensearch.transport.Netty4Plugin;

/**
 * Stands in for the OpenSearch server's distribution: the real OpenSearch server code
 * (org.opensearch:opensearch), embedded as a single node on 127.0.0.1 with the modules the product
 * uses loaded from the classpath instead of a plugins folder, and with the stand-in of the product's
 * os-bpc-plugin ({@link BpcPluginStub}), whose websocket endpoint is
 * ws://127.0.0.1:{plugin port}/os-bpc-plugin.
 */
public final class OpenSearchStub implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchStub.class);

    /** The server's modules and plugins, loaded from the classpath. */
    static final List<Class<? extends Plugin>> PLUGINS = List.of(
            Netty4Plugin.class,
            ReindexPlugin.class,
            PercolatorPlugin.class,
            MustachePlugin.class,
            ParentJoinPlugin.class,
            MapperExtrasPlugin.class,
            CommonAnalysisPlugin.class,
            IngestCommonPlugin.class,
            PainlessPlugin.class,
            AttachmentProcessorStub.class,
            BpcPluginStub.class);

    private final Node node;
    private final int httpPort;
    private final int pluginPort;
    private boolean closed;

    private OpenSearchStub(Node node, int httpPort, int pluginPort) {
        this.node = node;
        this.httpPort = httpPort;
        this.pluginPort = pluginPort;
    }

    /**
     * Starts a single-node server on 127.0.0.1 keeping its data and snapshots under homeDir, and
     * returns once the cluster health is yellow; the os-bpc-plugin stand-in listens on a free port.
     */
    public static OpenSearchStub start(Path homeDir, int httpPort, int transportPort) throws Exception {
        return start(homeDir, httpPort, transportPort, 0);
    }

    /**
     * As {@link #start(Path, int, int)}, with the port of the os-bpc-plugin stand-in (0: a free one).
     */
    public static OpenSearchStub start(Path homeDir, int httpPort, int transportPort, int pluginPort) throws Exception {
        Path home = homeDir.toAbsolutePath();
        Path snapshots = home.resolve("snapshots");
        Files.createDirectories(snapshots);
        // The disk allocation thresholds are switched off here, whereas the real server enables
        // them by default, so shards are still allocated on a nearly full disk.
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.repo", snapshots.toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", transportPort)
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .put(BpcPluginStub.PORT_SETTING_NAME, pluginPort)
                .build();
        Environment environment = InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "bpc-opensearch");
        Node node = new StubNode(environment, PLUGINS);
        try {
            node.start();
            ClusterHealthResponse health = node.client().admin().cluster().prepareHealth()
                    .setWaitForYellowStatus().setTimeout(TimeValue.timeValueMinutes(2)).get();
            if (health.isTimedOut()) {
                throw new IllegalStateException("OpenSearch did not reach yellow, status " + health.getStatus());
            }
            // The real server's default is one replica; with 0, indices created afterwards without
            // a replica count get no replicas and can turn green on this single node.
            node.client().admin().cluster().prepareUpdateSettings()
                    .setPersistentSettings(Settings.builder().put("cluster.default_number_of_replicas", 0)).get();
            int port = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
            int boundPluginPort = node.injector().getInstance(BpcPluginWebsocketServer.class).getBoundPort();
            LOGGER.info("OpenSearch {} started on http://127.0.0.1:{}, home {}; os-bpc-plugin on ws://127.0.0.1:{}{}", Version.CURRENT, port, home,
                    boundPluginPort, BpcPluginWebsocketServer.PATH);
            return new OpenSearchStub(node, port, boundPluginPort);
        } catch (Exception | Error e) {
            node.close();
            throw e;
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * @return the port of the os-bpc-plugin stand-in's websocket endpoint, -1 when it could not listen
     */
    public int getPluginPort() {
        return pluginPort;
    }

    /**
     * @return the websocket URL of the os-bpc-plugin stand-in
     */
    public String getPluginUrl() {
        return "ws://127.0.0.1:" + pluginPort + BpcPluginWebsocketServer.PATH;
    }

    /**
     * Stops the node and waits for it to release its files.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            node.close();
            if (!node.awaitClose(30, TimeUnit.SECONDS)) {
                LOGGER.warn("OpenSearch did not stop within 30 s");
            }
        } catch (Exception e) {
            LOGGER.warn("Stopping OpenSearch failed", e);
        }
    }

    /**
     * Runs the server until the process is stopped (SIGTERM); settings from the system properties
     * bpc.opensearch.home, bpc.opensearch.http.port, bpc.opensearch.transport.port and
     * bpc.opensearch.plugin.port (the os-bpc-plugin stand-in, 9400 if not set).
     */
    public static void main(String[] args) throws Exception {
        Path home = Paths.get(System.getProperty("bpc.opensearch.home", "run/opensearch"));
        int httpPort = Integer.getInteger("bpc.opensearch.http.port", 9200);
        int transportPort = Integer.getInteger("bpc.opensearch.transport.port", 9300);
        int pluginPort = Integer.getInteger("bpc.opensearch.plugin.port", 9400);
        OpenSearchStub stub;
        try {
            stub = start(home, httpPort, transportPort, pluginPort);
        } catch (Exception e) {
            LOGGER.error("OpenSearch failed to start", e);
            LogManager.shutdown();
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Stopping OpenSearch");
            stub.close();
            LogManager.shutdown();
        }, "opensearch-stub-shutdown"));
        System.out.println(stub.getPluginPort() < 0 ? "os-bpc-plugin stand-in not listening (see the log)" : "os-bpc-plugin stand-in on " + stub.getPluginUrl());
        System.out.println("OpenSearch stub ready on http://127.0.0.1:" + stub.getHttpPort());
        new CountDownLatch(1).await();
    }

    /** A node with the given plugins taken from the classpath (the constructor for that is protected). */
    private static final class StubNode extends Node {

        StubNode(Environment environment, Collection<Class<? extends Plugin>> plugins) {
            super(environment, plugins, true);
        }
    }
}
