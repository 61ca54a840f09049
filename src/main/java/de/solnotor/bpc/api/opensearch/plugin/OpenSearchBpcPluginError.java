/*
 * Immutable record of one failure on the plugin link. The timestamp is taken when the object is
 * constructed, not when the failure happened, so the object should be built right at the point of
 * failure.
 */
package de.solnotor.bpc.api.opensearch.plugin;

import org.joda.time.DateTime;

/**
 * One error of the link to the os-bpc-plugin: when it occurred, what failed and the exception, if any.
 */
public class OpenSearchBpcPluginError {

    private final DateTime dateTime;
    private final String message;
    private final Throwable exception;

    public OpenSearchBpcPluginError(String message, Throwable exception) {
        // DateTime.now() uses the JVM's default time zone.
        this.dateTime = DateTime.now();
        this.message = message;
        this.exception = exception;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the exception of the error, null if none
     */
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Prints the exception's own toString, or null when there is none.
        return "OpenSearchBpcPluginError{dateTime=" + dateTime + ", message=" + message + ", exception=" + exception + "}";
    }

}
