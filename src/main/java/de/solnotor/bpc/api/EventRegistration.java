/*
 * Creates one OSGi EventHandler service registration per handler and records every registration,
 * handler and executor it creates, so unregisterAllEventHandler can undo them together. Each
 * public for... method picks a topic constant and, for module-scoped events, an LDAP event.filter
 * built by moduleLevelFilter or instanceFilter from escaped IDs; all of them then go through
 * register. Handlers that may block are wrapped by registerOnOwnThread, so EventAdmin only
 * enqueues their events onto a single-thread executor. The shared lists are guarded by the
 * instance lock, which register, registerOnOwnThread, setBundleContext and
 * unregisterAllEventHandler all take.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Registers BPC event handlers, each as its own OSGi EventHandler service with the service
 * properties {@code event.topics} and, where the events are selected by module, {@code event.filter}.
 * The constants name the topics and event properties, so senders and handlers use the same ones.
 * Topics under {@code de/solnotor/bpc/} also reach the browsers (see {@link #forAllBpcEvents});
 * events only meant for the backend, which carry backend objects, use {@code de/solnotor/bpc-backend/}.
 * <p>
 * Without a bundle context handlers are not registered (only logged), so the owner still works in
 * tests. {@link #unregisterAllEventHandler()} removes all handlers registered so far.
 */
public class EventRegistration {

    private static final Logger LOGGER = LogManager.getLogger(EventRegistration.class);

    /** Every topic below {@code de/solnotor/bpc/}. */
    public static final String TOPIC_ALL_BPC_EVENTS = "de/solnotor/bpc/*";
    /** The stored maintenance mode flag changed; property {@link #PROPERTY_ENABLED}. */
    public static final String TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED = "de/solnotor/bpc-backend/CoreBundleConfiguration/maintenanceModeChanged";
    /** The stored force-local-identity-provider flag changed; property {@link #PROPERTY_ENABLED}. */
    public static final String TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER_CHANGED = "de/solnotor/bpc-backend/CoreBundleConfiguration/forceLocalIdentityProviderChanged";
    /** The maintenance mode changes; property {@link #PROPERTY_ENABLED}; each handler must acknowledge. */
    public static final String TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE = "de/solnotor/bpc/core/maintenanceMode/acknowledge";
    /** A handler took the maintenance mode change; properties {@link #PROPERTY_MODULE_ID}, {@link #PROPERTY_HANDLER}. */
    public static final String TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED = "de/solnotor/bpc/core/maintenanceMode/acknowledged";
    /** The websocket to the os-bpc-plugin (OpenSearch side) was connected. */
    public static final String TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_CONNECTED = "de/solnotor/os-bpc-plugin/websocketConnected";
    /** The websocket to the os-bpc-plugin was closed. */
    public static final String TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_DISCONNECTED = "de/solnotor/os-bpc-plugin/websocketDisconnected";
    /** A message of the os-bpc-plugin; its kind is the name of its property (e.g. "SetAsMasterServer", "IndexDeleted"). */
    public static final String TOPIC_OPENSEARCH_PLUGIN_MESSAGE = "de/solnotor/os-bpc-plugin/message";
    /**
     * Settings of a module or module instance were updated; properties {@link #PROPERTY_MODULE_ID},
     * {@link #PROPERTY_MODULE_INSTANCE_ID} ({@link #NO_INSTANCE_ID} or absent for the module itself),
     * {@link #PROPERTY_INSTANCE_TYPE} (instances) and {@link #PROPERTY_SETTING}.
     */
    public static final String TOPIC_MODULE_UPDATED = "de/solnotor/bpc/core/Configuration/moduleUpdated";
    /**
     * A module instance was created; properties {@link #PROPERTY_MODULE_ID} (of the parent module),
     * {@link #PROPERTY_MODULE_INSTANCE_ID}, {@link #PROPERTY_INSTANCE_TYPE}, {@link #PROPERTY_SETTING}.
     */
    public static final String TOPIC_MODULE_INSTANCE_CREATED = "de/solnotor/bpc/core/Configuration/moduleInstanceCreated";
    /**
     * A module instance was deleted; properties {@link #PROPERTY_MODULE_ID} (of the parent module),
     * {@link #PROPERTY_MODULE_INSTANCE_ID}, {@link #PROPERTY_INSTANCE_TYPE}, {@link #PROPERTY_MODULE_INSTANCE}.
     */
    public static final String TOPIC_MODULE_DELETED = "de/solnotor/bpc/core/Configuration/moduleDeleted";
    /** A module was loaded; properties {@link #PROPERTY_MODULE_ID}, {@link #PROPERTY_MODULE}. */
    public static final String TOPIC_BACKEND_MODULE_LOADED = "de/solnotor/bpc-backend/ModuleManager/moduleLoaded";
    /** A module was loaded and its instances were created automatically; properties {@link #PROPERTY_MODULE_ID}, {@link #PROPERTY_MODULE}. */
    public static final String TOPIC_BACKEND_MODULE_LOADED_AND_AUTO_CREATE_MODULE_INSTANCES_DONE = "de/solnotor/bpc-backend/ModuleManager/moduleLoadedAndAutoCreateModuleInstancesDone";
    /** The license changed; property {@link #PROPERTY_LICENSE}. */
    public static final String TOPIC_LICENSE_CHANGED = "de/solnotor/bpc-backend/License/licenseChanged";
    /** This server became master or slave; event object (see {@link EventManager#EVENT_OBJECT_PROPERTY_NAME}). */
    public static final String TOPIC_SERVER_MODE_CHANGED = "de/solnotor/bpc/core/serverModeChanged";
    /** A backup restore starts; event object. */
    public static final String TOPIC_RESTORE_BACKUP_START = "de/solnotor/bpc/core/Backup/restoreStart";
    /** A backup restore is done; event object. */
    public static final String TOPIC_RESTORE_BACKUP_DONE = "de/solnotor/bpc/core/Backup/restoreDone";

