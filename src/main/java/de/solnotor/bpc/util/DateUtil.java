/*
 * Static helpers that copy or shift java.sql.Timestamp values. Both return null for null input,
 * and otherwise always build a new object, so the caller's timestamp is never changed.
 */
package de.solnotor.bpc.util;

import java.sql.Timestamp;

/**
 * Static helpers for SQL timestamps that keep the nanoseconds.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * A copy of the timestamp including its nanoseconds; null gives null.
     */
    public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        // The millisecond constructor keeps only millisecond precision, so setNanos restores the
        // full fractional second; without it 12:00:00.123456789 would come back as 12:00:00.123.
        Timestamp clone = new Timestamp(timestamp.getTime());
        clone.setNanos(timestamp.getNanos());
        return clone;
    }

    /**
     * A new timestamp the given number of calendar days (local time) after the given one; null
     * gives null.
     */
    public static Timestamp addDaysToTimestamp(int days, Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        // Going through LocalDateTime adds calendar days in the JVM default zone, so across a
        // daylight-saving change the wall-clock time is kept rather than adding exactly 24 hours
        // per day.
        return Timestamp.valueOf(timestamp.toLocalDateTime().plusDays(days));
    }

}
