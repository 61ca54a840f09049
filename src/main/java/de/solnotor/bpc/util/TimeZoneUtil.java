/*
 * Turns the time zone hints of a request into a valid java.time zone id. evalTimeZoneId tries the
 * name first and then the offset through toZoneId, which rejects blank input and logs and skips
 * anything ZoneId.of cannot parse; when neither hint works, the fixed UTC default is returned.
 */
package de.solnotor.bpc.util;

import java.time.DateTimeException;
import java.time.ZoneId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the time zone of a request from its timezoneName / timezoneOffset parameters.
 */
public class TimeZoneUtil {

    private static final Logger LOGGER = LogManager.getLogger(TimeZoneUtil.class);

    private static final String DEFAULT_TIME_ZONE_ID = "UTC";

    private TimeZoneUtil() {
    }

    /**
     * The id of the time zone name (like "Europe/Berlin") if it is valid, else of the offset
     * (like "GMT+2"), else "UTC".
     */
    public static String evalTimeZoneId(String timezoneOffset, String timezoneName) {
        String zoneId = toZoneId(timezoneName);
        if (zoneId == null) {
            zoneId = toZoneId(timezoneOffset);
        }
        return (zoneId != null) ? zoneId : DEFAULT_TIME_ZONE_ID;
    }

    private static String toZoneId(String zone) {
        // The trim check catches input made only of blanks, such as " ", which isNullOrEmpty lets
        // through.
        if (StringUtil.isNullOrEmpty(zone) || zone.trim().isEmpty()) {
            return null;
        }
        try {
            // getId returns the normalized id, so " Europe/Berlin " gives "Europe/Berlin" and
            // "GMT+2" gives "GMT+02:00"; unknown region ids raise ZoneRulesException, a subclass
            // of DateTimeException, and are caught below.
            return ZoneId.of(zone.trim()).getId();
        } catch (DateTimeException ex) {
            LOGGER.warn("Ignoring the invalid time zone '{}'.", zone);
            return null;
        }
    }

}