    public static final String PROPERTY_ENABLED = "enabled";
    public static final String PROPERTY_MODULE_ID = "moduleId";
    public static final String PROPERTY_MODULE_INSTANCE_ID = "moduleInstanceId";
    public static final String PROPERTY_INSTANCE_TYPE = "instanceType";
    public static final String PROPERTY_MODULE_INSTANCE = "moduleInstance";
    /** A List of the changed {@link Setting}s. */
    public static final String PROPERTY_SETTING = "setting";
    public static final String PROPERTY_MODULE = "module";
    public static final String PROPERTY_HANDLER = "handler";
    public static final String PROPERTY_LICENSE = "license";

    /** The instance ID of module-level settings. */
    public static final String NO_INSTANCE_ID = "noinstance";

    /**
     * Not final: setBundleContext may replace it, and while it is null register only logs the
     * handler instead of registering it.
     */
    private BundleContext bundleContext;
    /**
     * Every successful registration, in order; unregisterAllEventHandler unregisters all of them
     * and clears the list.
     */
    private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();
    /**
     * Every handler passed to register, including those skipped for a missing bundle context or a
     * failed registration, so their trackers are still stopped on unregister.
     */
    private final List<AbstractEventHandler> handlers = new ArrayList<>();
    /**
     * One single-thread executor per registerOnOwnThread call; unregisterAllEventHandler shuts
     * them down without waiting for queued events to finish.
     */
    private final List<ExecutorService> executorServices = new ArrayList<>();

    /**
     * @param bundleContext the context to register the handlers with; may be null (see {@link #setBundleContext})
     */
    public EventRegistration(BundleContext bundleContext) {
        // A null context is accepted; handlers registered before setBundleContext supplies a
        // context are only logged, and setBundleContext does not register them afterwards.
        this.bundleContext = bundleContext;
    }

    /**
     * Sets the context used for the handlers registered from now on.
     */
    public synchronized void setBundleContext(BundleContext bundleContext) {
        // Registrations made earlier keep the context they were made with, and handlers skipped
        // while the context was null stay unregistered.
        this.bundleContext = bundleContext;
    }

    /**
     * All events below {@code de/solnotor/bpc/} (forwarded to the browsers).
     */
    public void forAllBpcEvents(AbstractEventHandler handler) {
        // The wildcard matches every topic below de/solnotor/bpc/, such as the Configuration,
        // maintenance mode acknowledge and server mode topics, but not the bpc-backend or
        // os-bpc-plugin topics.
        registerOnOwnThread(handler, TOPIC_ALL_BPC_EVENTS);
    }

    /**
     * The handler may wait long (the core module waits for the maintenance mode acknowledgements),
     * so it runs on its own thread and does not block the EventAdmin, which would deny-list it.
     */
    public void forMaintenanceModeConfigPropertyChangedEvents(AbstractEventHandler handler) {
        registerOnOwnThread(handler, TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED);
    }

    /**
     * For handlers that may take long: the events are processed in order on a thread of the
     * handler's own, so the EventAdmin, which would deny-list a slow handler, is not blocked.
     */
    private synchronized void registerOnOwnThread(AbstractEventHandler handler, String topic) {
        // A new executor per call: registering the same handler twice gives two threads with no
        // shared ordering between them; the thread name prefix is bpc-event- plus the handler's
        // simple class name.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-event-" + handler.getClass().getSimpleName()));
        // Recorded so unregisterAllEventHandler can shut this thread down together with the
        // registration.
        executorServices.add(executorService);
        // EventAdmin calls this wrapper, not the handler; the wrapper only enqueues the event and
        // returns at once.
        EventHandler asyncHandler = event -> {
            try {
                // handleEvent runs on the executor thread, so exceptions it throws never reach
                // EventAdmin.
                executorService.execute(() -> handler.handleEvent(event));
            } catch (RejectedExecutionException ex) {
                // execute throws this once the executor was shut down by unregisterAllEventHandler
                // but EventAdmin still delivers an event; that event is lost.
                LOGGER.warn("{}: event dropped, the registration was already removed", handler.getClass().getSimpleName());
            }
        };
        // The handler itself is passed as well, so it is recorded in handlers and its trackers are
        // stopped on unregister.
        register(asyncHandler, handler, topic, null);
    }

