/*
 * Drives OpenSearchBpcPluginManagerImpl, the link from a server to the os-bpc-plugin websocket,
 * and watches it only through OSGi events. Each Server wraps its own embedded framework, an
 * EventManager, a handler that records events under the plugin topic, and one manager. Plugin
 * messages arrive as event properties keyed by message kind, so the tests read them from the
 * recorded events. The embedded OpenSearch is shared; the reconnect test instead runs a
 * BpcPluginWebsocketServer on a free port so it can stop and restart the plugin. Every
 * asynchronous effect is polled with await, which fails after 30 seconds.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager.PluginState;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager.WebsocketState;
import de.solnotor.bpc.core.EventManagerImpl;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.stubs.opensearch.plugin.BpcPluginHub;
import de.solnotor.bpc.stubs.opensearch.plugin.BpcPluginWebsocketServer;
import de.solnotor.bpc.test.EmbeddedFramework;
import de.solnotor.bpc.test.EmbeddedOpenSearch;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The manager's link to the os-bpc-plugin: each server in its own embedded Felix with EventAdmin,
 * the plugin the stand-in of stubs/opensearch (in the embedded OpenSearch, or its websocket
 * endpoint alone where the test must stop and restart it).
 */
class OpenSearchBpcPluginManagerImplTest {

    /**
     * Started once for the class; the first test uses its plugin URL and client, and the reconnect
     * test does not use it.
     */
    private static EmbeddedOpenSearch openSearch;

    @BeforeAll
    static void startOpenSearch() throws Exception {
        openSearch = new EmbeddedOpenSearch();
    }

    @AfterAll
    static void stopOpenSearch() throws Exception {
        openSearch.close();
    }

    @Test
    void serversGetMasterConnectedServersIndexOperationsAndBroadcastsAsEvents() throws Exception {
        // Two servers on the same plugin: the first to send its state info is made master, and
        // both are told so.
        try (Server a = new Server(openSearch.getPluginUrl()); Server b = new Server(openSearch.getPluginUrl())) {
            a.connect("A");
            // connect sent state info with uuid A, so A is named master; B connects later and is
            // also told A.
            assertEquals("A", a.awaitMessage("SetAsMasterServer", SetAsMasterServerWebsocketMessage.class).getServerUUID());
            b.connect("B");
            assertEquals("A", b.awaitMessage("SetAsMasterServer", SetAsMasterServerWebsocketMessage.class).getServerUUID());
            // A learns of B through the connected servers; B reports port 8182 because connect
            // gives that port to every uuid other than A.
            await(() -> a.manager.getConnectedServers() != null && a.manager.getConnectedServers().getConnectedServerByUUID("B") != null);
            assertEquals("8182", a.manager.getConnectedServers().getConnectedServerByUUID("B").getServerStateInfo().getServerHttpPort());

            FiltersDTO filters = new FiltersDTO();
            filters.addFilter(new FilterDTO("plugin-lookup", true));
            // A's filter covers plugin-lookup only. Indexing is repeated inside await because the
            // filter reaches the plugin asynchronously, so earlier writes may not be reported.
            a.manager.registerFilters(filters);
            await(() -> {
                index("plugin-lookup");
                return a.messages("IndexOperation").size() > 0;
            });
            // Written once the filter is in place; the later check that A's IndexOperation
            // messages all name only plugin-lookup shows this index was filtered out.
            index("plugin-other");

            // A broadcast posted on A's own event bus passes through the plugin and arrives at B
            // as a BroadcastMessage.
            a.post(EventManagerImpl.TOPIC_CONFIGURATION_BROADCAST, Map.of("type", "moduleUpdated", "moduleId", "_core"));
            BroadcastWebsocketMessage broadcast = b.awaitMessage("BroadcastMessage", BroadcastWebsocketMessage.class);
            assertTrue(broadcast.isType("moduleUpdated"));
            assertEquals("_core", broadcast.getData().get("moduleId"));
            assertTrue(a.messages("IndexOperation").stream().allMatch(m -> ((IndexOperationDTO) m).getIndexAndAliasNames().equals(Set.of("plugin-lookup"))));
            // B registered no filters, so it receives no index operations.
            assertEquals(List.of(), b.messages("IndexOperation"));

            // Closing A makes the plugin choose a new master, and B's second SetAsMasterServer
            // names B. Close is guarded, so the try-with-resources close of A afterwards does
            // nothing.
            a.close();
            await(() -> b.messages("SetAsMasterServer").size() == 2);
            assertEquals("B", ((SetAsMasterServerWebsocketMessage) b.messages("SetAsMasterServer").get(1)).getServerUUID());
        }
    }

