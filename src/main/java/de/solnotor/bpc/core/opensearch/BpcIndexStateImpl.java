/*
 * Caches, per alias, whether the index has been checked. prepareUsing asks OpenSearch once and
 * runs the create callable only when the index is missing. isValid checks existence again on each
 * call while prepared. When the index is gone or the check fails it clears the flag, so the next
 * prepareUsing checks and creates again.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The prepared-state of one alias: the index is checked (and created if missing) once, until the
 * state is reset or the index is found deleted.
 */
public class BpcIndexStateImpl implements BpcIndexState {

    private static final Logger LOGGER = LogManager.getLogger(BpcIndexStateImpl.class);

    private final OpenSearchService oss;
    private final String alias;
    /**
     * volatile because isValid, reset and destroy read and write it without the lock that
     * prepareUsing holds.
     */
    private volatile boolean prepared;

    public BpcIndexStateImpl(OpenSearchService oss, String alias) {
        this.oss = oss;
        this.alias = alias;
    }

    /**
     * synchronized so that concurrent callers create the index at most once; a second caller waits
     * and then finds prepared set.
     */
    @Override
    public synchronized void prepareUsing(BpcIndexCreateCallable callable) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        if (!prepared) {
            if (!oss.existsIndex(alias)) {
                LOGGER.info("The index '{}' does not exist and is created.", alias);
                callable.createIndex(oss);
            }
            // Set only after the check and creation returned; if either throws, prepared stays
            // false and the next call tries again.
            prepared = true;
        }
    }

    @Override
    public void reset() {
        prepared = false;
    }

    @Override
    public boolean isValid() {
        if (!prepared) {
            return false;
        }
        try {
            if (oss.existsIndex(alias)) {
                return true;
            }
            LOGGER.warn("The index '{}' has been deleted.", alias);
        } catch (OpenSearchRelatedException ex) {
            LOGGER.warn("Could not check whether the index '{}' exists.", alias, ex);
        }
        // the next prepareUsing checks (and creates) the index again
        prepared = false;
        return false;
    }

    @Override
    public void destroy() {
        prepared = false;
    }

}
