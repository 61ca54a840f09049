/*
 * Unpacks the payload of a restore-start event and delivers it to the subclass. The payload class
 * fixes the list of affected aliases when it is built, and it is the same shape as the done event.
 */
package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Base of handlers for {@link EventRegistration#TOPIC_RESTORE_BACKUP_START}: the event carries a
 * {@link RestoreBackupStartEvent} under {@link EventManager#EVENT_OBJECT_PROPERTY_NAME}.
 */
public abstract class AbstractRestoreBackupStartEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractRestoreBackupStartEventHandler.class);

    public abstract void processRestoreBackupStartEvent(RestoreBackupStartEvent restoreBackupStartEvent);

    @Override
    protected void processEvent(Event event) {
        // A null or foreign payload skips processRestoreBackupStartEvent and only logs a warning
        // below.
        if (event.getProperty(EventManager.EVENT_OBJECT_PROPERTY_NAME) instanceof RestoreBackupStartEvent restoreBackupStartEvent) {
            processRestoreBackupStartEvent(restoreBackupStartEvent);
        } else {
            LOGGER.warn("{}: the restore backup start event carries no RestoreBackupStartEvent", getClass().getSimpleName());
        }
    }

    /**
     * A backup restore starts; the aliases of the restored indices are unavailable until it is done.
     */
    public static class RestoreBackupStartEvent {

        /**
         * Always set, and empty when the constructor got null.
         */
        private final Collection<String> aliasesOfBackupIndices;

        public RestoreBackupStartEvent(Collection<String> aliasesOfBackupIndices) {
            // Copies the collection into a new list and wraps it, so the event is unaffected if
            // the caller changes or reuses its collection.
            this.aliasesOfBackupIndices = (aliasesOfBackupIndices != null) ? Collections.unmodifiableList(new ArrayList<>(aliasesOfBackupIndices)) : Collections.emptyList();
        }

        public Collection<String> getAliasesOfBackupIndices() {
            // Handlers get a view that cannot be modified; mutating calls throw
            // UnsupportedOperationException.
            return aliasesOfBackupIndices;
        }

        @Override
        public String toString() {
            // The aliases are listed in the order they were given.
            return "RestoreBackupStartEvent{aliasesOfBackupIndices=" + aliasesOfBackupIndices + "}";
        }

    }

}
