/*
 * Checks that a restore-done event carries the expected payload object and hands that object to
 * the subclass. The nested event class holds an unmodifiable snapshot of the index aliases, so the
 * sender's collection cannot change what handlers see.
 */
package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Base of handlers for {@link EventRegistration#TOPIC_RESTORE_BACKUP_DONE}: the event carries a
 * {@link RestoreBackupDoneEvent} under {@link EventManager#EVENT_OBJECT_PROPERTY_NAME}.
 */
public abstract class AbstractRestoreBackupDoneEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractRestoreBackupDoneEventHandler.class);

    public abstract void processRestoreBackupDoneEvent(RestoreBackupDoneEvent restoreBackupDoneEvent);

    @Override
    protected void processEvent(Event event) {
        // The pattern match fails for a missing property and for any other type, and in both cases
        // the subclass hook is skipped.
        if (event.getProperty(EventManager.EVENT_OBJECT_PROPERTY_NAME) instanceof RestoreBackupDoneEvent restoreBackupDoneEvent) {
            processRestoreBackupDoneEvent(restoreBackupDoneEvent);
        } else {
            // Only a warning is logged, because a malformed event is not treated as an error of
            // the handler.
            LOGGER.warn("{}: the restore backup done event carries no RestoreBackupDoneEvent", getClass().getSimpleName());
        }
    }

    /**
     * A backup restore is done; the indices behind the aliases are available again.
     */
    public static class RestoreBackupDoneEvent {

        /**
         * Never null; a null argument becomes an empty list.
         */
        private final Collection<String> aliasesOfBackupIndices;

        public RestoreBackupDoneEvent(Collection<String> aliasesOfBackupIndices) {
            // Copying first means that later changes to the caller's collection do not show here;
            // order and duplicates are kept as given.
            this.aliasesOfBackupIndices = (aliasesOfBackupIndices != null) ? Collections.unmodifiableList(new ArrayList<>(aliasesOfBackupIndices)) : Collections.emptyList();
        }

        public Collection<String> getAliasesOfBackupIndices() {
            // The returned collection is read-only, so add or remove throws
            // UnsupportedOperationException.
            return aliasesOfBackupIndices;
        }

        @Override
        public String toString() {
            return "RestoreBackupDoneEvent{aliasesOfBackupIndices=" + aliasesOfBackupIndices + "}";
        }

    }

}
