/*
 * Sends a server-mode-change event to one of two subclass hooks, depending on whether this server
 * is the master. The choice comes from the nested event class, which compares the server's own
 * UUID with the master's UUID.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Base of handlers for {@link EventRegistration#TOPIC_SERVER_MODE_CHANGED}: the event carries a
 * {@link ServerModeOfThisServerChangedEvent} under {@link EventManager#EVENT_OBJECT_PROPERTY_NAME},
 * and the handler is told whether this server is now the master or a slave.
 */
public abstract class AbstractServerModeChangedEventHandler extends AbstractEventHandler {

    /**
     * Used only to report events that lack the expected payload.
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractServerModeChangedEventHandler.class);

    public abstract void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent);

    public abstract void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent);

    @Override
    protected void processEvent(Event event) {
        if (event.getProperty(EventManager.EVENT_OBJECT_PROPERTY_NAME) instanceof ServerModeOfThisServerChangedEvent serverModeChangedEvent) {
            // Every case that is not master, including a master UUID of "UNKNOWN", goes to the
            // slave hook; there is no third hook.
            if (serverModeChangedEvent.isMasterServer()) {
                processThisIsNowTheMasterServer(serverModeChangedEvent);
            } else {
                processThisIsNowASlaveServer(serverModeChangedEvent);
            }
        } else {
            // With no payload, neither hook runs.
            LOGGER.warn("{}: the server mode changed event carries no ServerModeOfThisServerChangedEvent", getClass().getSimpleName());
        }
    }

    /**
     * The new server mode: this server is the master when the UUID of the master server equals its
     * own ("UNKNOWN" when no master is known).
     */
    public static class ServerModeOfThisServerChangedEvent {

        /**
         * May be null, in which case isMasterServer always returns false.
         */
        private final String thisServerUUID;
        private final String masterServerUUID;

        public ServerModeOfThisServerChangedEvent(String thisServerUUID, String masterServerUUID) {
            this.thisServerUUID = thisServerUUID;
            this.masterServerUUID = masterServerUUID;
        }

        public String getThisServerUUID() {
            return thisServerUUID;
        }

        public String getMasterServerUUID() {
            return masterServerUUID;
        }

        public boolean isMasterServer() {
            // Checking thisServerUUID for null first avoids a NullPointerException; for example
            // "a" and "a" gives true, "a" and null gives false, and null and anything gives false.
            return thisServerUUID != null && thisServerUUID.equals(masterServerUUID);
        }

        @Override
        public String toString() {
            // The derived master flag is included so logs show the decision next to both UUIDs.
            return "ServerModeOfThisServerChangedEvent{thisServerUUID=" + thisServerUUID + ", masterServerUUID=" + masterServerUUID + ", masterServer=" + isMasterServer() + "}";
        }

    }

}
