/*
 * Runs named actions carried by events on a supplied executor, but only while the supplier reports
 * this server as master. canProcessEvent accepts an event if any of its property names is in the
 * action list. processEvent then submits one task per matching property, so an event carrying two
 * action names yields two independent tasks whose order is up to the executor. The master supplier
 * is asked again at every event, so a change of master takes effect with the next event.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractEventHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Performs the os-bpc-plugin action messages of the given names (the event property is the action
 * name, its value the payload) on the master server, on the owner's executor, so the event admin is
 * not held up by them. Other servers leave the actions to the master; a failing action is logged.
 */
public class MasterServerActionEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(MasterServerActionEventHandler.class);

    /**
     * Implementations may throw any exception. It is caught and logged inside the task, so one
     * failing action never stops the others.
     */
    public interface ActionPerformer {
        void performAction(String action, Object payload) throws Exception;
    }

    private final String kind;
    /**
     * Matched with List.contains against the event's property names, so names must be equal
     * strings, case included.
     */
    private final List<String> actions;
    private final BooleanSupplier masterServer;
    private final ExecutorService executorService;
    private final ActionPerformer actionPerformer;

    /**
     * @param kind what the actions act on, for the log ("replication job")
     */
    public MasterServerActionEventHandler(String kind, List<String> actions, BooleanSupplier masterServer, ExecutorService executorService, ActionPerformer actionPerformer) {
        this.kind = kind;
        this.actions = actions;
        this.masterServer = masterServer;
        this.executorService = executorService;
        this.actionPerformer = actionPerformer;
    }

    /**
     * The name an action payload carries (a job ID or name): the payload itself when it is text,
     * else its entry under the key.
     */
    public static String getNameOfAction(Object payload, String key) {
        // A String payload is returned as is, so "job-1" gives "job-1". A map {"id": 42} with key
        // "id" gives "42" through String.valueOf. A map without the key, with a null entry, a null
        // payload or any other type gives null.
        if (payload instanceof String name) {
            return name;
        } else if (payload instanceof Map<?, ?> map && map.get(key) != null) {
            return String.valueOf(map.get(key));
        }
        return null;
    }

    @Override
    protected boolean canProcessEvent(Event event) {
        // Only property names are checked, not their values, so an action property with a null
        // payload still makes the event processable.
        return Arrays.stream(event.getPropertyNames()).anyMatch(actions::contains);
    }

    @Override
    protected void processEvent(Event event) {
        // Checked once per event before any task is submitted, so on other servers no action of
        // the event reaches the executor.
        if (!masterServer.getAsBoolean()) {
            LOGGER.debug("Not the master server: the {} action is left to the master", kind);
            return;
        }
        for (String propertyName : event.getPropertyNames()) {
            if (actions.contains(propertyName)) {
                final String action = propertyName;
                final Object payload = event.getProperty(propertyName);
                try {
                    // The task runs later on an executor thread, and processEvent returns right
                    // after submitting, so errors inside an action show up only in the log.
                    executorService.execute(() -> {
                        try {
                            actionPerformer.performAction(action, payload);
                        } catch (Exception ex) {
                            LOGGER.error("The {} action '{}' ({}) failed.", kind, action, payload, ex);
                        }
                    });
                } catch (RejectedExecutionException ex) {
                    LOGGER.warn("The {} action '{}' was dropped: its owner is destroyed.", kind, action);
                }
            }
        }
    }

}