    @Test
    void mapsMessagesToEventsAndRecordsWhatItCannotHandle() throws Exception {
        // No plugin URL and no connect: raw JSON is fed straight into handleMessage.
        try (Server server = new Server(null)) {
            OpenSearchBpcPluginManagerImpl manager = server.manager;
            manager.handleMessage("{\"type\":\"IndexDeleted\",\"msg\":{\"aliasOfBpcIndex\":\"bpc-x\"}}");
            manager.handleMessage("{\"type\":\"StartReplicationJobAction\",\"msg\":{\"jobName\":\"j\"}}");
            manager.handleMessage("{\"type\":\"GetBackupJobInfosAction\"}");
            assertEquals(Map.of("aliasOfBpcIndex", "bpc-x"), server.awaitMessage("IndexDeleted", Map.class));
            assertEquals(Map.of("jobName", "j"), server.awaitMessage("StartReplicationJobAction", Map.class));
            // GetBackupJobInfosAction carried no msg, yet its event property is an empty map.
            assertEquals(Map.of(), server.awaitMessage("GetBackupJobInfosAction", Map.class));
            // Messages that were handled leave the plugin state UNKNOWN and record no errors.
            assertEquals(PluginState.UNKNOWN, manager.getPluginState());
            assertEquals(List.of(), manager.getErrors());

            // Four inputs the manager cannot handle follow: an Error message, an unknown type, a
            // SetAsMasterServer without a body and text that is not JSON. Each adds one error, and
            // the state turns to ERRORS.
            manager.handleMessage("{\"type\":\"Error\",\"msg\":{\"message\":\"no server to take the action\"}}");
            manager.handleMessage("{\"type\":\"NoSuchKind\",\"msg\":{}}");
            manager.handleMessage("{\"type\":\"SetAsMasterServer\"}");
            manager.handleMessage("not json");
            assertEquals(PluginState.ERRORS, manager.getPluginState());
            List<String> errors = manager.getErrors().stream().map(OpenSearchBpcPluginError::getMessage).toList();
            assertEquals(4, errors.size(), errors.toString());
            assertTrue(errors.get(0).contains("no server to take the action"), errors.get(0));
            // The unknown type is quoted in its error message.
            assertTrue(errors.get(1).contains("'NoSuchKind'"), errors.get(1));
            // Events are posted asynchronously, so the pause lets any stray event arrive; only the
            // three handled messages may have produced one.
            Thread.sleep(200);
            assertEquals(3, server.events.size(), server.events.toString());
        }
    }

    @Test
    void statesFollowTheLinkAndFiltersAreSentAgainAfterReconnect() throws Exception {
        // The free port comes from a socket that is closed at once, so the manager first points at
        // a port where nothing listens.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        OpenSearchBpcPluginCollector collector = null;
        BpcPluginWebsocketServer plugin = null;
        try (Server server = new Server("ws://127.0.0.1:" + port + BpcPluginWebsocketServer.PATH)) {
            server.context.registerService(OpenSearchBpcPluginManager.class, server.manager, null);
            // The manager is registered as a service in the same context before the collector is
            // built and registered.
            collector = new OpenSearchBpcPluginCollector(server.context);
            collector.register();
            // Before any connect, both gauges read 0.
            assertGauges(0, 0);

            // No uuid, so connect does not wait for CONNECTED, which cannot come while nothing
            // listens.
            server.connect(null);
            await(() -> server.manager.getWebsocketState() == WebsocketState.DISCONNECTED_DUE_TO_ERROR);
            assertEquals(PluginState.NOT_ACCESSIBLE, server.manager.getPluginState());
            assertEquals(1, server.manager.getErrors().size());
            // After the failed link both gauges read 2, against 1 each once connected.
            assertGauges(2, 2);
            FiltersDTO filters = new FiltersDTO();
            filters.addFilter(new FilterDTO("plugin-lookup", true));
            // Filters registered while disconnected must reach the plugin once the link is up; the
            // last step checks this.
            server.manager.registerFilters(filters);

            // The manager reaches the plugin on its own once the plugin listens on the port.
            plugin = startPlugin(new BpcPluginHub(), port);
            server.awaitEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_CONNECTED);
            assertEquals(PluginState.ACCESSIBLE, server.manager.getPluginState());
            assertGauges(1, 1);

            plugin.stop();
            server.awaitEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_DISCONNECTED);
            assertTrue(server.manager.getWebsocketState() != WebsocketState.CONNECTED);
            assertEquals(PluginState.NOT_ACCESSIBLE, server.manager.getPluginState());
            // Disconnection drops the known connected servers.
            assertNull(server.manager.getConnectedServers());

