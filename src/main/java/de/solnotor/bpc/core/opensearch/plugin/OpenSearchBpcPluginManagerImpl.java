/*
 * Keeps one websocket between this server and the OpenSearch plugin and bridges it to the OSGi
 * event system. All outgoing work (filter registration, state info, broadcasts) and all incoming
 * frames are queued onto one single-thread dispatcher. As a result, fields such as linkStarted and
 * lastConnectFailed are touched only on that thread, and messages keep their order. init must run
 * first, since it creates the dispatcher and registers the forwarding handler; the first connect
 * then waits for the core module. Every failed connect or lost socket schedules a new connect
 * after a fixed delay, until destroy sets closed, stops the dispatcher and closes the socket.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.EventManagerImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The link of this BPC server to the os-bpc-plugin inside OpenSearch: one websocket to the URL of
 * the system property {@value #PLUGIN_URL_PROPERTY}, opened once the core module is loaded and again
 * after each loss.
 * <p>
 * Each frame is a JSON object {@code {"type": <kind>, "msg": <payload>}}. This server sends
 * {@value #MESSAGE_SERVER_STATE_INFO} (payload ServerStateInfoDTO, plus {@code loadedModules}),
 * {@value #MESSAGE_REGISTER_FILTERS} (FiltersDTO), {@value #MESSAGE_UNREGISTER_ALL_FILTERS} and
 * {@code BroadcastMessage} (BroadcastWebsocketMessage). The plugin sends
 * {@value #MESSAGE_CONNECTED_SERVERS} (ConnectedServersDTO, kept for {@link #getConnectedServers()}),
 * {@value #MESSAGE_ERROR} ({@code {"message": ...}}) and the messages that become events on
 * {@link EventRegistration#TOPIC_OPENSEARCH_PLUGIN_MESSAGE} with the kind as property name:
 * {@code SetAsMasterServer} (SetAsMasterServerWebsocketMessage), {@code IndexOperation}
 * (IndexOperationDTO), {@code BroadcastMessage} (BroadcastWebsocketMessage), {@code IndexDeleted}
 * (a map with {@code aliasOfBpcIndex}) and the replication and backup job actions of CoreModule
 * (their payload as read from JSON); the kinds are the event property names of CoreModule.
 * <p>
 * It forwards the state info events ({@value #TOPIC_SEND_STATE_INFO_MESSAGE}, property
 * {@code msg}) and the configuration broadcasts ({@link EventManagerImpl#TOPIC_CONFIGURATION_BROADCAST})
 * to the plugin, and sends the state info again when a module was loaded, so the plugin knows the
 * loaded modules. All sends, incoming messages and state changes are handled on one thread, in order.
 */