    public void forMaintenanceModeAcknowledgeEvents(AbstractMaintenanceModeAcknowledgeEventHandler handler) {
        // Registered without the executor wrapper, so handleEvent runs on whatever thread
        // EventAdmin delivers on; the same holds for all the following registrations.
        register(handler, handler, TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE, null);
    }

    public void forMaintenanceModeAcknowledgedEvents(AbstractEventHandler handler) {
        register(handler, handler, TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED, null);
    }

    public void forForceLocalIdentityProviderEvents(AbstractEventHandler handler) {
        register(handler, handler, TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER_CHANGED, null);
    }

    public void forOpenSearchPluginWebsocketConnectedEvents(AbstractEventHandler handler) {
        register(handler, handler, TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_CONNECTED, null);
    }

    public void forOpenSearchPluginWebsocketDisconnectedEvents(AbstractEventHandler handler) {
        register(handler, handler, TOPIC_OPENSEARCH_PLUGIN_WEBSOCKET_DISCONNECTED, null);
    }

    /**
     * All os-bpc-plugin messages; the handler selects the kind it wants in canProcessEvent.
     */
    public void forOpenSearchPluginEvents(AbstractEventHandler handler) {
        register(handler, handler, TOPIC_OPENSEARCH_PLUGIN_MESSAGE, null);
    }

    /**
     * Updates of the module-level settings of the module.
     */
    public void forModuleUpdatedEvents(String moduleId, AbstractSettingsUpdatedEventHandler handler) {
        // Example: the moduleId logservice gives
        // (&(moduleId=logservice)(|(!(moduleInstanceId=*))(moduleInstanceId=noinstance))), so
        // instance updates on the same topic do not reach this handler.
        register(handler, handler, TOPIC_MODULE_UPDATED, moduleLevelFilter(moduleId));
    }

    /**
     * Updates of the module-level setting with the given name; the handler gets that setting.
     */
    public void forModuleUpdatedEvents(String moduleId, String settingName, AbstractSettingUpdatedEventHandler handler) {
        // The name is set on the handler before the registration, because events can be delivered
        // as soon as it exists; the filter is the same module-level filter as above.
        handler.setSettingName(settingName);
        register(handler, handler, TOPIC_MODULE_UPDATED, moduleLevelFilter(moduleId));
    }

