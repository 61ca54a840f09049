/*
 * Wraps one LookupJoinUpdaterData in a Callable so that an executor can run
 * LookupJoinsManager.refreshLookupJoins for it and read the outcome from the Boolean result. No
 * exception leaves call(): each failure is logged and turned into false.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs one lookup join refresh on the updater thread of the LookupJoinsManager. Returns true when
 * the refresh is done, false when it failed or was interrupted (a newer refresh of the same index
 * cancels this one).
 */
public class LookupJoinsUpdater implements Callable<Boolean> {

    private static final Logger LOGGER = LogManager.getLogger(LookupJoinsUpdater.class);

    private final LookupJoinsManager lookupJoinsManager;
    private final LookupJoinUpdaterData updaterData;

    public LookupJoinsUpdater(LookupJoinsManager lookupJoinsManager, LookupJoinUpdaterData updaterData) {
        this.lookupJoinsManager = lookupJoinsManager;
        this.updaterData = updaterData;
    }

    @Override
    public Boolean call() {
        LOGGER.info("call updaterData={}", updaterData);
        try {
            lookupJoinsManager.refreshLookupJoins(updaterData);
            return true;
        } catch (InterruptedException ex) {
            LOGGER.info("The lookup joins refresh was interrupted: {}", updaterData);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here and the executor thread still sees the cancellation.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception ex) {
            LOGGER.error("The lookup joins refresh failed: " + updaterData, ex);
            return false;
        }
    }
}
