/*
 * Wraps a cause together with the moment this exception was constructed.
 */
package de.solnotor.bpc.core.exception;

import java.util.Date;

/**
 * Keeps an occurred exception (as cause) together with the time it was recorded.
 */
public class TimestampedException extends Exception {

    private final Date timestamp;

    public TimestampedException(Throwable cause) {
        super(cause);
        this.timestamp = new Date();
    }

    public Date getTimestamp() {
        // Returns a copy, so a caller cannot change the stored time through the Date it gets.
        return new Date(this.timestamp.getTime());
    }

}
