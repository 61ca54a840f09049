/*
 * Receives OSGi events that pass the blacklist filters and pushes them to websocket clients as
 * JSON. processEvent serializes the event and then picks one of three routes. If the event carries
 * a _websocketRecipients map, that map is removed and the rest is broadcast to those recipients.
 * Module and notification topics are sent one session at a time, only to users whose rights allow
 * it. Any other topic is broadcast to every client. For created or updated modules, the event is
 * rebuilt per user so that its setting list is filtered for that user's session.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * This event handler handles all events and sends them with the {@link #clientSessionManager}.
 */
public class CatchAllBpcEventsHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(CatchAllBpcEventsHandler.class);
    
    /** A list of blacklisted events, which will be filtered out. */
    private final List<EventFilter> blacklistEventFilters;
    
    /**
     * Used for plain broadcasts, and in the restricted routes to list every session and send to
     * one session at a time.
     */
    private final ClientSessionManager clientSessionManager;
    /**
     * Resolves module ids to modules, and is passed to EventUtil so the JSON can be built for each
     * user.
     */
    private final ModuleManager moduleManager;
    
    
    /**
     * The blacklist starts empty, so every event passes canProcessEvent until filters are added.
     */
    public CatchAllBpcEventsHandler(ClientSessionManager clientSessionManager, ModuleManager moduleManager) {
        this.clientSessionManager = clientSessionManager;
        this.moduleManager = moduleManager;
        
        blacklistEventFilters = new ArrayList<>();
    }

    
    /**
     * An event is processed only when no registered filter blacklists it.
     */
    @Override
    protected boolean canProcessEvent(Event event) {
        return !isBlacklistedEvent(event);
    }
    
    /**
     * Filters are kept in the order they are added, and duplicates are allowed; one matching
     * filter is enough to drop an event.
     */
    public void addBlacklistFilter(EventFilter eventFilter) {
        blacklistEventFilters.add(eventFilter);
    }
    
    /**
     * Stops at the first matching filter and logs the event; an empty filter list always gives
     * false.
     */
    private boolean isBlacklistedEvent(Event event) {
        for (EventFilter eventFilter : blacklistEventFilters) {
            if (eventFilter.isBlacklisted(event)) {
                LOGGER.info("isBlacklistedEvent event={}", event);
                return true;
            }
        }
        
        return false;
    }

    
    /**
     * The event goes to JSON and is read back as a map, so its properties can be checked and
     * changed as plain data. The unchecked cast expects a "properties" object; if it is missing,
     * the get below throws a NullPointerException, which the last catch only logs.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event={}", getClass().getSimpleName(), "...");
            
        try {
            String message = EventUtil.eventAsJsonString(event);
            Map<String, Object> messageMap = JsonUtil.getInstance().jsonStringAsMap(message);
            Map<String, Object> eventProperties = (Map<String, Object>) messageMap.get("properties");
            
            // Only a Map value counts as a recipient list; null or any other type goes to the
            // topic switch.
            Object websocketRecipientsObject = eventProperties.get("_websocketRecipients");
            if (websocketRecipientsObject instanceof Map websocketRecipientsMap) {
                WebsocketRecipients websocketRecipients = new WebsocketRecipients(websocketRecipientsMap);

                // the websocket recipients object should not be send to the client
                eventProperties.remove("_websocketRecipients");

                // create the message as a JSON string
                message = JsonUtil.getInstance().convertPojoToJsonString(messageMap);

                // The message is serialized again without the recipients entry and goes only to
                // the given recipients.
                clientSessionManager.broadcastMessage(message, websocketRecipients);
            } else {
                // Topics must match exactly. The created and updated module topics share one
                // handler, and all three notification topics share another.
                switch (event.getTopic()) {
                    case "de/solnotor/bpc/core/Configuration/moduleDeleted":
                        accessRightsRestrictedModuleDeletedBroadcastMessage(event);
                        break;
                    case "de/solnotor/bpc/core/Configuration/moduleUpdated":
                        accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(event);
                        break;
                    case "de/solnotor/bpc/core/Configuration/moduleInstanceCreated":
                        accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(event);
                        break;
                    case "de/solnotor/bpc/core/notification/notificationAdded":
                        accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);
                        break;
                    case "de/solnotor/bpc/core/notification/notificationUpdated":
                        accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);
                        break;
                    case "de/solnotor/bpc/core/notification/notificationDeleted":
                        accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(event);
                        break;
                    default:
                        // Unlisted topics go unchanged to every connected client.
                        clientSessionManager.broadcastMessage(message);
                }
            }
        } catch (ServiceNotFoundException ex) {
            // When a required service is missing, nothing is sent.
            LOGGER.warn("{}.processEvent : Did not get the required services to broadcast messages", getClass().getSimpleName());
        } catch (IOException ex) {
            LOGGER.warn("{}.processEvent : Failed to serialize an Event to JSON. Using the standard Java serialization as fallback.", getClass().getSimpleName(), ex);
            clientSessionManager.broadcastMessage(event.toString());
        } catch (Exception ex) {
            // Any other failure, such as a bad cast of an event property, is logged and processing
            // stops. Sessions already served keep what they got.
            LOGGER.warn("{}.processEvent : Failed to broadcast the event.", getClass().getSimpleName(), ex);
        }
    }

    
    /**
     * Builds a copy of the event for one user. Each property is copied by reference, except a
     * "setting" list, which is replaced by UserSessionBasedModuleConfigImpl's filtered list for
     * that session. Example: {moduleId=m, setting=[a, b]} becomes {moduleId=m, setting=[a, b
     * filtered for this user]}. The original event is left as it is, so each session gets its own
     * copy.
     */
    private Event modifyModuleCreatedOrUpdatedEventToRespectAccessRights(Event event, UserSession userSession) {
        Map<String, Object> modifiedProps = new HashMap<>();
        
        for (String propertyName : event.getPropertyNames()) {
            Object propertyValue = event.getProperty(propertyName);
            
            if ("setting".equals(propertyName) && propertyValue instanceof List) {
                List<Setting> modifiedSettings = UserSessionBasedModuleConfigImpl.getFilteredSettingList(userSession, (List<Setting>) propertyValue, false);
                modifiedProps.put(propertyName, modifiedSettings);
            } else {
                modifiedProps.put(propertyName, propertyValue);
            }
        }

        return new Event(event.getTopic(), modifiedProps);
    }

    
    /**
     * Sends a module created or updated event to each session whose user may load the module. With
     * no instance id, or the literal "noinstance", that right is enough. Otherwise the module must
     * be an InstantiableModule and the user must also have the right to use that instance; if not,
     * the session gets nothing. The module is looked up once, before the loop. If it is not found,
     * a warning is logged and no session gets the event.
     */
    private void accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
        LOGGER.info("accessRightsRestrictedModuleCreatedOrUpdatedBroadcastMessage event={}", "...");
        
        String moduleId = (String) event.getProperty("moduleId");
        String instanceId = (String) event.getProperty("moduleInstanceId");

        try {
            de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);

            // Sessions without a user session are skipped.
            for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                UserSession userSession = clientSession.getUserSession();

                if (userSession != null && userSession.hasLoadModuleRight(moduleId)) {
                    if (StringUtil.isNullOrEmpty(instanceId) || instanceId.equals("noinstance")) {
                        Event modifiedEvent = modifyModuleCreatedOrUpdatedEventToRespectAccessRights(event, userSession);
                        // The JSON is built for each session from the filtered copy, with the user
                        // session and module manager passed to EventUtil.
                        clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(modifiedEvent, userSession, moduleManager));
                    } else {
                        if (module instanceof InstantiableModule instantiableModule) {
                            ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);

                            if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                                Event modifiedEvent = modifyModuleCreatedOrUpdatedEventToRespectAccessRights(event, userSession);
                                clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(modifiedEvent, userSession, moduleManager));
                            }
                        }
                    }
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Failed to get the module with the ID '" + moduleId + "' to broadcast messages.");
        }
    }
    
    
    /**
     * Sends a notification event only to sessions whose user passes the notification's own access
     * check. The same JSON is built for each recipient. An event with no notification property
     * reaches no one, and a value of another type throws a ClassCastException, which processEvent
     * logs.
     */
    private void accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
        LOGGER.info("accessRightsRestrictedNotificationCreatedOrUpdatedOrDeletedBroadcastMessage event={}", "...");
        
        Notification notification = (Notification) event.getProperty("notification");

        if (notification != null) {
            for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                UserSession userSession = clientSession.getUserSession();

                if (userSession != null && notification.hasAccessRight(userSession)) {
                    clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(event));
                }
            }
        }
    }
    
    /**
     * Sends a module deleted event to users allowed to load the module. When the event carries a
     * module instance, the user must also be allowed to use that instance. Unlike the created or
     * updated route, the settings are not filtered, and the right is checked against the module
     * object, not its id. Sessions without a user session are skipped.
     */
    private void accessRightsRestrictedModuleDeletedBroadcastMessage(Event event) throws ServiceNotFoundException, JsonProcessingException {
        LOGGER.info("accessRightsRestrictedModuleDeletedBroadcastMessage event={}", "...");
        
        String moduleId = (String) event.getProperty("moduleId");
        ModuleInstance moduleInstance = (ModuleInstance) event.getProperty("moduleInstance");

        try {
            de.solnotor.bpc.api.Module module = moduleManager.getModuleById(moduleId);

            for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                UserSession userSession = clientSession.getUserSession();

                if (userSession != null && userSession.hasLoadModuleRight(module)) {
                    if (moduleInstance == null) {
                        clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(event, userSession, moduleManager));
                    } else if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                        clientSessionManager.sendByWebsocket(clientSession, EventUtil.eventAsJsonString(event, userSession, moduleManager));
                    }
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Failed to get the module with the ID '{}' to broadcast messages.", moduleId);
        }
    }
    
}
