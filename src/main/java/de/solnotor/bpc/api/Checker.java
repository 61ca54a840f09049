/*
 * Runs a subclass's check periodically on one dedicated thread. Start and stop are synchronized on
 * the instance and share the executor field, which is null while stopped, so a stopped checker can
 * be started again.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the periodic background checks. {@link #startChecker()} runs {@link #check()} on its own
 * thread every interval (the first run after one interval); {@link #stop(Checker)} cancels it.
 */
public abstract class Checker {

    private static final Logger LOGGER = LogManager.getLogger(Checker.class);

    private final String name;
    private final long intervalInSeconds;
    /**
     * Null while stopped; startChecker creates it and stopChecker clears it.
     */
    private ScheduledExecutorService executorService;

    /**
     * @param name the name of the checker, also used as the thread name prefix
     * @param intervalInSeconds the time between two checks, at least one second
     */
    protected Checker(String name, long intervalInSeconds) {
        this.name = name;
        // Values below one are clamped, so for example 0 or -5 gives one second and the executor
        // is never given a zero delay.
        this.intervalInSeconds = Math.max(1, intervalInSeconds);
    }

    /**
     * One check; exceptions are logged and do not stop the following checks.
     */
    protected abstract void check();

    /**
     * Starts the periodic checks; a second call while running does nothing.
     */
    public synchronized void startChecker() {
        if (executorService == null) {
            LOGGER.info("Starting the checker '{}' with an interval of {} s", name, intervalInSeconds);
            // A single-thread executor runs the checks one at a time, and the name prefix makes
            // its thread recognizable in dumps.
            executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix(name));
            // A fixed delay counts from the end of a run, so a check that takes longer than the
            // interval never overlaps the next one.
            executorService.scheduleWithFixedDelay(this::checkAndLogErrors, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
        }
    }

    private synchronized void stopChecker() {
        if (executorService != null) {
            LOGGER.info("Stopping the checker '{}'", name);
            // shutdownNow also interrupts a check that is running at the moment.
            executorService.shutdownNow();
            executorService = null;
        }
    }

    private void checkAndLogErrors() {
        try {
            // A scheduled task that throws would suppress all later runs, so catching here keeps
            // the schedule going.
            check();
        } catch (Exception ex) {
            LOGGER.error("The checker '{}' failed.", name, ex);
        }
    }

    /**
     * Stops the given checker; null is ignored.
     */
    public static void stop(Checker checker) {
        if (checker != null) {
            checker.stopChecker();
        }
    }

}