    /**
     * @param instanceType the instance type, "none" for modules without instance types
     */
    public void forModuleInstanceCreatedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        // With no extra conditions only moduleId and instanceType are matched, e.g.
        // (&(moduleId=backendconnection)(instanceType=none)) for a module without instance types.
        register(handler, handler, TOPIC_MODULE_INSTANCE_CREATED, instanceFilter(moduleId, instanceType, ""));
    }

    /**
     * Setting updates of the module's instances of the given type.
     */
    public void forModuleInstanceUpdatedEvents(String moduleId, String instanceType, AbstractSettingsUpdatedEventHandler handler) {
        // The extra conditions require moduleInstanceId to be present and not noinstance, the
        // exact complement of moduleLevelFilter, so a module-level update of the same module never
        // reaches an instance handler.
        register(handler, handler, TOPIC_MODULE_UPDATED, instanceFilter(moduleId, instanceType,
                "(" + PROPERTY_MODULE_INSTANCE_ID + "=*)(!(" + PROPERTY_MODULE_INSTANCE_ID + "=" + NO_INSTANCE_ID + "))"));
    }

    public void forModuleInstanceDeletedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        // Matches on the module ID and instance type carried by TOPIC_MODULE_DELETED, the topic
        // used for instance deletions.
        register(handler, handler, TOPIC_MODULE_DELETED, instanceFilter(moduleId, instanceType, ""));
    }

    public void forBackendModuleLoadedEvents(String moduleId, AbstractBackendModuleLoadedEventHandler handler) {
        // Filters by module ID only; the ID is escaped, so a value with * or parentheses is
        // matched literally and not as a wildcard or as filter syntax.
        register(handler, handler, TOPIC_BACKEND_MODULE_LOADED, "(" + PROPERTY_MODULE_ID + "=" + escape(moduleId) + ")");
    }

    public void forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(String moduleId, AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler handler) {
        // Same module ID filter as forBackendModuleLoadedEvents, on the topic sent once the
        // instances were auto-created.
        register(handler, handler, TOPIC_BACKEND_MODULE_LOADED_AND_AUTO_CREATE_MODULE_INSTANCES_DONE, "(" + PROPERTY_MODULE_ID + "=" + escape(moduleId) + ")");
    }

    public void forLicenseChangedEvents(AbstractEventHandler handler) {
        register(handler, handler, TOPIC_LICENSE_CHANGED, null);
    }

    public void forServerModeChangedEvents(AbstractServerModeChangedEventHandler handler) {
        register(handler, handler, TOPIC_SERVER_MODE_CHANGED, null);
    }

    public void forRestoreBackupStartEvents(AbstractRestoreBackupStartEventHandler handler) {
        // Start and done are separate topics with separate handler types, so a handler that wants
        // both registers twice.
        register(handler, handler, TOPIC_RESTORE_BACKUP_START, null);
    }

    public void forRestoreBackupDoneEvents(AbstractRestoreBackupDoneEventHandler handler) {
        register(handler, handler, TOPIC_RESTORE_BACKUP_DONE, null);
    }

    /**
     * Unregisters all handlers and closes the trackers they hold.
     */
    public synchronized void unregisterAllEventHandler() {
        // Unregistering comes first, so EventAdmin stops starting new deliveries before the
        // trackers are stopped and the executors are shut down.
        for (ServiceRegistration<EventHandler> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException ex) {
                // unregister throws IllegalStateException when the service is already
                // unregistered, e.g. after the bundle stopped; this is expected here and only
                // logged.
                LOGGER.debug("The event handler was already unregistered");
            }
        }
        registrations.clear();

        for (AbstractEventHandler handler : handlers) {
            // Called once per entry in handlers, so a handler that was registered twice is passed
            // to stopAll twice.
            BpcServicesTracker.stopAll(handler);
        }
        handlers.clear();

        // shutdown lets the events already queued run to the end but rejects new ones, which then
        // take the RejectedExecutionException branch in registerOnOwnThread.
        executorServices.forEach(ExecutorService::shutdown);
        executorServices.clear();
    }

    private synchronized void register(EventHandler service, AbstractEventHandler handler, String topic, String filter) {
        // Added before the context check, so handlers that are never registered are still cleaned
        // up by unregisterAllEventHandler.
        handlers.add(handler);
        if (bundleContext == null) {
            LOGGER.warn("No bundle context: the event handler {} for the topic '{}' is not registered", handler.getClass().getName(), topic);
            return;
        }

        Hashtable<String, Object> properties = new Hashtable<>();
        // event.topics tells EventAdmin which topics to deliver; each registration here uses one
        // topic or one wildcard.
        properties.put(EventConstants.EVENT_TOPIC, topic);
        // Without a filter every event on the topic is delivered.
        if (filter != null) {
            properties.put(EventConstants.EVENT_FILTER, filter);
        }
        try {
            // registerService throws IllegalStateException when the bundle context is no longer
            // valid; nothing is added to registrations then, and the handler stays without a
            // registration.
            registrations.add(bundleContext.registerService(EventHandler.class, service, properties));
            LOGGER.debug("Registered the event handler {} for the topic '{}' with the filter {}", handler.getClass().getName(), topic, filter);
        } catch (IllegalStateException ex) {
            LOGGER.error("Could not register the event handler {}: the bundle context is no longer valid", handler.getClass().getName(), ex);
        }
    }

    private static String moduleLevelFilter(String moduleId) {
        // Matches events of this module that carry no moduleInstanceId or carry noinstance, i.e.
        // module-level settings in either way a sender marks them.
        return "(&(" + PROPERTY_MODULE_ID + "=" + escape(moduleId) + ")(|(!(" + PROPERTY_MODULE_INSTANCE_ID + "=*))("
                + PROPERTY_MODULE_INSTANCE_ID + "=" + NO_INSTANCE_ID + ")))";
    }

    private static String instanceFilter(String moduleId, String instanceType, String moreConditions) {
        // moreConditions is inserted inside the AND unchanged, so it must be empty or a series of
        // complete parenthesised filters; an instance type a(b) becomes instanceType=a\(b\).
        return "(&(" + PROPERTY_MODULE_ID + "=" + escape(moduleId) + ")(" + PROPERTY_INSTANCE_TYPE + "=" + escape(instanceType) + ")"
                + moreConditions + ")";
    }

    /**
     * Escapes the characters with a meaning in LDAP filter values.
     */
    private static String escape(String value) {
        // Puts a backslash before each \, *, ( and ), e.g. log(1)* becomes log\(1\)\*.
        StringBuilder sb = new StringBuilder();
        // String.valueOf turns a null value into the text null, so a null ID filters for that
        // literal string.
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

}
