/*
 * Contract for a per-alias readiness flag. Callers run prepareUsing before they touch the index,
 * and creation is handed to a BpcIndexCreateCallable only while the state is unprepared. reset
 * clears the flag so the next prepareUsing checks the index again. isValid reports the flag
 * together with whether the index still exists.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * Remembers per alias whether its index has been made ready, so the index is only checked and
 * created when needed.
 */
public interface BpcIndexState {

    /**
     * Creates the index through the callable if it does not exist yet; does nothing once prepared.
     */
    void prepareUsing(BpcIndexCreateCallable callable) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;

    /**
     * Forces a fresh check on the next {@link #prepareUsing(BpcIndexCreateCallable)}.
     */
    void reset();

    /**
     * True while the index is prepared and still exists.
     */
    boolean isValid();

    void destroy();

}