            // The new hub starts without the earlier filters, so an IndexOperation for
            // plugin-lookup reaching the server shows the manager sent them again after
            // reconnecting. The operation is repeated inside await because reconnecting and
            // resending take time.
            BpcPluginHub hub = new BpcPluginHub();
            plugin = startPlugin(hub, port);
            await(() -> {
                hub.indexOperation("index", "1", "plugin-lookup", Set.of());
                return server.messages("IndexOperation").size() > 0;
            });
            assertEquals(WebsocketState.CONNECTED, server.manager.getWebsocketState());
        } finally {
            if (plugin != null) {
                plugin.stop();
            }
            if (collector != null) {
                collector.unregister();
            }
        }
    }

    private static BpcPluginWebsocketServer startPlugin(BpcPluginHub hub, int port) {
        BpcPluginWebsocketServer plugin = new BpcPluginWebsocketServer(hub, "127.0.0.1", port);
        plugin.start();
        return plugin;
    }

    /**
     * Reads both status gauges from the process-wide default registry; getSampleValue returns null
     * for a gauge that is not registered, so a missing collector fails here with a
     * NullPointerException.
     */
    private static void assertGauges(int websocket, int plugin) {
        assertEquals(websocket, CollectorRegistry.defaultRegistry.getSampleValue("bpc_es_bpc_plugin_status_websocket").intValue());
        assertEquals(plugin, CollectorRegistry.defaultRegistry.getSampleValue("bpc_es_bpc_plugin_status_plugin").intValue());
    }

    private static void index(String index) {
        try {
            // One document with immediate refresh in the shared node; the checked IOException is
            // wrapped so the call fits inside a BooleanSupplier.
            openSearch.getOpenSearchService().getClient().index(new IndexRequest(index).source(Map.of("field", "value"))
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms until the condition holds, failing after 30 s. The condition is
        // tested before the deadline, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "not within 30 s");
        }
    }

    /** One BPC server: its framework with an EventManager, the manager and the plugin events it fired. */
    private static final class Server implements AutoCloseable {

        /**
         * Each Server has its own framework and EventAdmin, so the events of A and B never mix.
         */
        private final EmbeddedFramework framework = new EmbeddedFramework();
        private final BundleContext context = framework.getBundleContext();
        private final OpenSearchBpcPluginManagerImpl manager;
        /**
         * Filled by EventAdmin delivery threads while the test thread reads it, hence the
         * copy-on-write list.
         */
        private final List<Event> events = new CopyOnWriteArrayList<>();
        /**
         * Lets close run once, since the first test closes A itself before try-with-resources
         * closes it again.
         */
        private boolean closed;

        Server(String pluginUrl) throws Exception {
            context.registerService(EventManager.class, new EventManagerImpl(context), null);
            // Records every event whose topic matches the os-bpc-plugin wildcard, which carries
            // plugin messages and link state.
            Hashtable<String, Object> topics = new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "de/solnotor/os-bpc-plugin/*"));
            context.registerService(EventHandler.class, events::add, topics);
            // Built last, so the EventManager and the recording handler exist before the manager
            // does.
            manager = new OpenSearchBpcPluginManagerImpl(context, pluginUrl);
        }

        /** Starts the link as the loaded core module does and, given a UUID, sends the state info. */
        void connect(String uuid) throws Exception {
            // After init, the _core module-loaded event is posted, as the loaded core module would
            // post it, to start the link.
            manager.init();
            post(EventRegistration.TOPIC_BACKEND_MODULE_LOADED, Map.of(EventRegistration.PROPERTY_MODULE_ID, "_core"));
            if (uuid != null) {
                awaitEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_CONNECTED);
                assertEquals(WebsocketState.CONNECTED, manager.getWebsocketState());
                // The state info goes out on the manager's own topic, with port 8181 for A and
                // 8182 for every other uuid.
                post(OpenSearchBpcPluginManagerImpl.TOPIC_SEND_STATE_INFO_MESSAGE, Map.of("msg", new ServerStateInfoDTO(uuid, "4.4.10", "host", "127.0.0.1",
                        uuid.equals("A") ? "8181" : "8182", null, "bpc", "http://127.0.0.1/", false, true, false)));
            }
        }

        void post(String topic, Map<String, Object> properties) {
            // postEvent delivers asynchronously, which is why every effect in the tests is
            // awaited.
            context.getService(context.getServiceReference(EventAdmin.class)).postEvent(new Event(topic, properties));
        }

        void awaitEvent(String topic) throws InterruptedException {
            await(() -> events.stream().anyMatch(event -> event.getTopic().equals(topic)));
        }

        List<Object> messages(String kind) {
            // A message kind is the name of the event property that carries it, and events without
            // that property are skipped; the result keeps the order the events arrived in.
            return events.stream().filter(event -> event.getProperty(kind) != null).map(event -> event.getProperty(kind)).toList();
        }

        <T> T awaitMessage(String kind, Class<T> type) throws InterruptedException {
            await(() -> !messages(kind).isEmpty());
            // Returns the first message of the kind; later ones, such as the second
            // SetAsMasterServer, are read through messages().
            return type.cast(messages(kind).get(0));
        }

        @Override
        public void close() throws Exception {
            if (!closed) {
                closed = true;
                // The manager is destroyed while the framework whose services it uses is still
                // running.
                manager.destroy();
                framework.close();
            }
        }
    }
}