public class OpenSearchBpcPluginManagerImpl implements OpenSearchBpcPluginManager {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginManagerImpl.class);

    /** The system property with the websocket URL of the plugin, e.g. ws://127.0.0.1:9400/os-bpc-plugin. */
    public static final String PLUGIN_URL_PROPERTY = "de.solnotor.bpc.core.opensearch.plugin.url";

    /** CoreModule asks to send this server's state info; property {@code msg} (ServerStateInfoDTO). */
    public static final String TOPIC_SEND_STATE_INFO_MESSAGE = "de/solnotor/os-bpc-plugin-send-state-info-message";

    /**
     * Values of the type field of a frame; handleMessage compares them as exact, case-sensitive
     * strings.
     */
    static final String MESSAGE_SERVER_STATE_INFO = "ServerStateInfo";
    static final String MESSAGE_REGISTER_FILTERS = "RegisterFilters";
    static final String MESSAGE_UNREGISTER_ALL_FILTERS = "UnregisterAllFilters";
    static final String MESSAGE_CONNECTED_SERVERS = "ConnectedServers";
    static final String MESSAGE_ERROR = "Error";

    /* The kinds of the plugin's messages that become events, named as the event properties of CoreModule. */
    static final String MESSAGE_SET_AS_MASTER_SERVER = "SetAsMasterServer";
    static final String MESSAGE_INDEX_OPERATION = "IndexOperation";
    static final String MESSAGE_INDEX_DELETED = "IndexDeleted";
    static final String MESSAGE_BROADCAST = "BroadcastMessage";

    /** The kinds of action messages the plugin relays; they become events with their payload as read. */
    static final Set<String> ACTION_MESSAGES = Set.of(
            "StartReplicationJobAction",
            "StopReplicationJobAction",
            "ForcedStartOfReplicationJobAction",
            "RestartOfReplicationJobAction",
            "RefreshLookupJoinsOfReplicationJobAction",
            "RefreshLookupJoinsOfAllReplicationJobsAction",
            "ClearLookupJoinCachesOfReplicationJobsAction",
            "GetReplicationJobStatsAction",
            "GetBackupJobInfosAction",
            "DeleteBackupJobAction",
            "StartBackupJobAction",
            "ScheduleBackupJobAction");

    /** The ID of the core module, which sends this server's state info. */
    static final String CORE_MODULE_ID = "_core";

    /**
     * addError keeps only the newest 20 errors. Every reconnect waits 10 s. The send timeout also
     * bounds how long destroy waits for the dispatcher to stop.
     */
    static final int MAX_ERRORS = 20;
    static final long RECONNECT_DELAY_SECONDS = 10;
    private static final long SEND_TIMEOUT_SECONDS = 10;

    private final BundleContext bundleContext;
    private final URI pluginUri;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Guarded by its own monitor rather than by this, so getErrors can copy it while the
     * dispatcher adds to it; the oldest entry is first.
     */
    private final LinkedList<OpenSearchBpcPluginError> errors = new LinkedList<>();

    /**
     * Single-thread executor that runs all link work in order. It is volatile because destroy
     * nulls it while execute and scheduleReconnect read it from other threads.
     */
    private volatile ScheduledExecutorService dispatcher;
    /**
     * Created in init only when a URL is set; connect checks pluginUri before using it.
     */
    private HttpClient httpClient;
    private ServiceRegistration<EventHandler> eventHandlerRegistration;

    /**
     * Set once by destroy. The callbacks check it, so nothing reconnects, stores a socket or fires
     * link events after shutdown.
     */
    private volatile boolean closed;
    private volatile WebSocket webSocket;
    private volatile WebsocketState websocketState = WebsocketState.DISCONNECTED;
    private volatile PluginState pluginState = PluginState.UNKNOWN;
    private volatile ConnectedServersDTO connectedServers;
    /** The state info sent last, sent again with the loaded modules when a module was loaded. */
    private volatile ServerStateInfoDTO lastServerStateInfo;
    /** The filters registered last, sent again after a reconnect; null when none. */
    private volatile FiltersDTO currentFilters;
    /**
     * Read and written only on the dispatcher thread, so it needs no volatile. onOpened resets it,
     * so the first failure of the next streak is again logged as a warning.
     */
    private boolean lastConnectFailed;
    /** Whether the websocket was opened once; it is opened once the core module is loaded. */
    private boolean linkStarted;

    /**
     * The plugin URL comes from the system property {@value #PLUGIN_URL_PROPERTY}; without it the
     * manager stays disconnected.
     */
    public OpenSearchBpcPluginManagerImpl(BundleContext bundleContext) {
        this(bundleContext, System.getProperty(PLUGIN_URL_PROPERTY));
    }

    public OpenSearchBpcPluginManagerImpl(BundleContext bundleContext, String pluginUrl) {
        this.bundleContext = bundleContext;
        // A null or empty URL leaves pluginUri null, which init and connect treat as do not
        // connect. Surrounding spaces are trimmed. A malformed URL makes URI.create throw
        // IllegalArgumentException from this constructor.
        this.pluginUri = StringUtil.isNullOrEmpty(pluginUrl) ? null : URI.create(pluginUrl.trim());
        // Each use calls getService, which can throw ServiceNotFoundException; every caller here
        // catches it and carries on without that service.
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    /**
     * Registers the handler of the events to forward and opens the websocket.
     */
    public synchronized void init() {
        LOGGER.info("init pluginUrl={}", pluginUri);
        // With one thread, the order in which tasks are queued is the order in which they run.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactoryWithNamePrefix("bpc-core-os-bpc-plugin"));
        // Reconnects scheduled for later are dropped at shutdown instead of running after destroy.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        dispatcher = executor;

        // Without a bundle context no handler is registered, so no event is forwarded to the
        // plugin.
        if (bundleContext != null) {
            Hashtable<String, Object> properties = new Hashtable<>();
            // One handler takes all three topics and switches on the topic. The module-loaded
            // topic is also what starts the link when the core module arrives after init.
            properties.put(EventConstants.EVENT_TOPIC, new String[] {TOPIC_SEND_STATE_INFO_MESSAGE,
                    EventManagerImpl.TOPIC_CONFIGURATION_BROADCAST, EventRegistration.TOPIC_BACKEND_MODULE_LOADED});
            eventHandlerRegistration = bundleContext.registerService(EventHandler.class, new ForwardingEventHandler(), properties);
        }

        // The handler stays registered even without a URL. Every send then ends in sendNow, which
        // finds no socket and drops the message.
        if (pluginUri == null) {
            LOGGER.warn("No URL of the os-bpc-plugin is set (system property {}): no master election, no other servers, no index operations.", PLUGIN_URL_PROPERTY);
            return;
        }
        // Shared by all connect attempts; the 10 s timeout bounds each connection attempt.
        httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        try {
            // Finds a core module that was loaded before the handler was registered; later loads
            // reach coreModuleLoaded through the event handler.
            if (moduleManagerTracker.getService().getModule(CORE_MODULE_ID) != null) {
                coreModuleLoaded();
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.debug("No ModuleManager yet: the link starts when the core module is loaded");
        }
    }

    /**
     * The core module answers the connected event with this server's state info, so the websocket
     * is opened once it is loaded. A core module loaded again while connected gets the connected
     * event again.
     */
    private void coreModuleLoaded() {
        // Runs on the dispatcher, so linkStarted needs no locking even though init and the event
        // handler both call this.
        execute(() -> {
            // The first load opens the socket. A later load while connected fires the connected
            // event again. A later load while disconnected does nothing here and leaves
            // reconnecting to the connect cycle.
            if (!linkStarted) {
                linkStarted = true;
                connect();
            } else if (webSocket != null) {
                fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_CONNECTED, "url", pluginUri.toString());
            }
        });
    }

    /**
     * Closes the websocket and stops the reconnects and the forwarding.
     */
    public synchronized void destroy() {
        LOGGER.info("destroy");
        // Set first, so tasks already queued or in flight see it and stop instead of reconnecting.
        closed = true;
        if (eventHandlerRegistration != null) {
            try {
                // Unregistered before the dispatcher stops, so no new forwarding tasks arrive
                // while it shuts down.
                eventHandlerRegistration.unregister();
            } catch (IllegalStateException ex) {
                LOGGER.debug("The event handler was already unregistered");
            }
            eventHandlerRegistration = null;
        }
        if (dispatcher != null) {
            // shutdownNow interrupts a running send and drops queued tasks, including sends not
            // yet made. The wait is bounded by the send timeout.
            dispatcher.shutdownNow();
            try {
                dispatcher.awaitTermination(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            dispatcher = null;
        }
        // Cleared before closing, so the getters and any late sendNow see no socket.
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            try {
                // A normal close is tried for at most 2 s. abort then releases the socket whether
                // or not the close got through.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "server stops").get(2, TimeUnit.SECONDS);
            } catch (Exception ex) {
                LOGGER.debug("Closing the websocket failed", ex);
            }
            ws.abort();
        }
        websocketState = WebsocketState.DISCONNECTED;
        connectedServers = null;
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public WebsocketState getWebsocketState() {
        return websocketState;
    }

    @Override
    public PluginState getPluginState() {
        return pluginState;
    }

    @Override
    public List<OpenSearchBpcPluginError> getErrors() {
        // Returns a copy, so callers can iterate while the dispatcher adds errors.
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    @Override
    public ConnectedServersDTO getConnectedServers() {
        return connectedServers;
    }

    @Override
    public void registerFilters(FiltersDTO filters) throws JsonGenerationException {
        LOGGER.info("registerFilters filters={}", filters);
        // Built before currentFilters changes, so filters that cannot be serialized throw
        // JsonGenerationException. In that case the previous filters stay the ones re-sent on
        // reconnect.
        String message = toMessage(MESSAGE_REGISTER_FILTERS, filters);
        // Remembered even while disconnected; onOpened sends them again on every connect.
        currentFilters = filters;
        send(message);
    }

    @Override
    public void unregisterAllFilters(OpenSearchService openSearchService) throws JsonGenerationException {
        LOGGER.info("unregisterAllFilters");
        String message = toMessage(MESSAGE_UNREGISTER_ALL_FILTERS, null);
        // Cleared so that a reconnect registers no filters.
        currentFilters = null;
        send(message);
    }

    // ---- the websocket

    private void connect() {
        // A scheduled reconnect can still run after destroy began, so closed is checked again
        // here.
        if (closed || pluginUri == null) {
            return;
        }
        LOGGER.debug("connect {}", pluginUri);
        try {
            // buildAsync returns at once. Success is reported through PluginListener.onOpen, and
            // failure through this completion, which is moved back onto the dispatcher.
            httpClient.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .buildAsync(pluginUri, new PluginListener())
                    .whenComplete((ws, ex) -> {
                        if (ex != null) {
                            execute(() -> onConnectFailed(ex));
                        }
                    });
        } catch (Exception ex) {
            // Errors thrown synchronously by the builder, such as a URI whose scheme is not ws or
            // wss, are handled on the calling thread, which is the dispatcher when connect runs
            // through execute or a scheduled reconnect.
            onConnectFailed(ex);
        }
    }

    private void onConnectFailed(Throwable ex) {
        if (closed) {
            return;
        }
        // Both states are set on every failed attempt; only the log level and the error entry
        // depend on whether this is the first failure in a row.
        websocketState = WebsocketState.DISCONNECTED_DUE_TO_ERROR;
        pluginState = PluginState.NOT_ACCESSIBLE;
        // Only the first failure in a row is kept and logged as warning, the retries every few
        // seconds would push all other errors out.
        if (!lastConnectFailed) {
            LOGGER.warn("Could not connect to the os-bpc-plugin at {}; retrying every {} s: {}", pluginUri, RECONNECT_DELAY_SECONDS, ex.toString());
            addError("Could not connect to the os-bpc-plugin at " + pluginUri, ex);
        } else {
            LOGGER.debug("Could not connect to the os-bpc-plugin at {}: {}", pluginUri, ex.toString());
        }
        lastConnectFailed = true;
        scheduleReconnect();
    }

    private void onOpened(WebSocket ws) {
        // destroy may have run while the handshake was in flight; the new socket is then aborted
        // and never stored.
        if (closed) {
            ws.abort();
            return;
        }
        LOGGER.info("Connected to the os-bpc-plugin at {}", pluginUri);
        // Stored before the filters are re-sent, because sendNow reads this field.
        webSocket = ws;
        lastConnectFailed = false;
        websocketState = WebsocketState.CONNECTED;
        pluginState = PluginState.ACCESSIBLE;
        // This runs on the dispatcher. Any state info a listener sends in reply goes through send
        // and is queued behind this task, so it leaves after the filters below.
        fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_CONNECTED, "url", pluginUri.toString());

        FiltersDTO filters = currentFilters;
        if (filters != null) {
            try {
                // Uses sendNow rather than send because this already runs on the dispatcher; the
                // filters therefore go out before anything queued later.
                sendNow(toMessage(MESSAGE_REGISTER_FILTERS, filters));
            } catch (JsonGenerationException ex) {
                addError("Failed to register the filters again", ex);
            }
        }
    }

    /**
     * @param error null when the plugin closed the websocket, else what broke it
     */
    private void onClosed(WebSocket ws, Throwable error) {
        // Ignores callbacks for a socket that was already replaced or dropped. For example, the
        // listener's onClose after a failed send finds webSocket already null and returns, so one
        // loss schedules exactly one reconnect.
        if (ws != webSocket || closed) {
            return;
        }
        webSocket = null;
        connectedServers = null;
        pluginState = PluginState.NOT_ACCESSIBLE;
        if (error == null) {
            LOGGER.warn("The os-bpc-plugin closed the websocket");
            websocketState = WebsocketState.DISCONNECTED;
        } else {
            LOGGER.warn("The websocket to the os-bpc-plugin broke: {}", error.toString());
            websocketState = WebsocketState.DISCONNECTED_DUE_TO_ERROR;
            addError("The websocket to the os-bpc-plugin broke", error);
        }
        // abort releases the socket whatever state the close left it in.
        ws.abort();
        // Fired for a clean close and for an error alike, so listeners react the same way to both.
        fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_DISCONNECTED, "url", pluginUri.toString());
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        // Read once into a local, because destroy can null the field at the same time.
        ScheduledExecutorService executor = dispatcher;
        if (closed || executor == null) {
            return;
        }
        try {
            // Fixed delay with no backoff: a plugin that is down for a minute sees about six
            // attempts.
            executor.schedule(this::connect, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // Reached when the executor rejects the task after shutdown.
            LOGGER.debug("No reconnect: the manager stops");
        }
    }

    private void execute(Runnable task) {
        ScheduledExecutorService executor = dispatcher;
        if (closed || executor == null) {
            return;
        }
        try {
            // Each task is wrapped so that its exception is logged and the next queued task still
            // runs.
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Exception ex) {
                    LOGGER.error("Failed to handle the os-bpc-plugin link", ex);
                }
            });
        } catch (Exception ex) {
            // Reached when the executor rejects the task after shutdown; the task is dropped.
            LOGGER.debug("Dropped: the manager stops");
        }
    }

    /**
     * Receives the frames of the plugin; the handling runs on the dispatcher thread.
     */
    private class PluginListener implements WebSocket.Listener {

        /**
         * Collects the fragments of one text message. The listener is called one invocation at a
         * time, so no locking is needed.
         */
        private final StringBuilder text = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            // The socket is stored only on the dispatcher, after every task queued earlier has
            // run.
            execute(() -> onOpened(ws));
            // Asks for one message at a time; each onText requests the next one, so frames keep
            // arriving.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String message = text.toString();
                // Reset before the next fragment arrives, so two messages never run together; the
                // string handed to the dispatcher no longer depends on the builder.
                text.setLength(0);
                execute(() -> handleMessage(message));
            }
            ws.request(1);
            // Returning null lets the client reuse the data right away, which is fine because it
            // was already appended or copied.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            LOGGER.debug("onClose statusCode={}, reason={}", statusCode, reason);
            execute(() -> onClosed(ws, null));
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // An error is handled as a broken connection and takes the same path as a close.
            execute(() -> onClosed(ws, error));
        }
    }

    // ---- messages

    /**
     * Handles one message of the plugin: keeps the connected servers, records the plugin's errors
     * and fires the event of every other known kind.
     */
    void handleMessage(String message) {
        LOGGER.debug("handleMessage message={}", message);
        String type = null;
        try {
            Map<String, Object> envelope = JsonUtil.getInstance().jsonStringAsMap(message);
            // A missing type is rejected just below, and a type that is not a string makes the
            // cast throw; both end in the catch as an error entry.
            type = (envelope != null) ? (String) envelope.get("type") : null;
            Object payload = (envelope != null) ? envelope.get("msg") : null;
            if (type == null) {
                throw new IllegalArgumentException("The message has no type");
            }

            JsonUtil json = JsonUtil.getInstance();
            switch (type) {
                case MESSAGE_CONNECTED_SERVERS:
                    // Replaced as a whole with each update, and cleared again on close and on
                    // destroy.
                    connectedServers = json.convertJavaContainerToPojo(payload, ConnectedServersDTO.class);
                    break;
                case MESSAGE_ERROR:
                    // Accepts an object with a message field or a bare payload.
                    Object errorMessage = (payload instanceof Map) ? ((Map<?, ?>) payload).get("message") : payload;
                    LOGGER.warn("The os-bpc-plugin reported an error: {}", errorMessage);
                    // Any plugin error or unreadable message sets ERRORS, which stays until the
                    // socket closes or reconnects.
                    pluginState = PluginState.ERRORS;
                    addError("The os-bpc-plugin reported an error: " + errorMessage, null);
                    break;
                case MESSAGE_SET_AS_MASTER_SERVER:
                    // Converted to typed objects, so event listeners receive the DTOs rather than
                    // maps.
                    firePluginEvent(type, json.convertJavaContainerToPojo(payload, SetAsMasterServerWebsocketMessage.class));
                    break;
                case MESSAGE_INDEX_OPERATION:
                    firePluginEvent(type, json.convertJavaContainerToPojo(payload, IndexOperationDTO.class));
                    break;
                case MESSAGE_BROADCAST:
                    firePluginEvent(type, json.convertJavaContainerToPojo(payload, BroadcastWebsocketMessage.class));
                    break;
                case MESSAGE_INDEX_DELETED:
                    firePluginEvent(type, json.convertJavaContainerToPojo(payload, Map.class));
                    break;
                default:
                    if (!ACTION_MESSAGES.contains(type)) {
                        throw new IllegalArgumentException("Unknown message type '" + type + "'");
                    }
                    // Unlike the named kinds, an action with no msg is not an error: it gets an
                    // empty map. Otherwise the parsed JSON is passed on as it is.
                    firePluginEvent(type, (payload != null) ? payload : new LinkedHashMap<String, Object>());
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to handle the message of the os-bpc-plugin: {}", message, ex);
            pluginState = PluginState.ERRORS;
            // The error names the type once it has been read, so a parse failure can be told apart
            // from a bad payload.
            addError("Failed to handle the message " + (type != null ? "'" + type + "' " : "") + "of the os-bpc-plugin", ex);
        }
    }

    private void firePluginEvent(String type, Object payload) {
        // A null value is rejected so that no event carries null; the catch in handleMessage
        // records the failure.
        if (payload == null) {
            throw new IllegalArgumentException("The message '" + type + "' has no payload");
        }
        fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN_MESSAGE, type, payload);
    }

    /**
     * Fire failures are logged and not thrown, so a missing EventManager never stops the link.
     */
    private void fireEvent(String topic, String key, Object value) {
        try {
            eventManagerTracker.getService().fireEvent(topic, key, value);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Could not fire the event {}: no EventManager", topic, ex);
        }
    }

    private static String toMessage(String type, Object payload) throws JsonGenerationException {
        // LinkedHashMap keeps type before msg in the JSON. For UnregisterAllFilters the payload is
        // put as a null value.
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("type", type);
        envelope.put("msg", payload);
        try {
            return JsonUtil.getInstance().convertPojoToJsonString(envelope);
        } catch (JsonProcessingException ex) {
            throw new JsonGenerationException(ex);
        }
    }

    /**
     * Sends the message on the dispatcher thread, after what was queued before, so no caller
     * waits for the plugin.
     */
    private void send(String message) {
        execute(() -> sendNow(message));
    }

    /**
     * Sends the message when connected; runs on the dispatcher thread. A failed send drops the
     * websocket.
     */
    private void sendNow(String message) {
        WebSocket ws = webSocket;
        if (ws == null) {
            LOGGER.debug("Not connected to the os-bpc-plugin, not sent: {}", message);
            return;
        }
        try {
            // Waits at most 10 s. A timeout or failure is handled like a broken socket, which
            // leads to a reconnect after the delay.
            ws.sendText(message, true).get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Interrupted, for example by the shutdownNow in destroy: the flag is restored, and
            // the socket is not treated as broken.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            LOGGER.error("Failed to send a message to the os-bpc-plugin", ex);
            // Handled inline because this already runs on the dispatcher; onClosed drops the
            // socket and schedules the reconnect.
            onClosed(ws, new IllegalStateException("Failed to send a message", ex));
        }
    }

    private void addError(String message, Throwable exception) {
        synchronized (errors) {
            errors.add(new OpenSearchBpcPluginError(message, exception));
            // Example: with 20 errors stored, the 21st add removes the oldest, so the list always
            // ends with the newest error.
            while (errors.size() > MAX_ERRORS) {
                errors.removeFirst();
            }
        }
    }

    private void sendServerStateInfo(ServerStateInfoDTO serverStateInfo) throws JsonGenerationException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("type", MESSAGE_SERVER_STATE_INFO);
        envelope.put("msg", serverStateInfo);
        // loadedModules sits beside msg rather than inside it, so the DTO needs no field for it.
        // The modules are read when this method runs, so each send reflects the modules loaded at
        // that moment.
        envelope.put("loadedModules", getLoadedModules());
        try {
            // Queued like any other send, so the event thread never waits for the plugin.
            send(JsonUtil.getInstance().convertPojoToJsonString(envelope));
        } catch (JsonProcessingException ex) {
            throw new JsonGenerationException(ex);
        }
    }

    /**
     * The loaded modules of this server with the versions of their bundles; empty while the
     * module manager is missing.
     */
    private LoadedModulesDTO getLoadedModules() {
        LoadedModulesDTO loadedModules = new LoadedModulesDTO();
        try {
            Map<String, Module> modules = moduleManagerTracker.getService().getLoadedModules();
            if (modules != null) {
                for (Map.Entry<String, Module> entry : modules.entrySet()) {
                    Module module = entry.getValue();
                    // A module without a bundle is listed with an empty version instead of being
                    // left out.
                    String version = (module != null && module.getModuleBundle() != null) ? module.getModuleBundle().getVersion().toString() : "";
                    loadedModules.put(entry.getKey(), version);
                }
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.debug("No ModuleManager yet: no loaded modules");
        }
        return loadedModules;
    }

    private BroadcastWebsocketMessage toBroadcastWebsocketMessage(Event event) {
        Map<String, Object> data = new LinkedHashMap<>();
        // Only these four event properties are forwarded; a missing one is put as null.
        for (String name : new String[] {"moduleId", "instanceId", "instanceType", "settingName"}) {
            data.put(name, event.getProperty(name));
        }
        String serverUUID = null;
        try {
            serverUUID = coreBundleConfigurationTracker.getService().getServerUUID();
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("No CoreBundleConfiguration: the broadcast message carries no server UUID");
        }
        // The message type comes from the event's own type property, not from its topic. The
        // server UUID stays null when the configuration service is missing.
        return new BroadcastWebsocketMessage((String) event.getProperty("type"), serverUUID, data);
    }

    /**
     * Forwards the state info and the configuration broadcasts to the plugin.
     */
    private class ForwardingEventHandler implements EventHandler {

        @Override
        public void handleEvent(Event event) {
            try {
                switch (event.getTopic()) {
                    case TOPIC_SEND_STATE_INFO_MESSAGE:
                        // Remembered before sending, so a later module-loaded event can resend it
                        // even when this send finds no socket.
                        if (event.getProperty("msg") instanceof ServerStateInfoDTO serverStateInfo) {
                            lastServerStateInfo = serverStateInfo;
                            sendServerStateInfo(serverStateInfo);
                        } else {
                            LOGGER.warn("The state info event carries no ServerStateInfoDTO");
                        }
                        break;
                    case EventManagerImpl.TOPIC_CONFIGURATION_BROADCAST:
                        BroadcastWebsocketMessage broadcastMessage = toBroadcastWebsocketMessage(event);
                        LOGGER.debug("Broadcasting {}", broadcastMessage);
                        send(toMessage(MESSAGE_BROADCAST, broadcastMessage));
                        break;
                    case EventRegistration.TOPIC_BACKEND_MODULE_LOADED:
                        // Without a URL there is no link to start.
                        if (CORE_MODULE_ID.equals(event.getProperty(EventRegistration.PROPERTY_MODULE_ID)) && pluginUri != null) {
                            coreModuleLoaded();
                        }
                        // Every module load, core or not, resends the last state info, so the
                        // plugin sees the new module list. Nothing is sent before the first state
                        // info event.
                        ServerStateInfoDTO serverStateInfo = lastServerStateInfo;
                        if (serverStateInfo != null) {
                            sendServerStateInfo(serverStateInfo);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Forwarding failures such as serialization errors are logged here, so the thread
                // delivering the event never sees them.
                LOGGER.error("Failed to forward the event {} to the os-bpc-plugin", event.getTopic(), ex);
            }
        }
    }

}
